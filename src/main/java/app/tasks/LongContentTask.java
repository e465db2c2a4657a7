/*
 * Loads the full content record for the detail screen's current content id and applies it to
 * CMSDetailAudioActivity. doInBackground posts a longContentJson request from buildRequest and
 * returns the reply or "offline". onPostExecute turns offline, timeout and resp replies into
 * notifications or the status bar, and otherwise parses the reply into activity.loadedData. If
 * loadedData has a cid, the content is shown and saved or updated in the database; otherwise the
 * controls are disabled or data is reloaded from the database. loadUpNextContent runs in a finally
 * block, and processLongJsonResponse(key) runs after it.
 */
package app.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CMSDetailAudioActivity;
import com.cysaro.ijp.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.ui.dialog.HeightAnimation;

public class LongContentTask extends AsyncTask<String, String, String> {
    public String uid;
    public String channelId;
    public String key;
    public String result;
    public CMSDetailAudioActivity activity;

    /**
     * key is only passed to processLongJsonResponse at the end; uid and channelId go into the
     * request.
     */
    public LongContentTask(CMSDetailAudioActivity activity,String key,String uid,String channelId) {
        this.activity=activity;
        this.key=key;
        this.uid=uid;
        this.channelId=channelId;

    }

    @Override
    public String doInBackground(String... strings) {
        // The content id comes from the session, not the constructor, so the session's current cid
        // must be set before the task runs.
        String cid = AppSession.getInstance().getCurrentCid();
        String userId=uid;
        String channelId = this.channelId;
        JSONObject requestJSON = buildRequest(channelId,cid,userId);

        try {
            if (Utils.isNetworkAvailable(activity)) {
                ApiClient client = new ApiClient(activity);
                // A new ApiClient is created for each request instead of one held by the activity.
                result = client.postRequest(requestJSON.toString(),"GetCategoryContent.aspx", 276);
            } else {
                result = "offline";
            }
        }
        catch (JSONException e) {
            Utils.reportError(9087, "Error in GetKnowledgeFeedLongJsonAsync CMSDetailAudioActivity_New :GetCategoryContent.aspx" + e.toString(),AppSession.getInstance().getDeviceId(activity),activity,e);
            Utils.logException(e, "", "");
        }

        return result;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    public void onPostExecute(String detail) {

        super.onPostExecute(detail);
        JSONObject contentJson;
        try {

            if (detail != null) {
                // A reply counts as content only when it is no marker and contains no "resp" text;
                // for example {"resp":"2"} goes to the status branch below.
                if (!detail.equalsIgnoreCase("timedout") && !detail.equalsIgnoreCase("offline") && !detail.contains("\"resp\"")) {
                    activity.loadedData=activity.parseDataVo(activity.parseJsonObject(detail));
                } else if (detail.equalsIgnoreCase("timedout")) {
                    // Notifications are skipped when the screen already has content from the cache
                    // or downloads.
                    if (!activity.loadedFromCache && !activity.savedInDownloads) {
                        NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.connection_timeout_exception), 11, 0, false, "");
                    }
                } else if (detail.equalsIgnoreCase("offline")) {

                    if (!activity.loadedFromCache && !activity.savedInDownloads) {
                        NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.no_connectivity), 11, 0, false, "");
                        activity.statusInfo.setText(activity.getResources().getString(R.string.you_are_offline));
                        activity.statusInfo.setVisibility(View.VISIBLE);

                        HeightAnimation animation = new HeightAnimation(activity.statusInfo, 700, 0);
                        animation.setStartHeight(activity.statusInfo.getHeight());
                        activity.statusInfo.startAnimation(animation);
                    }

                } else if (detail.contains("resp")) {
                    try {
                        contentJson = new JSONObject(detail);
                        String response = contentJson.optString("resp");
                        // resp "0" raises a server-error notification, "2" shows
                        // content-not-available in the status bar, and other codes change nothing
                        // here.
                        if (response.equals("0")) {
                            if (!activity.loadedFromCache && !activity.savedInDownloads) {
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.server_exception), 11, 0, false, "");
                            }
                        } else if (response.equals("2")) {
                            activity.statusInfo.setVisibility(View.VISIBLE);
                            activity.statusInfo.setText(activity.getResources().getString(R.string.content_not_available));

                            HeightAnimation animation = new HeightAnimation(activity.statusInfo, 700, 0);
                            animation.setStartHeight(activity.statusInfo.getHeight());
                            activity.statusInfo.startAnimation(animation);
                        }
                    } catch (JSONException e) {
                        Utils.logException(e, "onPostExecute", "GetLongJsonAsync");
                    }

                }
            }

            // For offline, timeout or resp replies loadedData is not reassigned, so this check
            // sees whatever the activity held before.
            if (activity.loadedData.getCid().length() > 0) {
                activity.applyContentData();

                activity.bottomRecommendSection.setClickable(true);

                activity.updateDownloadIconLoadedFromCache();
                ActivityHelper.init(activity);

                // Downloaded items update the downloads record; others are saved on first load or
                // updated when they came from the cache.
                if (!activity.savedInDownloads) {
                    if (AppSession.getInstance().getCurrentContent() != null && !AppSession.getInstance().getCurrentContent().getCid().equals("")) {
                        if (!activity.loadedFromCache) {
                            AppDatabase.getInstance().saveContent(activity.cid, AppSession.getInstance().getCurrentContent());
                        } else {
                            AppDatabase.getInstance().updateContent( AppSession.getInstance().getCurrentContent().getCid(), AppSession.getInstance().getCurrentContent());
                        }
                    }
                } else {
                    AppDatabase.getInstance().updateDownloadedContent(AppSession.getInstance().getCurrentContent().getCid(), AppSession.getInstance().getCurrentContent());
                }
            } else {
                // With no data and no cached or downloaded copy, the playback area and action
                // controls are disabled.
                if (!activity.loadedFromCache && !activity.savedInDownloads) {
                    activity.videoLayout.setVisibility(View.GONE);
                    activity.bottomBarButtonSection.setVisibility(View.GONE);
                    activity.worthItSection.setClickable(false);
                    activity.bookmarkSection.setClickable(false);
                    activity.topbarCommentSection.setClickable(false);
                    activity.insideDownloadSection.setClickable(false);

                    // Gallery content closes the screen when no data is available
                    if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("ig")) {



                        // Finishing is posted through a Handler on the current thread's looper
                        // with a 1000 ms delay.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getActivity(LongContentTask.this).finish();
                            }
                        }, 1000);
                    }

                } else {
                    // With a cached or downloaded copy, the screen reloads from the database
                    // instead.
                    activity.loadDataFromDb();
                }
            }
            if (activity.progressDotsLayout.getVisibility() == View.VISIBLE) {
                activity.progressDotsLayout.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            // Any failure while applying the data falls back to the database copy before the error
            // is reported.
            activity.loadDataFromDb();
            Utils.reportError(9087, "Error in PostExecute GetKnowledgeFeedLongJsonAsync CMSDetailAudioActivity_New :GetCategoryContent.aspx" + e.toString(), AppSession.getInstance().getDeviceId(activity), activity, e);
        } finally {
            activity.loadUpNextContent(activity.loadedData);
        }



        activity.processLongJsonResponse(key);

    }
    /**
     * Lets the delayed Runnable reach the activity held by this task.
     */
    public static CMSDetailAudioActivity getActivity(LongContentTask longContentTask) {
            return longContentTask.activity;
        }
    /**
     * Produces {"type":"longContentJson","data":{"uid","channel_id","cid"}}; a JSONException is
     * logged and the object built so far is returned.
     */
    public JSONObject buildRequest(String channelId,String cid,String uid) {
        JSONObject requestJson = new JSONObject();
        JSONObject contentJson = new JSONObject();
        try {
            requestJson.put("uid", uid);
            requestJson.put("channel_id", channelId);
            requestJson.put("cid", cid);
            contentJson.put("type", "longContentJson");
            contentJson.put("data", requestJson);
        } catch (JSONException e) {
            Utils.logException(e, "", "");
        }
        return contentJson;
    }
}
