package ad.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.report.ReportSdk;
import backend.BackendServer;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.tools.app.GameTestBase;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import tracking.DebugLog;

public class AdEventReporterTest extends GameTestBase {

    @Before
    public void startSdks() {
        acceptPrivacy();
    }

    /** Shows one ad and returns the events it logged. */
    private static List<String> show(String type, int ecpm) {
        int before = DebugLog.loggedEvents().size();
        AdEventReporter.INSTANCE.onAdShown(type, ecpm, null);
        List<String> all = DebugLog.loggedEvents();
        return all.subList(before, all.size());
    }

    /** Waits (at most 5 s) for a POST to the path whose body holds the text, and returns the body. */
    private static String awaitPost(String path, String text) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            for (BackendServer.Request r : BackendServer.requests()) {
                if (r.method.equals("POST") && r.path.startsWith(path) && r.body.contains(text)) return r.body;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no POST " + path + " with " + text + " in " + BackendServer.requests());
    }

    @Test
    public void showsAddUpAcrossTypesAndCpmEventsFireAtTheirThresholds() throws Exception {
        List<String> first = show("reward", 2999);
        assertTrue(first.containsAll(List.of("ad_1", "rv_1")));
        assertFalse(first.contains("ad_1_cpm30"));

        List<String> second = show("fullscreen", 3000);
        assertTrue(second.containsAll(List.of("ad_2", "ad_1_cpm30", "ad_2_cpm30")));
        assertFalse(second.contains("ad_3_cpm30"));
        assertFalse(second.contains("ad_2_cpm60"));
        assertFalse(second.contains("rv_2"));

        List<String> third = show("reward", 6000);
        assertTrue(third.containsAll(List.of("ad_3", "rv_2", "ad_3_cpm30", "ad_3_cpm60")));

        assertEquals(3, AdCounterStore.INSTANCE.getShowCount());
        assertEquals(2, AdCounterStore.INSTANCE.getRewardCount());
        assertEquals(1, AdCounterStore.INSTANCE.getFullscreenCount());
        assertEquals(11999L, AdCounterStore.INSTANCE.getEcpmSum());

        // ReportSdk got the same events: an immediate event sends them with it (the delayed flush
        // may have been dropped with an earlier test's looper, as ReportQueue is static).
        ReportSdk.getInstance().trackEventImmediate("flush", null);
        awaitPost("/batch", "\"ad_3_cpm60\"");
    }

    @Test
    public void arpuEventsFireAtTheirThresholds() {
        assertFalse(show("reward", 9999).contains("arpu100"));
        List<String> at = show("reward", 1);
        assertTrue(at.contains("arpu100"));
        assertFalse(at.contains("arpu200"));

        // ad_1_cpm20_arpu500: eCPM >= 20 yuan and ecpmSum >= 500 yuan.
        AdCounterStore.INSTANCE.setEcpmSum(48001);
        assertFalse(show("reward", 1999).contains("ad_1_cpm20_arpu500"));
        AdCounterStore.INSTANCE.setEcpmSum(47999);
        assertFalse(show("reward", 2000).contains("ad_1_cpm20_arpu500"));
        AdCounterStore.INSTANCE.setEcpmSum(48000);
        assertTrue(show("reward", 2000).contains("ad_1_cpm20_arpu500"));
    }

    @Test
    public void showReportCarriesEcpmInYuanItsMd5AndTheSlot() throws Exception {
        String extra = "{\"pid\":\"103000004\",\"tid\":\"tid-42\"}";
        AdEventReporter.INSTANCE.onAdShown("reward", 1234,
                new MediationAdEcpmInfo("103000004", "1234", Map.of("gromoreExtra", extra)));

        JSONObject event = new JSONArray(awaitPost("/evt/", "tid-42")).getJSONObject(0);
        assertEquals("ad", event.getString("key"));
        JSONObject content = event.getJSONObject("content");
        assertEquals("0.01234", content.getString("rvn"));
        byte[] md5 = MessageDigest.getInstance("MD5").digest("0.01234".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), content.getString("rvnm"));
        assertEquals("103000004", content.getString("aid"));
        assertEquals("tid-42", content.getString("tid"));
        assertEquals("sh_succeed", content.getString("st"));
    }
}
