package dhq__.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CMSDetailAudioActivity;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.dronalite.vo.DataVO;

import org.json.JSONObject;

import app.net.ApiClient;
import app.notification.AppSession;

/**
 * Loads the "up next" item of a detail screen (contentaction.aspx content info) and shows it in
 * the screen's suggestion card.
 */
public class UpNextTask extends AsyncTask<Void, Void, String> {

    public final Activity context;
    public final Activity screen;
    public final String upNextCid;

    public UpNextTask(Activity context, Activity screen, String upNextCid) {
        this.context = context;
        this.screen = screen;
        this.upNextCid = upNextCid;
    }

    @Override
    public String doInBackground(Void... params) {
        if (!Utils.isSeamlessDataAllowed(context)) {
            return "offline";
        }
        try {
            return new ApiClient(context).postRequest(Utils.buildContentActionJson(context, upNextCid).toString(),
                    "contentaction.aspx", 9065);
        } catch (Exception e) {
            Utils.logException(e, "doInBackground", "UpNextTask");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        try {
            if (result == null || !result.trim().startsWith("{") || screen.isFinishing()) {
                return;
            }
            JSONObject root = new JSONObject(result);
            JSONObject content = root.optJSONObject("content_json");
            if (content == null) {
                return;
            }
            DataVO data = new ApiClient(context).parseContent(AppSession.getInstance().getDataStore().getMap(),
                    content, content.optString("cid", upNextCid), false, true, false, "", "");
            if (screen instanceof CMSDetailAudioActivity) {
                ((CMSDetailAudioActivity) screen).upNextData = data;
                ((CMSDetailAudioActivity) screen).bindUpNextDetails();
            } else if (screen instanceof VideoScreenActivity) {
                ((VideoScreenActivity) screen).youMightData = data;
                ((VideoScreenActivity) screen).setYouMightContent();
            }
        } catch (Exception e) {
            Utils.logException(e, "onPostExecute", "UpNextTask");
        }
    }
}
