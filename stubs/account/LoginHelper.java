// Stand-in for the sign-in/account service: its sign-in entry point.
package account;

import api.ApiCallback;
import model.UserInfo;

/** Signs in through AccountSdk. */
public final class LoginHelper {
    private LoginHelper() {
    }

    public static void login(ApiCallback<UserInfo> callback) {
        AccountSdk.getInstance().login(callback);
    }
}
