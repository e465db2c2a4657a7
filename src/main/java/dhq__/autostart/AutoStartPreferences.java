package dhq__.autostart;

import android.content.Context;

/**
 * Remembers whether the OEM auto-start prompt was already handled.
 */
public class AutoStartPreferences {

    public static final String KEY_HANDLED = "auto_start_handled";
    private static final String PREFS = "auto_start_pref";

    public static boolean isHandled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_HANDLED, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
