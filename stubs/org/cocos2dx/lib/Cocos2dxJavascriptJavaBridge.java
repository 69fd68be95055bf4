// Stand-in for the Cocos engine's script bridge: every answer to the game's script comes out here,
// so it prints each one and keeps it for a test to read.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    private static final List<String> evaluated = new ArrayList<>();

    public static void evalString(String value) {
        evaluated.add(value);
        System.out.println("evalString: " + value);
    }

    public static List<String> evaluated() {
        return evaluated;
    }
}
