/*
 * Hosts a Cordova webview that runs one micro app, either from a remote URL or from a zip package
 * stored on the device and extracted locally. onCreate binds the views, builds the webview, reads
 * the intent into category, categoryId and screenType, then branches on screenType; most branches
 * reach setupEnvironments or startMicroApp2, which picks the environment and either downloads the
 * package, unzips it or opens an extracted index.html. Download callbacks and local broadcasts
 * feed unzipPackageAndNotify2, which checks the checksum, updates the meta flags and starts
 * UnzipTask; UnzipTask runs zipAndExtract and then loadWebPage. The static
 * Utils.currentCategoryKey and Utils.currentEnv set here are compared against incoming download
 * ids, so they must stay in step with categoryId and currentEnv. The activity also acts as the
 * CordovaInterface, routing activity and permission results to the plugin that asked for them.
 */
package com.cysaro.dronalite.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.cloudant.CloudantSyncWorker;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppNotificationVO;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import org.cryptonode.jncryptor.AES256JNCryptor;

import dhq__.config.AppConfig;
import app.data.AppDatabase;
import dhq__.listeners.DownloadListener;
import app.image.ImageLoader;
import app.net.ApiClient;
import app.net.LifecycleTracker;
import dhq__.helpers.FetchRequestFactory;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import dhq__.helpers.LaunchHelper;
import app.notification.PreferenceHelper;
import app.notification.SessionTracker;
import app.notification.UserAgentHelper;
import app.resume.ResumeStateStore;
import app.tracking.TimeTracker;
import app.ui.dialog.HeightAnimation;
import sheets.WhatsNewSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to create a page with webview
 */
public class ActionButtonWebview extends AbstractAppPauseActivity implements View.OnClickListener, DownloadListener, CordovaInterface, CordovaPageHandler {
    /**
     * Log tag passed to Utils.logException by checkForDisableScreenshot.
     */
    public static final String TAG = ActionButtonWebview.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this screen; readIntentExtras sets it from the
     * "notid" extra or resets it to empty, and loadWebPage appends notification parameters to the
     * URL only while it is non-empty.
     */
    public static String notificationId = "";
    /**
     * activeCategoryId scopes the static notification helpers below to the category on screen;
     * lastCategoryId is set in startMicroApp2 and cleared again in onStop.
     */
    public static String activeCategoryId = "", lastCategoryId = "";
    /**
     * Set in startMicroApp2 to the id of the environment details, falling back to categoryId when
     * that id is empty.
     */
    public static String lastResolvedCategoryId = "";
    /**
     * Clipboard text captured in onPause while copying is disabled; the clipboard listener added
     * in onResume puts this text back whenever the page changes the clipboard.
     */
    public String copiedClipText = "";
    /**
     * Wall-clock milliseconds taken in onStart and passed to the content fetch request built in
     * stopActionTimer.
     */
    public long startTime = 0;
    /**
     * Returned by getThreadPool to Cordova plugins; a cached pool creates threads on demand and
     * reuses idle ones.
     */
    public final ExecutorService threadPool = Executors.newCachedThreadPool();
    /**
     * True for two seconds after a back press; onBackPressed only leaves the screen when a press
     * arrives inside that window.
     */
    public boolean backPressedOnce = false;
    /**
     * Created in initViews. onStart, onStop and the page callbacks call it directly, so initViews
     * must have run before them, which onCreate does.
     */
    public CordovaWebViewImpl webView;
    public RelativeLayout webviewLayout, backSection, skipLayout, aboutThisAppLayout;
    public ImageView rotateDeviceImage, homeImage;
    public TextView statusInfo, topbarProgressPercentage, categoryNameText, aboutThisAppButton, notifyDownloadText, skipDownloadButton, reinstallButton;
    public Typeface lightTypeface, regularTypeface;
    public LifecycleTracker actionTimer;
    /**
     * screenType comes from the "actionbuttonscreentype" extra (default 0) and selects the startup
     * branch in onCreate; pageProgress is the simulated load progress advanced by
     * progressRunnable.
     */
    public int screenType, pageProgress = 0;
    /**
     * tncRequired keeps the splash hidden in hideDownloadUi and UnzipTask; is_opening_content
     * switches stopActionTimer to a content fetch; onResume finishes the screen only when
     * finishOnResume is set and firstResumePending is already false.
     */
    public boolean tncRequired, is_opening_content, finishOnResume, firstResumePending;
    /**
     * Created in onCreate, registered again on every onResume through registerLocalReceiver, and
     * unregistered in onDestroy.
     */
    public ActionEventReceiver actionReceiver;
    /**
     * currentUrl is the designation of the chosen environment: the package download URL in local
     * view mode, or the page to load otherwise. With a folder category, categoryId is replaced by
     * the resolved category id and parentCategoryId keeps the id from the intent.
     */
    public String currentUrl = "", categoryId = "", parentCategoryId = "", folderCategoryId = "";
    public CategoryVO category = new CategoryVO();
    public SharedPreferences pauseResumePrefs;
    /**
     * Guard that lets the body of unzipPackageAndNotify2 run once; it is cleared in onCreate and
     * by the reinstall button.
     */
    public boolean unzipInProgress;
    /**
     * Set by onPageLoadFinished; progressRunnable then steps by 10 instead of 5 and stops on its
     * next run.
     */
    public Boolean isPageFinished = Boolean.FALSE;
    /**
     * Set when the screen was opened from a local zip notification; back and close then go to
     * HomePackageActivity instead of just finishing.
     */
    public Boolean closeToHomeRequested = Boolean.FALSE;
    public Handler progressHandler;
    public Runnable progressRunnable;
    public AppVO appVO;
    /**
     * Filled by unzipPackageAndNotify2 with the top-level category whose id equals
     * parentCategoryId; it keeps its value between calls.
     */
    public CategoryVO parentCategory = null;
    /**
     * From the "isLocalView" extra; true sends startMicroApp2 down the package download and unzip
     * path, false loads currentUrl straight into the webview.
     */
    public boolean localViewMode = false;
    public ClipboardManager clipboardManager;
    public ClipboardManager.OnPrimaryClipChangedListener clipChangeListener;
    /**
     * Plugin that receives the next onActivityResult and any permission result other than request
     * code 2004; replaced by each startActivityForResult, setActivityResultCallback and
     * requestPermission call.
     */
    public CordovaPlugin activePlugin = null;
    public boolean resultHandled = true;
    public DataVO contentData = new DataVO();
    /**
     * Set by the back key and the back section; stopActionTimer then reports time spent instead of
     * sending the content fetch request.
     */
    public boolean backPressed = false;
    public Context context;
    /**
     * When an unzip finishes while another activity is on top, UnzipTask stores the page here and
     * onResume loads it and clears the flag.
     */
    public boolean pendingReload = false;
    public String pendingUrl;
    public SessionTracker pauseResumeHelper;
    public CordovaPreferences cordovaPrefs = new CordovaPreferences();
    /**
     * Environment suffix: "" for production, "_beta" or "_dev", as set by the selection handlers
     * and read by getZipPackageChecksum.
     */
    public String currentEnv = "";
    /**
     * Details of the selected environment; stays null when the category has no environment list,
     * so the no-environment path passes null to startMicroApp2.
     */
    public CategoryVO currentDetails = null;

    /**
     * multiEnvMode is true while the environment choice is on screen and blocks the
     * Action_Start_Unzip_Package broadcast; initialDownloadFlag, from the "initialDownload" extra,
     * enables the staged progress texts at 40, 70 and 90 percent.
     */
    public boolean multiEnvMode = false, initialDownloadFlag = false;
    /**
     * Set through setResumeState; when the flag is true, onResume saves storedValue under the
     * current category key.
     */
    public boolean resumeTrackingPending = false;
    public int storedValue;
    /**
     * Environment passed to the last startMicroApp2 call; the update checker uses it to build the
     * extracted package path.
     */
    public String envName = "";
    /**
     * updateDialogShown survives recreation through the saved instance state; envSelectionShown
     * makes the update checker skip its test while the user is choosing an environment.
     */
    public boolean updateDialogShown = false, envSelectionShown = false;

    /**
     * These fields are filled by ButterKnife.bind in onCreate, which runs before initViews and the
     * other setup code that uses them.
     */
    @BindView(R.id.app_icon)
    public ImageView appIcon;
    @BindView(R.id.app_splash_section)
    public RelativeLayout appSplashSection;
    @BindView(R.id.bottomBarButtonContainer)
    public LinearLayout bottomBarButtonContainer;
    @BindView(R.id.btnNext)
    public ImageButton btnNext;
    @BindView(R.id.btnPrevious)
    public ImageButton btnPrevious;
    @BindView(R.id.categoryImage)
    public ImageView categoryImage;
    @BindView(R.id.doNotCloseAppTV)
    public TextView doNotCloseAppTexr;
    @BindView(R.id.img_decoration_splash_1)
    public ImageView img_decoration_splash_1;
    @BindView(R.id.ll_id_beta_env)
    public LinearLayout llBetaEnv;
    @BindView(R.id.ll_id_dev_env)
    public LinearLayout llDevEnv;
    @BindView(R.id.ll_id_prod_env)
    public LinearLayout llProdEnv;
    @BindView(R.id.pb_download)
    public ProgressBar pbDownload;
    @BindView(R.id.progressBarSupport)
    public ProgressBar progressBarSupport;
    @BindView(R.id.progress)
    public ProgressBar progressbarwebview;
    @BindView(R.id.rotate_device_layout)
    public LinearLayout rotateDeviceLayout;
    @BindView(R.id.runAppTV)
    public TextView runAppTV;
    @BindView(R.id.status_bar_gradient_view)
    public RelativeLayout statusBarGradientView;
    @BindView(R.id.tv_id_beta_text)
    public TextView tvBetaText;
    @BindView(R.id.tv_id_beta_version)
    public TextView tvBetaVersion;
    @BindView(R.id.tv_id_dev_text)
    public TextView tvDevText;
    @BindView(R.id.tv_id_dev_version)
    public TextView tvDevVersion;
    @BindView(R.id.downloading_text)
    public TextView tvDownloadingText;
    @BindView(R.id.tv_id_less_time)
    public TextView tvLessTimeDuringOptInstall;
    @BindView(R.id.tv_id_prod_text)
    public TextView tvProdText;
    @BindView(R.id.tv_id_prod_version)
    public TextView tvProdVersion;
    @BindView(R.id.tv_recommended)
    public TextView tvRecommendDuringOptInstall;
    @BindView(R.id.tv_id_select_env_text)
    public TextView tvSelectEnvText;
    @BindView(R.id.txt_category_name_2)
    public TextView txtCategoryName2;
    @BindView(R.id.txt_close_app)
    public TextView txtCloseApp;
    @BindView(R.id.txt_upgrade)
    public TextView txtUpgrade;
    @BindView(R.id.zipDownloadProgressSection)
    public RelativeLayout zipDownloadProgressSection;

    /**
     * Listener for forced zip downloads; unzips as soon as the download is complete
     */
    public DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onFileDownloadComplete(Integer downloadId, Context downloadContext, String downloadContentCid) {
            // Hides the progress section first, so the splash is back while the package is checked
            // and extracted.
            hideDownloadUi();
            Utils.logMessage("e", "Forced -> id OnDownload Finish:", categoryId);
            // The install event, broadcast and unzip below run only when the session is not logged
            // in; otherwise completion just hides the download UI.
            if (!AppSession.getInstance().isLoggedIn()) {
                try {
                    if (webView != null) {
                        Bundle params = new Bundle();
                        params.putString("actionmicroappinstallcompletedcid", categoryId);
                        // Payload is a one-element array, e.g. categoryId "42" gives
                        // [{"app_id":"42"}]; the same id goes out as a local broadcast and as a
                        // document event to the page.
                        JSONArray jsonArray = new JSONArray();
                        JSONObject paramObject = new JSONObject();
                        paramObject.put("app_id", categoryId);
                        jsonArray.put(paramObject);
                        Utils.sendLocalBroadcast("actionmicroappinstallcompleted", ActionButtonWebview.this.context, params);
                        Utils.fireDocumentEvent("dronahq.app.microAppInstalled", jsonArray.toString(), webView);
                    }
                } catch (Exception e) {
                    Utils.logException(e, "MyReceiver->ACTION_MICROAPP_INSTALL_COMPLETED_TRIGGER", "ActionButtonWebview");
                }
                // Unzips with isForced true, which in unzipPackageAndNotify2 means the UnzipTask
                // starts only if this activity is on top.
                unzipPackageAndNotify2(downloadContentCid, true, currentEnv);
            }
        }

