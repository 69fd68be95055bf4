/*
 * Tests several Bridge calls. applyPermissions asks for the phone and storage permissions in turn
 * behind an explaining overlay, and answers once when done or after 15 s. The link getters and
 * openUrl are checked, along with getScrollerInfo's filtering and its failure when the backend
 * fails, and the remote config's interstitial cooldown. deny completes a pending request through
 * the activity-result dispatch that the shadow activity exposes.
 */
package com.tools.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.report.AdSettings;
import ad.report.PermissionTool;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import backend.BackendServer;
import com.tools.app.base.R;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import kotlin.Lazy;
import org.cocos2dx.javascript.Bridge;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

public class PermissionsLinksTest extends GameTestBase {
    private static final String PHONE = "android.permission.READ_PHONE_STATE";
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Runs posted main-thread work and advances its clock.
     */
    private final ShadowLooper looper = shadowOf(getMainLooper());

    @Before
    public void forgetHandledPermissions() throws Exception {
        // PermissionTool keeps the first test's prefs: clear the 'handled' flags there
        Field f = PermissionTool.class.getDeclaredField("prefsHolder");
        f.setAccessible(true);
        ((SharedPreferences) ((Lazy<?>) f.get(null)).getValue()).edit().clear().commit();
    }

    @Test
    public void applyPermissions_grantedAnswersAtOnce() {
        // With both permissions granted, no request is made and the callback comes at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE, STORAGE);
        Bridge.applyPermissions();
        looper.idle();
        assertEquals(1, countEval("applyPermissionsCallBack"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Going 16 s past the start shows that the 15 s timeout adds no second callback.
        looper.idleFor(Duration.ofSeconds(16));
        assertEquals(1, countEval("applyPermissionsCallBack"));
    }

    @Test
    public void applyPermissions_deniedGoesOnToTheNextThenAnswers() {
        Bridge.applyPermissions();
        looper.idle();
        // The phone permission is requested first. The callback waits until the storage request is
        // also denied.
        deny(PHONE, R.string.phone_permission_desc);
        assertEquals(0, countEval("applyPermissionsCallBack"));
        deny(STORAGE, R.string.storage_permission_desc);
        assertEquals(1, countEval("applyPermissionsCallBack"));
        assertNull(activity.findViewById(R.id.permission_overlay));
    }

    @Test
    public void applyPermissions_unansweredTimesOutAfter15s() {
        long start = SystemClock.uptimeMillis();
        Bridge.applyPermissions();
        // Measured from the recorded start, so the clock sits at 14999 ms after the call.
        looper.idleFor(Duration.ofMillis(start + 14999 - SystemClock.uptimeMillis()));
        assertNotNull(activity.findViewById(R.id.permission_overlay));
        assertEquals(0, countEval("applyPermissionsCallBack"));
        // One more millisecond reaches 15000 ms: the callback fires once and the overlay is
        // removed.
        looper.idleFor(Duration.ofMillis(1));
        assertEquals(1, countEval("applyPermissionsCallBack"));
        assertNull(activity.findViewById(R.id.permission_overlay));
    }

    @Test
    public void openUrl_viewsTheUrl_linksAreTheStringResources() {
        Bridge.openUrl("https://cdn.example/help.html");
        // An arbitrary URL passes through unchanged as a VIEW intent.
        assertEquals("https://cdn.example/help.html", nextViewed());
        Bridge.openPrivacyUrl();
        assertEquals(activity.getString(R.string.privacy_url), nextViewed());
        assertEquals(List.of(activity.getString(R.string.privacy_url), activity.getString(R.string.tos_url)),
                List.of(Bridge.getPrivacyUrl(), Bridge.getTosUrl()));
    }

    @Test
    public void getScrollerInfo_leavesOutIncompleteEntries_failsWithTheBackend() throws Exception {
        Bridge.getScrollerInfo();
        JSONObject answer = evalJson("getScrollerInfoCallBack");
        assertTrue(answer.getBoolean("isSuccess"));
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < answer.getJSONArray("data").length(); i++) {
            JSONObject e = answer.getJSONArray("data").getJSONObject(i);
            // Strips the avatar base path, leaving the name and the file name.
            entries.add(e.getString("name") + " " + e.getString("icon").replace("https://cdn.example/avatar/", ""));
        }
        // broadcast.json: entries 3, 4 and 6 lack a name or an avatar
        assertEquals(List.of("Lucky Star 1.png", "Sea Breeze 2.png", "Morning Sun 5.png", "Quiet Hill 7.png"), entries);

        BackendServer.setFailing("/api/v2/broadcast", true);
        // Clearing the log makes awaitEval see the new callback.
        Cocos2dxJavascriptJavaBridge.evaluated().clear();
        Bridge.getScrollerInfo();
        assertFalse(evalJson("getScrollerInfoCallBack").getBoolean("isSuccess"));
    }

    @Test
    public void fetchedConfigSetsTheInterstitialCooldown() throws Exception {
        // Shown 10 s ago, which is inside the default interval.
        AdSettings.INSTANCE.setActionTime("interstitial", System.currentTimeMillis() - 10_000);
        assertTrue(AppHolder.INSTANCE.isCooldownActive("interstitial")); // the default 30 s
        // The config sets a 5 s interval, and 10 s ago is past that once the config is applied.
        BackendServer.setGameConfig("{\"interstitial\":{\"interval\":5},\"splash\":{\"ecpm\":50}}");
        acceptPrivacy();
        // Set again after acceptPrivacy, since start-up may have changed it.
        AdSettings.INSTANCE.setActionTime("interstitial", System.currentTimeMillis() - 10_000);
        for (int i = 0; i < 500 && AppHolder.INSTANCE.isCooldownActive("interstitial"); i++) {
            Thread.sleep(10); // RemoteConfig answers on an okhttp thread
        }
        assertFalse(AppHolder.INSTANCE.isCooldownActive("interstitial"));
    }

    private static String nextViewed() {
        // Takes the next started activity, which must be a VIEW intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    private static JSONObject evalJson(String callback) throws Exception {
        String call = awaitEval(callback);
        // The JSON sits between "('" and the last "')", with escaped quotes undone.
        return new JSONObject(call.substring(call.indexOf("('") + 2, call.lastIndexOf("')")).replace("\\\"", "\""));
    }

    /** Checks the overlay explains the permission asked, and denies it as the system does. */
    private void deny(String permission, int desc) {
        ArrayList<View> found = new ArrayList<>();
        ((ViewGroup) activity.findViewById(R.id.permission_overlay)).findViewsWithText(
                found, activity.getString(desc), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one overlay view must show the permission's description.
        assertEquals(1, found.size());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must be for the expected permission, checking the order of requests.
        assertEquals(permission, request.requestedPermissions[0]);
        // (onRequestPermissionsResult alone leaves the request pending: the next would be cancelled)
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {-1}); // DENIED
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        // Idling runs whatever the app posts after the denial, such as the next request or the
        // callback.
        looper.idle();
    }
}
