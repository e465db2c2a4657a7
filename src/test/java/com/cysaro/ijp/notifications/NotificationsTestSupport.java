package com.cysaro.ijp.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.cysaro.dronalite.services.MyFirebaseMessagingService;
import com.cysaro.ijp.AppTestBase;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Push delivery and notification taps the way Firebase and the system hand them to the app. */
public abstract class NotificationsTestSupport extends AppTestBase {

    /** A push data map from key/value pairs. */
    static Map<String, String> data(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }

    /**
     * Firebase hands a received push to the app's messaging service on a worker thread; the main
     * looper keeps running meanwhile (image loads report back through it).
     */
    static void deliverPush(Map<String, String> data) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        RemoteMessage message = new RemoteMessage.Builder("3476@fcm.googleapis.com").setData(data).build();
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        waitFor("push handled", () -> !worker.isAlive(), 30000);
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<Notification> posted() {
        return Shadows.shadowOf(notificationManager()).getAllNotifications();
    }

    /** The posted notification whose title is the given text. */
    static Notification posted(String title) {
        for (Notification n : posted()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        throw new AssertionError("no notification titled " + title + " among " + posted().size());
    }

    static String text(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    /** A tap on the notification or one of its buttons. */
    static void tap(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }

    /** The inline reply typed into an action and sent, as the system fills it into the intent. */
    static void reply(NotificationCompat.Action action, String text) throws PendingIntent.CanceledException {
        Intent fillIn = new Intent();
        Bundle results = new Bundle();
        RemoteInput input = action.getRemoteInputs()[0];
        results.putCharSequence(input.getResultKey(), text);
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), fillIn, results);
        action.getActionIntent().send(app(), 0, fillIn);
    }

    /** Runs the service the app (or a fired PendingIntent) asked the system to start. */
    static <T extends Service> T runStartedService(Class<T> cls) {
        Intent started = Shadows.shadowOf(app()).getNextStartedService();
        if (started == null) throw new AssertionError("no service was started");
        if (!cls.getName().equals(started.getComponent().getClassName())) throw new AssertionError("started " + started);
        return Robolectric.buildService(cls, started).create().startCommand(0, 1).get();
    }
}
