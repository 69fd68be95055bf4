package info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * App and network facts for request parameters: version, name, operator and network type.
 * Every lookup answers an empty string (or 0) instead of throwing.
 */
@SuppressWarnings("deprecation")
public final class AppInfo {
    private AppInfo() {
    }

    /** The SIM operator's MCC+MNC when the SIM is ready, else "". */
    public static String getOperatorCode(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                String code = tm.getSimOperator();
                return code == null ? "" : code;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /** "wifi", "mobile", "ethernet" etc. (the active network's type name in lower case), or "". */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        if (info == null || info.getTypeName() == null) {
            return "";
        }
        return info.getTypeName().toLowerCase(Locale.ROOT);
    }

    /** The version code (longVersionCode from API 28), or 0 when the lookup fails. */
    public static long getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return 0L;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /** The version name, or "". */
    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The application label, or the package name when it has none. */
    public static String getAppName(Context context) {
        try {
            ApplicationInfo ai = context.getApplicationInfo();
            CharSequence label = ai.loadLabel(context.getPackageManager());
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (Exception ignored) {
        }
        return context.getPackageName();
    }

    public static String getMD5(String text) {
        return DeviceInfo.md5(text);
    }

    /** True when there is an active, connected network. */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = activeNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo activeNetworkInfo(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
