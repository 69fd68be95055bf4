/*
 * Tests the script's playAd calls. 'playAd 0' shows the best ready ad by eCPM or falls back to
 * loading a reward video, and 'playAd 1' respects an interstitial cooldown. Each test shapes the
 * ad SDK's answers through AdStandIn, with fill on or off and per-slot eCPM. Ad activities are
 * caught by adActivities' lifecycle callback, answer parses the playAdCallBack evaluation for one
 * param, and AdCounterStore's counters show which kind of ad was shown.
 */
package com.tools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.report.AdCounterStore;
import ad.report.AdManager;
import ad.report.AdSettings;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.bytedance.sdk.openadsdk.AdStandIn;
import com.bytedance.sdk.openadsdk.stub.activity.Stub_Standard_Portrait_Activity;
import com.tools.app.base.R;
import java.util.ArrayList;
import java.util.List;
import org.cocos2dx.lib.GameHost;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AdsTest extends GameTestBase {
    @Before
    public void dropAdsCachedByEarlierTests() {
        // AdManager is a singleton, so ads cached by an earlier test would otherwise be shown
        // here.
        AdManager.INSTANCE.releaseAllAds();
    }

    /** Waits for the playAdCallBack answering the given param, as "isSuccess reason". */
    private static String answer(String param) throws Exception {
        // Matches the callback's closing " , 'param')", which tells the answers for p1 and p2
        // apart.
        String e = awaitEval("' , '" + param + "')");
        assertTrue(e, e.startsWith("window.JniNativeCallBack.playAdCallBack('"));
        // The JSON sits between "('" and the last "' , '" with escaped quotes. For example,
        // playAdCallBack('{\"isSuccess\":true,\"reason\":\"\"}' , 'p1') gives "true ", with an
        // empty reason after the space.
        JSONObject json = new JSONObject(e.substring(e.indexOf("('") + 2, e.lastIndexOf("' , '")).replace("\\\"", "\""));
        return json.getBoolean("isSuccess") + " " + json.getString("reason");
    }

    /** The ads those activities played. */
    private static final List<Object> shownAds = new ArrayList<>();

    /** The ad activities created from now on. */
    private static List<Activity> adActivities() {
        List<Activity> shown = new ArrayList<>();
        // shownAds is static and shared by every call. Each call also registers one more listener,
        // which stays on the application.
        shownAds.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                if (a instanceof Stub_Standard_Portrait_Activity) {
                    shown.add(a);
                    // Records the static showing ad as it is when the ad activity is created.
                    shownAds.add(Stub_Standard_Portrait_Activity.showing);
                }
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
        return shown;
    }

    @Test
    public void playAd0ShowsTheReadyRewardAdWithLuckyViewAndToast() throws Exception {
        acceptPrivacy();
        List<Activity> shown = adActivities();

        GameHost.call("playAd 0 p1");

        assertEquals("true ", answer("p1"));
        assertEquals(1, shown.size());
        ViewGroup decor = (ViewGroup) shown.get(0).getWindow().getDecorView();
        // The lucky view is expected as the decor's last child, built from the game_cash_view
        // drawable.
        ImageView lucky = (ImageView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(R.drawable.game_cash_view, shadowOf(lucky.getDrawable()).getCreatedFromResId());
        // After the view is added, GameApplication's getAddAdLuckyView returns null.
        assertNull(GameApplication.Companion.getAddAdLuckyView());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text);
        assertEquals(activity.getString(R.string.grsdk_watch_ad_get_cash), toast.getText().toString());
        // The reward path also shows the cash toast and counts one reward ad.
        assertEquals(1, AdCounterStore.INSTANCE.getRewardCount());
    }

    @Test
    public void higherEcpmFullScreenAdWinsOverTheRewardAd() throws Exception {
        // Slot 103000002 gets the highest eCPM (5000, against 4000 and 3000).
        AdStandIn.setEcpm("103000004", "3000");
        AdStandIn.setEcpm("103000002", "5000");
        AdStandIn.setEcpm("103000003", "4000");
        acceptPrivacy();

        GameHost.call("playAd 0 p1");

        assertEquals("true ", answer("p1"));
        // The counters show one full-screen ad and no reward or interstitial ad. No toast appears
        // either, unlike the reward path.
        assertEquals(1, AdCounterStore.INSTANCE.getFullscreenCount());
        assertEquals(0, AdCounterStore.INSTANCE.getRewardCount());
        assertEquals(0, AdCounterStore.INSTANCE.getInterstitialCount());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void nothingReadyFallsBackToLoadingARewardVideo() throws Exception {
        AdStandIn.setFill(false);
        acceptPrivacy();
        List<Activity> shown = adActivities();

        GameHost.call("playAd 0 p1");
        // With no fill, the answer is LOAD_ERROR and no ad activity is created.
        assertEquals("false LOAD_ERROR", answer("p1"));
        assertTrue(shown.isEmpty());

        // Still nothing cached: the fallback loads a reward video and shows it directly.
        AdStandIn.setFill(true);
        // The evaluation log is not cleared, so a new param keeps the first answer from matching
        // again.
        GameHost.call("playAd 0 p2");
        assertEquals("true ", answer("p2"));
        assertEquals(1, shown.size());
        assertEquals(1, AdCounterStore.INSTANCE.getRewardCount());
    }

    @Test
    public void aRewardAdShownFromTheCacheIsNotShownAgain() throws Exception {
        // With "none" as every slot's eCPM, no ad can win on eCPM.
        for (String slot : new String[] {"103000002", "103000003", "103000004"}) AdStandIn.setEcpm(slot, "none");
        acceptPrivacy();
        adActivities();

        // No eCPM can be read, so each playAd 0 takes the reward-video path with the cached ad.
        GameHost.call("playAd 0 p1");
        assertEquals("true ", answer("p1"));
        GameHost.call("playAd 0 p2");
        assertEquals("true ", answer("p2"));
        assertEquals(2, shownAds.size());
        // Two different ad objects show that the cached ad was consumed by the first call.
        assertNotSame(shownAds.get(0), shownAds.get(1));
    }

    @Test
    public void playAd1ShowsOnlyOutsideTheCooldown() throws Exception {
        acceptPrivacy();
        // The interval is read in seconds and converted to milliseconds.
        long interval = AdSettings.INSTANCE.interstitialIntervalSeconds() * 1000L;
        List<Activity> shown = adActivities();

        // The last show was 10 s short of the interval ago. With a 30 s interval, that is 20 s
        // ago, so the cooldown is still running.
        long inside = System.currentTimeMillis() - interval + 10_000;
        AdSettings.INSTANCE.setActionTime("interstitial", inside);
        GameHost.call("playAd 1 p1");
        GameHost.pump();
        // Inside the cooldown, no callback is sent at all and the stored action time is left
        // unchanged.
        assertEquals(0, countEval("playAdCallBack"));
        assertTrue(shown.isEmpty());
        assertEquals(inside, AdSettings.INSTANCE.getActionTime("interstitial"));

        // 1 s past the interval, the interstitial shows and the action time moves to the show
        // time.
        AdSettings.INSTANCE.setActionTime("interstitial", System.currentTimeMillis() - interval - 1000);
        long before = System.currentTimeMillis();
        GameHost.call("playAd 1 p1");
        assertEquals("true ", answer("p1"));
        assertEquals(1, shown.size());
        assertEquals(1, AdCounterStore.INSTANCE.getFullscreenCount());
        assertTrue(AdSettings.INSTANCE.getActionTime("interstitial") >= before);
    }
}
