// Stand-in for org.apache.cordova.CordovaWebViewEngine of the customised Apache Cordova host (no
// registry serves it): the browser behind a CordovaWebViewImpl (see engine.SystemWebViewEngine).
package org.apache.cordova;

import android.view.View;

public interface CordovaWebViewEngine {
    View getView();

    /** Hooks page events to the handler and the page's JavaScript bridge to the plugin route. */
    void init(CordovaWebView parentWebView, CordovaPageHandler pageHandler);

    void loadUrl(String url);

    void evaluateJavascript(String js);

    boolean canGoBack();

    boolean goBack();

    boolean canGoForward();

    void goForward();

    void clearCache(boolean includeDiskFiles);

    void clearHistory();

    /** Visible (true) or hidden (false) web view. */
    void setVisible(boolean visible);

    /** Pauses (true) or resumes (false) the page's JavaScript timers. */
    void setTimersPaused(boolean paused);

    void destroy();
}
