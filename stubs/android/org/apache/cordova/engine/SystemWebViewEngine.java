// Stand-in for org.apache.cordova.engine.SystemWebViewEngine of the customised Apache Cordova host
// (no registry serves it): the engine on android.webkit.WebView. It reports page events to the
// CordovaPageHandler, gives the page a JavaScript bridge (window._cordovaNative.exec) to the plugin
// route, and installs a small "cordova" object in every page (BRIDGE_JS): injected when a page
// finishes loading and also served for any request of ".../cordova.js".
package org.apache.cordova.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.CordovaPageHandler;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class SystemWebViewEngine implements CordovaWebViewEngine {
    /**
     * The page side of the bridge:
     * cordova.exec(success, fail, service, action, args) calls a plugin (args: an array);
     * cordova.callbackFromNative(id, ok, message) delivers a plugin result;
     * cordova.fireDocumentEvent(type, data) dispatches a document event (data: an object whose
     * fields are copied onto the event, or any other value as event.data);
     * "deviceready" is fired once the bridge is in place.
     */
    public static final String BRIDGE_JS = "(function(){"
            + "if(window.cordova&&window.cordova._nativeBridge)return;"
            + "var c=window.cordova=window.cordova||{},cbs={},seq=0;"
            + "c._nativeBridge=true;"
            + "c.exec=function(ok,fail,service,action,args){"
            + "var id=service+(++seq);"
            + "if(ok||fail)cbs[id]={ok:ok,fail:fail};"
            + "window._cordovaNative.exec(service,action,id,JSON.stringify(args||[]));};"
            + "c.callbackFromNative=function(id,success,message){"
            + "var cb=cbs[id];delete cbs[id];"
            + "var f=cb&&(success?cb.ok:cb.fail);if(f)f(message);};"
            + "c.fireDocumentEvent=function(type,data){"
            + "var e=document.createEvent('Events');e.initEvent(type,false,false);"
            + "if(data&&typeof data==='object'){for(var k in data)e[k]=data[k];}"
            + "else if(data!==undefined){e.data=data;}"
            + "document.dispatchEvent(e);};"
            + "var ready=function(){c.fireDocumentEvent('deviceready');};"
            + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',ready);"
            + "else setTimeout(ready,0);"
            + "})();";

    private final WebView webView;

    public SystemWebViewEngine(Context context, CordovaPreferences preferences) {
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Micro apps are unzipped pages under file:// that call the backend.
        settings.setAllowFileAccess(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        String append = preferences.getString("AppendUserAgent", null);
        if (append != null) {
            settings.setUserAgentString(settings.getUserAgentString() + " " + append);
        }
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void init(final CordovaWebView parentWebView, final CordovaPageHandler pageHandler) {
        webView.addJavascriptInterface(new NativeBridge(parentWebView), "_cordovaNative");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (pageHandler != null) {
                    pageHandler.onPageLoadStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(BRIDGE_JS, null);
                if (pageHandler != null) {
                    pageHandler.onPageLoadFinished(url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (pageHandler != null) {
                    pageHandler.onPageLoadError(failingUrl, errorCode);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = request.getUrl().getPath();
                if (path != null && path.endsWith("/cordova.js")) {
                    return new WebResourceResponse("application/javascript", "UTF-8",
                            new ByteArrayInputStream(BRIDGE_JS.getBytes(StandardCharsets.UTF_8)));
                }
                return null;
            }
        });
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void evaluateJavascript(String js) {
        webView.evaluateJavascript(js, null);
    }

    @Override
    public boolean canGoBack() {
        return webView.canGoBack();
    }

    @Override
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    @Override
    public boolean canGoForward() {
        return webView.canGoForward();
    }

    @Override
    public void goForward() {
        webView.goForward();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    @Override
    public void clearHistory() {
        webView.clearHistory();
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            webView.onResume();
        } else {
            webView.onPause();
        }
    }

    @Override
    public void setTimersPaused(boolean paused) {
        if (paused) {
            webView.pauseTimers();
        } else {
            webView.resumeTimers();
        }
    }

    @Override
    public void destroy() {
        webView.destroy();
    }

    /** window._cordovaNative in the page. */
    static class NativeBridge {
        private final CordovaWebView parentWebView;

        NativeBridge(CordovaWebView parentWebView) {
            this.parentWebView = parentWebView;
        }

        @JavascriptInterface
        public void exec(String service, String action, String callbackId, String argsJson) {
            parentWebView.getPluginManager().exec(service, action, callbackId, argsJson);
        }
    }
}
