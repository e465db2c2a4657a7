package dhq__.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.DataVO;

import java.util.Date;

import app.data.AppDatabase;
import app.notification.AppSession;

/**
 * Records whether the open content item is saved for offline use (after a save or a delete).
 */
public class DownloadStateHelper {

    public final Context context;
    public final SharedPreferences cidInfoPrefs;

    public DownloadStateHelper(Context context, SharedPreferences cidInfoPrefs) {
        this.context = context;
        this.cidInfoPrefs = cidInfoPrefs;
    }

    public void saveDownloadState(DataVO data, boolean downloaded) {
        data.setContent_downloaddate(downloaded ? Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") : "");
        AppDatabase.getInstance().updateContent(data.getCid(), data);
        // the open item (cidInfoPref "cid") is the session's current content
        if (data.getCid().equals(cidInfoPrefs.getString("cid", ""))) {
            AppSession.getInstance().setCurrentData(data);
        }
    }
}
