package dhq__.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cysaro.dronalite.activities.CustomHomeScreenActivity;
import com.cysaro.dronalite.activities.GridActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;

import app.notification.ActivityHelper;

/**
 * The intent that opens the home screen: CustomHomeScreenActivity for a custom home, else
 * HomePackageActivity when the meta has home micro apps, else the native GridActivity. It carries
 * the caller's extras (notification, shortcut, universal link) and "fromSignIn" (also when the
 * caller itself was started right after a sign-in).
 */
public class LaunchHelper {

    public static Intent buildLaunchIntent(Activity activity, Bundle extras, boolean fromSignIn) {
        Class<?> home;
        if (ActivityHelper.isCustomHomeScreen(activity)) {
            home = CustomHomeScreenActivity.class;
        } else if (ActivityHelper.hasCustomHomePackageItems(activity)) {
            home = HomePackageActivity.class;
        } else {
            home = GridActivity.class;
        }
        Intent intent = new Intent(activity, home);
        if (extras != null) {
            intent.putExtras(extras);
            // a launcher shortcut reaches the home screen as its action
            if (extras.getBoolean("shortcut_click", false)) {
                intent.setAction("shortcut_open_microapp");
            }
        }
        intent.putExtra("fromSignIn", fromSignIn || activity.getIntent().getBooleanExtra("fromSignIn", false));
        return intent;
    }
}
