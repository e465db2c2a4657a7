// Stand-in for org.apache.cordova.PluginManager of the customised Apache Cordova host (no registry
// serves it): creates the plugins named by config.xml and routes exec(service, action, callbackId,
// args) calls -- from the page's bridge or from a test -- to CordovaPlugin.execute. Results go back
// to the page as cordova.callbackFromNative(id, success, message) and to an optional listener.
package org.apache.cordova;

import android.content.Intent;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {
    private static final String TAG = "PluginManager";

    /** Sees every plugin result: message is its JSON text (quoted string, number, object, array or null). */
    public interface ResultListener {
        void onPluginResult(String callbackId, boolean success, String message);
    }

    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final List<PluginEntry> entries;
    private volatile Map<String, CordovaPlugin> plugins = new LinkedHashMap<>();
    private volatile ResultListener resultListener;

    PluginManager(CordovaWebView webView, CordovaInterface cordova, List<PluginEntry> entries) {
        this.webView = webView;
        this.cordova = cordova;
        this.entries = new ArrayList<>(entries);
    }

    /** Creates (again) one plugin per entry and initializes it with the host and the web view. */
    void init() {
        onDestroy();
        Map<String, CordovaPlugin> created = new LinkedHashMap<>();
        for (PluginEntry entry : entries) {
            try {
                CordovaPlugin plugin = (CordovaPlugin) Class.forName(entry.pluginClass)
                        .getDeclaredConstructor().newInstance();
                plugin.initialize(cordova, webView);
                created.put(entry.service, plugin);
            } catch (Exception e) {
                Log.e(TAG, "Cannot create plugin " + entry.service + " (" + entry.pluginClass + ")", e);
            }
        }
        plugins = created;
    }

    public void setResultListener(ResultListener listener) {
        this.resultListener = listener;
    }

    /**
     * Runs one plugin call as the page does: rawArgs is the JSON array text of the arguments; the
     * answer arrives through the CallbackContext of callbackId.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CallbackContext callbackContext = new CallbackContext(callbackId, this);
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null) {
            callbackContext.error("Class not found: " + service);
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.error("Invalid action: " + action);
            }
        } catch (JSONException e) {
            callbackContext.error("JSON error: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Plugin " + service + "." + action + " failed", e);
            callbackContext.error(e.toString());
        }
    }

    void sendResult(String callbackId, boolean success, String message) {
        ResultListener listener = resultListener;
        if (listener != null) {
            listener.onPluginResult(callbackId, success, message);
        }
        webView.sendJavascript("cordova.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + success + "," + message + ");");
    }

    void onPause(boolean multitasking) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onPause(multitasking);
        }
    }

    void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onResume(multitasking);
        }
    }

    void onNewIntent(Intent intent) {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onNewIntent(intent);
        }
    }

    void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
    }
}
