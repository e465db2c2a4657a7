package com.cysaro.dronalite.services;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.DownloadSyncVO;
import com.cysaro.dronalite.vo.UploadSyncVo;

import java.util.ArrayList;

import app.data.AppDatabase;
import app.notification.DownloadUploadSync;

/**
 * Runs the legacy sync queue of the micro apps (DronaHQ plugin "triggerSync", job id 11). The
 * extra "serviceName" picks "upload" or "download"; without it both run. Uploads are the stored
 * requests of the current micro app, downloads every stored download entry.
 */
public class DownloadUploadSyncService extends JobIntentService {

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String serviceName = intent.getStringExtra("serviceName");
        if (!Utils.isNetworkAvailable(this)) {
            return;
        }
        try {
            if (serviceName == null || serviceName.equalsIgnoreCase("upload")) {
                ArrayList<UploadSyncVo> uploads = AppDatabase.getInstance().getPendingUploads(Utils.currentCategoryKey);
                if (uploads != null && !uploads.isEmpty()) {
                    DownloadUploadSync.startUploadSync(uploads);
                }
            }
            if (serviceName == null || serviceName.equalsIgnoreCase("download")) {
                ArrayList<DownloadSyncVO> downloads = AppDatabase.getInstance().getDownloadSyncs();
                if (downloads != null && !downloads.isEmpty()) {
                    DownloadUploadSync.getInstance().startDownloadSync(downloads);
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "onHandleWork", "DownloadUploadSyncService");
        }
    }
}
