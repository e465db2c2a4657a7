package com.cysaro.dronalite.cloudant;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cysaro.dronalite.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;
import dhq__.livesync.LiveDbChangesManager;

/**
 * Brings the channel's CouchDB documents (and those of one micro app) into the local store that
 * DronaHQStorage reads (couch_docs_table): one-time work that posts CouchDbSync.aspx and stores
 * the documents, the per-environment DB details and deletions the reply carries. Changed
 * documents are pushed to the open micro app while live changes are on; the end is announced
 * with "microAppSyncCompleted".
 */
public class CloudantSyncWorker extends Worker {

    private static final String KEY_APP_ID = "micro_app_id";
    private static final int REQUEST_CODE = 9095;

    public CloudantSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * microAppId: the micro app whose database is synced with the channel's; null for the channel
     * database only.
     */
    public static void scheduleSync(Context context, String microAppId) {
        String appId = microAppId == null ? "" : microAppId;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CloudantSyncWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(new Data.Builder().putString(KEY_APP_ID, appId).build())
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork("cloudant_sync_" + appId, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String appId = getInputData().getString(KEY_APP_ID);
        try {
            ActivityHelper.init(context);
            AppDatabase db = AppDatabase.getInstance();
            String deviceId = AppSession.getInstance().getDeviceId(context);
            String uid = db.getUserId(deviceId);
            JSONObject data = new JSONObject()
                    .put("uid", uid == null ? "" : uid)
                    .put("channel_id", db.getChannelId(deviceId, context))
                    .put("app_id", appId);
            String reply = new ApiClient(context).postRequest(
                    new JSONObject().put("type", "couchSync").put("data", data).toString(), "CouchDbSync.aspx", REQUEST_CODE);
            if (reply == null || !reply.trim().startsWith("{")) {
                // offline, timed out or refused: try again later
                return Result.retry();
            }
            JSONObject json = new JSONObject(reply);
            SQLiteDatabase sql = db.getWritableDatabase();
            JSONObject details = json.optJSONObject("db_details");
            if (details != null) {
                Iterator<String> envs = details.keys();
                while (envs.hasNext()) {
                    String env = envs.next();
                    store(sql, "_dbdetails", env, details.optJSONObject(env));
                }
            }
            JSONArray channelChanges = replicate(sql, "channel", json.optJSONArray("channel_docs"));
            JSONArray appChanges = appId.isEmpty() ? new JSONArray()
                    : replicate(sql, "app_" + appId, json.optJSONArray("app_docs"));
            if (LiveDbChangesManager.getInstance(context).isLiveChangesEnabled()) {
                if (channelChanges.length() > 0) {
                    announce(context, "channeldocumentupdated", "changed_data", channelChanges.toString());
                }
                if (appChanges.length() > 0) {
                    announce(context, "currentmicroappdocumentupdated", "changed_data", appChanges.toString());
                }
            }
            announce(context, "microAppSyncCompleted", "microAppId", appId);
            return Result.success();
        } catch (Exception e) {
            Utils.logException(e, "doWork", "CloudantSyncWorker");
            return Result.failure();
        }
    }

    /** Applies the documents of one database; returns those that changed (deleted ones as given). */
    private static JSONArray replicate(SQLiteDatabase sql, String dbName, JSONArray docs) {
        JSONArray changed = new JSONArray();
        if (docs == null) {
            return changed;
        }
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.optJSONObject(i);
            if (doc == null || doc.optString("_id").isEmpty()) {
                continue;
            }
            String docId = doc.optString("_id");
            String stored = storedBody(sql, dbName, docId);
            if (doc.optBoolean("_deleted")) {
                if (stored != null) {
                    sql.delete("couch_docs_table", "db_name = ? AND doc_id = ?", new String[]{dbName, docId});
                    changed.put(doc);
                }
            } else if (!doc.toString().equals(stored)) {
                store(sql, dbName, docId, doc);
                changed.put(doc);
            }
        }
        return changed;
    }

    private static String storedBody(SQLiteDatabase sql, String dbName, String docId) {
        Cursor c = sql.rawQuery("SELECT body FROM couch_docs_table WHERE db_name = ? AND doc_id = ?",
                new String[]{dbName, docId});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static void store(SQLiteDatabase sql, String dbName, String docId, JSONObject body) {
        if (body == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("db_name", dbName);
        cv.put("doc_id", docId);
        cv.put("body", body.toString());
        sql.insertWithOnConflict("couch_docs_table", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static void announce(Context context, String action, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        Utils.sendLocalBroadcast(action, context, bundle);
    }
}
