package dhq__.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;

import app.data.AppDatabase;

/**
 * Removes the offline-sync rows a micro app has deleted, with the files the app kept for them
 * (upload copies and response files under files/dhq/OfflineSync).
 */
public class OfflineSyncCleaner {

    private static OfflineSyncCleaner instance;

    public static synchronized OfflineSyncCleaner getInstance() {
        if (instance == null) {
            instance = new OfflineSyncCleaner();
        }
        return instance;
    }

    public void clean(Context context, String microAppId) {
        String ownDir = new File(context.getFilesDir(), "dhq/OfflineSync").getAbsolutePath();
        SQLiteDatabase db = AppDatabase.getInstance().getWritableDatabase();
        String[] args = {microAppId == null ? "" : microAppId};
        Cursor c = db.rawQuery("SELECT upload_image_path, response_path FROM offline_sync_table"
                + " WHERE micro_app_id = ? AND is_delete = 1", args);
        try {
            while (c.moveToNext()) {
                String uploads = c.getString(0);
                if (uploads != null && uploads.startsWith("[")) {
                    try {
                        JSONArray paths = new JSONArray(uploads);
                        for (int i = 0; i < paths.length(); i++) {
                            deleteOwnFile(paths.optString(i), ownDir);
                        }
                    } catch (JSONException ignored) {
                        // not a list of copies: nothing of ours to delete
                    }
                } else {
                    deleteOwnFile(uploads, ownDir);
                }
                deleteOwnFile(c.getString(1), ownDir);
            }
        } finally {
            c.close();
        }
        db.delete("offline_sync_table", "micro_app_id = ? AND is_delete = 1", args);
    }

    /** Only files the app copied into its own folder; a user's original file stays. */
    private static void deleteOwnFile(String path, String ownDir) {
        if (path != null && path.startsWith(ownDir)) {
            new File(path).delete();
        }
    }
}
