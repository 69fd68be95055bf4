/*
 * Checks the reporting path from the game bridge to the backend's /batch requests. It covers
 * events sent before privacy is accepted, the attributes of plain and crash events, the /ibu retry
 * schedule, the once-a-day heartbeat and init activation. Before each test, ReportQueue's static
 * flush state is reset by reflection. Each test then drives the main looper and reads what
 * BackendServer recorded. The helpers build on each other: batched parses every /batch body into
 * events, find picks the first event with a given name, and awaitEvent polls waitFor until that
 * event appears.
 */
package app.report;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import backend.BackendServer;
import com.tools.app.GameTestBase;
import device.DeviceHelper;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;
import org.cocos2dx.javascript.Bridge;
import org.cocos2dx.lib.GameHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowLooper;

/** AppHolder stays started once a test starts it: the test of events before the start goes first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReportSdkTest extends GameTestBase {

    @Before
    public void clearLeftovers() throws Exception {
        // the looper drops a flush a test left posted; 'scheduled' would then block all later ones
        Field scheduled = ReportQueue.class.getDeclaredField("scheduled");
        scheduled.setAccessible(true);
        // Both fields are static, so the reflective reads and writes take null as the receiver.
        scheduled.setBoolean(null, false);
        Field pending = ReportQueue.class.getDeclaredField("pending");
        pending.setAccessible(true);
        ((List<?>) pending.get(null)).clear();
        DeviceHelper.getInstance().init(null, null);
    }

    @Test
    public void a_eventsBeforeStartAreDropped() throws Exception {
        // Both calls come before acceptPrivacy, when nothing has started yet.
        Bridge.onEvent("early");
        Bridge.crashReport("early");
        acceptPrivacy();
        Bridge.onEvent("late");
        // Pumping lets any flush posted by the calls above run.
        GameHost.pump();
        // Waiting for "late" proves that a batch was sent, so the absence of the early events
        // below means something.
        awaitEvent("late");
        for (JSONObject event : batched()) {
            // Besides the "early" event itself, the pattern rejects the "crash" event that
            // crashReport produces and any "xh_paid" event.
            assertFalse(event.toString(), event.getString("name").matches("early|crash|xh_paid"));
        }
    }

    @Test
    public void onEventAndCrashReportReachTheBatch() throws Exception {
        acceptPrivacy();
        Bridge.onEvent("level_up");
        Bridge.crashReport("trace");
        GameHost.pump();
        // An event sent with only a name arrives with an empty attributes object.
        assertEquals(0, awaitEvent("level_up").getJSONObject("attributes").length());
        JSONObject crash = awaitEvent("crash").getJSONObject("attributes");
        assertEquals("trace", crash.getString("detail"));
        // A crash carries its text as "detail" and has no paymentAmount attribute.
        assertFalse(crash.has("paymentAmount"));
        assertNull(find("xh_paid"));
    }

    @Test
    public void failedIbuLoadRetriesOnTheLoadersSchedule() throws Exception {
        // Every /ibu request now fails, so the loader keeps retrying.
        BackendServer.setFailing("/ibu", true);
        Bridge.onPrivacyResult(true);
        ShadowLooper looper = shadowOf(getMainLooper());
        looper.idleFor(Duration.ofMillis(300)); // AppHolder.start: the first /ibu in 1 s
        long[] delays = {1000, 1000, 1000, 3000};
        for (int k = 0; k < delays.length; k++) {
            // Each round advances the looper to one millisecond short of the next delay. It sleeps
            // 300 ms of real time so that a request on another thread can land, then checks that
            // exactly k requests exist. For example, with k = 3 and a delay of 3000, there are
            // still 3 requests after 2999 ms; after 1 more ms there are 4, and the retry counter
            // reads 5.
            looper.idleFor(Duration.ofMillis(delays[k] - 1));
            Thread.sleep(300);
            assertEquals("attempt " + k + " came early", k, ibuRequests());
            looper.idleFor(Duration.ofMillis(1));
            // After k + 1 failed attempts, the stored retry counter is expected to read k + 2.
            int next = k + 2; // the loader counts the next attempt when it handles the failure
            waitFor(() -> ConfigStore.prefs.getInt("key_ibu_config_load_retry_count", 0) == next);
            assertEquals(k + 1, ibuRequests());
        }
    }

    @Test
    public void heartbeatGoesOncePerCalendarDay() throws Exception {
        acceptPrivacy();
        awaitEvent("xh_heartbeat");
        // Clearing the recorded requests means find below sees only batches sent after this point.
        BackendServer.requests().clear();
        HeartbeatReporter.reportHeartbeat();
        // The probe event gives the test a batch to wait for, after which the absence of a
        // heartbeat is checked.
        ReportManager.track("probe", null, true);
        awaitEvent("probe");
        assertNull(find("xh_heartbeat"));

        // Moving the stored trigger time back one calendar day should make the next
        // reportHeartbeat send again. Calendar.add rolls across month and year ends.
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTimeInMillis(System.currentTimeMillis());
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // commit writes synchronously, so reportHeartbeat already reads the new time.
        ConfigStore.prefs.edit().putLong("key_heartbeat_trigger_time", yesterday.getTimeInMillis()).commit();
        HeartbeatReporter.reportHeartbeat();
        ReportManager.track("probe2", null, true);
        awaitEvent("probe2");
        assertNotNull(find("xh_heartbeat"));
    }

    @Test
    public void initLoadsBothConfigsAndActivates() throws Exception {
        acceptPrivacy();
        waitFor(() -> ReportSdk.getInstance().isActive());
        // waitFor does not fail on timeout, so the state is asserted here.
        assertTrue(ReportSdk.getInstance().isActive());
        assertEquals("app-1", ConfigStore.getInitConfig().appId);
        // Exactly one /ibu request means the config loaded on the first attempt.
        assertEquals(1, ibuRequests());
        assertNotNull(DeviceHelper.getInstance().getAndroidId()); // ResultCallback.onComplete reached AppHolder
    }

    /**
     * Polls up to 500 rounds, each idling the main looper and then sleeping 10 ms, for at least 5
     * s of real time. It returns silently on timeout, so callers assert afterwards.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, so it returns at once if the condition
        // already holds.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static long ibuRequests() {
        // Counted by path prefix, so requests with a query string count too.
        return BackendServer.requests().stream().filter(r -> r.path.startsWith("/ibu")).count();
    }

    private static List<JSONObject> batched() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (BackendServer.Request r : BackendServer.requests()) {
            // Requests to other paths contribute an empty array. Events keep the order of their
            // requests.
            JSONArray batch = r.path.startsWith("/batch") ? new JSONArray(r.body) : new JSONArray();
            for (int i = 0; i < batch.length(); i++) events.add(batch.getJSONObject(i));
        }
        return events;
    }

    private static JSONObject find(String name) throws Exception {
        // optString gives "" when an event has no name, so such events match only an empty name.
        // Returns null when nothing matches.
        return batched().stream().filter(e -> e.optString("name").equals(name)).findFirst().orElse(null);
    }

    private static JSONObject awaitEvent(String name) throws Exception {
        waitFor(() -> find(name) != null);
        // On failure, the message lists every recorded request to show what arrived instead.
        assertNotNull("no " + name + " in " + BackendServer.requests(), find(name));
        return find(name);
    }
}
