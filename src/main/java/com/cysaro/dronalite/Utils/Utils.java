package com.cysaro.dronalite.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.BroadcastReceiver;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.CMSDetailAudioActivity;
import com.cysaro.dronalite.activities.CategoryDialogThemeActivity;
import com.cysaro.dronalite.activities.DronaLoginActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.MPinActivity;
import com.cysaro.dronalite.activities.MPinActivityNew;
import com.cysaro.dronalite.activities.NativeAppConnect;
import com.cysaro.dronalite.activities.NotificationActivity;
import com.cysaro.dronalite.activities.VideoPlayerScreen;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.LongJsonVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.dronalite.vo.SeamlessDataVO;
import com.cysaro.dronalite.vo.UserRegistrationDetailsVO;
import com.cysaro.ijp.R;
import com.edmodo.cropper.CropImageView;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.data.AppDatabase;
import app.download.DownloadManager;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.notification.PreferenceHelper;
import app.tasks.RegisterTask;
import app.tracking.TimeTracker;
import dhq__.config.AppConfig;
import dhq__.encryption.EncryptionExecutor;
import dhq__.encryption.EncryptionHelper;
import dhq__.listeners.DownloadListener;
import dhq__.queue.DownloadQueue;
import pl.droidsonroids.gif.GifImageView;

/**
 * Static helpers of the app: logging, local broadcasts, the pause/resume lock, navigation to the
 * content and micro-app screens, sign-in, backend requests, files and settings.
 */
public class Utils {

    /** Content types as the lists and detail screens switch on them (valueOf of the upper-cased type). */
    public enum TypeEnumaration { TEXT, S, FORM, Q, AUDIO, V, IG, P, PDF, N, NOTIFICATION, ARTICLE, EMBED }

    public static final String TAG = "DronaHQ";
    /** Time the app may stay in the background before the MPIN screen locks it again. */
    public static final long PAUSE_TIMEOUT_MS = 5 * 60 * 1000L;
    public static final String PAUSE_PREFS = "pause_resume_info_Pref";

    public static boolean biometricEnabled = true;
    public static ArrayList<CategoryVO> categoryList = new ArrayList<CategoryVO>();
    public static String currentCategoryKey = "";
    public static String currentEnv = "";
    public static int downloadCount;
    public static boolean isDeviceOnlyFlag;
    public static boolean isInitialized;
    public static boolean isNetworkAvailable = true;
    public static boolean isPaused;
    public static boolean isPendingRestart;
    public static boolean isRefreshing;
    public static boolean isSyncRunning;
    public static MetaVO metaInfo;
    public static boolean openHomeOnClose;
    public static String previousCategoryKey = "";
    public static int retryCount;

    static String topActivityName = "";
    static boolean lifecycleTracked;
    static final java.util.Set<Integer> startedActivities = new java.util.HashSet<Integer>();
    static long resumedAt;
    static long timeSpentMillis;

    // ---------------------------------------------------------------- logging and errors

    public static int logMessage(String level, String tag, String message) {
        int priority = "e".equalsIgnoreCase(level) ? Log.ERROR : "w".equalsIgnoreCase(level) ? Log.WARN
                : "i".equalsIgnoreCase(level) ? Log.INFO : "v".equalsIgnoreCase(level) ? Log.VERBOSE : Log.DEBUG;
        return Log.println(priority, tag == null || tag.isEmpty() ? TAG : tag, String.valueOf(message));
    }

    public static void logException(Throwable e, String where, String tag) {
        Log.e(tag == null || tag.isEmpty() ? TAG : tag, "Exception in " + where, e);
    }

    /** Logs an error with its code and appends it to files/dhq/logs.txt (sent with "Send logs"). */
    public static void reportError(int code, String message, String userKey, Context context, Exception e) {
        Log.e(TAG, code + " [" + userKey + "] " + message, e);
        Context app = context != null ? context : ApplicationController.getAppContext();
        if (app == null) return;
        try {
            try (FileOutputStream out = new FileOutputStream(new File(appFile(app, "/dhq"), "logs.txt"), true)) {
                out.write((formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + " " + code + " " + message + "\n").getBytes("UTF-8"));
            }
        } catch (IOException io) {
            Log.e(TAG, "logs.txt", io);
        }
    }

