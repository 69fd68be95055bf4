// Stand-in for the ad SDK: an ad's eCPM info (eCPM in fen, slot id, custom data with "gromoreExtra").
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.Map;

public final class MediationAdEcpmInfo {
    private final String slotId;
    private final String ecpm;
    private final Map<String, String> customData;

    public MediationAdEcpmInfo(String slotId, String ecpm, Map<String, String> customData) {
        this.slotId = slotId;
        this.ecpm = ecpm;
        this.customData = customData;
    }

    public String getEcpm() { return ecpm; }

    public String getSlotId() { return slotId; }

    public Map<String, String> getCustomData() { return customData; }
}
