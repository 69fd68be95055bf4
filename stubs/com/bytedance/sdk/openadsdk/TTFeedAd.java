// Stand-in for the ad SDK: a feed ad (never loaded by the stand-in).
package com.bytedance.sdk.openadsdk;

public interface TTFeedAd {
    void destroy();
}
