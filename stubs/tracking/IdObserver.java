// Stand-in for the tracking (analytics) SDK: the device id observer.
package tracking;

import org.json.JSONObject;

public interface IdObserver {
    void onIdChanged(boolean changed, String oldDid, String newDid, String oldIid, String newIid,
                     String oldSsid, String newSsid);

    void onConfigReceived(boolean changed, JSONObject config);

    void onIdLoaded(String did, String iid, String ssid);

    void onVidsChanged(String vids, String extVids);

    void onAbConfigReceived(boolean changed, JSONObject config);
}
