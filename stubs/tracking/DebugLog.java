// Stand-in for the tracking (analytics) SDK: keeps state in memory and sends nothing.
package tracking;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import trackinglistener.ProfileListener;

public final class DebugLog {
    private static volatile boolean started;
    private static boolean encryptEnabled;
    private static ProfileListener profileListener;
    private static String did;
    private static final List<IdObserver> observers = new CopyOnWriteArrayList<>();
    private static final List<String> events = new CopyOnWriteArrayList<>();
    private static final Map<String, Object> userProperties = new HashMap<>();

    private DebugLog() {
    }

    public static boolean isStarted() {
        return started;
    }

    /** Kept only once started; an entry is the name, or "name {params}" with params. */
    public static void logEvent(String name, JSONObject params) {
        if (started) {
            events.add(params == null ? name : name + " " + params);
        }
    }

    public static void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }

    public static void setProfileListener(ProfileListener listener) {
        profileListener = listener;
    }

    public static void addIdObserver(IdObserver observer) {
        observers.add(observer);
    }

    public static String getDid() {
        return did;
    }

    /** Starts it, makes a device id and tells the observers (onIdLoaded, onIdChanged). */
    public static void init(Context context, TrackingConfig config, Activity activity) {
        String oldDid = did == null ? "" : did;
        if (did == null) {
            did = UUID.randomUUID().toString();
        }
        started = true;
        for (IdObserver o : observers) {
            o.onIdLoaded(did, "", "");
            o.onIdChanged(!did.equals(oldDid), oldDid, did, "", "", "", "");
        }
    }

    public static synchronized void setUserProperty(String key, Object value) {
        userProperties.put(key, value);
    }

    // For tests.
    public static List<String> loggedEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized Map<String, Object> userProperties() {
        return new HashMap<>(userProperties);
    }

    public static synchronized void reset() {
        started = false;
        did = null;
        observers.clear();
        events.clear();
        userProperties.clear();
        profileListener = null;
    }
}
