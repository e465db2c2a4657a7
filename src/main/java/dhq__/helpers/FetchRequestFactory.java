package dhq__.helpers;

import android.content.Context;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.DataVO;

import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppDatabase;
import app.notification.AppSession;

/**
 * Builds the "content watched" report of an article/embed/pdf item that Utils.startFetchTask
 * posts when the item is closed.
 */
public class FetchRequestFactory {

    public static FetchRequestFactory instance;

    public static synchronized FetchRequestFactory getInstance() {
        if (instance == null) {
            instance = new FetchRequestFactory();
        }
        return instance;
    }

    /**
     * openInApp: 1 when the item was opened in the in-app web view, 0 otherwise; openedAt: the
     * System.currentTimeMillis() when the item was opened.
     */
    public String buildRequest(String cid, DataVO data, int openInApp, Context context, long openedAt) {
        JSONObject request = new JSONObject();
        try {
            String deviceId = AppSession.getInstance().getDeviceId(context);
            JSONObject body = new JSONObject();
            body.put("uid", AppDatabase.getInstance().getUserId(deviceId));
            body.put("channelid", AppDatabase.getInstance().getChannelId(deviceId, context));
            body.put("cid", cid);
            body.put("content_type", data != null ? data.getType() : "");
            body.put("open_in_app", openInApp);
            long spent = openedAt > 0 ? (System.currentTimeMillis() - openedAt) / 1000L : 0L;
            body.put("time_spent", spent + "");
            request.put("type", "contentWatched");
            request.put("data", body);
        } catch (JSONException e) {
            Utils.logException(e, "buildRequest", "FetchRequestFactory");
        }
        return request.toString();
    }
}
