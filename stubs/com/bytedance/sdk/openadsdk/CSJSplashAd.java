// Stand-in for the ad SDK: a splash ad shown as a plain coloured view that closes after a countdown.
package com.bytedance.sdk.openadsdk;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public final class CSJSplashAd {
    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    static final long COUNTDOWN_MS = 3000;

    private final MediationBaseManager manager;
    private SplashAdListener listener;

    CSJSplashAd(MediationBaseManager manager) {
        this.manager = manager;
    }

    public MediationBaseManager getMediationManager() { return manager; }

    public void setSplashAdListener(SplashAdListener listener) { this.listener = listener; }

    public void showSplashView(ViewGroup container) {
        View view = new View(container.getContext());
        view.setBackgroundColor(Color.DKGRAY);
        container.addView(view, new ViewGroup.LayoutParams(-1, -1));
        AdStandIn.post(() -> {
            if (listener != null) listener.onSplashAdShow(this);
        }, 0);
        // closeType 1: the countdown ran out. A destroyed ad does not close itself.
        AdStandIn.post(() -> {
            if (listener != null && manager.isReady()) listener.onSplashAdClose(this, 1);
        }, COUNTDOWN_MS);
    }
}
