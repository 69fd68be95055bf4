// Stand-in for the ad SDK: reward and full-screen ads, played by Stub_Standard_Portrait_Activity.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity;

abstract class VideoAd implements TTClientBidding, Stub_Standard_Portrait_Activity.Playback {
    private final MediationBaseManager manager;

    VideoAd(MediationBaseManager manager) { this.manager = manager; }

    public MediationBaseManager getMediationManager() { return manager; }

    void show(Activity activity) {
        Stub_Standard_Portrait_Activity.showing = this;
        activity.startActivity(new Intent(activity, Stub_Standard_Portrait_Activity.class));
    }

    static final class Reward extends VideoAd implements TTRewardVideoAd {
        private RewardAdInteractionListener l;

        Reward(MediationBaseManager manager) { super(manager); }

        @Override public void setRewardAdInteractionListener(RewardAdInteractionListener l) { this.l = l; }
        @Override public void showRewardVideoAd(Activity activity) { show(activity); }
        @Override public void shown() { if (l != null) l.onAdShow(); }

        /**
         * Playback here always completes, grants a valid reward of amount 1 and closes at once. In
         * the SDK a video can also be skipped, fail or be clicked, and onAdClose comes when the
         * user closes it.
         */
        @Override public void played() {
            if (l == null) return;
            l.onVideoComplete();
            l.onRewardArrived(true, 0, new Bundle());
            l.onRewardVerify(true, 1, "reward", 0, "");
            l.onAdClose();
        }
    }

    static final class FullScreen extends VideoAd implements TTFullScreenVideoAd {
        private FullScreenVideoAdInteractionListener l;

        FullScreen(MediationBaseManager manager) { super(manager); }

        @Override public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener l) { this.l = l; }
        @Override public void showFullScreenVideoAd(Activity activity) { show(activity); }
        @Override public void shown() { if (l != null) l.onAdShow(); }

        @Override public void played() {
            if (l == null) return;
            l.onVideoComplete();
            l.onAdClose();
        }
    }
}
