// Stand-in for the Cocos engine's activity: the engine's view and renderer are not rebuilt here.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class Cocos2dxActivity extends FragmentActivity {
    private static Cocos2dxActivity sContext;
    private boolean sensorsEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No native library is loaded here, unlike Cocos2dxActivity, whose onCreate loads the
        // game's native libraries first.
        super.onCreate(savedInstanceState);
        sContext = this;
        setContentView(new FrameLayout(this));
    }

    public static Context getContext() {
        return sContext;
    }

    public void initSensorFunctions(boolean enabled) {
        sensorsEnabled = enabled;
    }

    public boolean isSensorEnabled() {
        return sensorsEnabled;
    }
}
