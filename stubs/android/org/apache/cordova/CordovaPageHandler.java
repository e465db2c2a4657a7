// Stand-in for org.apache.cordova.CordovaPageHandler of the customised Apache Cordova host (no
// registry serves it): receives the web view's page events (from its WebViewClient).
package org.apache.cordova;

public interface CordovaPageHandler {
    void onPageLoadStarted(String url);

    void onPageLoadFinished(String url);

    void onPageLoadError(String url, int errorCode);
}
