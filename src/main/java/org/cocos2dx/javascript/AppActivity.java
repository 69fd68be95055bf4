package org.cocos2dx.javascript;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's main activity: the Cocos engine runs the game's script in it, and the script calls
 * Bridge.
 */
public class AppActivity extends Cocos2dxActivity {
    public static Cocos2dxActivity mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Bridge.onCreate(this);
    }
}
