/*
 * Acts as a configuring screen that starts the app's data load and then sends the user on to the
 * right next screen. onCreate binds the views, sets up ApiClient, handles extras from a
 * notification tap, starts the progress UI, schedules sync and a content fetch, removes expired
 * PDFs and handles a launcher shortcut. A timer moves the progress bar up to 90 while loading
 * runs. HomeBroadcastReceiver, registered in onResume, waits for
 * "action_hit_knowledgebase_task_finished". It then opens MPinActivityNew, ActionButtonWebview or
 * HomePackageActivity, depending on login and mPIN state, and finishes this screen. Offline
 * broadcasts swap the progress bar for an offline message.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.cloudant.CloudantSyncWorker;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;

import app.image.ImageLoader;

import app.net.ApiClient;
import app.net.ContentFetchTask;

import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.notification.SessionTracker;
import app.notification.StringUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.Config;

public class CustomHomeScreenActivity extends AbstractAppPauseActivity {

    /**
     * Has two constants.
     */
    public enum DownloadToken {
        DO_NOTHING,
        JUST_AFTER_LOGIN
    }

    static {
        DownloadToken token = DownloadToken.DO_NOTHING;
    }

    /**
     * Set by the first back press and cleared by a Handler 2000 ms later; a second press while it
     * is true closes the screen.
     */
    public boolean exitPending = false;

    /**
     * Created in onCreate and resumed on every onResume.
     */
    public SessionTracker sessionTracker;
    public Typeface lightTypeface, regularTypeface;
    public HomeBroadcastReceiver homeReceiver;

    public RelativeLayout loaderLayout;
    /**
     * Created in setupUi. It is cancelled in onDestroy, or when loading completes without needing
     * an mPIN.
     */
    public Timer progressTimer;

    public SharedPreferences deletePdfPrefs;
    public SharedPreferences pauseResumePrefs;

    @BindView(R.id.img_decoration_1)
    public ImageView imgDecoration1;
    @BindView(R.id.img_channel_icon)
    public ImageThumbLayout imgChannelIcon;

    @BindView(R.id.txt_channel_name)
    public TextView txtChannelName;

    @BindView(R.id.pb_configuring)
    public ProgressBar pbConfiguring;

    @BindView(R.id.tv_configuring)
    public TextView tvConfiguring;

    @BindView(R.id.txt_bottom_msg)
    public TextView tvBottomMsg;

    @BindView(R.id.status_bar_gradient_view)
    public RelativeLayout statusBarGradientView;


    /**
     * Registers homeReceiver for all seven actions with one filter. Any exception is logged
     * instead of thrown, so onResume goes on.
     */
    private void registerLocalReceivers() {
        try {
            IntentFilter actionFilter = new IntentFilter();
            actionFilter.setPriority(1);
            actionFilter.addAction("finish_all_activities_close_app");
            actionFilter.addAction("action_hit_knowledgebase_task_finished");
            actionFilter.addAction("action_lock_account");
            actionFilter.addAction("profileImageUpdate");
            actionFilter.addAction("internetLost");
            actionFilter.addAction("action_offline");
            actionFilter.addAction("actioncouchdbhitcompleted");
            // homeReceiver must already exist; onCreate creates it before onResume can run.
            Utils.registerLocalReceiver(this, actionFilter, homeReceiver);

        } catch (Exception e) {
            Utils.logException(e, "registerLocalBroadCastManager", "CustomHomeScreenActivity");
        }
    }

    /**
     * Must run after the views are bound, because it sets fonts on the bound views and reads the
     * bound progress bar.
     */
    public final void setupUi() {


        // The gradient view is resized only when a non-zero status bar height is found.
        int statusBarHeight=Utils.getStatusBarHeight(this);
        if(statusBarHeight!=0){
            Utils.setStatusBarViewHeight(this,statusBarGradientView,statusBarHeight);
        }

        Config.init(this);
        loaderLayout = (RelativeLayout) findViewById(R.id.home_screen_loader);

        // Advance the progress bar step by step, holding at 90 until configuration finishes
        progressTimer = new Timer();
        // Fires every 100 ms, starting at once, on the Timer's own thread. For example, progress
        // goes 0 → 1 on the first tick and rises by one per tick, reaching 90 about 8.9 s later,
        // where it stays until the receiver sets 100.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (pbConfiguring.getProgress() < 1)
                    pbConfiguring.setProgress(1);
                else if (pbConfiguring.getProgress() < 90)
                    pbConfiguring.setProgress(pbConfiguring.getProgress() + 1);
            }
        }, 0, 100);
        lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");

        tvConfiguring.setTypeface(lightTypeface);
        tvBottomMsg.setTypeface(regularTypeface);

        // No stored current user means the session is marked as a fresh login, before the header
        // is built from the session metadata.
        if (AppDatabase.getInstance().getCurrentUser() == null) {
            AppSession.getInstance().setFreshLogin(true);
        }

        setChannelHeader(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText(), AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon());
    }

    /**
     * Shows the channel name, if it is non-empty, using the light font. It sets an icon from a
     * local PNG, or from the bundled appicon if that file can't be decoded, then asks the image
     * loader for the splash icon URL to replace it. Any exception is logged.
     */
    public final void setChannelHeader(String channelName, String appIcon) {

        try {

            if (channelName != null && !channelName.isEmpty()) {
                txtChannelName.setText(Utils.formatHeaderText(channelName));
                txtChannelName.setTypeface(Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf"));

            }

            String folderName = "/dhq/Images/";
            String targetAppIconUrl = this.getFilesDir() + folderName;
            File sub = new File(targetAppIconUrl);
            // The icon is looked up as <files dir>/dhq/Images/<name taken from the icon URL>.png.
            File file = new File(sub, Utils.getFileNameFromUrl(appIcon) + ".png");

            // The local bitmap is used only when decoding gives a non-null result.
            if (Utils.decodeBitmapFile(file) != null) {
                imgChannelIcon.setImageBitmap(Utils.decodeBitmapFile(file));
            } else {
                imgChannelIcon.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.appicon));
            }

            String image_url = AppSession.getInstance().getMetaVO().getApplicationVO().getSplashAppIconUrl();
            // With Glide, DiskCacheStrategy.ALL caches both the source image and the resized
            // image. The placeholder shows until the load finishes, and into() replaces whichever
            // bitmap was set above.
            DrawableTypeRequest<String> builder = ImageLoader.with(this).load(image_url);
            builder.diskCacheStrategy(DiskCacheStrategy.ALL);
            builder.placeholder(R.drawable.appicon);
            builder.into(imgChannelIcon);
            imgChannelIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            Utils.releaseFile(file);


        } catch (Exception e) {

            Utils.logException(e, "initUI", "CustomHomeScreenActivity");
        }
    }

    /**
     * Shows or hides the decoration, channel icon and channel name together.
     */
    public final void setContentVisibility(int visibility) {
        imgDecoration1.setVisibility(visibility);
        imgChannelIcon.setVisibility(visibility);
        txtChannelName.setVisibility(visibility);

    }

    /**
     * Acts only on the "shortcut_open_microapp" action. It reloads session metadata from the
     * database, then opens the micro app with the id from "shortcut_app_id", or shows a toast when
     * that app is missing or hidden.
     */
    public final void handleShortcutIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("shortcut_open_microapp")) {

            AppSession.getInstance().setMetaInfo(AppDatabase.getInstance().getMetaVO());
            String microAppId = intent.getStringExtra("shortcut_app_id");
            CategoryVO categoryVO = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), microAppId);
            if (categoryVO != null && !Utils.isTrue(categoryVO.getIsHidden())) {
                Intent appIntent = new Intent(this, ActionButtonWebview.class);
                Utils.openMicroApp(this, appIntent, categoryVO);
            } else {
                Toast.makeText(this, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Opens ActionButtonWebview with the "homescreen" category extras and finishes this screen, so
     * back does not return here.
     */
    public final void openActionWebview(boolean isFromSignIn) {
        Intent actionWebIntent = new Intent(this, ActionButtonWebview.class);
        Utils.putCategoryExtrasByCode(actionWebIntent, "homescreen", 6, isFromSignIn);
        startActivity(actionWebIntent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // A second press before the delay runs out exits the screen
        if (exitPending) {
            finish();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            return;
        }
        // The Handler uses the main thread's looper. For example, presses 1.5 s apart close the
        // screen, while presses 2.5 s apart just show the toast again.
        exitPending = true;
        Toast.makeText(this, getResources().getString(R.string.click_again_to_exit), Toast.LENGTH_SHORT).show();

        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                exitPending = false;
            }
        };
        handler.postDelayed(runnable, 2000L);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup runs in one try block: an exception logs and skips every step after it.
        try {
            setContentView(R.layout.activity_custom_home_screen);
            NotificationHelper.checkNotificationsEnabled(CustomHomeScreenActivity.this);
            // Binding must come before the status bar view is used just below.
            ButterKnife.bind(this);
            // getDrawable(int) needs API 21; older devices hide the gradient view instead.
            if (Build.VERSION.SDK_INT >= 21) {
                GradientDrawable splashGradient = (GradientDrawable) getDrawable(R.drawable.splash_gradient);
                setGradientBackground(CustomHomeScreenActivity.this,statusBarGradientView,splashGradient);
            } else {
                statusBarGradientView.setVisibility(View.GONE);
            }

            sessionTracker = new SessionTracker(CustomHomeScreenActivity.this);

            NotificationHelper.checkNotificationsEnabled(this);
            app.data.ActivityHelper.init(this);

            homeReceiver = new HomeBroadcastReceiver();
            Utils.initialize(this);
            final ApiClient apiClient = new ApiClient(this);
            // The client is configured before loadData is called on it.
            apiClient.configure(this, false);

            apiClient.loadData(this);

            // Handles taps on notifications unless "redirectTo" is "openStatusApp". A "cid" other
            // than "0" goes to handleNotificationClick. A "cid" of "0" runs "action_data" when
            // "is_action" is set, or otherwise a non-empty "hidden_payload".
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("notificationPage", false)) {

                if (!getIntent().getExtras().getString("redirectTo", "").equals("openStatusApp")) {

                    // getString with a "" default gives "" when "cid" is missing, so a missing cid
                    // counts as not "0" and takes the handleNotificationClick path.
                    if (getIntent().getExtras().getString("cid", "") != null && !getIntent().getExtras().getString("cid", "").equals("0")) {
                        Utils.handleNotificationClick(this, getIntent());
                    } else if (getIntent().getExtras().getString("cid", "") != null && getIntent().getExtras().getString("cid", "").equals("0")) {
                        if (getIntent().getExtras().getBoolean("is_action", false)) {
                            String actionData = getIntent().getExtras().getString("action_data", "").toString();
                            handleNotificationAction(actionData);

                        } else if (getIntent().getExtras().getBoolean("notificationPage", false)
                                && !getIntent().getExtras().getString("hidden_payload", "").isEmpty()) {
                            String actionData = getIntent().getExtras().getString("hidden_payload").toString();
                            handleNotificationAction(actionData);
                        }
                    }
                }
            }

            // Lets the layout draw behind the status bar, which is why the gradient view is sized
            // to the status bar height.
            if (Build.VERSION.SDK_INT >= 16) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            // Phones are locked to portrait; tablets keep any orientation.
            if (!getResources().getBoolean(R.bool.isTablet))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            Utils.refreshAppState();

            setupUi();
            Utils.scheduleSync(this);

            // Starts a content fetch with no callback, passing false.
            new ContentFetchTask(this, null).execute(false);

            // The "delete_pdf_info_pref" preferences are passed to the expired-PDF cleanup.
            deletePdfPrefs = getSharedPreferences("delete_pdf_info_pref", Context.MODE_PRIVATE);
            Utils.deleteExpiredPdfs(this, deletePdfPrefs);

            // The shortcut is handled last, after session metadata and the UI are set up.
            handleShortcutIntent(getIntent());

        } catch (Exception e) {
            Utils.logException(e, "onCreate", "BannerScreen");
        }

    }


    @Override
    public void onDestroy() {
        // Removes "notificationPage" from the activity's intent, so later reads of that intent see
        // false.
        if (getIntent() != null && getIntent().getExtras() != null &&
                getIntent().getExtras().getBoolean("notificationPage", false)) {
            getIntent().removeExtra("notificationPage");
        }

        Utils.unregisterLocalReceiver(this, homeReceiver);

        // Cancelling stops the Timer thread, which would otherwise keep calling into the progress
        // bar after destruction.
        if (progressTimer != null) {
            progressTimer.cancel();
        }

        super.onDestroy();
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    public void onResume() {
        super.onResume();
        // For a logged-in user, the loader and header content are hidden on every resume.
        if (ActivityHelper.isLoggedIn(getApplicationContext())) {
            loaderLayout.setVisibility(View.GONE);
            setContentVisibility(View.GONE);
        }

        Utils.refreshAppState();
        // The receivers are registered again on every resume; they are only unregistered in
        // onDestroy.
        registerLocalReceivers();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);

        sessionTracker.resume();


    }

    @Override
    public void onStart() {
        super.onStart();

    }


    @Override
    public void onStop() {
        super.onStop();
    }



    /**
     * Picks an action by the broadcast's action string. Any exception, including from a missing
     * action, is logged.
     */
    public class HomeBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("finish_all_activities_close_app"))
                    finish();
                else if (intent.getAction().equalsIgnoreCase("action_hit_knowledgebase_task_finished")) {
                    // A new ApiClient finishes the loading for this activity before app state is
                    // refreshed.
                    final ApiClient apiClient = new ApiClient(context);
                    apiClient.finishLoading(CustomHomeScreenActivity.this);
                    Utils.refreshAppState();

                    if (ActivityHelper.isLoggedIn(getApplicationContext())) {
                        // User is logged-in
                        AppDatabase database = AppDatabase.getInstance();
                        // The session's device id is looked up in the database; if the result has
                        // text and mPIN is enabled, the user is sent to MPinActivityNew.
                        String userId = AppSession.getInstance().getDeviceId(CustomHomeScreenActivity.this);
                        String deviceId = database.getDeviceId(userId);

                        if (AppSession.getInstance().getMetaVO().getApplicationVO().isMpinEnabled()
                                && StringUtils.hasText(deviceId)) {
                            Intent mPinIntent = new Intent(getApplicationContext(), MPinActivityNew.class);
                            mPinIntent.putExtra("fromSignIn", true);
                            mPinIntent.putExtra("notificationPage", true);
                            startActivity(mPinIntent);
                            finish();

                        } else {
                            // Without mPIN, the progress bar is set to 100 and the timer stopped
                            // before the web view screen opens and this one finishes.
                            loaderLayout.setVisibility(View.GONE);
                            setContentVisibility(View.GONE);

                            pbConfiguring.setProgress(100);
                            progressTimer.cancel();

                            openActionWebview(true);
                        }
                    } else {
                        // First sign-in, or user is logged-out
                        Intent nextIntent = null;
                        // mPIN with no stored user goes to MPinActivityNew as a sign-in. Anything
                        // else goes to HomePackageActivity, passing on this intent's "fromSignIn"
                        // value (false when absent).
                        if (AppSession.getInstance().getMetaVO().getApplicationVO().isMpinEnabled() && AppDatabase.getInstance().getCurrentUser() == null) {
                            nextIntent = new Intent(CustomHomeScreenActivity.this, MPinActivityNew.class);
                            nextIntent.putExtra("fromSignIn", true);
                        } else {
                            nextIntent = new Intent(CustomHomeScreenActivity.this, HomePackageActivity.class);
                            nextIntent.putExtra("fromSignIn", getIntent().getBooleanExtra("fromSignIn", false));
                        }

                        // Passes the launcher shortcut on to the next screen so it can open the
                        // micro app.
                        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("shortcut_open_microapp")) {
                            nextIntent.setAction("shortcut_open_microapp");
                            nextIntent.putExtra("shortcut_app_id", getIntent().getStringExtra("shortcut_app_id"));
                            nextIntent.putExtra("shortcut_click", true);

                        }

                        // Universal-link extras are copied only when their flags are true on this
                        // screen's intent.
                        if(getIntent().getExtras() != null) {
                            if (getIntent().getExtras().getBoolean("loadUniversalLinkInWebView", false)) {
                                nextIntent.putExtra("loadUniversalLinkInWebView", true);
                                nextIntent.putExtra("universalLink", getIntent().getExtras().getString("universalLink"));
                            }
                        }
                        if(getIntent().getExtras() != null) {
                            if (getIntent().getExtras().getBoolean("openContentFromUniversalLink", false)) {

                                nextIntent.putExtra("openContentFromUniversalLink", true);
                                nextIntent.putExtra("openContentKeyFromUniversalLink", getIntent().getExtras().getString("openContentKeyFromUniversalLink"));
                            }
                        }


                        startActivity(nextIntent);
                        finish();
                    }
                } else if (intent.getAction().equalsIgnoreCase("actioncouchdbhitcompleted")) {

                    try {
                        // Has its own try, so a failure to schedule the Cloudant sync is logged
                        // under its own label.
                        CloudantSyncWorker.scheduleSync(getApplicationContext(), null);
                    }catch (Exception  e ){
                        Utils.logException(e, "recievecouchdbcompletedcall", "ActionButtonWebview");
                    }


                } else if (intent.getAction().equalsIgnoreCase("internetLost") || intent.getAction().equalsIgnoreCase("action_offline")) {
                    // Offline hides the bar and shows a message; the timer keeps running.
                    pbConfiguring.setVisibility(View.INVISIBLE);
                    tvConfiguring.setText(getResources().getString(R.string.you_are_offline));

                }

            } catch (Exception e) {
                Utils.logException(e, "onReceive", "MyReceiver");
            }
        }

    }

}
