package network;

import android.content.Context;

import device.DeviceHelper;
import device.DeviceParams;

/**
 * Adds the common query parameters (DeviceParams) to a backend URL, using the android id that
 * DeviceHelper keeps when it has been initialised.
 */
public final class UrlBuilder {
    private UrlBuilder() {
    }

    public static String build(Context context, String url) {
        String anid = DeviceHelper.getInstance().getAndroidId();
        String query = DeviceParams.toQueryString(DeviceParams.buildParams(context, anid));
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
