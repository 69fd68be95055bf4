package token;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's own device token: a random UUID made once and kept in SharedPreferences.
 */
public final class TokenUtil {
    private static final String PREFS = "app_token";
    private static final String KEY = "token";

    private TokenUtil() {
    }

    /** The kept token, or null when none was made yet. */
    public static String getCachedToken(Context context) {
        return prefs(context).getString(KEY, null);
    }

    /** The kept token, made and kept on first use. */
    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY, token).commit();
        }
        return token;
    }

    public static String token(Context context) {
        return getToken(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
