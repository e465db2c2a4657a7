package com.cysaro.dronalite.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import androidx.core.content.ContextCompat;
import app.notification.ActivityHelper;
import app.notification.PreferenceHelper;
import app.notification.UserAgentHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPageHandler;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the bug report page in a Cordova webview and acts as its Cordova host, handling plugin
 * activity results, the thread pool and the status bar styling. The page's data comes from the
 * intent extras set by launchBugReport.
 */
public class BugReportWebviewActivity extends AbstractAppPauseActivity implements CordovaInterface, CordovaPageHandler {

    public CordovaWebViewImpl webView; // the cordova webview
    public CordovaPreferences cordovaPreferences = new CordovaPreferences(); // the webview preferences
    public RelativeLayout webViewContainer; // Rel layout to which webview is added
    public CordovaPlugin activityResultPlugin = null; // activity result plugin
    public RelativeLayout statusBarGradientView; // View to apply gradient drawable as background for status bar
    /**
     * The cached pool creates threads on demand and reuses idle ones for plugin work.
     */
    public ExecutorService threadPool = Executors.newCachedThreadPool();
    public SharedPreferences pauseResumePrefs;

    /**
     * Method called to launch the activity with valid parameters
     * @param context android content context
     * @param type bug type
     * @param title bug title
     * @param desc bug description
     * @param imageData path of the bug image file, added only when not empty
     * @param sourceType bug source type
     * @param iconId icon id
     * @param pluginEvn plugin environment parameter
     * @param pluginVersion plugin version
     */
    public static void launchBugReport(Context context, String type, String title, String desc, String imageData, String sourceType, String iconId, String pluginEvn, String pluginVersion) {
        // No FLAG_ACTIVITY_NEW_TASK is added, so the context should be an Activity. Starting from
        // an application context can fail.
        Intent intent = new Intent(context, BugReportWebviewActivity.class);
        intent.putExtra("bug", type);
        intent.putExtra("TestTitle", title);
        intent.putExtra("TestDesc", desc);
        // imageData must not be null. An empty string leaves out "filePath", so getImageDataUri
        // returns null and the json carries no "imageData" key.
        if (imageData.length() > 0)
            intent.putExtra("filePath", imageData);
        intent.putExtra("source_type", sourceType);
        intent.putExtra("icon_id", iconId);
        intent.putExtra("plugin_evn", pluginEvn);
        intent.putExtra("plugin_version", pluginVersion);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bug_report_webview);  // set the content view from the resource
        statusBarGradientView = (RelativeLayout) findViewById(R.id.status_bar_gradient_view); // get ref for the gradient view

        // A height of 0 leaves the gradient view at its layout size.
        int statusBarHeight = Utils.getStatusBarHeight(this);
        if(statusBarHeight!=0){
            Utils.setStatusBarViewHeight(this, statusBarGradientView, statusBarHeight);
        }

