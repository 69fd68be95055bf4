/*
 * Appends a query string of device, app, network and SDK parameters to a request URL.
 * buildRequestUrl gathers everything into a map. After the first call, it reuses the build channel
 * and the HarmonyOS check from static fields. It then adds fields from any stored init config and
 * the access token, joins the entries with '&', and URL-encodes only the string values. The static
 * oaid and macAddress are read but not set here, so they stay empty unless other code assigns
 * them.
 */
package app.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import info.AppInfo;
import info.DeviceInfo;

public class RequestUrlBuilder {
    public static String oaid = "";
    /**
     * Null means not yet checked; the first build sets it to true or false, and later builds reuse
     * that value.
     */
    public static Boolean isHarmonyOs = null;
    /**
     * An empty value makes the next build read the channel from the manifest meta-data.
     */
    public static String channel = "";
    public static String macAddress = "";
    
    public static String buildRequestUrl(Context context, String url) {
        StringBuilder sb = new StringBuilder(url);
        // Because of this separator, URLs that already carry a query, as both loaders pass, gain
        // parameters with '&' rather than a second '?'.
        if (url.contains("?")) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        
        // A HashMap gives no fixed order, so parameters come out in whatever order iteration
        // yields; every key below is distinct, so nothing is overwritten.
        Map<String, Object> params = new HashMap<>();
        
        // 设备信息
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        params.put("w", displayMetrics.widthPixels);
        params.put("h", displayMetrics.heightPixels);
        params.put("model", Build.MODEL);  // 型号
        params.put("manu", Build.MANUFACTURER);  // 制造商
        params.put("brand", Build.BRAND);  // 品牌
        params.put("sysv", Build.VERSION.SDK_INT);  // 系统版本号
        String imei = DeviceInfo.getImei(context);
        String imeiNew = DeviceInfo.getImeiNew(context);
        if (ReportManager.sdkSettings.getDebugEnabled()) {
            Log.e("FunReportSdk", "getRequestParams imei = " + imei);
            Log.e("FunReportSdk", "getRequestParams imeiNew = " + imeiNew);
        }
        // Identifiers are sent hashed, and an empty identifier is sent as an empty value rather
        // than being hashed.
        params.put("immd5", TextUtils.isEmpty(imei) ? "" : DeviceInfo.md5(imei));
        params.put("imnewmd5", TextUtils.isEmpty(imeiNew) ? "" : DeviceInfo.md5(imeiNew));
        
        // 其他信息
        params.put("local", Locale.getDefault().getCountry());
        params.put("opcode", AppInfo.getOperatorCode(context));  // 运营商
        params.put("net", AppInfo.getNetworkType(context));  // 所在网络
        params.put("sdkna", ReportSdk.getInstance().getVersion());  // sdk版本号
        params.put("appv", AppInfo.getAppVersionCode(context));  // app版本号
        params.put("appvn", AppInfo.getAppVersionName(context));  // app版本名
        params.put("anid", DeviceInfo.getAndroidId(context));  // android id
        params.put("app", AppInfo.getAppName(context));  // 应用名
        params.put("oaid", TextUtils.isEmpty(oaid) ? "" : oaid);  // oaid
        params.put("mac", TextUtils.isEmpty(macAddress) ? "" : macAddress);  // mac地址
        
        params.put("tk", ReportManager.sdkSettings.getToken());
        
        params.put("plat", "android");
        
        // 设置渠道
        if (TextUtils.isEmpty(channel)) {
            String temp = "unknown";
            try {
                ApplicationInfo appInfo = ReportManager.sdkSettings
                                                       .getContext()
                                                       .getPackageManager()
                                                       .getApplicationInfo(ReportManager.sdkSettings
                                                                                        .getContext()
                                                                                        .getPackageName(),
                                                                           PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                if (metaData != null) {
                    temp = metaData.getString("app.build.channel", "unknown");
                    Log.e("FunReportSdk", "appBuildChannel = " + temp);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
            // Every outcome, including the failure path, leaves channel non-empty, so this lookup
            // runs once per process and 'unknown' sticks if it failed.
            channel = temp;
        }
        params.put("channel", channel);
        
        // 获取首次安装时间
        long firstInstallTime = 0;
        try {
            Context context1 = ReportManager.sdkSettings.getContext();
            PackageInfo packageInfo = context1.getPackageManager().getPackageInfo(context1.getPackageName(), 0);
            if (ReportManager.sdkSettings.getDebugEnabled()) {
                Log.e("FunReportSdk", "getFirstInstallTime firstInstallTime = " + packageInfo.firstInstallTime);
            }
            firstInstallTime = packageInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Stays 0 when the package lookup fails, so fis=0 marks an unknown install time.
        params.put("fis", firstInstallTime);
        
        // app安装来源
        String installSource = ReportManager.sdkSettings
                                            .getContext()
                                            .getPackageManager()
                                            .getInstallerPackageName(ReportManager.sdkSettings
                                                                                  .getContext()
                                                                                  .getPackageName());
        // A null installer name becomes an empty value.
        params.put("installer", TextUtils.isEmpty(installSource) ? "" : installSource);
        
        params.put("ts", System.currentTimeMillis());
        
        // 鸿蒙os版本
        if (isHarmonyOs == null) {
            try {
                // Reflection is used because this class may not exist on the device; any failure,
                // including its absence, counts as not HarmonyOS.
                Class<?> c = Class.forName("com.huawei.system.BuildEx");
                Object osBrand = c.getMethod("getOsBrand")
                                  .invoke(c);
                isHarmonyOs = osBrand != null && "Harmony".equalsIgnoreCase(osBrand.toString());
            } catch (Throwable e) {
                isHarmonyOs = false;
            }
        }
        // The block above always leaves the flag non-null before it is unboxed here.
        if (isHarmonyOs) {
            String harmonyOsVc = "";
            try {
                Class<?> k = Class.forName("android.os.SystemProperties");
                Method method = k.getDeclaredMethod("get", String.class);
                // The version comes from a system property read by reflection; an empty or failed
                // read still sends the parameter, with an empty value.
                String tmp = (String) method.invoke(k, "hw_sc.build.platform.version");
                if (!TextUtils.isEmpty(tmp)) {
                    harmonyOsVc = tmp;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            params.put("harmony_os_vc", harmonyOsVc);
        }
        
        // 初始化配置
        InitConfig initConfig = ConfigStore.getInitConfig();
        if (initConfig != null) {
            // Only when a config is stored are its fields sent, with an ad_ prefix, except that
            // cid carries the channel field.
            params.put("cid", TextUtils.isEmpty(initConfig.channel) ? "" : initConfig.channel);
            params.put("ad_cpid",
                       TextUtils.isEmpty(initConfig.campaignPlatformId) ? "" : initConfig.campaignPlatformId);
            params.put("ad_aid", TextUtils.isEmpty(initConfig.appId) ? "" : initConfig.appId);
            params.put("ad_cid", TextUtils.isEmpty(initConfig.channelId) ? "" : initConfig.channelId);
        }
        
        // The access token is sent only when it is non-empty, unlike most parameters.
        if (!TextUtils.isEmpty(ReportManager.accessToken)) {
            params.put("accessToken", ReportManager.accessToken);
        }
        
        params.put("root", ReportManager.isRooted());
        params.put("vpn", VpnDetector.isVpnTransport(ReportManager.sdkSettings
                                                                  .getContext()));
        params.put("vpn2", VpnDetector.isVpnActive());
        params.put("adb", ReportManager.isAdbEnabled());
        
        // 有障碍插件存在
        List<String> serviceNames = AccessibilityChecker.getServices(ReportManager.sdkSettings
                                                                                  .getContext());
        // Only whether the returned list is non-empty is sent, not the service names.
        params.put("a11y", !serviceNames.isEmpty());
        
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            sb.append(entry.getKey())
              .append("=");
            Object v = entry.getValue();
            // Only strings are encoded; numbers and booleans print in toString form, for example
            // w=1080 or root=true.
            if (v instanceof String) {
                v = Uri.encode((String) v);
            }
            sb.append(v)
              .append("&");
        }
        // Every entry ends with '&', so removing the last character leaves a well-formed query;
        // the map is never empty, so there is always a character to remove.
        sb.deleteCharAt(sb.length() - 1);  // 删除 & 符号
        return sb.toString();
    }
    
}
