// Stand-in for the Cocos engine's host program, run under Robolectric: it starts the app and its
// main activity, plays the game's script by reading Bridge calls from standard input (one a line,
// e.g. "playAd 0 p1"), launches each activity the app starts, and runs posted work.
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.Bridge;
import org.junit.Test;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GameHost {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    public static void main(String[] args) {
        JUnitCore core = new JUnitCore();
        core.addListener(new TextListener(System.out));
        System.exit(core.run(GameHost.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void play() throws Exception {
        start();
        System.out.println("ready: type a Bridge call a line, e.g. isPrivacyAccept, onPrivacyResult true, WXLogin, playAd 0 p1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                call(line.trim());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            pump();
        }
    }

    /** Starts the backend and the game's main activity, and runs what its start posts. */
    public static AppActivity start() {
        BackendServer.start();
        stack.clear();
        AppActivity activity = launch(new Intent(RuntimeEnvironment.getApplication(), AppActivity.class));
        pump();
        return activity;
    }

    /** Calls the Bridge method a line names, with the line's other words as its arguments. */
    public static Object call(String line) throws Exception {
        String[] words = line.split("\\s+");
        // Bridge methods are matched here by name and word count, with the last String parameter
        // taking all remaining words; the Cocos engine's callStaticMethod instead names the class,
        // the method and a JNI signature.
        for (Method method : Bridge.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(words[0]) || types.length > words.length - 1
                    || (types.length < words.length - 1 && (types.length == 0 || types[types.length - 1] != String.class))) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = i == types.length - 1 ? String.join(" ", Arrays.copyOfRange(words, i + 1, words.length)) : words[i + 1];
                args[i] = types[i] == int.class ? Integer.valueOf(word) : types[i] == long.class ? Long.valueOf(word)
                        : types[i] == boolean.class ? Boolean.valueOf(word) : word;
            }
            Object result = method.invoke(null, args);
            if (method.getReturnType() != void.class) {
                System.out.println(words[0] + " -> " + result);
            }
            return result;
        }
        throw new IllegalArgumentException("no Bridge call " + line);
    }

    /**
     * Runs posted work for a while (20 s of the main looper's clock), launching each activity the
     * app starts over the current one and closing those that finish.
     */
    public static void pump() {
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() == null) {
                    System.out.println("startActivity: " + intent.getAction() + " " + intent.getDataString());
                } else {
                    launch(intent);
                }
            }
            for (int j = stack.size() - 1; j >= 0; j--) {
                ActivityController<? extends Activity> controller = stack.get(j);
                if (controller.get().isFinishing()) {
                    stack.remove(j);
                    if (j == stack.size()) {
                        controller.pause();
                        if (!stack.isEmpty()) stack.get(stack.size() - 1).resume();
                    }
                    controller.stop().destroy();
                }
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T launch(Intent intent) {
        try {
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
