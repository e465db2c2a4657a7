/*
 * Shows the pending-approval count in a home-screen widget, in a state picked by an int: 0 shows
 * the count, 1 shows a single item, 2 shows the login view and any other value shows the error
 * view. onUpdate and the custom ACTION_BROADCAST_WIDGET broadcast pick the login state when there
 * is no valid token and channel id. They pick the error state when Utils.isSeamlessDataAllowed is
 * false, and otherwise call fetchStatusAndUpdate, which posts to the approvals endpoint and maps
 * the reply to a state. updateWidgetForState builds fresh views per widget, stamps the time and
 * binds the refresh and open-app clicks. onUpdate also enqueues the shared WidgetWorker job.
 */
package com.cysaro.dronalite.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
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
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import androidx.core.app.TaskStackBuilder;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import com.android.volley.Response;
import app.notification.AppSession;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */



public class WidgetStatusApp extends AppWidgetProvider {

    /**
     * Set at the start of onUpdate and onReceive, and read only within that same call to choose
     * between the login state, the error state and a network request.
     */
    public String authToken;
    public String channelId;
    public String userKey;
    public String requestTag = "widget_request";
    public String pendingApprovalsUrl = "https://workflow.platform.example/homescreen/pendingapprovals";
    /**
     * Error label used when the reply cannot be parsed or the request fails.
     */
    public String errorMessage = "Something went wrong!, Trying to reload the widget";

    /**
     * Returns "" instead of throwing when the session's meta or user chain fails; the exception is
     * logged through Utils.logException.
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
     * Uses the same work name and KEEP policy as WidgetMicroApps. Whichever provider enqueues
     * first keeps the single job, and the other call leaves it unchanged; both build the same
     * WidgetWorker request.
     */
    public static void schedulePeriodicWork(Context context, String uniqueWorkName) {
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(WidgetWorker.class,
                16, TimeUnit.MINUTES
        ).build();

        WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(uniqueWorkName,
                        ExistingPeriodicWorkPolicy.KEEP,
                        periodicWorkRequest);
    }

    /**
     * Applies one state and the same count and label to every id in the array.
     */
    public void showWidgetsForStatus(int resCheckValue, Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, String count, String label, String time) {
        for (int appWidgetId : appWidgetIds) {
            updateWidgetForState(resCheckValue, context, appWidgetManager, appWidgetId, count, label, time);
        }
    }

