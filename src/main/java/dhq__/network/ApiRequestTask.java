package dhq__.network;

import android.content.Context;
import android.os.AsyncTask;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.CategoryVO;

import org.apache.cordova.CallbackContext;

import app.net.ApiClient;
import app.notification.AppSession;

/**
 * Sends a web-app plugin request (execute(json, url, method); the plugins always use POST) and
 * answers its CallbackContext with the reply. A catalogue change the plugin already applied to
 * the category (rating, favourite) is saved once the server accepted it.
 */
public class ApiRequestTask extends AsyncTask<String, Void, String> {

    public final Context context;
    public final CallbackContext callbackContext;
    public final CategoryVO category;
    public final String func;

    public ApiRequestTask(Context context, CallbackContext callbackContext, CategoryVO category, String func) {
        this.context = context;
        this.callbackContext = callbackContext;
        this.category = category;
        this.func = func;
    }

    @Override
    public String doInBackground(String... params) {
        try {
            return new ApiClient(context).postRequest(params[0], params[1], 9090);
        } catch (Exception e) {
            Utils.logException(e, "doInBackground " + func, "ApiRequestTask");
            return null;
        }
    }

    @Override
    public void onPostExecute(String result) {
        if (result == null || result.equals("offline") || result.equals("timedout")
                || result.equals("wrongsettings") || result.equals("activitydestroyed")) {
            callbackContext.error(result == null ? "error" : result);
            return;
        }
        if (category != null && ("setAppRating".equals(func) || "setAppAsFav".equals(func))) {
            Utils.saveMeta(context, AppSession.getInstance().getMetaVO());
        }
        callbackContext.success(result);
    }
}
