/*
 * Hosts the home screen as an Apache Cordova web view that loads a bundled index page. It also
 * acts as that web view's CordovaInterface, so plugins can start activities and request
 * permissions, with results routed back through activityResultPlugin. onCreate binds the layout,
 * styles the status bar, handles notification, shortcut, search and universal-link extras on the
 * launching intent, starts metadata fetches, builds the web view and registers ActionReceiver;
 * onNewIntent repeats the notification handling for later intents. Lifecycle callbacks are
 * forwarded to cordovaWebView and to the SessionTracker in lifecycleManager, so onCreate must
 * create both before onResume, onPause or onStop run. Local broadcasts caught by ActionReceiver
 * become JavaScript document events in the web view, and a BannerFragment can be layered over the
 * web view in homeFrame until back is pressed.
 */
package com.cysaro.dronalite.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.cloudant.CloudantSyncWorker;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.net.ApiClient;
import dhq__.autostart.AutoStartHelper;
import dhq__.autostart.AutoStartPreferences;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.notification.SessionTracker;
import app.notification.UserAgentHelper;
import androidx.core.app.ActivityCompat;
import dhq__.config.AppConfig;
import androidx.core.content.ContextCompat;
import app.data.AppDatabase;
import dhq__.listeners.DownloadListener;
import dhq__.messaging.InAppMessageHelper;
import app.ui.BannerFragment;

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
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides serving Cordova, it is the DownloadListener whose zip-complete callback starts an unzip
 * broadcast, and the CordovaPageHandler whose page-load callbacks hide the progress overlay.
 */
public class HomePackageActivity extends AbstractAppPauseActivity implements CordovaInterface, DownloadListener, CordovaPageHandler {
    /**
     * Views bound by ButterKnife.bind in onCreate; they stay null until setContentView and bind
     * have run, so code that touches them must run after that point.
     */
    @BindView(R.id.webviewLayout)
    public RelativeLayout webviewLayout;
    @BindView(R.id.banner_progress_bar)
    public RelativeLayout bannerProgressBar;
    @BindView(R.id.homeContainerLayout)
    public View homeContainerLayout;
    @BindView(R.id.homeFrame)
    public FrameLayout homeFrame;
    @BindView(R.id.status_bar_gradient_view)
    public RelativeLayout statusBarGradientView;
    /**
     * Returned to Cordova plugins through getThreadPool for their background work; a cached pool
     * creates threads on demand and reuses idle ones.
     */
    public final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * Holds the last plugin that started an activity, requested permissions or registered itself.
     * onActivityResult and onRequestPermissionsResult forward to it. Only one is held, so a newer
     * request replaces the earlier plugin as the target of later results.
     */
    public CordovaPlugin activityResultPlugin = null;
    public CordovaWebViewEngine webViewEngine;
    /**
     * Passed to the engine factory in initWebView; the appended user agent must be set on it
     * before the engine is created.
     */
    public CordovaPreferences cordovaPreferences = new CordovaPreferences();
    public CordovaWebViewImpl cordovaWebView;
    /**
     * Created in onCreate, registered at the end of onCreate and unregistered in onDestroy.
     */
    public ActionReceiver actionReceiver;
    /**
     * Re-read on every onResume and handed to Utils.onAppResumed.
     */
    public SharedPreferences pauseResumePrefs;
    /**
     * Created in the first setup block of onCreate; onResume, onPause and onDestroy call it
     * directly, so it has to exist before any of them runs.
     */
    public SessionTracker lifecycleManager;


