/*
 * Builds and posts the app's system notifications, sets or clears launcher icon badges, and
 * prompts the user to turn notifications back on. Push data arrives as a Bundle in
 * displayPushNotification. That method records the message through AppDatabase and builds a
 * NotificationCompat with a big-picture or big-text style, plus optional button and inline-reply
 * actions taken from JSON extras. It posts the notification under an id from a persisted counter
 * and then refreshes the badge. Local events enter through handleNotification, which either sends
 * a refresh broadcast or calls sendNotification; that method may vibrate, play a tone and open a
 * dialog-themed activity, and while the app is in the background it may post a simpler
 * notification through showNotification. Counters are shared through CounterPrefs, default
 * SharedPreferences, AppSession and static fields on Utils and ListActivity, so these methods read
 * back and write those values rather than keeping their own.
 */
package app.notification;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.DialogThemeNotificationActionActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.services.NotificationActionInvokerService;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.prefs.CounterPrefs;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; every piece of state it touches belongs to preferences,
 * the database or static fields of other classes.
 */
public class NotificationHelper {

    /**
     * Counts how often notifications were found disabled and shows the settings prompt on every
     * sixth call since the last reset. The stored count is read, incremented, written back and
     * compared with 5. For example, a stored 5 becomes 6, the dialog appears and the stored value
     * goes back to 0, so the next prompt needs six more calls.
     */
    public static void countAndPromptNotificationEnabler(Activity context) {
        // Loading from CounterPrefs first keeps the static copy in step with the stored value,
        // which survives process restarts while the static field does not.
        Utils.retryCount = CounterPrefs.getRetryCount(context);
        Utils.retryCount++;
        CounterPrefs.setRetryCount(context, Utils.retryCount);
        if (CounterPrefs.getRetryCount(context) > 5) {
            //show Dialog
            showEnableNotificationsDialog(context);
            //reset the count
            CounterPrefs.setRetryCount(context, 0);
        }
    }

    /**
     * When the system reports notifications disabled for this app, the call counts toward the
     * prompt. When they are enabled, the stored count is reset to 0 so a later disable starts
     * counting from scratch, and Utils.isPendingRestart is raised.
     */
    public static void checkNotificationsEnabled(Activity context) {
        NotificationManagerCompat notificationManagerWrapper = getNotificationManagerWrapper(context);
        boolean areNotificationsEnabled = notificationManagerWrapper.areNotificationsEnabled();

        if (!areNotificationsEnabled) {
            countAndPromptNotificationEnabler(context);
        } else {
            Utils.isPendingRestart = true;
            CounterPrefs.setRetryCount(context, 0);
        }
    }

    /**
     * Returning the compat wrapper lets callers query the enabled state through one API across the
     * platform versions the library supports.
     */
    public static NotificationManagerCompat getNotificationManagerWrapper(Context context) {
        return NotificationManagerCompat.from(context);
    }

