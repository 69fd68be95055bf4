/*
 * Keeps small SDK state in one private SharedPreferences file, which is opened lazily from the SDK
 * context into the static prefs field that the other classes here also fill on demand. Each event
 * gets its own boolean flag under a prefixed key. The two config objects are stored as JSON
 * strings, which the loaders write and these getters parse back, returning null when nothing is
 * stored or parsing fails.
 */
package app.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore {

    /**
     * Every class here shares this field, and whichever touches it first opens the file, so each
     * use is preceded by a null check.
     */
    public static SharedPreferences prefs;

    public static boolean hasEventHappened(String eventName) {
        if (prefs == null) {
            prefs = ReportManager.sdkSettings
                    .getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        // An event that was never marked reads as false, so each name starts out as not happened.
        return prefs.getBoolean("key_event_happened_" + eventName, false);
    }

    public static void markEventHappened(String eventName) {
        if (prefs == null) {
            prefs = ReportManager.sdkSettings
                    .getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        prefs.edit()
                .putBoolean("key_event_happened_" + eventName, true)
                .apply();
    }

    public static IbuConfig getIbuConfig() {
        if (prefs == null) {
            prefs = ReportManager.sdkSettings
                    .getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        String jsonData = prefs.getString("key_ibu_config", null);
        // Both null and an empty stored string mean no config, so callers such as
        // IbuConfigLoader.load treat the value as missing.
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        try {
            return IbuConfig.fromJson(new JSONObject(jsonData));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static InitConfig getInitConfig() {
        if (prefs == null) {
            prefs = ReportManager.sdkSettings
                    .getContext()
                    .getSharedPreferences("report_ad_counter", Context.MODE_PRIVATE);
        }
        String jsonData = prefs.getString("key_init_config", null);
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        try {
            return InitConfig.fromJson(new JSONObject(jsonData));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

}
