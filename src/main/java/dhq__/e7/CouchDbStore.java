package dhq__.e7;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local copy of the CouchDB documents a micro app reads through DronaHQStorage (the Cloudant sync
 * library is not available; CloudantSyncWorker fills couch_docs_table of the app database).
 * Database names: "channel", "app_" + micro-app id, and "_dbdetails" (one document per environment).
 */
public class CouchDbStore {

    private static CouchDbStore instance;

    private CouchDbStore() {
    }

    public static synchronized CouchDbStore getInstance(Context context) {
        app.data.ActivityHelper.init(context);
        if (instance == null) {
            instance = new CouchDbStore();
        }
        return instance;
    }

    /** One stored document, or null. */
    static JSONObject findDocument(String dbName, String docId) throws JSONException {
        Cursor c = app.data.AppDatabase.getInstance().getWritableDatabase().rawQuery(
                "SELECT body FROM couch_docs_table WHERE db_name = ? AND doc_id = ?", new String[]{dbName, docId});
        try {
            return c.moveToFirst() ? new JSONObject(c.getString(0)) : null;
        } finally {
            c.close();
        }
    }

    /** The CouchDB connection details of an environment, as the last sync delivered them. */
    public JSONObject getDBDetails(String envType) throws JSONException {
        return findDocument("_dbdetails", envType == null ? "" : envType);
    }

    /**
     * args[0] is the document id; it is looked up in the micro app's database ("cat" + id), then
     * in the channel database. null when neither holds it.
     */
    public JSONObject getDocument(String catId, String envType, Context context, JSONArray args) throws JSONException {
        String docId = args.getString(0);
        JSONObject doc = null;
        if (catId != null && catId.startsWith("cat")) {
            doc = findDocument("app_" + catId.substring(3), docId);
        }
        return doc != null ? doc : findDocument("channel", docId);
    }
}
