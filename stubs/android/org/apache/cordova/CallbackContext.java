// Stand-in for org.apache.cordova.CallbackContext of the customised Apache Cordova host (no
// registry serves it): one plugin call's answer channel. The first result is sent to the page
// (cordova.callbackFromNative) and to the PluginManager's result listener; later ones are dropped.
package org.apache.cordova;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackContext {
    private final String callbackId;
    private final PluginManager pluginManager;
    private boolean finished;

    public CallbackContext(String callbackId, PluginManager pluginManager) {
        this.callbackId = callbackId;
        this.pluginManager = pluginManager;
    }

    public void success() {
        send(true, "null");
    }

    public void success(String message) {
        send(true, message == null ? "null" : JSONObject.quote(message));
    }

    public void success(JSONObject message) {
        send(true, String.valueOf(message));
    }

    public void success(JSONArray message) {
        send(true, String.valueOf(message));
    }

    public void error(int code) {
        send(false, String.valueOf(code));
    }

    public void error(String message) {
        send(false, message == null ? "null" : JSONObject.quote(message));
    }

    public void error(JSONObject message) {
        send(false, String.valueOf(message));
    }

    /** message is JSON text (a quoted string, number, object, array or null). */
    private void send(boolean success, String message) {
        synchronized (this) {
            if (finished) {
                Log.w("CordovaCallback", "Result after the call finished, dropped: " + callbackId + " " + message);
                return;
            }
            finished = true;
        }
        pluginManager.sendResult(callbackId, success, message);
    }
}
