package dhq__.l7;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The channel's and a micro app's CouchDB databases as stored locally by CloudantSyncWorker
 * (couch_docs_table), answered in the _all_docs shape: {"total_rows": n, "rows": [{"id", "doc"}]}.
 */
public class ChannelStore {

    private static ChannelStore instance;

    private ChannelStore() {
    }

    public static synchronized ChannelStore getInstance(Context context) {
        app.data.ActivityHelper.init(context);
        if (instance == null) {
            instance = new ChannelStore();
        }
        return instance;
    }

    public Object getChannelDB() throws JSONException {
        return allDocs("channel");
    }

    public Object getAppDB(String appId) throws JSONException {
        return allDocs("app_" + appId);
    }

    /** null when nothing of that database has been synced. */
    private static JSONObject allDocs(String dbName) throws JSONException {
        JSONArray rows = new JSONArray();
        Cursor c = app.data.AppDatabase.getInstance().getWritableDatabase().rawQuery(
                "SELECT doc_id, body FROM couch_docs_table WHERE db_name = ? ORDER BY doc_id", new String[]{dbName});
        try {
            while (c.moveToNext()) {
                rows.put(new JSONObject().put("id", c.getString(0)).put("doc", new JSONObject(c.getString(1))));
            }
        } finally {
            c.close();
        }
        return rows.length() == 0 ? null : new JSONObject().put("total_rows", rows.length()).put("rows", rows);
    }
}
