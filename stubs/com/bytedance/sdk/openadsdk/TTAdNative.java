// Stand-in for the ad SDK: loads ads with no network; results are posted to the main looper.
package com.bytedance.sdk.openadsdk;

import java.util.function.Consumer;

public final class TTAdNative {
    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);
        void onSplashLoadFail(CSJAdError error);
        void onSplashRenderSuccess(CSJSplashAd ad);
        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String msg);
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
        void onFullScreenVideoCached();
        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String msg);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    TTAdNative() {}

    /**
     * The timeout is ignored here. In the SDK it limits how long a splash load may take before
     * failing.
     */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeout) {
        // Load and render success both arrive in one post here, with no render-failure path. The
        // SDK renders after loading and can report onSplashRenderFail.
        load(listener::onSplashLoadFail, () -> {
            CSJSplashAd ad = new CSJSplashAd(AdStandIn.manager(slot));
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        load(e -> listener.onError(e.getCode(), e.getMsg()), () -> {
            TTFullScreenVideoAd ad = new VideoAd.FullScreen(AdStandIn.manager(slot));
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        load(e -> listener.onError(e.getCode(), e.getMsg()), () -> {
            TTRewardVideoAd ad = new VideoAd.Reward(AdStandIn.manager(slot));
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    // Fails when the SDK has not started or a test turned fill off.
    private static void load(Consumer<CSJAdError> fail, Runnable success) {
        AdStandIn.post(() -> {
            if (!TTAdSdk.isSdkReady()) fail.accept(new CSJAdError(4000, "sdk not ready"));
            else if (!AdStandIn.fill) fail.accept(new CSJAdError(20001, "no fill"));
            else success.run();
        }, 0);
    }
}
