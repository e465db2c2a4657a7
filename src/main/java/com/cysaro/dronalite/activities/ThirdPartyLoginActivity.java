/*
 * Hosts a Cordova web view that loads a third-party sign-in page, taking its URL, callback URL and
 * channel name from intent extras, and switches to a retry panel when the network is unavailable
 * or the page fails to load. onCreate calls init to build the layout, engine and receiver, then
 * calls loadPage; the retry button later calls loadPage again through reloadPage. As the
 * CordovaInterface and page handler, the activity receives page-load callbacks that toggle the
 * progress, web view and error containers. It also keeps one pendingPlugin, and later activity
 * results and permission results are forwarded to it. Lifecycle methods pass pause, resume, new
 * intent and destroy on to the web view and the SessionTracker.
 */
package com.cysaro.dronalite.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import dhq__.config.AppConfig;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.SessionTracker;
import app.notification.UserAgentHelper;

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

/**
 * Acts as its own click listener, Cordova host and page handler, so the web view and plugins call
 * straight back into this instance.
 */
public class ThirdPartyLoginActivity extends AbstractAppPauseActivity implements View.OnClickListener, CordovaInterface,
        CordovaPageHandler {
    /**
     * Static, so the value is shared by every instance; loadPage overwrites it only when the extra
     * is present, otherwise the last value stays.
     */
    public static String channelName = "";
    public Typeface typeface;

    public RelativeLayout closeSectionView;
    public TextView titleView;
    public RelativeLayout progressBar;
    public LocalBroadcastReceiver receiver;
    public String loginUrl = "";
    public String callbackUrl = "";
    public CordovaWebView webView;
    /**
     * Starts true; startActivityForResult sets it to false when given a plugin, and no shown code
     * sets it back.
     */
    public boolean pluginResultPending = true;
    @BindView(R.id.status_bar_gradient_view) public RelativeLayout statusBarGradientView;
    /**
     * Set by showNoConnection and cleared by showWebView; onPageLoadFinished reads it to decide
     * whether to reveal webViewHolder.
     */
    public boolean connectionError = false;
    public @BindView(R.id.rv_webViewHolder) RelativeLayout webViewHolder;
    public SessionTracker lifecycleHelper;
    public @BindView(R.id.topBar) RelativeLayout signInHeaderView;
    public @BindView(R.id.top_bar_seperator) View topBarSeperator;
    /**
     * Holds only the most recent plugin passed to requestPermission(s), setActivityResultCallback
     * or startActivityForResult; a later call replaces an earlier one.
     */
    public CordovaPlugin pendingPlugin;
    public MaterialDialog.Builder permissionDialogBuilder;
    /**
     * init sets AppendUserAgent here before creating the engine, so the engine is built with that
     * preference.
     */
    public CordovaPreferences cordovaPreferences = new CordovaPreferences();
    public MaterialDialog permissionDialog;
    @BindView(R.id.ll_no_connection) public LinearLayout ll_no_connection;
    @BindView(R.id.tv_error_message) public TextView tv_error_message;
    @BindView(R.id.tv_retry) public TextView tv_retry;
    /**
     * Cached pool handed to plugins through getThreadPool.
     */
    public ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Listens for the app-wide close broadcast and the cookie-clearing broadcast; failures are
     * logged and never propagate.
     */
    public class LocalBroadcastReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("finish_all_activities_close_app")) {
                    // onBackPressed sends this broadcast when AppConfig.closeAppOnBack is set, so
                    // this activity finishes along with the others that listen for it.
                    ThirdPartyLoginActivity.this.finish();
                } else if (action.equals("clear_cookies")) {
                    Utils.logMessage("e", "ActionWebviewButton", "Clear Cookies methos was called");
                }
            } catch (Exception e) {
                Utils.logException(e, "onReceive", "MyReceiver");
            }
        }
    }

    @Override
    public void resetStatusBarColor() {

    }

    /**
     * Uses this.receiver, so it must run after init has created the receiver; onResume calls it.
     */
    private void registerLocalReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1);
            intentFilter.addAction("finish_all_activities_close_app");
            intentFilter.addAction("clear_cookies");
            Utils.registerLocalReceiver(this, intentFilter, this.receiver);
        } catch (Exception e) {
            Utils.logException(e, "registerLocalBroadCastManager", "ThirdPartyLoginActivity");
        }
    }

    /**
     * Order matters: setContentView must come before ButterKnife.bind, which looks the views up in
     * that layout, and Config.init must run before webView.init, which reads the plugin entries
     * and preferences from Config.
     */
    public final void init() {
        setContentView(R.layout.signup_using_third_party);
        ButterKnife.bind(this);

        // Context.getDrawable(int) exists from Lollipop on; older devices hide the gradient strip
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable statusBarGradientDrawable = (GradientDrawable) getDrawable(R.drawable.splash_gradient);
            setGradientBackground(this, statusBarGradientView, statusBarGradientDrawable);
        } else {
            statusBarGradientView.setVisibility(View.GONE);
        }
        this.lifecycleHelper = new SessionTracker(this);
        signInHeaderView.setVisibility(View.GONE);
        topBarSeperator.setVisibility(View.GONE);
        this.cordovaPreferences.set("AppendUserAgent", UserAgentHelper.getUserAgent(this));
        String embeddedWebViewClassName = SystemWebViewEngine.class.getCanonicalName();
        CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(this, this.cordovaPreferences,
                embeddedWebViewClassName);
        this.webView = new CordovaWebViewImpl(engine);
        this.titleView = findViewById(R.id.title);
        this.closeSectionView = findViewById(R.id.closeSection);
        this.progressBar = findViewById(R.id.thirdparty_progress_bar);
        this.receiver = new LocalBroadcastReceiver();
        this.closeSectionView.setOnClickListener(this);
        this.webView.getView().setId(100);
        this.webView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        Config.init(this);
        // The guard keeps the engine from being initialised a second time.
        if (!this.webView.isInitialized()) {
            this.webView.init(this, Config.getPluginEntries(), Config.getPreferences(), this);
        }
        this.webViewHolder.addView(this.webView.getView());
        // The close section starts hidden, so onClick's close branch fires only if something shows
        // it again.
        this.closeSectionView.setVisibility(View.GONE);
        typeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        this.titleView.setTypeface(typeface);
        tv_retry.setBackgroundResource(R.drawable.button_pressed);
    }


    /**
     * Passes the result to the plugin that started the activity, if any; with no pending plugin
     * only the superclass handles it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        CordovaPlugin callback = this.pendingPlugin;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
    }


    /**
     * With closeAppOnBack set, the broadcast also reaches this activity's receiver; otherwise a
     * slide-out transition is set, and super finishes the activity in both cases.
     */
    public void onBackPressed() {

        if (AppConfig.closeAppOnBack) {
            Utils.sendLocalBroadcast("finish_all_activities_close_app", this, null);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
        super.onBackPressed();
    }


    public void onClick(View v) {
        if (v.getId() == R.id.closeSection) {
            finish();
        }
    }


    /**
     * Phones are locked to portrait. Any exception in the setup block is reported with code 9083
     * and the device id, and the storage permission check still runs afterwards.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage permission is only asked for when the user was not just logged out
        boolean needsStoragePermission = true;
        try {
            boolean isTablet = getResources().getBoolean(R.bool.isTablet);
            if (!isTablet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            CookieSyncManager.createInstance(getApplicationContext());
            ThirdPartyLoginActivity.this.init();
            ActivityHelper.setupActivity(this);

            // Builds a non-cancelable dialog whose only button finishes the activity.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(ThirdPartyLoginActivity.this);
            builder.title(R.string.permission_required);
            builder.content(R.string.phone_state_permission_content);
            builder.cancelable(false);
            builder.positiveText(R.string.ok);

            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    finish();
                }
            });

            loadPage();

            // Retry hides both the panel and the web view and shows the progress bar. It then
            // posts the reload 10 ms later on the main thread, so these visibility changes take
            // effect before loadPage runs.
            tv_retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ll_no_connection.setVisibility(View.GONE);
                    webViewHolder.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloadPage(ThirdPartyLoginActivity.this);
                        }
                    }, 10);
                }
            });
            if (getIntent().getBooleanExtra("logout_user_key", false)) {
                String title = getResources().getString(R.string.logout);
                String msg = getResources().getString(R.string.logout_message);
                DronaLoginActivity.showLogoutDialog(title, msg, this);
                needsStoragePermission = false;
            }
        } catch (Exception ex) {
            String exceptionMsg = ex.toString();
            Utils.reportError(9083, "Error in " + "ThirdPartyLoginActivity :" + exceptionMsg, AppSession.getInstance().getDeviceId(this), this, ex);
        }
        // Runtime permission requests exist only from Marshmallow on; on older versions the
        // permission is granted at install.
        if (Utils.getSdkVersion() >= Build.VERSION_CODES.M) {
            if (needsStoragePermission) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1999 is the case matched in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1999);
                }
            }
        }
    }

    /**
     * Static entry point used by the retry runnable to call loadPage on the given activity.
     */
    public static void reloadPage(ThirdPartyLoginActivity changesignActivity) {
        changesignActivity.loadPage();
    }

    /**
     * Unregisters the receiver and clears the web view's history and cache before the engine is
     * destroyed, then releases the session tracker created in init.
     */
    public void onDestroy() {
        super.onDestroy();
        Utils.unregisterLocalReceiver(this, this.receiver);
        if (this.webView != null) {
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.handleDestroy();
        }
        lifecycleHelper.release();
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (this.webView != null) {
            this.webView.onNewIntent(intent);
        }
    }


    /**
     * Mirrors onResume: stops cookie syncing and pauses the engine and the session tracker.
     */
    public void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
        this.webView.handlePause(false);
        this.lifecycleHelper.pause();
    }


    /**
     * The pending plugin sees the result first; a plugin exception is logged and does not stop the
     * handling below.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            CordovaPlugin callback = this.pendingPlugin;
            if (callback != null) {
                Utils.logMessage("d", "ActionButton", "We have a callback to send this result to");
                callback.onRequestPermissionResult(requestCode, permissions, grantResults);
            }
        } catch (Exception e) {
            Utils.logException(e, "onRequestPermissionsResult", "ActionButtonWebview");
        }
        String permission;
        switch (requestCode) {
            case 1999:
                // For request 1999, a CALL_PHONE entry counts as denied when its grant result is
                // not granted or when grantResults is empty, as with a cancelled request; the
                // dialog is shown only if permissionDialogBuilder has been set.
                for (int permissionIndex = 0; permissionIndex < permissions.length; permissionIndex++) {
                    permission = permissions[permissionIndex];
                    if (permission.equals(Manifest.permission.CALL_PHONE)
                            && (grantResults.length <= 0 || grantResults[permissionIndex] != PackageManager.PERMISSION_GRANTED)) {
                        if (permissionDialogBuilder != null) {
                            permissionDialog = permissionDialogBuilder.build();
                            permissionDialog.show();
                        }
                    }
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Registers the receiver on every resume, once; onDestroy unregisters it.
     */
    public void onResume() {
        super.onResume();
        // Unregistering first means repeated resumes leave exactly one registration.
        Utils.unregisterLocalReceiver(this, this.receiver);
        registerLocalReceiver();
        CookieSyncManager.getInstance().startSync();
        this.webView.handleResume(true);
        this.lifecycleHelper.resume();
    }

    /**
     * Only host-lookup, timeout and connect errors switch to the no-connection panel; any other
     * error code leaves the view as it is.
     */
    public void onPageLoadError(String url, int errorCode) {
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_TIMEOUT
                || errorCode == WebViewClient.ERROR_CONNECT) {
            tv_error_message.setText(getString(R.string.no_internet_connectivity));
            showNoConnection();
        }
    }

    @Override
    public void onPageLoadStarted(String url) {
        setTitle(getResources().getString(R.string.signInText));
    }


    /**
     * Called after a page finishes, whether or not it loaded successfully.
     */
    public void onPageLoadFinished(String url) {


        try {

            // Keeps the holder hidden when showNoConnection has run for this load, so the error
            // panel stays in front.
            if (connectionError) {
                webViewHolder.setVisibility(View.GONE);
            } else {
                webViewHolder.setVisibility(View.VISIBLE);
            }
            // These three scripts turn off text selection and the long-press callout, then clear
            // any selection already made.
            this.webView.sendJavascript("document.documentElement.style.webkitUserSelect='none';");
            this.webView.sendJavascript("document.documentElement.style.webkitTouchCallout='none';");
            this.webView.sendJavascript("window.getSelection().removeAllRanges();");
            this.progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            // A failure here is reported to listeners as an unsuccessful sign-up instead of being
            // thrown.
            Utils.sendLocalBroadcast("action_signup_unsuccessfull", this, null);
        }
    }


    /**
     * Returns null for every message id, so no Cordova message is consumed here.
     */
    public Object onMessage(String id, Object data) {
        return null;
    }


    /**
     * Remembers the plugin so that onRequestPermissionsResult can pass it the outcome for this
     * request code.
     */
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        Utils.logMessage("e", "ThirdPartyLoginActivity", "Request Permission");
        this.pendingPlugin = plugin;
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }


    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
        Utils.logMessage("e", "ActionButton", "Request Permission");
        this.pendingPlugin = plugin;
        ActivityCompat.requestPermissions(this, permissions, requestCode);
    }


    /**
     * Below Marshmallow this always returns true, because permissions are granted at install.
     */
    public boolean hasPermission(String permission) {
        if (Utils.getSdkVersion() >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.pendingPlugin = plugin;
    }


    /**
     * A null command clears pendingPlugin, so the result then goes only to the superclass.
     */
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        this.pendingPlugin = command;
        if (command != null) {
            this.pluginResultPending = false;
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Combines the window fullscreen flag with the decor view flags, which exist from API 16. It
     * hides the action bar and gradient strip and sets isPendingRestart, which showStatusBar
     * resets.
     */
    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 16) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        this.statusBarGradientView.setVisibility(View.GONE);
        isPendingRestart = true;
    }


    /**
     * A null gradient is ignored; View.setBackground needs API 16.
     */
    public void setStatusBarGradient(GradientDrawable gradient) {
        if (Build.VERSION.SDK_INT >= 16 && gradient != null) {
            this.statusBarGradientView.setBackground(gradient);
        }
    }


    /**
     * Undoes hideStatusBar: it clears the fullscreen flag, shows the gradient strip and action
     * bar, and keeps a stable layout through the decor view flags.
     */
    public void showStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.statusBarGradientView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(realDisplayMetrics);
            getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);

        }
        if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        isPendingRestart = false;
    }

    /**
     * Clears the error flag so that the next onPageLoadFinished reveals the holder.
     */
    public final void showWebView() {
        connectionError = false;
        ll_no_connection.setVisibility(View.GONE);
        webViewHolder.setVisibility(View.VISIBLE);
    }

    /**
     * Clears history and cache before loading, so earlier pages are not reachable through web
     * history. The holder stays hidden until onPageLoadFinished shows it. A failure while clearing
     * is only logged, and the load still proceeds.
     */
    public final void loadUrlIntoWebView(String url, String callback) {
        try {
            try {
                if (webView != null) {
                    webView.clearHistory();
                    this.webView.clearCache(true);
                    if (Build.VERSION.SDK_INT >= 16) {
                        webView.getView().setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                    }
                }
            } catch (Exception e) {
                Utils.logException(e, "onStop", "ThirdPartyLoginActivity");
            }
            if (webView != null) {
                webViewHolder.setVisibility(View.GONE);
                webView.loadUrlIntoView(url, false);
            }

        } catch (Exception e) {
            String exceptionMsg = e.toString();
            // A failure to load is reported with the same code 9083 that onCreate uses.
            Utils.reportError(9083, "Error in loginUsingGoogleAccount " + "ThirdPartyLoginActivity :" + exceptionMsg, AppSession.getInstance().getDeviceId(this), this, e);
        }
    }

    /**
     * Without seamless data access this goes straight to the error panel. With extras present, the
     * page loads only when signupusing matches "webview" ignoring case; for example "WebView"
     * loads, but any other value just shows an empty holder. With no extras, the activity switches
     * to the no-display theme.
     */
    public final void loadPage() {
        if (Utils.isSeamlessDataAllowed(ThirdPartyLoginActivity.this)) {
            if (getIntent().hasExtra("channel_name") && getIntent().getExtras().getString("channel_name") != null) {
                channelName = getIntent().getExtras().getString("channel_name");
            }
            if (getIntent().getExtras() != null) {
                showWebView();
                if (getIntent().getExtras().getString("signupusing").equalsIgnoreCase("webview")) {
                    loginUrl = getIntent().getExtras().getString("third_party_login_url");
                    callbackUrl = getIntent().getExtras().getString("third_party_callback_url");
                    loadUrlIntoWebView(loginUrl, callbackUrl);
                }
            } else {
                setTheme(android.R.style.Theme_NoDisplay);
            }
        } else {
            showNoConnection();
        }
    }

    /**
     * Sets the flag before hiding the views, so a later onPageLoadFinished keeps the holder
     * hidden.
     */
    public final void showNoConnection() {
        connectionError = true;
        progressBar.setVisibility(View.GONE);
        webViewHolder.setVisibility(View.GONE);
        ll_no_connection.setVisibility(View.VISIBLE);
    }


    /**
     * Returns this activity, which hosts the Cordova engine.
     */
    public Activity getActivity() {
        return this;
    }


    public Context getContext() {
        return this;
    }


    /**
     * Returns the single pool created with this instance, so all plugins share it.
     */
    public ExecutorService getThreadPool() {
        return this.threadPool;
    }
}