        @Override
        public void onFileDownloadStarted() {
            Utils.logMessage("e", "Action Button Webview", "Forced -> onFileDownload");
            // Shows the progress section and resets the bars to 0 through updateDownloadProgress.
            showDownloadProgress();
        }

        @Override
        public void onFileDownloadCancel() {
        }
    };

    /**
     * Initialises the views and sets them on clicklisteners
     */
    public final void initViews() {
        int tempColor = Utils.getThemeColor(this);
        // A theme colour of 0 means none is set, so the gradient view keeps its layout background.
        if (tempColor != 0) {
            Utils.applyThemeColor(context, statusBarGradientView, tempColor);
        }
        lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");

        regularTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        getWindowManager().getDefaultDisplay().getHeight();
        // Stored in the preferences before createEngine receives them, so the engine is built with
        // the extended user agent.
        cordovaPrefs.set("AppendUserAgent", UserAgentHelper.getUserAgent(this));
        CordovaWebViewEngine cordovaWebViewEngine = CordovaWebViewImpl.createEngine(this, cordovaPrefs, SystemWebViewEngine.class.getCanonicalName());
        webView = new CordovaWebViewImpl(cordovaWebViewEngine);

        webView.getView().setId(100);
        webView.getView().setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Parses the Cordova configuration; init below reads its plugin entries and preferences,
        // so this call must come first.
        Config.init(this);

        // init runs only once per webview instance, so the plugins are not set up twice.
        if (!webView.isInitialized()) {
            webView.init(this, Config.getPluginEntries(), Config.getPreferences(), this);
        }

        webviewLayout = (RelativeLayout) findViewById(R.id.crossWalkWebviewLayout);
        // The webview is added with MATCH_PARENT on both axes and fills the layout, which
        // enforceResolutionLimits may later narrow.
        webviewLayout.addView(webView.getView());
        backSection = (RelativeLayout) findViewById(R.id.backSection);
        skipLayout = (RelativeLayout) findViewById(R.id.skipLayout);
        aboutThisAppLayout = (RelativeLayout) findViewById(R.id.aboutThisAppLayout);
        statusInfo = (TextView) findViewById(R.id.statusInfo);
        reinstallButton = (TextView) findViewById(R.id.btn_reinstall);
        topbarProgressPercentage = (TextView) findViewById(R.id.txtTopbarProgressPercentage);

        categoryNameText = (TextView) findViewById(R.id.txtCategoryName);
        aboutThisAppButton = (TextView) findViewById(R.id.aboutThisAppButton);
        notifyDownloadText = (TextView) findViewById(R.id.notifyDownloadTextview);
        skipDownloadButton = (TextView) findViewById(R.id.skipDownloadButton);
        rotateDeviceImage = (ImageView) findViewById(R.id.rotate_device_image);
        homeImage = (ImageView) findViewById(R.id.imgHome);

        categoryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        backSection.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);
        skipDownloadButton.setOnClickListener(this);
        aboutThisAppButton.setOnClickListener(this);
        reinstallButton.setOnClickListener(this);

        // History navigation starts disabled and dimmed to 30% opacity; onPageLoadFinished enables
        // each button once the webview can go back or forward.
        btnPrevious.setClickable(false);
        btnNext.setClickable(false);

        btnPrevious.setAlpha(0.3f);
        btnNext.setAlpha(0.3f);
    }

    /**
     * Sets the status bar and the splash views for the given category
     *
     * @param category category to show
     */
    public final void initCategoryView(CategoryVO category) {
        try {
            updateRotateDeviceLayout();
            checkForDisableScreenshot();
            // A visibility value of "0" hides the status bar with the same window flags and
            // gradient view change as hideStatusBar, and records statusBarHidden.
            if (category.getStatus_bar_visibility().equalsIgnoreCase("0")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View decorView = getWindow().getDecorView();
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                // The action bar is hidden together with the status bar.
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
                statusBarGradientView.setVisibility(View.GONE);
                statusBarHidden = true;
            }

            // Plugin categories lose the back bar, the support progress bar and the bottom history
            // buttons.
            if (category.getSubType().equalsIgnoreCase("plugin")) {
                backSection.setVisibility(View.GONE);
                progressBarSupport.setVisibility(View.GONE);
                bottomBarButtonContainer.setVisibility(View.GONE);
            }
            statusInfo.setTypeface(lightTypeface);
            categoryNameText.setTypeface(lightTypeface);
            txtCategoryName2.setTypeface(lightTypeface);
            aboutThisAppButton.setTypeface(lightTypeface);
            notifyDownloadText.setTypeface(lightTypeface);
            skipDownloadButton.setTypeface(lightTypeface);
            txtCloseApp.setTypeface(regularTypeface);
            tvDownloadingText.setTypeface(lightTypeface);
            runAppTV.setTypeface(lightTypeface);
            doNotCloseAppTexr.setTypeface(lightTypeface);

            skipDownloadButton.setBackgroundResource(R.drawable.button_pressed);
            categoryNameText.setText(category.getName());
            categoryImage.setVisibility(View.VISIBLE);
            // The same category image fills both the large splash image and the app icon.
            loadCategoryImage(categoryImage);
            appSplashSection.setVisibility(View.VISIBLE);
            txtCategoryName2.setText(category.getName());
            loadCategoryImage(appIcon);

        } catch (Exception ex) {
            Utils.logException(ex, "Init", "ActionButtonWebview");
        }
    }

    /**
     * Gets the intent values sent from the home screen
     */
    public final void readIntentExtras() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            try {
                screenType = getIntent().getIntExtra("actionbuttonscreentype", 0);
                tncRequired = getIntent().getBooleanExtra("tnc", false);
                // Resetting to empty when "notid" is absent keeps an id left by an earlier screen
                // in the static field out of loadWebPage.
                if (getIntent().getExtras().getString("notid") != null)
                    notificationId = getIntent().getExtras().getString("notid");
                else
                    notificationId = "";

                if (getIntent().getExtras().getBoolean("isLocalView", false)) {
                    getIntent().getExtras().getBoolean("isOpenInBrowser", false);
                    localViewMode = true;

                    categoryId = getIntent().getExtras().getString("catId");
                    if (getIntent().getExtras().getString("folderCategoryId") != null && !getIntent().getExtras().getString("folderCategoryId").equals("")) {
                        folderCategoryId = getIntent().getExtras().getString("folderCategoryId");
                    }
                    //Folder Category
                    if (folderCategoryId != null && folderCategoryId.length() > 0) {
                        parentCategoryId = categoryId;
                        category = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), folderCategoryId);
                        categoryId = category.getCategoryId();
                    } else {
                        category = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), categoryId);
                    }

                    activeCategoryId = categoryId;
                    // The key is "cat" plus the id, e.g. "cat12"; broadcasts and
                    // unzipPackageAndNotify2 compare download ids against it.
                    Utils.currentCategoryKey = toCategoryKey(activeCategoryId);

                    Utils.logMessage("e", "Action Webview id:", categoryId);
                } else {
                    localViewMode = false;
                    categoryId = getIntent().getExtras().getString("catId");
                    is_opening_content = getIntent().getExtras().getBoolean("is_opening_content", false);

                    // Content mode takes its DataVO from the "datavo" extra; stopActionTimer later
                    // uses its cid for the fetch request.
                    if (is_opening_content) {
                        contentData = (DataVO) getIntent().getExtras().getSerializable("datavo");
                        if (!Utils.isDarkMode(this)) {
                            homeImage.setImageResource(R.drawable.webview_footer_home);
                        } else {
                            homeImage.setImageResource(R.drawable.webview_footer_home);
                        }
                    }
                    if (getIntent().getExtras().getString("folderCategoryId") != null && !getIntent().getExtras().getString("folderCategoryId").equals("")) {
                        folderCategoryId = getIntent().getExtras().getString("folderCategoryId");
                    }
                    //Folder Category
                    if (folderCategoryId != null && folderCategoryId.length() > 0) {
                        parentCategoryId = categoryId;
                        category = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), folderCategoryId);
                        categoryId = category.getCategoryId();
                    } else {
                        category = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), categoryId);
                    }

                    Utils.currentCategoryKey = toCategoryKey(categoryId);
                    activeCategoryId = categoryId;

                    getIntent().getExtras().getBoolean("isOpenInBrowser", true);
                    try {
                        if (currentUrl.substring(currentUrl.lastIndexOf("."), currentUrl.length()).equalsIgnoreCase(".pdf"))
                            currentUrl = "http://docs.google.com/viewer?url=" + currentUrl;
                    } catch (Exception e) {
                        Utils.logException(e, "InitializeIntentExtras", "ActionButtonWebview");
                    }
                }
                // Deep link data is taken from the first present source: action data for action
                // launches, then the hidden notification payload, then a universal link payload.
                if (getIntent().getExtras().getBoolean("is_action", false))
                    setDeepLinkData(getIntent().getExtras().getString("action_data", "").toString());
                else if (getIntent().getExtras().getBoolean("notificationPage", false) && !TextUtils.isEmpty(getIntent().getExtras().getString("hidden_payload", ""))) {
                    setDeepLinkData(getIntent().getExtras().getString("hidden_payload").toString());
                } else if (getIntent().getExtras().getString("universal_link_payload") != null)
                    setDeepLinkData(getIntent().getExtras().getString("universal_link_payload").toString());

                // Missing extra reads as false, which keeps updateDownloadProgress on the plain
                // downloading text.
                initialDownloadFlag = getIntent().getExtras().getBoolean("initialDownload");

            } catch (Exception ex) {
                Utils.logException(ex, "Init", "ActionButtonWebview");
            }
        }
    }

    /**
     * To set gradient status bar based on the home status colors
     *
     * @param animate whether the gradient is applied
     */
    public final void applyStatusBarGradient(boolean animate) {
        if (animate) {
            int[] colors = {ContextCompat.getColor(this, R.color.home_status_color_1),
                    ContextCompat.getColor(this, R.color.home_status_color_2)};

            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
            gradientDrawable.setCornerRadius(0f);

            setGradientBackground(this, statusBarGradientView, gradientDrawable);
            ActivityHelper.refreshNavBarTint(ActionButtonWebview.this);
        }
    }

    /**
     * Builds a javascript: URL, e.g. event "x" with parameters "[]" loads
     * javascript:cordova.fireDocumentEvent('x', '[]');. Both values are placed inside single
     * quotes as they are, so they must not contain a single quote.
     */
    public static void fireDocumentEvent(String event,
                                         String parameters, CordovaWebView cordovaWebView) {
        if (cordovaWebView != null) {
            try {
                String eventStr = "javascript:cordova.fireDocumentEvent('" + event + "', '"
                        + parameters + "');";
                cordovaWebView.loadUrl(eventStr);
            } catch (Exception e) {
                Utils.logException(e, "SendEventToWebview", "ActionButtonWebview");
            }
        }
    }

    /**
     * Prefixes the id with "cat", e.g. "42" becomes "cat42"; zipAndExtract drops those three
     * characters again.
     */
    public static String toCategoryKey(String categoryId) {
        return "cat" + categoryId;
    }

    /**
     * Read-and-remove: the stored notifications of the active category are returned and deleted,
     * so each one is handed out once.
     */
    public static ArrayList<AppNotificationVO> takeNotificationsForCategory() {
        ArrayList<AppNotificationVO> notifications = new ArrayList<>();
        if (!activeCategoryId.equals(""))
            notifications = AppDatabase.getInstance().getNotificationsByCategory(activeCategoryId);
        AppDatabase.getInstance().deleteNotificationsByCategory(activeCategoryId);
        return notifications;
    }

    /**
     * count identifies a stored notification; its environment is returned and the record deleted
     * only when it belongs to the active category, otherwise "" is returned and the record stays.
     */
    public static String takeEnvOfNotification(int count) {
        String environment = "";
        if (AppDatabase.getInstance().getNotificationCategory(count).equalsIgnoreCase(activeCategoryId)) {
            environment = AppDatabase.getInstance().getNotificationEnv(count);
            AppDatabase.getInstance().deleteNotification(count);
        }

        return environment;
    }

    /**
     * The actions here match the cases handled by ActionEventReceiver; registration runs on every
     * onResume and failures are only logged.
     */
    private void registerLocalReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1);

            intentFilter.addAction("ACTION_MICRO_APP_UPDATE_CHECKER");
            intentFilter.addAction("finish_all_activities_close_app");
            intentFilter.addAction("action_progress_update");
            intentFilter.addAction("Action_Start_Unzip_Package");
            intentFilter.addAction("clear_cookies");
            intentFilter.addAction("internetLost");
            intentFilter.addAction("profileImageUpdate");
            intentFilter.addAction("microAppSyncCompleted");
            intentFilter.addAction("currentmicroappdocumentupdated");
            intentFilter.addAction("channeldocumentupdated");
            intentFilter.addAction("action_offline");
            Utils.registerLocalReceiver(this, intentFilter, actionReceiver);
        } catch (Exception e) {
            logException(e, "registerLocalBroadCastManager");
        }
    }

    /**
     * Stops the timer recording the session
     */
    public final void stopActionTimer() {
        try {
            if (actionTimer != null) {
                if (is_opening_content & !backPressed) {
                    Utils.startFetchTask(this, FetchRequestFactory.getInstance().buildRequest(contentData.getCid(), contentData, 1, this, startTime));
                } else {
                    long timeSpentInSeconds = actionTimer.getElapsedTime();

                    Utils.sendTimeSpent(context, timeSpentInSeconds, categoryId, category, "actionButton");
                    actionTimer.reset();
                }
            }
        } catch (Exception e) {
            logException(e, "stopActionButtonTimer");
        }
    }

    /**
     * Decrypts and extracts the downloaded zip package
     *
     * @param params category id with environment as the first element
     * @return path of the extracted index.html, or null
     * @throws IOException
     */
    public final String zipAndExtract(String[] params) throws IOException {
        Utils.logMessage("e", "ActionButtonWebView -> zipAndExtract", "Zip Cat Id with Env = " + params[0]);
        String[] envParts = params[0].substring(3).split("_");
        String env = "";
        if (envParts.length > 1) {
            if (!envParts[1].equalsIgnoreCase("")) {
                env = "_" + envParts[1];
            }
        }
        String catId = envParts[0];
        String sourceZipFilePath = new File(getFilesDir() + "/dhq/ZIPS").toString();

        String zipVersion = Utils.getZipVersion(category, currentDetails);
        File destination = new File(Utils.getExtractedPackagePath(this, catId, zipVersion, env));

        // An already extracted folder is reused without touching the zip; only a missing folder
        // goes through decrypt and unzip.
        if (!destination.exists()) {
            File sourceFile = new File(sourceZipFilePath, params[0] + ".zip");
            // No zip on disk means there is nothing to extract; UnzipTask turns the null into the
            // reinstall status.
            if (!sourceFile.exists()) {
                return null;
            }

            // The whole zip is read into memory and the decrypted bytes overwrite the same file,
            // so the file on disk is a plain zip afterwards. A failed decryption is only logged
            // and the unzip runs on the bytes already there.
            byte[] buffer = PreferenceHelper.readFileBytes(sourceFile);

            try {
                AES256JNCryptor cryptoHelper = new AES256JNCryptor();
                String key = "ZIP_PACKAGE_PASSWORD_PLACEHOLDER";
                char[] password = key.toCharArray();
                byte[] decryptedData = cryptoHelper.decryptData(buffer, password);
                try (FileOutputStream fos = new FileOutputStream(sourceFile)) {
                    fos.write(decryptedData);
                }

            } catch (Exception e) {
                logException(e, "zipAndExtract");
            }
            Utils.unzipFile(sourceFile.getAbsolutePath(), destination.getCanonicalPath());

            File result = new File(destination.getAbsolutePath() + "/index.html");
            // The zip is deleted only once index.html exists in the output; otherwise it stays on
            // disk and null is returned.
            if (result.exists()) {
                Utils.deleteRecursively(sourceFile);
                return result.getAbsolutePath();
            }
        } else {
            File result = new File(destination.getAbsolutePath() + "/index.html");
            if (result.exists()) {
                return result.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Loads the given url in the webview
     *
     * @param url             url to load
     * @param initialLoadDone hides the page progress bar when true
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public final void loadWebPage(String url, boolean initialLoadDone) {
        try {
            showWhatsNewIfNeeded();
            Utils.logMessage("e", "Action Url:", url);
            if (initialLoadDone) {
                progressbarwebview.setVisibility(View.GONE);
            } else {
                progressbarwebview.setVisibility(View.VISIBLE);
            }
            // A pending notification id decides which parameters go into the URL: notification
            // parameters when set, the general URL parameters otherwise.
            if (!notificationId.equals("")) {
                url = Utils.appendNotificationParams(url, notificationId);
            } else {
                url = Utils.appendUrlParams(url, this);
            }
            if (Utils.getSdkVersion() >= Build.VERSION_CODES.FROYO) {
                // Urls without a scheme are loaded over http
                if (!url.startsWith("http") && !url.startsWith("file")) {
                    url = "http://" + url;
                }
                this.webView.loadUrl(url);
                // With terms, content or screen type 5, only types 3 and 5 hide the splash here;
                // in every other case the splash stays until progressRunnable hides it.
                if ((tncRequired || getIntent().getBooleanExtra("is_opening_content", false) || screenType == 5)) {
                    if (screenType == 3 || screenType == 5) {
                        appSplashSection.setVisibility(View.GONE);
                    }

                } else {
                    appSplashSection.setVisibility(View.VISIBLE);
                }

                // Colours are applied after loadUrl, so the status bar matches the category
                // whichever branch opened the page.
                updateStatusBarColors();
            }
        } catch (Exception ex) {
            logException(ex, "addWebView");
        }
    }

    /**
     * Disables screenshots for plugin categories that ask for it, or when the app disables them
     */
    public final void checkForDisableScreenshot() {
        try {
            if (category != null && category.getSubType().equalsIgnoreCase("plugin") && category.isDisableScreenshot()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else if (appVO != null && appVO.getScreenshotDisabled()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (Exception e) {
            Utils.logException(e, "checkForDisableScreenshot", TAG);
        }
    }

    /**
     * Handling the environment details
     */
    public final void setupEnvironments(final String actionId) {
        ArrayList<String> envList = category.getEnvList();

        if (envList == null || envList.isEmpty() == true) {
            currentEnv = "";
            currentUrl = category.getDesignation();
            startMicroApp2(currentEnv, currentDetails);
        } else if (envList.size() == 1) {
            currentEnv = envList.get(0);
            currentDetails = Utils.getEnvDetails(category, currentEnv);
            currentUrl = currentDetails.getDesignation();
            startMicroApp2(currentEnv, currentDetails);
        } else {
            multiEnvMode = true;
            for (int envCount = 0; envCount < envList.size(); envCount++) {
                showEnvSelectionUI(envList.get(envCount));
            }
        }
    }

    /**
     * Used to download the zip files
     */
    public final void downloadZipFile(boolean isForced) {
        try {
            if (isForced) {
                String zipVersionCode = Utils.getZipPackageVersionCode(category, currentDetails);
                File zipPkg = new File(Utils.getZipPackagePath(this, categoryId, zipVersionCode, currentEnv));
                File _olderZipPkg = new File(Utils.getOlderZipPackagePath(this, categoryId, currentEnv));
                File zipPkgToDelete = null;
                if (zipPkg.exists()) {
                    zipPkgToDelete = zipPkg;
                } else if (_olderZipPkg.exists()) {
                    zipPkgToDelete = _olderZipPkg;
                }
                if (zipPkgToDelete != null)
                    Utils.deleteRecursively(zipPkgToDelete);
            }
            // Forced downloads report to downloadListener and unzip only in the foreground; others
            // report to the activity itself, which may also unzip in the background.
            DownloadListener listener = null;
            if (isForced) {
                listener = downloadListener;
            } else {
                listener = this;
            }
            progressbarwebview.setVisibility(View.VISIBLE);
            if (Utils.isNetworkAvailable(this)) {
                Utils.queueVideoDownload(currentUrl, Utils.getCategoryIdWithEnv(categoryId, currentEnv), null, this, listener, 2);
                // A stored progress of -1 means none is recorded, so the bar keeps its value;
                // otherwise a resumed download shows the saved percentage at once.
                if (AppDatabase.getInstance().getDownloadProgress(Utils.getCategoryIdWithEnv(categoryId, currentEnv)) != -1)
                    pbDownload.setProgress(AppDatabase.getInstance().getDownloadProgress(Utils.getCategoryIdWithEnv(categoryId, currentEnv)));

            } else {
                doNotCloseAppTexr.setText(getResources().getString(R.string.you_are_offline));
            }

        } catch (Exception e) {
            logException(e, "downloadZipFile");
        }
    }

    public final void hideEnvSelectionUI() {
        tvSelectEnvText.setVisibility(View.GONE);
        llProdEnv.setVisibility(View.GONE);
        llBetaEnv.setVisibility(View.GONE);
        llDevEnv.setVisibility(View.GONE);
    }

    /**
     * Receives the broadcasts sent from the different services of the application
     */
    public class ActionEventReceiver extends BroadcastReceiver {
        public ActionEventReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent
                        .getAction();

                // Senders nest their values in a "bundle" extra; the cases that read it need that
                // nested bundle to be present.
                Bundle extras = intent.getExtras();
                Bundle bundle = null;
                if (extras != null)
                    bundle = extras.getBundle("bundle");

                switch (action) {
                    case "profileImageUpdate":
                        // Tells the page that the profile changed through a document event.
                        webView.loadUrl("javascript:cordova.fireDocumentEvent('dronahq.app.profileupdate','');");
                        break;

                    case "finish_all_activities_close_app":
                        finish();
                        break;

                    // Both offline broadcasts switch the download texts to the offline messages
                    // and hide the bar and the keep-open notice.
                    case "internetLost":
                    case "action_offline":
                        tvDownloadingText.setText(getResources().getString(R.string.you_are_offline));
                        runAppTV.setText(getResources().getString(R.string.no_connectivity));
                        pbDownload.setVisibility(View.INVISIBLE);
                        doNotCloseAppTexr.setVisibility(View.INVISIBLE);
                        break;

                    case "action_progress_update":
                        final Bundle finalBundle1 = bundle;

                        // The progress update is posted to the UI thread and ignored unless its id
                        // equals this screen's category-with-environment id.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String cid = finalBundle1.getString("downloadContentCid");
                                if (cid.equalsIgnoreCase(Utils.getCategoryIdWithEnv(categoryId, currentEnv))) {
                                    int progress = finalBundle1.getInt("action_progress_update");
                                    updateDownloadProgress(progress, cid);
                                }
                            }
                        });
                        break;
                    case "Action_Start_Unzip_Package":
                        String cid = bundle.getString("cid");
                        Utils.logMessage("e", "Start_Unzip:", cid);
                        // The unzip starts only when this activity is on top, the id equals the
                        // static key plus environment, e.g. "cat42_beta", and no environment
                        // choice is pending.
                        if (Utils.getTopActivityName(getApplicationContext()).equals(ActionButtonWebview.this.getClass().getName()) && cid.equalsIgnoreCase(Utils.currentCategoryKey + Utils.currentEnv) && multiEnvMode == false) {
                            hideDownloadUi();
                            if (ActivityHelper.isProfileComplete(getApplicationContext())) {
                                AppDatabase mdb = AppDatabase.getInstance();
                                mdb.saveCategoryJson(category.catvoToString());
                            }
                            unzipPackageAndNotify2(cid, true, currentEnv);
                        }
                        break;
                    case "microAppSyncCompleted":
                        String microAppIdAfterSyncCompleted = bundle.getString("microAppId");
                        // Sync completion is matched against both the plain category id and the id
                        // with environment before the page is told.
                        if (webView != null && microAppIdAfterSyncCompleted != null &&
                                (microAppIdAfterSyncCompleted.equals(categoryId) ||
                                        microAppIdAfterSyncCompleted.equals(Utils.getCategoryIdWithEnv(categoryId, currentEnv)))) {
                            webView.loadUrl("javascript:cordova.fireDocumentEvent('dronahq.sync.complete');");
                        }
                        break;
                    case "channeldocumentupdated":

                        String changed_channel_data = bundle.getString("changed_data");
                        Utils.logMessage("e", "Couchchannel", changed_channel_data);

                        // The changed data is passed through to the page unchanged as the event
                        // parameters.
                        Utils.fireDocumentEvent("dronahq.sync.channeldbchanged", changed_channel_data, webView);
                        break;
                    case "currentmicroappdocumentupdated":
                        String changed_current_app_data = bundle.getString("changed_data");
                        Utils.logMessage("e", "Couchmicroapp", changed_current_app_data);
                        Utils.fireDocumentEvent("dronahq.sync.microappdbchanged", changed_current_app_data, webView);
                        break;
                    case "ACTION_MICRO_APP_UPDATE_CHECKER":
                        // Compares the version code of the environment held in category with the
                        // one in the fresh meta, e.g. "3" against "4"; when they differ and the
                        // extracted folder for the new version is missing or empty, the update
                        // dialog opens, at most once at a time.
                        if (!envSelectionShown) {
                            try {
                                String oldVersionCode = Utils.getEnvDetails(category, currentEnv).getZipVersionCode();
                                CategoryVO categoryVO = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), categoryId);
                                String newVersionCode = Utils.getEnvDetails(categoryVO, currentEnv).getZipVersionCode();
                                String zipVersion = Utils.getExtractedPackagePath(ActionButtonWebview.this, categoryId, newVersionCode, envName);
                                File zipPkgFile = new File(zipVersion);
                                if (!Objects.equals(newVersionCode, oldVersionCode)) {
                                    if (!zipPkgFile.exists()) {
                                        if (!updateDialogShown)
                                            showUpdateDialog();
                                    } else if (zipPkgFile.listFiles().length == 0) {
                                        if (!updateDialogShown)
                                            showUpdateDialog();
                                    }
                                }
                            } catch (Exception e) {
                                // Missing environment details or meta entries end up here and are
                                // only logged.
                                Utils.logMessage("e", "ActionButtonWebView->onReceive()", "ACTION_MICRO_APP_UPDATE_CHECKER ->" + categoryId + envName);
                            }
                        }
                        break;
                    case "clear_cookies":
                    default:
                        break;
                }
            } catch (Exception e) {
                logException(e, "MyReceiver");
            }
        }
    }

    /**
     * Used to update the downloading progress that is completed or incompleted
     *
     * @param Progress download progress in percent
     * @param cid      category id with environment, unzipped when the download completes
     */
    public final void updateDownloadProgress(final int Progress, String cid) {

        Utils.logMessage("e", "Progress: ", Integer.valueOf(Progress).toString());
        progressbarwebview.setProgress(Progress);
        progressbarwebview.setSecondaryProgress(0);
        progressbarwebview.setVisibility(View.VISIBLE);
        pbDownload.setVisibility(View.VISIBLE);
        tvDownloadingText.setVisibility(View.VISIBLE);
        runAppTV.setText(getResources().getString(R.string.runAppText));
        tvDownloadingText.setText(getResources().getString(R.string.downloading));
        notifyDownloadText.setVisibility(View.VISIBLE);
        if (Progress != -1) {
            pbDownload.setProgress(Progress);
            topbarProgressPercentage.setText(Progress + "%");
        }

        if (Progress < 40) {
            if (screenType == 6) {
                tvDownloadingText.setText(R.string.installing_update);
            } else {
                tvDownloadingText.setText(getResources().getString(R.string.downloading));
            }
        } else if (Progress >= 40 && Progress < 70 && initialDownloadFlag) {
            tvDownloadingText.setText(getResources().getString(R.string.assets_update));
        } else if (Progress >= 70 && Progress < 90 && initialDownloadFlag) {
            tvDownloadingText.setText(getResources().getString(R.string.config_update));
        } else if (Progress >= 90 && initialDownloadFlag) {
            tvDownloadingText.setText(getResources().getString(R.string.ready_update));
        }

        // Reaching 100 hides the UI, unzips when an id is given and resets both displays to 0%;
        // showDownloadProgress passes a null id, so its reset call never unzips.
        if (Progress == 100) {
            hideDownloadUi();
            // Unzip cid
            if (cid != null)
                unzipPackageAndNotify2(cid, true, currentEnv);
            topbarProgressPercentage.setText("0%");
            pbDownload.setProgress(0);
        }

    }

    @OnClick
    public void betaEnvSelected() {
        currentEnv = "_beta";
        currentDetails = category.getBetaDetailsVO();
        currentUrl = currentDetails.getDesignation();
        startMicroApp2(currentEnv, currentDetails);
    }

    @OnClick
    public void devEnvSelected() {
        currentEnv = "_dev";
        currentDetails = category.getDevDetailsVO();
        currentUrl = currentDetails.getDesignation();
        startMicroApp2(currentEnv, currentDetails);
    }

    @OnClick
    public void prodEnvSelected() {
        currentEnv = "";
        currentDetails = category.getProdDetailsVO();
        currentUrl = currentDetails.getDesignation();
        startMicroApp2(currentEnv, currentDetails);
    }

    /**
     * When the events are triggered the activity is added with webview to start it
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionTimer = new LifecycleTracker();
        setContentView(R.layout.action_button_layout);
        context = this;
        ButterKnife.bind(this);
        try {

            Utils.getApplicationInstance();
            initViews();
            new ApiClient(this);
            // appVO is needed by handleNotificationIntent and the status app checks, so it is read
            // before the intent handlers.
            appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
            handleNotificationIntent(getIntent());
            handleShortcutClick(getIntent());
            readIntentExtras();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setGradientBackground(this, statusBarGradientView, (GradientDrawable) getDrawable(R.drawable.splash_gradient));
            } else {
                statusBarGradientView.setVisibility(View.GONE);
            }
            pauseResumeHelper = new SessionTracker(this);
            // Phones are locked to portrait; tablets take the orientation the category allows.
            if (!getResources().getBoolean(R.bool.isTablet))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                Utils.applyOrientation(context, category);

            // Types 1 and 3 load the "url" extra directly, 1 with the icon splash; 2 and 6 set up
            // the category and its environments, 2 finishing when no category was found; 4 reopens
            // a running app in a given environment; 5 shows the status app or content.
            switch (screenType) {
                case 1:
                    appSplashSection.setVisibility(View.GONE);
                    img_decoration_splash_1.setVisibility(View.GONE);
                    txtCategoryName2.setVisibility(View.GONE);
                    categoryImage.setVisibility(View.GONE);
                    appIcon.setVisibility(View.VISIBLE);
                    applyStatusBarGradient(true);
                    currentUrl = getIntent().getExtras().getString("url");
                    // currentEnv is still "" and currentDetails null here, so the remote URL path
                    // runs without environment details.
                    startMicroApp2(currentEnv, currentDetails);
                    break;
                case 2:
                    if (category == null) {
                        finish();
                        break;
                    }
                    initCategoryView(category);
                    setupEnvironments(categoryId);
                    break;
                case 3:
                    applyStatusBarGradient(true);
                    currentUrl = getIntent().getExtras().getString("url");
                    startMicroApp2(currentEnv, currentDetails);
                    break;
                case 4:
                    // Without the "envOfAlreadyRunningMicroApp" extra, type 4 starts nothing.
                    if (getIntent().hasExtra("envOfAlreadyRunningMicroApp")) {
                        currentEnv = getIntent().getExtras().getString("envOfAlreadyRunningMicroApp");
                        setDeepLinkData(getIntent().getExtras().get("deepLinkingData").toString());
                        currentUrl = Utils.getEnvDetails(category, currentEnv).getDesignation();
                        initCategoryView(category);
                        startMicroApp2(currentEnv, category);
                    }
                    break;
                case 5:
                    showStatusAppOrContent();
                    break;
                case 6:
                    initCategoryView(category);
                    setupEnvironments(categoryId);
                    break;
                default:
                    break;
            }

            app.data.ActivityHelper.init(this);
            // The receiver is only created here; it starts receiving once onResume registers it.
            actionReceiver = new ActionEventReceiver();
            finishOnResume = false;
            firstResumePending = true;
            unzipInProgress = false;

            progressHandler = new Handler();
            // Advances by 5 every 150 ms while loading and by 10 once the page reports finished.
            // It stops and hides the splash when progress passes 100, the page finished, or the
            // screen type is 3 or 5; e.g. with no finish, the 21st run reaches 105, about 3 s
            // after the first.
            progressRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isPageFinished) {
                        pageProgress += 10;
                    } else {
                        pageProgress += 5;
                    }
                    progressbarwebview.setProgress(pageProgress);
                    if (pageProgress > 100 || screenType == 3 || screenType == 5 || isPageFinished) {
                        appSplashSection.setVisibility(View.GONE);
                        // Orientation from the category is applied only once the splash is gone.
                        Utils.applyOrientation(context, category);
                    } else {
                        if (progressHandler != null)
                            progressHandler.postDelayed(this, 150);
                    }
                }
            };

            if (getIntent() != null && getIntent().getExtras() != null) {
                boolean isFromLocalZipNotificaiton = getIntent().getExtras().getBoolean("isFromLocalZipNotificaiton", false);
                // A launch from the local zip notification clears the pending local zip record and
                // makes back and close return to the home screen.
                if (isFromLocalZipNotificaiton) {
                    AppDatabase.getInstance().clearPendingLocalZip();
                    closeToHomeRequested = Boolean.TRUE;
                }
            }

            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("loadUniversalLinkInWebView", false)) {
                String universalLink = getIntent().getExtras().getString("universalLink", "");
                Utils.openUniversalLink(this, universalLink);
            }

            //Universal Link Call Back (Open App Content when deeplinking url not matched)
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("openContentFromUniversalLink", false)) {
                Utils.openContentFromUniversalLink(this, getIntent().getExtras().getString("openContentKeyFromUniversalLink", ""));
            }

            // Disable Copy, Cut, Paste
            if (category != null) {
                if (category.isDisableCopy()) {
                    clipboardManager = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                }
                // Applied after the switch so the width limits also cover the layout the chosen
                // branch set up.
                enforceResolutionLimits(webviewLayout);

                String appId = category.getCategoryId();
                String categoryName = category.getName();
                TimeTracker.getInstance().trackScreen(context, appId);
                Utils.logMessage("d", "OFFLINE", categoryName);
            }

        } catch (Exception ex) {
            logException(ex, "onCreate");
        }
    }

    /**
     * Resets the current category keys and destroys the webview
     */
    @Override
    public void onDestroy() {
        Utils.previousCategoryKey = Utils.currentCategoryKey;
        Utils.currentCategoryKey = "";
        Utils.currentEnv = "";
        Utils.unregisterLocalReceiver(this, actionReceiver);
        pauseResumeHelper.release();
        super.onDestroy();
        if (webView != null)
            webView.handleDestroy();

    }

    @Override
    public void onPause() {

        // The listener is removed before the clip is read so it is not active in the background;
        // the clip text at this moment becomes the text onResume will restore.
        if (category != null && category.isDisableCopy() && clipboardManager != null && clipChangeListener != null) {
            clipboardManager.removePrimaryClipChangedListener(clipChangeListener);
            if (clipboardManager.getPrimaryClip() != null) {
                try {
                    ClipData cData = clipboardManager.getPrimaryClip();
                    copiedClipText = Objects.requireNonNull(cData).getItemAt(0).getText().toString();
                } catch (Exception e) {
                    Utils.logException(e, "onPause", "ActionButtonWebview");
                }
            }
        }
        Utils.reportTimeSpentOnScreenSleep(this);
        // Clearing the static key means download broadcasts stop matching this screen until
        // onResume sets it again.
        Utils.currentCategoryKey = "";
        pauseResumeHelper.pause();
        super.onPause();
        if (webView != null) {
            webView.handlePause(false);
        }
        ResumeStateStore.getInstance(getApplicationContext()).setInBackground(false);

    }

    /**
     * Restarts the timer, registers the receiver and resumes the webview
     */
    @Override
    public void onResume() {
        Utils.currentCategoryKey = toCategoryKey(categoryId);

        actionTimer.start();

        Utils.refreshAppState();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pauseResumePrefs.edit();
        editor.putBoolean("isAppInBackground", false);
        editor.apply();
        registerLocalReceiver();
        pauseResumeHelper.resume();
        super.onResume();
        // The first resume after onCreate never finishes the screen because firstResumePending is
        // cleared only after this check.
        if (finishOnResume && !firstResumePending)
            finish();
        firstResumePending = false;

        if (webView != null) {
            webView.loadUrl("javascript:cordova.fireDocumentEvent('resume');");
            webView.handleResume(true);
        }
        // Loads the page an UnzipTask finished while this screen was hidden.
        if (pendingReload) {
            pendingReload = false;
            loadWebPage(pendingUrl, true);
        }
        if (resumeTrackingPending)
            saveResumeState();

        if (category != null && category.isDisableCopy() && clipboardManager != null) {
            // Any clipboard change to other text is replaced with the captured text, e.g. captured
            // "abc" and page copies "xyz" gives "abc" again. That reset fires the listener once
            // more, finds equal text and returns, which ends the loop.
            clipChangeListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                @Override
                public void onPrimaryClipChanged() {
                    String clipText = copiedClipText != null ? copiedClipText : "";
                    ClipData current = clipboardManager.getPrimaryClip();
                    if (current != null && current.getItemCount() > 0 && current.getItemAt(0).getText() != null
                            && clipText.contentEquals(current.getItemAt(0).getText()))
                        return;
                    if (copiedClipText != null)
                        clipboardManager.setPrimaryClip(ClipData.newPlainText(copiedClipText, copiedClipText));
                    else
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""));
                }
            };
            clipboardManager.addPrimaryClipChangedListener(clipChangeListener);
        }
    }

    /**
     * Records the start time and starts the webview
     */
    @Override
    public void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
        webView.handleStart();
    }

    /**
     * Stops the timer and the webview
     */
    @Override
    public void onStop() {
        lastCategoryId = "";
        stopActionTimer();
        super.onStop();
        webView.handleStop();
    }

    /**
     * Closes the screen when back is pressed twice within two seconds
     */
    @Override
    public void onBackPressed() {
        backPressed = true;
        if (backPressedOnce) {
            if (closeToHomeRequested)
                goToHomePackage();
            else {
                returnDeepLinkResult();
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        } else {
            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.click_again_to_exit), Toast.LENGTH_SHORT).show();
        }
        backPressedOnce = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * redirects to homescreen when called
     */
    @OnClick
    public void closeAppPresses() {
        if (closeToHomeRequested)
            goToHomePackage();
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

    }

    /**
     * redirects to the homepackage activity of the app
     */
    public final void goToHomePackage() {
        Intent intent = new Intent(this, HomePackageActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        AppSession.getInstance().setReturnToHome(false);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    public final void logException(Exception e, String where) {
        Utils.logException(e, where, "ActionButtonWebview");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.open_in_web_section:
                Utils.openInBrowser(currentUrl, this);
                break;
            case R.id.backSection:
                this.backPressed = true;
                finish();
                break;
            case R.id.btnNext:
                if (webView.canGoForward())
                    webView.forwardHistory();
                break;
            case R.id.btnPrevious:
                if (webView.canGoBack())
                    webView.backHistory();
                break;
            // Skip hides the update prompt and opens the package already on disk.
            case R.id.skipDownloadButton:
                zipDownloadProgressSection.setVisibility(View.GONE);
                appSplashSection.setVisibility(View.VISIBLE);
                openOldZipPackage(categoryId);
                break;
            case R.id.aboutThisAppButton:
                // The update prompt's download button deletes the existing package folder and
                // starts a non-forced download, so completion goes to this activity's own
                // listener.
                pbDownload.setVisibility(View.VISIBLE);
                tvDownloadingText.setVisibility(View.VISIBLE);
                doNotCloseAppTexr.setVisibility(View.VISIBLE);
                runAppTV.setVisibility(View.VISIBLE);
                String zipVersionCode = Utils.getZipPackageVersionCode(category, currentDetails);
                File zipPkg = new File(Utils.getZipPackagePath(this, categoryId, zipVersionCode, currentEnv));
                File previousZipPkg = new File(Utils.getOlderZipPackagePath(this, categoryId, currentEnv));
                File zipPkgToDelete = null;
                if (zipPkg.exists()) {
                    zipPkgToDelete = zipPkg;
                } else if (previousZipPkg.exists()) {
                    zipPkgToDelete = previousZipPkg;
                }
                if (zipPkgToDelete != null)
                    Utils.deleteRecursively(zipPkgToDelete);
                downloadZipFile(false);
                aboutThisAppLayout.setVisibility(View.GONE);
                skipLayout.setVisibility(View.GONE);
                txtUpgrade.setVisibility(View.GONE);
                break;

            case R.id.btn_reinstall:
                // Reinstall deletes the extracted folder and the zip, clears the unzip guard,
                // marks the environment for download and stores "-1" as the download state before
                // starting the app again; any failure is only logged.
                try {
                    statusInfo.setVisibility(View.GONE);
                    reinstallButton.setVisibility(View.GONE);

                    // delete the existing extracted package and zip of this category
                    String zipVersion = Utils.getZipVersion(category, currentDetails);
                    File destination = new File(Utils.getExtractedPackagePath(ActionButtonWebview.this, categoryId, zipVersion, currentEnv));
                    if (destination.exists()) {
                        Utils.deleteRecursively(destination);
                    }

                    File sourceZipFilePath = new File(getFilesDir() + "/dhq/ZIPS/" + Utils.getCategoryIdWithEnv(categoryId, currentEnv) + ".zip");
                    if (sourceZipFilePath.exists()) {
                        Utils.deleteRecursively(sourceZipFilePath);
                    }

                    unzipInProgress = false;

                    // Update the download status to "-1"
                    currentDetails.setDownloadZip(true);
                    AppDatabase.getInstance().updateDownloadState(categoryId, "-1", "false");
                    startMicroApp2(currentEnv, currentDetails);
                } catch (Exception e) {
                    Utils.logException(e, "", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the download progress once the zip download starts
     */
    @Override
    public void onFileDownloadStarted() {
        Utils.logMessage("e", "Action Button Webview", "onFileDownload");
        showDownloadProgress();
    }

    @Override
    public void onFileDownloadCancel() {
    }

    /**
     * Notifies the webview of the installed micro app and unzips the downloaded package
     *
     * @param downloadId         id of the finished download
     * @param context            context of the download
     * @param downloadContentCid category id with environment of the downloaded package
     */
    @Override
    public void onFileDownloadComplete(Integer downloadId, Context context, String downloadContentCid) {
        hideDownloadUi();
        Utils.logMessage("e", "id OnDownload Finish:", categoryId);
        if (!AppSession.getInstance().isLoggedIn()) {
            try {
                if (webView != null) {
                    Bundle params = new Bundle();
                    params.putString("actionmicroappinstallcompletedcid", categoryId);
                    JSONArray jsonArray = new JSONArray();
                    JSONObject paramObject = new JSONObject();
                    paramObject.put("app_id", categoryId);
                    jsonArray.put(paramObject);
                    Utils.sendLocalBroadcast("actionmicroappinstallcompleted", this.context, params);
                    Utils.fireDocumentEvent("dronahq.app.microAppInstalled", jsonArray.toString(), webView);
                }
            } catch (Exception e) {
                Utils.logException(e, "MyReceiver->ACTION_MICROAPP_INSTALL_COMPLETED_TRIGGER", "ActionButtonWebview");

            }

            unzipPackageAndNotify2(downloadContentCid, false, currentEnv);

        }
    }

    /**
     * Passes the new intent to the webview and handles notification and shortcut clicks
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (webView != null) {
            webView.onNewIntent(intent);
        }
        if (intent != null && intent.getExtras() != null) {
            handleNotificationIntent(intent);
            handleShortcutClick(intent);
        }
    }

    @Override
    public void onPageLoadFinished(String url) {
        isPageFinished = Boolean.TRUE;

        if (category != null && category.isDisableCopy()) {
            webView.sendJavascript("document.documentElement.style.webkitUserSelect='none';");
            webView.sendJavascript("document.documentElement.style.webkitTouchCallout='none';");
            webView.sendJavascript("window.getSelection().removeAllRanges();");
        }

        btnNext.setImageResource(R.drawable.right_arrow);
        btnPrevious.setImageResource(R.drawable.left_arrow);
        if (webView.canGoForward()) {
            btnNext.setClickable(true);
            btnNext.setAlpha(1.0f);
        } else {
            btnNext.setClickable(false);
            btnNext.setAlpha(0.3f);
        }
        if (webView.canGoBack()) {
            btnPrevious.setClickable(true);
            btnPrevious.setAlpha(1.0f);
        } else {
            btnPrevious.setClickable(false);
            btnPrevious.setAlpha(0.3f);
        }
        progressbarwebview.setVisibility(View.GONE);
    }

    @Override
    public void onPageLoadError(String url, int statusCode) {

    }

    @Override
    public void onPageLoadStarted(String url) {
        pageProgress = 0;
        progressbarwebview.setProgress(0);
        if (progressHandler != null)
            progressHandler.post(progressRunnable);
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    /**
     * shows the permission dialog
     *
     * @param titleId   title resource
     * @param messageId message resource
     */
    public final void showPermissionDialog(int titleId, int messageId) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(titleId);
        builder.content(messageId);
        builder.autoDismiss(false);
        builder.positiveText(R.string.ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.build().show();
    }

    /**
     * Sends the deep linking result back to the webview and passes the result to the waiting plugin
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        AppConfig.resumeWithData = true;
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 4000:
                        JSONObject deepLinkData = new JSONObject();
                        try {

                            deepLinkData.put("data", intent.getExtras().get("deepLinkingDataForCallBack"));
                            Utils.fireDocumentEvent("dronahq.app.dronahqresumewithdata", deepLinkData, webView);

                        } catch (JSONException e) {
                            Utils.logException(e, "onActivityResult", "ActionButtonWebView");
                        }
                        break;
                }
                break;
        }
        if (this.activePlugin != null)
            this.activePlugin.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Handles the permission results
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2004) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog(R.string.permission_granted, R.string.write_permission_granted);
            } else {
                if (Build.VERSION.SDK_INT >= 23 && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showPermissionDialog(R.string.permission_required, R.string.write_permission_needed);
                }
            }
        } else {
            // let plugins handle it
            try {
                if (this.activePlugin != null) {
                    Utils.logMessage("d", "ActionButton", "We have a callback to send this result to");
                    this.activePlugin.onRequestPermissionResult(requestCode, permissions, grantResults);
                }
            } catch (Exception e) {
                Utils.logException(e, "onRequestPermissionsResult", "ActionButtonWebview");
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Shows the update dialog again if it was open before the state was restored
     *
     * @param savedInstanceState
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The dialog flag was saved in onSaveInstanceState, so an update dialog open before
        // recreation is shown again.
        super.onRestoreInstanceState(savedInstanceState);
        updateDialogShown = savedInstanceState.getBoolean("updateDialogShown", false);
        if (updateDialogShown)
            showUpdateDialog();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("updateDialogShown", updateDialogShown);
    }

    /**
     * Plugin categories only: when both orientation flags for the device class are 0, the
     * rotate-device overlay with the portrait image is shown; any other combination hides it.
     */
    public final void updateRotateDeviceLayout() {
        if (category != null && category.getSubType().equalsIgnoreCase("plugin")) {

            if (getResources().getBoolean(R.bool.isTablet)) {
                float density = this.getResources().getDisplayMetrics().density;
                if (category.getIsTabletLandscape() == 0 && category.getIsTabletPortrait() == 0) {
                    rotateDeviceImage.setImageResource(R.drawable.rotate_potrait);
                    rotateDeviceLayout.setVisibility(View.VISIBLE);
                } else {
                    rotateDeviceLayout.setVisibility(View.GONE);
                }

            } else {
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    float density = this.getResources().getDisplayMetrics().density;
                }
                if (category.getIsPhonePortrait() == 0 && category.getIsPhoneLandscape() == 0) {
                    rotateDeviceImage.setImageResource(R.drawable.rotate_potrait);
                    rotateDeviceLayout.setVisibility(View.VISIBLE);
                } else {
                    rotateDeviceLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Updates the rotate device layout when the orientation changes
     *
     * @param newConfiguration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // Reevaluates the rotate overlay for the new orientation.
        super.onConfigurationChanged(newConfiguration);

        updateRotateDeviceLayout();
    }

    /**
     * Extracts the downloaded package in the background and loads it when done
     */
    public class UnzipTask extends AsyncTask<String, String, String> {

        public String actionName;

        public UnzipTask(Context context, String action) {
            Activity activity = (Activity) context;
            this.actionName = action;
        }

        @Override
        public String doInBackground(String... params) {
            // Exceptions are logged and turn into a null result, which onPostExecute treats as a
            // failed install.
            String destination = null;
            try {
                if (actionName.equalsIgnoreCase("unzip")) {
                    destination = zipAndExtract(params);
                }
            } catch (Exception e) {
                logException(e, "PerformAction-DoInBackground");
            }

            return destination;
        }

        @Override
        public void onPostExecute(String path) {
            if (path != null) {
                try {

                    if (actionName.equalsIgnoreCase("unzip")) {
                        // The absolute path becomes a file URL; when another activity is in front
                        // the page is kept for onResume instead of loaded.
                        path = "file:///" + path;

                        //Unzip and execute
                        if (Utils.getTopActivityName(ActionButtonWebview.this).equals(ActionButtonWebview.this.getClass().getName())) {
                            loadWebPage(path, true);
                            statusInfo.setVisibility(View.GONE);
                            reinstallButton.setVisibility(View.GONE);
                        } else {
                            pendingReload = true;
                            pendingUrl = path;
                        }
                    }
                } catch (Exception e) {
                    logException(e, "PerformAction-onPostExecute-Unzip");
                }
            } else {
                // No page: the splash returns unless terms are required, and the status text and
                // reinstall button appear with a 700 ms height animation.
                if (!tncRequired)
                    appSplashSection.setVisibility(View.VISIBLE);
                statusInfo.setVisibility(View.VISIBLE);
                reinstallButton.setVisibility(View.VISIBLE);
                HeightAnimation anim = new HeightAnimation(statusInfo, 700, 0);
                anim.setStartHeight(statusInfo.getHeight());
                statusInfo.startAnimation(anim);
            }
            // While this screen is on top, both the splash and the download section end hidden
            // regardless of the result.
            if (Utils.getTopActivityName(ActionButtonWebview.this).equals(ActionButtonWebview.this.getClass().getName())) {
                appSplashSection.setVisibility(View.GONE);
                zipDownloadProgressSection.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPreExecute() {
            // The splash stays up during extraction only when this activity is in front.
            if (Utils.getTopActivityName(ActionButtonWebview.this).equals(ActionButtonWebview.this.getClass().getName())) {
                appSplashSection.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onProgressUpdate(String... values) {

        }
    }

    /**
     * Limits the layout width to the category's maximum width and shows an error screen below its minimum width
     *
     * @param layout layout holding the webview
     */
    public final void enforceResolutionLimits(RelativeLayout layout) {
        int widthPixels = Utils.getDisplayMetrics(this).widthPixels;
        if (category.getMaxWidth() != 0 && widthPixels > category.getMaxWidth()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            layoutParams.width = category.getMaxWidth();
            layout.setLayoutParams(layoutParams);
        }
        if (category.getMinWidth() != 0 && widthPixels < category.getMinWidth()) {
            View errorView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.screen_rsolution_error_screen, null, false);
            setContentView(errorView);
            TextView errorText = (TextView) errorView.findViewById(R.id.resolutionErrorTextView);
            if (category.getMinWidthMsg() != null && !category.getMinWidthMsg().isEmpty()) {
                errorText.setText(category.getMinWidthMsg());
            } else {
                // Without a category message the error text falls back to the cancel string.
                errorText.setText(getResources().getString(R.string.cancel));
            }
        }
    }

    /**
     * Used to add the drawable and set it to the imageview
     *
     * @param imgView
     */
    public final void loadCategoryImage(ImageView imgView) {

        if (category.getImage_path() != null) {
            File imgFile = new File(category.getImage_path());

            if (imgFile.exists()) {
                Bitmap tempBitmap = Utils.decodeBitmapFile(imgFile);
                imgView.setImageBitmap(Utils.scaleBitmap(tempBitmap, (int) (tempBitmap.getWidth() * 1.2), (int) (tempBitmap.getHeight() * 1.2)));
            } else {
                DrawableTypeRequest<String> builder = ImageLoader.with(this)
                        .load(category.getImageUrl());
                builder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                builder.placeholder(R.drawable.categoryimage);
                builder.into(imgView);
            }
        }
    }

    /**
     * Handles a click on a notification that opened this screen
     *
     * @param tempIntent
     */
    public final void handleNotificationIntent(Intent tempIntent) {
        if (tempIntent == null || tempIntent.getExtras() == null)
            return;
        if (tempIntent.getExtras().getBoolean("notificationPage", false)) {
            if (tempIntent.getExtras().getString("redirectTo", "").equals("openStatusApp")) {
                if (appVO.isShowStatusApp() && !TextUtils.isEmpty(tempIntent.getExtras().getString("hidden_payload", ""))) {
                    showStatusAppOrContent();
                    setDeepLinkData(tempIntent.getExtras().getString("hidden_payload"));
                }
            } else if (tempIntent.getExtras().getString("cid", "") != null
                    && !tempIntent.getExtras().getString("cid", "").equals("0")) {
                int screenType = tempIntent.getIntExtra("actionbuttonscreentype", 0);
                if (ActivityHelper.isProfileComplete(context)) {
                    if (screenType != 2) {
                        Utils.handleNotificationClick(this, tempIntent);
                    }
                }
            } else if (tempIntent.getExtras().getString("cid", "") != null
                    && tempIntent.getExtras().getString("cid", "").equals("0")) {
                if (tempIntent.getExtras().getBoolean("is_action", false)) {
                    setDeepLinkData(tempIntent.getExtras().getString("action_data", ""));
                } else if (tempIntent.getExtras().getBoolean("notificationPage", false) && !TextUtils.isEmpty(tempIntent.getExtras().getString("hidden_payload", ""))) {
                    setDeepLinkData(tempIntent.getExtras().getString("hidden_payload"));
                }
            }
        }
    }

    /**
     * Needs a non-null intent with extras. A logged-in user with an incomplete profile is sent
     * through the launch intent built from the extras; otherwise the shortcut's app is looked up
     * in the meta and opened.
     */
    public final void handleShortcutClick(Intent tempIntent) {
        if (tempIntent.getExtras().getBoolean("shortcut_click", false)) {
            boolean isLoggedIn = ActivityHelper.isLoggedIn(context);
            if (!ActivityHelper.isProfileComplete(context) && isLoggedIn) {
                boolean isFromSignIn = tempIntent.getExtras().getBoolean("fromSignIn", false);
                Utils.startActivityAndMaybeFinish(this, LaunchHelper.buildLaunchIntent(this, tempIntent.getExtras(), isFromSignIn), false);
            } else {
                String shortcutAppId = tempIntent.getExtras().getString("shortcut_app_id");
                CategoryVO shortcutApp = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), shortcutAppId);
                Utils.openMicroApp(this, shortcutApp);
            }
        }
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
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // The plugin is stored so onActivityResult can forward the result; resultHandled turns
        // false only when a plugin is given.
        this.activePlugin = command;
        if (command != null) {
            this.resultHandled = false;
        }
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin command) {
        this.activePlugin = command;
    }

    /**
     * From Android M permissions are granted at runtime and checked here; below M they are granted
     * at install, so true is returned.
     */
    @Override
    public boolean hasPermission(String permission) {
        String s = permission;
        if (Utils.getSdkVersion() >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else
                return
                        ContextCompat.checkSelfPermission(this, s) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
        Utils.logMessage("e", "ActionButton", "Request Permission");
        // The requesting plugin receives the outcome through onRequestPermissionsResult unless the
        // code is 2004.
        this.activePlugin = plugin;
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);

    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permission) {
        Utils.logMessage("e", "ActionButton", "Request Permission");
        this.activePlugin = plugin;
        ActivityCompat.requestPermissions(this, permission, requestCode);
    }

    @Override
    public void resetStatusBarColor() {
        // Posted to the main looper so plugins can call it from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                updateStatusBarColors();
            }
        });
    }

    /**
     * Shows the zip download progress section starting at 0%
     */
    public void showDownloadProgress() {
        // Shows the download section and resets the bars to 0 without starting an unzip.
        zipDownloadProgressSection.setVisibility(View.VISIBLE);
        updateDownloadProgress(0, null);
    }

    /**
     * Marks the app as in background and stores the resume state
     */
    public void saveResumeState() {
        // Stores storedValue under the current category key and marks the app as in background.
        ResumeStateStore.getInstance(getApplicationContext()).setInBackground(true);
        ResumeStateStore.getInstance(getApplicationContext()).saveState(Utils.currentCategoryKey, storedValue);
    }

    /**
     * Setting the resume state
     *
     * @param resumeStateRequested
     * @param storedValueRequested
     */
    public void setResumeState(boolean resumeStateRequested, int storedValueRequested) {
        // Only records the request; onResume performs the save while the flag stays true.
        resumeTrackingPending = resumeStateRequested;
        storedValue = storedValueRequested;
    }

    @Override
    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= 16) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        // The action bar is hidden together with the status bar.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        statusBarGradientView.setVisibility(View.GONE);
        statusBarHidden = true;
    }

    @Override
    public void showStatusBar() {
        // Clears the fullscreen flag but keeps the layout flags, so content is laid out under the
        // visible status bar, where the gradient view sits.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        statusBarGradientView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        if (Build.VERSION.SDK_INT >= 16) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        statusBarHidden = false;
    }

    /**
     * Loads index.html from the current version's package folder, or else from the older folder;
     * when neither holds one, nothing is loaded.
     */
    public void openOldZipPackage(String categoryId) {
        try {
            String zipPkgVersionCode = Utils.getZipPackageVersionCode(category, currentDetails);
            File zipPkg = new File(Utils.getZipPackagePath(this, categoryId, zipPkgVersionCode, currentEnv));
            File _olderZipPkg = new File(Utils.getOlderZipPackagePath(this, categoryId, currentEnv));
            if (zipPkg.exists()) {

                File result = new File(zipPkg.getAbsolutePath() + "/index.html");
                if (result.exists()) {
                    String path = result.getAbsolutePath();
                    path = "file:///" + path;
                    loadWebPage(path, true);

                }
            } else if (_olderZipPkg.exists()) {
                File result = new File(_olderZipPkg.getAbsolutePath() + "/index.html");
                if (result.exists()) {
                    String path = result.getAbsolutePath();
                    path = "file:///" + path;
                    loadWebPage(path, true);

                }
            }
        } catch (Exception e) {
            Utils.logException(e, "openOldZipPackage", "ActionButtonWebview");
        }

    }

    @Override
    public void setStatusBarGradient(GradientDrawable gradientDrawable) {
        if (gradientDrawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                statusBarGradientView.setBackground(gradientDrawable);
            }
        } else {
            statusBarGradientView.setVisibility(View.GONE);
        }
    }

    /**
     * Verifies the checksum of the downloaded zip, updates the download flags and unzips the package
     *
     * @param _id      category id with environment of the package
     * @param isForced whether the download was a forced one
     * @param env      environment of the package
     */
    public final void unzipPackageAndNotify2(String _id, boolean isForced, String env) {
        if (!unzipInProgress) {
            unzipInProgress = true;
            boolean isCheckSumMatch = true;
            File zipFile = new File(getFilesDir() + "/dhq/ZIPS/" + _id + ".zip");
            String checksum = getZipPackageChecksum(env);
            if (checksum != null)
                isCheckSumMatch = Utils.verifyChecksum(checksum, zipFile);
            if (isCheckSumMatch) {
                if (AppDatabase.getInstance().existsInTable(_id, "video_downloading_table", "_videocid"))
                    AppDatabase.getInstance().deleteRecord(_id, "video_downloading_table", "_videocid");

                Utils.sendLocalBroadcast("Update_DownloadMAnager", this, null);
                ArrayList<CategoryVO> categories = AppSession.getInstance().getMetaVO().getActionarray();
                // position of the parent folder category
                int updateCount = -1;
                for (int categoryCount = 0; categoryCount < categories.size(); categoryCount++) {
                    if (categories.get(categoryCount).getCategoryId().equals(parentCategoryId)) {
                        parentCategory = categories.get(categoryCount);
                        updateCount = categoryCount;
                        break;
                    }
                }
                if (parentCategory != null && parentCategory.getDescription().equalsIgnoreCase("folderview")) {
                    for (int subCategory = 0; subCategory < parentCategory.getActionarray().size(); subCategory++) {
                        if (parentCategory.getActionarray().get(subCategory).getCategoryId().equals(categoryId)) {
                            Utils.getEnvDetails(parentCategory.getActionarray().get(subCategory), currentEnv).setDownloadZip(false);
                            setUpdateAlert(Utils.getEnvDetails(parentCategory.getActionarray().get(subCategory), currentEnv), true);

                            if (updateCount != -1) {
                                // The folder is written back into the list before the meta is
                                // saved, and the session is marked changed.
                                categories.set(updateCount, parentCategory);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppDatabase.getInstance().saveMetaVO(AppSession.getInstance().getMetaVO());
                                    }
                                }).start();
                                AppSession.getInstance().setMetaChanged(true);
                            }

                            Utils.logMessage("e", "ActionButtonWebView->unzipPackageAndNotify()", "Set DownloadZip to false ->" + categoryId + currentEnv);
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < categories.size(); i++) {
                        if (categories.get(i).getCategoryId().equals(categoryId)) {
                            Utils.getEnvDetails(categories.get(i), currentEnv).setDownloadZip(false);
                            setUpdateAlert(Utils.getEnvDetails(categories.get(i), currentEnv), true);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDatabase.getInstance().saveMetaVO(AppSession.getInstance().getMetaVO());
                                }
                            }).start();
                            Utils.logMessage("e", "ActionButtonWebView->unzipPackageAndNotify()", "Set DownloadZip to false ->" + categoryId + currentEnv);
                            break;
                        }
                    }
                }
            } else {
                // After a mismatch the zip is gone, so a following UnzipTask returns null unless
                // the extracted folder already exists, and the reinstall status is shown.
                Utils.logMessage("e", "Cheksum is Different", Utils.currentCategoryKey + Utils.currentEnv);
                if (zipFile.exists())
                    Utils.deleteRecursively(zipFile);
                Utils.getEnvDetails(category, env).setZip_download_count(Utils.getEnvDetails(category, env).getZip_download_count() + 1);
                setUpdateAlert(Utils.getEnvDetails(category, env), true);
                if (AppDatabase.getInstance().existsInTable(_id, "video_downloading_table", "_videocid"))
                    AppDatabase.getInstance().deleteRecord(_id, "video_downloading_table", "_videocid");
            }
            // The second element is never read; zipAndExtract uses only the first.
            String[] params = {_id, ""};
            if (isForced) {
                // Unzip only when this screen is in the foreground
                if (Utils.getTopActivityName(ActionButtonWebview.this).equals(getClass().getName())) {
                    Utils.logMessage("e", "is Forced:", Utils.currentCategoryKey + Utils.currentEnv);
                    new UnzipTask(ActionButtonWebview.this, "unzip").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
            } else {
                Utils.logMessage("e", "Received id Finish:", Utils.currentCategoryKey + Utils.currentEnv);
                // Non-forced: in front with the id equal to the static key plus environment it
                // unzips; otherwise it unzips only after a checksum match and also posts the
                // installed notification.
                if (Utils.getTopActivityName(ActionButtonWebview.this).equals(getClass().getName()) && _id.equalsIgnoreCase(Utils.currentCategoryKey + Utils.currentEnv)) {
                    new UnzipTask(ActionButtonWebview.this, "unzip").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                } else if (isCheckSumMatch) {
                    new UnzipTask(ActionButtonWebview.this, "unzip").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    Utils.showInstalledNotification(this, parentCategory, category, getIntent().getExtras().getBoolean("isLocalView"), parentCategoryId, categoryId, currentUrl);
                }
            }
        }
    }

    /**
     * Returns the package checksum of the given environment
     *
     * @param env environment suffix
     * @return checksum, or null when not available
     */
    public final String getZipPackageChecksum(String env) {
        String checksum = null;
        try {
            switch (env) {
                case "":
                    if (category.getProdDetailsVO() != null)
                        checksum = category.getProdDetailsVO().getPackage_checksum();
                    else
                        checksum = category.getPackage_checksum();
                    break;
                case "_beta":
                    if (category.getBetaDetailsVO() != null)
                        checksum = category.getBetaDetailsVO().getPackage_checksum();
                    break;
                case "_dev":
                    if (category.getDevDetailsVO() != null)
                        checksum = category.getDevDetailsVO().getPackage_checksum();
                    break;
            }
        } catch (Exception e) {
            Utils.logException(e, "getZipPackageCheckSumFromKB", "");

        }

        return checksum;
    }

    /**
     * Asks the user whether the new version of the app should be downloaded and opened now
     */
    public void showUpdateDialog() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
        builder1.setMessage("New Version of this App is Available. Do you want to Download and Open it now?");
        builder1.setTitle("New Update Available");
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        updateDialogShown = false;
                        CategoryVO categoryToInit = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), categoryId);
                        Utils.openMicroApp(ActionButtonWebview.this, categoryToInit);
                        finish();
                    }
                });

        builder1.setNegativeButton(
                "Later",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        updateDialogShown = false;
                    }
                });

        builder1.show();
        updateDialogShown = true;
    }

    /**
     * Shows the selection prompt and the row for one environment with its version code; production
     * falls back to the category's own version code when it has no details.
     */
    public final void showEnvSelectionUI(String env) {
        tvSelectEnvText.setVisibility(View.VISIBLE);
        envSelectionShown = true;

        try {
            switch (env) {
                case "":
                    llProdEnv.setVisibility(View.VISIBLE);
                    if (category.getProdDetailsVO() != null) {
                        tvProdVersion.setText(category.getProdDetailsVO().getZipVersionCode());
                    } else {
                        tvProdVersion.setText(category.getZipVersionCode());
                    }
                    break;
                case "_beta":
                    llBetaEnv.setVisibility(View.VISIBLE);
                    if (category.getBetaDetailsVO() != null) {
                        tvBetaVersion.setText(category.getBetaDetailsVO().getZipVersionCode());
                    }
                    break;
                case "_dev":
                    llDevEnv.setVisibility(View.VISIBLE);
                    if (category.getDevDetailsVO() != null) {
                        tvDevVersion.setText(category.getDevDetailsVO().getZipVersionCode());
                    }
                    break;
            }
        } catch (Exception e) {
            Utils.logException(e, "showEnvSelectionUI", "ActionButtonWebview");

        }
    }

    /**
     * Records the environment, clears the selection state and sets the static key, environment and
     * active download id that incoming broadcasts are matched against. It does nothing when the
     * intent has no extras.
     */
    public final void startMicroApp2(String env, CategoryVO categoryVO) {
        envSelectionShown = false;
        envName = env;
        multiEnvMode = false;
        hideEnvSelectionUI();
        if (getIntent() != null && getIntent().getExtras() != null) {
            try {

                Utils.currentCategoryKey = toCategoryKey(categoryId);
                Utils.currentEnv = env;
                AppSession.getInstance().setCurrentEnv(env);
                AppConfig.setActiveCid(Utils.getCategoryIdWithEnv(categoryId, env));
                if (localViewMode) {

                    CategoryVO categoryToShow = Utils.getEnvDetails(category, env);

                    category.setAppUninstalled(false);
                    boolean isForced;
                    // Any download type other than "OPT", ignoring case, or a missing one counts
                    // as forced.
                    if (categoryToShow == null || categoryToShow.getZipDownloadType() == null
                            || !categoryToShow.getZipDownloadType().equalsIgnoreCase("OPT")) {
                        isForced = true;
                    } else
                        isForced = false;

                    if (currentUrl != null && !currentUrl.equals("")) {
                        categoryNameText.setText(category.getName());
                        if (categoryImage.getVisibility() == View.VISIBLE) {
                            loadCategoryImage(categoryImage);
                        }
                        String zipVersion = Utils.getZipVersion(category, categoryVO);
                        String zipPkgVersionCode = Utils.getZipPackageVersionCode(category, categoryVO);

                        // Three candidate folders: the extracted folder of the current version,
                        // the package folder of the current version and the older package folder;
                        // openLocalIndexIfExists tries them in this order.
                        File _newerZipPkg = new File(Utils.getExtractedPackagePath(this, categoryId, zipVersion, env));
                        File _newZipPkg = new File(Utils.getZipPackagePath(this, categoryId, zipPkgVersionCode, env));
                        File _olderZipPkg = new File(Utils.getOlderZipPackagePath(this, categoryId, env));

                        if (_newerZipPkg.exists()) {
                            categoryToShow.setDownloadZip(false);
                            Utils.logMessage("e", "ActionButtonWebView->startMicroApp()", "Set DownloadZip to false ->" + categoryId + env);

                            // An empty extracted folder is deleted and the environment marked for
                            // download again.
                            if (_newerZipPkg.listFiles().length == 0) {
                                Utils.deleteRecursively(_newerZipPkg);
                                categoryToShow.setDownloadZip(true);
                                Utils.logMessage("e", "ActionButtonWebView->startMicroApp()", "Set DownloadZip to true ->" + categoryId + env);
                            }
                        }

                        boolean isonline = Utils.isNetworkAvailable(this);
                        // The download section replaces the splash only when a download is needed
                        // or running and the device is online.
                        if ((categoryToShow.isDownloadZip() || AppDatabase.getInstance().isDownloading(Utils.getCategoryIdWithEnv(categoryId, currentEnv)))) {

                            if (isonline) {
                                appSplashSection.setVisibility(View.GONE);
                                zipDownloadProgressSection.setVisibility(View.VISIBLE);
                            }
                        }

                        // An update with an older package on disk: "OPT" shows the upgrade prompt
                        // with download and skip buttons, where screen type 6 hides skip and adds
                        // the recommendation text; any other type downloads at once.
                        if (categoryToShow.isDownloadZip() && (_newZipPkg.exists() || _olderZipPkg.exists())) {

                            if (categoryToShow.getZipDownloadType() != null
                                    && categoryToShow.getZipDownloadType().equals("OPT")) {
                                appSplashSection.setVisibility(View.GONE);
                                zipDownloadProgressSection.setVisibility(View.VISIBLE);
                                txtUpgrade.setTypeface(lightTypeface);
                                txtUpgrade.setVisibility(View.VISIBLE);
                                txtUpgrade.setTextSize(32.0f);
                                pbDownload.setVisibility(View.INVISIBLE);
                                tvDownloadingText.setVisibility(View.GONE);
                                runAppTV.setVisibility(View.GONE);
                                doNotCloseAppTexr.setVisibility(View.GONE);
                                aboutThisAppLayout.setVisibility(View.VISIBLE);
                                skipLayout.setVisibility(View.VISIBLE);
                                if (screenType == 6) {
                                    tvRecommendDuringOptInstall.setVisibility(View.VISIBLE);
                                    tvLessTimeDuringOptInstall.setVisibility(View.VISIBLE);
                                    skipDownloadButton.setVisibility(View.GONE);
                                }
                            } else {
                                // Updated zip handling for auto update downloads
                                if (screenType == 6) {
                                    tvDownloadingText.setText(R.string.installing_update);
                                }
                                appSplashSection.setVisibility(View.GONE);
                                zipDownloadProgressSection.setVisibility(View.VISIBLE);
                                downloadZipFile(isForced);
                            }

                        } else if (categoryToShow.isDownloadZip()) {
                            appSplashSection.setVisibility(View.GONE);
                            zipDownloadProgressSection.setVisibility(View.VISIBLE);
                            downloadZipFile(isForced);
                        } else {
                            /*
                            Content isn't marked as download = true
                            Open Current Version of Unzipped package
                            For 1st time install, if not current version, check for older version of the extracted package
                             */
                            if (!AppDatabase.getInstance().isDownloading(Utils.getCategoryIdWithEnv(categoryId, currentEnv))) {
                                boolean createdNew = openLocalIndexIfExists(_newerZipPkg, _newZipPkg, _olderZipPkg);

                                if (!createdNew) {
                                    // Unzip only when the zip file exists
                                    String _id = Utils.getCategoryIdWithEnv(categoryId, currentEnv);
                                    boolean isFileExistInZip = Utils.isZipAvailable(context, _id);
                                    if (isFileExistInZip) {
                                        String[] params = {_id, ""};
                                        new UnzipTask(this, "unzip").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                                        Utils.logMessage("e", "ActionButonWebview -> startMicroApp", "Local Package Not Found, unzipping");
                                    } else {
                                        appSplashSection.setVisibility(View.GONE);
                                        zipDownloadProgressSection.setVisibility(View.VISIBLE);
                                        downloadZipFile(isForced);

                                        Utils.logMessage("e", "ActionButonWebview -> startMicroApp", "Zip file not available but marked as complete in DB (Should never be reached), downloading it again");

                                        appSplashSection.setVisibility(View.GONE);
                                        zipDownloadProgressSection.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    Utils.logMessage("e", "ActionButonWebview -> startMicroApp", "Local Package Found and Available");
                                }
                            } else {
                                // Content is already downloading, check if the extracted package already exists
                                if (_newerZipPkg.exists()) {
                                    Utils.logMessage("e", "ActionButtonWebView->startMicroApp()", "Downloading Is Progress, but already downloaded->" + categoryId + env);

                                    zipDownloadProgressSection.setVisibility(View.GONE);
                                    Utils.cancelDownload(Utils.getCategoryIdWithEnv(categoryId, env));
                                    openLocalIndexIfExists(_newerZipPkg, _newZipPkg, _olderZipPkg);
                                } else {
                                    Utils.logMessage("e", "ActionButtonWebView->startMicroApp()", "Unknown State->" + categoryId + env);
                                }
                            }
                        }

                    } else {
                        Toast.makeText(this, getResources().getString(R.string.download_url_not_available), Toast.LENGTH_SHORT).show();
                    }
                    // Saves the meta so the downloadZip flags changed above are kept.
                    Utils.saveMeta(this.context, AppSession.getInstance().getMetaVO());
                } else {
                    if (currentUrl != null && !currentUrl.equals("")) {
                        // Remote mode loads currentUrl with the progress bar when online; offline
                        // it shows the offline status with the height animation and status bar
                        // colours.
                        if (Utils.isNetworkAvailable(this)) {
                            loadWebPage(currentUrl, false);
                            statusInfo.setVisibility(View.GONE);
                            reinstallButton.setVisibility(View.GONE);
                        } else {
                            statusInfo.setVisibility(View.VISIBLE);
                            statusInfo.setText(getResources().getString(R.string.you_are_offline));

                            appSplashSection.setVisibility(View.GONE);
                            zipDownloadProgressSection.setVisibility(View.GONE);
                            doNotCloseAppTexr.setText(getResources().getString(R.string.you_are_offline));

                            HeightAnimation anim = new HeightAnimation(statusInfo, 700, 0);
                            anim.setStartHeight(statusInfo.getHeight());
                            statusInfo.startAnimation(anim);
                            updateStatusBarColors();
                        }

                    } else {
                        // URL not available
                        Utils.showAlertDialog(this, R.string.app_not_available, R.string.ok, R.string.app_not_available_title, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                                finish();
                            }
                        });
                    }

                }
                // Sync is scheduled for categoryId on every path through the try block.
                CloudantSyncWorker.scheduleSync(getApplicationContext(), categoryId);
                if (categoryVO != null) {
                    lastCategoryId = categoryVO.getCategoryId();
                    if (!TextUtils.isEmpty(categoryVO.getCategoryId())) {
                        lastResolvedCategoryId = categoryVO.getCategoryId();
                    } else if (!TextUtils.isEmpty(categoryId)) {
                        lastResolvedCategoryId = categoryId;
                    }
                } else if (!TextUtils.isEmpty(categoryId)) {
                    lastCategoryId = categoryId;
                    lastResolvedCategoryId = categoryId;
                }
            } catch (Exception ex) {
                Utils.logException(ex, "Init", "ActionButtonWebview");
            }
        }
    }

    /**
     * With the status app enabled, category id "0" with a URL starts the micro app, while any
     * other id or a missing URL opens the bundled status page. With it disabled only the status
     * text is shown.
     */
    public final void showStatusAppOrContent() {
        if (appVO.isShowStatusApp()) {
            if (categoryId != null && !TextUtils.isEmpty(categoryId)) {
                currentDetails = Utils.getEnvDetails(category, currentEnv);
                currentUrl = currentDetails.getDesignation();

                if (categoryId.equals("0") && !TextUtils.isEmpty(currentUrl)) {
                    initCategoryView(category);
                    startMicroApp2(currentEnv, category);
                } else {
                    showStatusAppFallback();
                }
            } else {
                showStatusAppFallback();
            }
        } else {
            statusInfo.setVisibility(View.VISIBLE);
        }
    }

    public final void showStatusAppFallback() {
        statusInfo.setVisibility(View.GONE);

        // Uses the same deep link order as readIntentExtras; without either source the
        // "deepLinkingData" extra must exist.
        if (getIntent().getExtras().getBoolean("is_action", false)) {
            setDeepLinkData(getIntent().getExtras().getString("action_data", "").toString());
        } else if (getIntent().getExtras().getBoolean("notificationPage", false) && !TextUtils.isEmpty(getIntent().getExtras().getString("hidden_payload", ""))) {
            setDeepLinkData(getIntent().getExtras().getString("hidden_payload").toString());
        } else {
            setDeepLinkData(getIntent().getExtras().get("deepLinkingData").toString());
        }

        backSection.setVisibility(View.GONE);
        bottomBarButtonContainer.setVisibility(View.GONE);
        loadWebPage("file:///android_asset/workflowstatusapp/index.html", true);
    }

    /**
     * Sets the update alert flag of the given category
     *
     * @param categoryVO
     * @param value
     */
    public final void setUpdateAlert(CategoryVO categoryVO, boolean value) {
        // A null category is ignored.
        if (categoryVO != null) {
            categoryVO.setUpdateAlertFlag(value);
        }
    }

    public void showWhatsNewSheet(String whatsNew) {
        Bundle bundle = new Bundle();
        bundle.putString("whatsNewData", whatsNew);
        WhatsNewSheet whatsNewSheet = new WhatsNewSheet();
        whatsNewSheet.setArguments(bundle);
        whatsNewSheet.show(this.getSupportFragmentManager(), "ModalBottomSheet");
    }

    /**
     * Opens the index.html of the first existing package folder
     *
     * @param _newerZipPkg
     * @param _newZipPkg
     * @param _olderZipPkg
     * @return true if a page was loaded
     */
    public final boolean openLocalIndexIfExists(File _newerZipPkg, File _newZipPkg, File _olderZipPkg) {
        boolean createdNew = false;
        if (_newerZipPkg.exists()) {
            File result = new File(_newerZipPkg.getAbsolutePath() + "/index.html");
            if (result.exists()) {
                String path = result.getAbsolutePath();
                path = "file:///" + path;
                loadWebPage(path, true);
                createdNew = true;
            }
        } else if (_newZipPkg.exists()) {
            File result = new File(_newZipPkg.getAbsolutePath() + "/index.html");
            if (result.exists()) {
                String path = result.getAbsolutePath();
                path = "file:///" + path;
                loadWebPage(path, true);
                createdNew = true;
            }
        } else {
            File result = new File(_olderZipPkg.getAbsolutePath() + "/index.html");
            if (result.exists()) {
                String path = result.getAbsolutePath();
                path = "file:///" + path;
                loadWebPage(path, true);
                createdNew = true;
            }
        }
        return createdNew;
    }

    public final void updateStatusBarColors() {
        // From Lollipop only: hides or shows the status bar per category, tints it, then builds
        // the gradient and the bottom bar colour.
        if (Utils.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
            if (category != null && category.getStatus_bar_visibility().equalsIgnoreCase("0")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                View decorView = getWindow().getDecorView();
                if (Build.VERSION.SDK_INT >= 16) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                // The action bar is hidden together with the status bar.
                ActionBar actionBar = getActionBar();
                if (actionBar != null) {
                    actionBar.hide();
                }
                statusBarGradientView.setVisibility(View.GONE);
                statusBarHidden = true;
            } else {
                showStatusBar();
            }
            if (category != null) {
                ActivityHelper.applyStatusBarTint(this, ActivityHelper.getStatusBarColorOf(category));
            } else {
                ActivityHelper.applyStatusBarTint(this, null);
            }

            try {
                String startColor = null;
                String endColor;
                if (category != null) {
                    boolean isPlugin = category.getSubType().equalsIgnoreCase("plugin");
                    if (isPlugin && category.getStatus_bar_color().isEmpty()) {
                        statusBarGradientView.setVisibility(View.GONE);
                    }
                    if (!category.getStatus_bar_visibility().equalsIgnoreCase("0")) {
                        // Colours are hex strings given full opacity with an "FF" prefix, e.g.
                        // "1A2B3C" becomes FF1A2B3C; non-plugin categories use the app status
                        // colour at both ends, and a category gradient colour replaces the end.
                        startColor = "FF" + category.getStatus_bar_color();
                        endColor = "FF" + category.getStatus_bar_color();
                        if (!isPlugin) {
                            endColor = "FF" + appVO.getStatusbarColor();
                            startColor = endColor;
                        }

                        if (category.getStatusBarGradientColor() != null && !category.getStatusBarGradientColor().isEmpty()) {
                            endColor = "FF" + category.getStatusBarGradientColor();
                        }
                    } else {
                        // With the bar hidden both colours stay null, Long.parseLong throws and
                        // the catch skips the gradient, while the view is already gone.
                        endColor = startColor;
                    }
                } else {
                    if (screenType == 5) {
                        startColor = "FFFFFFFF";
                    } else {
                        startColor = "FF" + appVO.getStatusbarColor();
                    }
                    endColor = startColor;
                }
                // parseLong reads the eight hex digits and the int cast keeps the ARGB bits, e.g.
                // FF1A2B3C becomes a negative int with alpha 255.
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{(int) Long.parseLong(startColor, 16), (int) Long.parseLong(endColor, 16)});

                gradient.setCornerRadius(0f);
                setStatusBarGradient(gradient);

            } catch (Exception e) {
                Utils.logException(e, "initiateStatusBottomBarColor", "ActionButtonWebview");
            }
            try {
                // The default applies only when a category is present; a non-empty category colour
                // replaces it with the opaque form.
                String bottomBarColor = "000000";
                if (category != null) {
                    if (!category.getBottomBarColor().isEmpty()) {
                        bottomBarColor = "FF" + category.getBottomBarColor();
                    }
                    Utils.setBottomBarColor(this, bottomBarColor);
                }
            } catch (Exception e) {
                Utils.logException(e, "initiateStatusBottomBarColor", "ActionButtonWebview");

            }
        }
    }

    /**
     * Shows the what's new sheet once after an update of the current environment
     */
    public final void showWhatsNewIfNeeded() {
        try {
            if (currentDetails != null) {
                String whatsNew = currentDetails.getWhats_new();
                if ((!whatsNew.trim().isEmpty())) {
                    if (currentDetails.isUpdateAlertFlag()) {
                        showWhatsNewSheet(whatsNew);
                        setUpdateAlert(currentDetails, false);
                        new Thread(() -> {
                            AppDatabase.getInstance().saveMetaVO(AppSession.getInstance().getMetaVO());
                            AppSession.getInstance().setCategories(AppDatabase.getInstance().loadCategoryList());
                        }).start();
                    }
                }
            }
        } catch (Exception ex) {
            logException(ex, "showWhatsNew");
        }
    }

    /**
     * Returns the deep linking data to the calling activity
     */
    public void returnDeepLinkResult() {
        if (getDeepLinkData() != null) {
            String deepLinkingData = getDeepLinkData().toString();
            if (!deepLinkingData.isEmpty()) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("deepLinkingDataForCallBack", deepLinkingData);
                setResult(RESULT_OK, returnIntent);
            }
        }
    }

    /**
     * Hides the download progress UI once the download is done
     */
    public void hideDownloadUi() {
        zipDownloadProgressSection.setVisibility(View.GONE);
        if (!tncRequired)
            appSplashSection.setVisibility(View.VISIBLE);

        progressbarwebview.setVisibility(View.GONE);
        topbarProgressPercentage.setVisibility(View.GONE);
        pbDownload.setVisibility(View.INVISIBLE);
        tvDownloadingText.setVisibility(View.GONE);
        hideEnvSelectionUI();
    }
}
