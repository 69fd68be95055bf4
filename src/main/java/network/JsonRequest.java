package network;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POSTs a JSON body to the game's backend on a background thread and delivers the answer on the
 * main thread. The backend answers {"code":0,"msg":"...","data":<any JSON>}: code 0 gives
 * onSuccess(data) (JSONObject.NULL when data is missing), any other code gives
 * onFailure(ErrorInfo(code, msg, messageInfo)). An HTTP status other than 200 gives
 * onFailure(ErrorInfo(status, ...)), and an IOException or JSONException ErrorInfo(0, ...).
 */
public class JsonRequest {
    private final String url;
    private final JSONObject body;
    private final RequestCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsonRequest(String url, JSONObject body, RequestCallback callback) {
        this.url = url;
        this.body = body;
        this.callback = callback;
    }

    /** Starts the request on a new thread; returns at once. */
    public void execute() {
        new Thread(this::send).start();
    }

    private void send() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] bytes = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
            try (OutputStream os = connection.getOutputStream()) {
                os.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status != 200) {
                deliverFailure(new ErrorInfo(status, "HTTP " + status, null));
                return;
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = readAll(in);
            }
            JSONObject json = new JSONObject(text);
            int code = json.getInt("code");
            if (code == 0) {
                Object data = json.opt("data");
                Object result = data == null ? JSONObject.NULL : data;
                mainHandler.post(() -> callback.onSuccess(result));
            } else {
                String msg = json.has("msg") ? json.optString("msg") : null;
                String info = json.has("messageInfo") ? json.optString("messageInfo") : null;
                deliverFailure(new ErrorInfo(code, msg, info));
            }
        } catch (IOException | JSONException e) {
            deliverFailure(new ErrorInfo(0, e.getMessage(), null));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void deliverFailure(ErrorInfo cause) {
        mainHandler.post(() -> callback.onFailure(cause));
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
