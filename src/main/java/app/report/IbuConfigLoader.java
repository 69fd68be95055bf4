/*
 * Drives fetching of the IBU config. load starts only when auto tracking is on, no fetch is in
 * progress and no config is stored yet. It then calls scheduleRetry, which posts requestConfig on
 * the main thread after a delay chosen from a retry counter kept in the shared preferences.
 * IbuConfigCallback clears the loading flag on each response and calls scheduleRetry again on
 * failure. Because the counter is persisted, it survives restarts and caps all attempts at 100.
 */
package app.report;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public class IbuConfigLoader {
    public static final IbuConfigLoader instance = new IbuConfigLoader();
    /**
     * Prevents overlapping fetches; load sets it, and it is cleared by the callback or when a
     * config already exists.
     */
    public boolean loading = false;
    
    private void requestConfig(int retryCount) {
        String requestUrl = "https://report.example/ibu?retryCount=" + retryCount;
        requestUrl = RequestUrlBuilder.buildRequestUrl(ReportManager.sdkSettings
                                                                    .getContext(), requestUrl);
        // The body is an empty JSON object, so all request data travels in the query string built
        // above.
        PostRequest request = new PostRequest(requestUrl, new JSONObject(), new IbuConfigCallback(this));
        request.start();
    }
    
    public void load(boolean forceRetry) {
        if (!ReportManager.sdkSettings.getAutoTrackEnabled()) {
            return;
        }
        if (loading) {
            return;
        }
        loading = true;
        if (ConfigStore.getIbuConfig() == null) {
            if (ReportManager.sdkSettings.getDebugEnabled()) {
                Log.e("FunReportSdk", "=========" + "Ibu Config 数据为空，需尝试拉取");
            }
            scheduleRetry(forceRetry);
        } else {
            loading = false;
        }
    }
    
    // Schedules the next request with a delay that grows with the persisted retry count.
    public final void scheduleRetry(boolean forceRetry) {
        if (ConfigStore.prefs == null) {
            ConfigStore.prefs = ReportManager.sdkSettings
                                             .getContext()
                                             .getSharedPreferences("report_ad_counter",
                                                                   Context.MODE_PRIVATE);
        }
        int retryCount = ConfigStore.prefs.getInt("key_ibu_config_load_retry_count", 0);
        if (retryCount < 100) {
            long delay;
            // Worked example: counts 0–2 wait 1 s, 3–4 wait 3 s, 5–9 wait 10 s, 10–19 wait 15 s,
            // 20–29 wait 60 s and 30–99 wait 120 s; forceRetry lowers any of these to 1 s.
            if (retryCount < 3 || forceRetry) {
                delay = 1000;
            } else {
                if (retryCount < 5) {
                    delay = 3000;
                } else {
                    if (retryCount < 10) {
                        delay = 10000;
                    } else {
                        if (retryCount < 20) {
                            delay = 15000;
                        } else {
                            if (retryCount < 30) {
                                delay = 60000;
                            } else {
                                delay = 120000;
                            }
                        }
                    }
                }
            }
            if (ReportManager.sdkSettings.getDebugEnabled()) {
                Log.e("FunReportSdk", "=========" + "Ibu Config retry load：已重试 " + retryCount + " 次，" +
                        (delay / 1000) + " 秒后重试");
            }
            // The lambda captures the count read before the increment below, so each request
            // reports the attempt number that was scheduled.
            new Handler(Looper.getMainLooper()).postDelayed(() -> this.requestConfig(retryCount), delay);
            if (ConfigStore.prefs == null) {
                ConfigStore.prefs = ReportManager.sdkSettings
                                                 .getContext()
                                                 .getSharedPreferences("report_ad_counter",
                                                                       Context.MODE_PRIVATE);
            }
            ConfigStore.prefs.edit()
                             .putInt("key_ibu_config_load_retry_count", retryCount + 1)
                             .apply();
        } else {
            // With 100 or more recorded attempts, nothing is posted and the counter is left
            // unchanged.
            if (ReportManager.sdkSettings.getDebugEnabled()) {
                Log.e("FunReportSdk", "=========" + "Ibu Config retry load：重试次数已经用尽，后续不会再重试");
            }
        }
    }
    
    public static boolean setLoading(IbuConfigLoader ibuConfigLoader, boolean loading) {
        ibuConfigLoader.loading = loading;
        return loading;
    }
    
}
