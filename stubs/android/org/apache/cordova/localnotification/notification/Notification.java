// Stand-in for org.apache.cordova.localnotification.notification.Notification, a sibling of
// Builder.java from the local-notification plugin (no registry serves it): one local notification
// as Builder.build() returns it -- its options, the prepared NotificationCompat.Builder and the
// receiver of its trigger event.
package org.apache.cordova.localnotification.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

public class Notification {
    private final Context context;
    private final Options options;
    private final NotificationCompat.Builder builder;
    private final Class<?> triggerReceiver;

    public Notification(Context context, Options options, NotificationCompat.Builder builder, Class<?> triggerReceiver) {
        this.context = context;
        this.options = options;
        this.builder = builder;
        this.triggerReceiver = triggerReceiver;
    }
}
