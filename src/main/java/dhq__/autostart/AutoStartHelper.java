package dhq__.autostart;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.cysaro.dronalite.Utils.Utils;

/**
 * Opens the auto-start (background launch) settings of the phone maker, so pushes and the content
 * poll keep working; other makers, or a missing settings screen, get the app's details page.
 */
public class AutoStartHelper {

    private static AutoStartHelper instance;

    public static synchronized AutoStartHelper getInstance() {
        if (instance == null) {
            instance = new AutoStartHelper();
        }
        return instance;
    }

    public void requestAutoStart(Activity activity) {
        ComponentName component = settingsFor(Build.BRAND.toLowerCase());
        if (component != null) {
            try {
                activity.startActivity(new Intent().setComponent(component));
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                Utils.logMessage("e", "AutoStartHelper", "no auto-start screen: " + component.flattenToShortString());
            }
        }
        try {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (ActivityNotFoundException e) {
            Utils.logException(e, "requestAutoStart", "AutoStartHelper");
        }
    }

    private static ComponentName settingsFor(String brand) {
        switch (brand) {
            case "xiaomi":
                return new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            case "asus":
                return new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity");
            case "honor":
                return new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
            case "letv":
                return new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
            case "nokia":
                return new ComponentName("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity");
            case "oppo":
                return new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
            case "vivo":
                return new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
            default:
                return null;
        }
    }
}
