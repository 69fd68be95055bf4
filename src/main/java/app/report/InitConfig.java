/*
 * Holds six string fields read from a JSON object by short keys; InitConfigLoader stores them, and
 * RequestUrlBuilder sends four of them as query parameters.
 */
package app.report;

import org.json.JSONObject;

public class InitConfig {
    public String mediaAccount;
    public String channel;
    public String campaignPlatformId;
    public String appId;
    public String channelId;
    public String content;
    
    public static InitConfig fromJson(JSONObject data) {
        InitConfig initConfig = new InitConfig();
        // optString returns an empty string for a missing key, so no field is ever null after
        // parsing.
        initConfig.mediaAccount = data.optString("ma");
        initConfig.channel = data.optString("channel");
        initConfig.campaignPlatformId = data.optString("cpid");
        initConfig.appId = data.optString("aid");
        initConfig.channelId = data.optString("cid");
        initConfig.content = data.optString("content");
        return initConfig;
    }
}
