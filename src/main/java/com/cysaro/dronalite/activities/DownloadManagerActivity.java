/*
 * Hosts one download or upload list screen, chosen by the "type" string inside a Bundle nested
 * under the "bundle" extra: "download", "upload", "draft"/"sent"/"sent_but_failed", or
 * "upload_combined_all". A local broadcast receiver, registered in onCreate and unregistered in
 * onDestroy, routes update actions to whichever screen was built, and one action finishes the
 * activity. For downloads, a background thread polls DownloadManagerView.loaded and then reloads
 * the list on the UI thread and sets contentLoaded. That thread is started only by the first
 * "Update_DnldMngr_with_newcntnts" broadcast and is interrupted in onDestroy.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.ijp.R;

import app.dialogs.ActiveUploadsView;
import app.dialogs.DownloadManagerView;
import app.dialogs.UploadListView;
import app.dialogs.UploadManagerView;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;

public class DownloadManagerActivity extends AbstractAppPauseActivity {

    public static final String TAG = DownloadManagerActivity.class.getSimpleName();
    public ApiClient helper;
    public DownloadManagerView downloadScreen;
    public ActiveUploadsView uploadScreen;
    public UploadListView draftScreen;
    public UpdateReceiver receiver;
    public Toolbar toolbar;
    public RelativeLayout backSection;
    /**
     * pauseResumePrefs is fetched again on every onResume; downloadOnCellularPrefs is set only
     * when the type is "download".
     */
    public SharedPreferences pauseResumePrefs, downloadOnCellularPrefs;
    /**
     * Becomes true on the UI thread once dbCheckTask has seen the list loaded; after that,
     * new-content broadcasts are ignored.
     */
    public boolean contentLoaded = false;
    /**
     * Created once per activity; a Thread can be started only once, which is why the receiver
     * checks for the NEW state before starting it.
     */
    public Thread loaderThread;
    public ImageView backImage;
    public TextView categoryNameView;
    public Typeface typeface;
    public UploadManagerView combinedUploadScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String type = "";
        try {
            super.onCreate(savedInstanceState);

            // The receiver must exist before registerUpdateReceiver runs, because that method
            // registers this field.
            receiver = new UpdateReceiver();
            // Registered once here and unregistered only in onDestroy.
            registerUpdateReceiver();
            helper = new ApiClient(this);
            // dbCheckTask is a field initializer, so it has already been assigned by the time
            // onCreate builds this thread.
            loaderThread = new Thread(dbCheckTask);
            // The application settings are used only by the "download" branch, for the toolbar
            // colours and style.
            AppVO aVO = AppSession.getInstance().getMetaVO().getApplicationVO();

            // Phones are locked to portrait; tablets keep the default orientation.
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (!isTablet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            ActivityHelper.setupActivity(this);

            Bundle nextActivityDetArg = getIntent().getExtras();
            Bundle extras = nextActivityDetArg.getBundle("bundle");
            // getBoolean returns false when the key is missing, so notification handling runs only
            // when the sender set it to true.
            boolean handleNotification = Boolean.valueOf(extras.getBoolean("notification"));
            if (handleNotification) {
                NotificationHelper.handleNotification(
                        this,
                        getResources().getString(R.string.systemmessage),
                        getResources().getString(R.string.filr_uploadprogress),
                        11,
                        0,
                        false,
                        "");
            }

            type = extras.getString("type");
            // A null or unmatched type builds no screen, so no content view is set and every
            // receiver branch finds its screen field null.
            if (type != null) {
                if (type.equalsIgnoreCase("download")) {

                    SharedPreferences cidPref = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
                    downloadOnCellularPrefs = getSharedPreferences("download_on_cellular_info_pref", Context.MODE_PRIVATE);
                    downloadScreen = new DownloadManagerView(this, cidPref, downloadOnCellularPrefs);
                    downloadScreen.buildView(R.layout.downloadmanager_new);
                    downloadScreen.startLoadTask();
                    setContentView(downloadScreen.getRootView());

                    toolbar = (Toolbar) findViewById(R.id.toolbar);
                    setSupportActionBar(toolbar);
                    getSupportActionBar().setDisplayShowTitleEnabled(false);

                    backSection = (RelativeLayout) toolbar.findViewById(R.id.back_section);
                    // The download screen itself is the click listener for the toolbar back
                    // section.
                    backSection.setOnClickListener(downloadScreen);
                    backSection.setBackgroundResource(R.drawable.button_pressed);
                    // The colour is applied only when the stored value is non-null, non-empty and
                    // not the literal text "null". Dark mode uses a fixed dark grey; otherwise a
                    // stored "1A2B3C" becomes "#1A2B3C". A value that Color.parseColor cannot
                    // parse throws, and the outer catch skips the rest of the toolbar setup.
                    if (aVO.getHeaderColor() != null && !aVO.getHeaderColor().equals("") && !aVO.getHeaderColor().equalsIgnoreCase("null")) {
                        if (Utils.isDarkMode(this))
                            toolbar.setBackgroundColor(Color.parseColor("#1D1D1D"));
                        else
                            toolbar.setBackgroundColor(Color.parseColor("#" + aVO.getHeaderColor()));
                    }
                    helper.applyHeaderTheme(this);
                    backImage = (ImageView) toolbar.findViewById(R.id.back);
                    categoryNameView = (TextView) toolbar.findViewById(R.id.category_name);

                    // A white back icon and a dgray title are used when the header style is "DARK"
                    // or the device is in dark mode.
                    if (aVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                        backImage.setImageResource(R.drawable.app_back_icon_white);
                        categoryNameView.setTextColor(getResources().getColor(R.color.dgray));
                    }
                    typeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
                    categoryNameView.setTypeface(typeface);
                } else if (type.equalsIgnoreCase("upload")) {
                    uploadScreen = new ActiveUploadsView(this);
                    uploadScreen.inflate3(R.layout.downloadmanager_new);
                    setContentView(uploadScreen.getRootView());
                } else if (type.equalsIgnoreCase("draft") ||
                        type.equalsIgnoreCase("sent") ||
                        type.equalsIgnoreCase("sent_but_failed")) {
                    draftScreen = new UploadListView(this, type);
                    draftScreen.inflateLayout(R.layout.downloadmanager_new);
                    setContentView(draftScreen.getRootView());
                } else if (type.equalsIgnoreCase("upload_combined_all")) {
                    combinedUploadScreen = new UploadManagerView(this);
                    combinedUploadScreen.inflate2(R.layout.downloadmanager_new);
                    setContentView(combinedUploadScreen.getRootView());
                }
            }

        } catch (Exception e) {
            Utils.logException(e, "onCreate", TAG);
        }
    }

    @Override
    public void onResume() {
        Utils.refreshAppState();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
        super.onResume();
    }

    /**
     * All five actions are handled by UpdateReceiver.onReceive.
     */
    public final void registerUpdateReceiver() {
        IntentFilter updateIntentFilter = new IntentFilter();
        updateIntentFilter.setPriority(1);
        updateIntentFilter.addAction("Update_DownloadMAnager");
        updateIntentFilter.addAction("Update_DnldMngr_with_newcntnts");
        updateIntentFilter.addAction("Update_UploadMAnager");
        updateIntentFilter.addAction("Update_DownloadMAnager_after_delete_content");
        updateIntentFilter.addAction("finish_all_activities_close_app");
        Utils.registerLocalReceiver(this, updateIntentFilter, receiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back only finishes this activity; no other cleanup happens before onDestroy.
        closeActivity();
    }

    public final void closeActivity() {
        finish();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered first, so no broadcast can restart loading or reach the
        // screens while they are torn down.
        Utils.unregisterLocalReceiver(this, receiver);
        if (loaderThread != null)
            loaderThread.interrupt();
        // The load task is cancelled only when the download screen exists and its mycontent is
        // non-null.
        if (downloadScreen != null)
            if (downloadScreen.mycontent != null)
                downloadScreen.cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Time on screen is reported before the framework pause runs.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              final Intent intent) {

            // The reload is posted to the UI thread, and the null check is repeated there because
            // the screen field is read again when the runnable runs.
            if (intent.getAction().equals("Update_DownloadMAnager")) {
                if (downloadScreen != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (downloadScreen != null) {
                                downloadScreen.reloadAndNotify(false);
                            }
                        }
                    });
                }
            } else if (intent.getAction().equals("Update_DownloadMAnager_after_delete_content")) {
                // The delete action expects a nested "bundle" holding "cidToDelete"; unlike the
                // reload branches, the removal runs directly in onReceive without runOnUiThread.
                Intent actualIntent = intent;
                final Bundle extras = actualIntent.getExtras();
                Bundle providedBundle = extras.getBundle("bundle");
                final String cidToDelete = providedBundle.getString("cidToDelete");
                if (downloadScreen != null) {
                    downloadScreen.removeDownloadAndRefresh(cidToDelete);
                }
            } else if (intent.getAction().equals("Update_UploadMAnager")) {
                // The first non-null of the upload, draft and combined screens is refreshed;
                // onCreate builds at most one of them.
                if (uploadScreen != null) {
                    uploadScreen.refreshList();
                } else if (draftScreen != null) {
                    draftScreen.refresh();
                } else if (combinedUploadScreen != null) {
                    combinedUploadScreen.reloadData();
                }
            }

            // Until contentLoaded is true, each such broadcast restarts the load task and posts
            // reloadAndNotify(true), while the polling thread is started only on the first one.
            if (intent.getAction().equals("Update_DnldMngr_with_newcntnts")) {
                if (!contentLoaded) {
                    if (downloadScreen != null) {
                        downloadScreen.startLoadTask();
                    }
                    if (loaderThread.getState() == Thread.State.NEW) {
                        loaderThread.start();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (downloadScreen != null) {
                                downloadScreen.reloadAndNotify(true);
                            }
                        }
                    });
                }
            }
            if (intent.getAction().equals("finish_all_activities_close_app")) {
                // The close-app broadcast finishes this activity; onDestroy then unregisters the
                // receiver and stops polling.
                finish();
            }
        }
    }

    // Waits until the download list has been loaded, then refreshes it on the UI thread
    public Runnable dbCheckTask = new Runnable() {
        public void run() {
            try {
                // Polls the static flag every 250 ms with no timeout. An interrupt is logged and
                // ends polling, so the thread runs until the flag becomes true or it is interrupted.
                while (!DownloadManagerView.loaded) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Utils.logException(e, "", "");
                        return;
                    }
                }

                // Both the reload and contentLoaded = true run on the UI thread; contentLoaded is
                // set even when no download screen exists, so later new-content broadcasts are
                // ignored either way.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (downloadScreen != null) {
                                downloadScreen.reloadAndNotify(true);
                            }
                            contentLoaded = true;
                        } catch (Exception ex) {
                            Utils.logException(ex, "loadFromDbCheck-> Run()", "DownloadManagerActivity");
                        }
                    }
                });

            } catch (Exception ex) {
                Utils.logException(ex, "loadFromDbCheck", TAG);
            }

        }
    };
}
