package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.cysaro.dronalite.vo.AppNotificationVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.DownloadSyncVO;
import com.cysaro.dronalite.vo.KnowledgeFeedReshareAuthors;
import com.cysaro.dronalite.vo.LongJsonVO;
import com.cysaro.dronalite.vo.LongJsonVODownloadsDb;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.dronalite.vo.NotificationsVO;
import com.cysaro.dronalite.vo.OfflineSyncVO;
import com.cysaro.dronalite.vo.SeamlessDataVO;
import com.cysaro.dronalite.vo.UploadSyncVo;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.dronalite.vo.UserRegistrationDetailsVO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The app's local SQLite database (file DronaEncrypted.db), one schema: content cache ("data"),
 * category and inbox caches, saved content (saveToDownloads), file downloads
 * (video_downloading_table), uploads (file_uploading_table, sent_draft_table), users and tokens
 * (user_id_table, keyed by device_id), settings_table, notifications, offline sync, MPIN, the
 * micro-app key/value store and the local CouchDB documents (dhq__.e7 / dhq__.l7).
 * Content and other complex objects are kept as Gson JSON text.
 */
public class AppDatabase extends SQLiteOpenHelper {

    public static final String DB_NAME = "DronaEncrypted.db";
    private static final int DB_VERSION = 1;

    private static final String[] SCHEMA = {
            "CREATE TABLE data (_cid TEXT PRIMARY KEY, data TEXT)",
            "CREATE TABLE category_content_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id TEXT, _cid TEXT, data TEXT)",
            "CREATE TABLE inbox_cache_table (_cid TEXT PRIMARY KEY, data TEXT)",
            "CREATE TABLE saveToDownloads (_cid TEXT PRIMARY KEY, data TEXT, progress INTEGER, total INTEGER, saved_at INTEGER)",
            "CREATE TABLE video_downloading_table (_videocid TEXT PRIMARY KEY, percentage TEXT, is_downloading TEXT,"
                    + " url TEXT, download_date INTEGER, task_id INTEGER DEFAULT 0, file_path TEXT)",
            "CREATE TABLE content_state_table (_cid TEXT PRIMARY KEY, bookmarked INTEGER DEFAULT 0, liked INTEGER DEFAULT 0,"
                    + " likes INTEGER DEFAULT 0, downloads INTEGER DEFAULT 0, saved INTEGER DEFAULT 0,"
                    + " quiz_attempts INTEGER DEFAULT -1, course_responses INTEGER DEFAULT 0)",
            "CREATE TABLE quiz_answers_table (question_id TEXT PRIMARY KEY, answers TEXT)",
            "CREATE TABLE reshare_table (_cid TEXT PRIMARY KEY, feed_id TEXT, authors TEXT)",
            "CREATE TABLE pending_request_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, _cid TEXT, endpoint TEXT, body TEXT)",
            "CREATE TABLE file_uploading_table (_cid TEXT PRIMARY KEY, data TEXT)",
            "CREATE TABLE sent_draft_table (_cid TEXT PRIMARY KEY, status TEXT, data TEXT)",
            "CREATE TABLE user_id_table (device_id TEXT PRIMARY KEY, uid TEXT, password TEXT, response TEXT,"
                    + " channel_name TEXT, is_registered TEXT, channel_id TEXT, access_token TEXT, refresh_token TEXT,"
                    + " token_expiry INTEGER DEFAULT 0, last_refresh_date TEXT)",
            "CREATE TABLE mpin_table (user_key TEXT PRIMARY KEY, mpin TEXT)",
            "CREATE TABLE settings_table (device_id TEXT PRIMARY KEY, proxy_settings TEXT, security_settings TEXT,"
                    + " wifi_settings TEXT, popup_settings TEXT, sound_settings TEXT, vibrate_settings TEXT,"
                    + " getcontent_time_settings TEXT, roaming_settings TEXT, battery_percent_settings TEXT)",
            "CREATE TABLE seamless_data_table (_key TEXT PRIMARY KEY, proxy_address TEXT, port_no TEXT)",
            "CREATE TABLE access_interval_check_table (_id INTEGER PRIMARY KEY, access_time INTEGER)",
            "CREATE TABLE notification_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, message TEXT, seen INTEGER DEFAULT 0)",
            "CREATE TABLE notifications (_id INTEGER PRIMARY KEY AUTOINCREMENT, noti_id INTEGER, app_id TEXT, app_data TEXT, noti_time_stamp TEXT)",
            "CREATE TABLE offline_sync_table (id INTEGER PRIMARY KEY AUTOINCREMENT, micro_app_id TEXT, env_type TEXT,"
                    + " group_id TEXT, order_index INTEGER, remote_url TEXT, request_method TEXT, request_data TEXT,"
                    + " request_headers TEXT, upload_image_path TEXT, request_time INTEGER, request_timeout INTEGER,"
                    + " ttl INTEGER, response_path TEXT, is_complete INTEGER DEFAULT 0, is_corrupted INTEGER DEFAULT 0,"
                    + " is_delete INTEGER DEFAULT 0)",
            "CREATE TABLE upload_sync_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, request_id TEXT, remote_url TEXT,"
                    + " request_method TEXT, request_data TEXT, request_header TEXT, upload_image_path TEXT,"
                    + " request_timeout INTEGER, base_url TEXT)",
            "CREATE TABLE download_sync_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, category_id TEXT, macro_id TEXT,"
                    + " remote_url TEXT, sync_type INTEGER, last_download TEXT)",
            "CREATE TABLE app_state_table (_key TEXT PRIMARY KEY, value TEXT)",
            "CREATE TABLE kv_store_table (scope TEXT, env TEXT, _key TEXT, value TEXT, indefinite INTEGER,"
                    + " PRIMARY KEY (scope, env, _key))",
            "CREATE TABLE couch_docs_table (db_name TEXT, doc_id TEXT, body TEXT, PRIMARY KEY (db_name, doc_id))"
    };

