package com.cysaro.dronalite.recievers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.services.BackGroundContentReciever;

/**
 * Alarm of the background content poll: schedule() sets an inexact repeating alarm (every 15
 * minutes) that delivers here, and each delivery starts BackGroundContentReciever.
 */
public class PollReciever extends BroadcastReceiver {

    public static void schedule(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PollReciever.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context, BackGroundContentReciever.class));
        } catch (IllegalStateException e) {
            // background start not allowed (app idle); the next alarm tries again
            Utils.logException(e, "onReceive", "PollReciever");
        }
    }
}
