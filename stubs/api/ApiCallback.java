// Stand-in for the sign-in/account service: the callback its requests answer through.
package api;

import network.ErrorInfo;

/** Answers one account request on the main thread: onBody (raw JSON) then onSuccess, or onError. */
public interface ApiCallback<T> {
    void onError(ErrorInfo message);

    void onBody(String body);

    void onSuccess(T data);
}
