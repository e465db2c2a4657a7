// Stand-in for org.apache.cordova.localnotification.notification.ClearReceiver, a sibling of
// Builder.java from the local-notification plugin (no registry serves it): receives the delete
// intent Builder sets (action = notification id, extra NOTIFICATION_OPTIONS = options JSON) when
// the user clears a local notification. Nothing is stored per notification here, so it only logs.
package org.apache.cordova.localnotification.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ClearReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("LocalNotification", "cleared " + intent.getAction() + ": " + intent.getStringExtra("NOTIFICATION_OPTIONS"));
    }
}
