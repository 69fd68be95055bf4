/*
 * Exposes static entry points that the game's JavaScript calls through the Cocos2d-x bridge, each
 * forwarding to the shared AppHolder.INSTANCE for login, permissions, privacy, events, ads and
 * coin exchange. Asynchronous results come back in Kotlin lambdas and are posted with
 * runOnGLThread. They reach JS through evalString as calls on window.JniNativeCallBack, with every
 * string argument escaped by jsString. Two static flags, reset in onCreate, link the
 * splash-finished signal to the first getUser result: if the splash finishes first, its callback
 * is sent again after the first user data. onCreate must run before getUser for that handshake to
 * start clean.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.functions.Function1;

import com.happiness.coast.xfha.R;
import com.tools.app.AppHolder;

import app.adconfig.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import kotlin.Unit;

import logging.Logger;

public class Bridge {
    // TRUE while the first getUser after launch is pending; the splash-finished callback is then replayed
    private static Boolean isGetUserWhenLaunch = null;
    /**
     * Set on the GL thread once openGameAdCallBack has been sent to JS, and cleared by onCreate.
     */
    public static boolean openAdOver = false;

    /**
     * The login result is logged, then escaped and passed to WXLoginCallBack.
     */
    public static void WXLogin() {
        Logger.log("call WXLogin");
        AppHolder.INSTANCE.login(false, true, result->{
            Logger.log("WXLogin result="+result);
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.JniNativeCallBack.WXLoginCallBack('"+jsString(result)+"')");
                }
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Waits for AppHolder's timed permission request, then notifies JS with no arguments.
     */
    public static void applyPermissions() {
        AppHolder.INSTANCE.requestPermissionsWithTimeout(()-> {
            Logger.log("applyPermissions finish");
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.JniNativeCallBack.applyPermissionsCallBack()");
                }
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Reports s as the detail field of a "crash" event.
     */
    public static void crashReport(String s) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("detail", s);
        AppHolder.INSTANCE.trackEvent("crash", arguments);
    }

    public static String getPrivacyUrl() {
        return AppHolder.INSTANCE.getPrivacyUrl();
    }

    public static void getScrollerInfo() {
        AppHolder.INSTANCE.fetchBroadcast(100, result -> {
            Logger.log("getScrollerInfo result="+result);
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Logger.log("versprechen getUser getScrollerInfo="+result);
                    Cocos2dxJavascriptJavaBridge.evalString("window.JniNativeCallBack.getScrollerInfoCallBack('"+jsString(result)+"')");
                }
            });
            return Unit.INSTANCE;
        });
    }

    public static String getTosUrl() {
        return AppHolder.INSTANCE.getTosUrl();
    }

    public static void getUser() {
        Logger.log("versprechen getUser");
        // Only the first call after onCreate moves null to TRUE. Once a result has been handled
        // the flag is false, and it stays false until the next onCreate.
        if (isGetUserWhenLaunch == null){
            isGetUserWhenLaunch = true;
        }
        AppHolder.INSTANCE.fetchUserInfo(result -> {
            Logger.log("versprechen getUser result="+result);
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.JniNativeCallBack.getUserCallBack('"+jsString(result)+"')");
                    // Assigning true autoboxes to Boolean.TRUE, so this identity test works.
                    // Trace: splash finishes, openAdOver becomes true, the user result arrives,
                    // then getUserCallBack runs and openGameAdCallBack is sent again. If the
                    // result arrives first, openAdOver is still false and the later splash finish
                    // fires once on its own.
                    if (isGetUserWhenLaunch == Boolean.TRUE && openAdOver) {
                        Logger.log("开屏广告回调发生在getUser之前，重新回调一次开屏结束");
                        notifySplashFinish();
                    }
                    // Cleared after any result, so later getUser calls never replay the splash
                    // callback.
                    isGetUserWhenLaunch = false;
                }
            });
            return Unit.INSTANCE;
        });
    }

    public static boolean isLogin() {
        return AppHolder.INSTANCE.isLoggedIn();
    }

    public static boolean isPrivacyAccept() {
        boolean result = AppHolder.INSTANCE.isAuthed();
        Logger.log("isPrivacyAccept " + result);
        return result;
    }

    public static boolean isSplashECpmExceed() {
        boolean exceed = AppHolder.INSTANCE.isSplashEcpmExceeded();
        Logger.log("isSplashECpmExceed = " + exceed);
        return exceed;
    }

    /**
     * Resets both launch flags before attaching, so a recreated activity starts the handshake
     * anew. The lambda runs when the splash ad finishes.
     */
    public static void onCreate(FragmentActivity activity) {
        openAdOver = false;
        isGetUserWhenLaunch = null;
        AppHolder.INSTANCE.attachActivity(activity, result -> {
            Logger.log("splash ad finish");
            notifySplashFinish();
            return Unit.INSTANCE;
        });
    }

    /**
     * openAdOver is set on the GL thread, the same thread that reads it in getUser's callback, so
     * the write and the check cannot interleave.
     */
    private static void notifySplashFinish() {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Logger.log("versprechen  openGameAdCallBack");
                openAdOver = true;
                Cocos2dxJavascriptJavaBridge.evalString("window.JniNativeCallBack.openGameAdCallBack()");
            }
        });
    }

    public static void onEvent(String event) {
        AppHolder.INSTANCE.trackEvent(event, null);
    }

    public static void onPrivacyResult(boolean accept) {
        Logger.log("onPrivacyResult accept=" + accept);
        if(accept) {
            // acceptPrivacy runs on the main handler 300 ms later, not inline.
            ToastUtils.getMainHandler().postDelayed(AppHolder.INSTANCE::acceptPrivacy, 300);

            // Sensors are enabled only when AppActivity.mContext is set.
            Cocos2dxActivity context = AppActivity.mContext;
            if (context != null) {
                context.initSensorFunctions(true);
            }
        }
        else {
            // Refusal tears down AppHolder and finishes the current Cocos2dx context if it is an
            // Activity.
            AppHolder.INSTANCE.destroy();
            if(Cocos2dxActivity.getContext() instanceof  Activity) {
                ((Activity) Cocos2dxActivity.getContext()).finish();
            }
        }
    }

    public static void openPrivacyUrl() {
        if (Cocos2dxActivity.getContext() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppHolder.INSTANCE.getPrivacyUrl()));
            Cocos2dxActivity.getContext().startActivity(intent);
        }
    }

    public static void openTosUrl() {
        if (Cocos2dxActivity.getContext() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(AppHolder.INSTANCE.getTosUrl()));
            Cocos2dxActivity.getContext().startActivity(intent);
        }
    }

    /**
     * Opens any URI string with ACTION_VIEW. The call is skipped without any callback while no
     * Cocos2dx context exists, as are openPrivacyUrl and openTosUrl.
     */
    public static void openUrl(String url) {
        if (Cocos2dxActivity.getContext() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            Cocos2dxActivity.getContext().startActivity(intent);
        }
    }

    public static void playAd(int type, String param) {
        Logger.log("call playAd " + type);
        // Shared by both ad paths. JS receives the escaped result together with the caller's
        // original param.
        Function1<String, Unit> callback = result -> {
            Logger.log("playAd " + type + ", result="+result);
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("window.JniNativeCallBack.playAdCallBack('"+jsString(result)+"' , '"+jsString(param)+"')");
                }
            });
            return Unit.INSTANCE;
        };

        // Types 0 and 100 play a reward video. Type 0 uses the cash drawable and get-cash text,
        // and type 100 the lucky drawable and reward text. callback goes both to showRewardVideo
        // and to playRewardAd's last argument. Any type other than 0, 1 or 100 does nothing and
        // never calls back.
        if (type == 0 || type == 100) {
            AppHolder appHolder = AppHolder.INSTANCE;
            appHolder.setLuckyDrawable(ContextCompat.getDrawable(appHolder.getAppContext(), type == 0 ? R.drawable.game_cash_view : R.drawable.game_lucky_view));
            appHolder.setPendingMessage(appHolder.getAppContext().getString(type == 0 ? R.string.grsdk_watch_ad_get_cash : R.string.grsdk_watch_ad_get_reward));
            // After the video is shown, fullscreen and interstitial ads are preloaded.
            appHolder.playRewardAd(true, () -> {
                appHolder.showRewardVideo(callback);
                appHolder.preloadAd("fullscreen");
                appHolder.preloadAd("interstitial");
                return Unit.INSTANCE;
            }, callback);
            return;
        }
        if (type == 1) {
            AppHolder instance = AppHolder.INSTANCE;
            // Inside the interstitial cooldown the call returns with no callback to JS.
            if (instance.isCooldownActive("interstitial")) {
                Logger.log("在时间间隔内，不展示");
                return;
            }
            instance.playRewardAd(false, () -> {
                instance.showSplashAd(callback);
                instance.preloadAd("fullscreen");
                return Unit.INSTANCE;
            }, callback);
            // The cooldown start is recorded right after playRewardAd is called, not when the ad
            // ends.
            instance.recordActionTime("interstitial");
        }
    }

    public static void quitWX() {
        AppHolder.INSTANCE.logout();
    }

    public static void withdrawal(long amount, String extra) {
        AppHolder.INSTANCE.exchangeCoins(amount, (result) -> {
            Logger.log("withdrawal amount=" + amount+", result="+result);
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // amount is a long, so it goes in unescaped. result and extra pass through
                    // jsString.
                    Cocos2dxJavascriptJavaBridge.evalString("window.JniNativeCallBack.withdrawalCallBack('" + jsString(result) + "' ,'" + amount + "', '" + jsString(extra) + "')");
                }
            });
            return Unit.INSTANCE;
        });
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String jsString(Object value) {
        // A null value becomes the text "null".
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Example: it's "ok" becomes it\'s \"ok\".
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
