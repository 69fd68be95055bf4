package device;

import android.content.Context;

import java.util.Map;

import info.DeviceInfo;

/**
 * Keeps the device info collected by {@link DeviceInfo#collect} for the parts that read it, such
 * as the common request parameters.
 */
public final class DeviceHelper {
    private static final DeviceHelper INSTANCE = new DeviceHelper();

    private volatile Map<String, String> info;

    private DeviceHelper() {
    }

    public static DeviceHelper getInstance() {
        return INSTANCE;
    }

    public void init(Context context, Map<String, String> deviceInfo) {
        info = deviceInfo;
    }

    /** The kept android id, or null before init. */
    public String getAndroidId() {
        Map<String, String> current = info;
        return current == null ? null : current.get(DeviceInfo.KEY_ANDROID_ID);
    }
}
