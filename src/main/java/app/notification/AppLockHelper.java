package app.notification;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;

import app.data.AppDatabase;
import org.json.JSONObject;

/**
 * Holds the account-lock details the backend sent (sub_code "AL": message, info URL, image URL,
 * button text) and raises the lock screen: the "action_lock_account" broadcast makes the visible
 * screen show the ScreenshotDialogFragment lock instance (see ActivityHelper.showAccountLockDialog).
 * A raised lock stays marked in the database (screens that come up later show it too, and the
 * offline check shows it again) until the next check clears the lock details.
 */
public class AppLockHelper {

    private static String lockMessage = "";
    private static String infoUrl = "";
    private static String imageUrl = "";
    private static String buttonText = "";

    public static synchronized void setLockInfo(String message, String info, String image, String button) {
        lockMessage = message == null ? "" : message;
        infoUrl = info == null ? "" : info;
        imageUrl = image == null ? "" : image;
        buttonText = button == null ? "" : button;
    }

    public static synchronized void clearLockInfo() {
        setLockInfo("", "", "", "");
        AppDatabase.getInstance().setAppLocked(false);
    }

    /**
     * May be called from any thread; the screens receive the broadcast on the main thread.
     */
    public static void showLockScreen(Context context) {
        AppDatabase.getInstance().setAppLocked(true);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent("action_lock_account"));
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
