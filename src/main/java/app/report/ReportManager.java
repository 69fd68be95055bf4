package app.report;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import java.util.Map;

/**
 * Holds the SDK settings and starts the loaders. init must run before any other SDK call.
 */
public class ReportManager {
    public static SdkConfig sdkSettings;
    /** The accessToken RequestUrlBuilder sends: the config's token. */
    public static String accessToken;

    static void init(Application application, SdkConfig config) {
        sdkSettings = config;
        accessToken = config.getToken();
        InitConfigLoader.instance.scheduleRetry(false);
        IbuConfigLoader.instance.load(false);
        HeartbeatReporter.reportHeartbeat();
    }

    /** Queues the event; an immediate one is sent at once with whatever else is queued. */
    static void track(String name, Map<String, Object> attrs, boolean immediate) {
        ReportQueue.enqueueEvent(name, System.currentTimeMillis(), attrs);
        if (immediate) {
            ReportQueue.flush();
        }
    }

    static boolean isRooted() {
        return SystemUtils.isRooted();
    }

    static boolean isAdbEnabled() {
        Context context = sdkSettings == null ? null : sdkSettings.getContext();
        if (context == null) {
            return false;
        }
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }
}