    // app_state_table keys
    private static final String STATE_META = "meta";
    private static final String STATE_INBOX = "inbox_json";
    public static final String STATE_CATEGORY = "current_category";
    private static final String STATE_LOCKED = "app_locked";

    private static AppDatabase instance;
    private static Context appContext;

    private final Gson gson = new Gson();

    private AppDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /** Binds the database to the application context (again, if the application changed). */
    static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || app != appContext) {
            if (instance != null) {
                instance.close();
            }
            appContext = app;
            instance = new AppDatabase(appContext);
        }
    }

    static synchronized void reset() {
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    public static synchronized AppDatabase getInstance() {
        Context app = ApplicationController.getAppContext();
        if (instance == null || (app != null && app != appContext)) {
            init(app != null ? app : appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // one schema version so far
    }

    // ------------------------------------------------------------------ helpers

    private SQLiteDatabase db() {
        return getWritableDatabase();
    }

    /** Bind values; SQLite refuses null binds, and callers may pass a null id. */
    private static String[] args(String... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] == null ? "" : values[i];
        }
        return out;
    }

    private String queryString(String sql, String... values) {
        Cursor c = db().rawQuery(sql, args(values));
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private long queryLong(String sql, long fallback, String... values) {
        Cursor c = db().rawQuery(sql, args(values));
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : fallback;
        } finally {
            c.close();
        }
    }

    private boolean exists(String sql, String... values) {
        Cursor c = db().rawQuery(sql, args(values));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private ArrayList<String> queryStrings(String sql, String... values) {
        ArrayList<String> list = new ArrayList<>();
        Cursor c = db().rawQuery(sql, args(values));
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Updates the row of key, or inserts it when there is none. */
    private void updateOrInsert(String table, String keyColumn, String key, ContentValues values) {
        if (db().update(table, values, keyColumn + " = ?", args(key)) == 0) {
            values.put(keyColumn, key);
            db().insert(table, null, values);
        }
    }

    private void replace(String table, ContentValues values) {
        db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The row key of each keyed table (for lookups given by table name). */
    private static String keyColumn(String table) {
        if (table.equals("settings_table") || table.equals("user_id_table")) return "device_id";
        if (table.equals("video_downloading_table")) return "_videocid";
        if (table.equals("access_interval_check_table")) return "_id";
        return "_cid";
    }

    private String getState(String key) {
        return queryString("SELECT value FROM app_state_table WHERE _key = ?", key);
    }

    private void setState(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("_key", key);
        cv.put("value", value);
        replace("app_state_table", cv);
    }

    private DataVO toData(String json) {
        return json == null ? null : gson.fromJson(json, DataVO.class);
    }

    private LinkedList<DataVO> dataList(String sql, String... values) {
        LinkedList<DataVO> list = new LinkedList<>();
        for (String json : queryStrings(sql, values)) {
            list.add(toData(json));
        }
        return list;
    }

    // ------------------------------------------------------------------ generic row access

    public boolean existsInTable(String value, String table, String column) {
        return exists("SELECT 1 FROM " + table + " WHERE " + column + " = ? LIMIT 1", value);
    }

    public void deleteRecord(String value, String table, String column) {
        db().delete(table, column + " = ?", args(value));
    }

    public void updateColumn(String key, String value, String table, String column, String keyColumn) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        db().update(table, cv, keyColumn + " = ?", args(key));
    }

    public int getIntValue(String column, String table, String key) {
        String value = queryString("SELECT " + column + " FROM " + table + " WHERE " + keyColumn(table) + " = ?", key);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBooleanSetting(String key, String table, String column, boolean defaultValue) {
        String value = queryString("SELECT " + column + " FROM " + table + " WHERE " + keyColumn(table) + " = ?", key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    // ------------------------------------------------------------------ content cache ("data")

    public void saveContent(DataVO data) {
        saveContent(data.getCid(), data);
    }

    public void saveContent(String cid, DataVO data) {
        ContentValues cv = new ContentValues();
        cv.put("_cid", cid);
        cv.put("data", gson.toJson(data));
        replace("data", cv);
    }

    public void saveContentData(String cid, DataVO data) {
        saveContent(cid, data);
    }

    public void updateContent(String cid, DataVO data) {
        ContentValues cv = new ContentValues();
        cv.put("data", gson.toJson(data));
        db().update("data", cv, "_cid = ?", args(cid));
    }

    public DataVO getContentData(String cid) {
        return toData(queryString("SELECT data FROM data WHERE _cid = ?", cid));
    }

    /** The cached row; without one, a row with an empty cid (callers compare its cid first). */
    public LongJsonVO getCachedContent(String cid) {
        DataVO data = getContentData(cid);
        return data == null ? new LongJsonVO("", new DataVO()) : new LongJsonVO(cid, data);
    }

    /** Stores the content as opened (read), with the state the player left in it. */
    public void markContentOpened(String cid, DataVO data) {
        data.setRead(true);
        saveContent(cid, data);
    }

    public void markContentViewed(String cid) {
        DataVO data = getContentData(cid);
        if (data != null) {
            data.setRead(true);
            updateContent(cid, data);
        }
    }

    // ------------------------------------------------------------------ category and inbox caches

    public void saveContentItem(String cid, String categoryId, DataVO data) {
        db().delete("category_content_table", "category_id = ? AND _cid = ?", args(categoryId, cid));
        ContentValues cv = new ContentValues();
        cv.put("category_id", categoryId);
        cv.put("_cid", cid);
        cv.put("data", gson.toJson(data));
        db().insert("category_content_table", null, cv);
    }

    public LinkedList<DataVO> getCategoryItems(String categoryId) {
        return dataList("SELECT data FROM category_content_table WHERE category_id = ? ORDER BY _id", categoryId);
    }

    public void deleteCategoryItems(String categoryId) {
        db().delete("category_content_table", "category_id = ?", args(categoryId));
    }

    public void saveInboxItem(String inboxId, DataVO data) {
        ContentValues cv = new ContentValues();
        cv.put("_cid", inboxId);
        cv.put("data", gson.toJson(data));
        replace("inbox_cache_table", cv);
    }

    public LinkedList<DataVO> getInboxItems() {
        return dataList("SELECT data FROM inbox_cache_table ORDER BY rowid");
    }

    public void clearInboxCache() {
        db().delete("inbox_cache_table", null, null);
    }

    /** The last ContentInbox.aspx reply, answered offline by getOfflineInbox. */
    public void saveInboxJson(JSONObject json) {
        setState(STATE_INBOX, json.toString());
    }

    public JSONArray getOfflineInbox() {
        String json = getState(STATE_INBOX);
        if (json != null) {
            try {
                JSONArray items = new JSONObject(json).optJSONArray("moduleInbox");
                if (items != null) {
                    return items;
                }
            } catch (JSONException ignored) {
                // stored text is always a JSON object
            }
        }
        return new JSONArray();
    }

    // ------------------------------------------------------------------ saved content (saveToDownloads)

    public void saveDownloadProgress(String cid, DataVO data, long progress, long total) {
        ContentValues cv = new ContentValues();
        cv.put("_cid", cid);
        cv.put("data", gson.toJson(data));
        cv.put("progress", progress);
        cv.put("total", total);
        cv.put("saved_at", System.currentTimeMillis());
        replace("saveToDownloads", cv);
    }

    public LongJsonVODownloadsDb getDownloadedContent(String cid) {
        DataVO data = toData(queryString("SELECT data FROM saveToDownloads WHERE _cid = ?", cid));
        return data == null ? new LongJsonVODownloadsDb("", new DataVO()) : new LongJsonVODownloadsDb(cid, data);
    }

    public void updateDownloadedContent(String cid, DataVO data) {
        ContentValues cv = new ContentValues();
        cv.put("data", gson.toJson(data));
        db().update("saveToDownloads", cv, "_cid = ?", args(cid));
    }

    /** Removes the saved content and its file download record. */
    public void removeDownload(String cid) {
        db().delete("saveToDownloads", "_cid = ?", args(cid));
        db().delete("video_downloading_table", "_videocid = ?", args(cid));
    }

    public void deleteContent(String cid) {
        removeDownload(cid);
    }

    // ------------------------------------------------------------------ file downloads (video_downloading_table)

    public void updateDownloadState(String cid, String percentage, String downloading) {
        ContentValues cv = new ContentValues();
        cv.put("percentage", percentage);
        cv.put("is_downloading", downloading);
        db().update("video_downloading_table", cv, "_videocid = ?", args(cid));
    }

    public void updateDownloadState(String cid, String percentage, String downloading, String url) {
        ContentValues cv = new ContentValues();
        cv.put("percentage", percentage);
        cv.put("is_downloading", downloading);
        cv.put("url", url);
        updateOrInsert("video_downloading_table", "_videocid", cid, cv);
    }

    public void updateDownloadState(String cid, String percentage, String downloading, String url, long date) {
        ContentValues cv = new ContentValues();
        cv.put("percentage", percentage);
        cv.put("is_downloading", downloading);
        cv.put("url", url);
        cv.put("download_date", date);
        updateOrInsert("video_downloading_table", "_videocid", cid, cv);
    }

    public void insertDownloadRecord(String cid, String percentage, String downloading, String url) {
        updateDownloadState(cid, percentage, downloading, url);
    }

    /** The content row that goes with a file download record. */
    public void insertDownloadRecord(DataVO data) {
        saveContent(data);
    }

    public int getDownloadProgress(String cid) {
        String value = queryString("SELECT percentage FROM video_downloading_table WHERE _videocid = ?", cid);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isDownloading(String cid) {
        return exists("SELECT 1 FROM video_downloading_table WHERE _videocid = ? AND is_downloading = 'true'", cid);
    }

    public boolean isDownloadPaused(String cid) {
        return exists("SELECT 1 FROM video_downloading_table WHERE _videocid = ? AND is_downloading = 'false'"
                + " AND percentage <> '100'", cid);
    }

    public boolean isDownloadResumable(String cid) {
        return isDownloadPaused(cid);
    }

    public String getVideoDownloadUrl(String cid) {
        return queryString("SELECT url FROM video_downloading_table WHERE _videocid = ?", cid);
    }

    public ArrayList<String> getDownloadedContentIds() {
        return queryStrings("SELECT _videocid FROM video_downloading_table ORDER BY rowid");
    }

    /** The FileDownloader task id doubles as the id of the download's notification. */
    public void saveDownloadTask(String cid, int taskId, String filePath, String url) {
        ContentValues cv = new ContentValues();
        cv.put("task_id", taskId);
        cv.put("file_path", filePath);
        cv.put("url", url);
        db().update("video_downloading_table", cv, "_videocid = ?", args(cid));
    }

    public void upsertDownloadcontentId(String cid, String downloadId, String downloading) {
        ContentValues cv = new ContentValues();
        try {
            cv.put("task_id", Integer.parseInt(downloadId));
        } catch (NumberFormatException ignored) {
            // keeps the stored task id
        }
        cv.put("is_downloading", downloading);
        updateOrInsert("video_downloading_table", "_videocid", cid, cv);
    }

    public int getDownloadTaskId(String cid) {
        return (int) queryLong("SELECT task_id FROM video_downloading_table WHERE _videocid = ?", 0, cid);
    }

    public String getDownloadId(String cid) {
        return String.valueOf(getDownloadTaskId(cid));
    }

    public int getNotificationId(String cid) {
        return getDownloadTaskId(cid);
    }

    // ------------------------------------------------------------------ per-content state

    private void setContentState(String cid, String column, long value) {
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        updateOrInsert("content_state_table", "_cid", cid, cv);
    }

    private long getContentState(String cid, String column, long fallback) {
        return queryLong("SELECT " + column + " FROM content_state_table WHERE _cid = ?", fallback, cid);
    }

    public boolean isBookmarked(String cid) {
        return getContentState(cid, "bookmarked", 0) == 1;
    }

    public void setBookmarkState(String cid, int state) {
        setContentState(cid, "bookmarked", state);
        DataVO data = getContentData(cid);
        if (data != null) {
            data.setBookMarked(state == 1);
            updateContent(cid, data);
        }
    }

    public boolean isLiked(String cid) {
        return getContentState(cid, "liked", 0) == 1;
    }

    public void updateLikeCount(String cid, int status, int likes) {
        ContentValues cv = new ContentValues();
        cv.put("liked", status);
        cv.put("likes", likes);
        updateOrInsert("content_state_table", "_cid", cid, cv);
        DataVO data = getContentData(cid);
        if (data != null) {
            data.setFav(status == 1);
            data.setLikes(likes);
            updateContent(cid, data);
        }
    }

    public void updateDownloadCount(String cid, long count) {
        setContentState(cid, "downloads", getContentState(cid, "downloads", 0) + count);
    }

    public void updateSavedStatus(String cid, int status) {
        setContentState(cid, "saved", status);
    }

    /** Remaining quiz attempts; -1 (nothing stored) hides the counter. */
    public int getQuizAttempts(String cid) {
        return (int) getContentState(cid, "quiz_attempts", -1);
    }

    public int getCourseResponseCount(String cid) {
        return (int) getContentState(cid, "course_responses", 0);
    }

    public void setCourseResponseCount(String cid, int count) {
        setContentState(cid, "course_responses", count);
    }

    public JSONArray getSavedAnswers(String questionId) {
        String json = queryString("SELECT answers FROM quiz_answers_table WHERE question_id = ?", questionId);
        try {
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void insertSavedAnswers(String questionId, JSONArray answers) {
        ContentValues cv = new ContentValues();
        cv.put("question_id", questionId);
        cv.put("answers", answers.toString());
        replace("quiz_answers_table", cv);
    }

    public void updateSavedAnswers(String questionId, JSONArray answers) {
        ContentValues cv = new ContentValues();
        cv.put("answers", answers.toString());
        db().update("quiz_answers_table", cv, "question_id = ?", args(questionId));
    }

    public List<KnowledgeFeedReshareAuthors> getReshareAuthors(String cid) {
        String json = queryString("SELECT authors FROM reshare_table WHERE _cid = ?", cid);
        List<KnowledgeFeedReshareAuthors> authors = json == null ? null
                : gson.<List<KnowledgeFeedReshareAuthors>>fromJson(json,
                new TypeToken<List<KnowledgeFeedReshareAuthors>>() {
                }.getType());
        return authors == null ? new ArrayList<KnowledgeFeedReshareAuthors>() : authors;
    }

    public void saveReshareAuthors(String feedId, String cid, List<KnowledgeFeedReshareAuthors> authors) {
        ContentValues cv = new ContentValues();
        cv.put("_cid", cid);
        cv.put("feed_id", feedId);
        cv.put("authors", gson.toJson(authors));
        replace("reshare_table", cv);
    }

    // ------------------------------------------------------------------ requests kept for later sending

    public void queueRequest(String cid, String endpoint, String body) {
        ContentValues cv = new ContentValues();
        cv.put("_cid", cid);
        cv.put("endpoint", endpoint);
        cv.put("body", body);
        db().insert("pending_request_table", null, cv);
    }

    public ArrayList<String> getPendingRequests(String cid, String endpoint) {
        return queryStrings("SELECT body FROM pending_request_table WHERE _cid = ? AND endpoint = ? ORDER BY _id", cid, endpoint);
    }

    /** Rewrites the first pending request of the content for the endpoint (the one callers merge into). */
    public void updatePendingRequest(String cid, String endpoint, String body) {
        ContentValues cv = new ContentValues();
        cv.put("body", body);
        db().update("pending_request_table", cv,
                "_id = (SELECT MIN(_id) FROM pending_request_table WHERE _cid = ? AND endpoint = ?)", args(cid, endpoint));
    }

    // ------------------------------------------------------------------ uploads

    public void saveUploadedItem(UploadedVO upload) {
        ContentValues cv = new ContentValues();
        cv.put("_cid", upload.getCid());
        cv.put("data", gson.toJson(upload));
        replace("file_uploading_table", cv);
    }

    public void updateUpload(UploadedVO upload) {
        ContentValues cv = new ContentValues();
        cv.put("data", gson.toJson(upload));
        db().update("file_uploading_table", cv, "_cid = ?", args(upload.getCid()));
    }

    public UploadedVO getUpload(String cid) {
        String json = queryString("SELECT data FROM file_uploading_table WHERE _cid = ?", cid);
        return json == null ? null : gson.fromJson(json, UploadedVO.class);
    }

    public ArrayList<UploadedVO> getUploads() {
        ArrayList<UploadedVO> list = new ArrayList<>();
        for (String json : queryStrings("SELECT data FROM file_uploading_table ORDER BY rowid")) {
            list.add(gson.fromJson(json, UploadedVO.class));
        }
        return list;
    }

    public boolean isUploadQueued(String cid) {
        return existsInTable(cid, "file_uploading_table", "_cid");
    }

    /** Files a finished upload under sent / sent_but_failed (or draft). */
    public void updateUploadStatus(UploadedVO upload, String status) {
        ContentValues cv = new ContentValues();
        cv.put("_cid", upload.getCid());
        cv.put("status", status);
        cv.put("data", gson.toJson(upload));
        replace("sent_draft_table", cv);
    }

    public ArrayList<UploadedVO> getUploadsByStatus(String status, String unused) {
        ArrayList<UploadedVO> list = new ArrayList<>();
        for (String json : queryStrings("SELECT data FROM sent_draft_table WHERE status = ? ORDER BY rowid", status)) {
            list.add(gson.fromJson(json, UploadedVO.class));
        }
        return list;
    }

    // ------------------------------------------------------------------ users and tokens (user_id_table)

    public void saveUserDetails(String uid, String deviceId, String password, String response,
                                String channelName, String registered, String channelId) {
        ContentValues cv = new ContentValues();
        cv.put("uid", uid);
        cv.put("password", password);
        cv.put("response", response);
        cv.put("channel_name", channelName);
        cv.put("is_registered", registered);
        cv.put("channel_id", channelId);
        updateOrInsert("user_id_table", "device_id", deviceId, cv);
    }

    public void saveUserDetails(String uid, String deviceId, String password, String response,
                                String channelName, String registered, String channelId, String accessToken,
                                String refreshToken, Long tokenExpiry, String lastRefreshDate) {
        saveUserDetails(uid, deviceId, password, response, channelName, registered, channelId);
        saveTokens(deviceId, accessToken, refreshToken, tokenExpiry == null ? 0L : tokenExpiry, lastRefreshDate);
    }

    public void saveTokens(String deviceId, String accessToken, String refreshToken, long tokenExpiry, String lastRefreshDate) {
        ContentValues cv = new ContentValues();
        cv.put("access_token", accessToken);
        cv.put("refresh_token", refreshToken);
        cv.put("token_expiry", tokenExpiry);
        cv.put("last_refresh_date", lastRefreshDate);
        updateOrInsert("user_id_table", "device_id", deviceId, cv);
        app.net.ApiClient.bearerToken = null;
    }

    private String userColumn(String column, String deviceId) {
        return queryString("SELECT " + column + " FROM user_id_table WHERE device_id = ?", deviceId);
    }

    /** The user's uid; a row saved without one (channel registration) keeps it in its response. */
    public String getUserId(String deviceId) {
        Cursor c = db().rawQuery("SELECT uid, response FROM user_id_table WHERE device_id = ?", args(deviceId));
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String uid = c.getString(0);
            if (TextUtils.isEmpty(uid) && c.getString(1) != null) {
                try {
                    uid = new JSONObject(c.getString(1)).optString("uid");
                } catch (JSONException e) {
                    uid = "";
                }
            }
            return uid;
        } finally {
            c.close();
        }
    }

    /** The stored device id for this key (the key itself, or the uid of a stored user). */
    public String getDeviceId(String key) {
        return queryString("SELECT device_id FROM user_id_table WHERE device_id = ? OR uid = ?", key, key);
    }

    public boolean hasEntry(String deviceId) {
        return existsInTable(deviceId, "user_id_table", "device_id");
    }

    public String getChannelId(String deviceId, Context context) {
        String channelId = userColumn("channel_id", deviceId);
        return channelId == null ? "" : channelId;
    }

    public String getChannelName(String deviceId, Context context) {
        String name = userColumn("channel_name", deviceId);
        return name == null ? "" : name;
    }

    public boolean hasChannel(String deviceId) {
        return !TextUtils.isEmpty(userColumn("channel_id", deviceId));
    }

    public String getDefaultChannelId() {
        String channelId = queryString("SELECT channel_id FROM user_id_table ORDER BY rowid LIMIT 1");
        return channelId == null ? "" : channelId;
    }

    /** The channel the home screen syncs against: the stored user's default channel. */
    public String getSyncToken() {
        return getDefaultChannelId();
    }

    public String getAccessToken(String deviceId) {
        return userColumn("access_token", deviceId);
    }

    public String getAccessToken(String deviceId, Context context) {
        return getAccessToken(deviceId);
    }

    /** expires_in of the stored token, in seconds. */
    public long getTokenExpiry(String deviceId) {
        return queryLong("SELECT token_expiry FROM user_id_table WHERE device_id = ?", 0, deviceId);
    }

    public long getSessionMinutes(String deviceId) {
        return getTokenExpiry(deviceId);
    }

    public String getLastRefreshDate(String deviceId) {
        return userColumn("last_refresh_date", deviceId);
    }

    public String getLastLoginTime(String deviceId) {
        return getLastRefreshDate(deviceId);
    }

    public String getLikeId(String deviceId, Context context) {
        return getUserId(deviceId);
    }

    public String getImageFilePrefix(String deviceId) {
        String uid = getUserId(deviceId);
        return uid == null ? "" : uid;
    }

    /** A ten-character nonce per device, handed to native apps and checked when they come back. */
    public String getNonce(String deviceId) {
        String key = "nonce_" + deviceId;
        String nonce = getState(key);
        if (nonce == null) {
            nonce = String.format(Locale.US, "%010d", new Random().nextInt(Integer.MAX_VALUE));
            setState(key, nonce);
        }
        return nonce;
    }

    /** The signed-in user's profile, or null when no user is stored. */
    public UserRegistrationDetailsVO getCurrentUser() {
        if (!exists("SELECT 1 FROM user_id_table LIMIT 1")) {
            return null;
        }
        UserRegistrationDetailsVO user = getMetaVO().getUserVO();
        return user != null ? user : new UserRegistrationDetailsVO();
    }

    public void setLoginState(Context context, int step, boolean state) {
        setState("login_state_" + step, String.valueOf(state));
    }

    // ------------------------------------------------------------------ MPIN

    public String getMpin(String userKey) {
        return queryString("SELECT mpin FROM mpin_table WHERE user_key = ?", userKey);
    }

    public void saveMpin(String userKey, String mpin) {
        ContentValues cv = new ContentValues();
        cv.put("user_key", userKey);
        cv.put("mpin", mpin);
        replace("mpin_table", cv);
    }

    public void updateMpin(String userKey, String mpin) {
        ContentValues cv = new ContentValues();
        cv.put("mpin", mpin);
        db().update("mpin_table", cv, "user_key = ?", args(userKey));
    }

    // ------------------------------------------------------------------ meta / session

    public MetaVO getMetaVO() {
        String json = getState(STATE_META);
        MetaVO meta = json == null ? null : gson.fromJson(json, MetaVO.class);
        return meta != null ? meta : new MetaVO();
    }

    public void saveMetaVO(MetaVO meta) {
        setState(STATE_META, gson.toJson(meta));
    }

    public void saveSession(MetaVO meta) {
        saveMetaVO(meta);
    }

    public void updateSession(MetaVO meta) {
        saveMetaVO(meta);
    }

    /** The stored meta, read for its migration flag. */
    public MetaVO getMigrationInfo() {
        return getMetaVO();
    }

    public JSONObject getAppMeta() {
        try {
            return new JSONObject(gson.toJson(getMetaVO()));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public ArrayList<CategoryVO> loadCategoryList() {
        ArrayList<CategoryVO> categories = getMetaVO().getCategoryarray();
        return categories == null ? new ArrayList<CategoryVO>() : new ArrayList<>(categories);
    }

    /** The micro app whose package was just installed (read back as the current category). */
    public void saveCategoryJson(String categoryJson) {
        setState(STATE_CATEGORY, categoryJson);
    }

    // ------------------------------------------------------------------ settings_table

    /** The defaults of a device's settings row; an existing row is kept. */
    public void insertSettings(String deviceId, String proxy, String security, String wifi, String popup,
                               String sound, String vibrate, String contentInterval, String roaming, String battery) {
        ContentValues cv = settingsValues(proxy, security, wifi, popup, sound, vibrate, contentInterval, roaming, battery);
        cv.put("device_id", deviceId);
        db().insertWithOnConflict("settings_table", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void resetSettings() {
        db().update("settings_table",
                settingsValues("false", "false", "false", "true", "true", "true", "3", "true", "true"), null, null);
        db().delete("seamless_data_table", null, null);
    }

    private static ContentValues settingsValues(String proxy, String security, String wifi, String popup, String sound,
                                                String vibrate, String contentInterval, String roaming, String battery) {
        ContentValues cv = new ContentValues();
        cv.put("proxy_settings", proxy);
        cv.put("security_settings", security);
        cv.put("wifi_settings", wifi);
        cv.put("popup_settings", popup);
        cv.put("sound_settings", sound);
        cv.put("vibrate_settings", vibrate);
        cv.put("getcontent_time_settings", contentInterval);
        cv.put("roaming_settings", roaming);
        cv.put("battery_percent_settings", battery);
        return cv;
    }

    public boolean isProxyOn(String deviceId) {
        return getBooleanSetting(deviceId, "settings_table", "proxy_settings", false);
    }

    public boolean isSecurityOn(String deviceId) {
        return getBooleanSetting(deviceId, "settings_table", "security_settings", false);
    }

    public boolean isWifiOn(String deviceId) {
        return getBooleanSetting(deviceId, "settings_table", "wifi_settings", false);
    }

    public boolean isWifiOnly(String deviceId) {
        return isWifiOn(deviceId);
    }

    public boolean isRoamingOn(String deviceId) {
        return getBooleanSetting(deviceId, "settings_table", "roaming_settings", false);
    }

    /** The proxy of this key; an empty one when none is stored yet, so it can be filled and saved. */
    public SeamlessDataVO getSeamlessData(String key) {
        SeamlessDataVO proxy = new SeamlessDataVO();
        proxy.setProxyAddress("");
        proxy.setPortNO("");
        Cursor c = db().rawQuery("SELECT proxy_address, port_no FROM seamless_data_table WHERE _key = ?", args(key));
        try {
            if (c.moveToFirst()) {
                proxy.setProxyAddress(c.getString(0));
                proxy.setPortNO(c.getString(1));
            }
        } finally {
            c.close();
        }
        return proxy;
    }

    public void updateSeamlessData(String key, SeamlessDataVO proxy) {
        ContentValues cv = new ContentValues();
        cv.put("_key", key);
        cv.put("proxy_address", proxy.getProxyAddress());
        cv.put("port_no", proxy.getPortNO());
        replace("seamless_data_table", cv);
    }

    // ------------------------------------------------------------------ offline access limit, app lock

    /** Records when the app first went without a server answer (record id). */
    public void insertAccessInterval(Context context, int id) {
        ContentValues cv = new ContentValues();
        cv.put("_id", id);
        cv.put("access_time", System.currentTimeMillis());
        replace("access_interval_check_table", cv);
    }

    public long getAccessInterval(int id) {
        return queryLong("SELECT access_time FROM access_interval_check_table WHERE _id = ?", 0, String.valueOf(id));
    }

    public boolean isAppLocked() {
        return "true".equals(getState(STATE_LOCKED));
    }

    /** Kept by the account-lock handling (set with the lock details, cleared with them). */
    public void setAppLocked(boolean locked) {
        setState(STATE_LOCKED, String.valueOf(locked));
    }

    // ------------------------------------------------------------------ notices and app notifications

    /**
     * One notice row: a micro-app notification (id, app id, app data, time), a stored system
     * notice (id = its type, e.g. 284/286/18, with title and description) or an error entry
     * (code, cid, message).
     */
    public void insertNotification(Integer notiId, String appId, String appData, String stamp) {
        db().delete("notifications", "noti_id = ? AND app_id = ?", args(String.valueOf(notiId), appId));
        ContentValues cv = new ContentValues();
        cv.put("noti_id", notiId);
        cv.put("app_id", appId);
        cv.put("app_data", appData);
        cv.put("noti_time_stamp", stamp);
        db().insert("notifications", null, cv);
    }

    public ArrayList<AppNotificationVO> getNotificationsByCategory(String appId) {
        ArrayList<AppNotificationVO> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT noti_id, app_data FROM notifications WHERE app_id = ? ORDER BY _id", args(appId));
        try {
            while (c.moveToNext()) {
                AppNotificationVO vo = new AppNotificationVO();
                vo.setNotiId(c.getInt(0));
                vo.setNotiAppData(c.getString(1));
                list.add(vo);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void deleteNotificationsByCategory(String appId) {
        db().delete("notifications", "app_id = ?", args(appId));
    }

    public String getNotificationCategory(int notiId) {
        String appId = queryString("SELECT app_id FROM notifications WHERE noti_id = ?", String.valueOf(notiId));
        return appId == null ? "" : appId;
    }

    /** The app data of a micro-app notification. */
    public String getNotificationEnv(int notiId) {
        String data = queryString("SELECT app_data FROM notifications WHERE noti_id = ?", String.valueOf(notiId));
        return data == null ? "" : data;
    }

    public void deleteNotification(int notiId) {
        db().delete("notifications", "noti_id = ?", args(String.valueOf(notiId)));
    }

    public List<NotificationsVO> getNotificationsByType(String type) {
        List<NotificationsVO> list = new ArrayList<>();
        for (String desc : queryStrings("SELECT app_data FROM notifications WHERE noti_id = ? ORDER BY _id", type)) {
            NotificationsVO vo = new NotificationsVO();
            vo.setDesc(desc);
            list.add(vo);
        }
        return list;
    }

    public void deleteNotificationsByType(String type) {
        db().delete("notifications", "noti_id = ?", args(type));
    }

    public boolean hasErrorEntry(String code, String cid) {
        return exists("SELECT 1 FROM notifications WHERE noti_id = ? AND app_id = ?", code, cid);
    }

    // ------------------------------------------------------------------ push messages and badges

    public void addNotificationMessage(String message) {
        addMessage("push", message);
    }

    public void addZipNotificationMessage(String message) {
        addMessage("zip", message);
    }

    private void addMessage(String kind, String message) {
        ContentValues cv = new ContentValues();
        cv.put("kind", kind);
        cv.put("message", message);
        db().insert("notification_messages", null, cv);
    }

    /** Pushed messages still waiting in the notification drawer. */
    public int getNotificationCount() {
        return (int) queryLong("SELECT COUNT(*) FROM notification_messages WHERE kind = 'push'", 0);
    }

    /** The inbox badge: pushed messages the inbox has not shown yet. */
    public int getUnreadCount() {
        return (int) queryLong("SELECT COUNT(*) FROM notification_messages WHERE kind = 'push' AND seen = 0", 0);
    }

    public int getZipNotificationCount() {
        return (int) queryLong("SELECT COUNT(*) FROM notification_messages WHERE kind = 'zip'", 0);
    }

    public ArrayList<String> getZipNotificationMessages() {
        return queryStrings("SELECT message FROM notification_messages WHERE kind = 'zip' ORDER BY _id");
    }

    public void clearPendingLocalZip() {
        db().delete("notification_messages", "kind = 'zip'", null);
    }

    private void markInboxSeen() {
        ContentValues cv = new ContentValues();
        cv.put("seen", 1);
        db().update("notification_messages", cv, "kind = 'push'", null);
    }

    private void clearPushMessages() {
        db().delete("notification_messages", "kind = 'push'", null);
    }

    public void clearInboxBadge() {
        markInboxSeen();
    }

    public void refreshInbox() {
        markInboxSeen();
    }

    public void resetBadgeCount() {
        markInboxSeen();
    }

    public void resetInboxState() {
        markInboxSeen();
    }

    public void updateInboxCount() {
        markInboxSeen();
    }

    public void resetNotificationBadge() {
        clearPushMessages();
    }

    public void resetNotificationState() {
        clearPushMessages();
    }

    public void resetPendingState() {
        clearPushMessages();
    }

    public void updateNotificationCount() {
        clearPushMessages();
    }

    public void clearPending() {
        clearPushMessages();
    }

    public void clearPendingNotifications() {
        clearPushMessages();
    }

    /** Drops the pushed messages the inbox has already shown. */
    public void refreshCounts() {
        db().delete("notification_messages", "kind = 'push' AND seen = 1", null);
    }

    // ------------------------------------------------------------------ offline sync (micro-app requests)

    private static ContentValues offlineValues(OfflineSyncVO vo) {
        ContentValues cv = new ContentValues();
        cv.put("micro_app_id", vo.getMicroAppId());
        cv.put("env_type", vo.getEnvironmentType());
        cv.put("group_id", vo.getGroupId());
        cv.put("order_index", vo.getOrderIndex());
        cv.put("remote_url", vo.getRemoteUrl());
        cv.put("request_method", vo.getRequestMethod());
        cv.put("request_data", vo.getRequestData());
        cv.put("request_headers", vo.getRequestHeaders());
        cv.put("upload_image_path", vo.getUploadImagePath());
        cv.put("request_time", vo.getRequestTime());
        cv.put("request_timeout", vo.getRequestTimeout());
        cv.put("ttl", vo.getTimeToLive());
        cv.put("response_path", vo.getResponsePath());
        cv.put("is_complete", vo.isComplete() ? 1 : 0);
        cv.put("is_corrupted", vo.isCorrupted() ? 1 : 0);
        cv.put("is_delete", vo.isDelete() ? 1 : 0);
        return cv;
    }

    public long insert(OfflineSyncVO vo) {
        long id = db().insert("offline_sync_table", null, offlineValues(vo));
        vo.setRequestID((int) id);
        return id;
    }

    public void update(OfflineSyncVO vo) {
        db().update("offline_sync_table", offlineValues(vo), "id = ?", args(String.valueOf(vo.getRequestID())));
    }

    /** Rows matching a selection over the table's columns (id, micro_app_id, env_type, is_complete, is_delete ...). */
    public ArrayList<OfflineSyncVO> queryOfflineSync(String selection, String[] selectionArgs) {
        ArrayList<OfflineSyncVO> list = new ArrayList<>();
        Cursor c = db().query("offline_sync_table", null, selection, selectionArgs, null, null, "id");
        try {
            while (c.moveToNext()) {
                OfflineSyncVO vo = new OfflineSyncVO();
                vo.setRequestID(c.getInt(c.getColumnIndexOrThrow("id")));
                vo.setMicroAppId(c.getString(c.getColumnIndexOrThrow("micro_app_id")));
                vo.setEnvironmentType(c.getString(c.getColumnIndexOrThrow("env_type")));
                vo.setGroupId(c.getString(c.getColumnIndexOrThrow("group_id")));
                vo.setOrderIndex(c.getInt(c.getColumnIndexOrThrow("order_index")));
                vo.setRemoteUrl(c.getString(c.getColumnIndexOrThrow("remote_url")));
                vo.setRequestMethod(c.getString(c.getColumnIndexOrThrow("request_method")));
                vo.setRequestData(c.getString(c.getColumnIndexOrThrow("request_data")));
                vo.setRequestHeaders(c.getString(c.getColumnIndexOrThrow("request_headers")));
                vo.setUploadImagePath(c.getString(c.getColumnIndexOrThrow("upload_image_path")));
                vo.setRequestTime(c.getLong(c.getColumnIndexOrThrow("request_time")));
                vo.setRequestTimeout(c.getLong(c.getColumnIndexOrThrow("request_timeout")));
                vo.setTimeToLive(c.getLong(c.getColumnIndexOrThrow("ttl")));
                vo.setResponsePath(c.getString(c.getColumnIndexOrThrow("response_path")));
                vo.setComplete(c.getInt(c.getColumnIndexOrThrow("is_complete")) == 1);
                vo.setCorrupted(c.getInt(c.getColumnIndexOrThrow("is_corrupted")) == 1);
                vo.setDelete(c.getInt(c.getColumnIndexOrThrow("is_delete")) == 1);
                list.add(vo);
            }
        } finally {
            c.close();
        }
        return list;
    }

    // ------------------------------------------------------------------ legacy upload / download sync

    public void addUploadRequest(String requestId, String remoteUrl, String method, String data, String headers,
                                 String uploadImagePath, int timeout, String baseUrl) {
        ContentValues cv = new ContentValues();
        cv.put("request_id", requestId);
        cv.put("remote_url", remoteUrl);
        cv.put("request_method", method);
        cv.put("request_data", data);
        cv.put("request_header", headers);
        cv.put("upload_image_path", uploadImagePath);
        cv.put("request_timeout", timeout);
        cv.put("base_url", baseUrl);
        db().insert("upload_sync_table", null, cv);
    }

    public int getPendingUploadCount(String baseUrl) {
        return (int) queryLong("SELECT COUNT(*) FROM upload_sync_table WHERE base_url = ?", 0, baseUrl);
    }

    /** The stored requests of this base url; their request id is the row id deleteUploadRequest takes. */
    public ArrayList<UploadSyncVo> getPendingUploads(String baseUrl) {
        ArrayList<UploadSyncVo> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT _id, remote_url, request_method, request_data, request_header,"
                + " upload_image_path, request_timeout FROM upload_sync_table WHERE base_url = ? ORDER BY _id", args(baseUrl));
        try {
            while (c.moveToNext()) {
                UploadSyncVo vo = new UploadSyncVo();
                vo.setRequestID(c.getInt(0));
                vo.setRemoteUrl(c.getString(1));
                vo.setRequestMethod(c.getString(2));
                vo.setRequestData(c.getString(3));
                vo.setRequestHeader(c.getString(4));
                vo.setUploadImagePath(c.getString(5));
                vo.setRequestTimeout(c.getInt(6));
                list.add(vo);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void deleteUploadRequest(Integer id) {
        db().delete("upload_sync_table", "_id = ?", args(String.valueOf(id)));
    }

    public void addDownloadSync(String categoryId, String macroId, String remoteUrl, int type) {
        db().delete("download_sync_table", "category_id = ? AND macro_id = ?", args(categoryId, macroId));
        ContentValues cv = new ContentValues();
        cv.put("category_id", categoryId);
        cv.put("macro_id", macroId);
        cv.put("remote_url", remoteUrl);
        cv.put("sync_type", type);
        db().insert("download_sync_table", null, cv);
    }

    public void removeDownloadSync(String categoryId, String macroId) {
        db().delete("download_sync_table", "category_id = ? AND macro_id = ?", args(categoryId, macroId));
    }

    /** Every download entry: its url (the macro id when none was given) and the local file it fills. */
    public ArrayList<DownloadSyncVO> getDownloadSyncs() {
        ArrayList<DownloadSyncVO> list = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT _id, category_id, macro_id, remote_url FROM download_sync_table ORDER BY _id", null);
        try {
            while (c.moveToNext()) {
                DownloadSyncVO vo = new DownloadSyncVO();
                vo.setRequestID(c.getInt(0));
                vo.setRemoteUrl(TextUtils.isEmpty(c.getString(3)) ? c.getString(2) : c.getString(3));
                vo.setLocalPath("/dhq/Downloads/" + c.getString(1) + "_" + c.getString(2));
                list.add(vo);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void updateDownloadTime(Integer id, String date) {
        ContentValues cv = new ContentValues();
        cv.put("last_download", date);
        db().update("download_sync_table", cv, "_id = ?", args(String.valueOf(id)));
    }
}
