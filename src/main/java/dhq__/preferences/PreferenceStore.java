package dhq__.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysaro.dronalite.queueTasks.ApplicationController;

/** String key/value store in the application's SharedPreferences. */
public class PreferenceStore {

    private static final String PREFS_NAME = "dhq_preference_store";

    private static SharedPreferences prefs() {
        return ApplicationController.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
