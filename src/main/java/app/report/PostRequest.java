/*
 * Posts one JSON array or JSON object as a UTF-8 body and hands the parsed reply to a
 * ResponseListener on the main thread. Each constructor stores its payload and nulls the other
 * field, and send() writes the array if it is set, else the object. start() runs the blocking
 * send() on a new thread. That thread ends by posting exactly one of notifySuccess,
 * notifyNetworkError or notifyException through a main-Looper Handler, unless a runtime exception
 * stops it first.
 */
package app.report;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostRequest {
    public final String url;
    /**
     * Because this Handler is bound to the main Looper, every listener callback runs on the main
     * thread, whatever thread send() ran on.
     */
    public final Handler mainHandler;
    public final JSONArray jsonArray;
    public final JSONObject jsonObject;

    public final ResponseListener listener;

    public PostRequest(String url, JSONArray jsonArray, ResponseListener listener) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.url = url;
        this.jsonArray = jsonArray;
        this.jsonObject = null;
        this.listener = listener;
    }

    public PostRequest(String url, JSONObject jsonObject, ResponseListener listener) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.url = url;
        this.jsonArray = null;
        this.jsonObject = jsonObject;
        this.listener = listener;
    }


    /**
     * This call blocks, so run it off the main thread, as start() does, because Android rejects
     * network I/O on the main thread. ReportManager.sdkSettings must already be non-null, since it
     * is read on every path.
     */
    public final void send() {
        HttpURLConnection connection;
        try {
            URL url = new URL(this.url);
            // openConnection does not connect, so all the settings below must come before
            // connect(); setting request properties on a connected instance throws
            // IllegalStateException.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);//允许输入流，即允许下载
            connection.setUseCaches(false);//禁用缓存
            connection.setInstanceFollowRedirects(true);//设定 HttpURLConnection 实例是否应该自动执行 HTTP 重定向
            connection.setRequestMethod("POST");
            // Both limits are 10000 ms. Hitting either raises a SocketTimeoutException, which is
            // an IOException, so it ends in notifyException.
            connection.setConnectTimeout(10000);//超过了连接时间，服务器仍未连接上，我们认为这次请求失败
            connection.setReadTimeout(10000);//等待设置秒内，服务器没有返回数据，我们则认为此次请求失败
            connection.setRequestProperty("connection", "keep-alive");
            connection.setRequestProperty("Content-Encoding", "identity");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json");
            Map<String, String> headParamsMap = new HashMap<>();
            for (HashMap.Entry<String, String> entry : headParamsMap.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            connection.connect();

            // When neither payload is set, no body is written before the response is requested.
            if (jsonArray != null) {
                OutputStream os = connection.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                writer.write(jsonArray.toString());
                writer.flush();
                writer.close();//记得关闭
                os.close(); // 关闭流
            } else if (jsonObject != null) {
                OutputStream os = connection.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                writer.write(jsonObject.toString());
                writer.flush();
                writer.close();//记得关闭
                os.close(); // 关闭流
            }
            // Both payload fields are logged, and the unset one prints as null.
            if(ReportManager.sdkSettings.getDebugEnabled()){
                Log.e("FunReportSdk", "=========JsonObjectRequest POST requestUrl = " + this.url + ", jsonArrayParams = "+jsonArray);
                Log.e("FunReportSdk", "=========JsonObjectRequest POST requestUrl = " + this.url + ", jsonObjectParams = "+jsonObject);
            }

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success. Any other status, for example 204 or 404, is passed as
            // errCode to notifyNetworkError, and the body is not read.
            if (responseCode == 200) {
                String response = StreamUtils.readStream(connection.getInputStream());
                if(ReportManager.sdkSettings.getDebugEnabled()){
                    Log.e("FunReportSdk", "=========JsonObjectRequest POST requestUrl = " + this.url + ", response = " + response);
                }
                // This local shadows the jsonObject field. A body that is not a JSON object, such
                // as an array, throws JSONException and goes to notifyException instead.
                JSONObject jsonObject = new JSONObject(response);
                mainHandler.post(() -> notifySuccess(jsonObject));
            } else {
                mainHandler.post(() -> notifyNetworkError(responseCode));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            if(ReportManager.sdkSettings.getDebugEnabled()){
                Log.e("FunReportSdk", "=========JsonObjectRequest POST  requestUrl = " + this.url + ", error = "+e.getMessage());
            }
            mainHandler.post(() -> notifyException(e));
        }
    }



    private void notifyNetworkError(int errCode) {
        listener.onError(errCode, "Network Error");
    }

    /**
     * errCode 0 marks an exception rather than an HTTP status. errMessage is null when the
     * exception carries no message.
     */
    private void notifyException(Exception e) {
        listener.onError(0, e.getMessage());
    }

    private void notifySuccess(JSONObject response) {
        listener.onSuccess(response);
    }

    /**
     * Each call starts a fresh thread and a fresh send, so calling it twice posts the request
     * twice.
     */
    public void start() {
        new Thread(this::send).start();
    }

    public interface ResponseListener {
        void onSuccess(JSONObject response);

        void onError(int errCode, String errMessage);
    }

}
