package com.tools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ad.report.AdCounterStore;
import ad.report.AdSettings;
import com.bytedance.sdk.openadsdk.AdStandIn;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.tools.app.base.R;
import java.util.List;
import org.cocos2dx.javascript.Bridge;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.GameHost;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import tracking.DebugLog;

public class PrivacySplashTest extends GameTestBase {

    @Test
    public void acceptStartsTheSdksAndARelaunchStartsThemFromTheStoredFlag() {
        Bridge.onPrivacyResult(true);
        // This is checked before any pump, so onPrivacyResult must enable the sensor
        // synchronously.
        assertTrue(activity.isSensorEnabled());
        GameHost.pump();
        assertTrue(Bridge.isPrivacyAccept());
        assertTrue(DebugLog.isStarted());
        assertTrue(TTAdSdk.isSdkReady());

        AdStandIn.reset();
        DebugLog.reset();
        RuntimeEnvironment.getApplication().onCreate();
        GameHost.start();
        assertTrue(TTAdSdk.isSdkReady());
        assertTrue(DebugLog.isStarted());
    }

    @Test
    public void declineFinishesTheActivityAndStartsNothing() {
        Bridge.onPrivacyResult(false);
        // Finishing and detaching from AppHolder must happen at once, before any posted work runs.
        assertTrue(activity.isFinishing());
        assertNull(AppHolder.INSTANCE.getAttachedActivity());
        GameHost.pump();
        assertFalse(Bridge.isPrivacyAccept());
        assertFalse(TTAdSdk.isSdkReady());
    }

    @Test
    public void loggedInLaunchShowsTheSplashThenTellsTheScript() throws Exception {
        acceptPrivacy();
        login();
        GameHost.pump();
        int shown = AdCounterStore.INSTANCE.getSplashCount();
        // Clearing the record drops the callback from login, so awaitEval can match only this
        // launch's callback.
        Cocos2dxJavascriptJavaBridge.evaluated().clear();

        GameHost.start();

        awaitEval("openGameAdCallBack");
        assertEquals(shown + 1, AdCounterStore.INSTANCE.getSplashCount());
    }

    @Test
    public void firstGetUserAfterTheSplashReplaysItOnce() throws Exception {
        acceptPrivacy();
        login();
        awaitEval("openGameAdCallBack");
        assertEquals(1, countEval("openGameAdCallBack"));

        GameHost.call("getUser");
        GameHost.pump();
        List<String> evals = Cocos2dxJavascriptJavaBridge.evaluated();
        // The first getUser answer is followed directly by a replay, so the last two evaluations
        // are getUserCallBack, then openGameAdCallBack.
        assertTrue(evals.get(evals.size() - 2).contains("getUserCallBack"));
        assertTrue(evals.get(evals.size() - 1).contains("openGameAdCallBack"));

        GameHost.call("getUser");
        GameHost.pump();
        // Two openGameAdCallBack calls means the one from login plus one replay, so the second
        // getUser does not replay.
        assertEquals(2, countEval("getUserCallBack"));
        assertEquals(2, countEval("openGameAdCallBack"));
    }

    @Test
    public void splashEcpmExceedsFromTheThresholdOn() throws Exception {
        acceptPrivacy();
        login();
        GameHost.pump();
        int threshold = AdSettings.INSTANCE.minEcpm() * 100;
        String splashSlot = activity.getString(R.string.splash_sid);
        // The last low value checks that the flag falls back after a high launch instead of
        // sticking.
        for (int ecpm : new int[] {threshold - 1, threshold, threshold - 1}) {
            AdStandIn.setEcpm(splashSlot, String.valueOf(ecpm));
            int shown = AdCounterStore.INSTANCE.getSplashCount();
            GameHost.start();
            assertEquals(shown + 1, AdCounterStore.INSTANCE.getSplashCount());
            assertEquals("eCPM " + ecpm, ecpm >= threshold, Bridge.isSplashECpmExceed());
        }
    }
}
