/*
 * Puts the app into the foreground with a "checking for notifications" notification, starts the
 * Firebase messaging service, then drops the foreground state after a delay. `onStartCommand`
 * drives the sequence and `buildNotification` supplies the notification. On Android 8 and later,
 * that method also creates the high-importance channel the notification is posted to.
 */
package com.cysaro.dronalite.ChineseRomsPush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.services.MyFirebaseMessagingService;
import com.cysaro.ijp.R;

import androidx.core.app.NotificationCompat;

public class ForegroundServiceForPushNotification extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each start uses notification id 1, so a repeated start replaces the same notification
     * instead of adding a second one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start in the foreground immediately
        startForeground(1, buildNotification());

        // On Android 8 and later, `startService` throws `IllegalStateException` when a background
        // start is not allowed; both catch branches only log, so the delayed step below is still
        // scheduled.
        try {
            // Start the push notification service
            startService(new Intent(ForegroundServiceForPushNotification.this, MyFirebaseMessagingService.class));
        } catch (IllegalStateException e) {
            Utils.logException(e, "onStartCommand", "ForegroundServiceForPushNotification");
        } catch (Exception ex) {
            Utils.logException(ex, "onStartCommand", "ForegroundServiceForPushNotification");
        }

        // After 8 seconds leave the foreground state, or stop the service on older versions
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // `stopForeground(true)` removes the notification but leaves the service
                    // running; `stopSelf` is only called below API 26.
                    stopForeground(true);
                } else {
                    stopSelf();
                }
            }
        }, 8000);
        // `START_NOT_STICKY`: the system does not recreate the service if it is killed, so this
        // sequence repeats only when something starts the service again.
        return START_NOT_STICKY;
    }

    /**
     * The channel is created on every call; for an id that already exists, Android keeps the
     * channel's current importance and user settings.
     */
    public final Notification buildNotification() {
        Notification notification;

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String channelId = "dhq_push_channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Sample Push Service", importance);
            notificationChannel.setDescription("Push service checker");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText("Checking for new notifications");
        // Priority 0 is the default priority, which applies only below Android 8; from Android 8
        // the channel's `IMPORTANCE_HIGH` governs instead.
        mBuilder.setPriority(0);
        NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();
        mBuilder.setStyle(s);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(soundUri);
        mBuilder.setAutoCancel(true);

        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        mBuilder.setLargeIcon(icon);

        // API 23 and above gets `notification_icon` as the small icon, while older versions get
        // `iconbw`.
        if (Utils.getSdkVersion() >= 23) {
            mBuilder.setSmallIcon(R.drawable.notification_icon);
        } else {
            mBuilder.setSmallIcon(R.drawable.iconbw);
        }
        notification = mBuilder.build();
        return notification;
    }
}
