package app.report;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Queues events and posts them as one JSON array to REPORT_URL. A flush runs FLUSH_DELAY_MS after
 * the first event queued since the last flush (on the main looper), or at once through flush().
 * A batch that fails is put back in front of the queue and goes out with the next flush.
 */
public class ReportQueue {
    public static final String REPORT_URL = "https://report.example/batch";
    public static final long FLUSH_DELAY_MS = 5000;

    private static final List<JSONObject> pending = new ArrayList<>();
    private static boolean scheduled;

    static void enqueueEvent(String name, long ts, Map<String, Object> attrs) {
        JSONObject event = new JSONObject();
        try {
            event.put("name", name);
            event.put("ts", ts);
            event.put("attributes", attrs == null ? new JSONObject() : new JSONObject(attrs));
        } catch (JSONException e) {
            return;
        }
        synchronized (ReportQueue.class) {
            pending.add(event);
            if (scheduled) {
                return;
            }
            scheduled = true;
        }
        new Handler(Looper.getMainLooper()).postDelayed(ReportQueue::flush, FLUSH_DELAY_MS);
    }

    /** Sends everything queued as one batch; does nothing when the queue is empty. */
    static void flush() {
        final List<JSONObject> batch;
        synchronized (ReportQueue.class) {
            scheduled = false;
            if (pending.isEmpty()) {
                return;
            }
            batch = new ArrayList<>(pending);
            pending.clear();
        }
        String url = RequestUrlBuilder.buildRequestUrl(ReportManager.sdkSettings.getContext(), REPORT_URL);
        new PostRequest(url, new JSONArray(batch), new PostRequest.ResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onError(int errCode, String errMessage) {
                synchronized (ReportQueue.class) {
                    pending.addAll(0, batch);
                }
            }
        }).start();
    }
}
