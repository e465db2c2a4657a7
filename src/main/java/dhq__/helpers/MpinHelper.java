package dhq__.helpers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.data.AppDatabase;
import app.notification.AppSession;

/**
 * MPIN checks of the splash screen: whether the user has set an MPIN on this device, and whether
 * it may be skipped because the app has not been in the background since the last unlock.
 */
public class MpinHelper {

    public static boolean isMpinEnabled(Activity activity) {
        String deviceId = AppSession.getInstance().getDeviceId(activity);
        return !TextUtils.isEmpty(AppDatabase.getInstance().getMpin(deviceId));
    }

    public static boolean isMpinBypassed(Activity activity) {
        return !activity.getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE)
                .getBoolean("isAppInBackground", false);
    }
}
