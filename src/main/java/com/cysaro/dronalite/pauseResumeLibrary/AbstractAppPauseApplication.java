package com.cysaro.dronalite.pauseResumeLibrary;

import android.app.Application;

import app.notification.AppSession;

/**
 * Application base of the pause/resume library: counts the started screens that report to it, so
 * the session knows whether the app is in the foreground.
 */
public class AbstractAppPauseApplication extends Application {

    private int startedActivities;

    public void onActivityStart() {
        startedActivities++;
        if (startedActivities == 1) {
            AppSession.getInstance().setAppInForeground(true);
        }
    }

    public void onActivityStop() {
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0) {
            AppSession.getInstance().setAppInForeground(false);
        }
    }
}
