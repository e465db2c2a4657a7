// Stand-in for org.apache.cordova.localnotification.notification.ClickActivity, a sibling of
// Builder.java from the local-notification plugin (no registry serves it): the click target of a
// local notification; it opens the app (its launch activity) and closes itself.
package org.apache.cordova.localnotification.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ClickActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(launch);
        }
        finish();
    }
}
