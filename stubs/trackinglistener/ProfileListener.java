// Stand-in for the tracking (analytics) SDK: the user profile listener.
package trackinglistener;

import java.util.Map;

public interface ProfileListener {
    void onSet(Map<String, String> result, Exception e);

    void onUpdate(Map<String, String> result, Exception e);

    void onError(Exception e);
}
