/*
 * Checks app start-up as GameHost drives it. A first launch attaches the activity to each holder
 * and waits for privacy. A launch with privacy already accepted starts the ad SDK, the report
 * settings and DebugLog. The application's crash handler writes crash.txt and then passes the
 * exception on.
 */
package com.tools.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ad.report.AdSettings;
import android.app.Application;
import app.report.ReportManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Bridge;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.GameHost;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import tracking.DebugLog;

public class AppStartTest extends GameTestBase {

    @Test
    public void firstLaunchAttachesTheMainActivityAndWaitsForPrivacy() {
        assertSame(activity, AppHolder.INSTANCE.getAttachedActivity());
        assertSame(activity, AppActivity.mContext);
        assertSame(activity, Cocos2dxActivity.getContext());
        assertFalse(Bridge.isPrivacyAccept());
        assertFalse(TTAdSdk.isSdkReady());
    }

    @Test
    public void launchAfterAcceptedPrivacyStartsTheSdks() {
        // Privacy is stored as accepted before onCreate and the second GameHost.start, so start-up
        // takes the accepted path.
        AdSettings.INSTANCE.setUserAuthenticated(true);
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        GameHost.start();

        assertTrue(TTAdSdk.isSdkReady());
        assertNotNull(ReportManager.sdkSettings);
        assertTrue(DebugLog.isStarted());
    }

    @Test
    public void crashIsWrittenToCrashTxtAndHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Set before app.onCreate; the assertion below shows that the handler installed there
        // passes the exception on to this one.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        thread.join();

        assertEquals("boom", handedOn.get().getMessage());
        File crash = new File(app.getExternalFilesDir(null), "log/crash.txt");
        // Polls up to 100 × 50 ms = 5 s until crash.txt exists and contains the message.
        for (int i = 0; i < 100 && !(crash.exists() && Files.readString(crash.toPath()).contains("boom")); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.readString(crash.toPath()).contains("IllegalStateException: boom"));
    }
}
