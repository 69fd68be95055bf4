// Stand-in for the ad SDK: the activity that "plays" a reward or full-screen ad.
package com.bytedance.sdk.openadsdk.stub.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Stub_Standard_Portrait_Activity extends Activity {
    /** An ad this activity can play. */
    public interface Playback {
        void shown();
        void played();
    }

    static final long VIDEO_MS = 1000;

    /** The ad being shown; set just before this activity is started. */
    public static Playback showing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(Color.BLACK);
        setContentView(view);
        Playback ad = showing;
        if (ad == null) {
            finish();
            return;
        }
        ad.shown();
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (showing == ad) showing = null;
            ad.played();
            finish();
        }, VIDEO_MS);
    }
}
