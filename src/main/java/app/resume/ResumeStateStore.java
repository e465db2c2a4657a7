package app.resume;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored resume state of the micro-app screen: whether the app went to the background and, per
 * micro app, the period (minutes) its live data changes stay on after leaving, with the time it
 * was saved.
 */
public class ResumeStateStore {

    private static ResumeStateStore instance;
    private final SharedPreferences prefs;

    private ResumeStateStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("resume_state_pref", Context.MODE_PRIVATE);
    }

    public static synchronized ResumeStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new ResumeStateStore(context);
        }
        return instance;
    }

    public void setInBackground(boolean inBackground) {
        prefs.edit().putBoolean("in_background", inBackground).apply();
    }

    public void saveState(String categoryKey, int minutes) {
        prefs.edit().putInt(categoryKey, minutes)
                .putLong(categoryKey + "_saved_at", System.currentTimeMillis()).apply();
    }
}