        // if sdk is lollipop and above set gradient to view
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                    ContextCompat.getColor(this, R.color.home_status_color_1),
                    ContextCompat.getColor(this, R.color.home_status_color_2)});
            // A radius of 0 keeps the corners square, so the gradient reaches the edges of the
            // bar.
            gradientDrawable.setCornerRadius(0f);

            setGradientBackground(this, statusBarGradientView, gradientDrawable); // apply the gradient drawable as the background of the view
            ActivityHelper.setupActivity(this); // set the status bar color and other params
        } else
            statusBarGradientView.setVisibility(View.GONE); // hide the view

        // The value comes from resources, so it depends on the device's resource qualifiers.
        // Tablets may rotate freely.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        // if not a tablet set the orientation as portrait
        if (!isTablet)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        webViewContainer = (RelativeLayout) findViewById(R.id.webviewLayout); // get ref to webview layout
        // This is set before the engine is created from these same preferences.
        cordovaPreferences.set("AppendUserAgent", UserAgentHelper.getUserAgent(this)); // append user agent

        String webViewEngineClass = SystemWebViewEngine.class.getCanonicalName();
        CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(this, cordovaPreferences, webViewEngineClass);
        webView = new CordovaWebViewImpl(engine); // create new instance with the engine
        // This fixed id must stay unique among the ids in activity_bug_report_webview.
        webView.getView().setId(100); // set id


        webView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        )); // change layout params of webview


        // Must run before Config.getPluginEntries and Config.getPreferences are read below.
        Config.init(this); // init cordova config

        // init the webview if not done
        if (!webView.isInitialized()) {
            webView.init(this, Config.getPluginEntries(), Config.getPreferences(), this);
        }

        webView.loadUrl("file:///android_asset/bugscreen/index.html");
        webViewContainer.addView(webView.getView()); // add the webview to the layout
    }

    // reads the file passed in the intent and returns it as a base64 png data uri
    public String getImageDataUri() {
        if(getIntent() != null && getIntent().hasExtra("filePath")){
            // The prefix always says png, whatever the file holds. Base64.DEFAULT also inserts
            // line breaks; 3 input bytes give 4 output characters.
            String images = "data:image/png;base64," +
                        Base64.encodeToString(PreferenceHelper.readFileBytes(getIntent().getStringExtra("filePath")), Base64.DEFAULT);
            return images;
        }
        return null;
    }

    // builds the bug report data from the intent extras as a json string
    public String getBugReportJson() {
        JSONObject result = new JSONObject();
        if (getIntent() != null) {
            Intent dataIntent = getIntent();
            try {
                result.put("type", dataIntent.getStringExtra("bug"));
                result.put("title", dataIntent.getStringExtra("TestTitle"));
                result.put("description", dataIntent.getStringExtra("TestDesc"));
                // org.json drops a key whose value is null, so with no image the "imageData" key
                // is absent rather than null.
                result.put("imageData", getImageDataUri());
                result.put("source_type", dataIntent.getStringExtra("source_type"));
                result.put("icon_id", dataIntent.getStringExtra("icon_id"));
                result.put("plugin_evn", dataIntent.getStringExtra("plugin_evn"));
                result.put("plugin_version", dataIntent.getStringExtra("plugin_version"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Never returns null. With no intent this gives "{}".
        return result.toString();
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Only one plugin is remembered. A later call replaces it, and onActivityResult forwards
        // every result to it.
        this.activityResultPlugin = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultPlugin = plugin;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (this.activityResultPlugin != null)
            this.activityResultPlugin.onActivityResult(requestCode, resultCode, intent);
    }

    // add the status bar again
    @Override
    public void showStatusBar() {
        /* Removing the possible fullscreen flag. */
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        /* Show the status bar gradient view again. */
        statusBarGradientView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        if (getActionBar() != null)
            getActionBar().show(); // get the action bar if available and show it
        isPendingRestart = false;
    }

    // remove the status bar
    @Override
    public void hideStatusBar() {
        /*Setting the "Fullscreen" flag. */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        if (getActionBar() != null)
            getActionBar().hide();

        /* And hiding the status bar gradient view. */
        statusBarGradientView.setVisibility(View.GONE);

        // hideStatusBar sets this to true and showStatusBar sets it back to false, so each call
        // reverses the other.
        isPendingRestart = true;
    }

    // view to set the status bar gradient
    @Override
    public void setStatusBarGradient(GradientDrawable gradient) {
        // A null gradient or a missing view leaves the current background unchanged. setBackground
        // needs API 16.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (statusBarGradientView != null && gradient != null) {
                statusBarGradientView.setBackground(gradient);
            }
        }
    }

    // revert all changes done to update the status bar visibility
    @Override
    public void resetStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                    ContextCompat.getColor(this, R.color.home_status_color_1),
                    ContextCompat.getColor(this, R.color.home_status_color_2)});
            gradientDrawable.setCornerRadius(0f);

            // This runs first so the fullscreen flag is cleared and the view is visible again
            // before the gradient is applied.
            showStatusBar();
            setGradientBackground(this, statusBarGradientView, gradientDrawable); // add the existing statusbar gradient
            ActivityHelper.setupActivity(this); // set the status bar color and other params
        } else
            statusBarGradientView.setVisibility(View.GONE);
    }

    // thread pool to manage thread
    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void onResume() {
        super.onResume();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Activity.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
        // The shared preferences are fetched again on every resume before the resume is reported.
        webView.handleResume(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.reportTimeSpentOnScreenSleep(this);
        // Passing false does not keep the page running, so it is paused while the activity is in
        // the background.
        webView.handlePause(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // webView stays null if onCreate ended before it was assigned.
        if (webView != null)
            webView.handleDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        webView.handleStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        webView.handleStart();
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
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {

    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {

    }

    @Override
    public void onPageLoadStarted(String url) {

    }

    @Override
    public void onPageLoadFinished(String url) {

    }

    @Override
    public void onPageLoadError(String url, int errorCode) {

    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }
}
