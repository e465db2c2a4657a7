/*
 * Shows a banner page, loaded from a URL in the launching intent, inside a Cordova web view, with
 * a skip or close button and a loading overlay that is hidden once the page finishes. The activity
 * serves as the CordovaInterface for that view: plugins that request permissions or start
 * activities are stored in activityResultPlugin, and the later result is forwarded to that single
 * plugin. The intent's fromGrid flag decides whether extra URL parameters are appended and what
 * closing does. Without it, skip and back go to a home screen chosen by login state; with it, they
 * just finish, and category details from the extras are copied into the static selectedCategory.
 */
package com.cysaro.dronalite.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import dhq__.config.AppConfig;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.UserAgentHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPageHandler;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;

@Deprecated
public class BannerScreen extends AbstractAppPauseActivity implements CordovaInterface, CordovaPageHandler {
    /**
     * Created in the constructor; initViews must add AppendUserAgent before the engine is created
     * from these preferences, or the engine will not see it.
     */
    public CordovaPreferences cordovaPreferences;
    public RelativeLayout webviewLayout;
    public RelativeLayout progressBarLayout;
    public TextView skipButton;
    public Typeface lightFont;
    /**
     * Stays null until initViews builds it, which happens only when the intent carries a non-empty
     * url and the SDK check passes.
     */
    public CordovaWebViewEngine webViewEngine;
    /**
     * May stay null for the same reason, which is why onDestroy checks it before tearing it down.
     */
    public CordovaWebView cordovaWebView;
    public BannerCloseReceiver closedReceiver;
    public boolean fromSignIn;
    /**
     * Static, so it is shared by all instances and replaced with a new CategoryVO in each
     * initViews; its fields are filled only on a grid launch.
     */
    public static CategoryVO selectedCategory;

    /**
     * Stays true unless the intent's fromGrid extra is true; both the skip button and back read
     * it.
     */
    public boolean goHomeOnClose = true;

    public String url;
    public SharedPreferences pauseResumePrefs;

    // Plugin to call when activity result is received
    public CordovaPlugin activityResultPlugin = null;

    /**
     * Handed to plugins through getThreadPool and shut down in onDestroy, so no new plugin work is
     * accepted after that.
     */
    public final ExecutorService threadPool = Executors.newCachedThreadPool();
    // Keep app running when pause is received. (default = true)
    public boolean keepRunning = true;

    public BannerScreen() {
        new ArrayList<>();
        cordovaPreferences = new CordovaPreferences();
    }

    /**
     * The status-bar hooks have empty bodies, so calling any of them leaves the status bar as it
     * is.
     */
    @Override
    public void setStatusBarGradient(GradientDrawable gradientDrawable) {

    }

    @Override
    public void hideStatusBar() {

    }

    @Override
    public void showStatusBar() {

    }

    @Override
    public void resetStatusBarColor() {

    }

    /**
     * Static wrappers let the skip button's anonymous listener read and act on the outer screen.
     */
    public static boolean isCloseToHome(BannerScreen screen) {
        return screen.goHomeOnClose;
    }

    public static void finishAndGoHome(BannerScreen screen) {
        screen.goToHome();
    }