    /**
     * When isNotificationPage is true, the intent carries the routing extras (redirectTo
     * "openStatusApp", cid "0") and CLEAR_TOP, SINGLE_TOP and NEW_TASK. When it is false, the
     * intent opens cls with no extras or flags of its own.
     */
    public void bindClickIntent(Context context, RemoteViews mainViews, AppWidgetManager appWidgetManager,
                         int appWidgetId, Class<?> cls, boolean isNotificationPage) {
        Intent intent = new Intent(context, cls);
        if (isNotificationPage) {
            intent.putExtra("notificationPage", true);
            intent.putExtra("hidden_payload", "payload");
            intent.putExtra("cid", "0");
            intent.putExtra("redirectTo", "openStatusApp");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(cls);
        taskStackBuilder.addNextIntent(intent);
        // Extras take no part in PendingIntent matching. The value from
        // Utils.getUniqueRequestCode() is the only per-call part of the match that keeps
        // FLAG_UPDATE_CURRENT off other widgets' intents.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(Utils.getUniqueRequestCode(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        mainViews.setOnClickPendingIntent(R.id.ll_main, pendingIntent);
        // Pushes everything built so far, including the time stamp and the refresh target set
        // before this call.
        appWidgetManager.updateAppWidget(appWidgetId, mainViews);
    }

    /**
     * Binds the refresh icon to an ACTION_BROADCAST_WIDGET broadcast with from=refresh. Request
     * code 0 and an identical intent make one PendingIntent shared by all widgets, and onReceive
     * finds every id itself.
     */
    public void bindRefreshClick(Context context, RemoteViews mainViews, AppWidgetManager appWidgetManager,
                          int appWidgetId) {
        Intent intent = new Intent(context, WidgetStatusApp.class);
        intent.setAction("ACTION_BROADCAST_WIDGET");
        intent.putExtra("from", "refresh");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mainViews.setOnClickPendingIntent(R.id.ic_refresh, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, mainViews);
    }

    /**
     * On success this parses pending_count and the first approval. A JSONException, a
     * non-numeric pending_count or a network error instead puts every widget into the error
     * state with count NA.
     */
    public final void fetchStatusAndUpdate(Context context,
                                      AppWidgetManager appWidgetManager,
                                      int[] appWidgetIds) {

        // Create a new request (method 1 = POST)
        StringRequest stringRequest = new StringRequest(1, pendingApprovalsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Log.d(VolleyLog.TAG, response);
                    JSONObject jsonObject = new JSONObject(response);
                    // optString gives "" for a missing key. Integer.parseInt below rejects "" with
                    // a NumberFormatException, which leads to the error state with "NA".
                    String statusMessage = jsonObject.optString("pending_count");
                    JSONArray jsonArray = jsonObject.optJSONArray("approval_data");
                    String desc = "";
                    String timeStamp = "";

                    // Only the first approval is read: its workflow_description becomes the label
                    // and common_keywords.INPUTAT the time. Both stay "" when the array is absent
                    // or empty.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        JSONObject workflow = jsonArray.optJSONObject(0);
                        desc = workflow.optString("workflow_description");
                        JSONObject commonKeywords = workflow.optJSONObject("common_keywords");

                        if (commonKeywords != null) {
                            timeStamp = commonKeywords.optString("INPUTAT");
                        }
                    }

                    int resCheckValue = 0;

                    // Maps the count to a state. "5" gives 0, a count view showing 5. "0" gives 0,
                    // showing 0. "1" gives 1, the single-item view with the description. "-2"
                    // gives 3, the error view with count "-2" and the description as its label.
                    if (Integer.parseInt(statusMessage) != 0 && Integer.parseInt(statusMessage) <= 1) {
                        resCheckValue = Integer.parseInt(statusMessage) == 1 ? 1 : 3;
                    }

                    showWidgetsForStatus(resCheckValue, context, appWidgetManager,
                            appWidgetIds, statusMessage, desc, timeStamp);

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Error!" + e.toString(), Toast.LENGTH_SHORT).show();
                    // Update widgets to error state
                    showWidgetsForStatus(3, context, appWidgetManager,
                            appWidgetIds, "NA", errorMessage, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(VolleyLog.TAG, "Error: " + error.getMessage());
                // Update widgets to error state
                showWidgetsForStatus(3, context, appWidgetManager,
                        appWidgetIds, "NA", errorMessage, "");
            }
        }) {

            /**
             * Supplies the POST parameters of the request.
             */
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                // Volley calls getParams when it builds the POST body, so the channel id and email
                // are read at send time.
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
     * Formats the device's local time with the default locale, for example "Last updated : 3:07
     * PM" (12-hour, no leading zero). No date is shown, so an update from an earlier day looks the
     * same.
     */
    public void setLastUpdatedText(RemoteViews mainViews) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");
        String currentDate = sdf.format(cal.getTime());
        mainViews.setTextViewText(R.id.tv_last_updated, "Last updated : " + currentDate);
    }

    /**
     * Each branch starts from a new RemoteViews, so nothing from an earlier state carries over.
     * States 0 and error share widget_status_app and differ only in the ll_error visibility and
     * the error label. Any value other than 0, 1 or 2 takes the error branch.
     */
    public final void updateWidgetForState(int resCheckValue, Context context, AppWidgetManager appWidgetManager,
                                      int appWidgetId, String count, String label, String time) {
        if (resCheckValue == 0) {
            // Construct the RemoteViews object for pending state
            RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_status_app);
            mainViews.setViewVisibility(R.id.ll_error, View.GONE);
            mainViews.setTextViewText(R.id.tv_count, count);
            // Set last updated time
            setLastUpdatedText(mainViews);

            // Attach the refresh and open-app click actions
            bindRefreshClick(context, mainViews, appWidgetManager, appWidgetId);
            // Refresh is bound first and the open-app click second; both calls push, and the final
            // push carries both targets.
            bindClickIntent(context, mainViews, appWidgetManager, appWidgetId, SplashScreenActivityNew.class, true);
        } else if (resCheckValue == 1) {
            // Construct the RemoteViews object for the single item state
            RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_single_item);
            mainViews.setTextViewText(R.id.tv_label, label);
            // Set last updated time
            setLastUpdatedText(mainViews);

