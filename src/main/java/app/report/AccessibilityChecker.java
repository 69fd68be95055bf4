package app.report;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityChecker {
    /** Ids of the enabled accessibility services; an empty list when none or unknown. */
    public static List<String> getServices(Context context) {
        List<String> ids = new ArrayList<>();
        try {
            AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null) {
                for (AccessibilityServiceInfo info : am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
                    ids.add(info.getId());
                }
            }
        } catch (Exception e) {
            // unknown counts as none
        }
        return ids;
    }
}
