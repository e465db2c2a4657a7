/*
 * Builds an Android notification from parsed Options, sets its text, lights, sound and icons, and
 * wraps the result in a Notification together with the trigger receiver. The setters return this,
 * so the receiver and activity classes can be chained in before build() runs. build() sets the
 * content intent first and then the delete intent. For the content intent, getPackageDetails reads
 * Utils.currentCategoryKey and fills the shared catId and categoryVO fields. A found category
 * opens ActionButtonWebview with that category's extras; otherwise the app's own launch intent is
 * opened.
 */
package org.apache.cordova.localnotification.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.notification.AppSession;

import org.json.JSONObject;

/**
 * Builder class for local notifications. Intercepts further actions
 * for the notification if the user clicks onto the notification.
 */
public class Builder {

    // Application context passed by constructor
    private final Context context;

    // Notification options
    private final Options options;
    /**
     * Set by getPackageDetails to Utils.currentCategoryKey with its first three characters
     * dropped.
     */
    public String catId;
    /**
     * Category matched by getPackageDetails; while it stays null, the click opens the app's launch
     * intent.
     */
    public CategoryVO categoryVO = null;

    // Receiver to handle the trigger event
    private Class<?> triggerReceiver;

    // Receiver to handle the clear event
    private Class<?> clearReceiver = ClearReceiver.class;

    // Activity to handle the click event
    private Class<?> clickActivity = ClickActivity.class;


    /**
     * Constructor
     *
     * @param context Application context
     */
    public Builder(Context context, JSONObject dict) {
        this.context = context;
        // Parses the JSON dictionary into a new Options bound to the same context.
        this.options = new Options(context).parse(dict);
    }

    /**
     * Constructor
     *
     * @param options Parsed notification options
     */
    public Builder(Options options) {
        // The context comes from the already parsed options.
        this.context = options.getContext();
        this.options = options;
    }

    /**
     * Set Receiver for the trigger event.
     *
     * @param triggerReceiver The broadcast receiver.
     */
    public Builder setTriggerReceiver (Class<?> triggerReceiver) {
        // Passed unchanged to the Notification in build(); it stays null unless set here.
        this.triggerReceiver = triggerReceiver;
        return this;
    }

    /**
     * Set Receiver for the clear event.
     *
     * @param clearReceiver The broadcast receiver.
     */
    public Builder setClearReceiver (Class<?> clearReceiver) {
        // Passing null makes applyDeleteReceiver return early, so no delete intent is set.
        this.clearReceiver = clearReceiver;
        return this;
    }

    /**
     * Set Activity for the click event.
     *
     * @param clickActivity The activity.
     */
    public Builder setClickActivity (Class<?> clickActivity) {
        // Only checked for null; the click intent itself targets ActionButtonWebview or the launch
        // intent.
        this.clickActivity = clickActivity;
        return this;
    }

