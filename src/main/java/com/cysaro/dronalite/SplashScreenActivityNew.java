/*
 * Decides where an app launch goes: it reads the stored user and token from the local database,
 * refreshes or migrates the account, and after an in-app update check routes to the login screen,
 * the MPin screen or the main launch intent. onCreate resets session flags, moves legacy folders,
 * handles text shared into the app, and posts a runnable that broadcasts "flexible_update".
 * ActionReceiver turns local broadcasts into steps: that one starts Play update tracking, whose
 * success, failure, activity-result and install-state callbacks mostly end in proceedToNextScreen.
 * canProceed is the shared flag that sharing, migration and license checks clear to stop
 * scheduling and routing. Deep links are turned into extras on the activity's own intent before
 * routeToScreen reads them.
 */
package com.cysaro.dronalite;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.DronaLoginActivity;
import com.cysaro.dronalite.activities.MPinActivityNew;
import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.cysaro.dronalite.vo.NotificationsVO;
import com.cysaro.ijp.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.notification.PreferenceHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import dhq__.helpers.LaunchHelper;
import dhq__.helpers.MpinHelper;
import dhq__.config.AppConfig;
import app.ui.dialog.CustomDialog;
import app.net.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashScreenActivityNew extends Activity {

    /**
     * Log tag used by the token-fetch warning and the share-parsing exception log.
     */
    public static final String TAG = SplashScreenActivityNew.class.getSimpleName();
    /**
     * File name taken from the splash logo URL in loadSplashLogo; it becomes
     * "<files>/dhq/Images/<name>.png".
     */
    public String splashLogoName = "";
    /**
     * Cleared when shared content is sent for a logged-in user, when migration is resumed, and
     * when a blocking expiry or upgrade notice is found. onCreate only schedules the update check
     * while it is true, and proceedToNextScreen stops routing when it is false.
     */
    public boolean canProceed = true;
    /**
     * userId comes from AppDatabase for the current device id; null or empty means no signed-in
     * user, which sends proceedToNextScreen to the login screen. storedKey is only tested for null
     * in onCreate.
     */
    public String userId, storedKey;
    /**
     * Set false while onCreate starts a migration and back to true when the migration-done
     * broadcast arrives; loadSplashLogo loads the image only while it is true.
     */
    public boolean splashLogoEnabled = true;
    /**
     * Both handlers use the looper of the thread that builds the activity. Their runnables are
     * removed on back press, onStop, the close-app broadcast and the message dialog's OK button.
     */
    public Handler delayHandler = new Handler();
    public Handler backgroundHandler = new Handler();
    /**
     * Registered with appUpdateManager in startInstallTracking and unregistered when the install
     * reports INSTALLED and in onStop.
     */
    public InstallStateUpdatedListener installStateUpdatedListener;
    /**
     * appUpdateManager handles the flexible flow and is created in onCreate; the second manager
     * handles the immediate flow and is created fresh by each startImmediateUpdate call.
     */
    public AppUpdateManager appUpdateManager;
    public AppUpdateManager appUpdateManagerForProgressCheck;
    public ActionReceiver actionReceived;
    /**
     * Key for every AppDatabase lookup here and also sent to Crashlytics as a custom key.
     */
    public String deviceId;
    public String lastLoginTime = "",accountToken = "";
    /**
     * Compared in onCreate: when sessionDuration minus elapsedMinutes is 15 or less, the token is
     * refreshed. Example: getSessionMinutes returns 7200, so sessionDuration is 120;
     * getElapsedSince returns 6,600,000, which gives 6600 after /1000 and 110 after /60; 120 - 110
     * = 10, so a refresh runs.
     */
    public Long elapsedMinutes,sessionDuration;

    /**
     * Each action is tested in its own if rather than an else chain, so one broadcast can match
     * several branches; "action_offline" sets both the content-ready and meta-ready flags.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both pending runnables are cancelled before finishing so neither fires after the
            // activity is closed.
            if (intent.getAction().equals("finish_all_activities_close_app")) {
                backgroundHandler.removeCallbacks(fallbackRunnable);
                delayHandler.removeCallbacks(startUpdateCheckRunnable);
                finish();
            }

            if (intent.getAction().equals("action_hit_migration_api_done")) {
                splashLogoEnabled = true;
                ApiClient obj = new ApiClient(SplashScreenActivityNew.this);
            }
            // A failed migration signs the user out through Utils.
            if (intent.getAction().equals("migration_Not_done")) {
                Utils.logOutUser(SplashScreenActivityNew.this, false);
            }
            // The retry dialog's primary button starts the migration again; its secondary button
            // closes the splash screen.
            if (intent.getAction().equals("action_retry_migration")) {

                showRetryDialog(getResources().getString(R.string.connection_timeout_exception), getResources().getString(R.string.msgbox_title_Info), getResources().getString(R.string.retry), getResources().getString(R.string.cancel));
            }
            if (intent.getAction().equals("action_refreshing_access_token_done")) {

            }
            // Any of these five actions marks content as ready.
            if (intent.getAction().equals("action_update_finished") || intent.getAction().equals("action_download_images") ||
                    intent.getAction().equals("action_offline") || intent.getAction().equals("action_timedout") || intent.getAction().equals("action_knowledge_base_finished")){
                AppConfig.isContentReady=true;
            }
            if (intent.getAction().equals("action_app_meta_finished") || intent.getAction().equals("action_offline")) {
                AppConfig.isMetaReady=true;
            }
            // Sent by runFlexibleUpdate; this is where the update check really begins, by
            // registering the install listener and querying Play.
            if(intent.getAction().equals("flexible_update")){
                startInstallTracking();
            }
            // Starts the immediate flow, which uses its own AppUpdateManager and request code 124.
            if(intent.getAction().equals("immediate_update")) {

                startImmediateUpdate();
            }

        }
    }



    /**
     * Posted to backgroundHandler in onCreate and removed wherever startUpdateCheckRunnable is
     * removed.
     */
    public Runnable fallbackRunnable;
    /**
     * Created in onCreate only when the splash flow may continue; it runs runFlexibleUpdate.
     */
    public Runnable startUpdateCheckRunnable;

    /**
     * Moves the old "CDZing" and "DronaLite" folders under the app files directory into a single
     * "dhq" folder. File.length() gives 0 for a missing path, so when neither folder exists
     * nothing is moved. Any exception is logged and swallowed so startup continues.
     */
    public void migrateLegacyFiles(Context context) {
        try {
            String folderPath = context.getFilesDir().getCanonicalPath();
            File cdzFolder = new File(folderPath + "/CDZing");
            File dronaFolder = new File(folderPath + "/DronaLite");
            long sizeToMigrate = cdzFolder.length() + dronaFolder.length();
            if (sizeToMigrate > 0) {
                PreferenceHelper.moveDirectory(folderPath + "/CDZing", folderPath + "/dhq");
                PreferenceHelper.moveDirectory(folderPath + "/DronaLite", folderPath + "/dhq");
                Utils.logMessage("i", "File Migration", "Files Migrated");
            }
        } catch (Exception e) {
            Utils.logException(e, "moveFiles", "SplashScreenActivityNew");
        }
    }

    /**
     * Stores the user id in the session and then runs the license and upgrade check, which may
     * clear canProceed and finish the activity.
     */
    public final void setLoginInformations() {
        if (userId != null && userId.length() > 0) {
            AppSession.getInstance().setUserId(userId);
            checkLicenseAndUpgrade();
        }
    }

    /**
     * Reached from the update callbacks and activity results. With a signed-in user it runs the
     * license check, tags Crashlytics, then picks the bundle for routeToScreen; without one it
     * opens the login screen.
     */
    public final void proceedToNextScreen(){
        if (userId != null && userId.length() > 0) {
            setLoginInformations();
            // an expiry or forced-upgrade notice stopped the start: its message is shown instead
            if (!canProceed) return;
            FirebaseCrashlytics.getInstance().setUserId(userId);
            FirebaseCrashlytics.getInstance().setCustomKey("UID", userId);
            FirebaseCrashlytics.getInstance().setCustomKey("DeviceID", deviceId);
            // Only when the launch screen is "KB" is the incoming intent's data or extras
            // forwarded; for any other launch screen routing always gets a null bundle.
            if (AppSession.getInstance().getMetaVO().getApplicationVO().getLaunchScreen().equalsIgnoreCase("KB")) {
                try {
                    // Deep-link data wins over every extra. handleDeepLink writes its results into
                    // this same intent, so the getExtras() call that follows already holds them.
                    if ((getIntent().getData() != null && !TextUtils.isEmpty(getIntent().getData().toString()))) {
                        handleDeepLink();
                        routeToScreen(getIntent().getExtras());
                    } else if (getIntent().getExtras().getBoolean("notificationPage", false)) {
                        routeToScreen(getIntent().getExtras());
                    } else if (getIntent().getExtras().getBoolean("shortcut_click", false)) {
                        routeToScreen(getIntent().getExtras());
                    } else if (getIntent().getExtras().getBoolean("isFromLocalZipNotificaiton", false)) {
                        routeToScreen(getIntent().getExtras());
                    } else if (getIntent().getAction() != null && getIntent().getAction().equals("com.google.android.gms.actions.SEARCH_ACTION")) {
                        // The flag is put on the intent before getExtras() is read, so
                        // openMPinScreen takes its isFromGoogleSearch branch and copies "query".
                        getIntent().putExtra("isFromGoogleSearch", true);
                        routeToScreen(getIntent().getExtras());
                    } else {
                        routeToScreen(null);
                    }
                } catch (Exception e) {
                    routeToScreen(null);
                }
                // Cleared after every KB routing, whichever branch ran.
                AppSession.getInstance().setDeepLinkPending(false);
            } else {
                routeToScreen(null);
            }
        } else {
            //Go to Login
            Intent intent = new Intent(SplashScreenActivityNew.this, DronaLoginActivity.class);
            // A micro-app shortcut keeps its action, app id and click flag on the login intent so
            // the login screen receives them.
            if(getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("shortcut_open_microapp")) {
                intent.setAction("shortcut_open_microapp");
                intent.putExtra("shortcut_app_id",getIntent().getStringExtra("shortcut_app_id"));
                intent.putExtra("shortcut_click",true);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    public final void showUpdateReadySnackbar() {
        // The snackbar stays until the user taps Install, which applies the downloaded flexible
        // update.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "New app is ready!",Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Install", view -> {
            completeFlexibleUpdate(view);
        });
        snackbar.setActionTextColor(Color.parseColor("#FFFFFF"));
        snackbar.show();
    }

    private void completeFlexibleUpdate(View view) {
        // Null until onCreate creates the manager; without it the Install tap does nothing.
        if (appUpdateManager != null) {
            appUpdateManager.completeUpdate();
        }
    }

    /**
     * Only DOWNLOADED and INSTALLED are handled specially. Every other reported status except
     * downloading, whose progress arrives many times, calls proceedToNextScreen.
     */
    private void onInstallStateChanged(final InstallState state){
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateReadySnackbar();
        } else if(state.installStatus() == InstallStatus.INSTALLED){
            // INSTALLED only detaches the listener; no routing happens from this state.
            unregisterInstallListener();
        } else if (state.installStatus() != InstallStatus.DOWNLOADING) {
            proceedToNextScreen();
        }
    }

    /**
     * Unregister Install State Listener
     */
    public final void unregisterInstallListener() {
        // The listener exists only after startInstallTracking, and onStop can run before that, so
        // both are checked.
        if (appUpdateManager != null && installStateUpdatedListener != null) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }

    public final void handleDeepLink() {
        String link = SplashScreenActivityNew.this.getIntent().getData().toString();


        String url = "https://" + getResources().getString(R.string.deeplink_host) + "/";

        String path = link.replace(url, "");

        // String.split drops trailing empty parts, so "noti/" yields just "noti"; positions that
        // are missing stay "".
        List items = new ArrayList<String>(Arrays.asList(path.split("/")));

        String key = "";
        String value = "";
        String device = "";
        String hidden_payload = "";

        if (items.size() > 0 && items.get(0) != null) {
            key = (String) items.get(0);
        }
        if (items.size() > 1 && items.get(1) != null) {
            value = (String) items.get(1);
        }

        if (items.size() > 2 && items.get(2) != null) {
            device = (String) items.get(2);
        }

        if (items.size() > 3 && items.get(3) != null) {
            hidden_payload = (String) items.get(3);
        }


        if (!TextUtils.isEmpty(key)) {

            // "opn" adds no extras, so the intent is routed as it arrived.
            if(key.equals("opn")){
                //nothing
            }
            else if (key.equals("mapp")) {
                // An empty app id adds nothing for "mapp".
                if (!TextUtils.isEmpty(value)) {

                    SplashScreenActivityNew.this.getIntent().putExtra("shortcut_click", true);
                    SplashScreenActivityNew.this.getIntent().putExtra("shortcut_app_id", value);  //application id here
                    SplashScreenActivityNew.this.getIntent().setAction("shortcut_open_microapp");

                    // The hidden payload is kept only when the third segment is "p".
                    if (device.equals("p")) {

                        SplashScreenActivityNew.this.getIntent().putExtra("universal_link_payload", hidden_payload);

                    }


                }
            } else if (key.equals("noti")) {
                SplashScreenActivityNew.this.getIntent().putExtra("notificationPage", true);
                SplashScreenActivityNew.this.getIntent().putExtra("hidden_payload", hidden_payload);
                SplashScreenActivityNew.this.getIntent().putExtra("cid", value);
            } else if (key.equals("res")) {
                // "res" acts only when its value is "0", redirecting to the status app through the
                // notification path.
                if(!TextUtils.isEmpty(value) && value.equals("0")) {
                    SplashScreenActivityNew.this.getIntent().putExtra("redirectTo", "openStatusApp");
                    SplashScreenActivityNew.this.getIntent().putExtra("notificationPage", true);
                    SplashScreenActivityNew.this.getIntent().putExtra("hidden_payload", hidden_payload);
                }
            } else if (key.equals("cid")) {
                SplashScreenActivityNew.this.getIntent().putExtra("openContentFromUniversalLink", true);
                SplashScreenActivityNew.this.getIntent().putExtra("openContentKeyFromUniversalLink", value);
            } else {
                // Any unrecognised key passes the whole original link on to be opened in a web
                // view.
                SplashScreenActivityNew.this.getIntent().putExtra("loadUniversalLinkInWebView", true);
                SplashScreenActivityNew.this.getIntent().putExtra("universalLink", link);

            }
        }

    }

    /**
     * Importance stays 0 below API 24, but channels are only built on API 26 and above, where
     * IMPORTANCE_DEFAULT is always used. Three channels with fixed ids are created.
     */
    public final void createNotificationChannels() {
        int importance=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            importance = NotificationManager.IMPORTANCE_DEFAULT;
        }
        createNotificationChannel("111",AppConfig.CHANNEL_NAME_PUSH,importance);
        createNotificationChannel("112",AppConfig.CHANNEL_NAME_DOWNLOAD,importance);
        createNotificationChannel("113",AppConfig.CHANNEL_NAME_SYNC,importance);
    }

    /**
     * Each channel gets red lights and vibration pattern {100, 200}: 100 ms of waiting, then 200
     * ms of vibration. Creating a channel that already exists only updates it, so running this on
     * every launch is harmless.
     */
    public void createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200});

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Register Action Receiver
     */
    public final void registerActionReceiver() {
        // Every action that ActionReceiver tests is listed here; an action added to the receiver
        // needs a matching entry here or it will never be delivered.
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.setPriority(1);
        actionFilter.addAction("finish_all_activities_close_app");
        actionFilter.addAction("migration_Not_done");
        actionFilter.addAction("action_refreshing_access_token_done");
        actionFilter.addAction("action_download_images");
        actionFilter.addAction("action_knowledge_base_finished");
        actionFilter.addAction("action_offline");
        actionFilter.addAction("action_timedout");
        actionFilter.addAction("action_update_finished");
        actionFilter.addAction("action_app_meta_finished");
        actionFilter.addAction("action_hit_migration_api_done");
        actionFilter.addAction("action_retry_migration");
        actionFilter.addAction("flexible_update");
        actionFilter.addAction("immediate_update");

        Utils.registerLocalReceiver(this, actionFilter, actionReceived);
    }

    /**
     * Start Installation Tracking
     */
    public final void startInstallTracking() {
        // The listener is registered before the query so DOWNLOADED and later states of a flow
        // started by checkFlexibleUpdate reach onInstallStateChanged.
        installStateUpdatedListener = this::onInstallStateChanged;
        appUpdateManager.registerListener(installStateUpdatedListener);
        checkFlexibleUpdate();
    }

    /**
     * Wipes the whole "migrateInfoPref" file, writes isMigrate=false with an async apply, and
     * resets the session request so isMigrationPending will not set the flag again.
     */
    public final void clearMigrationFlag() {
        try {
            SharedPreferences sp=getSharedPreferences("migrateInfoPref",MODE_PRIVATE);
            SharedPreferences.Editor migrationPreferencesEdit = sp.edit();
            migrationPreferencesEdit.clear();
            migrationPreferencesEdit.putBoolean("isMigrate", false);
            migrationPreferencesEdit.apply();
            AppSession.getInstance().setMigrationRequested(false);
        } catch (Exception e) {
            Utils.logException(e, "setMigrationFinishedInPreferences", SplashScreenActivityNew.class.getSimpleName());
        }
    }

    public final void handleSharedText(Bundle extras, String action) {
        ApiClient obj = new ApiClient(this);
        if (Intent.ACTION_SEND.equals(action) && canProceed) {

            if (extras.containsKey(Intent.EXTRA_TEXT)) {
                try {
                    String link = extras.get(Intent.EXTRA_TEXT).toString().trim();
                    String[] result;
                    String title = "";
                    String title1 = "";
                    if (link.startsWith("http://") || link.startsWith("https://")) {
                        if (extras.containsKey(Intent.EXTRA_SUBJECT)) {
                            title1 = extras.get(Intent.EXTRA_SUBJECT).toString();
                        }
                    } else {

                        // Only exactly two parts with non-blank text after the marker count as a
                        // link.
                        result = extras.get(Intent.EXTRA_TEXT).toString().split("http://");
                        link = "";
                        try {
                            if (result.length == 2 && !result[result.length - 1].trim().equals("")) {
                                link = "http://" + result[result.length - 1];
                                if (!extras.containsKey(Intent.EXTRA_SUBJECT)) {
                                    title1 = result[0];
                                }
                            } else {
                                result = extras.get(Intent.EXTRA_TEXT).toString().split("https://");
                                if (result.length == 2 && !result[result.length - 1].trim().equals("")) {
                                    link = "https://" + result[result.length - 1];
                                } else {
                                    link = "";
                                }
                                if (!extras.containsKey(Intent.EXTRA_SUBJECT)) {
                                    title1 = result[0];
                                }
                            }
                        } catch (IndexOutOfBoundsException e) {
                            Utils.logException(e, "sharingSplashScreen", SplashScreenActivityNew.TAG);
                        }
                    }
                    // With a subject present, title1 keeps the subject for both URL cases; without
                    // one it keeps the text before the marker.
                    title = title1;

                    AppSession.getInstance().getSharePayload().setUrl(link);
                    AppSession.getInstance().getSharePayload().setTitle(title);

                    // A signed-in user gets the payload sent at once and the splash closes; with
                    // no user canProceed stays true so the normal flow continues to login.
                    if (userId != null && userId.length() > 0) {
                        canProceed = false;
                        obj.shareContent(this, AppSession.getInstance().getSharePayload());
                        finish();
                    } else {
                        canProceed = true;
                    }

                } catch (Exception e) {
                    // Any parsing failure stops the splash flow and closes the activity.
                    canProceed = false;
                    Utils.logException(e, "sharingSplashScreen", "SplashScreenActivity");
                    finish();
                }
            }
        }
    }

    /**
     * Shows an info dialog. Tapping OK cancels both pending runnables, and when finishOnDismiss is
     * false it also finishes the activity; when true only the dialog closes.
     */
    public final void showMessageDialog(String message, final boolean finishOnDismiss) {
        final CustomDialog dialog = new CustomDialog(this, android.R.style.Theme_Dialog);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // The display width and height are handed to showDialog for sizing.
        dialog.showDialog(null, null, message, getResources().getString(R.string.msgbox_title_Info), true, width, height);
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backgroundHandler.removeCallbacks(fallbackRunnable);
                delayHandler.removeCallbacks(startUpdateCheckRunnable);
                dialog.dismiss();
                if (!finishOnDismiss) {
                    SplashScreenActivityNew.this.finish();
                }
            }
        });
    }

    public void showRetryDialog(String message, String title, String btnPositive, String btnNegative) {
        final CustomDialog dialog = new CustomDialog(this, android.R.style.Theme_Dialog);
        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        dialog.showDialog(btnPositive, btnNegative, message, title, false, width, height);
        dialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient obj = new ApiClient(SplashScreenActivityNew.this);
                // The migration is started again through a new ApiClient; its result comes back as
                // the receiver's migration broadcasts.
                obj.startMigration(SplashScreenActivityNew.this);
                dialog.dismiss();
            }
        });
        dialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
    }

    /**
     * Function to open MPin Screen/MainActivity depending on App Configuration
     */
    public void openMPinScreen(Context context, Bundle bundle) {

        Intent intent = new Intent(context, MPinActivityNew.class);
        if (bundle != null && bundle.getBoolean("notificationPage", false)) {
            Utils.copyNotificationExtras(context, intent, bundle);
        } else if (bundle != null && bundle.getBoolean("shortcut_click", false)) {
            intent.putExtra("shortcut_click", true);
            intent.putExtra("shortcut_app_id", bundle.getString("shortcut_app_id"));
            intent.setAction("shortcut_open_microapp");
        } else if (bundle != null && bundle.getBoolean("isFromGoogleSearch", false)) {          //If activity is called from google search
            intent.putExtra("isFromGoogleSearch", true);
            intent.putExtra("query", bundle.getString("query"));
        } else if (bundle != null && bundle.getBoolean("isFromLocalZipNotificaiton", false)) {
            intent.putExtra("title", bundle.getString("title"));
            intent.putExtra("url", bundle.getString("url"));
            intent.putExtra("catId", bundle.getString("catId"));
            intent.putExtra("folderCategoryId", bundle.getString("folderCategoryId"));
            intent.putExtra("isLocalView", true);
            intent.putExtra("isFromLocalZipNotificaiton", true);

        } else if (bundle != null && bundle.getBoolean("loadUniversalLinkInWebView", false)) {
            intent.putExtra("loadUniversalLinkInWebView", true);
            intent.putExtra("universalLink", bundle.getString("universalLink"));
        } else if (bundle != null && bundle.getBoolean("openContentFromUniversalLink", false)) {
            intent.putExtra("openContentFromUniversalLink", true);
            intent.putExtra("openContentKeyFromUniversalLink", bundle.getString("openContentKeyFromUniversalLink"));
        } else {
            intent.putExtra("fromSplash", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        Utils.startActivityAndMaybeFinish(context, intent, true);
    }

    /**
     * Reads deviceId and userId again from the database instead of trusting the fields; with no
     * user it does nothing. The server-side MPin setting sends the user to the MPin screen,
     * otherwise the local MpinHelper state decides between the branches below.
     */
    public final void routeToScreen(Bundle bundle) {
        deviceId = AppSession.getInstance().getDeviceId(this);
        userId = AppDatabase.getInstance().getUserId(deviceId);
        if (userId != null && userId.length() > 0) {

            //Check If MPin Screen is enable or not
            if (AppSession.getInstance().getMetaVO().getApplicationVO().isMpinEnabled()) {
                openMPinScreen(SplashScreenActivityNew.this, bundle);
            } else {
                boolean isMpinEnabled = MpinHelper.isMpinEnabled(this);
                // The special handling needs a bundle and an MPin that is bypassed or locally
                // disabled; otherwise the plain launch intent is started.
                if (bundle != null && (MpinHelper.isMpinBypassed(this) || !isMpinEnabled)) {
                    if (bundle.getString("redirectTo", "").equals("openStatusApp")) {
                        Intent launchIntent = LaunchHelper.buildLaunchIntent(this, bundle, false);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // For the status-app redirect the launch intent is started first, then the
                        // status app opens over it when meta allows; otherwise a toast says it is
                        // unavailable.
                        Utils.startActivityAndMaybeFinish(this, launchIntent, false);
                        if (AppSession.getInstance().getMetaVO().getApplicationVO().isShowStatusApp()) {
                            Utils.openStatusApp(this, bundle, true);
                        } else {
                            Toast.makeText(SplashScreenActivityNew.this, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Intent launchIntent = LaunchHelper.buildLaunchIntent(this, bundle, false);
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        Utils.startActivityAndMaybeFinish(this, launchIntent, true);
                    }
                } else {
                    Intent launchIntent = LaunchHelper.buildLaunchIntent(this, bundle, false);

                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    Utils.startActivityAndMaybeFinish(this, launchIntent, true);

                }
            }


        }
    }

    /**
     * Request code 123 ties the result to the flexible case in onActivityResult; a send failure
     * only prints a stack trace, leaving the splash without a route.
     */
    public final void startFlexibleUpdateFlow(AppUpdateInfo info) {
        try {
            appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, SplashScreenActivityNew.this, 123);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The query runs asynchronously; both its success and its failure lead on, so routing does not
     * depend on Play being reachable.
     */
    public final void checkFlexibleUpdate() {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(info -> handleFlexibleUpdateInfo(info));
        appUpdateInfoTask.addOnFailureListener(e -> onFlexibleUpdateInfoFailed(e));
    }

    private void handleFlexibleUpdateInfo(AppUpdateInfo info) {
        // An available update that allows the flexible type starts the flow; an update already
        // downloaded shows the install snackbar; anything else routes onward.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            startFlexibleUpdateFlow(info);
        } else if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateReadySnackbar();
        } else {
            proceedToNextScreen();
        }
    }

    /**
     * A failed update query still routes onward.
     */
    private void onFlexibleUpdateInfoFailed(Exception e) {
        proceedToNextScreen();
    }

    /**
     * Request code 124 ties the result to the immediate case in onActivityResult.
     */
    public final void startImmediateUpdateFlow(AppUpdateInfo info) {
        try {
            appUpdateManagerForProgressCheck.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, SplashScreenActivityNew.this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    public final void checkImmediateUpdate() {
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManagerForProgressCheck.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(info -> handleImmediateUpdateInfo(info));
        appUpdateInfoTask.addOnFailureListener(e -> onImmediateUpdateInfoFailed(e));
    }

    private void handleImmediateUpdateInfo(AppUpdateInfo info) {
        // An immediate update that is already in progress is resumed through the same flow rather
        // than skipped.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            startImmediateUpdateFlow(info);
        } else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startImmediateUpdateFlow(info);
        } else {
            proceedToNextScreen();
        }
    }

    /**
     * A failed update query still routes onward.
     */
    private void onImmediateUpdateInfoFailed(Exception e) {
        proceedToNextScreen();
    }


    /**
     * A new manager is created on every call and stored for checkImmediateUpdate and
     * startImmediateUpdateFlow.
     */
    public final void startImmediateUpdate() {
        appUpdateManagerForProgressCheck = AppUpdateManagerFactory.create(SplashScreenActivityNew.this);
        checkImmediateUpdate();
    }

    /**
     * Goes through a local broadcast, so the check runs only while ActionReceiver is registered.
     */
    public final void runFlexibleUpdate() {
        Utils.sendLocalBroadcast("flexible_update", SplashScreenActivityNew.this, null);
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A cancelled or accepted flexible update both continue; any other result code, such
            // as a failed update, queries Play again.
            case 123:
                if (resultCode == RESULT_CANCELED) {
                   proceedToNextScreen();
                } else if (resultCode == RESULT_OK) {
                    proceedToNextScreen();
                } else {
                    checkFlexibleUpdate();
                }
                break;
            case 124:
                if (resultCode == RESULT_CANCELED) {
                    // Cancelling an immediate update closes the app instead of continuing.
                    Toast.makeText(this, "Please update you app to continue!", Toast.LENGTH_LONG).show();
                    finish();
                } else if (resultCode == RESULT_OK) {
                    proceedToNextScreen();
                } else {
                    checkImmediateUpdate();
                }
                break;
            case 1:
                // Request code 1 with result code 1 starts the flexible update check again.
                if (resultCode == 1) {
                    runFlexibleUpdate();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels both pending runnables so neither starts the update check after the user has
        // left.
        backgroundHandler.removeCallbacks(fallbackRunnable);
        delayHandler.removeCallbacks(startUpdateCheckRunnable);
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the startup sequence: the token fetch, session reset, legacy file move, account
        // checks and migration, then share handling and scheduling of the update check, and
        // finally receiver registration and notification channels.
        super.onCreate(savedInstanceState);
        /*To generate and print FCM TOken on the debug console
         * IF token Has generated Successfully then fine other wise show the exception on the
         *console with class and function*/
        try {
            // The FCM token is only fetched and logged; a failed task logs a warning and returns.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<String> task) {
                            try {
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();
                                Utils.logMessage("d", "token", token);



                            } catch (Exception e) {
                                Utils.logException(e, "registerInBackground", "Utils");
                            }
                        }
                    });
        } catch (Exception e) {
            Utils.logException(e, "registerInBackground", "Utils");
        }
        try {
            actionReceived = new ActionReceiver();
            // Resets session state left from an earlier run so this launch starts clean.
            AppSession.getInstance().setBlockingDialogShown(false);
            AppSession.getInstance().setSessionStarted(false);
            AppSession.getInstance().getPendingDownloads().clear();
            AppSession.getInstance().setResumeAllowed(true);
            AppSession.getInstance().setShowInstallPrompt(false);

            canProceed = true;

            //Move Legacy Files if available
            // 1. DronaLite
            // 2. CDZing
            migrateLegacyFiles(this);

            ApiClient obj = new ApiClient(this);
            // Either database file existing means stored user data may be present; with neither,
            // nothing blocks and both ready flags are set.
            File localDronaDb = Utils.getDatabaseFile(this, "DronaEncrypted.db");
            File Drona11 = Utils.getDatabaseFile(this, "Drona.db");

            //Block UI only if DB file exists - if user data is available
            if (localDronaDb.exists() || Drona11.exists()) {
                ActivityHelper.init(this);
                deviceId = AppSession.getInstance().getDeviceId(this);
                userId = AppDatabase.getInstance().getUserId(deviceId);
                storedKey = AppDatabase.getInstance().getAccessToken(deviceId, this);
                // The session checks below need both a user id and a non-null stored key.
                if (userId != null && userId.length() > 0 && storedKey != null) {

                    accountToken=AppDatabase.getInstance().getAccessToken(deviceId);
                    sessionDuration = AppDatabase.getInstance().getSessionMinutes(deviceId)/60;

                    // A non-empty account token leads to session checks; an empty one leads to the
                    // migration path below.
                    if(accountToken !=null && !accountToken.equals("")){
                        lastLoginTime   = AppDatabase.getInstance().getLastLoginTime(deviceId);
                        elapsedMinutes = (Utils.getElapsedSince(getApplicationContext(),lastLoginTime,-1L) / 1000) / 60;
                        AppSession.getInstance().setMigrationInfo(AppDatabase.getInstance().getMigrationInfo());

                        // Holds when the device has a user row and categories are loaded, or when
                        // actions are loaded; otherwise ApiClient is told a refresh is required.
                        if ((AppDatabase.getInstance().existsInTable(deviceId, "user_id_table", "device_id") && AppSession.getInstance().getMetaVO().getCategoryarray().size() > 0) || (AppSession.getInstance().getMetaVO().getActionarray().size() > 0)) {

                            // Fifteen or fewer remaining units of session time trigger auto-login
                            // and a token refresh.
                            if((sessionDuration - elapsedMinutes) <= 15){
                                AppConfig.autoLoginAllowed =true;
                                obj.refreshToken(getApplicationContext(),true,null);
                            }
                            else{
                                // FLAG_SECURE keeps screenshots of this window out when meta
                                // disables them; it is only applied when no refresh was started.
                                if (AppSession.getInstance().getMetaVO().getApplicationVO().getScreenshotDisabled()) {
                                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                                }
                            }
                        } else {
                            ApiClient.refreshRequired = true;
                        }

                        // In case of notification Clear the pending Notification
                        if (getIntent().getExtras() != null)
                            if (getIntent().getExtras().getBoolean("notificationPage", false)) {
                                // A launch from a notification clears the pending notifications
                                // stored in the database.
                                AppDatabase.getInstance().clearPendingNotifications();
                            }
                    }
                    else{
                        // Without a token, migration starts only when Utils allows data use;
                        // otherwise a dialog explains it and OK closes the app.
                        if(Utils.isSeamlessDataAllowed(getApplicationContext())) {

                            splashLogoEnabled = false;
                            obj.startMigration(this);
                        }else{
                            showMessageDialog(getResources().getString(R.string.migration_no_internet),false);
                        }
                    }
                }
                else{
                    // A user row without a key leaves nothing to wait for, so both ready flags are
                    // set.
                    AppConfig.isContentReady=true;
                    AppConfig.isMetaReady=true;
                }
            }else{
                AppConfig.isContentReady=true;
                AppConfig.isMetaReady=true;
            }

            //Check if migration enabled and initiate migration process
            handleMigration(obj);

            Utils.initialize(ApplicationController.getAppContext());
            // startInstallTracking relies on this manager; the update check is posted later in
            // onCreate, so it runs after this line.
            appUpdateManager = AppUpdateManagerFactory.create(this);
        } catch (Exception e) {
            Utils.logException(e, "onCreate", "SplashScreenActivity");

        }

        // The update check is only scheduled when the splash flow may continue
        boolean scheduleUpdateCheck = false;
        try {
            // Earlier steps may have called finish, so a finishing activity does no further work.
            if (canProceed && (!(SplashScreenActivityNew.this.isFinishing()))) {
                AppConfig.isSplashShown = false;
                final Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                String action = intent.getAction();
                // The list-image folder and the cache are cleared on every launch that continues.
                Utils.clearDirectory("/dhq/Images/ListImages");
                Utils.clearCache(this);

                // May clear canProceed and finish when shared content is sent straight away.
                handleSharedText(extras,action);

              if(canProceed){
                AppSession.getInstance().setDensityBucket(Utils.getDensityBucket(this));
                AppSession.getInstance().setUpdateCheckRunning(true);

                loadSplashLogo();
                scheduleUpdateCheck = true;
              }
            }
        } catch (Exception e) {
            Utils.logException(e, "onResume", SplashScreenActivityNew.class.getSimpleName());
        }


        if (scheduleUpdateCheck) {
            try {
                startUpdateCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        runFlexibleUpdate();
                    }
                };

                // The 1 ms delay makes the runnable run only after onCreate returns, by which
                // point registerActionReceiver below has run and the "flexible_update" broadcast
                // has a receiver.
                delayHandler.postDelayed(startUpdateCheckRunnable, 1);
                backgroundHandler.postDelayed(fallbackRunnable, 1);

            } catch (Exception e) {

            }
        }
        // Registered whether or not the flow continues, so close-app and migration broadcasts are
        // still heard.
        registerActionReceiver();
        createNotificationChannels();
    }



    @Override
    public void onDestroy() {
        // Detaches the local receiver registered in onCreate.
        Utils.unregisterLocalReceiver(SplashScreenActivityNew.this, actionReceived);
        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored with setIntent, so the check looks at its extras.
        setIntent(intent);
        // Only an intent with notificationPage restarts the update check, which ends in
        // proceedToNextScreen reading the new extras.
        if ((getIntent() != null) && (getIntent().getExtras() != null) && (getIntent().getExtras().getBoolean("notificationPage", false))) {

            runFlexibleUpdate();

        }
    }



    @Override
    public void onPause() {
        super.onPause();
    }





    @Override
    public void onResume() {
        super.onResume();
        // Hands each resume to Utils.refreshAppState.
        Utils.refreshAppState();

    }

    @Override
    public void onStop() {
        // Stopping cancels the scheduled check and detaches the install listener; only onCreate
        // and a notification intent in onNewIntent start the check again.
        backgroundHandler.removeCallbacks(fallbackRunnable);
        delayHandler.removeCallbacks(startUpdateCheckRunnable);
        super.onStop();
        unregisterInstallListener();
    }

    /**
     * First asks Utils to check for updates, then looks for stored notifications of type "18" and
     * "286". A type "18" entry shows the account-expired notice and finishes. A type "286" entry
     * is parsed into upgrade info and compared with the app version to decide whether to block.
     */
    public final void checkLicenseAndUpgrade() {
        try {

            Utils.checkForUpdates(SplashScreenActivityNew.this);

            String upgradeVersion;


            if(AppDatabase.getInstance().getNotificationsByType("18").size()>0) {

                canProceed = false;
                AppSession.getInstance().setBlockingDialogShown(true);
                final String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();

                String message = getResources().getString(R.string.msgbox_description_account_expired);
                // An empty support email falls back to the default support id resource.
                if (supportEmail.isEmpty() || supportEmail.equals("")) {
                    message = message + getResources().getString(R.string.default_support_id);
                } else {
                    message = message + supportEmail;
                }
                NotificationHelper.handleNotification(SplashScreenActivityNew.this,getResources().getString(R.string.msgbox_title_account_expired), message, 1, 0, false, "");
                finish();
            }
            else if(AppDatabase.getInstance().getNotificationsByType("286").size()>0){
                canProceed = false;

                    NotificationsVO upgrade = AppDatabase.getInstance().getNotificationsByType("286").get(0);
                    try {
                        // The description is split on a fixed separator into type, version, link,
                        // message and deadline. With fewer than five parts the index error is
                        // logged; fields set before it keep their new values and later ones keep
                        // their old values.
                        String upgradeArr[] = upgrade.getDesc().split("%91~");

                        AppSession.getInstance().getUpgradeInfo().setUpgrade_type(upgradeArr[0]);
                        AppSession.getInstance().getUpgradeInfo().setUpgrade_version(upgradeArr[1]);
                        String link_url=upgradeArr[2];
                        AppSession.getInstance().getUpgradeInfo().setUpgrade_link(link_url);
                        AppSession.getInstance().getUpgradeInfo().setUpgrade_message(upgradeArr[3]);
                        AppSession.getInstance().getUpgradeInfo().setUpgrade_deadline(upgradeArr[4]);
                    } catch (Exception e) {
                        Utils.logException(e, "hittingGetContentForLicenceChcek", "SplashScreenActivityNew");
                    }

                    upgradeVersion = AppSession.getInstance().getUpgradeInfo().getUpgrade_version();
                    String appVersion = this.getResources().getString(R.string.version_name);
                    // An empty or "NA" version discards the notice and continues. A version that
                    // Utils.isNewerVersion reports as newer than version_name shows a blocking
                    // notice and finishes. Any other version discards the notice and continues.
                    if (upgradeVersion.equals("") || upgradeVersion.equalsIgnoreCase("NA")) {
                        AppDatabase.getInstance().deleteNotificationsByType("286");
                        canProceed = true;
                    } else if (Utils.isNewerVersion(upgradeVersion, appVersion)) {
                        AppSession.getInstance().setBlockingDialogShown(true);
                        NotificationHelper.handleNotification(SplashScreenActivityNew.this, this.getResources().getString(R.string.upgrademessage), AppSession.getInstance().getUpgradeInfo().getUpgrade_message(), 286, 0, true, "");
                        finish();
                    } else {
                        AppDatabase.getInstance().deleteNotificationsByType("286");
                        canProceed = true;
                    }

            }

        } catch (Exception e) {
            Utils.logException(e, "hittingGetContentForLicenceChcek", SplashScreenActivityNew.class.getSimpleName());
        }
    }



    /**
     * Loads the splash logo only when splashLogoEnabled is set, from
     * "<files>/dhq/Images/<name>.png", where the name is taken from the logo URL in meta.
     */
    public final void loadSplashLogo() {
        String splashDrawable;
        if (AppSession.getInstance().getMetaVO().getApplicationVO() != null && !AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equals("")) {
            AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equalsIgnoreCase("NA");
        }

        if (splashLogoEnabled) {
            splashDrawable = AppSession.getInstance().getMetaVO().getApplicationVO().getSplashLogoUrl();
            splashLogoName = Utils.getFileNameFromUrl(splashDrawable);
            String path = getFilesDir() + "/dhq/Images/" + splashLogoName + ".png";
            File file = new File(path);
            Utils.loadImageFile(file);
        }
    }
  /**
   * Runs only when the migration flag is set. The receiver and logo are set up first because this
   * path may finish or wait for migration broadcasts. A migration marked done clears the flag and
   * closes; a stored user resumes migration and clears canProceed so no update check is scheduled;
   * with no user, meta is marked migrated and saved and the flag is cleared.
   */
  public final void handleMigration(ApiClient obj){
        if(isMigrationPending()){
            registerActionReceiver();
            loadSplashLogo();
            AppSession.getInstance().setDensityBucket(Utils.getDensityBucket(this));
            ApiClient.refreshRequired=true;
            if( AppDatabase.getInstance().getMigrationInfo().isMigrationDone()){
                clearMigrationFlag();
                finish();
            }else if(AppDatabase.getInstance().getUserId(deviceId) != null){
                obj.resumeMigration(this);
                canProceed=false;
            }else {
                AppSession.getInstance().getMetaVO().setMigrationDone(true);
                Utils.saveMeta(this, AppSession.getInstance().getMetaVO());
                clearMigrationFlag();

            }
        }
  }

    /**
     * Function to whether migration is pending or not
     */
    public final boolean isMigrationPending(){
        try {
            if(AppSession.getInstance().isMigrationRequested()){
                SharedPreferences sp=getSharedPreferences("migrateInfoPref",MODE_PRIVATE);
                SharedPreferences.Editor migrationPreferencesEdit = sp.edit();
                migrationPreferencesEdit.clear();
                migrationPreferencesEdit.putBoolean("isMigrate", true);
                migrationPreferencesEdit.commit();
                AppSession.getInstance().setMigrationRequested(false);
            }
        }catch (Exception e){
        }

        return isMigrateFlagSet();
    }

    // Function to check if migration flag is set
    public final boolean isMigrateFlagSet() {
        // Returns false when the flag was never written.
        SharedPreferences sp=getSharedPreferences("migrateInfoPref",MODE_PRIVATE);
        return sp.getBoolean("isMigrate", false);
    }


}
