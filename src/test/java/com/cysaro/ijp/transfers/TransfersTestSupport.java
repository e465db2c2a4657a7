package com.cysaro.ijp.transfers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.RecommendActivity;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;
import android.widget.ExpandableListAdapter;
import app.data.AppDatabase;
import com.cysaro.ijp.AppTestBase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Host help for the download and upload tests: the system services, routes and messages they need. */
public abstract class TransfersTestSupport extends AppTestBase {

    /** The system messages (DialogThemeActivity) the app raised, their descriptions in order. */
    protected final List<String> messages = new ArrayList<>();
    /** The other screens started meanwhile by {@link #awaitMessage}. */
    protected final List<Activity> opened = new ArrayList<>();

    /** The device is on Wi-Fi; a new process has no downloads running and no session token read yet. */
    @Before
    public void deviceReady() {
        dhq__.queue.DownloadQueue.instance = null;
        app.net.ApiClient.bearerToken = null;
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void deviceDone() {
        settle(300);
    }

    /** The home page's DronaHQ plugin call, as its tiles and menu make it. */
    protected void plugin(String action, String args) {
        home.cordovaWebView.getPluginManager().exec("DronaHQ", action, "cb" + System.nanoTime(), args);
    }

    /**
     * Runs the app until it raises a system message with this text, starting the other screens
     * it asks for; the message screens themselves are noted in {@link #messages}, not opened.
     */
    protected void awaitMessage(String text, long timeout) {
        waitFor("message " + text, () -> {
            Intent i;
            while ((i = nextStarted()) != null) {
                if (i.getComponent() == null) continue;
                if (i.getComponent().getClassName().equals(DialogThemeActivity.class.getName())) {
                    messages.add(i.getStringExtra("description"));
                } else {
                    opened.add(startIntent(i));
                }
            }
            return messages.contains(text);
        }, timeout);
    }

    /** The last screen of this class that {@link #awaitMessage} started. */
    protected <T extends Activity> T opened(Class<T> cls) {
        for (int i = opened.size() - 1; i >= 0; i--) if (cls.isInstance(opened.get(i))) return cls.cast(opened.get(i));
        throw new AssertionError("no " + cls.getSimpleName() + " among " + opened);
    }

    protected static String string(int id) {
        return app().getString(id);
    }

    /** The row views of a list, as the list builds them. */
    protected static List<View> rows(ListView list) {
        List<View> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.add(list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The dialog on top, its view with this id tapped. */
    protected static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The bytes a GET of this URL answers. */
    protected static byte[] bytes(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * The share screen for a recording of the user's (RecommendActivity with the content's details
     * and file, as a share flow hands them in; no screen of the app opens it so), with the first
     * listed colleague picked.
     */
    protected RecommendActivity shareScreen(String title) throws Exception {
        if (home == null) signedInHome();
        File recording = new File(app().getFilesDir(), "recordings/" + title.replace(' ', '_') + ".mp4");
        recording.getParentFile().mkdirs();
        java.nio.file.Files.write(recording.toPath(), ("recording " + title).getBytes("UTF-8"));
        Intent share = new Intent(app(), RecommendActivity.class);
        share.putExtra("contentdetails", "{\"type\":\"createContent\",\"data\":{\"title\":\"" + title
                + "\",\"content_type\":\"v\",\"description\":\"\"}}");
        share.putExtra("filepath", recording.getAbsolutePath());
        RecommendActivity recommend = start(RecommendActivity.class, share);
        waitFor("colleagues listed", () -> !recommend.allUsers.isEmpty() && recommend.listView.getExpandableListAdapter() != null, 10000);
        ExpandableListAdapter people = recommend.listView.getExpandableListAdapter();
        people.getChildView(people.getGroupCount() - 1, 0, false, null, recommend.listView).findViewById(R.id.title).performClick();
        return recommend;
    }

    /** Sends the share screen's file; returns the key of the upload it queued. */
    protected static String send(RecommendActivity recommend) {
        List<String> before = uploadKeys();
        recommend.findViewById(R.id.send).performClick();
        waitFor("upload queued", () -> uploadKeys().size() > before.size(), 10000);
        List<String> now = uploadKeys();
        now.removeAll(before);
        return now.get(0);
    }

    /** The keys of the uploads queued or failed. */
    private static List<String> uploadKeys() {
        List<String> keys = new ArrayList<>();
        for (UploadedVO u : AppDatabase.getInstance().getUploads()) keys.add(u.getCid());
        for (UploadedVO u : AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null)) keys.add(u.getCid());
        return keys;
    }

    /** Shares a recording and waits until the server has refused to publish it (licence). */
    protected String shareRecording(String title) throws Exception {
        String key = send(shareScreen(title));
        awaitMessage(string(R.string.ugc_push_licence_expired), 20000);
        return key;
    }
}
