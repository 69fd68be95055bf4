/*
 * Handles the reply to the request that IbuConfigLoader sends. Both outcomes clear the loader's
 * loading flag, and a reply is accepted only when it has ret 200, a data object and result 1. An
 * accepted config is saved as JSON under the key that ConfigStore.getIbuConfig reads, and then the
 * SDK callback is notified and an event is tracked. Every other outcome asks the loader to
 * schedule another attempt.
 */
package app.report;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IbuConfigCallback implements PostRequest.ResponseListener {
    public final IbuConfigLoader loader;
    
    public IbuConfigCallback(IbuConfigLoader loader) {
        this.loader = loader;
    }
    
    @Override
    public void onError(int errorCode, String errorMessage) {
        IbuConfigLoader.setLoading(loader, false);
        if (ReportManager.sdkSettings.getDebugEnabled()) {
            Log.e("FunReportSdk",
                  "=========" + "IbuConfigLoader" + " onError errorCode = " + errorCode +
                          ", errorMessage = " + errorMessage);
        }
        loader.scheduleRetry(false);
    }
    
    @Override
    public void onSuccess(JSONObject resp) {
        if (ReportManager.sdkSettings.getDebugEnabled()) {
            Log.e("FunReportSdk", "=========" + "IbuConfigLoader" + " onResponse response = " + resp);
        }
        
        IbuConfigLoader.setLoading(loader, false);
        // optInt yields 0 when ret is absent, so a reply without it falls through to a retry.
        int ret = resp.optInt("ret");
        if (ret == 200) {
            JSONObject data = resp.optJSONObject("data");
            if (data != null) {
                IbuConfig ibuConfig = IbuConfig.fromJson(data);
                // A result other than 1 is never stored, so it ends in a retry below and
                // ConfigStore keeps reporting no config.
                if (ibuConfig.result == 1) {
                    if (ConfigStore.prefs == null) {
                        ConfigStore.prefs = ReportManager.sdkSettings
                                                         .getContext()
                                                         .getSharedPreferences("report_ad_counter",
                                                                               Context.MODE_PRIVATE);
                    }
                    
                    // Only the two parsed fields are written back, so any other keys in the
                    // response data are dropped.
                    JSONObject jsonData = null;
                    try {
                        jsonData = new JSONObject();
                        jsonData.put("result", ibuConfig.result);
                        jsonData.put("iss", ibuConfig.issueFlag);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        jsonData = null;
                    }
                    
                    if (jsonData != null) {
                        ConfigStore.prefs.edit()
                                         .putString("key_ibu_config", jsonData.toString())
                                         .apply();
                    }
                    
                    ResultCallback callback = ReportManager.sdkSettings.getCallback();
                    if (callback != null) {
                        callback.onComplete();
                    }
                    
                    ReportManager.track("xh_is_ibu", null, false);
                    // This is the only path that skips the retry at the end of the method.
                    return;
                }
            }
        }
        loader.scheduleRetry(false);
    }
    
}
