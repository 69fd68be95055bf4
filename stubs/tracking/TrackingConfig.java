// Stand-in for the tracking (analytics) SDK: its settings, kept as given.
package tracking;

public class TrackingConfig {
    public final String appId;
    public final String channel;
    public int serverRegion;
    public boolean debugLogEnabled, autoTrackEnabled, webBridgeEnabled, defaultsEnabled;

    public TrackingConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public void setServerRegion(int region) {
        serverRegion = region;
    }

    public void setDebugLogEnabled(boolean enabled) {
        debugLogEnabled = enabled;
    }

    public void setAutoTrackEnabled(boolean enabled) {
        autoTrackEnabled = enabled;
    }

    public void setWebBridgeEnabled(boolean enabled) {
        webBridgeEnabled = enabled;
    }

    public void enableDefaults() {
        defaultsEnabled = true;
    }
}
