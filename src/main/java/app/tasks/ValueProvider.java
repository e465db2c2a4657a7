package app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cysaro.dronalite.Utils.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;

/**
 * Community requests of the web app (DronaHQ setUserComment, setUserBookmark, setUserLike,
 * getAllUserCommentList, getAllUserLikeList, getAllUserBookmarks). func is the request type;
 * args: addComment [cid, text], setBookmark [cid, status], setLike [cid, status],
 * getComments/getLikes [cid], getMyBookmark [bookmark_count, bookmark_id]. The reply JSON goes
 * to the callback.
 */
public class ValueProvider extends AsyncTask<Void, Void, String> {

    public final String func;
    public final JSONArray args;
    public final Context context;
    public final CallbackContext callbackContext;

    public ValueProvider(String func, JSONArray args, Context context, CallbackContext callbackContext) {
        this.func = func;
        this.args = args;
        this.context = context;
        this.callbackContext = callbackContext;
    }

    @Override
    public String doInBackground(Void... params) {
        try {
            String deviceId = AppSession.getInstance().getDeviceId(context);
            JSONObject data = new JSONObject();
            data.put("uid", AppDatabase.getInstance().getUserId(deviceId));
            data.put("channel_id", AppDatabase.getInstance().getChannelId(deviceId, context));
            String endpoint = "Community.aspx";
            if ("getMyBookmark".equals(func)) {
                endpoint = "contentaction.aspx";
                data.put("bookmark_count", args.optString(0, "10"));
                data.put("bookmark_id", args.optString(1, "0"));
            } else {
                data.put("cid", args.optString(0));
                if ("addComment".equals(func)) {
                    data.put("user_comment", args.optString(1));
                } else if ("setBookmark".equals(func)) {
                    data.put("bookmark_status", args.optString(1));
                } else if ("setLike".equals(func)) {
                    data.put("like_status", args.optString(1));
                }
            }
            JSONObject request = new JSONObject();
            request.put("type", func);
            request.put("data", data);
            return new ApiClient(context).postRequest(request.toString(), endpoint, 276);
        } catch (Exception e) {
            Utils.logException(e, "doInBackground " + func, "ValueProvider");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        try {
            callbackContext.success(new JSONObject(result));
        } catch (Exception e) {
            callbackContext.error(result == null ? "error" : result);
        }
    }
}
