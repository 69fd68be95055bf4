/*
 * Tests the account calls the game script makes through GameHost: login, profile fetch,
 * withdrawal, logout, and handling of 401 and 403 errors. Each test first sets AccountSdk's
 * balance, new-user reward or next failure. It then calls ask, which clears the bridge's
 * evaluation log, runs the script line and parses the JSON passed to the named callback. Results
 * are checked in that JSON and in the login and stored-user state kept by Bridge and AdSettings.
 */
package com.tools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import account.AccountSdk;
import ad.report.AdSettings;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import com.tools.app.base.R;
import java.util.Map;
import network.ErrorInfo;
import org.cocos2dx.javascript.Bridge;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.GameHost;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends GameTestBase {
    /**
     * A singleton that GameTestBase resets before each test.
     */
    private final AccountSdk account = AccountSdk.getInstance();

    /** Makes the script's call and returns the JSON its callback got (the first, JS-quoted argument). */
    private static JSONObject ask(String line, String callback) throws Exception {
        // Clearing the log makes awaitEval return this call's callback, not one from earlier in
        // the test.
        Cocos2dxJavascriptJavaBridge.evaluated().clear();
        GameHost.call(line);
        String eval = awaitEval(callback);
        // Skips past "('" and reads one single-quoted JS string; JSONTokener.nextString undoes
        // backslash escapes up to the closing quote. For example, cb('{\"a\":1}', 'x') yields
        // {"a":1}.
        return new JSONObject(new JSONTokener(eval.substring(eval.indexOf("('") + 2)).nextString('\''));
    }

    private static String text(int id) {
        // Resolves a string resource through the application, matching what the app shows.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void wxLoginAnswersTheProfileOrTheClaimedNewUserReward() throws Exception {
        acceptPrivacy();
        // Sets the money and the number fields that the login answer is expected to echo: 100 and
        // 7.
        account.setBalance(100, 7);
        JSONObject user = ask("WXLogin", "WXLoginCallBack");
        assertTrue(user.getBoolean("isSuccess"));
        assertEquals(100, user.getLong("money"));
        assertEquals(7, user.getLong("number"));
        assertEquals("Player", user.getString("name"));
        assertEquals(AdSettings.INSTANCE.getOpenId(), user.getString("id"));
        assertTrue(Bridge.isLogin());

        // A 50 reward is added at the next login: 100 + 50 = 150. The stored AdSettings money
        // follows.
        account.setNewUserReward(50);
        user = ask("WXLogin", "WXLoginCallBack");
        assertEquals(150, user.getLong("money"));
        assertEquals(150, AdSettings.INSTANCE.getMoney());
    }

    @Test
    public void wxLoginWithoutNetworkFailsWithoutCallingTheService() throws Exception {
        acceptPrivacy();
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the login answer is a failure with code 0.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        JSONObject answer = ask("WXLogin", "WXLoginCallBack");
        assertFalse(answer.getBoolean("isSuccess"));
        assertEquals(0, answer.getInt("code"));
        // Pumping lets any late callback run before login state is checked.
        GameHost.pump();
        assertFalse(Bridge.isLogin());
    }

    @Test
    public void getUserAnswersLoggedOutServerOrStoredProfile() throws Exception {
        acceptPrivacy();
        // Before any login, getUser answers with isLogin false.
        assertFalse(ask("getUser", "getUserCallBack").getBoolean("isLogin"));

        account.setBalance(100, 0);
        login();
        // The server balance changes after login, and getUser returns the new 300.
        account.setBalance(300, 0);
        JSONObject user = ask("getUser", "getUserCallBack");
        assertTrue(user.getBoolean("isLogin"));
        assertEquals(300, user.getLong("money"));

        account.setBalance(500, 0);
        // This time the server would say 500 but fails. The answer still succeeds with the
        // previously stored 300.
        account.failNext(new ErrorInfo(500, "down"));
        user = ask("getUser", "getUserCallBack");
        assertTrue(user.getBoolean("isSuccess"));
        assertEquals(300, user.getLong("money"));
    }

    @Test
    public void withdrawalAnswersTheNewBalance() throws Exception {
        acceptPrivacy();
        account.setBalance(1000, 0);
        login();
        JSONObject answer = ask("withdrawal 300 x1", "withdrawalCallBack");
        assertTrue(answer.getBoolean("isSuccess"));
        // 1000 − 300 leaves 700, and number reports the amount withdrawn.
        assertEquals(700, answer.getLong("money"));
        assertEquals(300, answer.getLong("number"));
        // The callback's extra arguments echo the amount and the second token of the script line.
        assertTrue(lastEval("withdrawalCallBack").endsWith("'300', 'x1')"));
    }

    @Test
    public void withdrawalErrorsMapToTheirTips() throws Exception {
        acceptPrivacy();
        account.setBalance(1000, 0);
        login();
        // H4026, H4027 and H4032 share one tip, and H5000 gets the generic failure text. Map.of
        // iteration order is unspecified, but each round stands alone.
        Map<String, Integer> tips = Map.of("H4026", R.string.exchange_unavailable, "H4027", R.string.exchange_unavailable,
                "H4032", R.string.exchange_unavailable, "H4028", R.string.exchange_error_4028,
                "H4031", R.string.exchange_error_4031, "H5000", R.string.exchange_failed);
        for (Map.Entry<String, Integer> tip : tips.entrySet()) {
            account.failNext(new ErrorInfo(400, null, tip.getKey()));
            JSONObject answer = ask("withdrawal 100 x", "withdrawalCallBack");
            assertFalse(answer.getBoolean("isSuccess"));
            // The error code is the assertion message, so a failure names the code that mapped
            // wrongly.
            assertEquals(tip.getKey(), text(tip.getValue()), answer.getString("message"));
        }
    }

    @Test
    public void quitWxClearsTheStoredUser() throws Exception {
        acceptPrivacy();
        account.setBalance(100, 0);
        login();
        GameHost.call("quitWX");
        assertFalse(Bridge.isLogin());
        // Logging out resets the stored open id to "" and the money to 0.
        assertEquals("", AdSettings.INSTANCE.getOpenId());
        assertEquals(0, AdSettings.INSTANCE.getMoney());
    }

    @Test
    public void forbiddenWhileLoggedInShowsTheDialogAuthFailLoggedOutDoesNothing() throws Exception {
        acceptPrivacy();
        // A 401 on login is answered with the login_failed text. No dialog appears and the
        // activity keeps running.
        account.failNext(new ErrorInfo(401, null));
        assertEquals(text(R.string.login_failed), ask("WXLogin", "WXLoginCallBack").getString("message"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());

        assertTrue(ask("WXLogin", "WXLoginCallBack").getBoolean("isSuccess"));
        // The same kind of failure on getUser, but 403 while logged in, logs out and shows the
        // account_forbidden dialog.
        account.failNext(new ErrorInfo(403, null));
        ask("getUser", "getUserCallBack");
        assertFalse(Bridge.isLogin());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.account_forbidden), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect runs on the main looper, and the activity is finishing afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
