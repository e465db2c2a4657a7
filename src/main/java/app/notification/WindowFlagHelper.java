package app.notification;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window flags of a full-screen video screen: system-UI visibility flags and the full-screen
 * window flag.
 */
public class WindowFlagHelper {

    private final Activity activity;

    private WindowFlagHelper(Activity activity) {
        this.activity = activity;
    }

    public static WindowFlagHelper getInstance(Activity activity) {
        return new WindowFlagHelper(activity);
    }

    public void setFlags(int systemUiVisibility) {
        activity.getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }

    public void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
