/*
 * Callback pair that receives a JSON string result and a completion signal.
 */
package app.report;

public interface ResultCallback {

    void onResult(String json);

    void onComplete();
}
