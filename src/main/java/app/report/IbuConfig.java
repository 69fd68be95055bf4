/*
 * Holds two integers read from a JSON object; a missing or unconvertible key yields 0.
 */
package app.report;

import org.json.JSONObject;

public class IbuConfig {
    
    public int result;
    public int issueFlag;
    
    public static IbuConfig fromJson(JSONObject data) {
        IbuConfig config = new IbuConfig();
        config.result = data.optInt("result", 0);
        config.issueFlag = data.optInt("iss", 0);
        return config;
    }
}
