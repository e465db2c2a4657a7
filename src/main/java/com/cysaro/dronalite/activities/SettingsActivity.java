/*
 * Shows the settings screen built by SettingsController and turns child-activity results and the
 * back key into result codes for the caller. Result 4 from a child marks that a refresh is needed;
 * results 2 and 3 make this screen finish at once with result 5. On back, unless launched with
 * "isFromSettings", the controller finishes with 5 after a refresh or 11 otherwise. The controller
 * is registered as the default observer in onCreate and its observers are removed in onDestroy,
 * while onResume and onStop toggle the app's foreground flag.
 */
package com.cysaro.dronalite.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import app.dialogs.SettingsController;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AppSession;

/**
 * Settings activity class
 */
public class SettingsActivity extends AbstractAppPauseActivity {
    public SettingsController settingsView;
    public boolean settingsChanged;
    /**
     * Set only by child result 4, and read on back to choose result 5 over 11.
     */
    public boolean needsRefresh;
    public SharedPreferences pauseResumePrefs;

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Switches on resultCode and not requestCode, so any child returning these codes has this
        // effect.
        switch (resultCode) {
            case 4:
                needsRefresh = true;
                break;

            case 2:
                setResult(5);
                finish();
                break;
            case 3:
                setResult(5);
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {

        // Launched with "isFromSettings", back uses the platform default and no result code is
        // set.
        if (getIntent().getBooleanExtra("isFromSettings", false))
            super.onBackPressed();

        else {
            if (needsRefresh) {
                settingsView
                        .finishWithResult(5);
            } else {
                settingsView.finishWithResult(11);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ApiClient(SettingsActivity.this);
        boolean isFromSplashScreen = false;
        if (getIntent().getExtras() != null) {
            // Stays false when there are no extras or the "splashscreen" key is absent.
            isFromSplashScreen = getIntent().getExtras().getBoolean(
                    "splashscreen");
        }
        settingsView = new SettingsController(this);
        settingsView.createView(R.layout.settingslayout,
                isFromSplashScreen);
        // Registering the default observer
        Utils.addDefaultObserver(settingsView);
        // The view must be built before it can be set as content, so createView runs first.
        setContentView(settingsView.getRootView());
        ActivityHelper.setupActivity(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Removing all observers on activity destroy
        settingsView.deleteObservers();
        // Set to true on every destroy, whatever happened on the screen.
        setSettingsChanged(true);
        super.onDestroy();
    }

    /**
     * Called when the activity is paused
     */
    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        AppSession.getInstance().setAppInForeground(true);
        // Refreshes the shown channel on every resume, so changes made in other screens appear on
        // return.
        settingsView.updateChannelText();
        Utils.refreshAppState();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
        super.onResume();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity#onStop()
     */
    @Override
    public void onStop() {
        AppSession.getInstance().setAppInForeground(false);
        super.onStop();
    }

    /**
     * @return the settingsChanged
     */
    public boolean getSettingsChanged() {
        return settingsChanged;
    }

    /**
     * @param settingsChanged the settingsChanged to set
     */
    public void setSettingsChanged(boolean settingsChanged) {
        this.settingsChanged = settingsChanged;
    }


}