    /**
     * Resets the launcher badge to zero by sending a broadcast whose format depends on the device
     * manufacturer string. Nothing is sent when no launcher class name is found or when the
     * manufacturer matches none of the three substrings. Any exception from building or sending
     * the broadcasts is logged rather than thrown.
     */
    public static void clearAppIconBadge(Context context) {
        String pushLauncherName = Utils.getLauncherClassName(context);
        if (pushLauncherName == null) {
            return;
        }
        try {
            // Lowercasing with Locale.US keeps the substring test stable on devices whose default
            // locale changes letter casing, such as the Turkish dotted and dotless i.
            if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", 0);
                intent.putExtra("badge_count_package_name", context.getPackageName());
                intent.putExtra("badge_count_class_name", pushLauncherName);
                context.sendBroadcast(intent);
            } else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("sony")) {
                Intent intent = new Intent();
                intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", pushLauncherName);
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", false);
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", "0");
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
                context.sendBroadcast(intent);
            } else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("htc")) {
                // This launcher format takes two broadcasts, one keyed by package name and one
                // keyed by the flattened launcher component, and both carry the same count of 0.
                int count = 0;
                Intent intent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
                String strHTCPackage = context.getPackageName();
                String strHTCLauncher = pushLauncherName;
                intent.putExtra("packagename", strHTCPackage);
                intent.putExtra("count", count);
                context.sendBroadcast(intent);
                Intent htcIntent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
                // flattenToShortString yields package/class and shortens the class to a leading
                // dot when it sits inside the package; for example, class com.x.Main in package
                // com.x gives "com.x/.Main".
                htcIntent.putExtra("com.htc.launcher.extra.COMPONENT", new ComponentName(context.getPackageName(), strHTCLauncher).flattenToShortString());
                htcIntent.putExtra("com.htc.launcher.extra.COUNT", count);
                context.sendBroadcast(htcIntent);
            }
        } catch (Exception e) {
            Utils.logException(e, "clearAppIconNotificationBadge", context.getClass().getSimpleName());
        }
    }

    /**
     * Uses the same manufacturer dispatch as clearAppIconBadge but with the given count. The
     * branches need to stay in step with that method, or a badge set for one launcher family could
     * not be cleared. Manufacturers outside the three substrings get no badge, and exceptions are
     * only logged.
     */
    public static void setAppIconBadge(Context context, int notificationCount) {
        String pushLauncherName = Utils.getLauncherClassName(context);
        if (pushLauncherName == null) {
            return;
        }
        try {
            if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung")) {
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", notificationCount);
                intent.putExtra("badge_count_package_name", context.getPackageName());
                intent.putExtra("badge_count_class_name", pushLauncherName);
                context.sendBroadcast(intent);
            } else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("sony")) {
                Intent intent = new Intent();
                intent.setAction("com.sonyericsson.home.action.UPDATE_BADGE");
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", pushLauncherName);
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
                // The count goes as a decimal string, so 3 is sent as "3"; SHOW_MESSAGE is true
                // here even when the count is 0.
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", notificationCount + "");
                intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", context.getPackageName());
                context.sendBroadcast(intent);
            } else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("htc")) {
                Intent intent = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
                String strHTCPackage = context.getPackageName();
                String strHTCLauncher = pushLauncherName;
                intent.putExtra("packagename", strHTCPackage);
                intent.putExtra("count", notificationCount);
                context.sendBroadcast(intent);
                Intent htcIntent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
                htcIntent.putExtra("com.htc.launcher.extra.COMPONENT", new ComponentName(context.getPackageName(), strHTCLauncher).flattenToShortString());
                htcIntent.putExtra("com.htc.launcher.extra.COUNT", notificationCount);
                context.sendBroadcast(htcIntent);
            }
        } catch (Exception e) {
            Utils.logException(e, "setAppIconNotificationBadge", context.getClass().getSimpleName());
        }
    }

    /**
     * Turns one push message Bundle into a posted notification. Extras are read as Strings, and
     * the message may be stored in AppDatabase depending on cid. A builder is then filled with
     * title, text, icons, sound and an expanded style, actions are attached from JSON, and the
     * result is posted under a new id before the launcher badge is set. Nothing is posted when
     * bundle is null or carries neither a payload nor a title. Image downloads run inline, so the
     * call blocks the calling thread until they finish or fail.
     */
    public static void displayPushNotification(Context context, Bundle bundle, String optionalUrl) {

        Utils.logMessage("i", "Start", "notification");

        // Read once; the same value feeds setNumber, the tap intent, every action intent and the
        // launcher badge.
        int notificationCount = AppDatabase.getInstance().getNotificationCount();
        boolean shouldRing = false;
        SharedPreferences alertPreferences = context.getSharedPreferences("notification_setting_info_pref", Context.MODE_PRIVATE);
        shouldRing = Utils.isNotificationSoundEnabled(alertPreferences);
        String payload = "";
        String cid = "";
        String hidden_payload = "";
        String noti_id = "";

        String redirectTo = "";
        String action_data_array = "";
        if (bundle != null) {
            // Each cast throws ClassCastException when an extra is present but not a String. The
            // catch then leaves the fields after the failing one at their empty-string defaults
            // and also skips the pendingItemCount increment. A missing extra simply yields null,
            // not "".
            try {
                payload = (String) bundle.get("payload");
                cid = (String) bundle.get("cid");
                redirectTo = (String) bundle.get("redirectTo");
                hidden_payload = (String) bundle.get("hidden_payload");
                noti_id = (String) bundle.get("noti_id");
                action_data_array = (String) bundle.get("action_data_array");
                // Incremented for every non-null bundle whose extras cast cleanly, even when the
                // check below then decides not to post anything.
                ListActivity.pendingItemCount++;
            } catch (Exception e) {
                Utils.logException(e, "displayPushNotification", "Utils");
            }
        }
        // Requires a payload or a title; payload can be null here when that extra is absent, and
        // the lines below still use it in that case.
        if (bundle != null && (payload != null || bundle.get("title") != null)) {
            ActivityHelper.init(context);
            // Storage rule by cid: any non-empty value other than "0" stores the payload, "0"
            // stores it only when redirectTo is exactly "openStatusApp", and a null or empty cid
            // stores nothing. For example, cid "12" is stored, while cid "0" with redirectTo
            // "home" is not.
            if (!TextUtils.isEmpty(cid) && !cid.equalsIgnoreCase("0")) {
                AppDatabase
                        .getInstance()
                        .addNotificationMessage(payload);
            } else if ("0".equalsIgnoreCase(cid)) {
                if (!TextUtils.isEmpty(redirectTo) && "openStatusApp".equals(redirectTo)) {
                    AppDatabase.getInstance().addNotificationMessage(payload);
                }
            }

            NotificationCompat.Builder mBuilder;
            // The builder is bound to channel id "111"; on Android 8 and later the system drops
            // notifications posted to a channel that has not been created.
            mBuilder = new NotificationCompat.Builder(context, "111");

            // Without a title extra the app name stands in, and the expanded styles below repeat
            // the same fallback, so collapsed and expanded views show the same title.
            if (bundle.get("title") != null) {
                mBuilder
                        .setContentTitle(bundle.getString("title"));
            } else {
                mBuilder
                        .setContentTitle(context.getString(R.string.app_name));
            }
            if (bundle.get("subtitle") != null) {
                mBuilder
                        .setSubText(bundle.getString("subtitle"));
            }
            if (bundle.get("payload") != null) {
                mBuilder
                        .setContentText(bundle.getString("payload"));
            }
            // String concatenation turns a null payload into the ticker "null !".
            mBuilder
                    .setTicker(payload + " !");
            //Get the small icon
            if (Utils.getSdkVersion() >= 23) {
                mBuilder.setSmallIcon(R.drawable.notification_icon);
            } else {
                mBuilder.setSmallIcon(R.drawable.iconbw);
            }
            try {
                // The iconSmall extra, whatever its type, is turned into a string and loaded as
                // the large icon at 100 by 100 pixels, and get() waits for Glide to finish. Only
                // interrupted and failed loads are caught here; in those cases the notification
                // just has no large icon.
                if (bundle.get("iconSmall") != null && !StringUtils.isEmpty(bundle.get("iconSmall") + "")) {
                    mBuilder
                            .setLargeIcon(Glide
                                    .with(context)
                                    .load(bundle.get("iconSmall") + "")
                                    .asBitmap()
                                    .into(100, 100).get());
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // The sound preference picks between two defaults bitmasks; with sound on, the default
            // notification sound URI is also set explicitly.
            if (shouldRing) {
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setDefaults(5);
            } else {
                mBuilder.setDefaults(6);
            }
            mBuilder.setNumber(notificationCount);
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(context.getString(R.string.app_name));
            Bitmap image = null;
            // Big-picture style is used when optionalUrl is non-empty or the iconLarge extra is
            // non-empty. Only when both are null or empty does the notification fall back to
            // big-text style. For example, a null optionalUrl with iconLarge set still takes the
            // picture branch.
            if (!((optionalUrl == null || optionalUrl.equals("")) && ((bundle.get("iconLarge") == null || StringUtils.isEmpty((String) bundle.get("iconLarge")))))) {
                try {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    if (bundle.get("title") != null) {
                        bigPictureStyle.setBigContentTitle(bundle.getString("title"));
                    } else {
                        bigPictureStyle.setBigContentTitle(context.getString(R.string.app_name));
                    }
                    // optionalUrl wins over iconLarge. It is opened with URL.getContent on the
                    // calling thread and decoded with BitmapFactory, and try-with-resources closes
                    // the stream even when decoding throws.
                    if (optionalUrl != null && !StringUtils.isEmpty(optionalUrl)) {
                        URL url = new URL(optionalUrl);
                        try (InputStream imageStream = (InputStream) url.getContent()) {
                            image =
                                    BitmapFactory.decodeStream(imageStream);
                        }
                    } else {
                        // Uses the same 100 by 100 target size as the large icon, so the expanded
                        // picture here is a small bitmap rather than a full-size download.
                        image = Glide
                                .with(context)
                                .load(bundle.get("iconLarge") + "")
                                .asBitmap()
                                .into(100, 100).get();

                    }
                    bigPictureStyle.bigPicture(image);
                    mBuilder.setStyle(bigPictureStyle);
                } catch (Exception e) {
                    // Logged with empty tags; after a failure here no expanded style is attached,
                    // so the notification keeps only its collapsed title and text.
                    Utils.logException(e, "", "");
                }
            } else {
                try {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    if (bundle.get("title") != null) {
                        bigTextStyle.setBigContentTitle(bundle.getString("title"));
                    } else {
                        bigTextStyle.setBigContentTitle(context.getString(R.string.app_name));
                    }
                    if (bundle.get("payload") != null) {
                        bigTextStyle.bigText(bundle.getString("payload"));
                    }
                    // Big text repeats the payload so the expanded view shows the whole message
                    // instead of the single collapsed line.
                    mBuilder.setStyle(bigTextStyle);
                } catch (Exception e) {
                    Utils.logException(e, "", "");
                }
            }
            // Every push tap opens SplashScreenActivityNew with isKnowledgeFeed false and
            // notificationPage true, plus the message, hidden payload, cid, count and redirectTo
            // read above.
            Intent notificationIntent = new Intent(context, SplashScreenActivityNew.class);
            notificationIntent.putExtra("isKnowledgeFeed", false);
            notificationIntent.putExtra("notificationPage", true);
            notificationIntent.putExtra("message", payload);
            notificationIntent.putExtra("hidden_payload", hidden_payload);
            notificationIntent.putExtra("cid", cid);
            notificationIntent.putExtra("numberOfNotifications", notificationCount);
            notificationIntent.putExtra("redirectTo", redirectTo);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // addParentStack pulls in the parent activities declared for SplashScreenActivityNew
            // in the manifest, so Back from the opened screen walks that chain.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(SplashScreenActivityNew.class);
            stackBuilder.addNextIntent(notificationIntent);
            // PendingIntents that differ only in extras count as the same, so a fresh request code
            // per post keeps each notification's tap intent separate. Reusing one code with
            // FLAG_UPDATE_CURRENT would rewrite the extras of notifications already showing.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(Utils.getUniqueRequestCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(resultPendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder.setAutoCancel(true);
            Notification notification = mBuilder.getNotification();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // The post id comes from the persisted download counter, which is read, incremented,
            // written and read back. For example, a stored 41 gives id 42 and tag "42", so each
            // push gets a new slot instead of replacing the last one. Utils.downloadCount is
            // refreshed to the same value.
            Utils.downloadCount = CounterPrefs.getDownloadCount(context);
            Utils.downloadCount++;
            CounterPrefs.setDownloadCount(context, Utils.downloadCount);
            int notificationId = CounterPrefs.getDownloadCount(context);
            // Actions come from the JSON array in "action_data", where each element is an object
            // with action_id, title, action, edit_text_hint and action_type. Any parse or cast
            // error ends the loop and is logged below; actions added before the error stay, and
            // the notification is still posted.
            if (bundle.containsKey("action_data")) {
                try {
                    JSONArray actionArrayNew = new JSONArray(bundle.getString("action_data"));
                    if (actionArrayNew.length() > 0) {
                        JSONArray actionDataArray = null;
                        // action_data_array is the extra read at the top; its entries are matched
                        // to action_data by position, not by searching.
                        if (!TextUtils.isEmpty(action_data_array)) {
                            actionDataArray = new JSONArray(action_data_array);
                        }
                        String actionId = "";
                        String actionTitle = "";
                        String action = "";
                        String actionHint = "";
                        String catId = "";
                        String actionData = "";
                        String actionType = "";
                        for (int i = 0; i < actionArrayNew.length(); i++) {
                            JSONObject actionObject = (JSONObject) actionArrayNew.get(i);
                            actionId = actionObject.optString("action_id");
                            // Reset on each pass so an element without a matching entry does not
                            // inherit the previous element's data.
                            actionData = "";
                            if (actionDataArray != null) {
                                if (actionDataArray.length() > i) {
                                    if (!actionDataArray.isNull(i)) {
                                        JSONObject actionDataObject = actionDataArray.getJSONObject(i);
                                        if (actionDataObject != null) {
                                            // An entry's payload is used only when the entry at
                                            // the same index has the same non-empty action_id. For
                                            // example, action_data
                                            // [{"action_id":"a"},{"action_id":"b"}] with
                                            // action_data_array [{"action_id":"b","payload":"x"}]
                                            // gives "" for both, because "b" sits at index 0, not
                                            // 1.
                                            if (!TextUtils.isEmpty(actionId) && actionId.equals(actionDataObject.optString("action_id"))) {
                                                actionData = actionDataObject.optString("payload");
                                            }
                                        }
                                    }
                                }
                            }
                            actionTitle = actionObject.optString("title");
                            action = actionObject.optString("action");
                            actionHint = actionObject.optString("edit_text_hint");
                            // catId comes from the Bundle, not from the JSON element, so every
                            // action on this notification carries the same category id; it
                            // defaults to "".
                            catId = bundle.getString("catId", "");
                            actionType = actionObject.optString("action_type");
                            // Elements without a title are skipped, and an action_type other than
                            // "button" or "text" (case-insensitive) adds nothing.
                            if (!TextUtils.isEmpty(actionTitle)) {
                                if (actionType.equalsIgnoreCase("button")) {
                                    final String finalCatId = catId;
                                    final String finalAction = action;
                                    final String finalActionId = actionId;
                                    final String finalActionData = actionData;
                                    final String finalActionType = actionType;
                                    final int finalNotificationCount = notificationCount;

                                    // Button taps start NotificationActionInvokerService through
                                    // an immutable service PendingIntent with its own request
                                    // code. The local notificationId travels as "nid" next to the
                                    // noti_id string from the push.
                                    Intent buttonIntent = createActionIntent(context, NotificationActionInvokerService.class, noti_id, notificationId, finalActionType, finalCatId, finalAction, finalActionId, finalActionData, payload, cid, finalNotificationCount, redirectTo);
                                    PendingIntent pIntent = PendingIntent.getService(context,
                                            Utils.getUniqueRequestCode(),
                                            buttonIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    mBuilder.addAction(new NotificationCompat.Action(R.drawable.md_transparent, actionTitle, pIntent));
                                } else if (actionType.equalsIgnoreCase("text")) {
                                    final String finalCatId = catId;
                                    final String finalAction = action;
                                    final String finalActionId = actionId;
                                    final String finalActionData = actionData;
                                    final String finalActionType = actionType;
                                    final int finalNotificationCount = notificationCount;
                                    final String finalActionHint = actionHint;

                                    // On older platforms the reply dialog gets the payload extra
                                    // as its description, which defaults to "" when absent.
                                    String message1 = bundle.getString("payload", "");
                                    String title1 = actionTitle;
                                    // createActionButtonIntent and createPendingIntent make the
                                    // same API 24 check, so the intent's target class matches the
                                    // kind of PendingIntent wrapped around it.
                                    Intent actionButtonIntent = createActionButtonIntent(context, notificationId, title1, message1,
                                            cid, actionHint, finalAction, finalCatId, payload, finalNotificationCount
                                            , noti_id, finalActionType, finalActionId, finalActionData, redirectTo);
                                    PendingIntent pendingIntent = createPendingIntent(context, actionButtonIntent);
                                    // RemoteInput needs API 20 or later; below that, a "text"
                                    // action adds nothing.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                        // The typed reply reaches the target in the intent's
                                        // RemoteInput results under the key "et_key", and the hint
                                        // becomes the input label.
                                        RemoteInput remoteInput = new RemoteInput.Builder("et_key").setLabel(finalActionHint).build();
                                        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.md_transparent, title1, pendingIntent);
                                        actionBuilder.addRemoteInput(remoteInput);
                                        // Turns off system-suggested reply chips for this action.
                                        actionBuilder.setAllowGeneratedReplies(false);
                                        NotificationCompat.Action builder = actionBuilder.build();
                                        mBuilder.addAction(builder);
                                    }
                                }

                            }
                        }
                    }

                } catch (Exception e) {
                    Utils.logException(e, "", "");
                }
            }

            // Posted with tag String.valueOf(id) and the same id, so cancelling it needs that tag
            // and id pair; cancelling by id alone matches only untagged notifications.
            if (notificationManager != null) {
                notification = mBuilder.build();
                notificationManager.notify(String.valueOf(notificationId), notificationId, notification);
            }
            // The badge is set even when no NotificationManager was available.
            setAppIconBadge(context, notificationCount);
        }


    }

    /**
     * Packs the fields shared by all action handlers into one intent for cls. "noti_id" holds the
     * noti_id string from the push Bundle, "nid" holds the local int id the notification was
     * posted under, and "numberOfNotifications" holds the count read when it was built.
     */
    public static Intent createActionIntent(Context context, Class<?> cls, String noti_id, int notificationId, String actionType, String catId, String action, String actionId, String actionData, String payload, String cid, int notificationCount, String redirectTo) {
        Intent actionNotificationIntent = new Intent(context, cls);
        actionNotificationIntent.putExtra("noti_id", noti_id);
        actionNotificationIntent.putExtra("nid", notificationId);
        actionNotificationIntent.putExtra("action_type", actionType);
        actionNotificationIntent.putExtra("catId", catId);
        actionNotificationIntent.putExtra("action", action);
        actionNotificationIntent.putExtra("action_id", actionId);
        actionNotificationIntent.putExtra("action_data", actionData);
        actionNotificationIntent.putExtra("message", payload);
        actionNotificationIntent.putExtra("cid", cid);
        actionNotificationIntent.putExtra("numberOfNotifications", notificationCount);
        actionNotificationIntent.putExtra("redirectTo", redirectTo);
        return actionNotificationIntent;
    }


    /**
     * Posts a summary notification after a zip package download. Each call adds a message to
     * AppDatabase and then lists all stored messages in an inbox style. Posting always uses id
     * 200, so each call replaces the previous notification with a longer list.
     */
    public static void displayDownloadedZipNotification(Context context, int notiId, Bundle bundle) {
        Utils.logMessage("i", "Start Zip Downlaoded", "notification");
        int notificationCount = AppDatabase.getInstance().getZipNotificationCount();
        // One more than the stored zip count as read before this message is added below; it only
        // feeds setNumber.
        notificationCount++;

        String catId = "";
        String labelName = "";
        String url = "";
        String folderId = "";
        // Default text when bundle is null; a bundle without a title still produces text, with
        // "null" in front of the downloaded string.
        String notificaitonMsg = "Description";
        boolean isLocalView = false;
        SharedPreferences alertPreferences = context.getSharedPreferences("notification_setting_info_pref", Context.MODE_PRIVATE);
        boolean shouldRing = Utils.isNotificationSoundEnabled(alertPreferences);

        if (bundle != null) {
            try {
                catId = bundle.getString("catId");
                labelName = bundle.getString("title");
                url = bundle.getString("url");
                folderId = bundle.getString("folderCategoryId");
                // getBoolean returns false when the key is missing.
                isLocalView = bundle.getBoolean("isLocalView");
                notificaitonMsg = labelName + " " + context.getResources().getString(R.string.package_downloaded);
            } catch (Exception e) {
                // On a failure midway, the fields read before it keep their values and isLocalView
                // is forced back to false.
                isLocalView = false;
                Utils.logException(e, "displayDownloadedZipNotification", "Utils");
            }
        }

        ActivityHelper.init(context);
        AppDatabase.getInstance().addZipNotificationMessage(notificaitonMsg);
        ArrayList<String> notificationList = AppDatabase.getInstance().getZipNotificationMessages();

        NotificationCompat.Builder mBuilder;
        // Channel id "112" is also the channel showNotification uses on Android 8 and later.
        mBuilder = new NotificationCompat.Builder(context, "112");
        mBuilder
                .setContentTitle(context.getString(R.string.app_name));

        mBuilder
                .setContentText(notificaitonMsg);
        mBuilder.setTicker(notificaitonMsg + " !");
        //Get the small icon
        if (Utils.getSdkVersion() >= 23) {
            mBuilder.setSmallIcon(R.drawable.notification_icon);
        } else {
            mBuilder.setSmallIcon(R.drawable.iconbw);
        }


        if (shouldRing) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setDefaults(4);
        } else {
            mBuilder.setDefaults(6);
        }
        mBuilder.setNumber(notificationCount);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(context.getString(R.string.app_name));
        for (int i = 0; i < notificationList.size(); i++) {
            inboxStyle.addLine(notificationList.get(i));
        }
        mBuilder.setStyle(inboxStyle);
        Intent mainActivityIntent;

        // A tap opens ActionButtonWebview with the title and url, plus the fixed extras
        // isFromLocalZipNotificaiton and actionbuttonscreentype 2.
        mainActivityIntent = new Intent(context, ActionButtonWebview.class);
        mainActivityIntent.putExtra("title", labelName);
        mainActivityIntent.putExtra("url", url);

        if (isLocalView) {
            mainActivityIntent.putExtra("isLocalView", true);
        }
        mainActivityIntent.putExtra("catId", catId);
        // A null catId adds neither folder extra. When catId differs from folderId the folder id
        // is passed, and when they are equal isOpenInBrowser is set false instead. For example,
        // catId "5" with folderId "9" passes folderCategoryId "9", while "5" and "5" passes
        // isOpenInBrowser false.
        if (catId != null) {
            if (!catId.equals(folderId)) {
                mainActivityIntent.putExtra("folderCategoryId", folderId);
            } else {
                mainActivityIntent.putExtra("isOpenInBrowser", false);
            }
        }
        mainActivityIntent.putExtra("isFromLocalZipNotificaiton", true);
        mainActivityIntent.putExtra("actionbuttonscreentype", 2);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashScreenActivityNew.class);
        stackBuilder.addNextIntent(mainActivityIntent);

        // Fixed request code 43 with FLAG_UPDATE_CURRENT means each new zip notification
        // overwrites the extras of one shared pending intent, which fits the single post id 200.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(43, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.getNotification();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        if (notificationManager != null) {
            notification = mBuilder.build();
            // Fixed id 200 replaces any earlier zip notification still showing.
            notificationManager.notify(200, notification);
        }

    }

    /**
     * Wraps a reply intent built by createActionButtonIntent. From API 24 it must be a service
     * intent, since getService would not launch an activity. Below that, the intent targets the
     * dialog activity and is started through getActivity with NEW_TASK.
     */
    public static PendingIntent createPendingIntent(Context context, Intent intent) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Mutable: the system fills the inline reply into this intent.
            return PendingIntent.getService(context,
                    Utils.getUniqueRequestCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            // createActionButtonIntent has already added NEW_TASK; flags are ORed, so adding it
            // again changes nothing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return PendingIntent.getActivity(context, Utils.getUniqueRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /**
     * Builds the target intent for an inline-reply action. From API 24 it targets
     * NotificationActionInvokerService. Earlier versions target
     * DialogThemeNotificationActionActivity with extra "type" 28, plus title, description and
     * hint. notificationId2 is the noti_id string and is stored under that key, while
     * notificationId is the local int id.
     */
    public static Intent createActionButtonIntent(Context context, int notificationId, String title, String message, String cid, String hint, String action, String catId, String payload, int notiCount, String notificationId2, String actionType, String actionId, String actionData, String redirectTo) {
        Intent intent;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = createActionIntent(context, NotificationActionInvokerService.class, notificationId2, notificationId, actionType, catId, action, actionId, actionData, payload, cid, notiCount, redirectTo);

        } else {
            intent = createActionIntent(context, DialogThemeNotificationActionActivity.class, notificationId2, notificationId, actionType, catId, action, actionId, actionData, payload, cid, notiCount, redirectTo);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", 28);
            intent.putExtra("title", title);
            intent.putExtra("description", message);
            intent.putExtra("hint", hint);
        }
        return intent;
    }

    /**
     * Shows a custom dialog asking the user to enable notifications, with Settings and Cancel
     * buttons. The context must be able to host a Dialog, which means an Activity, as
     * countAndPromptNotificationEnabler passes. The layout must contain messageText, negativeBtn
     * and positiveBtn, or the setText calls fail. Both fonts are loaded from assets on every call.
     */
    public static void showEnableNotificationsDialog(final Context context) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.my_dialog_layout);
        TextView message = (TextView) dialog.findViewById(R.id.messageText);
        TextView negativeButton = (TextView) dialog.findViewById(R.id.negativeBtn);
        TextView positiveButton = (TextView) dialog.findViewById(R.id.positiveBtn);
        // The message is the enabler text, a space, then the app name.
        message.setText(context.getResources().getString(R.string.notification_enabler_msg) + " " + context.getResources().getString(R.string.app_name));
        message.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montserrat_Light.ttf"));
        positiveButton.setText(context.getResources().getString(R.string.settingsStr));
        negativeButton.setText(context.getResources().getString(R.string.cancelStr));
        negativeButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montserrat_Medium.ttf"));
        positiveButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "Montserrat_Medium.ttf"));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From API 24 it opens the app's notification settings screen with package and uid
                // extras; earlier versions open the app details page from a package: URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", context.getPackageName());
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows an alert for a local event in two independent parts. The first runs when the popup
     * setting is on (true by default) or id is 0, 9006, 9008 or 265. It vibrates and plays a sound
     * as the settings and soundAndVibrate allow, then opens DialogThemeActivity. The second runs
     * only while the app is in the background and may post a system notification for types 10 to
     * 14, whether or not the first part ran.
     */
    public static void sendNotification(final Context context, final String title, final String msg, final int type, final int id, boolean soundAndVibrate, final String catIdStr) {
        if (AppDatabase.getInstance().getBooleanSetting(AppSession.getInstance().getDeviceId(context), "settings_table", "popup_settings", true) || id == 0 || id == 9006 || id == 9008 || id == 265) {
            // Vibration and sound each need their own setting (default true) and soundAndVibrate.
            if (AppDatabase.getInstance().getBooleanSetting(AppSession.getInstance().getDeviceId(context), "settings_table", "vibrate_settings", true)) {
                if (soundAndVibrate) {
                    Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(200); //in milliseconds
                    }
                }
            }
            if (AppDatabase.getInstance().getBooleanSetting(AppSession.getInstance().getDeviceId(context), "settings_table", "sound_settings", true)) {
                if (soundAndVibrate) {
                    try {
                        // Plays the default notification ringtone; when none is available, a raw
                        // resource named "tone" plays instead and is released when it completes.
                        // Any failure here is logged, and the dialog still opens.
                        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone ringtone = RingtoneManager.getRingtone(context, alarmSound);
                        if (ringtone != null) {
                            ringtone.play();
                        } else {
                            MediaPlayer mp = MediaPlayer.create(context, context.getResources().getIdentifier("tone", "raw", context.getPackageName()));
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    player.release();
                                }
                            });
                            mp.start();
                        }
                    } catch (Exception e) {
                        Utils.logException(e, "sendNotification", "NotificationHandler");
                    }
                }
            }

            Intent intent = new Intent(context, DialogThemeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starting from the background adds MULTIPLE_TASK, so the dialog opens in a new task
            // rather than bringing forward an existing one.
            if (!AppSession.getInstance().isAppInForeground()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }
            intent.putExtra("title", title);
            intent.putExtra("description", msg);
            // cid is added only when catIdStr is non-null and non-empty.
            if (catIdStr != null) {
                if (!catIdStr.equals("")) {
                    intent.putExtra("cid", catIdStr);
                }
            }
            intent.putExtra("type", type);
            intent.putExtra("id", id);
            // The cast fails for Service or Application contexts, and then the fallback start has
            // no result callback; when the cast succeeds, id doubles as the request code.
            try {
                // falls back to startActivity when the context is not an activity
                ((Activity) context).startActivityForResult(intent, id);
            } catch (Exception e) {
                context.startActivity(intent);
            }
        }

        if (!AppSession.getInstance().isAppInForeground()) {
            // Types 12 and 13, except ids 9008 and 265, treat msg as a cid and look the item up.
            // The text is filled only when title contains "Complete"; otherwise the single-item
            // notification has empty text. The session sync count grows with each call, so the
            // first call shows the item and the second shows a summary such as "2" plus the
            // downloaded string, with no cid attached.
            if (type == 12 || type == 13) {
                if (id != 9008 && id != 265) {
                    //Success Message
                    DataVO bo = Utils.findDataByCid(msg, true);
                    if (bo != null) {
                        String name = Utils.decodeUnicodeEscapes(bo.getTitle());
                        String notificationMessage = "";

                        if (title.contains("Complete")) {
                            notificationMessage = name + " " + bo.getOptionalName() + " " + context.getResources().getString(R.string.content_synced_successfull);
                        }

                        // The counter lives in AppSession and keeps growing across calls;
                        // showNotification posts under the caller's id, so calls with the same id
                        // replace one another.
                        AppSession.getInstance().setSyncedContentCount(AppSession.getInstance().getSyncedContentCount() + 1);
                        int noOfContents = AppSession.getInstance().getSyncedContentCount();
                        if (noOfContents > 1) {
                            String contentTitle = noOfContents + " " + context.getResources().getString(R.string.contents_downloaded);
                            showNotification(null, context, title, contentTitle, noOfContents, false, false, id);

                        } else {
                            showNotification(bo.getCid(), context, title, notificationMessage, noOfContents, false, false, id);
                        }
                    }
                }
            }

            //New Content Notification
            if (type == 10) {
                // Type 10 follows the same pattern with the new-content counter. The first item
                // shows its decoded title; later ones show a summary count without a cid, so a tap
                // opens ListActivity with no target item.
                DataVO bo = Utils.findDataByCid(msg, true);
                if (bo != null) {
                    String name = Utils.decodeUnicodeEscapes(bo.getTitle());

                    AppSession.getInstance().setNewContentCount(AppSession.getInstance().getNewContentCount() + 1);
                    int noOfContents = AppSession.getInstance().getNewContentCount();
                    if (noOfContents > 1) {
                        String contentTitle = noOfContents + " " + context.getResources().getString(R.string.new_contents_recieved);
                        showNotification(null, context, contentTitle, context.getResources().getString(R.string.open_content), noOfContents, false, false, id);
                    } else {
                        showNotification(bo.getCid(), context, name, context.getResources().getString(R.string.open_content), noOfContents, false, false, id);
                    }
                }
            }

            //Reminder Notification
            if (type == 14) {

                // parseInt only checks that msg is numeric. Any exception in this block, such as a
                // non-numeric msg or a lookup that returns no item, falls back to posting title
                // and msg as given. Both paths pass a count of 1, so the cid reaches the tap
                // intent whenever it is known.
                try {
                    Integer.parseInt(msg);
                    DataVO bo = Utils.findDataByCid(msg, true);
                    String name = Utils.decodeUnicodeEscapes(bo.getTitle());
                    AppSession.getInstance().setReminderCount(AppSession.getInstance().getReminderCount() + 1);
                    showNotification(bo.getCid(), context, title, context.getResources().getString(R.string.remindermessage) + " " + name + " " + context.getResources().getString(R.string.author) + ":" + bo.getSpeaker(), 1, false, false, id);
                } catch (Exception e) {
                    AppSession.getInstance().setReminderCount(AppSession.getInstance().getReminderCount() + 1);
                    showNotification(null, context, title, msg, 1, false, false, id);
                }

            }
            //Broadcast Notification
            if (type == 11) {
                // Broadcast text is unescaped before use, and only a title equal to the localized
                // broadcast string is considered.
                String message = Utils.decodeUnicodeEscapes(msg);
                if (context.getResources().getString(R.string.broadcastmessage).equals(title)) {
                    if (id == 0) {
                        showNotification(null, context, title, message, 1, false, false, id);
                    }

                }
            }
        }
    }

    /**
     * Posts a plain platform notification under the caller's id, replacing any earlier one with
     * that id; id 0 posts nothing. The built notification's icon, ticker, time, number and
     * auto-cancel flag are then set through public fields. A tap opens ListActivity, and cid is
     * attached as "activitytolaunch" only when it is non-null and noOfContents is 1.
     */
    public static void showNotification(String cid, Context context, String title, String message, int noOfContents, boolean shouldAnimate, boolean shouldShowRecentAlert, int id) {
        if (id != 0) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            long when = System.currentTimeMillis();
            Notification notification = null;
            // Android 8 and later use the channel constructor; channel "112" is also the zip
            // notification channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(context, "112")
                        .setSmallIcon(R.drawable.icon)
                        .setTicker("")
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(message)
                        .build();
            } else {
                notification = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.icon)
                        .setTicker("")
                        .setWhen(when)
                        .setContentTitle(title)
                        .setContentText(message)
                        .build();
            }
            if (notification != null) {
                // Overrides the icon set in the builder: API 23 and up get notification_icon,
                // older versions get icon.
                if (Utils.getSdkVersion() >= 23) {
                    notification.icon = R.drawable.notification_icon;
                } else {
                    notification.icon = R.drawable.icon;
                }
                notification.tickerText = context.getResources().getString(R.string.new_alerts) + " " + context.getResources().getString(R.string.app_name);
                notification.when = when;
                notification.number = noOfContents;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                Intent notifyIntent = new Intent(context, ListActivity.class);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (cid != null && noOfContents == 1) {
                    notifyIntent.putExtra("activitytolaunch", cid);
                }
                // The request code is the id and FLAG_UPDATE_CURRENT is not set, so when a
                // matching PendingIntent already exists for that id, the system returns it with
                // its old extras.
                notification.contentIntent = PendingIntent.getActivity(context, id, notifyIntent, PendingIntent.FLAG_IMMUTABLE);
                if (nm != null) {
                    nm.notify(id, notification);
                }
            }
        }
    }

    /**
     * Posts a reminder notification on channel "113". Only notificationId 1 adds the shortcut
     * action and extras carrying appId and the message as payload; any other value opens
     * SplashScreenActivityNew without them. The notificationId parameter only selects this mode,
     * and the posted id comes from a counter.
     */
    public static void showReminderNotification(Context context, String title, String description, String appId, String message, int notificationId) {
        Intent contentIntent = new Intent(context, SplashScreenActivityNew.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (notificationId == 1) {
            contentIntent.setAction("shortcut_open_microapp");
            contentIntent.putExtra("shortcut_app_id", appId);
            contentIntent.putExtra("shortcut_click", true);
            contentIntent.putExtra("from", "Reminder");
            contentIntent.putExtra("payload", message);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(SplashScreenActivityNew.class);
        stackBuilder.addNextIntent(contentIntent);
        PendingIntent contentPendingIntent = stackBuilder.getPendingIntent(Utils.getUniqueRequestCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "113");

        builder.setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(contentPendingIntent)
                .setTicker("")
                .setWhen(System.currentTimeMillis());
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The post id is a counter under "noti_id" in default preferences: a stored 7 becomes 8,
        // and the notification goes out as id 8. apply() writes to disk later but updates the
        // in-memory value at once, so the read below already sees 8.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int notificationCounter = sharedPreferences.getInt("noti_id", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        notificationCounter = notificationCounter + 1;
        editor.putInt("noti_id", notificationCounter);
        editor.apply();

        if (notificationManager != null) {
            notificationManager.notify(sharedPreferences.getInt("noti_id", 0), builder.build());
        }
    }

    /**
     * Routes a local event. When the user is logged in, ListActivity is on top, the event is type
     * 10 and auto refresh is on, only a "refresh_view" local broadcast is sent and no alert is
     * shown. Every other case goes to sendNotification.
     */
    public static void handleNotification(Context context, String title, String msg, int type, int id, boolean soundAndVibrate, String catIdStr) {
        String currentActivity = "";
        currentActivity = Utils.getTopActivityName(context);
        if (AppSession.getInstance().isLoggedIn() && currentActivity.equalsIgnoreCase(ListActivity.class.getName()) && type == 10 && AppSession.getInstance().isAutoRefreshEnabled()) {
            Utils.sendLocalBroadcast("refresh_view", context, null);
        } else {
            sendNotification(context, title, msg, type, id, soundAndVibrate, catIdStr);
        }
    }

}
