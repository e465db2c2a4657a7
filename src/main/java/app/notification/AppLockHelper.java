package app.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppDatabase;

/**
 * Holds the account-lock details the backend sent (sub_code "AL": message, info URL, image URL,
 * button text) and raises the lock screen: the "action_lock_account" broadcast makes the visible
 * screen show the ScreenshotDialogFragment lock instance (see ActivityHelper.showAccountLockDialog).
 * A raised lock is shown by the screens that come up later too, and stays marked in the database
 * (the offline check raises it again) until the next check clears the lock details.
 */
public class AppLockHelper {

    private static String lockMessage = "";
    private static String infoUrl = "";
    private static String imageUrl = "";
    private static String buttonText = "";
    private static volatile boolean raised;

    public static synchronized void setLockInfo(String message, String info, String image, String button) {
        lockMessage = message == null ? "" : message;
        infoUrl = info == null ? "" : info;
        imageUrl = image == null ? "" : image;
        buttonText = button == null ? "" : button;
    }

    public static synchronized void clearLockInfo() {
        setLockInfo("", "", "", "");
        raised = false;
        AppDatabase.getInstance().setAppLocked(false);
    }

    /**
     * May be called from any thread; the screens receive the broadcast on the main thread.
     */
    public static void showLockScreen(Context context) {
        raised = true;
        AppDatabase.getInstance().setAppLocked(true);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("action_lock_account"));
    }

    /** True once the lock screen was raised in this run of the app, until the lock is cleared. */
    public static boolean isLockRaised() {
        return raised;
    }

    /**
     * The lock details in the form ScreenshotDialogFragment.newLockInstance reads.
     */
    static synchronized JSONObject lockInfo() {
        JSONObject lock = new JSONObject();
        try {
            lock.put("lock_msg", lockMessage);
            lock.put("info_url", infoUrl);
            lock.put("img_url", imageUrl);
            lock.put("action_button_text", buttonText);
        } catch (JSONException ignored) {
            // keys and values are plain strings
        }
        return lock;
    }

    /**
     * 3: the button opens the info URL; 4: without one it only closes the app.
     */
    static synchronized int lockScreenType() {
        return TextUtils.isEmpty(infoUrl) ? 4 : 3;
    }
}
