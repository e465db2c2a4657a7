// Stand-in for org.apache.cordova.CordovaWebView of the customised Apache Cordova host (no registry
// serves it). The fork's init takes a CordovaPageHandler as a fourth argument. getPluginManager()
// gives the plugin route (exec) that the page's bridge uses; tests can drive it the same way.
package org.apache.cordova;

import android.content.Intent;
import android.view.View;

import java.util.List;

public interface CordovaWebView {
    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences,
              CordovaPageHandler pageHandler);

    boolean isInitialized();

    View getView();

    PluginManager getPluginManager();

    /** Loads a page; a "javascript:" URL is evaluated in the current page instead. */
    void loadUrl(String url);

    /** Loads a page; with recreatePlugins the plugins are created anew first. */
    void loadUrlIntoView(String url, boolean recreatePlugins);

    /** Evaluates JavaScript in the current page (from any thread). */
    void sendJavascript(String statement);

    boolean canGoBack();

    boolean backHistory();

    boolean canGoForward();

    void forwardHistory();

    void clearCache(boolean includeDiskFiles);

    void clearHistory();

    void handleStart();

    void handleStop();

    void handlePause(boolean keepRunning);

    void handleResume(boolean keepRunning);

    void handleDestroy();

    void onNewIntent(Intent intent);
}
