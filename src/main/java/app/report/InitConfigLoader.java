/*
 * Fetches the init config in a retry loop whose counter lives in the shared preferences.
 * scheduleRetry picks a delay from that counter. On the first attempt or when forced, it calls
 * requestConfig directly; otherwise it posts the call through a Handler. The anonymous listener
 * stores a successful reply under the key that ConfigStore.getInitConfig reads and passes its
 * content to the SDK callback. Any other reply, and any error, calls scheduleRetry again. There is
 * no in-progress flag, so overlapping calls each start their own chain.
 */
package app.report;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class InitConfigLoader {
    public static final InitConfigLoader instance = new InitConfigLoader();
    
    /**
     * Only forwards to requestConfig; this is what the delayed branch of scheduleRetry posts.
     */
    private void retryDelayed(int retryCount) {
        requestConfig(retryCount);
    }
    
    /**
     * retryCount is sent in the query string, which RequestUrlBuilder then extends with device and
     * app parameters.
     */
    public final void requestConfig(int retryCount) {
        String requestUrl = "https://report.example/einit?retryCount=" + retryCount;
        requestUrl = RequestUrlBuilder.buildRequestUrl(ReportManager.sdkSettings
                                                                    .getContext(), requestUrl);
        PostRequest request = new PostRequest(requestUrl, new JSONObject(), new PostRequest.ResponseListener() {
            @Override
            public void onSuccess(JSONObject resp) {
                if (ReportManager.sdkSettings.getDebugEnabled()) {
                    Log.e("FunReportSdk", "=========" + "InitConfigLoader" + " onResponse response = " + resp);
                }
                
                // A missing ret reads as 0 and leads to a retry.
                int ret = resp.optInt("ret");
                if (ReportManager.sdkSettings.getDebugEnabled()) {
                    Log.e("FunReportSdk", "=========" + "InitConfigLoader" + " ret = " + ret);
                }
                
                if (ret == 200) {
                    JSONObject data = resp.optJSONObject("data");
                    if (ReportManager.sdkSettings.getDebugEnabled()) {
                        Log.e("FunReportSdk", "=========" + "InitConfigLoader" + " data = " + data);
                    }
                    if (data != null) {
                        // Any data object is accepted here; no field is checked before it is
                        // stored.
                        InitConfig initConfig = InitConfig.fromJson(data);
                        
                        if (ConfigStore.prefs == null) {
                            ConfigStore.prefs = ReportManager.sdkSettings
                                                             .getContext()
                                                             .getSharedPreferences("report_ad_counter",
                                                                                   Context.MODE_PRIVATE);
                        }
                        
                        JSONObject jsonData = null;
                        try {
                            jsonData = new JSONObject();
                            // The values are put back one by one, so only these six keys survive
                            // into the stored JSON.
                            jsonData.put("ma", initConfig.mediaAccount);
                            jsonData.put("channel", initConfig.channel);
                            jsonData.put("cpid", initConfig.campaignPlatformId);
                            jsonData.put("aid", initConfig.appId);
                            jsonData.put("cid", initConfig.channelId);
                            jsonData.put("content", initConfig.content);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            jsonData = null;
                        }
                        
                        if (jsonData != null) {
                            ConfigStore.prefs.edit()
                                             .putString("key_init_config", jsonData.toString())
                                             .apply();
                        }
                        
                        ResultCallback callback = ReportManager.sdkSettings.getCallback();
                        if (callback != null) {
                            // The callback receives the content field, which is an empty string
                            // when the server omitted it.
                            callback.onResult(initConfig.content);
                        }
                        return;
                    }
                }
                
                // Reached when ret is not 200 or data is missing; no forced retry is requested
                // from here, so the delay follows the counter.
                scheduleRetry(false);
            }
            
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (ReportManager.sdkSettings.getDebugEnabled()) {
                    Log.e("FunReportSdk", "=========" + "InitConfigLoader" + " onError errorCode = " + errorCode +
                          ", errorMessage = " + errorMessage);
                }
                scheduleRetry(false);
            }
        });
        request.start();
    }
    
    // Requests immediately on the first attempt or when forced, otherwise after a growing delay.
    public final void scheduleRetry(boolean forceRetry) {
        if (ConfigStore.prefs == null) {
            ConfigStore.prefs = ReportManager.sdkSettings
                                             .getContext()
                                             .getSharedPreferences("report_ad_counter",
                                                                   Context.MODE_PRIVATE);
        }
        int retryCount = ConfigStore.prefs.getInt("key_init_config_load_retry_count", 0);
        if (retryCount < 100) {
            long delay;
            // Worked example: counts 0–9 give 15 s, 10–19 give 30 s, 20–29 give 120 s and 30–99
            // give 300 s. Count 0 ignores its delay and requests at once.
            if (retryCount < 10) {
                delay = 15000;
            } else {
                if (retryCount < 20) {
                    delay = 30000;
                } else {
                    if (retryCount < 30) {
                        delay = 120000;
                    } else {
                        delay = 300000;
                    }
                }
            }
            // Immediate requests start at once, on a thread of their own.
            if (retryCount == 0 || forceRetry) {
                if (ReportManager.sdkSettings.getDebugEnabled()) {
                    Log.e("FunReportSdk", "=========" + "Init Config retry load：首次拉取，立即拉取");
                }
                requestConfig(retryCount);
            } else {
                if (ReportManager.sdkSettings.getDebugEnabled()) {
                    Log.e("FunReportSdk", "=========" + "Init Config retry load：已重试 " + retryCount + " 次，" +
                            (delay / 60000) + " 分后重试");
                }
                // The no-argument Handler binds to the calling thread's Looper, so this branch
                // needs a thread that has one, and the delayed request runs on that same thread.
                new Handler().postDelayed(() -> this.retryDelayed(retryCount), delay);
            }
            if (ConfigStore.prefs == null) {
                ConfigStore.prefs = ReportManager.sdkSettings
                                                 .getContext()
                                                 .getSharedPreferences("report_ad_counter",
                                                                       Context.MODE_PRIVATE);
            }
            // The counter is raised on the immediate path too, so the first retry after an initial
            // failure reads 1 and waits 15 s.
            ConfigStore.prefs.edit()
                             .putInt("key_init_config_load_retry_count", retryCount + 1)
                             .apply();
        } else {
            // After 100 recorded attempts, no request is made and the counter stays as it is.
            if (ReportManager.sdkSettings.getDebugEnabled()) {
                Log.e("FunReportSdk", "=========" + "Init Config retry load：重试次数已经用尽，后续不会再重试");
            }
        }
    }
}
