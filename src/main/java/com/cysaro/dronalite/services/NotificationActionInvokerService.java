package com.cysaro.dronalite.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.RemoteInput;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;

import app.net.ApiClient;
import app.notification.NotificationHelper;

/**
 * Runs a notification action button (NotificationHelper.createActionIntent extras) or the inline
 * reply typed into it (remote input "et_key"). "Open" relaunches the app at the splash screen with
 * the action, as DialogThemeNotificationActionActivity does; "Open" and "Api" both report the
 * reply to the backend. The notification is then removed.
 */
public class NotificationActionInvokerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getExtras() != null) {
                handleAction(intent);
            }
        } catch (Exception e) {
            Utils.logException(e, "onStartCommand", "NotificationActionInvokerService");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void handleAction(Intent intent) {
        Bundle extras = intent.getExtras();
        int notificationId = extras.getInt("nid", 0);
        String notiId = extras.getString("noti_id", "");
        String actionId = extras.getString("action_id", "");
        String action = extras.getString("action", "");
        String response = "";
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null && remoteInput.getCharSequence("et_key") != null) {
            response = remoteInput.getCharSequence("et_key").toString();
        }

        boolean isOpenAction = action.equalsIgnoreCase("Open");
        if (isOpenAction) {
            Intent open = NotificationHelper.createActionIntent(this, SplashScreenActivityNew.class, notiId,
                    notificationId, extras.getString("action_type", ""), extras.getString("catId", ""), action,
                    actionId, extras.getString("action_data", ""), extras.getString("message", ""),
                    extras.getString("cid", ""), extras.getInt("numberOfNotifications", 0),
                    extras.getString("redirectTo", ""));
            open.putExtra("is_action", true);
            open.putExtra("isKnowledgeFeed", false);
            open.putExtra("notificationPage", true);
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(open);
        }
        if (isOpenAction || action.equalsIgnoreCase("Api")) {
            new ApiClient(this).addNotification(this, notificationId, notiId, actionId, response, true, true,
                    null, isOpenAction);
        }

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(String.valueOf(notificationId), notificationId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
