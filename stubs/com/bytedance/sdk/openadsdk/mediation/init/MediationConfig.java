// Stand-in for the ad SDK: mediation init config; the settings are accepted and ignored.
package com.bytedance.sdk.openadsdk.mediation.init;

public final class MediationConfig {
    private MediationConfig() {}

    public static final class Builder {
        public Builder setWxAppId(String wxAppId) { return this; }
        public Builder setPublisherDid(String publisherDid) { return this; }
        public Builder setOpenAdnTest(boolean openAdnTest) { return this; }
        public MediationConfig build() { return new MediationConfig(); }
    }
}
