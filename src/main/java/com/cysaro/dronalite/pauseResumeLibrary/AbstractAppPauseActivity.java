package com.cysaro.dronalite.pauseResumeLibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysaro.dronalite.Utils.Utils;

import app.data.AppDatabase;
import app.notification.ActivityHelper;
import app.notification.AppLockHelper;

/**
 * Base screen of the app-lock-after-pause library. Each pause and resume goes through the re-lock
 * hooks of Utils, and an "action_lock_account" broadcast marks the account locked and shows the
 * lock screen on the visible screen. It also holds the deep-link data a micro app reads and
 * passes back. The lifecycle methods keep their protected access, so subclasses choose their own.
 */
public class AbstractAppPauseActivity extends AppCompatActivity {

    public boolean accountLocked;
    public boolean isPendingRestart;
    public boolean statusBarHidden;

    private String deepLinkData;

    private final BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            accountLocked = true;
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                showLockDialog();
            }
        }
    };

    private void showLockDialog() {
        if (!isFinishing() && getSupportFragmentManager().findFragmentByTag("account_lock_dialog") == null) {
            ActivityHelper.showAccountLockDialog(AppDatabase.getInstance().getCurrentUser())
                    .show(getSupportFragmentManager(), "account_lock_dialog");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this).registerReceiver(lockReceiver, new IntentFilter("action_lock_account"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.onAppResumed(this, getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE));
    }

    /** A screen that comes up while the account is locked shows the lock screen too. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (AppLockHelper.isLockRaised()) {
            accountLocked = true;
            showLockDialog();
        }
    }

    @Override
    protected void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(lockReceiver);
        super.onDestroy();
    }

    public String getDeepLinkData() {
        return deepLinkData;
    }

    public void setDeepLinkData(String data) {
        deepLinkData = data;
    }

    /**
     * A micro app hands data back for the screen that opened it; returnDeepLinkResult reads it.
     */
    public void passDeepLinkData(String data) {
        setDeepLinkData(data);
    }

    /**
     * The action or hidden payload of a notification for the home micro app, read by it through
     * getDeepLinkData.
     */
    public void parseDataVO(String payload) {
        setDeepLinkData(payload);
    }

    public void handleNotificationAction(String payload) {
        setDeepLinkData(payload);
    }

    /**
     * Paints the status-bar strip of the layout with the gradient and shows it.
     */
    public void setGradientBackground(Activity activity, View statusBarView, GradientDrawable gradient) {
        if (statusBarView == null) {
            return;
        }
        statusBarView.setBackground(gradient);
        statusBarView.setVisibility(View.VISIBLE);
    }
}