    /** Stores an error entry (code, cid, message) of a content item; a first one is also shown. */
    public static void addErrorMessage(String cid, int code, String message, boolean isNew, int id) {
        AppDatabase.getInstance().insertNotification(code, cid, message, formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        if (isNew) {
            Context app = ApplicationController.getAppContext();
            NotificationHelper.handleNotification(app, app.getString(R.string.systemmessage), message, 1, id, false, "");
        }
    }

    /** Stores a system notice (e.g. upgrade 284/286: "type%91~version%91~link%91~message%91~deadline") read at launch. */
    public static void saveNotification(String description, int type, String title, boolean replace, int id) {
        if (replace) AppDatabase.getInstance().deleteNotificationsByType(String.valueOf(type));
        AppDatabase.getInstance().insertNotification(type, title, description, formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
    }

    public static void logScreenView(Activity activity) {
        TimeTracker.getInstance().trackScreen(activity, activity.getClass().getSimpleName());
    }

    // ---------------------------------------------------------------- broadcasts

    /** Local broadcast; receivers read the extras from getExtras().getBundle("bundle"). */
    public static void sendLocalBroadcast(String action, Context context, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtra("bundle", bundle != null ? bundle : new Bundle());
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    public static void registerLocalReceiver(Context context, IntentFilter filter, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(receiver, filter);
    }

    public static void unregisterLocalReceiver(Context context, BroadcastReceiver receiver) {
        if (context != null && receiver != null)
            LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }

    public static void fireDocumentEvent(String event, Object parameters, CordovaWebView webView) {
        ActionButtonWebview.fireDocumentEvent(event, String.valueOf(parameters), webView);
    }

    // ---------------------------------------------------------------- pause / resume lock

    /** onPause of every screen: adds the time on screen and stores when the app was left. */
    public static void reportTimeSpentOnScreenSleep(Activity activity) {
        trackLifecycle(activity);
        long now = System.currentTimeMillis();
        if (resumedAt > 0) timeSpentMillis += now - resumedAt;
        resumedAt = 0;
        activity.getSharedPreferences(PAUSE_PREFS, Context.MODE_PRIVATE).edit().putLong("pause_time", now).apply();
    }

    /** No-argument resume hook: marks the app in the foreground and starts the screen timer. */
    public static void refreshAppState() {
        resumedAt = System.currentTimeMillis();
        AppSession.getInstance().setAppInForeground(true);
        trackLifecycle(ApplicationController.getAppContext());
    }

    public static void onAppResumed() {
        refreshAppState();
    }

    /** onResume of every screen: locks with the MPIN when the app stayed away longer than the limit. */
    public static void onAppResumed(Activity activity, SharedPreferences prefs) {
        restoreResumeState(activity, prefs, false);
    }

    /**
     * Starts MPinActivityNew when the MPIN is on, a user is signed in and more than PAUSE_TIMEOUT_MS
     * passed since the last pause. lockMpinScreen lets an MPIN screen itself be locked (MPIN change).
     */
    public static void restoreResumeState(Activity activity, SharedPreferences prefs, boolean lockMpinScreen) {
        topActivityName = activity.getClass().getName();
        if (prefs == null) prefs = activity.getSharedPreferences(PAUSE_PREFS, Context.MODE_PRIVATE);
        long pausedAt = prefs.getLong("pause_time", 0);
        prefs.edit().putBoolean("isAppInBackground", false).apply();
        boolean mpinScreen = activity instanceof MPinActivityNew || activity instanceof MPinActivity;
        if (pausedAt <= 0 || System.currentTimeMillis() - pausedAt < PAUSE_TIMEOUT_MS
                || (mpinScreen && !lockMpinScreen) || activity instanceof SplashScreenActivityNew
                || activity instanceof DronaLoginActivity || !isMpinLockOn(activity)) {
            return;
        }
        prefs.edit().putLong("pause_time", 0).apply();
        Intent lock = new Intent(activity, MPinActivityNew.class);
        lock.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(lock);
    }

    static boolean isMpinLockOn(Context context) {
        try {
            MetaVO meta = AppSession.getInstance().getMetaVO();
            String uid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context));
            return meta != null && meta.getApplicationVO() != null && meta.getApplicationVO().isMpinEnabled()
                    && uid != null && uid.length() > 0;
        } catch (Exception e) {
            logException(e, "isMpinLockOn", "Utils");
            return false;
        }
    }

    /** Stores whether the app went to the background (true) or was unlocked/resumed (false). */
    public static void saveAppBackgroundState(Activity activity, SharedPreferences prefs, boolean inBackground) {
        SharedPreferences.Editor editor = prefs.edit().putBoolean("isAppInBackground", inBackground);
        if (!inBackground) editor.putLong("pause_time", 0);
        editor.apply();
    }

    public static void recordBackgroundStart(Activity activity) {
        AppSession.getInstance().setAppInForeground(false);
        activity.getSharedPreferences(PAUSE_PREFS, Context.MODE_PRIVATE).edit()
                .putLong("background_start_time", System.currentTimeMillis()).apply();
    }

    /** Some screen of the app is started (followed through the activity lifecycle once tracking runs). */
    public static boolean isAppInForeground(Activity activity) {
        trackLifecycle(activity);
        synchronized (startedActivities) {
            return !startedActivities.isEmpty() || activity.hasWindowFocus();
        }
    }

    public static String getTopActivityName(Context context) {
        trackLifecycle(context);
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null)
                return tasks.get(0).topActivity.getClassName();
        } catch (Exception e) {
            logException(e, "getTopActivityName", "Utils");
        }
        return topActivityName;
    }

    /** Follows which screen is resumed, for getTopActivityName where the task list is not available. */
    static synchronized void trackLifecycle(Context context) {
        if (lifecycleTracked || context == null || !(context.getApplicationContext() instanceof Application)) return;
        lifecycleTracked = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { }
            public void onActivityStarted(Activity a) { started(a, true); }
            public void onActivityResumed(Activity a) { topActivityName = a.getClass().getName(); started(a, true); }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { started(a, false); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
    }

    static void started(Activity activity, boolean started) {
        synchronized (startedActivities) {
            if (started) startedActivities.add(System.identityHashCode(activity));
            else startedActivities.remove(System.identityHashCode(activity));
        }
    }

    /** Time spent in the app before the current screen (ms). */
    public static Object getStartTime() {
        return timeSpentMillis;
    }

    /** Time spent on the current screen so far (ms). */
    public static Object getEndTime() {
        return resumedAt > 0 ? System.currentTimeMillis() - resumedAt : 0L;
    }

    /** Milliseconds to whole minutes. */
    public static long toTimeUnits(Object millis) {
        return millis instanceof Number ? ((Number) millis).longValue() / 60000L : 0L;
    }

    public static void initPreferences() {
        if (resumedAt == 0) resumedAt = System.currentTimeMillis();
    }

    /** Ms since a stored time ("yyyy-MM-dd HH:mm:ss" GMT or millis); a token stands for its refresh date. */
    public static long getElapsedSince(Context context, String timeOrToken, long fallback) {
        long since = parseTimestamp(timeOrToken);
        if (since <= 0 && timeOrToken != null && !timeOrToken.isEmpty())
            since = parseTimestamp(AppDatabase.getInstance().getLastRefreshDate(AppSession.getInstance().getDeviceId(context)));
        return since <= 0 ? fallback : System.currentTimeMillis() - since;
    }

    public static long getElapsedSince(Context context, long sinceMillis, long fallback) {
        return sinceMillis <= 0 ? fallback : System.currentTimeMillis() - sinceMillis;
    }

    // ---------------------------------------------------------------- navigation

    /** Starts the screen (as a new task from a non-Activity context) and finishes the caller if asked. */
    public static void startActivityAndMaybeFinish(Context context, Intent intent, boolean finishCaller) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        if (finishCaller && context instanceof Activity) ((Activity) context).finish();
    }

    /** Remembers which content is being opened (prefs "cidInfoPref", read by the detail screens). */
    @SuppressWarnings("unchecked")
    public static void saveCidInfo(Context context, SharedPreferences prefs, String cid, String perishInfo, int position, Object origin) {
        String uid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context));
        prefs.edit().putString("cid", cid).putInt("position", position).putString("uid", uid)
                .putString("perishInfo", perishInfo == null ? "" : perishInfo).putBoolean("search", true)
                .putBoolean("isCascadeQuiz", false).commit();
        if (origin instanceof LinkedList) AppSession.getInstance().setCurrentList((LinkedList<DataVO>) origin);
    }

    public static void openContentOnClick(View view, DataVO data, int position, Context context, boolean fromInbox) {
        openContentOnClick(view, data, position, context, fromInbox, false);
    }

    /**
     * Opens a content item by its type: video in VideoPlayerScreen, audio in CMSDetailAudioActivity,
     * micro-app messages in their micro app, everything else in the detail screen
     * VideoScreenActivity (which fetches the content and starts gallery, quiz, form, slides and pdf viewers).
     */
    public static void openContentOnClick(View view, DataVO data, int position, Context context, boolean fromInbox, boolean fromDialog) {
        if (data == null) return;
        AppSession session = AppSession.getInstance();
        session.setCurrentData(data);
        session.setCurrentCid(data.getCid());
        session.setOpenedFromDialog(fromDialog);
        // The detail screens read the cid from cidInfoPref before their intent. A cid the caller
        // stored there stays, also one for other content (the up next of slides and forms).
        SharedPreferences cidInfo = context.getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
        if (cidInfo.getString("cid", null) == null)
            saveCidInfo(context, cidInfo, data.getCid(), "", position, null);
        if ("app_noti".equalsIgnoreCase(data.getTextSubtype()) && data.getAppId() != null && !data.getAppId().isEmpty()) {
            openMicroApp(context, ActionButtonWebview.class, data.getAppId(), data.getNotiId(), null);
            return;
        }
        String type = data.getType() == null ? "" : data.getType().toLowerCase(Locale.US);
        Class<?> screen = type.equals("v") || type.equals("video") ? VideoPlayerScreen.class
                : type.equals("audio") ? CMSDetailAudioActivity.class : VideoScreenActivity.class;
        Intent intent = new Intent(context, screen);
        intent.putExtra("cid", data.getCid());
        intent.putExtra("position", position);
        intent.putExtra("uid", AppDatabase.getInstance().getUserId(session.getDeviceId(context)));
        intent.putExtra("search", true);
        intent.putExtra("isCascadeQuiz", false);
        intent.putExtra("perishInfo", "");
        intent.putExtra("callFromSavedDownloads", AppDatabase.getInstance().existsInTable(data.getCid(), "saveToDownloads", "_cid"));
        intent.putExtra("callFromCache", !isNetworkAvailable(context));
        startActivityAndMaybeFinish(context, intent, false);
    }

    /** Finds a content item in the content cache, the inbox cache or (withDownloads) the saved downloads. */
    public static DataVO findDataByCid(String cid, boolean withDownloads) {
        if (cid == null) return null;
        AppDatabase db = AppDatabase.getInstance();
        DataVO data = db.getContentData(cid);
        if (data == null) {
            LinkedList<DataVO> inbox = db.getInboxItems();
            for (int i = 0; inbox != null && i < inbox.size(); i++)
                if (cid.equals(inbox.get(i).getCid())) return inbox.get(i);
        }
        if (data == null && withDownloads) {
            LongJsonVO saved = db.getDownloadedContent(cid);
            if (cid.equals(saved.getCidFromDB())) data = saved.fnGetDataVO();
        }
        return data;
    }

    public static void openMicroApp(Context context, CategoryVO category) {
        openMicroApp(context, new Intent(context, ActionButtonWebview.class), category);
    }

    /** Opens a micro app / action button like the home screen does (ActionButtonWebview screen type 2). */
    public static void openMicroApp(Context context, Intent intent, CategoryVO category) {
        if (category == null) {
            android.widget.Toast.makeText(context, R.string.short_cut_micro_app_not_available, android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        String view = category.getDescription() == null ? "" : category.getDescription();
        if (view.equalsIgnoreCase("folderview")) {
            intent = new Intent(context, CategoryDialogThemeActivity.class);
            intent.putExtra("catname", decodeUnicodeEscapes(category.getName()));
            intent.putExtra("catid", category.getCategoryId());
        } else if (view.equalsIgnoreCase("nativeview")) {
            intent = new Intent(context, NativeAppConnect.class);
            intent.putExtra("catId", category.getCategoryId());
            intent.putExtra("schemeUrl", category.getDesignation());
            intent.putExtra("dronaToNative", true);
        } else {
            intent.putExtra("title", decodeUnicodeEscapes(category.getName()));
            intent.putExtra("url", category.getDesignation());
            intent.putExtra("isOpenInBrowser", false);
            intent.putExtra("isLocalView", view.equalsIgnoreCase("localview"));
            if (category.isInFolder()) {
                intent.putExtra("catId", category.getFolderCatId());
                intent.putExtra("folderCategoryId", category.getCategoryId());
            } else {
                intent.putExtra("catId", category.getCategoryId());
            }
        }
        intent.putExtra("actionbuttonscreentype", 2);
        startActivityAndMaybeFinish(context, intent, false);
        startContentDownloadTask(context, "categoryAccessed", "", "GetCategoryContent.aspx", 9078, "0", category.getCategoryId());
    }

    /** Opens the micro app of a pushed message; the source intent's notification extras go along. */
    public static void openMicroApp(Context context, Class<?> screen, String appId, String notiId, Intent source) {
        Intent intent = new Intent(context, screen);
        if (source != null && source.getExtras() != null) intent.putExtras(source.getExtras());
        intent.putExtra("notid", notiId);
        openMicroApp(context, intent, findCategoryInMeta(AppSession.getInstance().getMetaVO(), appId));
    }

    /** Opens the store page of an app (HomePackageActivity banner with the catalogue data). */
    public static void openHomePackageActivity(CategoryVO category, Context context) {
        if (category == null) return;
        com.cysaro.dronalite.vo.CatalogueData data = com.cysaro.dronalite.vo.CatalogueData.getInstance();
        data.setId(category.getCategoryId());
        data.setType(category.getType());
        data.setFolderId(category.getFolderCatId());
        data.setName(category.getName());
        data.setImageUrl(category.getImageUrl());
        data.setPluginDescription(category.getPlugin_description());
        data.setDescription(category.getDescription());
        data.setWhatNew(category.getWhats_new());
        data.setZipVersionCode(category.getZipVersionCode());
        data.setOldZipVersionCode(category.getOldZipVersionCode());
        data.setSupportEmail(category.getSupportEmail());
        data.setSupportPhone(category.getSupportPhone());
        data.setTotalRating(category.getTotalRating());
        data.setAverageRating(category.getAverageRating());
        data.setMyRating(category.getMyRating());
        data.setMyFavourite(category.getMyFavorite());
        isRefreshing = true;
        Intent intent = new Intent(context, HomePackageActivity.class);
        intent.putExtra("fromGrid", true);
        startActivityAndMaybeFinish(context, intent, false);
    }

    /** Opens the status app (category "0") in ActionButtonWebview, screen type 5, with the notification extras. */
    public static void openStatusApp(Activity activity, Bundle extras, boolean finishCaller) {
        Intent intent = new Intent(activity, ActionButtonWebview.class);
        if (extras != null) intent.putExtras(extras);
        putCategoryExtrasByCode(intent, "statusview", 5, false);
        intent.putExtra("deepLinkingData", extras != null ? extras.getString("hidden_payload", "") : "");
        startActivityAndMaybeFinish(activity, intent, finishCaller);
    }

    /** "homescreen" = the custom home category of the app meta, "statusview" = the status app (id "0"). */
    public static void putCategoryExtrasByCode(Intent intent, String code, int screenType, boolean fromSignIn) {
        CategoryVO category = null;
        MetaVO meta = AppSession.getInstance().getMetaVO();
        if ("homescreen".equalsIgnoreCase(code)) {
            if (meta != null && meta.getApplicationVO() != null) category = meta.getApplicationVO().getCategoryVO();
        } else {
            category = findCategoryInMeta(meta, "0");
        }
        intent.putExtra("catId", category != null ? category.getCategoryId() : "0");
        intent.putExtra("isLocalView", category != null && "localview".equalsIgnoreCase(category.getDescription()));
        if (category != null) intent.putExtra("url", category.getDesignation());
        intent.putExtra("actionbuttonscreentype", screenType);
        intent.putExtra("fromSignIn", fromSignIn);
    }

    /** A pushed notification with a content id: opens NotificationActivity with its extras. */
    public static void handleNotificationClick(Activity activity, Intent source) {
        Intent intent = new Intent(activity, NotificationActivity.class);
        copyNotificationExtras(activity, intent, source.getExtras());
        if (source.getExtras() != null) {
            intent.putExtra("cid", source.getExtras().getString("cid"));
            intent.putExtra("message", source.getExtras().getString("message"));
            intent.putExtra("fromDownloads", source.getExtras().getBoolean("fromDownloads", false));
        }
        source.removeExtra("notificationPage");
        AppSession.getInstance().setLaunchedFromNotification(true);
        startActivityAndMaybeFinish(activity, intent, false);
    }

    public static void copyNotificationExtras(Context context, Intent intent, Bundle extras) {
        if (extras != null) intent.putExtras(extras);
    }

    /** Deep link .../cid/<cid>: the cached item opens directly, otherwise NotificationActivity fetches it. */
    public static void openContentFromUniversalLink(Activity activity, String cid) {
        if (cid == null || cid.isEmpty()) return;
        DataVO data = findDataByCid(cid, true);
        if (data != null) {
            saveCidInfo(activity, activity.getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE), cid, "", -1, null);
            openContentOnClick(null, data, -1, activity, false);
        } else {
            Intent intent = new Intent(activity, NotificationActivity.class);
            intent.putExtra("cid", cid);
            startActivityAndMaybeFinish(activity, intent, false);
        }
    }

    /** Any other deep link: shown as a web page in ActionButtonWebview (screen type 3). */
    public static void openUniversalLink(Activity activity, String link) {
        if (link == null || link.isEmpty()) return;
        Intent intent = new Intent(activity, ActionButtonWebview.class);
        intent.putExtra("url", link);
        intent.putExtra("catId", "");
        intent.putExtra("actionbuttonscreentype", 3);
        startActivityAndMaybeFinish(activity, intent, false);
    }

    public static void openInBrowser(String url, Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            logException(e, "openInBrowser", "Utils");
        }
    }

    public static Intent createShareIntent(Context context, String packageName, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(share, context.getString(R.string.app_name));
    }

    /** onNewIntent of a detail screen: the stored cid is dropped so the new intent's cid is used. */
    public static void clearBackStack(Activity activity) {
        activity.getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void handleNewIntent(Activity activity) {
        clearBackStack(activity);
    }

    /** The launch extras were acted on: the cid to open is removed so a re-delivered intent does not repeat it. */
    public static void clearSessionState(Activity activity) {
        if (activity.getIntent() != null) activity.getIntent().removeExtra("activitytolaunch");
        AppSession.getInstance().setPendingCid(null);
    }

    public static void markIntentHandled(Activity activity) {
        if (activity.getIntent() != null) activity.getIntent().removeExtra("notificationPage");
    }

    /** Puts the notification id on a micro-app URL (and the user id, as for every micro-app page). */
    public static String appendNotificationParams(String url, String notificationId) {
        return appendParam(appendParam(url, "uid", AppSession.getInstance().getUserId()), "noti_id", notificationId);
    }

    /** Adds the user id to a page URL for the micro app / banner page. */
    public static String appendUrlParams(String url, Activity activity) {
        String uid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(activity));
        return appendParam(url, "uid", uid);
    }

    static String appendParam(String url, String key, String value) {
        if (url == null || value == null || value.isEmpty() || url.startsWith("file:")) return url;
        try {
            return url + (url.contains("?") ? "&" : "?") + key + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return url;
        }
    }

    // ---------------------------------------------------------------- sign-in and session

    /**
     * The provider login for a token: an HS256 JWT (Google sign-up/sign-in) names its provider in
     * the claim "type"; any other token is the one-time token of the SAML login page.
     */
    public static RegisterTask buildSignInRequest(Context context, String token) {
        String provider = "saml";
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length == 3) {
            try {
                String claims = new String(android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP), "UTF-8");
                provider = new JSONObject(claims).optString("type", provider);
            } catch (Exception e) {
                logException(e, "buildSignInRequest", "Utils");
            }
        }
        return new RegisterTask(context, provider, token);
    }

    /** Runs a sign-in request built by buildSignInRequest. */
    public static void executeBackgroundTask(Context context, String label, RegisterTask request) {
        logMessage("i", "executeBackgroundTask", label + " " + request.providerId);
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void executeBackgroundTask(Activity activity, String label, RegisterTask request, GifImageView loader) {
        request.loadingView = loader;
        executeBackgroundTask(activity, label, request);
    }

    /** RegisterProvider.aspx (PROTOCOL.md): the reply JSON text, a failure word, or null on an error. */
    public static String getJsonStringOrNull(Context context, String providerId, String deviceId, String token) {
        try {
            JSONObject body = new JSONObject().put("provider_id", providerId).put("provider_token", token)
                    .put("device_id", deviceId).put("device_type", "android")
                    .put("app_name", context.getString(R.string.app_name))
                    .put("app_version", context.getString(R.string.version_name));
            return new ApiClient(context).postRequest(body.toString(), "RegisterProvider.aspx", 9065);
        } catch (Exception e) {
            reportError(9065, "RegisterProvider: " + e, deviceId, context, e);
            return null;
        }
    }

    /**
     * After a sign-in that stored the user (uid): the login screens close and the splash screen
     * routes on (MPIN or home) in a fresh task. Returns "activitydestroyed" so the sign-in task shows
     * no message; without a stored user the reply is {"resp":"1"} (server error message).
     */
    public static String fetchAccessToken(String uid, String deviceId, Context context, boolean finishCaller, boolean openHome) {
        String stored = AppDatabase.getInstance().getUserId(deviceId);
        if ((uid == null || uid.isEmpty()) && (stored == null || stored.isEmpty())) return "{\"resp\":\"1\"}";
        AppSession.getInstance().setUserId(uid != null && !uid.isEmpty() ? uid : stored);
        AppSession.getInstance().setLoggedIn(true);
        AppSession.getInstance().setFreshLogin(true);
        AppConfig.sessionActive = true;
        sendLocalBroadcast("finish_testimonial", context, null);
        if (openHome) {
            Intent intent = new Intent(context, SplashScreenActivityNew.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("fromSignIn", true);
            context.startActivity(intent);
        }
        if (finishCaller && context instanceof Activity) ((Activity) context).finish();
        return "activitydestroyed";
    }

    /** Account created or signed in on SelectChannelActivity: continues like a provider sign-in. */
    public static String handleFailure(String uid, String deviceId, Context context, boolean finishCaller, boolean openHome) {
        return fetchAccessToken(uid, deviceId, context, finishCaller, openHome);
    }

    /** 1 while the stored access token is within expires_in of its refresh date, else 0. */
    public static int getTokenValidity(Context context) {
        String deviceId = AppSession.getInstance().getDeviceId(context);
        String token = AppDatabase.getInstance().getAccessToken(deviceId);
        long refreshed = parseTimestamp(AppDatabase.getInstance().getLastRefreshDate(deviceId));
        long expiresIn = AppDatabase.getInstance().getTokenExpiry(deviceId) * 1000L;
        return token != null && !token.isEmpty() && refreshed > 0
                && System.currentTimeMillis() < refreshed + expiresIn ? 1 : 0;
    }

    /** Answers the page's getUserProfile with the signed-in user and the current token. */
    public static void getUserProfile(Context context, CallbackContext callback) {
        try {
            String deviceId = AppSession.getInstance().getDeviceId(context);
            AppDatabase db = AppDatabase.getInstance();
            JSONObject profile = new JSONObject();
            MetaVO meta = AppSession.getInstance().getMetaVO();
            UserRegistrationDetailsVO user = meta != null ? meta.getUserVO() : null;
            profile.put("uid", db.getUserId(deviceId));
            profile.put("channel_id", db.getChannelId(deviceId, context));
            if (user != null) {
                profile.put("user_name", user.getName()).put("user_email", user.getEmailID())
                        .put("user_desig", user.getDesignation()).put("user_profile_image", user.getUser_profile_image())
                        .put("user_curr_country", user.getUser_curr_country()).put("user_curr_city", user.getUser_curr_city())
                        .put("user_about", user.getUser_about());
            }
            profile.put("access_token", db.getAccessToken(deviceId));
            profile.put("expires_in", db.getTokenExpiry(deviceId));
            profile.put("last_refresh_date", db.getLastRefreshDate(deviceId));
            profile.put("key", new JSONObject().put("device_id", deviceId));
            callback.success(profile);
        } catch (Exception e) {
            logException(e, "getUserProfile", "Utils");
            callback.error("0");
        }
    }

    /** 1 when the nonce is the one stored for this device. */
    public static int verifyNonce(Context context, String nonce) {
        String stored = AppDatabase.getInstance().getNonce(AppSession.getInstance().getDeviceId(context));
        return stored != null && !stored.isEmpty() && stored.equals(nonce) ? 1 : 0;
    }

    /** Signs out: tokens, stored user and login flags are cleared and the login screen opens as a new task. */
    public static void logOutUser(Context context, boolean sessionExpired) {
        String deviceId = AppSession.getInstance().getDeviceId(context);
        try {
            AppDatabase db = AppDatabase.getInstance();
            db.saveTokens(deviceId, "", "", 0L, "");
            db.deleteRecord(deviceId, "user_id_table", "device_id");
            db.deleteRecord(deviceId, "mpin_table", "user_key");
            new ApiClient(context).clearTokens(context);
        } catch (Exception e) {
            logException(e, "logOutUser", "Utils");
        }
        AppSession session = AppSession.getInstance();
        session.setLoggedIn(false);
        session.setUserId(null);
        PreferenceHelper.setLoginFlag(context, false);
        PreferenceHelper.setRegistered(context, false);
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().remove("third_party_login_key").apply();
        context.getSharedPreferences(PAUSE_PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        context.getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE).edit().clear().apply();
        NotificationHelper.clearAppIconBadge(context);
        if (sessionExpired) {
            android.widget.Toast.makeText(context, R.string.session_expired_message, android.widget.Toast.LENGTH_LONG).show();
        }
        Intent login = new Intent(context, DronaLoginActivity.class);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(login);
    }

    /** After a sign-in (in the background): settings row, app meta and home grid for the new user. */
    public static void syncAppData(Context context) {
        app.data.ActivityHelper.init(context);
        String deviceId = AppSession.getInstance().getDeviceId(context);
        if (!AppDatabase.getInstance().existsInTable(deviceId, "settings_table", "device_id")) {
            AppDatabase.getInstance().insertSettings(deviceId, "false", "false", "false", "true", "true", "true", "3", "true", "true");
        }
        ApiClient client = new ApiClient(context);
        client.loadMeta(true);
        client.loadUpdates(true);
    }

    /** Body of CheckForUpdate.aspx (PROTOCOL.md). */
    public static JSONObject buildUpdateCheckRequest(Context context, int versionCode, String versionName) {
        JSONObject request = new JSONObject();
        try {
            String deviceId = AppSession.getInstance().getDeviceId(context);
            JSONObject data = new JSONObject().put("uid", AppDatabase.getInstance().getUserId(deviceId))
                    .put("device_id", deviceId).put("device_type", "android")
                    .put("app_version", versionName).put("version_code", versionCode);
            request.put("type", "checkForUpdate").put("data", data);
        } catch (JSONException e) {
            logException(e, "buildUpdateCheckRequest", "Utils");
        }
        return request;
    }

    /** Launch check: asks the backend for a newer version (notices 284/286 come back through UpgradeCheckTask). */
    public static void checkForUpdates(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            int versionCode = pm.getPackageInfo(activity.getPackageName(), 0).versionCode;
            // offline too: the task then applies the stored notices and the offline access limit
            new app.tasks.UpgradeCheckTask(activity, versionCode, activity.getString(R.string.version_name))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            logException(e, "checkForUpdates", "Utils");
        }
    }

    /** True when version a is newer than b (dotted numbers, e.g. "2.10" > "2.9"). */
    public static boolean isNewerVersion(String a, String b) {
        if (a == null || b == null) return false;
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseIntSafe(x[i]) : 0, q = i < y.length ? parseIntSafe(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    static int parseIntSafe(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- backend requests

    static void runInBackground(Runnable task) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /** POST through ApiClient; the reply text or a failure word. */
    static String post(Context context, String json, String endpoint, int code) {
        try {
            return new ApiClient(context).postRequest(json, endpoint, code);
        } catch (Exception e) {
            logException(e, "post " + endpoint, "Utils");
            return "wrongsettings";
        }
    }

    static JSONObject replyJson(String reply) {
        try {
            return ApiClient.isFailure(reply) ? null : new JSONObject(reply);
        } catch (JSONException e) {
            return null;
        }
    }

    static boolean isSuccess(String reply) {
        JSONObject json = replyJson(reply);
        return json != null && "1".equals(json.optString("success"));
    }

    /** {"type":type,"data":json}, or json itself when it already names its type. */
    static JSONObject typedBody(String type, String json) throws JSONException {
        JSONObject data = json == null || json.trim().isEmpty() ? new JSONObject() : new JSONObject(json);
        if (data.has("type") && data.has("data")) return data;
        return new JSONObject().put("type", type).put("data", data);
    }

    static JSONObject userData(Context context) throws JSONException {
        String deviceId = AppSession.getInstance().getDeviceId(context);
        return new JSONObject().put("uid", AppDatabase.getInstance().getUserId(deviceId))
                .put("channel_id", AppDatabase.getInstance().getChannelId(deviceId, context));
    }

    static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    /**
     * Typed request in the background. saveToDb answers action_save_successfull {urlToDownload, cid}
     * or action_save_unsuccessfull; submitPendingResponses (a stored body) answers
     * action_Pending_Submission_Successfull (the stored row is dropped) / UnSuccessfull; other types
     * are stored when not delivered.
     */
    public static void postToServer(final Context context, final String type, final String json, final String endpoint,
                                    final int code, final String extra) {
        runInBackground(new Runnable() {
            public void run() {
                try {
                    JSONObject body = typedBody(type, json);
                    if ("saveToDb".equals(type) && extra != null && !extra.isEmpty()) body.getJSONObject("data").put("url", extra);
                    String reply = post(context, body.toString(), endpoint, code);
                    boolean ok = isSuccess(reply);
                    Bundle b = bundle("urlToDownload", extra);
                    b.putString("cid", body.getJSONObject("data").optString("cid"));
                    if ("saveToDb".equals(type)) {
                        sendLocalBroadcast(ok ? "action_save_successfull" : "action_save_unsuccessfull", context, b);
                    } else if ("submitPendingResponses".equals(type)) {
                        if (ok) AppDatabase.getInstance().deleteRecord(json, "pending_request_table", "body");
                        sendLocalBroadcast(ok ? "action_Pending_Submission_Successfull" : "action_Pending_Submission_UnSuccessfull", context, b);
                    } else if (ApiClient.isFailure(reply)) {
                        saveFailedRequest(body.toString(), endpoint, context);
                    }
                } catch (JSONException e) {
                    logException(e, "postToServer " + type, "Utils");
                }
            }
        });
    }

    /** Typed request in the background; downloadContentDelete answers action_Delete_successfull {cidToDelete} or _unsuccessfull. */
    public static void sendServiceRequest(final Context context, final String type, final String json, final String endpoint, final int code) {
        runInBackground(new Runnable() {
            public void run() {
                try {
                    JSONObject body = typedBody(type, json);
                    String reply = post(context, body.toString(), endpoint, code);
                    if ("downloadContentDelete".equals(type)) {
                        sendLocalBroadcast(isSuccess(reply) ? "action_Delete_successfull" : "action_Delete_unsuccessfull", context,
                                bundle("cidToDelete", body.getJSONObject("data").optString("cid")));
                    }
                } catch (JSONException e) {
                    logException(e, "sendServiceRequest " + type, "Utils");
                }
            }
        });
    }

    /** Bookmark request (setBookmark body): action_bookmark_successful / _unsuccessful {itemPosition, cid}. */
    public static void startDataDownloadTask(final DataVO data, final Context context, final String json, final String endpoint,
                                             final int code, final int position) {
        runInBackground(new Runnable() {
            public void run() {
                String reply = post(context, json, endpoint, code);
                Bundle b = bundle("cid", data != null ? data.getCid() : "");
                b.putInt("itemPosition", position);
                sendLocalBroadcast(isSuccess(reply) ? "action_bookmark_successful" : "action_bookmark_unsuccessful", context, b);
            }
        });
    }

    /** Inbox card delete (deleteInboxContent body): action_delete_feed_success / _failed {itemPosition}. */
    public static void startSyncTask(final Activity activity, final String json, final String endpoint, final int code, final int position) {
        runInBackground(new Runnable() {
            public void run() {
                String reply = post(activity, json, endpoint, code);
                Bundle b = new Bundle();
                b.putInt("itemPosition", position);
                sendLocalBroadcast(isSuccess(reply) ? "action_delete_feed_success" : "action_delete_feed_failed", activity, b);
            }
        });
    }

    /** Community.aspx setLike; the new count comes back as action_update_likes_views {like_count, cid}. */
    public static void sendLikeRequest(final Activity activity, final String cid, final String uid, final String channelId,
                                       final String status, final String type) {
        runInBackground(new Runnable() {
            public void run() {
                try {
                    JSONObject data = new JSONObject().put("cid", cid).put("uid", uid).put("channel_id", channelId).put("like_status", status);
                    JSONObject reply = replyJson(post(activity, new JSONObject().put("type", type).put("data", data).toString(), "Community.aspx", 276));
                    if (reply != null && "1".equals(reply.optString("success"))) {
                        Bundle b = bundle("cid", cid);
                        b.putInt("like_count", reply.optInt("like_count"));
                        sendLocalBroadcast("action_update_likes_views", activity, b);
                        sendLocalBroadcast("action_update_likes_views_on_list", activity, b);
                    }
                } catch (JSONException e) {
                    logException(e, "sendLikeRequest", "Utils");
                }
            }
        });
    }

    /** Stores the like state (1/0) and count of a content item (also on the open content) and refreshes the lists. */
    public static void updateLikeStatus(Context context, String cid, int status, int count) {
        AppDatabase.getInstance().updateLikeCount(cid, status, count);
        DataVO current = AppSession.getInstance().getCurrentContent();
        if (current != null && cid.equals(current.getCid())) current.setFav(status == 1);
        sendLocalBroadcast("action_update_likes_views_on_list", context, bundle("cid", cid));
    }

    /** Usage event (categoryAccessed): data is json, or {uid, channel_id, cat_id, action_id}; reply not read. */
    public static void startContentDownloadTask(final Context context, final String type, final String json, final String endpoint,
                                                final int code, final String catId, final String actionId) {
        runInBackground(new Runnable() {
            public void run() {
                try {
                    JSONObject body = typedBody(type, json);
                    if (json == null || json.isEmpty())
                        body.put("data", userData(context).put("cat_id", catId).put("action_id", actionId));
                    post(context, body.toString(), endpoint, code);
                } catch (JSONException e) {
                    logException(e, "startContentDownloadTask", "Utils");
                }
            }
        });
    }

    /** Time spent in a micro app: GetCategoryContent.aspx appTimeSpent (PROTOCOL.md); reply not read. */
    public static void sendTimeSpent(final Context context, final long seconds, final String catId, final CategoryVO category, final String source) {
        runInBackground(new Runnable() {
            public void run() {
                try {
                    JSONObject data = userData(context).put("cat_id", catId).put("time_spent", seconds + "")
                            .put("app_type", category != null ? category.getDescription() : "").put("source", source);
                    post(context, new JSONObject().put("type", "appTimeSpent").put("data", data).toString(), "GetCategoryContent.aspx", 9078);
                } catch (JSONException e) {
                    logException(e, "sendTimeSpent", "Utils");
                }
            }
        });
    }

    /** Watched/accessed report (ContentAccessed.aspx); kept for a later replay when it cannot be delivered. */
    public static void startFetchTask(final Context context, final String request) {
        runInBackground(new Runnable() {
            public void run() {
                if (ApiClient.isFailure(post(context, request, "ContentAccessed.aspx", 9088)))
                    saveFailedRequest(request, "ContentAccessed.aspx", context);
            }
        });
    }

    /** Stores an undelivered request under its content id (data.cid) for a later replay. */
    public static void saveFailedRequest(String json, String endpoint, Context context) {
        String cid = "";
        try {
            JSONObject body = new JSONObject(json);
            cid = body.optJSONObject("data") != null ? body.optJSONObject("data").optString("cid") : body.optString("cid");
        } catch (JSONException e) {
            logException(e, "saveFailedRequest", "Utils");
        }
        AppDatabase.getInstance().queueRequest(cid, endpoint, json);
    }

    /** The content poll (GetContent.aspx, flat body); the reply text or a failure word. */
    public static String fetchContentFromServer(String json, Context context, Boolean silent) {
        return post(context, json, "GetContent.aspx", 276);
    }

    public static JSONObject getContentInfoRequest(Context context, String cid) {
        return buildContentActionJson(context, cid);
    }

    /** contentaction.aspx getContentInfo body for one cid. */
    public static JSONObject buildContentActionJson(Context context, String cid) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", "getContentInfo").put("data", userData(context).put("cid", cid));
        } catch (JSONException e) {
            logException(e, "buildContentActionJson", "Utils");
        }
        return body;
    }

    /** saveToDb data: {uid, channel_id, cid, size} with the size of the stored file in unit ("KB"/"MB"). */
    public static String buildDownloadJson(Context context, String cid, String unit) {
        try {
            long bytes = 0;
            for (String dir : new String[]{"/dhq/Videos", "/dhq/Audios", "/dhq/PDF"}) {
                File[] files = new File(context.getFilesDir() + dir).listFiles();
                for (int i = 0; files != null && i < files.length; i++)
                    if (files[i].getName().startsWith(cid + ".")) bytes += files[i].length();
            }
            long size = "MB".equalsIgnoreCase(unit) ? bytes / (1024 * 1024) : bytes / 1024;
            return userData(context).put("cid", cid).put("size", size + " " + unit).toString();
        } catch (JSONException e) {
            logException(e, "buildDownloadJson", "Utils");
            return "{}";
        }
    }

    public static String buildDownloadContentDeleteJson(Context context, String cid) {
        try {
            return userData(context).put("cid", cid).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /** POST with an explicit Authorization header (refreshtoken.aspx, Basic) or through a proxy. */
    static String httpPost(Context context, String url, String contentType, byte[] body, String authorization, Proxy proxy) {
        if (!isNetworkAvailable(context)) return "offline";
        HttpURLConnection connection = null;
        try {
            URL target = new URL(ApiClient.resolveUrl(url));
            connection = (HttpURLConnection) (proxy != null ? target.openConnection(proxy) : target.openConnection());
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            String token = authorization;
            if (token == null) {
                String stored = AppDatabase.getInstance().getAccessToken(AppSession.getInstance().getDeviceId(context));
                if (stored != null && !stored.isEmpty()) token = "Bearer " + stored;
            }
            if (token != null) connection.setRequestProperty("Authorization", token);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            if (proxy != null && status >= 400) return "wrongsettings"; // the proxy check (getUserId) was refused
            return readFully(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } catch (SocketTimeoutException e) {
            return "timedout";
        } catch (IOException e) {
            logException(e, "httpPost " + url, "Utils");
            return "wrongsettings";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    static String readFully(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }

    /** refreshtoken.aspx with the caller's Basic authorization. */
    public static String requestRefreshToken(String body, String url, int code, Context context, String deviceId, String authorization) {
        try {
            return httpPost(context, url, "application/json; charset=utf-8", body.getBytes("UTF-8"), authorization, null);
        } catch (IOException e) {
            reportError(code, "refresh token: " + e, deviceId, context, e);
            return null;
        }
    }

    /** JSON POST with the standard headers (Bearer token of the stored session). */
    public static String requestWithDefaultHeader(String json, String url, int code, Activity activity, String deviceId) {
        return post(activity, json, url, code);
    }

    /**
     * Reachability / proxy check (GetUserId.aspx, PROTOCOL.md); viaProxy sends it through the
     * proxy address and port saved in the settings. The reply text or a failure word.
     */
    public static String getUserId(String json, Activity activity, boolean viaProxy) {
        Proxy proxy = null;
        if (viaProxy) {
            SeamlessDataVO settings = AppDatabase.getInstance().getSeamlessData(AppSession.getInstance().getDeviceId(activity));
            if (settings != null && settings.getProxyAddress() != null && !settings.getProxyAddress().isEmpty())
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(settings.getProxyAddress(), parseIntSafe(settings.getPortNO())));
        }
        try {
            return httpPost(activity, "GetUserId.aspx", "application/json; charset=utf-8", json.getBytes("UTF-8"), null, proxy);
        } catch (IOException e) {
            return "wrongsettings";
        }
    }

    /** One chunk of an upload: the raw bytes at offset of the file key; the server answers "1". */
    public static String uploadChunk(String url, int code, Context context, byte[] data, String key, String offset, String type, String ext) {
        try {
            String query = "?key=" + URLEncoder.encode(key, "UTF-8") + "&offset=" + URLEncoder.encode(offset, "UTF-8")
                    + "&type=" + URLEncoder.encode(type, "UTF-8") + "&ext=" + URLEncoder.encode(ext, "UTF-8");
            return httpPost(context, ApiClient.resolveUrl(url) + query, "application/octet-stream", data, null, null);
        } catch (IOException e) {
            reportError(code, "uploadChunk " + url + ": " + e, AppSession.getInstance().getDeviceId(context), context, e);
            return "wrongsettings";
        }
    }

    /** Multipart upload: parts "file" (upload.<ext>), "type" and "data" (json); the JSON reply. */
    public static String uploadFileToServer(String url, Context context, File file, String ext, String type, JSONObject json) {
        try {
            HttpEntity entity = MultipartEntityBuilder.create()
                    .addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, "upload." + ext)
                    .addTextBody("type", type)
                    .addTextBody("data", json != null ? json.toString() : "{}", ContentType.APPLICATION_JSON)
                    .build();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            entity.writeTo(body);
            return httpPost(context, url, entity.getContentType().getValue(), body.toByteArray(), null, null);
        } catch (IOException e) {
            reportError(350, "uploadFileToServer " + url + ": " + e, AppSession.getInstance().getDeviceId(context), context, e);
            return "wrongsettings";
        }
    }

    // ---------------------------------------------------------------- app meta and categories

    /** JSON keys of PROTOCOL.md "app_meta format" that differ from the field name in lower_case_with_underscores. */
    static final Map<String, String> META_KEYS = new HashMap<String, String>();
    static {
        String[] pairs = {"AppVO.biometriceEnabled", "biometric_enabled", "AppVO.categoryVO", "home_category",
                "CategoryVO.categoryId", "id", "CategoryVO.name", "title", "CategoryVO.description", "app_type",
                "CategoryVO.designation", "url", "CategoryVO.imageUrl", "icon_img", "CategoryVO.displayIndex", "display_order",
                "CategoryVO.myFavorite", "my_fav", "CategoryVO.newCategory", "is_new", "CategoryVO.zipDownloadType", "install_type",
                "CategoryVO.nativeDownloadURL", "native_download_url", "CategoryVO.prodDetailsVO", "prod_details",
                "CategoryVO.betaDetailsVO", "beta_details", "CategoryVO.devDetailsVO", "dev_details",
                "CategoryVO.actionarray", "actions", "CategoryVO.categoryarray", "categories"};
        for (int i = 0; i < pairs.length; i += 2) META_KEYS.put(pairs[i], pairs[i + 1]);
    }

    static final Gson META_GSON = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        public String translateName(Field f) {
            String key = META_KEYS.get(f.getDeclaringClass().getSimpleName() + "." + f.getName());
            return key != null ? key : FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(f);
        }
    }).create();

    /** AppVO of a reply's "app_meta" (or of the object itself); its category lists go onto meta. */
    public static AppVO parseAppVO(JSONObject json, Context context, MetaVO meta) {
        JSONObject appMeta = json.optJSONObject("app_meta") != null ? json.optJSONObject("app_meta") : json;
        AppVO appVO = META_GSON.fromJson(appMeta.toString(), AppVO.class);
        if (meta != null && appMeta.optJSONArray("categories") != null)
            meta.setCategoryarray(parseCategoryList(appMeta.optJSONArray("categories")));
        if (meta != null && appMeta.optJSONArray("action_buttons") != null)
            meta.setActionarray(parseCategoryList(appMeta.optJSONArray("action_buttons")));
        return appVO;
    }

    public static ArrayList<CategoryVO> parseCategoryList(JSONArray array) {
        ArrayList<CategoryVO> list = new ArrayList<CategoryVO>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) list.add(META_GSON.fromJson(item.toString(), CategoryVO.class));
        }
        return list;
    }

    /** A category, action button or folder child by id; also the home category of the app meta. */
    public static CategoryVO findCategoryInMeta(MetaVO meta, String id) {
        if (meta == null || id == null) return null;
        CategoryVO found = findIn(meta.getActionarray(), id);
        if (found == null) found = findIn(meta.getCategoryarray(), id);
        if (found == null && meta.getApplicationVO() != null && meta.getApplicationVO().getCategoryVO() != null
                && id.equals(meta.getApplicationVO().getCategoryVO().getCategoryId()))
            found = meta.getApplicationVO().getCategoryVO();
        return found;
    }

    static CategoryVO findIn(List<CategoryVO> list, String id) {
        for (int i = 0; list != null && i < list.size(); i++) {
            CategoryVO c = list.get(i);
            if (id.equals(c.getCategoryId())) return c;
            CategoryVO child = findIn(c.getActionarray(), id);
            if (child == null) child = findIn(c.getCategoryarray(), id);
            if (child != null) return child;
        }
        return null;
    }

    public static CategoryVO findCategoryById(String id) {
        return findCategoryInMeta(AppSession.getInstance().getMetaVO(), id);
    }

    /** The micro app open in the web view (currentCategoryKey "cat<id>"). */
    public static CategoryVO getCurrentCategory(AbstractAppPauseActivity activity) {
        return currentCategoryKey != null && currentCategoryKey.startsWith("cat") ? findCategoryById(currentCategoryKey.substring(3)) : null;
    }

    public static int indexOfCategory(ArrayList<CategoryVO> list, CategoryVO category) {
        for (int i = 0; list != null && category != null && i < list.size(); i++)
            if (list.get(i).getCategoryId().equals(category.getCategoryId())) return i;
        return -1;
    }

    public static void sortByDisplayIndex(ArrayList<CategoryVO> list) {
        Collections.sort(list, new Comparator<CategoryVO>() {
            public int compare(CategoryVO a, CategoryVO b) {
                return a.getDisplayIndex() - b.getDisplayIndex();
            }
        });
    }

    /** Favourites first (stable, so the display order stays within each group). */
    public static void sortByFavorite(ArrayList<CategoryVO> list) {
        Collections.sort(list, new Comparator<CategoryVO>() {
            public int compare(CategoryVO a, CategoryVO b) {
                return b.getMyFavorite() - a.getMyFavorite();
            }
        });
    }

    /** Visible categories, action buttons and folder children whose name contains text. */
    public static ArrayList<CategoryVO> searchCategories(MetaVO meta, String text) {
        ArrayList<CategoryVO> result = new ArrayList<CategoryVO>();
        if (meta == null || text == null) return result;
        ArrayList<CategoryVO> all = new ArrayList<CategoryVO>(meta.getCategoryarray());
        all.addAll(meta.getActionarray());
        for (int i = 0; i < all.size(); i++) {
            CategoryVO c = all.get(i);
            if ("folderview".equalsIgnoreCase(c.getDescription())) all.addAll(c.getActionarray());
            else if (c.getIsHidden() != 1 && c.getName().toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault())))
                result.add(c);
        }
        return result;
    }

    /** setFavIcon succeeded: my_fav 1 for add_icons, 0 for remove_icons ({id, type}), stored with the meta. */
    public static void updateCategoriesFromJson(JSONArray addIcons, JSONArray removeIcons) {
        for (int pass = 0; pass < 2; pass++) {
            JSONArray icons = pass == 0 ? addIcons : removeIcons;
            for (int i = 0; icons != null && i < icons.length(); i++) {
                JSONObject icon = icons.optJSONObject(i);
                CategoryVO c = findCategoryById(icon != null ? icon.optString("id") : icons.optString(i));
                if (c != null) c.setMyFavorite(pass == 0 ? 1 : 0);
            }
        }
        saveMeta(ApplicationController.getAppContext(), AppSession.getInstance().getMetaVO());
    }

    /** Stores the meta in the database and makes it the session's (and the search screen's) meta. */
    public static void saveMeta(Context context, MetaVO meta) {
        if (meta == null) return;
        AppDatabase.getInstance().saveMetaVO(meta);
        AppSession.getInstance().setMetaInfo(meta);
        metaInfo = meta;
    }

    /** Loads the stored meta into the session when a screen is opened without it (e.g. from a notification). */
    public static void fillMetaVoIfEmpty() {
        MetaVO meta = AppSession.getInstance().getMetaVO();
        if (meta == null || meta.getApplicationVO() == null) {
            meta = AppDatabase.getInstance().getMetaVO();
            if (meta != null) AppSession.getInstance().setMetaInfo(meta);
        }
        if (metaInfo == null) metaInfo = AppSession.getInstance().getMetaVO();
    }

    public static void prepareActivity() {
        fillMetaVoIfEmpty();
    }

    public static void onScreenCreated() {
        fillMetaVoIfEmpty();
    }

    public static void initializeApp() {
        fillMetaVoIfEmpty();
    }

    /** Start-up: database and lifecycle tracking. */
    public static void initialize(Context context) {
        app.data.ActivityHelper.init(context);
        trackLifecycle(context);
    }

    public static void prepareShortcutContext(Context context) {
        app.data.ActivityHelper.init(context);
    }

    public static Object getApplicationInstance() {
        return ApplicationController.getInstance();
    }

    // ---------------------------------------------------------------- micro-app packages

    /** prod (""), "_beta" or "_dev" details of a category; the category itself when it has none; empty details without a category. */
    public static CategoryVO getEnvDetails(CategoryVO category, String env) {
        if (category == null) return new CategoryVO();
        CategoryVO details = "_beta".equals(env) ? category.getBetaDetailsVO()
                : "_dev".equals(env) ? category.getDevDetailsVO() : category.getProdDetailsVO();
        return details != null ? details : category;
    }

    /** Download key of a micro-app package: "cat" + id + env suffix, e.g. "cat12_beta". */
    public static String getCategoryIdWithEnv(String id, String env) {
        return "cat" + id + (env == null ? "" : env);
    }

    /** Version of the package to run (the details of the chosen environment win). */
    public static String getZipVersion(CategoryVO category, CategoryVO details) {
        return details != null ? details.getZipVersionCode() : category.getZipVersionCode();
    }

    /** Version of the package installed before the current one. */
    public static String getZipPackageVersionCode(CategoryVO category, CategoryVO details) {
        return details != null ? details.getOldZipVersionCode() : category.getOldZipVersionCode();
    }

    static String appsDir(Context context) {
        return context.getFilesDir() + "/dhq/Apps/";
    }

    /** Folder of an extracted package version: files/dhq/Apps/cat<id><env>_<version>. */
    public static String getZipPackagePath(Context context, String catId, String version, String env) {
        return appsDir(context) + getCategoryIdWithEnv(catId, env) + "_" + version;
    }

    public static String getExtractedPackagePath(Context context, String catId, String version, String env) {
        return getZipPackagePath(context, catId, version, env);
    }

    /** Unversioned folder of packages installed by older app versions. */
    public static String getOlderZipPackagePath(Context context, String catId, String env) {
        return appsDir(context) + getCategoryIdWithEnv(catId, env);
    }

    /** The downloaded (not yet extracted) zip files/dhq/ZIPS/<key>.zip exists. */
    public static boolean isZipAvailable(Context context, String key) {
        return new File(context.getFilesDir() + "/dhq/ZIPS/" + key + ".zip").exists();
    }

    static File[] packageFolders(Context context, final String catId) {
        File[] all = new File(appsDir(context)).listFiles();
        ArrayList<File> result = new ArrayList<File>();
        for (int i = 0; all != null && i < all.length; i++) {
            String name = all[i].getName();
            if (name.equals("cat" + catId) || name.startsWith("cat" + catId + "_")) result.add(all[i]);
        }
        return result.toArray(new File[0]);
    }

    /** The micro app has files on the device (an extracted package that uninstalling would free). */
    public static boolean freeSpaceBytes(CategoryVO category) {
        return packageFolders(ApplicationController.getAppContext(), category.getCategoryId()).length > 0;
    }

    /** The current production package of the micro app is extracted (its index.html exists). */
    public static boolean isInstalled(CategoryVO category) {
        Context context = ApplicationController.getAppContext();
        CategoryVO prod = getEnvDetails(category, "");
        return new File(getZipPackagePath(context, category.getCategoryId(), prod.getZipVersionCode(), ""), "index.html").exists()
                || new File(getOlderZipPackagePath(context, category.getCategoryId(), ""), "index.html").exists();
    }

    /** Size of a micro app's package folders in MB. */
    public static double getCategorySize(Context context, CategoryVO category, String catId, String folderId) {
        long bytes = 0;
        File[] folders = packageFolders(context, catId);
        for (int i = 0; i < folders.length; i++) bytes += getFolderSize(folders[i]);
        return bytes / (1024.0 * 1024.0);
    }

    /** Removes the packages of the given micro apps (ids or {id}); one {id, status} per app: 1 removed, 2 not installed. */
    public static JSONArray uninstallMicroApps(Context context, JSONArray ids) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optJSONObject(i) != null ? ids.getJSONObject(i).optString("id") : ids.getString(i);
            File[] folders = packageFolders(context, id);
            for (int f = 0; f < folders.length; f++) deleteRecursively(folders[f]);
            CategoryVO category = findCategoryById(id);
            if (category != null) {
                category.setAppUninstalled(true);
                category.setDownloadZip(true);
            }
            addAppStatus(result, id, folders.length > 0 ? 1 : 2);
        }
        saveMeta(context, AppSession.getInstance().getMetaVO());
        return result;
    }

    public static void addAppStatus(JSONArray result, String id, int status) {
        try {
            result.put(new JSONObject().put("id", id).put("status", status));
        } catch (JSONException e) {
            logException(e, "addAppStatus", "Utils");
        }
    }

    /**
     * A micro-app zip finished (100): the category stops asking for a download, the finished
     * download row goes, and Action_Start_Unzip_Package {cid} tells the open micro app to unpack.
     */
    public static void onZipDownloadComplete(Context context, int result, String key) {
        if (result != 100 || key == null || !key.startsWith("cat")) return;
        AppDatabase db = AppDatabase.getInstance();
        if (db.existsInTable(key, "video_downloading_table", "_videocid")) db.deleteRecord(key, "video_downloading_table", "_videocid");
        String[] idEnv = key.substring(3).split("_", 2);
        CategoryVO category = findCategoryById(idEnv[0]);
        if (category != null) {
            getEnvDetails(category, idEnv.length > 1 ? "_" + idEnv[1] : "").setDownloadZip(false);
            db.saveMetaVO(AppSession.getInstance().getMetaVO());
        }
        sendLocalBroadcast("Action_Start_Unzip_Package", context, bundle("cid", key));
    }

    /** Stops a running download (e.g. a micro-app zip that is already installed). */
    public static void cancelDownload(String key) {
        DownloadManager.DownloadTask task = DownloadQueue.getInstance().get(key);
        if (task != null) task.cancel(true);
        DownloadQueue.getInstance().remove(key);
    }

    /** Queues a file download (content media or micro-app zip) with the download manager. */
    public static void queueVideoDownload(String url, String key, DataVO data, Context context, DownloadListener listener, int priority) {
        // A key without a row (a micro-app zip) gets one: the download manager only transfers rows it finds.
        if (!AppDatabase.getInstance().existsInTable(key, "video_downloading_table", "_videocid"))
            AppDatabase.getInstance().updateDownloadState(key, "-1", "true", url);
        new DownloadManager(context).queueDownload(listener, key, AppDatabase.getInstance().getDownloadProgress(key), url, data, priority);
    }

    /** Lets an Observable (pause/stop of a download or upload view) reach the running task of that key. */
    public static void addObserverByName(Observable observable, String key) {
        Observer task = DownloadQueue.getInstance().get(key);
        if (task == null) {
            Object upload = AppSession.getInstance().getUploadQueue().getActiveUploads().get(key);
            if (upload instanceof Observer) task = (Observer) upload;
        }
        if (task != null) observable.addObserver(task);
    }

    /** Every running download and upload observes the settings (network policy changes pause them). */
    public static void addDefaultObserver(Observable observable) {
        for (DownloadManager.DownloadTask task : new ArrayList<DownloadManager.DownloadTask>(DownloadQueue.getInstance().tasks.values()))
            observable.addObserver(task);
        for (Object upload : AppSession.getInstance().getUploadQueue().getActiveUploads().values())
            if (upload instanceof Observer) observable.addObserver((Observer) upload);
    }

    /** Without the cellular permission and off Wi-Fi, running downloads are paused. */
    public static void applyCellularPolicy(Activity activity, boolean cellularAllowed) {
        if (cellularAllowed || isWifiConnected(activity)) return;
        for (DownloadManager.DownloadTask task : new ArrayList<DownloadManager.DownloadTask>(DownloadQueue.getInstance().tasks.values()))
            task.update(null, "paused");
    }

    // ---------------------------------------------------------------- files

    static File appFile(Context context, String dir) {
        File folder = new File(context.getFilesDir() + dir);
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    /** Path of a downloaded content file: files<dir>/<name> (the folder is created). */
    public static String getMemoryFilePath(String dir, Context context, String name) {
        return new File(appFile(context, dir), name).getAbsolutePath();
    }

    public static File createFile(String dir, Context context, String name) {
        return new File(appFile(context, dir), name);
    }

    public static void ensureDirectory(Context context, String dir) {
        appFile(context, dir);
    }

    public static File getDatabaseFile(Activity activity, String name) {
        return activity.getDatabasePath(name);
    }

    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) deleteRecursively(children[i]);
        file.delete();
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) file.delete();
    }

    /** Empties a folder under the app's files (e.g. the list image cache). */
    public static void clearDirectory(String dir) {
        File[] children = new File(ApplicationController.getAppContext().getFilesDir() + dir).listFiles();
        for (int i = 0; children != null && i < children.length; i++) deleteRecursively(children[i]);
    }

    public static void clearCache(Activity activity) {
        File[] children = activity.getCacheDir().listFiles();
        for (int i = 0; children != null && i < children.length; i++) deleteRecursively(children[i]);
    }

    public static void clearTempData() {
        clearDirectory("/dhq/Temp");
    }

    /** The stored files of one content item (videos, audios, pdfs, images named <cid>.*) under a dhq folder. */
    public static void deleteContentFiles(File dhqDir, boolean deleteFiles, String cid) {
        if (!deleteFiles) return;
        for (String sub : new String[]{"Videos", "Audios", "PDF", "Images"}) {
            File[] files = new File(dhqDir, sub).listFiles();
            for (int i = 0; files != null && i < files.length; i++)
                if (files[i].getName().startsWith(cid + ".")) files[i].delete();
        }
    }

    public static void copyFiles(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            String[] names = source.list();
            for (int i = 0; names != null && i < names.length; i++) copyFiles(new File(source, names[i]), new File(target, names[i]));
        } else {
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        }
    }

    public static long getFolderSize(File file) {
        if (file == null || !file.exists()) return 0;
        if (!file.isDirectory()) return file.length();
        long size = 0;
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) size += getFolderSize(children[i]);
        return size;
    }

    /** PDFs whose expiry (prefs "delete_pdf_info_pref": cid -> expiry millis) passed are removed. */
    public static void deleteExpiredPdfs(Activity activity, SharedPreferences prefs) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : new HashMap<String, Object>(prefs.getAll()).entrySet()) {
            if (entry.getValue() instanceof Long && (Long) entry.getValue() < now) {
                deleteFile(new File(activity.getFilesDir() + "/dhq/PDF/" + entry.getKey() + ".pdf"));
                deleteFile(new File(AppConfig.rootPath + "/dhq/PDF/" + entry.getKey() + ".pdf"));
                AppDatabase.getInstance().removeDownload(entry.getKey());
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    public static void startPreferenceSyncTask(final Activity activity, final SharedPreferences prefs) {
        runInBackground(new Runnable() {
            public void run() {
                deleteExpiredPdfs(activity, prefs);
            }
        });
    }

    public static void unzipFile(String zipPath, String destination) throws IOException {
        String root = new File(destination).getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(destination, entry.getName());
                if (!(out.getCanonicalPath() + File.separator).startsWith(root))
                    throw new IOException("Zip entry outside the destination folder: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (FileOutputStream fos = new FileOutputStream(out)) {
                    for (int n; (n = zip.read(buffer)) > 0; ) fos.write(buffer, 0, n);
                }
            }
        }
    }

    /** SHA-256 (hex) of the file equals the package checksum of the app meta. */
    public static boolean verifyChecksum(String checksum, File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString().equalsIgnoreCase(checksum.trim());
        } catch (Exception e) {
            logException(e, "verifyChecksum", "Utils");
            return false;
        }
    }

    /**
     * Toggles the at-rest encryption of a downloaded file (JNCryptor AES-256, EncryptionHelper):
     * an encrypted file is decrypted for use, a plain one encrypted again. encryptOnly never
     * decrypts; inBackground runs it on the encryption executor.
     */
    public static void encryptOrDecryptFile(final File file, final boolean encryptOnly, final boolean quiet, boolean inBackground) {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    boolean encrypted = EncryptionHelper.isEncrypted(file);
                    if (encrypted && encryptOnly) return;
                    EncryptionHelper.transform(file, !encrypted);
                    if (!quiet) logMessage("i", "encryptOrDecryptFile", (encrypted ? "decrypted " : "encrypted ") + file.getName());
                } catch (Exception e) {
                    logException(e, "encryptOrDecryptFile", "Utils");
                }
            }
        };
        if (inBackground) EncryptionExecutor.getInstance().getExecutor().execute(task);
        else task.run();
    }

    public static boolean isImageFile(String path) {
        return path != null && path.toLowerCase(Locale.US).matches(".*\\.(png|jpg|jpeg|gif|bmp|webp)$");
    }

    public static boolean isVideoFile(String path) {
        return path != null && path.toLowerCase(Locale.US).matches(".*\\.(mp4|3gp|mkv|webm|mov|avi)$");
    }

    /** Cache name of an image URL: its last path segment without query and extension. */
    public static String getFileNameFromUrl(String url) {
        if (url == null) return "";
        String name = url.split("[?#]")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Files can be written where the app keeps its content. */
    public static boolean hasStorageAccess() {
        return ApplicationController.getAppContext().getFilesDir().canWrite();
    }

    static long availableBytes(File dir) {
        return dir != null && dir.exists() ? new StatFs(dir.getPath()).getAvailableBytes() : 0;
    }

    public static long getAvailableInternalMemory() {
        return availableBytes(Environment.getDataDirectory());
    }

    public static long getAvailableExternalMemory() {
        return isExternalStorageAvailable() ? availableBytes(Environment.getExternalStorageDirectory()) : 0;
    }

    /** Free bytes where downloads are stored. */
    public static long getAvailableMemory() {
        return availableBytes(ApplicationController.getAppContext().getFilesDir());
    }

    public static long getTotalMemory() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long toMegabytes(long bytes) {
        return bytes / (1024L * 1024L);
    }

    // ---------------------------------------------------------------- images

    static String lastImagePath;

    /** File path of a picked image; content without a file is copied to the cache first. */
    public static String getRealPathFromUri(Uri uri, Activity activity) {
        String path = null;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) path = uri.getPath();
        else {
            Cursor cursor = activity.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0)
                    path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                cursor.close();
            }
            if (path == null) {
                path = new File(activity.getCacheDir(), "picked_" + System.currentTimeMillis()).getAbsolutePath();
                if (!PreferenceHelper.copyContentToFile(activity, uri, path, true)) path = null;
            }
        }
        lastImagePath = path;
        return path;
    }

    /** Turns an image picked through getRealPathFromUri upright (EXIF orientation of that file). */
    public static Bitmap correctOrientation(Bitmap bitmap) {
        if (bitmap == null || lastImagePath == null) return bitmap;
        try {
            int orientation = new ExifInterface(lastImagePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
            if (degrees == 0) return bitmap;
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            logException(e, "correctOrientation", "Utils");
            return bitmap;
        }
    }

    public static Bitmap decodeBitmapFile(File file) {
        try {
            return file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** A cached image that no longer decodes is removed so it is fetched again. */
    public static void loadImageFile(File file) {
        if (file != null && file.exists() && decodeBitmapFile(file) == null) file.delete();
    }

    public static void processImageFile(File file) {
        loadImageFile(file);
    }

    /** An empty (failed) cached file is removed. */
    public static void releaseFile(File file) {
        if (file != null && file.exists() && file.length() == 0) file.delete();
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /** Soft blur by scaling down to an eighth and back up. */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 8), Math.max(1, bitmap.getHeight() / 8), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /** Downloads an image (plain GET) into file and shows it in view. */
    public static void downloadImage(final String url, final Context context, final File file, final ImageThumbLayout view) {
        runInBackground(new Runnable() {
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(ApiClient.resolveUrl(url)).openConnection();
                    connection.setConnectTimeout(30000);
                    connection.setReadTimeout(30000);
                    if (connection.getResponseCode() != 200) return;
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file);
                         InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                    }
                    final Bitmap bitmap = decodeBitmapFile(file);
                    if (view != null && bitmap != null) {
                        view.post(new Runnable() {
                            public void run() {
                                view.setImageBitmap(bitmap);
                                view.setImagePath(file.getAbsolutePath());
                            }
                        });
                    }
                } catch (IOException e) {
                    logException(e, "downloadImage", "Utils");
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }
        });
    }

    public static void preloadImage(Activity activity, String url) {
        if (url != null && !url.isEmpty()) com.bumptech.glide.Glide.with(activity).load(url).preload();
    }

    /** Shows the image at uri (a content/file uri or a file path) in the crop view, decoded to about the view's size. */
    public static void loadImageIntoCropView(String path, Activity activity, CropImageView cropView, Object unused, int width, int height, ProgressBar progress) {
        try {
            String uri = path.startsWith("/") ? Uri.fromFile(new File(path)).toString() : path;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uri));
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            while (width > 0 && height > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) options.inSampleSize *= 2;
            options.inJustDecodeBounds = false;
            in = activity.getContentResolver().openInputStream(Uri.parse(uri));
            cropView.setImageBitmap(BitmapFactory.decodeStream(in, null, options));
            in.close();
        } catch (Exception e) {
            logException(e, "loadImageIntoCropView", "Utils");
        }
        if (progress != null) progress.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------- device and network

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** "May use data now": online, and the Wi-Fi-only / roaming settings of the device allow it. */
    public static boolean isSeamlessDataAllowed(Context context) {
        if (!isNetworkAvailable(context)) return false;
        try {
            String key = AppSession.getInstance().getDeviceId(context);
            if (AppDatabase.getInstance().isWifiOnly(key) && !isWifiConnected(context)) return false;
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return !(info.isRoaming() && !AppDatabase.getInstance().isRoamingOn(key));
        } catch (Exception e) {
            logException(e, "isSeamlessDataAllowed", "Utils");
            return true;
        }
    }

    /** Re-reads the connection state into the isNetworkAvailable field. */
    public static void refreshSettings() {
        isNetworkAvailable = isNetworkAvailable(ApplicationController.getAppContext());
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE))
            if (className.equals(info.service.getClassName())) return true;
        return false;
    }

    public static String getOsName() {
        return "Android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static int getBatteryLevel(Activity activity) {
        Intent battery = activity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) return -1;
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        return scale > 0 ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / scale : -1;
    }

    /** su binary present or a test-keys build. */
    public static boolean isDeviceRooted(Context context) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"})
            if (new File(path).exists()) return true;
        return false;
    }

    public static String getLauncherClassName(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch != null && launch.getComponent() != null ? launch.getComponent().getClassName() : null;
    }

    /** A browser package that offers Custom Tabs, or null. */
    public static String getCustomTabsPackage(Context context) {
        PackageManager pm = context.getPackageManager();
        for (android.content.pm.ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), 0)) {
            Intent service = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(info.activityInfo.packageName);
            if (pm.resolveService(service, 0) != null) return info.activityInfo.packageName;
        }
        return null;
    }

    static int requestCounter;

    /** A request code no other pending intent of this run uses. */
    public static synchronized int getUniqueRequestCode() {
        return (int) (System.currentTimeMillis() & 0xFFFFFFF) + requestCounter++;
    }

    public static int randomInt(int min, int max) {
        return min + new Random().nextInt(max - min + 1);
    }

    public static void startPushService(Activity activity) {
        Intent service = new Intent(activity, com.cysaro.dronalite.ChineseRomsPush.ForegroundServiceForPushNotification.class);
        if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(service);
        else activity.startService(service);
    }

    public static void stopPushService() {
        Context context = ApplicationController.getAppContext();
        context.stopService(new Intent(context, com.cysaro.dronalite.ChineseRomsPush.ForegroundServiceForPushNotification.class));
    }

    /** Periodic content poll (PollReciever). */
    public static void scheduleSync(Activity activity) {
        com.cysaro.dronalite.recievers.PollReciever.schedule(activity.getApplicationContext());
    }

    public static void startBackgroundWork(Activity activity) {
        scheduleSync(activity);
    }

    public static void clearAllNotifications(Activity activity) {
        ((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    // ---------------------------------------------------------------- display and theme

    public static String getDensityBucket(Context context) {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;
        return dpi <= DisplayMetrics.DENSITY_LOW ? "ldpi" : dpi <= DisplayMetrics.DENSITY_MEDIUM ? "mdpi"
                : dpi <= DisplayMetrics.DENSITY_HIGH ? "hdpi" : dpi <= DisplayMetrics.DENSITY_XHIGH ? "xhdpi"
                : dpi <= DisplayMetrics.DENSITY_XXHIGH ? "xxhdpi" : "xxxhdpi";
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void setStatusBarViewHeight(Context context, RelativeLayout view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /** Top bars: 8 % of the screen height, at least 48 dp. */
    public static void setLayoutHeightFraction(RelativeLayout view, Activity activity) {
        int height = Math.max(dpToPx(activity, 48), (int) (getDisplayMetrics(activity).heightPixels * 0.08f));
        setStatusBarViewHeight(activity, view, height);
    }

    /** Rows and columns of icons of a given size that fit the screen (at least 1 each). */
    public static ArrayList<Integer> getGridSize(int screenWidth, int screenHeight, int itemWidth, int itemHeight) {
        ArrayList<Integer> size = new ArrayList<Integer>();
        size.add(Math.max(1, itemHeight > 0 ? screenHeight / itemHeight : 1));
        size.add(Math.max(1, itemWidth > 0 ? screenWidth / itemWidth : 1));
        return size;
    }

    /** The app's header colour (app meta), 0 when none is set. */
    public static int getThemeColor(Activity activity) {
        MetaVO meta = AppSession.getInstance().getMetaVO();
        return meta != null && meta.getApplicationVO() != null ? parseColor(meta.getApplicationVO().getHeaderColor()) : 0;
    }

    /** Colour text "#rrggbb", "rrggbb" or "aarrggbb"; 0 when it is none. */
    static int parseColor(String color) {
        if (color == null || color.trim().isEmpty()) return 0;
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    public static void applyThemeColor(Context context, RelativeLayout view, int color) {
        view.setBackgroundColor(color);
    }

    public static boolean setNavigationBarColor2(Activity activity, String color) {
        int value = parseColor(color);
        if (value == 0 && !"#00000000".equals(color)) return false;
        activity.getWindow().setNavigationBarColor(value);
        return true;
    }

    public static void setBottomBarColor(Activity activity, String color) {
        setNavigationBarColor2(activity, color);
    }

    /** Tablet orientation allowed by the micro app (both or neither = free). */
    public static void applyOrientation(Context context, CategoryVO category) {
        if (!(context instanceof Activity) || category == null) return;
        boolean portrait = category.getIsTabletPortrait() == 1, landscape = category.getIsTabletLandscape() == 1;
        ((Activity) context).setRequestedOrientation(portrait == landscape ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void setupActivity(Activity activity) {
        ActivityHelper.setupActivity(activity);
    }

    public static void hideProgressDialog(final Context context) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    ((Activity) context).setProgressBarIndeterminateVisibility(false);
                }
            });
        }
    }

    public static void showAlertDialog(Activity activity, int content, int positive, int title, MaterialDialog.SingleButtonCallback onPositive) {
        new MaterialDialog.Builder(activity).title(title).content(content).positiveText(positive)
                .onPositive(onPositive).cancelable(false).show();
    }

    /** "Installed" notice of a micro app that finished unpacking while the app is in the background. */
    public static void showInstalledNotification(Activity activity, CategoryVO parent, CategoryVO category, boolean isLocalView,
                                                 String parentId, String categoryId, String url) {
        if (isAppInForeground(activity) || category == null) return;
        boolean inFolder = parentId != null && !parentId.isEmpty();
        Bundle b = bundle("catId", inFolder ? parentId : categoryId);
        b.putString("folderCategoryId", inFolder ? categoryId : "");
        b.putString("title", decodeUnicodeEscapes(category.getName()));
        b.putString("url", url);
        b.putBoolean("isLocalView", isLocalView);
        NotificationHelper.displayDownloadedZipNotification(activity, getUniqueRequestCode(), b);
    }

    // ---------------------------------------------------------------- text and dates

    /** Turns \\uXXXX escapes of server text into characters. */
    public static String decodeUnicodeEscapes(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                try {
                    out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: kept as it is
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Header text: escapes decoded, first letter of each word upper case. */
    public static String formatHeaderText(String text) {
        String[] words = decodeUnicodeEscapes(text).trim().split(" ");
        StringBuilder out = new StringBuilder();
        for (String w : words)
            if (!w.isEmpty()) out.append(out.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return out.toString();
    }

    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /** Date as text in GMT (the server's time zone), e.g. "yyyy-MM-dd HH:mm:ss". */
    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    /** Millis of "yyyy-MM-dd HH:mm:ss" (GMT) or of a number text; 0 when neither. */
    public static long parseTimestamp(String text) {
        if (text == null || text.trim().isEmpty()) return 0;
        try {
            if (text.trim().matches("\\d+")) return Long.parseLong(text.trim());
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(text.trim()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** "5 minutes ago" style text of a server date. */
    public static String getTimeAgo(Context context, String modifyDate) {
        long time = parseTimestamp(modifyDate);
        return time <= 0 ? "" : DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static boolean isTrue(int value) {
        return value == 1;
    }

    /** true/false, 1/0 or their texts. */
    public static Boolean parseBoolean(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equals("1"));
    }

    public static boolean containsCid(List<DataVO> list, String cid) {
        for (int i = 0; list != null && i < list.size(); i++) if (list.get(i).getCid().equals(cid)) return true;
        return false;
    }

    public static boolean containsInboxId(List<DataVO> list, String inboxId) {
        for (int i = 0; list != null && i < list.size(); i++) if (inboxId != null && inboxId.equals(list.get(i).getInbox_id())) return true;
        return false;
    }

    // ---------------------------------------------------------------- state hooks

    /** Screen flags of Utils back to their start values (a list screen is created). */
    public static void resetState() {
        isPaused = false;
        isRefreshing = false;
        retryCount = 0;
    }

    /** A list screen starts unfiltered. */
    public static void refreshFilters() {
        AppSession.getInstance().setFilterType("");
        AppSession.getInstance().setFilterApplied(false);
    }

    // ---------------------------------------------------------------- settings (preference files)

    public static boolean isDarkMode(Context context) {
        return AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES
                || (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isDarkModeEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("dark_mode_enabled", false);
    }

    public static void setDarkModeEnabled(SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean("dark_mode_enabled", enabled).apply();
    }

    public static boolean isDownloadOnCellularEnabled(Context context, SharedPreferences prefs) {
        if (prefs == null) prefs = context.getSharedPreferences("download_on_cellular_info_pref", Context.MODE_PRIVATE);
        return prefs.getBoolean("download_on_cellular", false);
    }

    public static void setDownloadOnCellularEnabled(Context context, SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean("download_on_cellular", enabled).apply();
    }

    public static boolean isEmailNotificationEnabled(Activity activity, SharedPreferences prefs) {
        return prefs.getBoolean("email_notification", true);
    }

    public static void setEmailNotificationEnabled(Context context, SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean("email_notification", enabled).apply();
    }

    public static boolean isNotificationSoundEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("notification_sound", true);
    }

    public static void setNotificationSoundEnabled(SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean("notification_sound", enabled).apply();
    }

    public static boolean isAutoPushServiceEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("auto_push_service", false);
    }

    public static void setAutoPushServiceEnabled(SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean("auto_push_service", enabled).apply();
    }

    /** "Don't show again" of the shortcut permission dialog. */
    public static void setShowDialog(Context context, SharedPreferences prefs, boolean doNotShowAgain) {
        prefs.edit().putBoolean("show_dialog", !doNotShowAgain).apply();
    }
}
