// Stand-in for org.apache.cordova.CordovaWebViewImpl of the customised Apache Cordova host (no
// registry serves it): the web view a host creates from an engine (fork: createEngine takes the
// engine class name, init takes a page handler, plus canGoForward/forwardHistory).
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {
    private final CordovaWebViewEngine engine;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PluginManager pluginManager;

    public CordovaWebViewImpl(CordovaWebViewEngine engine) {
        this.engine = engine;
    }

    /** Creates the engine class named by engineClassName through its (Context, CordovaPreferences) constructor. */
    public static CordovaWebViewEngine createEngine(Context context, CordovaPreferences preferences, String engineClassName) {
        try {
            return (CordovaWebViewEngine) Class.forName(engineClassName)
                    .getConstructor(Context.class, CordovaPreferences.class)
                    .newInstance(context, preferences);
        } catch (Exception e) {
            throw new RuntimeException("Cannot create web view engine " + engineClassName, e);
        }
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences,
                     CordovaPageHandler pageHandler) {
        engine.init(this, pageHandler);
        pluginManager = new PluginManager(this, cordova, pluginEntries);
        pluginManager.init();
    }

    @Override
    public boolean isInitialized() {
        return pluginManager != null;
    }

    @Override
    public View getView() {
        return engine.getView();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void loadUrl(final String url) {
        if (url.startsWith("javascript:")) {
            sendJavascript(url.substring("javascript:".length()));
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                engine.loadUrl(url);
            }
        });
    }

    @Override
    public void loadUrlIntoView(String url, boolean recreatePlugins) {
        if (recreatePlugins && pluginManager != null) {
            pluginManager.init();
        }
        loadUrl(url);
    }

    @Override
    public void sendJavascript(final String statement) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                engine.evaluateJavascript(statement);
            }
        });
    }

    @Override
    public boolean canGoBack() {
        return engine.canGoBack();
    }

    @Override
    public boolean backHistory() {
        return engine.goBack();
    }

    @Override
    public boolean canGoForward() {
        return engine.canGoForward();
    }

    @Override
    public void forwardHistory() {
        engine.goForward();
    }

    @Override
    public void clearCache(boolean includeDiskFiles) {
        engine.clearCache(includeDiskFiles);
    }

    @Override
    public void clearHistory() {
        engine.clearHistory();
    }

    @Override
    public void handleStart() {
        engine.setVisible(true);
    }

    @Override
    public void handleStop() {
        engine.setVisible(false);
    }

    @Override
    public void handlePause(boolean keepRunning) {
        if (pluginManager != null) {
            pluginManager.onPause(keepRunning);
        }
        if (!keepRunning) {
            engine.setTimersPaused(true);
        }
    }

    @Override
    public void handleResume(boolean keepRunning) {
        engine.setTimersPaused(false);
        if (pluginManager != null) {
            pluginManager.onResume(keepRunning);
        }
    }

    @Override
    public void handleDestroy() {
        if (pluginManager != null) {
            pluginManager.onDestroy();
        }
        engine.destroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (pluginManager != null) {
            pluginManager.onNewIntent(intent);
        }
    }

    private void runOnUi(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