    /**
     * Lets a plugin claim the next activity or permission result without starting anything itself.
     */
    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultPlugin = plugin;
    }

    /**
     * Records the plugin before launching so the matching onActivityResult reaches it.
     */
    @Override
    public void startActivityForResult(CordovaPlugin plugin, Intent intent, int requestCode) {
        this.activityResultPlugin = plugin;
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns null for every message, so no plugin message is answered or consumed here.
     */
    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * The activity itself serves plugins as both their Activity and their Context.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Stores the requesting plugin so onRequestPermissionsResult can pass it the grant results,
     * then asks the system for all the permissions under one request code.
     */
    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        Utils.logMessage("e", "ActionButton", "Request Permission");
        this.activityResultPlugin = plugin;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }

    /**
     * Single-permission form: wraps the permission in a one-element array and follows the same
     * path as requestPermissions.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        Utils.logMessage("e", "ActionButton", "Request Permission");
        this.activityResultPlugin = plugin;
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

    }

    /**
     * Runtime permissions only exist from API 23 (M), so below that every permission is reported
     * as granted. From M on, the result is whether the permission is currently granted.
     */
    @Override
    public boolean hasPermission(String permission) {
        boolean result = true;
        if (Utils.getSdkVersion() >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            result = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void onDestroy() {
        // Teardown order: the notificationPage flag is dropped from the launching intent, then the
        // local receiver, the web view and the session tracker are released, and only then the
        // framework onDestroy runs.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("notificationPage", false)) {
            getIntent().removeExtra("notificationPage");
        }
        Utils.unregisterLocalReceiver(this, actionReceiver);
        // cordovaWebView is only assigned once initWebView runs, hence the null check.
        if (cordovaWebView != null)
            cordovaWebView.handleDestroy();
        lifecycleManager.release();
        super.onDestroy();
    }

    @Override
    public void onPageLoadStarted(String url) {
        Utils.logMessage("e", "HomePackageActivity", "Load Started");

    }

    /**
     * On every finished load, text selection and the long-press callout are disabled on the
     * document, any current selection is cleared, and the banner progress overlay is hidden.
     */
    @Override
    public void onPageLoadFinished(String url) {
        cordovaWebView.sendJavascript("document.documentElement.style.webkitUserSelect='none';");
        cordovaWebView.sendJavascript("document.documentElement.style.webkitTouchCallout='none';");
        cordovaWebView.sendJavascript("window.getSelection().removeAllRanges();");
        bannerProgressBar.setVisibility(View.GONE);
        Utils.logMessage("e", "HomePackageActivity", "Load Stopped");
    }

    /**
     * Load errors are not handled; only onPageLoadFinished hides bannerProgressBar.
     */
    @Override
    public void onPageLoadError(String error, int err) {

    }

    @Override
    public void onFileDownloadStarted() {

    }

    /**
     * Fires the JavaScript 'resume' document event before forwarding the start to Cordova. Page
     * scripts therefore see a resume each time the activity becomes visible, including the first
     * start after onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (cordovaWebView != null) {
            cordovaWebView.loadUrl("javascript:cordova.fireDocumentEvent('resume');");
            cordovaWebView.handleStart();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        cordovaWebView.handleStop();
    }

    /**
     * Cycles a web view through pause, stop, start and resume, as if the activity had gone to the
     * background and back; hideBannerFragment uses it after the overlay closes. A null view is
     * ignored.
     */
    public final void restartWebView(CordovaWebView view) {
        if (view != null) {
            view.handlePause(false);
            view.handleStop();
            view.handleStart();
            view.handleResume(true);
        }
    }

    @Override
    public void onFileDownloadCancel() {

    }

    /**
     * Only action type 100 is handled: Utils is told the zip for that cid has finished, then an
     * Action_Start_Unzip_Package local broadcast carries the cid in a bundle under the key "cid".
     * Other action types do nothing.
     */
    @Override
    public void onFileDownloadComplete(Integer actionType, Context mContext, String cid) {
        if (actionType == 100) {
            Utils.onZipDownloadComplete(getContext(), actionType, cid);
            Bundle homeBundle = new Bundle();
            homeBundle.putString("cid", cid);
            Utils.sendLocalBroadcast("Action_Start_Unzip_Package", this, homeBundle);
        }

    }

    /**
     * If a fragment tagged Banner exists, super pops the back-stack entry added by
     * showBannerFragment, and then homeFrame is hidden and the web view restarted. Otherwise the
     * activity finishes along with every activity below it in the same affinity (API 16 and up)
     * and plays a slide-out-right transition.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.findFragmentByTag("Banner") != null) {
            super.onBackPressed();
            hideBannerFragment();

        } else {
            super.onBackPressed();
            finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.finishAffinity();
            }
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }


    /**
     * Handles intents delivered to the running activity: a shortcut action opens its micro app,
     * and a notification intent is dispatched on its extras the same way onCreate does for the
     * launching intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getAction() != null && intent.getAction().equals("shortcut_open_microapp")) {
            openMicroAppShortcut(intent);
        }
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("notificationPage", false)) {
            // Dispatch order: redirectTo "openStatusApp" comes first. Otherwise any cid other than
            // "0" goes to handleNotificationIntent; a missing cid reads as "", which is not "0",
            // so it goes there too. A cid of exactly "0" carries its payload inline: action_data
            // when is_action is set, else hidden_payload. Example: {notificationPage=true,
            // cid="42"} reaches handleNotificationIntent, while {cid="0", is_action=true} is
            // passed to parseDataVO.
            if (intent.getExtras().getString("redirectTo", "").equals("openStatusApp")) {
                // Reloads the stored metadata into the session first, so the status-app flag
                // checked next reflects the database.
                AppSession.getInstance().setMetaInfo(AppDatabase.getInstance().getMetaVO());
                if (AppSession.getInstance().getMetaVO().getApplicationVO().isShowStatusApp())
                    Utils.openStatusApp(this, intent.getExtras(), false);
                else
                    Toast.makeText(this, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
            } else if (intent.getExtras().getString("cid", "") != null && !intent.getExtras().getString("cid", "").equals("0")) {
                handleNotificationIntent(intent);
            } else if (intent.getExtras().getString("cid", "") != null && intent.getExtras().getString("cid", "").equals("0")) {
                if (intent.getExtras().getBoolean("is_action", false)) {
                    parseDataVO(intent.getExtras().getString("action_data", ""));
                } else if (intent.getExtras().getBoolean("notificationPage", false) && !intent.getExtras().getString("hidden_payload", "").isEmpty()) {
                    parseDataVO(intent.getExtras().getString("hidden_payload"));
                }
            }
        }
    }

    /**
     * Clears the current category key and environment on every resume. It then resumes the session
     * tracker and the web view and shows any pending in-app message.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.refreshAppState();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE);
        Utils.currentCategoryKey = "";
        Utils.currentEnv = "";
        lifecycleManager.resume();
        Utils.onAppResumed(this, pauseResumePrefs);
        cordovaWebView.handleResume(true);
        Utils.logMessage("i", "HOMEPACKAGE LOGGER", "HOMEPACKAGE LOGGER: onResume called in HomePackageActivity");
        InAppMessageHelper.getInstance(getApplicationContext()).showPending(null);
    }

    /**
     * Forwards the results to the plugin that last asked for permissions. An exception from the
     * plugin is logged and swallowed, so the framework callback below still runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            if (this.activityResultPlugin != null) {
                Utils.logMessage("d", "ActionButton", "We have a callback to send this result to");
                this.activityResultPlugin.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {

            Utils.logException(e, "onRequestPermissionsResult", "ActionButtonWebview");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Screen time is reported and the tracker paused before the web view is paused, and the
     * framework onPause runs last.
     */
    @Override
    public void onPause() {

        Utils.reportTimeSpentOnScreenSleep(this);
        lifecycleManager.pause();
        // keepRunning false lets Cordova pause the page's JavaScript timers while the activity is
        // in the background.
        cordovaWebView.handlePause(false);
        super.onPause();
    }

    /**
     * Runs in three stages. A guarded setup block comes first. The web view is then built in its
     * own guarded block, and the launch-intent routes and banner are handled last, outside any
     * try. An exception in the setup block skips the rest of that block, but initWebView still
     * runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            app.data.ActivityHelper.init(this);
            Utils.initializeApp();
            setContentView(R.layout.activity_home_package);
            ButterKnife.bind(HomePackageActivity.this);
            // API 21 and up get a left-to-right two-colour gradient behind the status bar; older
            // versions hide the gradient view.
            if (Build.VERSION.SDK_INT >= 21) {
                GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                        ContextCompat.getColor(this, R.color.home_status_color_1),
                        ContextCompat.getColor(this, R.color.home_status_color_2)});
                gradientDrawable2.setCornerRadius(0);
                setGradientBackground(this, statusBarGradientView, gradientDrawable2);
                ActivityHelper.setupActivity(this);
            } else {
                statusBarGradientView.setVisibility(View.GONE);
            }
            lifecycleManager = new SessionTracker(this);
            NotificationHelper.checkNotificationsEnabled(this);
            // Loads the stored metadata into the session; appVO taken from it decides whether a
            // status-app notification can open below.
            AppSession.getInstance().setMetaInfo(AppDatabase.getInstance().getMetaVO());
            AppVO appVO = AppSession.getInstance().getMetaVO().getApplicationVO();


            // Phones are locked to portrait; devices whose isTablet resource is true keep the
            // default orientation.
            if (!getResources().getBoolean(R.bool.isTablet))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Same notification dispatch as onNewIntent, applied to the launching intent.
            if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("notificationPage", false)) {
                if (getIntent().getExtras().getString("redirectTo", "").equals("openStatusApp")) {
                    if (appVO.isShowStatusApp())
                        Utils.openStatusApp(this, getIntent().getExtras(), false);
                    else
                        Toast.makeText(this, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
                } else if (getIntent().getExtras().getString("cid", "") != null && !getIntent().getExtras().getString("cid", "").equals("0")) {
                    handleNotificationIntent(getIntent());
                } else if (getIntent().getExtras().getString("cid", "") != null && getIntent().getExtras().getString("cid", "").equals("0")) {
                    if (getIntent().getExtras().getBoolean("is_action", false)) {
                        parseDataVO(getIntent().getExtras().getString("action_data", "").toString());
                    } else if (getIntent().getExtras().getBoolean("notificationPage", false) && !getIntent().getExtras().getString("hidden_payload", "").isEmpty()) {
                        parseDataVO(getIntent().getExtras().getString("hidden_payload").toString());
                    }
                }
            }
            ApiClient apiClient = new ApiClient(HomePackageActivity.this);
            // Two seconds after creation an action_offline local broadcast is sent; the delay does
            // not wait for the fetch calls that follow.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Utils.sendLocalBroadcast("action_offline", getApplicationContext(), null);
                }
            }, 2000);
            apiClient.fetchMeta(this, false);
            apiClient.fetchUpdates(this);
            apiClient.fetchKnowledgebase(this);

            // The receiver is only constructed here; registration waits until the end of onCreate,
            // after the web view has been built.
            actionReceiver = new ActionReceiver();
            Utils.startBackgroundWork(this);
            // For a fixed list of device brands, the auto-start prompt is requested once and the
            // handled flag stored, so later launches skip it. Brands outside the list fall through
            // the switch without storing the flag, so the check repeats on each creation.
            if (!AutoStartPreferences.isHandled(this)) {
                String manufacturer = Build.BRAND.toLowerCase();
                switch (manufacturer) {
                    case "xiaomi":
                    case "asus":
                    case "honor":
                    case "letv":
                    case "nokia":
                    case "oppo":
                    case "vivo":
                        AutoStartHelper.getInstance().requestAutoStart(this);
                        AutoStartPreferences.putBoolean(this, AutoStartPreferences.KEY_HANDLED, true);
                        break;
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "onCreate", "HomePackageActivity");
        }

        try {

            // Kept in its own try block so a failure in the setup above does not stop the web view
            // from being created.
            initWebView();

        } catch (Exception e) {
            Utils.logException(e, "onCreateInitUI", "HomePackageActivity");
        }

        // Launch-intent routes: a home-screen shortcut opens its micro app, the search flag runs
        // handleGoogleSearchIntent, and the universal-link flags either load the link in the web
        // view or open the linked content. The checks are independent, so more than one can fire
        // for the same intent.
        String action = getIntent().getAction();
        if (action != null && action.equals("shortcut_open_microapp")) {
            openMicroAppShortcut(getIntent());
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isFromGoogleSearch", false))
            handleGoogleSearchIntent(getIntent());
        //For Loading Universal Link in Webview
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("loadUniversalLinkInWebView", false))
            Utils.openUniversalLink(this, getIntent().getExtras().getString("universalLink", ""));
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("openContentFromUniversalLink", false))
            Utils.openContentFromUniversalLink(this, getIntent().getExtras().getString("openContentKeyFromUniversalLink", ""));

        // fromSplash is read from the fromSignIn extra.
        boolean fromSplash = getIntent().getBooleanExtra("fromSignIn", false);
        // A pending refresh is consumed by resetting the flag, and the banner opens with the url
        // extra and fromGrid. fromSignIn is added only when fromGrid is false.
        if (Utils.isRefreshing) {
            Utils.isRefreshing = false;
            Bundle bundle = new Bundle();
            if (getIntent().getBooleanExtra("fromGrid", false)) {
                bundle.putBoolean("fromGrid", getIntent().getBooleanExtra("fromGrid", false));
            } else {
                bundle.putBoolean("fromGrid", getIntent().getBooleanExtra("fromGrid", false));
                bundle.putBoolean("fromSignIn", getIntent().getBooleanExtra("fromSignIn", false));
            }
            bundle.putString("url", getIntent().getStringExtra("url"));
            showBannerFragment(bundle);
        } else {

            // Otherwise the metadata banner URL is shown only after sign-in with seamless data
            // allowed, and only when it is not empty, "NA" or "null" in any letter case. Example:
            // a bannerUrl of "NA" shows nothing.
            if (fromSplash && Utils.isSeamlessDataAllowed(this)) {
                final AppVO appVo = AppSession.getInstance().getMetaVO().getApplicationVO();
                final String bannerUrl = appVo != null ? appVo.getBannerUrl() : null;

                if (bannerUrl != null && !bannerUrl.equals("") && !bannerUrl.equalsIgnoreCase("NA") && !bannerUrl.equalsIgnoreCase("null")) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromGrid", false);
                    bundle.putString("url", bannerUrl);
                    showBannerFragment(bundle);

                }
            }
        }
        // Registered last, after initWebView, so broadcasts that fire events into the page find
        // cordovaWebView set.
        registerActionReceiver();
    }


    /**
     * An empty or missing query does nothing. Exactly one matching category opens that micro app
     * directly; zero or several matches open SearchAppsActivity with the query. Example: a query
     * matching three categories goes to the search screen.
     */
    public final void handleGoogleSearchIntent(Intent intent) {
        String query = intent.getExtras().getString("query", "");
        if (!query.isEmpty()) {
            ArrayList<CategoryVO> results = Utils.searchCategories(AppSession.getInstance().getMetaVO(), query);
            if (results.size() == 1) {
                CategoryVO category = results.get(0);
                Utils.openMicroApp(this, category);
            } else {
                Intent i = new Intent(this, SearchAppsActivity.class);
                i.putExtra("query", query);
                startActivity(i);
            }
        }
    }

    /**
     * Looks up the category whose id is the shortcut_app_id extra in the session metadata and
     * opens it. The action is checked again here, so callers can pass any intent.
     */
    public final void openMicroAppShortcut(Intent intent) {
        if (intent.getAction() != null && intent.getAction().equals("shortcut_open_microapp")) {
            String shortcutMicroId = intent.getStringExtra("shortcut_app_id");
            CategoryVO category = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), shortcutMicroId);
            Utils.openMicroApp(this, category);
        }
    }

    /**
     * Puts the session into inbox mode (no current cid, inbox open, search off). It then opens
     * ListActivity as the inbox with the notification extras copied, reusing an existing instance
     * and clearing activities above it. Inbox and notification counts and the launcher badge are
     * refreshed afterwards.
     */
    public final void handleNotificationIntent(Intent intent) {
        AppSession.getInstance().setCurrentCid("");
        AppSession.getInstance().setInboxOpen(true);
        AppSession.getInstance().setSearchActive(false);
        Intent iListActivity = new Intent(getApplicationContext(), ListActivity.class);
        iListActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        iListActivity.putExtra("isInbox", true);
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("notificationPage", false)) {
            Utils.copyNotificationExtras(this, iListActivity, intent.getExtras());
        }
        // With redirectTo "goToHome" the list is not opened; a non-empty hidden_payload is parsed
        // here instead.
        if (!intent.getExtras().getString("redirectTo", "").equals("goToHome")) {
            Utils.startActivityAndMaybeFinish(this, iListActivity, false);
        } else if (intent.getExtras().getBoolean("notificationPage", false) && !intent.getExtras().getString("hidden_payload", "").isEmpty()) {
            parseDataVO(intent.getExtras().getString("hidden_payload"));
        }
        // Dropping the flag keeps this intent from being dispatched as a notification again.
        intent.removeExtra("notificationPage");
        AppDatabase.getInstance().updateInboxCount();
        AppDatabase.getInstance().updateNotificationCount();

        NotificationHelper.clearAppIconBadge(this);
        try {
            if (intent.getExtras().getBoolean("notificationPage", false)) {
                AppSession.getInstance().setInboxOpen(true);
                String cid = intent.getExtras().getString("cid");
                if (cid != null && !cid.equals("") && !cid.isEmpty()) {
                    Intent iNoficationActivity = new Intent(this, NotificationActivity.class);
                    if (intent != null && intent.getExtras() != null) {
                        Utils.copyNotificationExtras(this, iNoficationActivity, intent.getExtras());
                        iNoficationActivity.putExtra("fromDownloads", intent.getExtras().getBoolean("fromDownloads", false));
                    }
                    startActivityForResult(iNoficationActivity, 2001);
                }
                AppDatabase.getInstance().resetNotificationState();
                intent.removeExtra("notificationPage");
            }
        } catch (Exception e) {
            Utils.logException(e, "onCreate", "ListActivity");
        }
    }

    /**
     * Sizes the status-bar view and builds a Cordova system web view engine with the app user
     * agent appended. The engine is wrapped in CordovaWebViewImpl, initialised with the plugin
     * entries and preferences read by Config.init, pointed at the bundled home page in assets and
     * attached to webviewLayout.
     */
    public final void initWebView() {


        int statusBarHeight = Utils.getStatusBarHeight(this);
        // A height of zero leaves the view at its layout height.
        if (statusBarHeight != 0)
            Utils.setStatusBarViewHeight(this, statusBarGradientView, statusBarHeight);
        applyBlackStatusBarTint();

        cordovaPreferences.set("AppendUserAgent", UserAgentHelper.getUserAgent(this));
        final String ENGINE_SYSTEM_WEBVIEW = SystemWebViewEngine.class.getCanonicalName();

        webViewEngine = CordovaWebViewImpl.createEngine(this, cordovaPreferences, ENGINE_SYSTEM_WEBVIEW);
        cordovaWebView = new CordovaWebViewImpl(webViewEngine);
        // Fixed id 100 gives the Cordova view a stable identifier, and match-parent params make it
        // fill webviewLayout.
        cordovaWebView.getView().setId(100);
        cordovaWebView.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Must run before getPluginEntries and getPreferences are read below.
        Config.init(this);

        if (!cordovaWebView.isInitialized()) {
            // The activity is passed as both the CordovaInterface and the page handler, so plugin
            // requests and page-load callbacks return to this class.
            cordovaWebView.init(this, Config.getPluginEntries(), Config.getPreferences(), this);
        }
        cordovaWebView.loadUrl("file:///android_asset/dhqhome/index.html");
        webviewLayout.addView(cordovaWebView.getView());
    }

    /**
     * Subscribes ActionReceiver to eight local actions. homescreen_not_refreshed and
     * action_lock_account are included, but ActionReceiver maps them to -1 and does nothing for
     * them. An exception during registration is caught and leaves the receiver unregistered.
     */
    private void registerActionReceiver() {
        try {

            IntentFilter filter = new IntentFilter();
            filter.setPriority(1);
            filter.addAction("finish_all_activities_close_app");
            filter.addAction("action_hit_knowledgebase_task_finished");
            filter.addAction("homescreen_not_refreshed");
            filter.addAction("action_lock_account");
            filter.addAction("action_app_meta_finished");
            filter.addAction("profileImageUpdate");
            filter.addAction("actioncouchdbhitcompleted");
            filter.addAction("actionmicroappinstallcompleted");
            Utils.registerLocalReceiver(this, filter, actionReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Maps each action to a code and acts on it. 0 fires the profile-update event, 1 finishes the
     * activity, 2 fires the knowledge-base event and fetches it again, and 3 fires the metadata
     * event. 4 schedules a sync through CloudantSyncWorker and 5 fires a micro-app-installed
     * event. -1 means no action.
     */
    public class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int actionPosition;
            try {
                String action = intent.getAction();

                // A null action throws in the string switch; the first catch logs it and returns.
                switch (action) {
                    case "finish_all_activities_close_app":
                        actionPosition = 1;
                        break;
                    case "action_hit_knowledgebase_task_finished":
                        actionPosition = 2;
                        break;
                    case "action_app_meta_finished":
                        actionPosition = 3;
                        break;
                    case "actioncouchdbhitcompleted":
                        actionPosition = 4;
                        break;
                    case "actionmicroappinstallcompleted":
                        actionPosition = 5;
                        break;
                    case "profileImageUpdate":
                        actionPosition = 0;
                        break;
                    default:
                        actionPosition = -1;
                        break;
                }
                // Event names are what page scripts listen for, so renaming one means the page
                // stops reacting to it.
                if (actionPosition == 0) {
                    cordovaWebView.loadUrl("javascript:cordova.fireDocumentEvent('dronahq.app.profileupdate','');");
                    return;
                }
                if (actionPosition == 1) {
                    finish();
                    return;
                }
            } catch (Exception e) {
                Utils.logException(e, "onReceive", "MyReceiver");
                return;
            }
            try {
                // Each remaining code is handled in its own try block and returns, so a failure
                // logs under its own tag without affecting others.
                if (actionPosition == 2) {
                    try {
                        if (cordovaWebView != null)
                            cordovaWebView.loadUrl("javascript:cordova.fireDocumentEvent('dronahq.app.kbupdate', '');");
                        ApiClient apiClient = new ApiClient(HomePackageActivity.this);
                        apiClient.fetchKnowledgebase(HomePackageActivity.this);
                    } catch (Exception e) {
                        Utils.logException(e, "MyReceiver->action_hit_knowledgebase_task_finished", "HomePackageActivity");
                    }
                    return;
                }
                if (actionPosition == 3) {
                    try {
                        if (cordovaWebView != null) {
                            cordovaWebView.loadUrl("javascript:cordova.fireDocumentEvent('dronahq.app.metaupdate', '');");
                        }
                    } catch (Exception e) {
                        Utils.logException(e, "MyReceiver->action_app_meta_finished", "HomePackageActivity");
                    }
                    return;
                }
                if (actionPosition == 4) {
                    try {
                        CloudantSyncWorker.scheduleSync(getApplicationContext(), null);
                    } catch (Exception e) {
                        Utils.logException(e, "recievecouchdbcompletedcall", "ActionButtonWebview");
                    }
                    return;
                }
                if (actionPosition == 5) {
                    try {
                        if (cordovaWebView != null) {
                            // The installed app id arrives nested: extras, then the bundle
                            // "bundle", then the string actionmicroappinstallcompletedcid. It is
                            // sent as a one-element JSON array, e.g. cid "42" becomes
                            // [{"app_id":"42"}]. A missing nested bundle throws and is logged.
                            Bundle bundle = intent.getExtras().getBundle("bundle");
                            String cid = bundle.getString("actionmicroappinstallcompletedcid");
                            JSONArray jsonArray = new JSONArray();
                            JSONObject jsonObjectInner = new JSONObject();
                            jsonObjectInner.put("app_id", cid);
                            jsonArray.put(jsonObjectInner);
                            Utils.fireDocumentEvent("dronahq.app.microAppInstalled", jsonArray.toString(), cordovaWebView);
                        }
                    } catch (Exception e) {
                        Utils.logException(e, "MyReceiver->ACTION_MICROAPP_INSTALL_COMPLETED", "HomePackageActivity");
                    }
                }
            } catch (Exception e) {
                Utils.logException(e, "onReceive", "MyReceiver");
            }
        }
    }

    /**
     * Shows homeFrame and adds a BannerFragment tagged Banner on top of the web view, on the back
     * stack so the next back press pops it; onBackPressed finds it by that tag. Each call adds
     * another fragment without removing earlier ones.
     */
    public void showBannerFragment(Bundle bundle) {

        homeFrame.setVisibility(View.VISIBLE);
        Fragment bannerFragment = new BannerFragment();
        bannerFragment.setArguments(bundle);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.homeFrame, bannerFragment, "Banner").addToBackStack(null).commit();

    }

    /**
     * Only hides the container and restarts the web view; the fragment itself is removed by the
     * back-stack pop in onBackPressed, which is why that method calls super first.
     */
    public void hideBannerFragment() {

        homeFrame.setVisibility(View.GONE);
        restartWebView(cordovaWebView);
    }

    /**
     * Sets the window fullscreen flag and, from API 16, system UI flags. It hides the action bar
     * and the gradient strip and records the state in statusBarHidden.
     */
    @Override
    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final View decorView = getWindow().getDecorView();

        // Hide the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Remember that you should never show the action bar if the
        // status bar is hidden, so hide that too if necessary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Each setSystemUiVisibility call replaces the whole flag set, so this combined call
            // is the one that stays: fullscreen, layout-fullscreen and layout-stable.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOptions);
        }

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        statusBarGradientView.setVisibility(View.GONE);
        statusBarHidden = true;
    }

    /**
     * Clears the window fullscreen flag and shows the gradient strip and the action bar.
     */
    @Override
    public void showStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        statusBarGradientView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        // Shows the system bars by removing all the flags
        // except for the ones that make the content appear under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Keeps layout-stable and layout-fullscreen, so content still lays out under the
            // status bar while it is visible.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        statusBarHidden = false;
    }

    /**
     * From API 21 it shows the status bar and reapplies the same two-colour home gradient that
     * onCreate sets; below 21 the gradient view is hidden. The black tint is applied in both
     * cases.
     */
    @Override
    public void resetStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable statusBarGradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                    ContextCompat.getColor(this, R.color.home_status_color_1),
                    ContextCompat.getColor(this, R.color.home_status_color_2)});
            statusBarGradient.setCornerRadius(0);
            showStatusBar();
            setGradientBackground(this, statusBarGradientView, statusBarGradient);
            ActivityHelper.setupActivity(this);
        } else {
            statusBarGradientView.setVisibility(View.GONE);
        }
        applyBlackStatusBarTint();
    }

    /**
     * Replaces the strip's background with a caller-supplied gradient; a null gradient or unbound
     * view leaves it unchanged.
     */
    @Override
    public void setStatusBarGradient(GradientDrawable gradient) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (statusBarGradientView != null && gradient != null) {
                statusBarGradientView.setBackground(gradient);
            }
        }
    }

    /**
     * Sets the global AppConfig.activityResultReceived flag for every result, including request
     * code 2001 from NotificationActivity. It then forwards the result to the stored plugin, if
     * any, and logs a plugin exception instead of rethrowing it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppConfig.activityResultReceived = true;
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultPlugin != null) {
            try {
                activityResultPlugin.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                Utils.logException(e, "onActivityResult", "HomePackageActivity");
            }
        }
    }

    /**
     * Passes the resolved black colour resource to Utils.setNavigationBarColor2; called from
     * initWebView and resetStatusBarColor.
     */
    public final void applyBlackStatusBarTint() {
        Utils.setNavigationBarColor2(this, ActivityHelper.resolveColor(this, R.color.color_black, false));
    }

}
