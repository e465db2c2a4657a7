package com.cysaro.ijp.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.ijp.AppTestBase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

/** Host help for the settings, profile and MPIN tests: the home menu's routes and the app's messages. */
public abstract class SettingsTestSupport extends AppTestBase {

    /**
     * A fresh LocalBroadcastManager for each test: its one static instance outlives the test's
     * application, so the receivers of screens still open at the end of an earlier test would get
     * this test's broadcasts (and bind the database back to that test's closed one).
     */
    @Before
    public void freshLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Lets the app's background work of this test end before the next test starts: a task still
     * running then would bind the database singleton back to this test's (closed) database.
     */
    @After
    public void endBackgroundWork() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        do {
            settle(100);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
    }

    /** A tap in the home page's menu: the page calls DronaHQ "navigation" with the screen's type. */
    protected static <T extends Activity> T openFromMenu(Activity home, String type, Class<T> cls) {
        ((HomePackageActivity) home).cordovaWebView.getPluginManager()
                .exec("DronaHQ", "navigation", "cb", "[\"" + type + "\",\"\",\"\",\"\",\"\"]");
        return follow(cls, 10000);
    }

    /**
     * The text of the next message the app shows (NotificationHelper opens it as
     * DialogThemeActivity); screens asked for before it are passed over.
     */
    protected String nextMessage() {
        final String[] text = new String[1];
        waitFor("a message", () -> {
            Intent i;
            while ((i = nextStarted()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(DialogThemeActivity.class.getName())) {
                    text[0] = i.getStringExtra("description");
                    return true;
                }
            }
            return false;
        }, 15000);
        return text[0];
    }

    /** The visible text of the dialog shown last. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    private static String texts(android.view.View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The backend's record of a user. */
    protected com.google.gson.JsonObject user(String uid) {
        for (com.google.gson.JsonObject u : backend.store.users) {
            if (u.get("uid").getAsString().equals(uid)) return u;
        }
        return null;
    }

    protected static String str(int id) {
        return app().getString(id);
    }
}
