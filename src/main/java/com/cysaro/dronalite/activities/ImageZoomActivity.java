/*
 * Shows one image file, named by a "path" extra, full screen in a zoomable view under a top bar
 * that holds a back button. The bar hides itself three seconds after the screen opens or after the
 * image was last tapped. Each tap shows it again and restarts the countdown, which runs on a Timer
 * whose task posts back to the UI thread. A file that does not decode as it is goes through the
 * app's encrypt-or-decrypt routine before a second decode. A local receiver closes the screen on
 * the app-wide close action.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.imageloader.ImageZoomView;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import app.notification.ActivityHelper;
import app.notification.AppSession;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class ImageZoomActivity extends AbstractAppPauseActivity implements View.OnClickListener {

    public ImageView backButton;

    public RelativeLayout topBar;

    public Timer hideTimer;

    public TimerTask hideTask;

    public String path;

    public ZoomFinishReceiver finishReceiver;

    public SharedPreferences prefs;

    public ImageZoomView zoomView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSession.getInstance().getMetaVO().getApplicationVO();

        ActivityHelper.setupActivity(this);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The path is set only when the extra is present, and the intent must carry extras for
        // this check to run.
        if (getIntent().getExtras().containsKey("path")) {
            path = getIntent().getExtras().get("path").toString();
        }
        setContentView(R.layout.imagezoomlayout);
        zoomView = (ImageZoomView) findViewById(R.id.zoomimage);
        finishReceiver = new ZoomFinishReceiver();

        File f = new File(path);
        if (f.exists()) {

            // This first decode tests whether the file is a readable image, since decodeFile
            // returns null when it cannot decode the content.
            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
            if (bm == null) {
                File file = new File(path);
                // A file that cannot be decoded as it is goes through the shared
                // encrypt-or-decrypt routine before the second decode below.
                Utils.encryptOrDecryptFile(file, false, true, false);
            }
            Bitmap myBitmap = null;
            try {
                // Error is caught as well as Exception, so an OutOfMemoryError from a large image
                // does not crash the screen.
                myBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), null);
            } catch (Error | Exception e) {
                // the view is left without an image
            }
            // A file that went through the call above goes through it again, so it is stored as
            // it was; a file that decoded at once is left as it is.
            if (bm == null) {
                File file = new File(path);
                Utils.encryptOrDecryptFile(file, false, true, false);
            }
            zoomView.setImageBitmap(myBitmap);
            // Limits zooming to four times the fitted size.
            zoomView.setMaxZoom(4.0f);
        }

        topBar = (RelativeLayout) findViewById(R.id.topBar);
        backButton = (ImageView) findViewById(R.id.back);
        backButton.setScaleType(ImageView.ScaleType.FIT_START);
        Utils.setLayoutHeightFraction(topBar, this);
        backButton.setOnClickListener(this);
        zoomView.setOnClickListener(this);
        // Starts the first countdown, so the bar hides even if the user never taps.
        scheduleAutoHide();
    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Utils.refreshAppState();
        registerFinishReceiver();
        prefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, this.prefs);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, finishReceiver);
        // Stops any pending countdown, so the hide task cannot run after the screen is destroyed.
        cancelAutoHide();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int cid = v.getId();
        switch (cid) {
            case R.id.zoomimage:
                // A tap restarts the three-second countdown and shows the bar, so the bar stays up
                // until three seconds after the last tap.
                scheduleAutoHide();
                setTopBarVisibility(false);
                break;
            case R.id.back:
                finish();
                break;
            default:

        }
    }

    /**
     * Passing true hides the bar with GONE and false shows it again. Each branch acts only from
     * the opposite state, so a bar set to INVISIBLE is left as it is.
     */
    public final void setTopBarVisibility(final boolean hide) {
        if (hide) {
            if (topBar.getVisibility() == View.VISIBLE) {
                topBar.setVisibility(View.GONE);
            }
        } else {
            if (topBar.getVisibility() == View.GONE) {
                topBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void scheduleAutoHide() {
        // The old countdown is cancelled first, so only one timer and its background thread are
        // active at a time.
        cancelAutoHide();
        hideTimer = new Timer();
        hideTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the view change is posted to
                // the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTopBarVisibility(true);
                    }
                });
            }
        };
        // A single run, 3000 ms (three seconds) after scheduling.
        hideTimer.schedule(hideTask, 3000);
    }

    public final void cancelAutoHide() {
        // Both fields stay null until the first schedule and are then always set together, so
        // checking the timer alone is enough.
        if (hideTimer != null) {
            hideTask.cancel();
            hideTimer.cancel();
        }
    }

    /**
     * Closes this screen only for the close-app action and swallows any exception, such as from a
     * null action.
     */
    public class ZoomFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    ImageZoomActivity.this.finish();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The filter matches only the close-app action, and a failure to register is ignored.
     */
    private void registerFinishReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1);
            filter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, filter, finishReceiver);
        } catch (Exception e) {
        }
    }

}
