/*
 * Base of every test here. Before each test it resets the shared singletons and the backend
 * recorder, then starts the activity through GameHost. Helpers search
 * Cocos2dxJavascriptJavaBridge's log of evaluated script for callback calls.
 */
package com.tools.app;

import static org.junit.Assert.fail;

import account.AccountSdk;
import app.report.ConfigStore;
import app.report.IbuConfigLoader;
import backend.BackendServer;
import com.bytedance.sdk.openadsdk.AdStandIn;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Bridge;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.GameHost;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import tracking.DebugLog;

/**
 * Starts the game as GameHost does, with the stand-ins reset, and waits for the script's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected AppActivity activity;

    /**
     * Resets run before GameHost.start, so start-up sees no state left by the previous test.
     */
    @Before
    public void startGame() {
        AdStandIn.reset();
        AccountSdk.getInstance().reset();
        DebugLog.reset();
        BackendServer.start();
        BackendServer.reset();
        // Clears the stored prefs and the loader's loading flag so a previous test's start-up
        // state doesn't carry over.
        ConfigStore.prefs = null;
        IbuConfigLoader.instance.loading = false;
        Cocos2dxJavascriptJavaBridge.evaluated().clear();
        activity = GameHost.start();
    }

    /** Pumps until the script got a call to the named callback, and returns the latest one. */
    protected static String awaitEval(String callback) {
        // Checks before each pump, up to 10 pumps, and returns the latest match. Without clearing
        // the log, that match may come from an earlier call.
        for (int i = 0; i < 10; i++) {
            String last = lastEval(callback);
            if (last != null) return last;
            GameHost.pump();
        }
        fail("no " + callback + " in " + Cocos2dxJavascriptJavaBridge.evaluated());
        return null;
    }

    protected static String lastEval(String callback) {
        String last = null;
        for (String s : Cocos2dxJavascriptJavaBridge.evaluated()) {
            // Substring match, with the last matching entry winning. Returns null if nothing
            // matches.
            if (s.contains(callback)) last = s;
        }
        return last;
    }

    protected static long countEval(String callback) {
        return Cocos2dxJavascriptJavaBridge.evaluated().stream().filter(s -> s.contains(callback)).count();
    }

    protected static void acceptPrivacy() {
        Bridge.onPrivacyResult(true);
        // Pumping runs the start-up work that accepting privacy posts.
        GameHost.pump();
    }

    protected static String login() throws Exception {
        GameHost.call("WXLogin");
        return awaitEval("WXLoginCallBack");
    }
}
