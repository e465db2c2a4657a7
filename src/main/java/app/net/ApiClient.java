package app.net;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CmsListActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.dronalite.vo.RecommendedByVO;
import com.cysaro.ijp.R;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import app.data.AppDatabase;
import app.image.ImageLoader;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.ItemHolder;
import app.tasks.RefreshTokenTask;
import dhq__.config.AppConfig;

/**
 * The backend client. Every request goes to resolveUrl(endpoint) (the one backend-address setting,
 * system property "dhq.backend") as a JSON POST and returns the reply body, or "offline",
 * "timedout", "wrongsettings" (other I/O failure) or "activitydestroyed" (cancelled for its
 * screen). Also parses content JSON into DataVOs, fills feed cards and runs the home-screen data
 * loads (app meta, home grid, knowledge-base inbox), token refresh and legacy-user migration.
 * Endpoints and formats: /work/notes/PROTOCOL.md.
 */
public class ApiClient {

    public static final String DEFAULT_BACKEND = "https://api.service.example";
    public static final String UPDATES_PREFS = "app_updates_pref";

    /** Set when the stored session data is incomplete: the next meta fetch asks for everything. */
    public static boolean refreshRequired = false;

    /** Bearer token of the stored session; re-read from the database after clearTokens. */
    public static String bearerToken;
    public static final Map<Context, Set<HttpURLConnection>> openConnections = new WeakHashMap<Context, Set<HttpURLConnection>>();
    public static final Map<Context, Boolean> cancelledContexts = new WeakHashMap<Context, Boolean>();

    public static final Map<String, String> JSON_KEYS = new HashMap<String, String>();

    static {
        JSON_KEYS.put("_slideList", "slides");
        JSON_KEYS.put("audioUrl", "audio_url");
        JSON_KEYS.put("contentUrl", "source_url");
        JSON_KEYS.put("feedAuthorUserId", "feed_author_uid");
        JSON_KEYS.put("optionalName", "optional_name");
        JSON_KEYS.put("quizList", "quiz_list");
        JSON_KEYS.put("recommendedBYList", "recommended_by");
        JSON_KEYS.put("subType", "content_sub_type");
        JSON_KEYS.put("textSubtype", "sub_type");
        JSON_KEYS.put("thankYouContentVo", "thank_you_content");
        JSON_KEYS.put("thumburl", "thumb_url");
        JSON_KEYS.put("upNextCid", "up_next_cid");
        JSON_KEYS.put("notification", "is_notification");
        JSON_KEYS.put("slideImageUrl", "slide_image_url");
        JSON_KEYS.put("slideText", "slide_text");
        JSON_KEYS.put("slideTitle", "slide_title");
        JSON_KEYS.put("qType", "q_type");
        JSON_KEYS.put("qnurl", "qn_url");
        JSON_KEYS.put("optionList", "option_list");
        JSON_KEYS.put("correctOptionList", "correct_option_list");
        JSON_KEYS.put("_O", "o");
    }

