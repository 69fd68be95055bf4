/*
 * Holds the settings the SDK reads: application context, token, channel, result callback, app
 * version code and three feature flags. Instances come only from Builder.build(), because the
 * constructor and setters are private. build() checks the required values, then copies every
 * Builder field into a new SdkConfig, and callers read the values through the getters.
 */
package app.report;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SdkConfig {
    private Context context;
    private ResultCallback callback;
    private String token,channel;
    private int appVersionCode;
    private boolean debugEnabled, crashReportEnabled, autoTrackEnabled;

    private SdkConfig() {
    }

    /**
     * The private setters return the value they store, and build() ignores that return value.
     */
    private Context setContext(Context context) {
        this.context = context;
        return context;
    }


    private String setToken(String token) {
        this.token = token;
        return token;
    }

    private ResultCallback setCallback(ResultCallback callback) {
        this.callback = callback;
        return callback;
    }

    private boolean setAutoTrackEnabled(boolean autoTrackEnabled) {
        this.autoTrackEnabled = autoTrackEnabled;
        return autoTrackEnabled;
    }

    private boolean setCrashReportEnabled(boolean crashReportEnabled) {
        this.crashReportEnabled = crashReportEnabled;
        return crashReportEnabled;
    }

    private boolean setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return debugEnabled;
    }

    private int setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
        return appVersionCode;
    }

    private String setChannel(String channel) {
        this.channel = channel;
        return channel;
    }

    public Context getContext() {
        return context;
    }

    public String getChannel() {
        return channel;
    }

    public ResultCallback getCallback() {
        return callback;
    }

    public String getToken() {
        return token;
    }

    public boolean getCrashReportEnabled() {
        return crashReportEnabled;
    }

    public boolean getDebugEnabled() {
        return debugEnabled;
    }

    public boolean getAutoTrackEnabled() {
        return autoTrackEnabled;
    }

    /**
     * Collects settings through chained setters that return this; nothing is checked until
     * build().
     */
    public static class Builder {
        private final Context context;
        private ResultCallback callback;
        private String token,channel;
        private int appVersionCode;
        private boolean debugEnabled, crashReportEnabled, autoTrackEnabled;


        public Builder(@NonNull Context context) {
            // Stores the application context instead of the one passed in, so a config does not
            // keep an Activity reachable. A null argument throws NullPointerException here.
            this.context = context.getApplicationContext();
        }

        public SdkConfig build() {
            // Checks run in the order context, token, appVersionCode, and the first failure
            // throws; an empty token together with version 0 reports only the token. Callback,
            // channel and the flags are optional, and the flags default to false.
            if (context == null) {
                throw new RuntimeException("Context 不能为空");
            } else if (TextUtils.isEmpty(token)) {
                throw new RuntimeException("token 不能为空");
            } else if (appVersionCode == 0) {
                // 0 is the int default that means unset, so a real version code of 0 is rejected
                // too.
                throw new RuntimeException("appVersionCode 不能为空");
            }
            // Values are copied at this point, so changing the Builder afterwards does not alter a
            // config that is already built.
            SdkConfig sdkConfig = new SdkConfig();
            sdkConfig.setContext(context);
            sdkConfig.setToken(token);
            sdkConfig.setChannel(channel);
            sdkConfig.setCallback(callback);
            sdkConfig.setAppVersionCode(appVersionCode);
            sdkConfig.setDebugEnabled(debugEnabled);
            sdkConfig.setCrashReportEnabled(crashReportEnabled);
            sdkConfig.setAutoTrackEnabled(autoTrackEnabled);
            return sdkConfig;
        }

        /**
         * @param appVersionCode 当前app版本号
         * @return Builder
         */
        public Builder setAppVersionCode(int appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        /**
         * @param enabled 是否开启崩溃日志输出,默认不开启
         * @return Builder
         */
        public Builder setCrashReportEnabled(boolean enabled) {
            // Like the other flags, this one stays false unless it is set here.
            this.crashReportEnabled = enabled;
            return this;
        }

        /**
         * @param enabled 是否开启调试模式，true时打印debug日志
         * @return Builder
         */
        public Builder setDebugEnabled(boolean enabled) {
            this.debugEnabled = enabled;
            return this;
        }

        /**
         * @param enabled 是否开启无埋点事件,默认不开启
         * @return Builder
         */
        public Builder setAutoTrackEnabled(boolean enabled) {
            this.autoTrackEnabled = enabled;
            return this;
        }

        /**
         * @param callback 设置回调
         * @return Builder
         */
        public Builder setCallback(@Nullable ResultCallback callback) {
            // A null callback is allowed and passes build().
            this.callback = callback;
            return this;
        }

        /**
         * @param token 验证token
         * @return Builder
         */
        public Builder setToken(@NonNull String token) {
            // A null or empty token is stored here and is rejected only by build().
            this.token = token;
            return this;
        }
    }
}
