/*
 * Assembles a flat string map of device, app and network values, and turns such a map into a
 * URL-encoded query string. On its first call buildParams fills the static commonParams cache. On
 * every call it copies that cache into a fresh map and adds the values that can change between
 * calls: timestamp, SIM operator, anid, language and network type. toQueryString works on its own
 * and can serialize the returned map. channel must be set before the first buildParams call,
 * because it is copied into the cache only once.
 */
package device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DeviceParams {

    /**
     * Set once the cache is filled and never reset, so cached values last for the life of the
     * process.
     */
    public static boolean initialized = false;
    public static HashMap<String, String> commonParams = new HashMap<>();
    public static String channel = "";

    // Builds "key=value&..." with URL-encoded keys and values
    public static String toQueryString(Map<String, String> data){
        StringBuilder queryString = new StringBuilder();
        Set<Map.Entry<String, String>> entries = data.entrySet();
        java.util.Iterator<Map.Entry<String ,String>> iter = entries.iterator();

        while(iter.hasNext()){
            Map.Entry<String, String> entry = iter.next();
            try {
                String value = URLEncoder.encode(entry.getValue(),"UTF-8");
                queryString.append(URLEncoder.encode(entry.getKey(),"UTF-8"));
                queryString.append("=");
                queryString.append(value);
                queryString.append("&");
            } catch (UnsupportedEncodingException e) {

            }
        }
        // Drops the trailing '&': {a="x y"} first gives "a=x+y&", then "a=x+y". The map needs at
        // least one entry, because an empty map makes this substring(0, -1), which throws
        // StringIndexOutOfBoundsException.
        return queryString.substring(0, queryString.length() - 1);
	}

    public static HashMap<String, String> buildParams(Context context, String anid){
        // Device and app values that do not change are collected once
        if(!initialized) {
            commonParams.put("app", context.getPackageName());
            commonParams.put("sdkna", "120");
            commonParams.put("plat", "a");
            commonParams.put("model", Build.MODEL);
            commonParams.put("manu", Build.MANUFACTURER);
            commonParams.put("sysv", String.valueOf(Build.VERSION.SDK_INT));
            commonParams.put("h", String.valueOf(context.getResources().getDisplayMetrics().heightPixels));
            commonParams.put("w", String.valueOf(context.getResources().getDisplayMetrics().widthPixels));
            // If the package lookup throws, appv is sent as -1.
            int versionCode = -1;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (Exception e) {
            }
            commonParams.put("appv", String.valueOf(versionCode));
            String versionName = "";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
                // A missing or empty versionName is sent as an empty appvn.
                if(versionName == null || versionName.length() <= 0) {
                    versionName = "";
                }
            } catch (Exception e) {
            }
            commonParams.put("appvn", versionName);

            // "1" when the primary ABI is a 64-bit one
            List<String> devAbi = Arrays.asList(Build.SUPPORTED_64_BIT_ABIS);
            String ct = "0";
            // A device with no 64-bit ABIs gives an empty list, so ct stays "0".
            if(devAbi.contains(Build.CPU_ABI)) {
                ct = "1";
            }
            commonParams.put("ct", ct);
            // channel is read only here, so a value assigned after the first call never reaches
            // the cache.
            commonParams.put("chan", channel);
            initialized = true;
        }

        // Per-call values go into a copy, so they never leak into the shared cache.
        HashMap<String, String> ret = new HashMap<>();
        if(commonParams != null) {
            ret.putAll(commonParams);
        }

        long ts = System.currentTimeMillis();
        ret.put("ts", String.valueOf(ts));

        String opcode = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // opcode is read only for a ready SIM. Otherwise, or if the lookup throws, it stays
            // empty and is left out.
            if (TelephonyManager.SIM_STATE_READY == tm.getSimState()) {
                opcode = tm.getSimOperator();
            }
        } catch (Exception e) {

        }

        if(!TextUtils.isEmpty(opcode)) {
            ret.put("opcode", opcode);
        }

        // A non-empty anid from the caller takes precedence over the device's ANDROID_ID.
        if(!TextUtils.isEmpty(anid)) {
            ret.put("anid", anid);
        } else {
            String androidId = "";
            try{
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                // A lookup that throws sends "NO". A null or empty result leaves anid out.
                androidId = "NO";
            }
            if(!TextUtils.isEmpty(androidId)){
                ret.put("anid", androidId);
            }
        }

        String locale = Locale.getDefault().getLanguage();
        ret.put("locale", locale);

        String net = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (networkInfo != null) {
                // getTypeName gives values such as "WIFI" or "MOBILE". For mobile, the subtype
                // name (for example "LTE") replaces it. Lowercasing with Locale.ROOT keeps the
                // comparison independent of the device language.
                net = networkInfo.getTypeName();
                // Mobile networks are reported by their subtype
                if ("mobile".equals(net.toLowerCase(Locale.ROOT))) {
                    net = networkInfo.getSubtypeName();
                }
            }
        } catch (Exception e) {

        }

        // No active network, or an empty subtype name, leaves net out.
        if(!TextUtils.isEmpty(net)) {
            ret.put("net", net);
        }

        return ret;
    }
}