    /** Booleans arrive as true/false, 1/0 or "1"/"0". */
    public static final TypeAdapter<Boolean> LENIENT_BOOLEAN = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            out.value(value);
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            if (token == JsonToken.BOOLEAN) {
                return in.nextBoolean();
            } else if (token == JsonToken.NULL) {
                in.nextNull();
                return false;
            }
            String value = in.nextString();
            return value.equals("1") || value.equalsIgnoreCase("true");
        }
    };

    /** Content JSON -> DataVO (and its nested VOs): the keys of PROTOCOL.md "content_json format". */
    public static final Gson CONTENT_GSON = new GsonBuilder()
            .setFieldNamingStrategy(new FieldNamingStrategy() {
                @Override
                public String translateName(Field field) {
                    String key = JSON_KEYS.get(field.getName());
                    return key != null ? key : field.getName();
                }
            })
            .registerTypeAdapter(boolean.class, LENIENT_BOOLEAN)
            .registerTypeAdapter(Boolean.class, LENIENT_BOOLEAN)
            .create();

    public final Context context;
    /** Connect and read timeout in milliseconds. */
    public int timeout = 30000;

    public ApiClient(Context context) {
        this.context = context;
    }

    // ---------------------------------------------------------------------------------------
    // transport
    // ---------------------------------------------------------------------------------------

    /**
     * Relative endpoint names go to origin + "/interface/v3/"; absolute URLs on a host ending in
     * ".example" keep their path and query on the origin; anything else is left alone.
     */
    public static String resolveUrl(String url) {
        String origin = System.getProperty("dhq.backend", DEFAULT_BACKEND);
        while (origin.endsWith("/")) {
            origin = origin.substring(0, origin.length() - 1);
        }
        if (!url.contains("://")) {
            return origin + "/interface/v3/" + (url.startsWith("/") ? url.substring(1) : url);
        }
        try {
            URL parsed = new URL(url);
            if (parsed.getHost().endsWith(".example")) {
                return origin + parsed.getFile();
            }
        } catch (MalformedURLException e) {
            Utils.logException(e, "resolveUrl", "ApiClient");
        }
        return url;
    }

    public String postRequest(JSONObject json, String endpoint, int code) throws JSONException {
        return postRequest(json.toString(), endpoint, code);
    }

    /**
     * code is the error code reported when the request fails.
     */
    public String postRequest(String json, String endpoint, int code) throws JSONException {
        if (context == null || !Utils.isNetworkAvailable(context)) {
            return "offline";
        }
        if (isCancelled()) {
            return "activitydestroyed";
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(resolveUrl(endpoint)).openConnection();
            track(connection, true);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            String token = accessToken();
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int status = connection.getResponseCode();
            return readFully(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } catch (SocketTimeoutException e) {
            return "timedout";
        } catch (IOException e) {
            if (isCancelled()) {
                return "activitydestroyed";
            }
            Utils.reportError(code, "Request " + endpoint + " failed: " + e, AppSession.getInstance().getDeviceId(context), context, e);
            return "wrongsettings";
        } finally {
            if (connection != null) {
                track(connection, false);
                connection.disconnect();
            }
        }
    }

    /**
     * Posts in the background; the reply is not needed. A request that could not be delivered is
     * stored for a later replay when queueIfFailed.
     */
    public void sendAsync(Activity activity, final String json, final String endpoint, final boolean queueIfFailed, final int code) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String reply = postRequest(json, endpoint, code);
                    if (queueIfFailed && isFailure(reply)) {
                        Utils.saveFailedRequest(json, endpoint, context);
                    }
                } catch (Exception e) {
                    Utils.logException(e, "sendAsync", "ApiClient");
                }
            }
        });
    }

    /**
     * Requests of this screen in flight are aborted and later ones answer "activitydestroyed".
     */
    public void cancelPendingRequests(Activity activity) {
        List<HttpURLConnection> running;
        synchronized (openConnections) {
            cancelledContexts.put(activity, Boolean.TRUE);
            Set<HttpURLConnection> set = openConnections.remove(activity);
            running = set == null ? new ArrayList<HttpURLConnection>() : new ArrayList<HttpURLConnection>(set);
        }
        for (HttpURLConnection connection : running) {
            connection.disconnect();
        }
    }

    public JSONObject buildParams(String firstValue, String secondValue, String firstKey, String secondKey) {
        JSONObject params = new JSONObject();
        try {
            params.put(firstKey, firstValue);
            params.put(secondKey, secondValue);
        } catch (JSONException e) {
            Utils.logException(e, "buildParams", "ApiClient");
        }
        return params;
    }

    // ---------------------------------------------------------------------------------------
    // session and tokens
    // ---------------------------------------------------------------------------------------

    /** The key of the signed-in account in the local database. */
    public String getUserJson(Activity activity) {
        return AppSession.getInstance().getDeviceId(activity);
    }

    /**
     * Body of refreshtoken.aspx: the server finds the session by device id and stored token.
     */
    public JSONObject getRequestBody(Context context) throws JSONException {
        String deviceId = AppSession.getInstance().getDeviceId(context);
        JSONObject body = new JSONObject();
        body.put("grant_type", "refresh_token");
        body.put("uid", nonNull(AppDatabase.getInstance().getUserId(deviceId)));
        body.put("device_id", deviceId);
        body.put("access_token", nonNull(AppDatabase.getInstance().getAccessToken(deviceId)));
        return body;
    }

    /**
     * Refreshes the access token (RefreshTokenTask). clearOnDone: reset this session's local
     * state afterwards and broadcast action_refreshing_access_token_done; a callback gets the
     * token reply instead.
     */
    public void refreshToken(Context context, boolean clearOnDone, CallbackContext callback) {
        if (callback == null) {
            new RefreshTokenTask(this, context, clearOnDone).execute();
        } else {
            new RefreshTokenTask(context, callback, true, false).execute();
        }
    }

    /** Drops the in-memory bearer token; the next request reads the stored one. */
    public void clearTokens(Context context) {
        bearerToken = null;
    }

    /**
     * Ends this client's session: its requests in flight are dropped; signOut also signs the
     * user out of the app.
     */
    public void logout(Context context, boolean signOut) {
        List<HttpURLConnection> running;
        synchronized (openConnections) {
            Set<HttpURLConnection> set = openConnections.remove(context);
            running = set == null ? new ArrayList<HttpURLConnection>() : new ArrayList<HttpURLConnection>(set);
        }
        for (HttpURLConnection connection : running) {
            connection.disconnect();
        }
        bearerToken = null;
        if (signOut) {
            Utils.logOutUser(context, true);
        }
    }

    /** Posts the device details to the configured server (after sign-in). */
    public void postConfig(final Context context, final AppSession.ServerConfig config) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = userData();
                    body.put("device_type", "android");
                    body.put("app_name", context.getString(R.string.app_name));
                    body.put("app_version", context.getString(R.string.version_name));
                    postRequest(body.toString(), config.getUrl(), 9065);
                } catch (Exception e) {
                    Utils.logException(e, "postConfig", "ApiClient");
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // home-screen data
    // ---------------------------------------------------------------------------------------

    /** Stored meta into the session before a home screen builds itself; refresh forces a full fetch next. */
    public void configure(Activity activity, boolean refresh) {
        if (refresh) {
            refreshRequired = true;
        }
        MetaVO stored = AppDatabase.getInstance().getMetaVO();
        if (stored != null && stored.getApplicationVO() != null) {
            AppSession.getInstance().setMetaInfo(stored);
        }
        AppSession.getInstance().setDensityBucket(Utils.getDensityBucket(activity));
    }

    /**
     * Meta, home grid and knowledge-base inbox one after the other, then
     * action_hit_knowledgebase_task_finished on the main thread (also when offline).
     */
    public void loadData(final Activity activity) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                loadMeta(false);
                loadUpdates(false);
                loadKnowledgebase(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.sendLocalBroadcast("action_hit_knowledgebase_task_finished", context, null);
                    }
                });
            }
        });
    }

    /** The loading screen is done: the session data counts as ready. */
    public void finishLoading(Activity activity) {
        AppConfig.isMetaReady = true;
        AppConfig.isContentReady = true;
        AppConfig.gridReady = true;
    }

    /** App meta now, and the content poll. */
    public void startPolling(Activity activity) {
        fetchMeta(activity, false);
        new ContentFetchTask(activity, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
    }

    public void fetchMeta(Activity activity, final boolean force) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                loadMeta(force);
            }
        });
    }

    public void fetchUpdates(Activity activity) {
        fetchUpdates(activity, false);
    }

    public void fetchUpdates(Activity activity, final boolean force) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                loadUpdates(force);
            }
        });
    }

    public void fetchKnowledgebase(final Activity activity) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                loadKnowledgebase(activity);
            }
        });
    }

    /** GetAppMeta.aspx getAppMeta -> AppVO (Utils.parseAppVO); action_app_meta_finished. */
    public final void loadMeta(boolean force) {
        try {
            MetaVO meta = AppSession.getInstance().getMetaVO();
            if (meta == null) {
                meta = new MetaVO();
            }
            JSONObject data = userData();
            data.put("app_name", context.getString(R.string.app_name));
            data.put("app_version", context.getString(R.string.version_name));
            boolean full = force || refreshRequired || meta.getApplicationVO() == null;
            data.put("modify_date", full ? "" : nonNull(meta.getApplicationVO().getTimestamp()));
            String reply = postTyped("getAppMeta", data, "GetAppMeta.aspx", 9077);
            if (broadcastFailure(reply)) {
                return;
            }
            JSONObject json = new JSONObject(reply);
            if (json.has("app_meta")) {
                synchronized (ApiClient.class) {
                    meta = currentMeta(meta);
                    ArrayList<CategoryVO> previousCategories = meta.getCategoryarray();
                    ArrayList<CategoryVO> previousActions = meta.getActionarray();
                    AppVO appVO = Utils.parseAppVO(json, context, meta);
                    // the home items of the meta keep what the app knows of them (as loadUpdates does)
                    markNewItems(meta.getCategoryarray(), previousCategories);
                    markNewItems(meta.getActionarray(), previousActions);
                    meta.setApplicationVO(appVO);
                    AppDatabase.getInstance().saveMetaVO(meta);
                    AppSession.getInstance().setMetaInfo(meta);
                }
            }
            Utils.sendLocalBroadcast("action_app_meta_finished", context, null);
        } catch (Exception e) {
            Utils.logException(e, "loadMeta", "ApiClient");
            Utils.sendLocalBroadcast("action_app_meta_finished", context, null);
        }
    }

    /** The session's meta as it is now (another load may have replaced it meanwhile), else the one given. */
    private static MetaVO currentMeta(MetaVO meta) {
        MetaVO current = AppSession.getInstance().getMetaVO();
        return current != null ? current : meta;
    }

    /**
     * GetAppMeta.aspx getAppUpdates -> home categories and action buttons. A changed grid sends
     * action_update_Grid, action_download_images and ACTION_MICRO_APP_UPDATE_CHECKER; always
     * action_update_finished.
     */
    public final void loadUpdates(boolean force) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(UPDATES_PREFS, Context.MODE_PRIVATE);
            MetaVO meta = AppSession.getInstance().getMetaVO();
            if (meta == null) {
                meta = new MetaVO();
            }
            JSONObject data = userData();
            data.put("app_version", context.getString(R.string.version_name));
            boolean full = force || refreshRequired || meta.getCategoryarray() == null || meta.getCategoryarray().isEmpty();
            data.put("modify_date", full ? "" : prefs.getString("modify_date", ""));
            String reply = postTyped("getAppUpdates", data, "GetAppMeta.aspx", 9078);
            if (broadcastFailure(reply)) {
                return;
            }
            JSONObject json = new JSONObject(reply);
            if (json.has("categories")) {
                ArrayList<CategoryVO> categories = Utils.parseCategoryList(json.getJSONArray("categories"));
                JSONArray actionJson = json.optJSONArray("action_buttons");
                ArrayList<CategoryVO> actions = Utils.parseCategoryList(actionJson != null ? actionJson : new JSONArray());
                synchronized (ApiClient.class) {
                    meta = currentMeta(meta);
                    markNewItems(categories, meta.getCategoryarray());
                    markNewItems(actions, meta.getActionarray());
                    meta.setCategoryarray(categories);
                    meta.setActionarray(actions);
                    AppDatabase.getInstance().saveMetaVO(meta);
                    AppSession.getInstance().setMetaInfo(meta);
                }
                prefs.edit().putString("modify_date", json.optString("modify_date")).apply();
                // the meta load before this one leaves the flag, so both loads are full
                refreshRequired = false;
                Utils.sendLocalBroadcast("action_update_Grid", context, null);
                Utils.sendLocalBroadcast("action_download_images", context, null);
                // a running micro app checks whether its package has a new version
                Utils.sendLocalBroadcast("ACTION_MICRO_APP_UPDATE_CHECKER", context, null);
            }
            Utils.sendLocalBroadcast("action_update_finished", context, null);
        } catch (Exception e) {
            Utils.logException(e, "loadUpdates", "ApiClient");
            Utils.sendLocalBroadcast("action_update_finished", context, null);
        }
    }

    /** Items missing from the previous list are new; a changed modify date means new content. */
    public final void markNewItems(ArrayList<CategoryVO> fresh, ArrayList<CategoryVO> previous) {
        if (previous == null || previous.isEmpty()) {
            return;
        }
        for (CategoryVO item : fresh) {
            CategoryVO old = null;
            for (CategoryVO candidate : previous) {
                if (candidate.getCategoryId() != null && candidate.getCategoryId().equals(item.getCategoryId())) {
                    old = candidate;
                    break;
                }
            }
            if (old == null) {
                item.setNewCategory(true);
            } else if (old.getCat_modify_date() != null && !old.getCat_modify_date().equals(item.getCat_modify_date())) {
                item.setNewCatContent(true);
            } else {
                item.setNewCategory(old.isNewCategory());
                item.setNewCatContent(old.isNewCatContent());
            }
            // a new package version keeps the one installed before (run while an optional update waits)
            if (old != null) {
                boolean newVersion = old.getZipVersionCode() != null && !old.getZipVersionCode().equals(item.getZipVersionCode());
                item.setOldZipVersionCode(newVersion ? old.getZipVersionCode() : old.getOldZipVersionCode());
            }
        }
    }

    /**
     * First inbox page of the knowledge base, cached for offline use (DronaHQ getInbox offline,
     * the inbox feeds); action_knowledge_base_finished.
     */
    public final void loadKnowledgebase(Activity activity) {
        try {
            JSONObject data = userData();
            data.remove("device_id");
            data.put("inbox_id", "0");
            data.put("inbox_count", "10");
            String reply = postRequest(data.toString(), "ContentInbox.aspx", 276);
            if (broadcastFailure(reply)) {
                return;
            }
            JSONObject json = new JSONObject(reply);
            JSONArray inbox = json.optJSONArray("moduleInbox");
            if (inbox != null && inbox.length() > 0) {
                LinkedList<DataVO> items = new LinkedList<DataVO>();
                parseContentArray(items, inbox, activity, true, false, true, "", "");
                AppDatabase.getInstance().saveInboxJson(json);
                AppDatabase.getInstance().clearInboxCache();
                for (DataVO item : items) {
                    AppDatabase.getInstance().saveInboxItem(item.getInbox_id(), item);
                }
            }
            Utils.sendLocalBroadcast("action_knowledge_base_finished", context, null);
        } catch (Exception e) {
            Utils.logException(e, "loadKnowledgebase", "ApiClient");
            Utils.sendLocalBroadcast("action_knowledge_base_finished", context, null);
        }
    }

    /** Status bar of a screen with the app's header colours (after the toolbar got its colour). */
    public void applyHeaderTheme(Activity activity) {
        MetaVO meta = AppSession.getInstance().getMetaVO();
        if (meta == null || meta.getApplicationVO() == null) {
            return;
        }
        AppVO appVO = meta.getApplicationVO();
        ActivityHelper.applyStatusBarTint(activity, Utils.isDarkMode(activity) ? null : appVO.getStatusbarColor());
        ActivityHelper.setStatusBarTextStyle(activity, appVO.getStatusbarStyle());
    }

    // ---------------------------------------------------------------------------------------
    // migration of a legacy user (stored uid, no access token)
    // ---------------------------------------------------------------------------------------

    /** One migration at a time: the splash and the home grid may both ask for it. */
    private static final java.util.concurrent.atomic.AtomicBoolean migrationRunning = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * MigrateUser.aspx: tokens for the stored legacy user. Done: action_hit_migration_api_done and
     * migration_done_finish_splash; refused: migration_Not_done; no answer: action_retry_migration.
     * A call while one runs is dropped (the running one reports).
     */
    public void startMigration(Activity activity) {
        if (!migrationRunning.compareAndSet(false, true)) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String deviceId = AppSession.getInstance().getDeviceId(context);
                    JSONObject data = userData();
                    data.put("device_type", "android");
                    data.put("app_name", context.getString(R.string.app_name));
                    data.put("app_version", context.getString(R.string.version_name));
                    String reply = postTyped("migrateUser", data, "MigrateUser.aspx", 9079);
                    if (isFailure(reply)) {
                        Utils.sendLocalBroadcast("action_retry_migration", context, null);
                        return;
                    }
                    JSONObject json = new JSONObject(reply);
                    if (!json.has("access_token")) {
                        Utils.sendLocalBroadcast("migration_Not_done", context, null);
                        return;
                    }
                    String refreshDate = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
                    AppDatabase.getInstance().saveTokens(deviceId, json.optString("access_token"),
                            json.optString("refresh_token"), json.optLong("expires_in"), refreshDate);
                    bearerToken = null;
                    finishMigration();
                } catch (Exception e) {
                    Utils.logException(e, "startMigration", "ApiClient");
                    Utils.sendLocalBroadcast("migration_Not_done", context, null);
                } finally {
                    migrationRunning.set(false);
                }
            }
        });
    }

    /**
     * A pending migration (prefs migrateInfoPref.isMigrate) goes on in the home grid, whose overlay
     * runs it and lets the user in when it is done; the splash closes.
     */
    public void resumeMigration(Activity activity) {
        Utils.startActivityAndMaybeFinish(activity, new android.content.Intent(activity, com.cysaro.dronalite.activities.GridActivity.class), true);
    }

    public final void finishMigration() {
        MetaVO meta = AppSession.getInstance().getMetaVO();
        if (meta != null) {
            meta.setMigrationDone(true);
            Utils.saveMeta(context, meta);
        }
        refreshRequired = true;
        Utils.sendLocalBroadcast("action_hit_migration_api_done", context, null);
        Utils.sendLocalBroadcast("migration_done_finish_splash", context, null);
    }

    // ---------------------------------------------------------------------------------------
    // share and notification actions
    // ---------------------------------------------------------------------------------------

    /** A link/text shared into the app is posted to the user's feed (contentaction.aspx shareContent). */
    public void shareContent(Activity activity, AppSession.SharePayload payload) {
        final Context appContext = activity.getApplicationContext();
        final String url = payload.getUrl();
        final String title = payload.getTitle();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean shared = false;
                try {
                    JSONObject data = userData();
                    data.remove("device_id");
                    data.put("url", nonNull(url));
                    data.put("title", nonNull(title));
                    String reply = postTyped("shareContent", data, "contentaction.aspx", 9065);
                    shared = !isFailure(reply) && new JSONObject(reply).optString("success").equals("1");
                } catch (Exception e) {
                    Utils.logException(e, "shareContent", "ApiClient");
                }
                toast(appContext, shared ? R.string.share_content_success : R.string.share_content_failed);
            }
        });
    }

    /**
     * Sends the reply to a notification action (contentaction.aspx notificationAction). On success
     * the notification is removed (cancelNotification) and the action screen closed
     * (finishOnDone); an "Open" action only reports, its screen is already replaced.
     */
    public void addNotification(final Context context, final int notificationId, final String notiId, final String actionId,
                                final String response, final boolean cancelNotification, final boolean finishOnDone,
                                final ProgressBar progressBar, final boolean openAction) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try {
                    JSONObject data = userData();
                    data.put("noti_id", nonNull(notiId));
                    data.put("action_id", nonNull(actionId));
                    data.put("action_response", response);
                    String reply = postTyped("notificationAction", data, "contentaction.aspx", 9065);
                    sent = !isFailure(reply) && new JSONObject(reply).optString("success").equals("1");
                } catch (Exception e) {
                    Utils.logException(e, "addNotification", "ApiClient");
                }
                final boolean done = sent;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                        if (done && cancelNotification) {
                            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            if (manager != null) {
                                // a push is posted under its id as tag and id (NotificationHelper)
                                manager.cancel(String.valueOf(notificationId), notificationId);
                            }
                        }
                        if (!openAction) {
                            Toast.makeText(context, done ? R.string.notification_action_sent : R.string.notification_action_failed,
                                    Toast.LENGTH_SHORT).show();
                            if (done && finishOnDone && context instanceof Activity) {
                                ((Activity) context).finish();
                            }
                        }
                    }
                });
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // content JSON
    // ---------------------------------------------------------------------------------------

    /**
     * One content_json -> DataVO. addToList: put it into list (replacing the item of the same
     * cid); localState: bookmark/like state from the local database; listItem: keep the read flag
     * of the item it replaces. cid is used when the JSON has none.
     */
    public DataVO parseContent(LinkedList<DataVO> list, JSONObject json, String cid, boolean addToList,
                               boolean localState, boolean listItem, String categoryId, String source) {
        try {
            JSONObject content = new JSONObject(json.toString());
            // null values keep the DataVO defaults ("" for texts): screens compare them directly
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (json.isNull(key)) {
                    content.remove(key);
                }
            }
            if (content.optString("cid").isEmpty() && cid != null) {
                content.put("cid", cid);
            }
            if (!content.optString("modify_date").isEmpty()) {
                content.put("timeAgo", Utils.getTimeAgo(context, content.optString("modify_date")));
            }
            DataVO data = CONTENT_GSON.fromJson(content.toString(), DataVO.class);
            JSONObject noti = json.optJSONObject("noti_data");
            if (noti != null) {
                data.setNotiId(noti.optString("noti_id"));
                data.setAppId(noti.optString("app_id"));
                data.setNotiTimeStamp(noti.optString("noti_time_stamp"));
                data.setNotiAppData(noti.optString("app_data"));
                data.setAppNotiTitle(noti.optString("app_title"));
                JSONObject icons = noti.optJSONObject("app_icon");
                if (icons != null) {
                    String density = AppSession.getInstance().getScreenDensity();
                    data.setAppIcon(icons.optString(density != null && icons.has(density) ? density : "xhdpi"));
                }
            }
            if (localState) {
                data.setBookMarked(AppDatabase.getInstance().isBookmarked(data.getCid()));
                data.setFav(AppDatabase.getInstance().isLiked(data.getCid()));
            }
            if (list != null) {
                if (listItem) {
                    int index = list.indexOf(data);
                    if (index >= 0 && list.get(index).isRead()) {
                        data.setRead(true);
                    }
                }
                if (addToList) {
                    updateContentMap(data, list, true);
                }
            }
            return data;
        } catch (Exception e) {
            Utils.logException(e, "parseContent", "ApiClient");
            DataVO empty = new DataVO();
            empty.setCid(cid == null ? "" : cid);
            return empty;
        }
    }

    /**
     * A feed page: entries are content objects or {inbox_id, content_json} inbox wrappers. After
     * an inbox page (source "ContentInbox.aspx") the screen's inboxId points at the page's last
     * entry, from where the next page continues.
     */
    public void parseContentArray(LinkedList<DataVO> list, JSONArray array, Activity activity, boolean addToList,
                                  boolean localState, boolean listItem, String categoryId, String source) throws JSONException {
        String lastInboxId = null;
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            JSONObject content = entry.optJSONObject("content_json");
            if (content == null) {
                content = entry;
            } else {
                content = new JSONObject(content.toString());
                String inboxId = entry.optString("inbox_id", entry.optString("Inbox_id"));
                if (!inboxId.isEmpty()) {
                    content.put("inbox_id", inboxId);
                    lastInboxId = inboxId;
                }
            }
            parseContent(list, content, content.optString("cid"), addToList, localState, listItem, categoryId, source);
        }
        if ("ContentInbox.aspx".equals(source) && lastInboxId != null) {
            if (activity instanceof ListActivity) {
                ListActivity.inboxId = lastInboxId;
            } else if (activity instanceof CmsListActivity) {
                CmsListActivity.inboxId = lastInboxId;
            }
        }
    }

    /** Replaces the item of the same cid in list; a missing one is appended when addIfMissing. */
    public void updateContentMap(DataVO data, LinkedList<DataVO> list, boolean addIfMissing) {
        int index = list.indexOf(data);
        if (index >= 0) {
            list.set(index, data);
        } else if (addIfMissing) {
            list.add(data);
        }
    }

    // ---------------------------------------------------------------------------------------
    // feed card
    // ---------------------------------------------------------------------------------------

    /**
     * Fills the views of one feed card (the adapter found them in holder) from data: texts,
     * counts, thumbnail, slide titles, question count, recommenders (social). headerHeight,
     * bottomBarHeight and linkHeight are the least heights of the header, the bottom bar and the link strip.
     */
    public void bindView(View view, DataVO data, String type, ImageLoader loader, Activity activity, boolean social,
                         ItemHolder holder, int width, int headerHeight, int bottomBarHeight, int linkHeight) {
        String mins = data.getTime().isEmpty() ? "" : data.getTime() + " " + activity.getString(R.string.mins);
        setText(holder.thumbTitle, Utils.decodeUnicodeEscapes(data.getTitle()));
        setText(holder.adminMessage, Utils.decodeUnicodeEscapes(type.equalsIgnoreCase("text") ? data.getText() : data.getInfo()));
        setText(holder.minsAgo, mins);
        setText(holder.minsReadOverlay, mins);
        setText(holder.duration, mins);
        setText(holder.thumbLink, data.getArticle_source().isEmpty() ? host(data.getContentUrl()) : data.getArticle_source());
        setText(holder.typeTagView, data.getOptionalName());
        if (holder.contentModifyDate != null && !data.getModify_date().isEmpty()) {
            holder.contentModifyDate.setText(Utils.getTimeAgo(activity, data.getModify_date()));
        }
        if (holder.likesText != null) {
            holder.likesText.setText(String.valueOf(data.getLikes()));
        }
        if (holder.commentsText != null) {
            holder.commentsText.setText(String.valueOf(data.getComments()));
        }
        if (holder.noOfQuestions != null) {
            int questions = type.equalsIgnoreCase("form") ? data.getControl_list().size() : data.getQuizList().size();
            holder.noOfQuestions.setText(String.valueOf(questions));
        }
        if (holder.listSlide1Title != null && data.get_slideList().size() > 0) {
            holder.listSlide1Title.setText(Utils.decodeUnicodeEscapes(data.get_slideList().get(0).getSlideTitle()));
        }
        if (holder.listSlide2Title != null && data.get_slideList().size() > 1) {
            holder.listSlide2Title.setText(Utils.decodeUnicodeEscapes(data.get_slideList().get(1).getSlideTitle()));
        }
        if (holder.notiAppIcon != null && !data.getAppIcon().isEmpty()) {
            holder.notiAppIcon.setVisibility(View.VISIBLE);
            Glide.with(activity).load(data.getAppIcon()).into(holder.notiAppIcon);
        }
        if (holder.headerSection != null) {
            holder.headerSection.setMinimumHeight(headerHeight);
        }
        if (holder.newBottomBarLayout != null) {
            holder.newBottomBarLayout.setMinimumHeight(bottomBarHeight);
        }
        if (holder.textLinkSection != null) {
            holder.textLinkSection.setMinimumHeight(linkHeight);
        }

        // thumbnail: 16:9 over the card width; a gallery without a thumbnail shows its first image
        String thumb = data.getThumburl();
        if (thumb.isEmpty() && data.getImage_url().size() > 0) {
            thumb = data.getImage_url().get(0).getImage_url();
        }
        View thumbView = holder.imageThumbLayout != null ? holder.imageThumbLayout : holder.imageIcon;
        if (thumbView instanceof ImageThumbLayout && !thumb.isEmpty()) {
            int height = width * 9 / 16;
            setHeight(holder.imageLayout, height);
            loader.load((ImageThumbLayout) thumbView, Utils.getFileNameFromUrl(thumb), thumb, 0, width, height, 291,
                    true, R.drawable.categoryimage, false);
        } else if (thumbView != null && thumb.isEmpty() && holder.thumbImageSection != null) {
            holder.thumbImageSection.setVisibility(View.GONE);
        }

        // who recommended it (community only)
        List<RecommendedByVO> recommenders = data.getRecommendedBYList();
        if (holder.recommendUserLayout != null) {
            boolean show = social && recommenders != null && !recommenders.isEmpty();
            holder.recommendUserLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) {
                bindRecommender(loader, holder.userImage1, holder.userImageSection1, recommenders, 0);
                bindRecommender(loader, holder.userImage2, holder.userImageSection2, recommenders, 1);
                setText(holder.recommendPlusCount, recommenders.size() > 2 ? "+" + (recommenders.size() - 2) : "");
                setText(holder.commentText, recommenders.get(0).getRecomm_user_name());
            }
        }
    }

    public final void bindRecommender(ImageLoader loader, ImageThumbLayout image, View section, List<RecommendedByVO> users, int index) {
        if (section != null) {
            section.setVisibility(users.size() > index ? View.VISIBLE : View.GONE);
        }
        if (image != null && users.size() > index && !users.get(index).getRecomm_user_profile_url().isEmpty()) {
            String url = users.get(index).getRecomm_user_profile_url();
            loader.load(image, users.get(index).getRecomm_uid() + Utils.getFileNameFromUrl(url), url, 0, 0, 0, 296,
                    true, R.drawable.default_profile, false);
        }
    }

    // ---------------------------------------------------------------------------------------
    // helpers
    // ---------------------------------------------------------------------------------------

    public final String postTyped(String type, JSONObject data, String endpoint, int code) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("type", type);
        body.put("data", data);
        return postRequest(body.toString(), endpoint, code);
    }

    /** uid, channel_id and device_id of the signed-in account. */
    public final JSONObject userData() throws JSONException {
        String deviceId = AppSession.getInstance().getDeviceId(context);
        JSONObject data = new JSONObject();
        data.put("uid", nonNull(AppDatabase.getInstance().getUserId(deviceId)));
        data.put("channel_id", nonNull(AppDatabase.getInstance().getChannelId(deviceId, context)));
        data.put("device_id", deviceId);
        return data;
    }

    public static boolean isFailure(String reply) {
        return reply == null || reply.equals("offline") || reply.equals("timedout")
                || reply.equals("wrongsettings") || reply.equals("activitydestroyed") || !reply.trim().startsWith("{");
    }

    /** offline -> action_offline, timedout -> action_timedout; true for any unusable reply. */
    public final boolean broadcastFailure(String reply) {
        if ("offline".equals(reply)) {
            Utils.sendLocalBroadcast("action_offline", context, null);
        } else if ("timedout".equals(reply)) {
            Utils.sendLocalBroadcast("action_timedout", context, null);
        }
        return isFailure(reply);
    }

    /**
     * The stored access token; not kept in memory while a refresh is saving a new one.
     */
    public final String accessToken() {
        if (bearerToken != null) {
            return bearerToken;
        }
        try {
            String token = AppDatabase.getInstance().getAccessToken(AppSession.getInstance().getDeviceId(context));
            if (token != null && !token.isEmpty() && !AppConfig.isRefreshTokenInProgress) {
                bearerToken = token;
            }
            return token;
        } catch (Exception e) {
            // no local database yet (before sign-in)
            return null;
        }
    }

    public final boolean isCancelled() {
        synchronized (openConnections) {
            return cancelledContexts.containsKey(context);
        }
    }

    public final void track(HttpURLConnection connection, boolean open) {
        synchronized (openConnections) {
            Set<HttpURLConnection> set = openConnections.get(context);
            if (open) {
                if (set == null) {
                    set = Collections.newSetFromMap(new HashMap<HttpURLConnection, Boolean>());
                    openConnections.put(context, set);
                }
                set.add(connection);
            } else if (set != null) {
                set.remove(connection);
            }
        }
    }

    public static String readFully(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static String nonNull(String value) {
        return value == null ? "" : value;
    }

    public static String host(String url) {
        try {
            return url.isEmpty() ? "" : new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    public static void setText(TextView view, String text) {
        if (view == null) {
            return;
        }
        if (text == null || text.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void setHeight(View view, int height) {
        if (view != null && view.getLayoutParams() != null && height > 0) {
            view.getLayoutParams().height = height;
        }
    }

    public static void toast(final Context context, final int message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
