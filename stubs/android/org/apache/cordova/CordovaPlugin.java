// Stand-in for org.apache.cordova.CordovaPlugin of the customised Apache Cordova host (no registry
// serves it): the base class of the app's plugins, with the members the plugins override or use.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaPlugin {
    protected CordovaInterface cordova;
    protected CordovaWebView webView;

    /**
     * Called by the PluginManager once the plugin is created: hands in the host and the web view.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        this.cordova = cordova;
        this.webView = webView;
        pluginInitialize();
    }

    /** Override for set-up that needs cordova/webView. */
    protected void pluginInitialize() {
    }

    /**
     * Runs an action called from JavaScript. Returns false when the action is unknown; the answer
     * goes through the CallbackContext.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }

    public void onDestroy() {
    }

    /**
     * The hosts hand permission results to this method; by default it passes them on to
     * onRequestPermissionsResult, so a plugin may handle them under either name.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
    }
}
