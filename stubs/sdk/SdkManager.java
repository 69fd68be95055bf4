// Stand-in for an outside SDK the app starts with its Application; nothing else here names it,
// so it only remembers that it was started.
package sdk;

import android.app.Application;

public class SdkManager {
    private static final SdkManager instance = new SdkManager();
    private Application application;

    public static SdkManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }
}
