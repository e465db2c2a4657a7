package app.tracking;

import android.content.Context;

import com.cysaro.dronalite.Utils.Utils;

/**
 * Screen-view tracker of the micro apps. Stand-in for an analytics service: the app has none, so
 * each view is recorded in the app log with the time since the previous one.
 */
public class TimeTracker {

    private static TimeTracker instance;
    private String currentScreen;
    private long screenStart;

    public static synchronized TimeTracker getInstance() {
        if (instance == null) {
            instance = new TimeTracker();
        }
        return instance;
    }

    public synchronized void trackScreen(Context context, String screenId) {
        long now = System.currentTimeMillis();
        if (currentScreen != null) {
            Utils.logMessage("i", "TimeTracker", "screen " + currentScreen + " left after " + (now - screenStart) + " ms");
        }
        currentScreen = screenId;
        screenStart = now;
        Utils.logMessage("i", "TimeTracker", "screen view " + screenId);
    }
}