            bindRefreshClick(context, mainViews, appWidgetManager, appWidgetId);
            bindClickIntent(context, mainViews, appWidgetManager, appWidgetId, SplashScreenActivityNew.class, true);
        } else if (resCheckValue == 2) {
            // Construct the RemoteViews object for login state
            RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_login);
            // Set last updated time
            setLastUpdatedText(mainViews);

            // Attach the refresh and open-app click actions
            bindRefreshClick(context, mainViews, appWidgetManager, appWidgetId);
            // In the login state the app opens without the notification routing extras.
            bindClickIntent(context, mainViews, appWidgetManager, appWidgetId, SplashScreenActivityNew.class, false);
        } else {
            // Construct the RemoteViews object for error state
            RemoteViews mainViews = new RemoteViews(context.getPackageName(), R.layout.widget_status_app);
            mainViews.setTextViewText(R.id.tv_count, count);
            mainViews.setTextViewText(R.id.tv_error_label, label);
            mainViews.setViewVisibility(R.id.ll_error, View.VISIBLE);
            // Set last updated time
            setLastUpdatedText(mainViews);

            // Attach the refresh and open-app click actions
            bindRefreshClick(context, mainViews, appWidgetManager, appWidgetId);
            bindClickIntent(context, mainViews, appWidgetManager, appWidgetId, SplashScreenActivityNew.class, true);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive routes the standard widget broadcasts to onUpdate and the other
        // callbacks; only the custom action is handled below.
        super.onReceive(context, intent);

        if ("ACTION_BROADCAST_WIDGET".equals(intent.getAction())) {

            if (intent.hasExtra("from") &&
                    (intent.getExtras().getString("from").equalsIgnoreCase("refresh"))) {
                Toast.makeText(context, "Refreshing, Please wait", Toast.LENGTH_SHORT).show();
            }

            // Get the widget IDs and manager
            ComponentName widgetComponent = new ComponentName(context, WidgetStatusApp.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetComponent);

            userKey = AppSession.getInstance().getDeviceId(context);
            authToken = AppDatabase.getInstance().getAccessToken(userKey);
            channelId = AppDatabase.getInstance().getChannelId(userKey, context);

            // The check passes only for a non-empty token and a non-null channel id; a token of ""
            // fails.
            boolean isValidTokens = authToken != null && authToken.length() > 0 && channelId != null;

            if (!isValidTokens) {
                for (int appWidgetId : appWidgetIds) {
                    // Without a valid login, every widget shows the login layout and no request is
                    // sent.
                    updateWidgetForState(2, context, appWidgetManager, appWidgetId, "0", "Not logged in", "");
                }
            } else {
                if (!Utils.isSeamlessDataAllowed(context)) {
                    for (int appWidgetId : appWidgetIds) {
                        // When Utils.isSeamlessDataAllowed returns false, the error layout shows
                        // count 0 and the no-internet message, also without a request.
                        updateWidgetForState(3, context, appWidgetManager, appWidgetId, "0", "No working internet, Please try again with active internet connection", "");
                    }
                } else {
                    fetchStatusAndUpdate(context,
                            appWidgetManager,
                            appWidgetIds);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        userKey = AppSession.getInstance().getDeviceId(context);
        authToken = AppDatabase.getInstance().getAccessToken(userKey);
        channelId = AppDatabase.getInstance().getChannelId(userKey, context);

        // Same check as onReceive, applied to the ids the system passes in.
        boolean isValidTokens = authToken != null && authToken.length() > 0 && channelId != null;

        if (!isValidTokens) {
            for (int appWidgetId : appWidgetIds) {
                updateWidgetForState(2, context, appWidgetManager, appWidgetId, "0", "Not logged in", "");
            }
        } else {
            if (!Utils.isSeamlessDataAllowed(context)) {
                for (int appWidgetId : appWidgetIds) {
                    updateWidgetForState(3, context, appWidgetManager, appWidgetId, "0", "No working internet, Please try again with active internet connection", "");
                }
            } else {
                fetchStatusAndUpdate(context,
                        appWidgetManager,
                        appWidgetIds);
            }
        }

        // Schedule periodic work
        String uniqueWorkName = "status_app_widget_work";
        // Requested on every onUpdate whichever state was drawn; the shared name and KEEP policy
        // leave an existing job in place.
        schedulePeriodicWork(context, uniqueWorkName);
    }
}
