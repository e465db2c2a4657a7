package dhq__.sync;

import android.database.Cursor;
import android.os.Bundle;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.cysaro.dronalite.vo.OfflineSyncVO;

import app.data.AppDatabase;

/**
 * Tells the micro app's web view about a deleted offline-sync request: when it was the last one
 * pending for that app and environment, the app's sync counts as complete ("microAppSyncCompleted",
 * which ActionButtonWebview turns into the dronahq.sync.complete event).
 */
public final class OfflineSyncNotifier {

    private OfflineSyncNotifier() {
    }

    public static void notifyDeleted(OfflineSyncVO request) {
        String microAppId = request.getMicroAppId() == null ? "" : request.getMicroAppId();
        String env = request.getEnvironmentType() == null ? "" : request.getEnvironmentType();
        Cursor c = AppDatabase.getInstance().getWritableDatabase().rawQuery("SELECT 1 FROM offline_sync_table"
                + " WHERE micro_app_id = ? AND env_type = ? AND is_complete = 0 AND is_delete = 0 LIMIT 1",
                new String[]{microAppId, env});
        boolean pending;
        try {
            pending = c.moveToFirst();
        } finally {
            c.close();
        }
        if (!pending) {
            Bundle bundle = new Bundle();
            // the key the web view screen compares: "cat" + id + environment
            bundle.putString("microAppId", microAppId + env);
            Utils.sendLocalBroadcast("microAppSyncCompleted", ApplicationController.getAppContext(), bundle);
        }
    }
}
