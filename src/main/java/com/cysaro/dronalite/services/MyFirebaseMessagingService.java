package com.cysaro.dronalite.services;

import android.os.Bundle;

import com.cysaro.dronalite.Utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.notification.NotificationHelper;

/**
 * Push receiver: hands the data of each message (payload, cid, redirectTo, hidden_payload, noti_id,
 * action_data, ...) to NotificationHelper.displayPushNotification, with the message's image as the
 * big picture when it has one.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            String imageUrl = null;
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            if (notification != null) {
                if (!bundle.containsKey("title") && notification.getTitle() != null) {
                    bundle.putString("title", notification.getTitle());
                }
                if (!bundle.containsKey("payload") && notification.getBody() != null) {
                    bundle.putString("payload", notification.getBody());
                }
                if (notification.getImageUrl() != null) {
                    imageUrl = notification.getImageUrl().toString();
                }
            }
            NotificationHelper.displayPushNotification(getApplicationContext(), bundle, imageUrl);
        } catch (Exception e) {
            Utils.logException(e, "onMessageReceived", "MyFirebaseMessagingService");
        }
    }
}
