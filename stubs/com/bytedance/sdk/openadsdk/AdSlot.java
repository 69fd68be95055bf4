// Stand-in for the ad SDK: an ad request; only the code id and the mediation slot are kept.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public final class AdSlot {
    private final String codeId;
    private final MediationAdSlot mediationAdSlot;

    private AdSlot(String codeId, MediationAdSlot mediationAdSlot) {
        this.codeId = codeId;
        this.mediationAdSlot = mediationAdSlot;
    }

    public String getCodeId() { return codeId; }

    public MediationAdSlot getMediationAdSlot() { return mediationAdSlot; }

    public static final class Builder {
        private String codeId = "";
        private MediationAdSlot mediationAdSlot;

        public Builder setCodeId(String codeId) { this.codeId = codeId; return this; }
        /**
         * This stub drops the sizes and orientation, while the SDK's AdSlot keeps them for the
         * request.
         */
        public Builder setExpressViewAcceptedSize(int width, int height) { return this; }
        public Builder setImageAcceptedSize(int width, int height) { return this; }
        public Builder setOrientation(int orientation) { return this; }
        public Builder setMediationAdSlot(MediationAdSlot slot) { this.mediationAdSlot = slot; return this; }
        public AdSlot build() { return new AdSlot(codeId, mediationAdSlot); }
    }
}
