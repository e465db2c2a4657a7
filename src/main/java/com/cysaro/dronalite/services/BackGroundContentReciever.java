package com.cysaro.dronalite.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.net.ContentFetchTask;

/**
 * Background content poll, started by PollReciever: one silent ContentFetchTask run, then the
 * service stops itself.
 */
public class BackGroundContentReciever extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new ContentFetchTask(getApplicationContext(), null) {
            @Override
            public void onPostExecute(String result) {
                super.onPostExecute(result);
                stopSelf(startId);
            }
        }.execute(true);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
