/*
 * Draws a home-screen widget with up to three shortcut slots. Each slot is filled from a JSON
 * object stored under a preference key from micro_app_obj_pref_1 to micro_app_obj_pref_3. onUpdate
 * and the custom ACTION_BROADCAST_WIDGET broadcast both read the stored access token and channel
 * id. When both are valid and Utils.isSeamlessDataAllowed permits it, a POST is sent first and
 * both of its listeners end in updateWidgets; otherwise the widgets are redrawn from preferences
 * at once. updateSingleWidget builds one RemoteViews per widget, and each bind method attaches a
 * click target and pushes the views built so far. onUpdate also enqueues the periodic WidgetWorker
 * job.
 */
package com.cysaro.dronalite.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.work.ExistingPeriodicWorkPolicy;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.cysaro.dronalite.vo.CategoryVOForMicroAppWidget;
import com.cysaro.ijp.R;
import com.google.gson.Gson;

import app.data.AppDatabase;
import androidx.core.app.TaskStackBuilder;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import dhq__.preferences.PreferenceStore;
import com.android.volley.Response;
import app.notification.AppSession;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of App Widget functionality.
 */



public class WidgetMicroApps extends AppWidgetProvider {

    /**
     * Set at the start of onUpdate and onReceive from AppSession and AppDatabase, and read only
     * within that same call to decide whether a network request is made.
     */
    public String authToken;
    public String channelId;
    public String userKey;
    /**
     * Every request this widget adds to ApplicationController's queue carries this one Volley tag.
     */
    public String requestTag = "widget_request";
    /**
     * Endpoint for the POST in fetchAndUpdateWidgets; WidgetStatusApp posts to the same endpoint.
     */
    public String pendingApprovalsUrl = "https://workflow.platform.example/homescreen/pendingapprovals";

    /**
     * Reads the email through the session's meta and user objects. If any step of that chain
     * throws, the exception is logged through Utils.logException and the empty string is returned,
     * so a missing session gives "" rather than an exception in getParams.
     */
    public static String getUserEmail(Context context) {
        String userKey = AppSession.getInstance().getDeviceId(context);
        String email = "";
        try {
            email = AppSession.getInstance().getMetaVO().getUserVO().getEmailID();
            AppDatabase.getInstance().getChannelId(userKey, context);
        } catch (Exception e) {
            Utils.logException(e, "getUserEmail", "Some Error Occured while fetching email id");
        }
        return email;
    }

