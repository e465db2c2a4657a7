package dhq__.worklight;

import android.app.Activity;
import android.os.AsyncTask;

import com.cysaro.dronalite.Utils.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

import app.net.ApiClient;

/**
 * Stand-in for the IBM MobileFirst (Worklight) client, whose server cannot be had: an adapter
 * procedure call is posted as JSON {"parameters":[...]} to .../adapters/<adapter>/<procedure>
 * on the backend (through ApiClient.resolveUrl) and the reply answers the plugin's callback.
 */
public class SessionAdapter {

    public static final String ADAPTER_BASE_URL = "https://worklight.service.example/adapters/";
    public final Activity activity;

    /**
     * Creating the adapter is the plugin's initWLClient; it is answered at once.
     */
    public SessionAdapter(Activity activity, CallbackContext initCallback) {
        this.activity = activity;
        initCallback.success();
    }

    /**
     * timeout in milliseconds (0 = the client's default).
     */
    public void invokeProcedure(final String adapter, final String procedure, final Object[] parameters,
                                final int timeout, final CallbackContext callbackContext) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray params = new JSONArray();
                    for (Object parameter : parameters) {
                        params.put(parameter);
                    }
                    JSONObject body = new JSONObject();
                    body.put("parameters", params);
                    ApiClient client = new ApiClient(activity);
                    if (timeout > 0) {
                        client.timeout = timeout;
                    }
                    String reply = client.postRequest(body.toString(), ADAPTER_BASE_URL + adapter + "/" + procedure, 9093);
                    if (reply.trim().startsWith("{")) {
                        callbackContext.success(new JSONObject(reply));
                    } else {
                        callbackContext.error(reply);
                    }
                } catch (Exception e) {
                    Utils.logException(e, "invokeProcedure", "SessionAdapter");
                    callbackContext.error(0);
                }
            }
        });
    }
}
