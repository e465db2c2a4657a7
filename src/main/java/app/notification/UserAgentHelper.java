/*
 * Builds a user-agent fragment that embeds the app's display name from resources, with a space at
 * each end.
 */
package app.notification;

import android.content.Context;

import com.cysaro.ijp.R;

public class UserAgentHelper {
    public static String getUserAgent(Context context) {
        return " DronaHQ; " + context.getResources().getString(R.string.app_name) + "/8.2.29 Crosswalk ";
    }
}