    /**
     * Creates a new notification with the earlier specified
     * options. Will apply the content, delete and clear intent
     * if activity or receiver are available.
     *
     * @return A ready-to-use notification object
     */
    public Notification build () {

        Uri soundUri  = options.getSoundUri();
        int smallIcon = options.getSmallIcon();
        int ledColor  = options.getLedColor();

        // Get instance of Notification Builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // A value of 0 turns off all system default sound, vibration and lights, so only the
        // lights and sound set below take effect.
        builder.setDefaults(0);

        builder.setContentTitle(options.getTitle());
        builder.setContentText(options.getText());
        builder.setNumber(options.getBadgeNumber());
        builder.setTicker(options.getText());
        builder.setAutoCancel(options.isAutoClear());
        builder.setOngoing(options.isOngoing());
        builder.setColor(options.getColor());

        // A colour of 0 means no LED; otherwise it blinks 100 ms on and 100 ms off.
        if (ledColor != 0) {
            builder.setLights(ledColor, 100, 100);
        }

        // Without a sound URI the notification stays silent, because the defaults were cleared.
        if (soundUri != null) {
            builder.setSound(soundUri);
        }

        // The option only decides whether a large icon is also set; the drawable is picked by SDK
        // level (23 and above uses notification_icon, older uses icon).
        if (smallIcon == 0) {
            if(Utils.getSdkVersion() >= 23) {
                builder.setSmallIcon(R.drawable.notification_icon);
            }else {
                builder.setSmallIcon(R.drawable.icon);
            }

        } else {

            if(Utils.getSdkVersion() >= 23) {
                builder.setSmallIcon(R.drawable.notification_icon);
                builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.notification_icon));
            }else {
                builder.setSmallIcon(R.drawable.icon);
                builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.icon));
            }

        }

        // Both calls may leave their intent unset when their class field is null.
        applyContentReceiver(builder);
        applyDeleteReceiver(builder);

        return new Notification(context, options, builder, triggerReceiver);
    }

    /**
     * Apply receiver and activity to the local notification
     * options to be able to respond on clear and click events.
     *
     * @param builder Local notification builder instance
     */
    private void applyContentReceiver (NotificationCompat.Builder builder) {
        if (clickActivity == null) return;
        Intent intent;

        // Fills catId and categoryVO from the current category key before the intent type is
        // chosen.
        getPackageDetails();

        if (categoryVO != null) {
            intent = new Intent(context, ActionButtonWebview.class);
            MetaVO metaVO = AppDatabase.getInstance().getMetaVO();
            // Looks up the top-level entry again by catId. The check reads the AppSession list,
            // but the value is taken from the AppDatabase list at the same index, so both lists
            // must be in the same order. If there is no top-level match, categoryVO keeps the
            // folder found earlier.
            for (int i = 0; i < metaVO.getActionarray().size(); i++) {
                if (AppSession.getInstance().getMetaVO().getActionarray().get((i)).getCategoryId().equals(catId)) {
                    categoryVO = metaVO.getActionarray().get((i));
                    break;
                }
            }
            Log.e("catId", catId);
            intent.putExtra("title", categoryVO.getName());
            intent.putExtra("url", categoryVO.getDesignation());
            intent.putExtra("catId", catId);
            intent.putExtra("folderCategoryId", categoryVO.getCategoryId());
            intent.putExtra("isFromLocalZipNotificaiton", true);
            intent.putExtra("actionbuttonscreentype", 2);
            // A category whose description is "localview" (in any case) also sets the isLocalView
            // flag.
            if (categoryVO.getDescription().equalsIgnoreCase("localview")) {
                intent.putExtra("isLocalView", true);
            }
        } else {
            // Falls back to the launch intent of this app's own package.
            String pkgName = context.getPackageName();
            Log.e("packagesdfjgbfds", "safdjha;lkfjgksdj");
            intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        }

        // PendingIntents whose intents match and whose request codes are the same are merged, and
        // extras are not part of that match. A separate request code keeps FLAG_UPDATE_CURRENT
        // from overwriting the extras of another notification's click intent.
        int requestCode = Utils.getUniqueRequestCode();
        PendingIntent pIntent = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(pIntent);
    }

    /**
     * Apply receiver to the local notification options to be able to
     * respond on clear events.
     *
     * @param builder Local notification builder instance
     */
    private void applyDeleteReceiver (NotificationCompat.Builder builder) {
        // Without a clear receiver, dismissing the notification sends no broadcast.
        if (clearReceiver == null) return;

        // Because the action holds the notification id, intents for different ids are not equal.
        // Each id therefore gets its own PendingIntent even though the request code is always 0.
        // The options travel in serialized form.
        Intent intent = new Intent(context, clearReceiver)
                .setAction(options.getIdStr())
                .putExtra("NOTIFICATION_OPTIONS", options.toString());

        PendingIntent deleteIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setDeleteIntent(deleteIntent);
    }

    /**
     * Resolves catId and categoryVO from Utils.currentCategoryKey. For example, a key "cat42"
     * gives catId "42". A non-empty key shorter than three characters throws
     * StringIndexOutOfBoundsException. When nothing is found, categoryVO is not reset.
     */
    private void getPackageDetails() {
        if (!Utils.currentCategoryKey.isEmpty()) {
            catId = Utils.currentCategoryKey.substring(3);

            MetaVO metaVO = AppDatabase.getInstance().getMetaVO();
            boolean isGetCategory = true;
            // First pass looks only at top-level categories. A match is checked in the AppSession
            // list but read from the AppDatabase list at the same index.
            for (int i = 0; i < metaVO.getActionarray().size(); i++) {
                if (AppSession.getInstance().getMetaVO().getActionarray().get((i)).getCategoryId().equals(catId)) {
                    categoryVO = metaVO.getActionarray().get((i));
                    isGetCategory = false;
                    break;
                }

            }

            //look for the category inside folder views
            if (isGetCategory) {
                // Second pass runs only when there was no top-level match. For each "folderview"
                // entry it searches that entry's children, and on a match it stores the parent
                // folder, not the child. The break leaves only the inner loop, so a later folder
                // that also holds the id replaces the earlier one.
                for (int i = 0; i < metaVO.getActionarray().size(); i++) {
                    CategoryVO parentnewsVO = metaVO.getActionarray().get((i));
                    if (parentnewsVO.getDescription().equalsIgnoreCase("folderview")) {
                        CategoryVO parentVO = metaVO.getActionarray().get((i));
                        for (int j = 0; j < parentVO.getActionarray().size(); j++) {
                            if (parentVO.getActionarray().get((j)).getCategoryId().equals(catId)) {
                                categoryVO = AppSession.getInstance().getMetaVO().getActionarray().get((i));
                                break;
                            }
                        }

                    }
                }
            }
        } else {
            if (!Utils.currentCategoryKey.isEmpty()) {
                catId = Utils.currentCategoryKey.substring(3);

                MetaVO metaVO = AppDatabase.getInstance().getMetaVO();
                boolean isGetCategory = true;
                for (int i = 0; i < metaVO.getActionarray().size(); i++) {
                    if (AppSession.getInstance().getMetaVO().getActionarray().get((i)).getCategoryId().equals(catId)) {
                        categoryVO = metaVO.getActionarray().get((i));
                        isGetCategory = false;
                        break;
                    }

                }

                //look for the category inside folder views
                if (isGetCategory) {
                    for (int i = 0; i < metaVO.getActionarray().size(); i++) {
                        CategoryVO parentnewsVO = metaVO.getActionarray().get((i));
                        if (parentnewsVO.getDescription().equalsIgnoreCase("folderview")) {
                            CategoryVO parentVO = metaVO.getActionarray().get((i));
                            for (int j = 0; j < parentVO.getActionarray().size(); j++) {
                                if (parentVO.getActionarray().get((j)).getCategoryId().equals(catId)) {
                                    categoryVO = AppSession.getInstance().getMetaVO().getActionarray().get((i));
                                    break;
                                }
                            }

                        }
                    }
                }
            }
        }
    }

}