    /**
     * Called on every onResume; an exception during registration is swallowed, and the screen then
     * simply won't react to the close broadcast.
     */
    private void registerCloseReceiver() {
        try {
            //register for the broadcast that asks all activities to close
            IntentFilter closeFilter = new IntentFilter();
            closeFilter.setPriority(1);
            closeFilter.addAction("finish_all_activities_close_app");

            Utils.registerLocalReceiver(this, closeFilter, this.closedReceiver);
        } catch (Exception ex) {

        }

    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultPlugin = plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    /**
     * This stores the plugin, so the permission result goes to the plugin that asked for it.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        Utils.logMessage("e", "ActionButton", "Request Permission");
        // Stored before the request is made so that onRequestPermissionsResult can reach this
        // plugin.
        this.activityResultPlugin = plugin;
        ActivityCompat.requestPermissions(this,
                new String[]{permission},
                requestCode);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Below API 23, permissions are granted at install time, so true is returned; from 23 on,
        // the runtime check decides.
        if (Utils.getSdkVersion() >= 23) {
            int action = ContextCompat.checkSelfPermission(this, permission);
            if (action != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        try {
            // A null plugin means nothing is waiting, and the result then goes only to super.
            if (activityResultPlugin != null) {
                Utils.logMessage("d", "ActionButton", "We have a callback to send this result to");
                activityResultPlugin.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        } catch (Exception ex) {
            Utils.logException(ex, "onRequestPermissionsResult", "ActionButtonWebview");
        }
        // Runs even if the plugin threw, since that exception is caught and logged above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        Utils.logMessage("e", "ActionButton", "Request Permission");
        // Same as the single-permission path: the plugin is stored, and the result comes back
        // through onRequestPermissionsResult.
        this.activityResultPlugin = plugin;
        ActivityCompat.requestPermissions(this,
                permissions,
                requestCode);
    }

    /**
     * Launch an activity for which you would like a result when it finished. When this activity exits,
     * your onActivityResult() method will be called.
     *
     * @param command     The command object
     * @param intent      The intent to start
     * @param requestCode The request code that is passed to callback to identify the activity
     */
    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.activityResultPlugin = command;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onPageLoadStarted(String url) {

    }

    @Override
    public void onPageLoadFinished(String url) {
        // Once loaded, the long-press callout is turned off and any text selection is cleared, and
        // then the loading overlay is hidden.
        cordovaWebView.sendJavascript("document.documentElement.style.webkitTouchCallout='none';");
        cordovaWebView.sendJavascript("window.getSelection().removeAllRanges();");
        progressBarLayout.setVisibility(View.GONE);
        Utils.logMessage("e", "Banner Activity", "Load Stopped");

    }

    @Override
    public void onPageLoadError(String errorMessage, int errorCode) {

    }

    /**
     * Called by the Activity when it is responding to a result
     *
     * @param requestCode The request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  Whether the activity succeeded or failed
     * @param intent      The intent that contains the return parameters
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Marks a pending activity result in AppConfig before dispatching, whether or not a plugin
        // is stored.
        AppConfig.pendingActivityResult = true;
        super.onActivityResult(requestCode, resultCode, intent);
        if (this.activityResultPlugin != null) {
            try {
                this.activityResultPlugin.onActivityResult(requestCode, resultCode, intent);
            } catch (Exception ex) {
                Utils.logException(ex, "onActivityResult", "BannerScreen");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: unregister the receiver, destroy the Cordova view if one exists, shut
        // down the plugin thread pool, then call super.
        Utils.unregisterLocalReceiver(this, this.closedReceiver);
        if (cordovaWebView != null) {
            cordovaWebView.handleDestroy();
        }
        threadPool.shutdown();
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // Back follows the same rule as the skip button: go home on a non-grid launch, or just
        // finish on a grid launch.
        if (goHomeOnClose) {
            goToHome();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs outside the try, while everything after it is caught and logged, so
        // setup failures leave a blank screen instead of a crash.
        super.onCreate(savedInstanceState);
        try {
            Utils.isRefreshing = false;
            this.setContentView(R.layout.banner_popup_layout);
            AppSession.getInstance().getMetaVO().getApplicationVO();
            ActivityHelper.setupActivity(this);
            if (!this.getResources().getBoolean(R.bool.isTablet)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // Created before initViews, so a failure while building the views still leaves a
            // receiver for onResume to register.
            closedReceiver = new BannerCloseReceiver();
            new ApiClient(this);

            initViews();

        } catch (Exception ex) {
            Utils.logException(ex, "onCreate", "BannerScreen");
        }
    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.refreshAppState();
        registerCloseReceiver();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public final void initViews() {
        skipButton = (TextView) this.findViewById(R.id.skipButton);
        webviewLayout = (RelativeLayout) this.findViewById(R.id.webviewLayout);
        progressBarLayout = findViewById(R.id.banner_progress_bar);
        // Each build of this screen replaces the shared selectedCategory with an empty one before
        // any grid extras are copied in.
        selectedCategory = new CategoryVO();
        app.data.ActivityHelper.init(this);

        lightFont = Typeface.createFromAsset(this.getAssets(), "Montserrat_Light.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");


        //apply the relative Fonts
        skipButton.setTypeface(lightFont);

        // With goHomeOnClose true, the screen finishes and then starts home; finish only marks the
        // activity for closing, so goToHome can still start the next activity from it.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCloseToHome(BannerScreen.this)) {
                    finish();
                    finishAndGoHome(BannerScreen.this);
                } else {
                    finish();
                }


            }
        });

        if (getIntent() != null && getIntent().getExtras() != null) {
            // A missing or empty url skips the web view entirely, and the progress overlay then
            // stays visible, since only onPageLoadFinished hides it.
            if (getIntent().getExtras().getString("url") != null && !getIntent().getExtras().getString("url").equals("")) {
                url = getIntent().getExtras().getString("url");
                // URL parameters are appended only on a non-grid launch; a grid launch uses the
                // URL exactly as passed.
                if (!getIntent().getExtras().getBoolean("fromGrid")) {
                    url = Utils.appendUrlParams(url, BannerScreen.this);
                }
                Utils.logMessage("e", "Banner URL", url);
                if (Utils.getSdkVersion() >= 8) {
                    // The user-agent suffix has to be in the preferences before createEngine reads
                    // them.
                    cordovaPreferences.set("AppendUserAgent", UserAgentHelper.getUserAgent(this));
                    String className = SystemWebViewEngine.class.getCanonicalName();
                    this.webViewEngine = CordovaWebViewImpl.createEngine(this, cordovaPreferences, className);
                    this.cordovaWebView = new CordovaWebViewImpl(webViewEngine);
                    this.cordovaWebView.getView().setId(100);
                    this.cordovaWebView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    // Config.init loads the plugin entries and preferences that init passes to the
                    // view; init is skipped if the view is already set up, then the URL is loaded
                    // and the view is added to the layout.
                    Config.init(this);
                    if (!cordovaWebView.isInitialized()) {
                        cordovaWebView.init(this, Config.getPluginEntries(), Config.getPreferences(), this);
                    }
                    cordovaWebView.loadUrl(url);
                    webviewLayout.addView(cordovaWebView.getView());
                }
            }
            // Missing extras read with Bundle defaults: null for strings and 0 for the rating and
            // favorite numbers.
            if (getIntent().getExtras().getBoolean("fromGrid")) {
                goHomeOnClose = false;
                skipButton.setText(getResources().getString(R.string.close));

                selectedCategory.setCategoryId(getIntent().getExtras().getString("categoryId"));
                selectedCategory.setType(getIntent().getExtras().getString("categoryType"));
                selectedCategory.setName(getIntent().getExtras().getString("appName"));
                selectedCategory.setImageUrl(getIntent().getExtras().getString("appImageUrl"));
                selectedCategory.setPlugin_description(getIntent().getExtras().getString("appDescription"));
                selectedCategory.setWhats_new(getIntent().getExtras().getString("whatsNew"));
                selectedCategory.setZipVersionCode(getIntent().getExtras().getString("newVersion"));
                selectedCategory.setOldZipVersionCode(getIntent().getExtras().getString("currentVersion"));
                selectedCategory.setSupportEmail(getIntent().getExtras().getString("supportEmail"));
                selectedCategory.setSupportPhone(getIntent().getExtras().getString("supportPhone"));
                selectedCategory.setTotalRating(getIntent().getExtras().getInt("totalRating"));
                selectedCategory.setAverageRating(getIntent().getExtras().getDouble("averageRating"));
                selectedCategory.setMyRating(getIntent().getExtras().getInt("myRating"));
                selectedCategory.setMyFavorite(getIntent().getExtras().getInt("myFavorite"));
                selectedCategory.setDescription(getIntent().getExtras().getString("description"));

            }
            // Read on every launch with extras and used by goToHome to pick the home screen.
            fromSignIn = getIntent().getExtras().getBoolean("fromSignIn");

        }

    }

    public class BannerCloseReceiver extends BroadcastReceiver {
        public BannerCloseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A null action throws inside the try and is silently ignored.
                if (action.equals("finish_all_activities_close_app")) {
                    BannerScreen.this.finish();
                }

            } catch (Exception e) {

            }
        }
    }

    public final void goToHome() {
        Intent intent;
        // A user who is neither logged in nor coming from sign-in gets HomePackageActivity; anyone
        // else, such as a signed-in user, gets CustomHomeScreenActivity.
        if (!ActivityHelper.isLoggedIn(this) && !fromSignIn) {
            intent = new Intent(this, HomePackageActivity.class);
        } else {
            intent = new Intent(this, CustomHomeScreenActivity.class);
        }
        // CLEAR_TOP with SINGLE_TOP reuses an existing home activity in the task, clears the
        // activities above it and delivers this intent to it instead of stacking a copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Utils.startActivityAndMaybeFinish(this, intent, true);
    }

}
