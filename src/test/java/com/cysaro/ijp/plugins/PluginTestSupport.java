package com.cysaro.ijp.plugins;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.ijp.AppTestBase;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the page's side of the plugin calls: exec through the host's route (on the web view's
 * bridge thread), then waits for the answer. Also what the device gives the app beside: the file
 * downloader's service, a validated network and WorkManager running work in the app's process.
 */
public abstract class PluginTestSupport extends AppTestBase {
    private final Map<String, Object[]> results = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();
    /** The web view's JavaScript bridge thread, on which the page's calls reach the plugins. */
    private final ExecutorService bridge = Executors.newSingleThreadExecutor();
    protected HomePackageActivity home;

    @Before
    public void deviceServices() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), validated);
        ShadowApplication.setProcessName(app().getPackageName());
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app(), new Configuration.Builder().setDefaultProcessName(app().getPackageName()).build(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor())));
    }

    @After
    public void stopWorkManager() {
        WorkManagerImpl.setDelegate(null);
    }

    /** Sends the call and returns its callback id; the answer is read with result(). */
    protected String send(CordovaWebView view, String service, String action, String args) {
        PluginManager pm = view.getPluginManager();
        pm.setResultListener((id, ok, message) -> results.put(id, new Object[]{ok, message}));
        String id = service + seq.incrementAndGet();
        bridge.execute(() -> pm.exec(service, action, id, args));
        return id;
    }

    /** Waits for the answer of a call: {Boolean success, String JSON text}. */
    protected Object[] result(String id, long timeout) {
        waitFor("answer " + id, () -> results.containsKey(id), timeout);
        return results.get(id);
    }

    /** Calls and waits for the answer; fails unless it has the expected outcome. Returns the message. */
    protected String call(CordovaWebView view, String service, String action, String args, boolean ok) {
        Object[] r = result(send(view, service, action, args), 15000);
        if ((Boolean) r[0] != ok) throw new AssertionError(action + " answered " + (ok ? "error " : "success ") + r[1]);
        return (String) r[1];
    }

    /** The signed-in home screen (signs in on first use). */
    protected HomePackageActivity home() throws Exception {
        if (home == null) home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        return home;
    }

    /** The home page's tap on a micro-app icon: the plugin starts its screen, which opens as the system would. */
    protected ActionButtonWebview openMicroApp(String id, String folderId) throws Exception {
        call(home().cordovaWebView, "DronaHQ", "navigation", "[\"icon\",\"" + id + "\",\"action\",\"" + folderId + "\",\"\"]", true);
        return follow(ActionButtonWebview.class, 10000);
    }

    /** The text of a JSON string answer. */
    protected static String text(String json) throws Exception {
        return (String) new JSONTokener(json).nextValue();
    }

    /** Waits for the host to start an activity with this request code (skipping other starts); returns its intent. */
    protected static Intent startedForResult(Activity host, int requestCode) {
        Intent[] found = new Intent[1];
        waitFor("start for result " + requestCode, () -> {
            ShadowActivity.IntentForResult next;
            while ((next = Shadows.shadowOf(host).getNextStartedActivityForResult()) != null) {
                if (next.requestCode == requestCode) {
                    found[0] = next.intent;
                    return true;
                }
            }
            return false;
        }, 5000);
        return found[0];
    }
}
