// Stand-in for the ad SDK: an ad's mediation manager; ready from load until destroy.
package com.bytedance.sdk.openadsdk.mediation.manager;

public final class MediationBaseManager {
    private final MediationAdEcpmInfo info;
    private boolean destroyed;

    public MediationBaseManager(MediationAdEcpmInfo info) {
        this.info = info;
    }

    public boolean isReady() { return !destroyed; }

    public MediationAdEcpmInfo getShowEcpm() { return info; }

    public MediationAdEcpmInfo getBestEcpm() { return info; }

    public void destroy() { destroyed = true; }
}
