/*
 * Loads the full data of one content item for a VideoScreenActivity. doInBackground posts the
 * session's current cid, with the channel and user ids given at construction, to
 * GetCategoryContent.aspx. onPostExecute sorts the reply: timeouts, offline results and bodies
 * with a "resp" key only raise notices or a status line, while any other body is parsed into the
 * activity's cachedData. When cachedData has a non-empty cid, the screen is filled and the content
 * is saved to AppDatabase; otherwise the screen is disabled or refilled from the database.
 * loadUpNextContent then runs in a finally block, followed by processLongJsonResponse.
 */
package app.tasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.ijp.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.ui.dialog.HeightAnimation;

public class LongContentTask2 extends AsyncTask<String, String, String> {
    public VideoScreenActivity activity;
    /**
     * Read only once, as the argument to processLongJsonResponse after the result has been
     * handled.
     */
    public String contentTag;
    public String response;
    public String uid;
    public String channelId;

    public LongContentTask2(VideoScreenActivity videoScreenActivity_new, String contentTag, String uid, String channelId) {
        this.activity = videoScreenActivity_new;
        this.contentTag = contentTag;
        this.uid = uid;
        this.channelId = channelId;
    }
    @Override
    public void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * Returns "offline" without a request when there is no network. Otherwise it returns what
     * postRequest returns, which onPostExecute sorts into "timedout", a body with a "resp" key, or
     * content. The urls argument is not read.
     */
    @Override
    public String doInBackground(String... urls) {
        // The cid is taken from the session when the task runs, not when it is constructed.
        String cid = AppSession.getInstance().getCurrentCid();
        JSONObject jsonObject = buildRequestJson(channelId, cid, uid);
        try {
            // The request JSON is already built at this point, even when the device turns out to
            // be offline.
            if(!Utils.isNetworkAvailable(activity))return "offline";
            response = new ApiClient(activity).postRequest(jsonObject.toString(), "GetCategoryContent.aspx", 276);
        } catch (JSONException jsonException) {
            // Only JSONException is caught here. The error is both reported and logged, and
            // response is returned unchanged, which is null on a first run.
            Utils.reportError(9087, "Error in GetKnowledgeFeedLongJsonAsync VideoScreenActivity_New :GetCategoryContent.aspx" + jsonException.toString(), AppSession.getInstance().getDeviceId(activity), activity, jsonException);
            Utils.logException(jsonException,"","");
        }
        return response;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            if (result!=null) {
                // Any body that contains the quoted key "resp" is treated as a status reply and is
                // never parsed as content.
                if (result.equalsIgnoreCase("timedout") || result.equalsIgnoreCase("offline") || result.contains("\"resp\"")) {
                    if (result.equalsIgnoreCase("timedout")) {
                        // Timeout and offline notices appear only on a fresh load, that is, when
                        // the screen was neither filled from cache nor opened from saved
                        // downloads.
                        if (!activity.loadedFromCache && !activity.callFromSavedDownloads)
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.connection_timeout_exception), 11, 0, false, "");
                    } else {
                        if (result.equalsIgnoreCase("offline")){
                            if (!activity.loadedFromCache && !activity.callFromSavedDownloads) {
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.no_connectivity), 11, 0, false, "");

                                // The offline case also shows you_are_offline in statusInfoText,
                                // animated from the view's current height.
                                activity.statusInfoText.setText(activity.getResources().getString(R.string.you_are_offline));
                                activity.statusInfoText.setVisibility(View.VISIBLE);
                                HeightAnimation animation = new HeightAnimation(activity.statusInfoText, 700, 0);
                                animation.setStartHeight(activity.statusInfoText.getHeight());
                                activity.statusInfoText.startAnimation(animation);
                            }
                        }else if (result.contains("resp")){
                            try{
                                JSONObject jsonObject = new JSONObject(result);
                                String respCode = jsonObject.optString("resp");
                                // Code "0" raises a server_exception notice only on a fresh load.
                                // Code "2" shows content_not_available whatever the source of the
                                // screen, and any other code changes nothing.
                                if (respCode.equals("0") && !activity.loadedFromCache && !activity.callFromSavedDownloads) {
                                    NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.server_exception), 11, 0, false, "");
                                } else if(respCode.equals("2")){
                                    activity.statusInfoText.setVisibility(View.VISIBLE);
                                    activity.statusInfoText.setText(activity.getResources().getString(R.string.content_not_available));
                                    HeightAnimation animation = new HeightAnimation(activity.statusInfoText, 700, 0);
                                    animation.setStartHeight(activity.statusInfoText.getHeight());
                                    activity.statusInfoText.startAnimation(animation);
                                }
                            }catch (JSONException jsonException){
                                Utils.logException(jsonException,"onPostExecute","GetLongJsonAsync");
                            }

                        }
                    }
                } else {
                    // This is the only place the class assigns cachedData, so status replies leave
                    // the previous value for the check below.
                    activity.cachedData = activity.parseDataVO(activity.parseJsonObject(result));
                }
            }
            // Any exception from here on, including one from a null cachedData or cid, goes to the
            // catch, which reloads from the database.
            if (activity.cachedData.getCid().length() > 0) {
                activity.applyLoadedData();
                activity.recommendSection.setClickable(true);
                activity.markDownloadComplete();
                ActivityHelper.init(activity);
                // Outside saved downloads, a fresh load saves under activity.currentCid and a
                // cached load updates by the session content's own cid. Both require session
                // content with a non-empty cid. Screens opened from downloads update the
                // downloaded copy without that check.
                if (!activity.callFromSavedDownloads) {
                    if (AppSession.getInstance().getCurrentContent() != null && !AppSession.getInstance().getCurrentContent().getCid().equals("")) {
                        if (!activity.loadedFromCache) {
                            AppDatabase.getInstance().saveContent(activity.currentCid, AppSession.getInstance().getCurrentContent());
                        } else {
                            AppDatabase.getInstance().updateContent(AppSession.getInstance().getCurrentContent().getCid(), AppSession.getInstance().getCurrentContent());
                        }
                    }
                } else {
                    AppDatabase.getInstance().updateDownloadedContent(AppSession.getInstance().getCurrentContent().getCid(),AppSession.getInstance().getCurrentContent());
                }
            } else {
                // With no cid, a fresh load hides the video and bottom bar and turns off clicks on
                // the worth-it, bookmark, comment and download controls. Screens from cache or
                // downloads are refilled by loadDataFromDb instead.
                if (!activity.loadedFromCache && !activity.callFromSavedDownloads) {
                    activity.videoLayout.setVisibility(View.GONE);
                    activity.bottomBarButtonSection.setVisibility(View.GONE);
                    activity.worthItSection.setClickable(false);
                    activity.bookmarkSection.setClickable(false);
                    activity.topbarCommentSection.setClickable(false);
                    activity.downloadImage2.setClickable(false);
                    if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("ig")) {
                        // For type "ig" the activity finishes 1000 ms later. The Handler is
                        // created on the thread running onPostExecute, so finish runs on that
                        // thread.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.finish();
                            }
                        }, 1000);
                    }
                } else {
                    activity.loadDataFromDb();
                }
            }
            // Reached only when nothing above threw.
            if (activity.progressDotsLayout.getVisibility() == View.VISIBLE) {
                activity.progressDotsLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            activity.loadDataFromDb();
            Utils.reportError(9087, "Error in PostExecute GetKnowledgeFeedLongJsonAsync VideoScreenActivity_New :GetCategoryContent.aspx" + e.toString(), AppSession.getInstance().getDeviceId(activity), activity, e);
        } finally {
            // Runs after either the try or the catch, with whatever cachedData then holds, which
            // may come from an earlier load.
            activity.loadUpNextContent(activity.cachedData);
        }
        // Placed after the finally, so it is skipped only when the catch block itself throws.
        activity.processLongJsonResponse(contentTag);
    }

    /**
     * Produces {"type":"longContentJson","data":{"uid":…,"channel_id":…,"cid":…}}. In org.json, a
     * null value removes that key rather than storing null.
     */
    public JSONObject buildRequestJson(String channelId, String cid, String uid) {
        JSONObject request = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("uid", uid);
            data.put("channel_id", channelId);
            data.put("cid", cid);

            request.put("type", "longContentJson");
            request.put("data", data);

        } catch (JSONException jsonExcpt) {
            Utils.logException(jsonExcpt,"","");
        }
        return request;
    }
}
