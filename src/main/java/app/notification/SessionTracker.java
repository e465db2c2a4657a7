package app.notification;

import android.app.Activity;

/**
 * Keeps the session's foreground state for a web-view screen: while the screen is resumed it is
 * the current activity and the app counts as in the foreground (NotificationHelper reads it).
 */
public class SessionTracker {

    private Activity activity;

    public SessionTracker(Activity activity) {
        this.activity = activity;
    }

    public void resume() {
        if (activity != null) {
            AppSession.getInstance().setCurrentActivity(activity);
        }
        AppSession.getInstance().setAppInForeground(true);
    }

    public void pause() {
        AppSession.getInstance().setAppInForeground(false);
    }

    public void release() {
        activity = null;
    }
}
