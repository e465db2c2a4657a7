package dhq__.e7;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cysaro.cordova.dronahq.DronaHQStorage;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;
import com.google.gson.Gson;

import org.apache.cordova.CallbackContext;

import java.util.ArrayList;

/**
 * The micro-app key/value store behind the DronaHQStorage plugin. Values live per micro app
 * ("cat" + id) and environment, or in one global scope (where == 1), in kv_store_table of the
 * app database; the plugin's set/remove replies go out from here.
 */
public class AppDatabase {

    private static final String GLOBAL_SCOPE = "global";
    private static AppDatabase instance;

    public static synchronized AppDatabase getInstance() {
        if (instance == null) {
            instance = new AppDatabase();
        }
        return instance;
    }

    private SQLiteDatabase db() {
        return app.data.AppDatabase.getInstance().getWritableDatabase();
    }

    /** scope and env of a call: the micro app's own, or the global scope. */
    private static String[] scope(String catId, String envType, int where) {
        return where == 1 ? new String[]{GLOBAL_SCOPE, ""}
                : new String[]{catId == null ? "" : catId, envType == null ? "" : envType};
    }

    private String find(String[] scope, String key) {
        Cursor c = db().rawQuery("SELECT value FROM kv_store_table WHERE scope = ? AND env = ? AND _key = ?",
                new String[]{scope[0], scope[1], key});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public boolean isGlobalKeyPresent(String key) {
        return find(scope(null, null, 1), key) != null;
    }

    public boolean isKeyPresent(String catId, String key, String envType) {
        return find(scope(catId, envType, 0), key) != null;
    }

    /** The stored value, "" when there is none; the plugin answers the caller itself. */
    public String getValue(String catId, String key, Context context, CallbackContext callbackContext,
                           String envType, int where) {
        String value = find(scope(catId, envType, where), key);
        return value == null ? "" : value;
    }

    public void setValue(String catId, String key, String value, int where, Context context,
                         CallbackContext callbackContext, boolean isIndefinite, String envType) {
        try {
            String[] scope = scope(catId, envType, where);
            ContentValues cv = new ContentValues();
            cv.put("scope", scope[0]);
            cv.put("env", scope[1]);
            cv.put("_key", key);
            cv.put("value", value);
            cv.put("indefinite", isIndefinite ? 1 : 0);
            db().insertWithOnConflict("kv_store_table", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            DronaHQStorage.sendSuccess(value, callbackContext);
        } catch (Exception e) {
            DronaHQStorage.sendError(e.toString(), callbackContext);
        }
    }

    public void removeValue(String catId, String key, Context context, CallbackContext callbackContext,
                            String envType, int where) {
        String[] scope = scope(catId, envType, where);
        int removed = db().delete("kv_store_table", "scope = ? AND env = ? AND _key = ?",
                new String[]{scope[0], scope[1], key});
        if (removed > 0) {
            DronaHQStorage.sendSuccess(context.getResources().getString(R.string.value_removed_successfully), callbackContext);
        } else {
            DronaHQStorage.sendError(context.getResources().getString(R.string.no_key_present), callbackContext);
        }
    }

    /** Empties the scope; the plugin sends the reply. */
    public void clearAll(int where, String catId, Context context, CallbackContext callbackContext, String envType) {
        String[] scope = scope(catId, envType, where);
        db().delete("kv_store_table", "scope = ? AND env = ?", scope);
    }

    public ArrayList<String> getAllValues(String catId, String envType) {
        ArrayList<String> values = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT value FROM kv_store_table WHERE scope = ? AND env = ? ORDER BY rowid",
                scope(catId, envType, 0));
        try {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return values;
    }

    /** The micro app whose package was installed last (app.data.AppDatabase.saveCategoryJson). */
    public CategoryVO getCurrentCategory() {
        Cursor c = db().rawQuery("SELECT value FROM app_state_table WHERE _key = ?",
                new String[]{app.data.AppDatabase.STATE_CATEGORY});
        try {
            return c.moveToFirst() ? new Gson().fromJson(c.getString(0), CategoryVO.class) : null;
        } finally {
            c.close();
        }
    }

    /** True while the category's package download is recorded and not finished. */
    public boolean isCategoryUpdatePending(String categoryKey) {
        Cursor c = db().rawQuery("SELECT 1 FROM video_downloading_table WHERE _videocid = ? AND percentage <> '100'",
                new String[]{categoryKey});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
