package app.notification;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.dronalite.vo.UserRegistrationDetailsVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.ui.ScreenshotDialogFragment;

/**
 * Screen helpers: status-bar and navigation-bar colours from the app settings (colours are hex
 * "rrggbb" or "aarrggbb", with or without '#'), login and home-screen checks, and the account-lock
 * dialog.
 */
public class ActivityHelper {

    /**
     * Status-bar colour and text style of the app settings (the default colour in dark mode).
     */
    public static void setupActivity(Activity activity) {
        MetaVO meta = AppSession.getInstance().getMetaVO();
        if (meta == null || meta.getApplicationVO() == null) {
            applyStatusBarTint(activity, null);
            return;
        }
        AppVO appVO = meta.getApplicationVO();
        applyStatusBarTint(activity, Utils.isDarkMode(activity) ? null : appVO.getStatusbarColor());
        setStatusBarTextStyle(activity, appVO.getStatusbarStyle());
    }

    /**
     * The given colour, or colorPrimaryDark when it is null or not a colour.
     */
    public static void applyStatusBarTint(Activity activity, String color) {
        int value = isValidHexColor(color) ? parseColor(color) : ContextCompat.getColor(activity, R.color.colorPrimaryDark);
        activity.getWindow().setStatusBarColor(value);
    }

    /**
     * "LIGHT" gives light status-bar text, "DARK" dark text; anything else leaves it.
     */
    public static void setStatusBarTextStyle(Activity activity, String style) {
        if (style == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (style.equalsIgnoreCase("LIGHT")) {
            decor.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (style.equalsIgnoreCase("DARK")) {
            decor.setSystemUiVisibility(flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Navigation bar in the app's header colour (black when it has none).
     */
    public static void refreshNavBarTint(Activity activity) {
        String header = null;
        MetaVO meta = AppSession.getInstance().getMetaVO();
        if (meta != null && meta.getApplicationVO() != null) {
            header = meta.getApplicationVO().getHeaderColor();
        }
        Window window = activity.getWindow();
        window.setNavigationBarColor(isValidHexColor(header) ? parseColor(header)
                : ContextCompat.getColor(activity, R.color.color_black));
    }

    public static String getStatusBarColorOf(CategoryVO category) {
        return category.getStatus_bar_color();
    }

    public static boolean isValidHexColor(String color) {
        return color != null && color.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }

    private static int parseColor(String color) {
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }

    /**
     * A colour resource as "#rrggbb", or "#aarrggbb" with alpha.
     */
    public static String getColorCode(Context context, int colorRes, boolean withAlpha) {
        int color = ContextCompat.getColor(context, colorRes);
        return withAlpha ? String.format("#%08X", color) : String.format("#%06X", color & 0xFFFFFF);
    }

    public static String resolveColor(Activity activity, int colorRes, boolean withAlpha) {
        return getColorCode(activity, colorRes, withAlpha);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * A user is stored for this device.
     */
    public static boolean isLoggedIn(Context context) {
        String deviceId = AppSession.getInstance().getDeviceId(context);
        return !TextUtils.isEmpty(AppDatabase.getInstance().getUserId(deviceId));
    }

    /**
     * Logged in and the session's user has a name.
     */
    public static boolean isProfileComplete(Context context) {
        MetaVO meta = AppSession.getInstance().getMetaVO();
        UserRegistrationDetailsVO user = meta == null ? null : meta.getUserVO();
        return isLoggedIn(context) && user != null && !TextUtils.isEmpty(user.getName());
    }

    /**
     * The app's home category is of type "custom" (home screen built by CustomHomeScreenActivity).
     */
    public static boolean isCustomHomeScreen(Context context) {
        MetaVO meta = AppSession.getInstance().getMetaVO();
        if (meta == null || meta.getApplicationVO() == null || meta.getApplicationVO().getCategoryVO() == null) {
            return false;
        }
        return "custom".equalsIgnoreCase(meta.getApplicationVO().getCategoryVO().getType());
    }

    /**
     * The meta holds micro apps for the home package screen.
     */
    public static boolean hasCustomHomePackageItems(Context context) {
        MetaVO meta = AppSession.getInstance().getMetaVO();
        return meta != null && meta.getCategoryarray() != null && !meta.getCategoryarray().isEmpty();
    }

    /**
     * Reloads the session meta from the database.
     */
    public static void refresh() {
        MetaVO meta = AppDatabase.getInstance().getMetaVO();
        if (meta != null) {
            AppSession.getInstance().setMetaInfo(meta);
        }
    }

    /**
     * The loading popup closes when the knowledge base has loaded or the app closes.
     */
    public static void handlePopup(final Activity popup) {
        setupActivity(popup);
        IntentFilter filter = new IntentFilter("action_hit_knowledgebase_task_finished");
        filter.addAction("finish_all_activities_close_app");
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LocalBroadcastManager.getInstance(popup).unregisterReceiver(this);
                popup.finish();
            }
        };
        LocalBroadcastManager.getInstance(popup).registerReceiver(receiver, filter);
        popup.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == popup) {
                    LocalBroadcastManager.getInstance(popup).unregisterReceiver(receiver);
                    popup.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    public static void setAccountLockDetails(String message, String infoUrl, String imageUrl, String buttonText) {
        AppLockHelper.setLockInfo(message, infoUrl, imageUrl, buttonText);
    }

    public static void resetAccountLock() {
        AppLockHelper.clearLockInfo();
    }

    /**
     * The lock screen for the stored lock details (shown by the caller with tag
     * "account_lock_dialog").
     */
    public static DialogFragment showAccountLockDialog(UserRegistrationDetailsVO user) {
        return ScreenshotDialogFragment.newLockInstance(AppLockHelper.lockInfo(), AppLockHelper.lockScreenType());
    }
}
