// Stand-in for the ad SDK: mediation extras attached to an AdSlot.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MediationAdSlot {
    private final Map<String, Object> extra;

    private MediationAdSlot(Map<String, Object> extra) { this.extra = extra; }

    public Map<String, Object> getExtraObject() { return extra; }

    public static final class Builder {
        private final Map<String, Object> extra = new LinkedHashMap<>();

        public Builder setExtraObject(String key, Object value) { extra.put(key, value); return this; }
        public MediationAdSlot build() { return new MediationAdSlot(new LinkedHashMap<>(extra)); }
    }
}
