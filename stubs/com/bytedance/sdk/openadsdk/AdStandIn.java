// Stand-in for the ad SDK: test control (eCPM per code id, fill) and shared helpers; the app never calls it.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity;
import java.util.HashMap;
import java.util.Map;

public final class AdStandIn {
    private static final Map<String, String> ECPM = new HashMap<>();
    static volatile boolean fill = true;

    private AdStandIn() {}

    /** eCPM (fen) given to ads loaded from now on for this code id; "0" when unset. */
    public static synchronized void setEcpm(String codeId, String ecpm) { ECPM.put(codeId, ecpm); }

    /** false makes every later load fail with "no fill". */
    public static void setFill(boolean fill) { AdStandIn.fill = fill; }

    /** Defaults again: no eCPMs, fill on, SDK not started, no ad showing. */
    public static synchronized void reset() {
        ECPM.clear();
        fill = true;
        TTAdSdk.ready = false;
        Stub_Standard_Portrait_Activity.showing = null;
    }

    static synchronized MediationBaseManager manager(AdSlot slot) {
        Map<String, String> custom = new HashMap<>();
        MediationAdSlot extra = slot.getMediationAdSlot();
        if (extra != null) extra.getExtraObject().forEach((k, v) -> custom.put(k, String.valueOf(v)));
        String ecpm = ECPM.getOrDefault(slot.getCodeId(), "0");
        return new MediationBaseManager(new MediationAdEcpmInfo(slot.getCodeId(), ecpm, custom));
    }

    static void post(Runnable r, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMs);
    }
}
