package com.cysaro.ijp.plugins;

import com.cysaro.ijp.AppTestBase;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** Plays the page's side of the plugin calls: exec through the host's route, then waits for the answer. */
public abstract class PluginTestSupport extends AppTestBase {
    @org.junit.After
    public void dumpLog() { for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogs()) if (l.type >= android.util.Log.WARN || l.tag.startsWith("WM-")) System.out.println("LOG " + l.tag + " " + l.msg + " " + (l.throwable == null ? "" : android.util.Log.getStackTraceString(l.throwable))); }

    private final Map<String, Object[]> results = new ConcurrentHashMap<>();
    private final AtomicInteger seq = new AtomicInteger();

    /** Sends the call and returns its callback id; the answer is read with result(). */
    protected String send(CordovaWebView view, String service, String action, String args) {
        PluginManager pm = view.getPluginManager();
        pm.setResultListener((id, ok, message) -> results.put(id, new Object[]{ok, message}));
        String id = service + seq.incrementAndGet();
        pm.exec(service, action, id, args);
        return id;
    }

    /** Waits for the answer of a call: {Boolean success, String JSON text}. */
    protected Object[] result(String id, long timeout) {
        waitFor("answer " + id, () -> results.containsKey(id), timeout);
        return results.get(id);
    }

    protected boolean answered(String id) {
        return results.containsKey(id);
    }

    /** Calls and waits for the answer; fails unless it has the expected outcome. Returns the message. */
    protected String call(CordovaWebView view, String service, String action, String args, boolean ok) {
        Object[] r = result(send(view, service, action, args), 15000);
        if ((Boolean) r[0] != ok) throw new AssertionError(action + " answered " + (ok ? "error " : "success ") + r[1]);
        return (String) r[1];
    }
}
