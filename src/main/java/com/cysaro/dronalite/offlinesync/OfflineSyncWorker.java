package com.cysaro.dronalite.offlinesync;

import android.content.Context;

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
import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.cysaro.dronalite.vo.OfflineSyncVO;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import app.data.AppDatabase;
import app.net.ApiClient;

/**
 * Replays the offline-sync queue of one micro app (rows stored by the DronaHQ plugin's
 * uploadMultipleRequest): each pending row is sent to its remote_url with its method, headers and
 * data, the files of file_path going as multipart parts "file" beside the text part "data". A 2xx
 * or 4xx reply completes the row and is kept as its response file (a 4xx also marks it corrupted);
 * network errors and 5xx leave it pending and the work is retried. Rows whose ttl (seconds) has
 * passed are marked deleted (auto purge) instead of sent.
 */
public class OfflineSyncWorker extends Worker {

    private static final String KEY_MICRO_APP_ID = "micro_app_id";

    public OfflineSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void triggerSync(String microAppId) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(new Data.Builder().putString(KEY_MICRO_APP_ID, microAppId).build())
                .build();
        WorkManager.getInstance(ApplicationController.getAppContext())
                .enqueueUniqueWork("offline_sync_" + microAppId, ExistingWorkPolicy.KEEP, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        String microAppId = getInputData().getString(KEY_MICRO_APP_ID);
        ArrayList<OfflineSyncVO> rows = AppDatabase.getInstance().queryOfflineSync(
                "micro_app_id = ? AND is_complete = ? AND is_delete = ?", new String[]{microAppId, "0", "0"});
        if (rows == null) {
            return Result.success();
        }
        Collections.sort(rows, new Comparator<OfflineSyncVO>() {
            @Override
            public int compare(OfflineSyncVO a, OfflineSyncVO b) {
                return a.getRequestID().compareTo(b.getRequestID());
            }
        });
        boolean retry = false;
        for (OfflineSyncVO row : rows) {
            if (row.getTimeToLive() > 0 && System.currentTimeMillis() > row.getRequestTime() + row.getTimeToLive() * 1000) {
                row.setDelete(true);
                AppDatabase.getInstance().update(row);
                continue;
            }
            try {
                if (!send(row)) {
                    retry = true;
                }
            } catch (Exception e) {
                Utils.logException(e, "doWork", "OfflineSyncWorker");
                retry = true;
            }
        }
        return retry ? Result.retry() : Result.success();
    }

    /**
     * Sends one row; false when it stays pending.
     */
    private boolean send(OfflineSyncVO row) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiClient.resolveUrl(row.getRemoteUrl())).openConnection();
        int timeout = row.getRequestTimeout() > 0 ? (int) (row.getRequestTimeout() * 1000) : 30000;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        String method = row.getRequestMethod() == null ? "POST" : row.getRequestMethod().toUpperCase();
        connection.setRequestMethod(method);
        if (row.getRequestHeaders() != null && row.getRequestHeaders().length() > 0) {
            JSONObject headers = new JSONObject(row.getRequestHeaders());
            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                connection.setRequestProperty(key, headers.optString(key));
            }
        }
        int status;
        try {
            if (!method.equals("GET") && !method.equals("DELETE")) {
                HttpEntity body = buildBody(row);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.getContentType().getValue());
                OutputStream out = connection.getOutputStream();
                try {
                    body.writeTo(out);
                } finally {
                    out.close();
                }
            }
            status = connection.getResponseCode();
        } catch (Exception e) {
            connection.disconnect();
            throw e;
        }
        if (status >= 500) {
            connection.disconnect();
            return false;
        }
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        row.setResponsePath(saveResponse(row.getRequestID(), in));
        connection.disconnect();
        row.setCorrupted(status >= 400);
        row.setComplete(true);
        AppDatabase.getInstance().update(row);
        return true;
    }

    private HttpEntity buildBody(OfflineSyncVO row) throws Exception {
        String data = row.getRequestData() == null ? "" : row.getRequestData();
        ArrayList<File> files = new ArrayList<>();
        String paths = row.getUploadImagePath();
        if (paths != null && paths.startsWith("[")) {
            JSONArray array = new JSONArray(paths);
            for (int i = 0; i < array.length(); i++) {
                File file = new File(array.optString(i));
                if (file.exists()) {
                    files.add(file);
                }
            }
        }
        if (files.isEmpty()) {
            return new org.apache.http.entity.StringEntity(data, ContentType.APPLICATION_JSON);
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.addTextBody("data", data, ContentType.APPLICATION_JSON);
        for (File file : files) {
            builder.addBinaryBody("file", file, ContentType.APPLICATION_OCTET_STREAM, file.getName());
        }
        return builder.build();
    }

    private String saveResponse(Integer requestId, InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
        }
        File dir = new File(getApplicationContext().getFilesDir(), "dhq/OfflineSync/response");
        dir.mkdirs();
        File file = new File(dir, requestId + ".txt");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes.toByteArray());
        } finally {
            out.close();
        }
        return file.getAbsolutePath();
    }
}
