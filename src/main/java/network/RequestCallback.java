package network;

/**
 * Receives the outcome of a {@link JsonRequest}, always on the main thread. cause may be null.
 */
public interface RequestCallback {
    void onFailure(ErrorInfo cause);

    void onSuccess(Object param);
}