    /**
     * Success path of fetchAndUpdateWidgets. It redraws each given widget through updateWidgets,
     * the same routine the error listener calls, so both outcomes end with the stored slots on
     * screen.
     */
    private void updateWidgetsAfterFetch(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String response) {
        // Once the response is received, update the widget
        updateWidgets(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Both widget providers call this with the name "status_app_widget_work". Under KEEP, a
     * request already enqueued under that name stays as it is, so later calls neither add a second
     * job nor restart the schedule. WorkManager raises intervals below its 15-minute minimum, so
     * 16 minutes is used as given.
     */
    public static void schedulePeriodicWork(Context context, String uniqueWorkName) {
        // Create a PeriodicWorkRequest for the worker
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(WidgetWorker.class,
                16, TimeUnit.MINUTES // Interval between executions
        ).build();

        // Enqueue the periodic work request
        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(uniqueWorkName, // Give a unique name to this work request
                        ExistingPeriodicWorkPolicy.KEEP, // Keep any existing work with the same name
                        periodicWorkRequest);
    }

    /**
     * Decodes with Base64.DEFAULT, which accepts line breaks in the input. Malformed Base64 makes
     * Base64.decode throw IllegalArgumentException, which propagates to updateSingleWidget. Bytes
     * that are not a supported image format make BitmapFactory return null.
     */
    public final Bitmap decodeBase64Image(String encodedImage) {
        byte[] imageBytes = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    /**
     * Redraws each id in order; an empty array leaves every widget untouched.
     */
    public void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateSingleWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Makes slot 1 open cls with action "shortcut_open_microapp", the slot's id as
     * "shortcut_app_id" and "shortcut_click" set to true. TaskStackBuilder adds the parent
     * activities declared for cls, so Back from the opened activity passes through them.
     */
    public void bindMicroApp1(Context context, RemoteViews mainViews, AppWidgetManager appWidgetManager,
                       int appWidgetId, Class<?> cls, String appId) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("shortcut_open_microapp");
        intent.putExtra("shortcut_app_id", appId);
        intent.putExtra("shortcut_click", true);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(cls);
        taskStackBuilder.addNextIntent(intent);
        // PendingIntents are matched on request code, action and component, never on extras. All
        // three slots share the same action and component, so the value from
        // Utils.getUniqueRequestCode() is the only part that can tell them apart. If they ever
        // share one code, FLAG_UPDATE_CURRENT rewrites every slot to the last app id.
        // FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(Utils.getUniqueRequestCode(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mainViews.setOnClickPendingIntent(R.id.ll_micro_app_1, pendingIntent);
        // Pushes the whole accumulated RemoteViews, so this update also carries every text, image,
        // visibility change and click target set earlier in the same updateSingleWidget pass.
        appWidgetManager.updateAppWidget(appWidgetId, mainViews);
    }


    /**
     * Same as bindMicroApp1, but bound to R.id.ll_micro_app_2. Its request code must differ from
     * the other slots' codes, for the reason given in bindMicroApp1.
     */
    public void bindMicroApp2(Context context, RemoteViews mainViews, AppWidgetManager appWidgetManager,
                       int appWidgetId, Class<?> cls, String appId) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("shortcut_open_microapp");
        intent.putExtra("shortcut_app_id", appId);
        intent.putExtra("shortcut_click", true);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(cls);
        taskStackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(Utils.getUniqueRequestCode(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mainViews.setOnClickPendingIntent(R.id.ll_micro_app_2, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, mainViews);
    }

    /**
     * Same as bindMicroApp1, but bound to R.id.ll_micro_app_3, with the same need for a request
     * code the other slots do not use.
     */
    public void bindMicroApp3(Context context, RemoteViews mainViews, AppWidgetManager appWidgetManager,
                       int appWidgetId, Class<?> cls, String appId) {
        Intent intent = new Intent(context, cls);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("shortcut_open_microapp");
        intent.putExtra("shortcut_app_id", appId);
        intent.putExtra("shortcut_click", true);

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(cls);
        taskStackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(Utils.getUniqueRequestCode(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mainViews.setOnClickPendingIntent(R.id.ll_micro_app_3, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, mainViews);
    }

    /**
     * Makes a tap on R.id.rl_main send ACTION_BROADCAST_WIDGET with from=refresh back to this
     * provider, and onReceive turns that into a toast and a full refresh. The fixed request code 0
     * and an identical intent on every call mean all widgets share one PendingIntent. The
     * broadcast carries no widget id because onReceive looks up every id itself.
     */
    public void bindRefreshClick(Context context, RemoteViews mainViews, AppWidgetManager appWidgetManager,
                          int appWidgetId) {
        Intent intent = new Intent(context, WidgetMicroApps.class);
        intent.setAction("ACTION_BROADCAST_WIDGET");
        intent.putExtra("from", "refresh");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mainViews.setOnClickPendingIntent(R.id.rl_main, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, mainViews);
    }

    /**
     * Posts channel_id and user_email and returns at once. The widgets keep their current views
     * until one of the listeners runs, and both listeners end by redrawing from preferences.
     */
    public final void fetchAndUpdateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Create a new request (method 1 = POST)
        StringRequest stringRequest = new StringRequest(1, pendingApprovalsUrl,
                response -> {
                    // Handle successful response here and update the widget UI
                    updateWidgetsAfterFetch(context, appWidgetManager, appWidgetIds, response);
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handle error
                        VolleyLog.d(VolleyLog.TAG, "Error: " + error.getMessage());
                        // Update widgets with the stored micro apps
                        updateWidgets(context, appWidgetManager, appWidgetIds);
                    }
                }) {

            /**
             * Supplies the POST parameters of the request.
             */
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the request body, so the channel id and
                // email are read when the request is sent, not when it is created.
                Map<String, String> params = new HashMap<>();
                String user_prefix_id = AppSession.getInstance().getDeviceId(context);
                user_prefix_id = AppDatabase.getInstance().getChannelId(user_prefix_id, context);
                params.put("channel_id", user_prefix_id);
                params.put("user_email", getUserEmail(context));
                return params;
            }
        };

        // Add the request to the RequestQueue
        ApplicationController.getInstance().addToRequestQueue(stringRequest, requestTag);
    }

    /**
     * Shows the placeholder when none of the three preference keys holds a value; otherwise it
     * shows the app area and fills each slot whose key is set. For example, with only slots 1 and
     * 3 stored, slot 2 gets no text, icon or click and stays as the layout defines it. Each slot
     * parses its own JSON with a new Gson.
     */
    public final void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_micro_apps);

        if (PreferenceStore.getString("micro_app_obj_pref_1", null) == null && PreferenceStore.getString("micro_app_obj_pref_2", null) == null &&
                PreferenceStore.getString("micro_app_obj_pref_3", null) == null) {
            mainViews.setViewVisibility(R.id.ll_no_recent_apps, View.VISIBLE);
            mainViews.setViewVisibility(R.id.rl_main_apps, View.GONE);
            // The only push on this branch; the placeholder gets no refresh or open-app click
            // targets.
            appWidgetManager.updateAppWidget(appWidgetId, mainViews);
        } else {
            mainViews.setViewVisibility(R.id.ll_no_recent_apps, View.GONE);
            // These visibility changes reach the screen only through the updateAppWidget calls
            // inside the bind methods below. This branch is taken only after at least one key read
            // non-null, so at least one of those pushes runs.
            mainViews.setViewVisibility(R.id.rl_main_apps, View.VISIBLE);

            if (PreferenceStore.getString("micro_app_obj_pref_1", null) != null) {
                Gson gson = new Gson();
                CategoryVOForMicroAppWidget microApp = gson.fromJson(PreferenceStore.getString("micro_app_obj_pref_1", null),
                        CategoryVOForMicroAppWidget.class);

                // Falls back to an empty id when the stored object has none, so the slot is still
                // bound, with "" as "shortcut_app_id".
                String categoryID = "";

                if (!TextUtils.isEmpty(microApp.getCategoryId()))
                    categoryID = microApp.getCategoryId();

                if (!TextUtils.isEmpty(microApp.getCategoryName()))
                    mainViews.setTextViewText(R.id.tv_micro_app_1, microApp.getCategoryName());

                if (!TextUtils.isEmpty(microApp.getCategoryIcon()))
                    mainViews.setImageViewBitmap(R.id.iv_micro_app_1, decodeBase64Image(microApp.getCategoryIcon()));

                // Attach the refresh and open-app click actions
                bindRefreshClick(context, mainViews, appWidgetManager, appWidgetId);

                // Pushes views that carry slot 1's text, icon and both click targets. Later slots
                // add theirs to the same RemoteViews and push again.
                bindMicroApp1(context, mainViews, appWidgetManager, appWidgetId, SplashScreenActivityNew.class, categoryID);
            }

            if (PreferenceStore.getString("micro_app_obj_pref_2", null) != null) {
                Gson gson = new Gson();
                CategoryVOForMicroAppWidget microApp = gson.fromJson(PreferenceStore.getString("micro_app_obj_pref_2", null),
                        CategoryVOForMicroAppWidget.class);

                String categoryID = "";

                if (!TextUtils.isEmpty(microApp.getCategoryId()))
                    categoryID = microApp.getCategoryId();

                if (!TextUtils.isEmpty(microApp.getCategoryName()))
                    mainViews.setTextViewText(R.id.tv_micro_app_2, microApp.getCategoryName());

                if (!TextUtils.isEmpty(microApp.getCategoryIcon()))
                    mainViews.setImageViewBitmap(R.id.iv_micro_app_2, decodeBase64Image(microApp.getCategoryIcon()));

                // Attach the refresh and open-app click actions
                bindRefreshClick(context, mainViews, appWidgetManager, appWidgetId);
                // Binding refresh once per slot repeats the same shared PendingIntent on
                // R.id.rl_main, so the second and third calls change nothing.
                bindMicroApp2(context, mainViews, appWidgetManager, appWidgetId, SplashScreenActivityNew.class, categoryID);
            }

            if (PreferenceStore.getString("micro_app_obj_pref_3", null) != null) {
                Gson gson = new Gson();
                CategoryVOForMicroAppWidget microApp =
                        gson.fromJson(PreferenceStore.getString("micro_app_obj_pref_3", null),
                                CategoryVOForMicroAppWidget.class);

                String categoryID = "";

                if (!TextUtils.isEmpty(microApp.getCategoryId()))
                    categoryID = microApp.getCategoryId();

                if (!TextUtils.isEmpty(microApp.getCategoryName()))
                    mainViews.setTextViewText(R.id.tv_micro_app_3, microApp.getCategoryName());

                if (!TextUtils.isEmpty(microApp.getCategoryIcon()))
                    mainViews.setImageViewBitmap(R.id.iv_micro_app_3,
                            decodeBase64Image(microApp.getCategoryIcon()));

                // Attach the refresh and open-app click actions
                bindRefreshClick(context, mainViews, appWidgetManager, appWidgetId);
                bindMicroApp3(context, mainViews, appWidgetManager, appWidgetId, SplashScreenActivityNew.class, categoryID);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts, such as update, to onUpdate and
        // the other callbacks; only the custom action is handled below.
        super.onReceive(context, intent);

        if ("ACTION_BROADCAST_WIDGET".equals(intent.getAction())) {

            // The toast appears only for from=refresh; any other sender of this action refreshes
            // without it.
            if (intent.hasExtra("from") &&
                    (intent.getExtras().getString("from").equalsIgnoreCase("refresh"))) {
                Toast.makeText(context, "Refreshing, Please wait", Toast.LENGTH_SHORT).show();
            }

            // Get the widget IDs and manager
            ComponentName widgetComponent = new ComponentName(context, WidgetMicroApps.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // The refresh broadcast carries no widget ids, so every placed instance of this
            // provider is looked up and redrawn.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

            userKey = AppSession.getInstance().getDeviceId(context);
            authToken = AppDatabase.getInstance().getAccessToken(userKey);
            channelId = AppDatabase.getInstance().getChannelId(userKey, context);

            // The check passes only for a non-empty access token and a non-null channel id; an
            // empty channel id still passes. A token of "" fails and skips the network.
            boolean isValidTokens = authToken != null && authToken.length() > 0 && channelId != null;

            // With no valid login, or when Utils.isSeamlessDataAllowed returns false, the widgets
            // are redrawn straight from preferences. Only a valid login with data allowed reaches
            // fetchAndUpdateWidgets.
            if (!isValidTokens) {
                for (int appWidgetId : appWidgetIds) {
                    updateSingleWidget(context, appWidgetManager, appWidgetId);
                }
            } else {
                if (!Utils.isSeamlessDataAllowed(context)) {
                    // Update widgets without fetching data
                    for (int appWidgetId : appWidgetIds) {
                        updateSingleWidget(context, appWidgetManager, appWidgetId);
                    }
                } else {
                    // Fetch the pending count and then update the widgets
                    fetchAndUpdateWidgets(context, appWidgetManager, appWidgetIds);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        userKey = AppSession.getInstance().getDeviceId(context);
        // Same token and channel check as onReceive, applied to the ids the system passes in.
        authToken = AppDatabase.getInstance().getAccessToken(userKey);
        channelId = AppDatabase.getInstance().getChannelId(userKey, context);

        boolean isValidTokens = authToken != null && authToken.length() > 0 && channelId != null;

        if (!isValidTokens) {
            for (int appWidgetId : appWidgetIds) {
                updateSingleWidget(context, appWidgetManager, appWidgetId);
            }
        } else {
            if (!Utils.isSeamlessDataAllowed(context)) {
                // Update widgets without fetching data
                for (int appWidgetId : appWidgetIds) {
                    updateSingleWidget(context, appWidgetManager, appWidgetId);
                }
            } else {
                // Fetch the pending count and then update the widgets
                fetchAndUpdateWidgets(context, appWidgetManager, appWidgetIds);
            }
        }

        // Schedule periodic work
        String uniqueWorkName = "status_app_widget_work";
        // Runs whichever redraw path was taken, so the periodic job is requested on every
        // onUpdate; KEEP makes the repeated requests no-ops while the job exists.
        schedulePeriodicWork(context, uniqueWorkName);
    }
}
