package com.cysaro.dronalite.queueTasks;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseApplication;
import com.liulishuo.filedownloader.FileDownloader;

import androidx.work.Configuration;

import app.net.ApiClient;

/**
 * The application class: keeps the application instance for code without a Context and owns the
 * one Volley request queue. Every queued request goes through ApiClient.resolveUrl. It sets up the
 * file downloader and gives WorkManager its configuration (started on first use).
 */
public class ApplicationController extends AbstractAppPauseApplication implements Configuration.Provider {

    public static final String TAG = ApplicationController.class.getSimpleName();

    private static ApplicationController instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // content files (videos, audio, pdfs, micro-app zips) are fetched by app.download.DownloadManager
        FileDownloader.setupOnApplicationOnCreate(this);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static synchronized ApplicationController getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return ApiClient.resolveUrl(originalUrl);
                }
            }));
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        addToRequestQueue(request, TAG);
    }
}
