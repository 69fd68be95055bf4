/*
 * Static helpers for the process check, shell commands, root detection and system properties.
 * isCurrentProcess looks up the process name once and caches it in the shared static processName
 * for every later call. execShell feeds a command to a new sh process and gathers its standard
 * output with readStream. Errors are swallowed: execShell and getSystemProperty return null, and
 * readStream returns whatever it read before the failure.
 */
package app.report;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;

public class SystemUtils {
    public static String processName;

    /**
     * Reads to the end of the stream in 512-byte chunks and decodes each chunk separately with the
     * platform default charset.
     */
    public static String readStream(BufferedInputStream bins) {
        int len;
        byte[] bs = new byte[512];
        StringBuilder builder = new StringBuilder();
        try {
            do {
                len = bins.read(bs);
                if (len > 0) {
                    builder.append(new String(bs, 0, len));
                }
            } while (len != -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    public static String execShell(String cmd) {
        Process pcs = null;
        BufferedOutputStream bous = null;
        BufferedInputStream bins = null;
        try {
            // The command goes to sh on standard input, so the shell parses it; standard error is
            // never read.
            pcs = Runtime.getRuntime().exec("sh");
            bous = new BufferedOutputStream(pcs.getOutputStream());
            bins = new BufferedInputStream(pcs.getInputStream());
            bous.write(cmd.getBytes());
            bous.write('\n');

            bous.flush();
            // Closing stdin lets sh exit after the command, and nulling bous stops the finally
            // block from closing it again.
            bous.close();
            bous = null;
            // The output is read before waiting, so a child that fills the pipe is not left blocked.
            String output = readStream(bins);
            pcs.waitFor();

            return output;
        } catch (Exception e) {
            // failure yields null
        } finally {
            if (bous != null) {
                try {
                    bous.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            if (bins != null) {
                try {
                    bins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (pcs != null) {
                pcs.destroy();
            }
        }
        return null;
    }


    /**
     * 检测是否设备是否rooted
     *
     * @return {@code true}已经 root<br>{@code false}无 root
     */
    public static boolean isRooted() {
        // Returns true at the first listed path that exists; only existence is tested.
        String[] binsPathList = new String[]{
                "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                "/data/local/su"
        };
        for (String path : binsPathList) {
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查当前进程是否为指定的进程
     */
    public static boolean isCurrentProcess(Context context, String processSuffix) {
        // Once a non-empty name is cached, later calls skip the lookup, even when they pass a
        // different context.
        if (TextUtils.isEmpty(processName)) {
            // API 28 added a public getter. Older releases use reflection on ActivityThread and
            // fall back to the package name if that fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                try {
                    processName = (String) Class.forName("android.app.ActivityThread").getDeclaredMethod("currentProcessName").invoke(null);
                } catch (Exception ex) {
                    processName = context.getPackageName();
                }
            }
        }
        String packageName = context.getPackageName();
        // An unknown name, or one outside this package, counts as a match, so callers go ahead.
        if (TextUtils.isEmpty(processName) || !processName.startsWith(packageName)) {
            return true;
        }
        // For package p, a null suffix matches only p and suffix s matches only p:s, so p:other
        // matches neither.
        if (processSuffix == null) {
            return packageName.equals(processName);
        }
        return (packageName + ":" + processSuffix).equals(processName);
    }

    public static String getSystemProperty(String propName) {
        String line = null;
        try {
            // Uses reflection because SystemProperties is not public API, and any Throwable yields
            // null.
            Class<?> c = Class.forName("android.os.SystemProperties");
            //同时静态方法调用无需传递实例参数即为null
            Object object = c.getMethod("get", String.class).invoke(null, propName);
            if (object != null) {
                line = (String) object;
            }
        } catch (Throwable t) {
        }
        return line;
    }

}
