// Stand-in for the ad SDK: marker for ads that take part in client bidding.
package com.bytedance.sdk.openadsdk;

public interface TTClientBidding {}
