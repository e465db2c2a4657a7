package com.cysaro.ijp.feeds;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.cysaro.dronalite.activities.CmsListActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.AppTestBase;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;


/** Host help for the feed tests: the home screen's routes into the feeds, rows, backend data. */
public abstract class FeedsTestSupport extends AppTestBase {

    static {
        if (Boolean.getBoolean("feeds.log")) ShadowLog.stream = System.out;
    }

    /** A fresh process for each test: the feed screens' bookmark modes are off. */
    @Before
    public void freshSession() throws Exception {
        ListActivity.isBookmarkMode = false;
        CmsListActivity.isBookmarkView = false;
    }

    /** The home page's DronaHQ.navigation call, as its tiles and menu make it. */
    protected void navigate(String... args) {
        StringBuilder sb = new StringBuilder("[");
        for (String a : args) sb.append(sb.length() > 1 ? "," : "").append('"').append(a).append('"');
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "nav" + System.nanoTime(), sb.append(']').toString());
    }

    protected ListActivity openCategory(String catId) {
        navigate("icon", catId, "category", "");
        return follow(ListActivity.class, 10000);
    }

    protected ListActivity openInbox() {
        navigate("inbox", "", "", "");
        return follow(ListActivity.class, 10000);
    }

    protected ListActivity openBookmarks() {
        navigate("bookmarks", "", "", "");
        return follow(ListActivity.class, 10000);
    }

    /**
     * The content list screen with the intent the home screen's route built for the feed screen
     * (the session modes that route sets stay as they are): the screen has no caller of its own.
     */
    protected CmsListActivity startCms(String... navigation) {
        navigate(navigation);
        final Intent[] routed = new Intent[1];
        waitFor("route", () -> (routed[0] = nextStarted()) != null, 10000);
        Intent intent = new Intent(routed[0]).setClass(app(), CmsListActivity.class);
        return start(CmsListActivity.class, intent);
    }

    static List<String> cids(CmsListActivity cms) {
        List<String> out = new ArrayList<>();
        RecyclerView.Adapter<?> a = cms.contentRecyclerView.getAdapter();
        for (int i = 0; a != null && i < a.getItemCount(); i++) out.add(cms.mainList.get(i).getCid());
        return out;
    }

    /** The cids of the rows a list screen shows. */
    static List<String> cids(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        if (a == null) return out;
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getItem(i);
            if (o instanceof DataVO) out.add(((DataVO) o).getCid());
        }
        return out;
    }

    /** Adds a content item to the backend's catalogue; newer items sort first. */
    protected JsonObject addContent(String cid, String catId, String type, String title, String date) {
        JsonObject c = new JsonObject();
        c.addProperty("cid", cid);
        c.addProperty("cat_id", catId);
        c.addProperty("type", type);
        c.addProperty("title", title);
        c.addProperty("info", title);
        c.addProperty("text", "");
        c.addProperty("modify_date", date);
        c.addProperty("source_url", backend.origin() + "/pages/q2_kickoff.html");
        c.addProperty("is_direct_link", "0");
        backend.store.contents.add(c);
        return c;
    }

    protected void addInbox(String inboxId, String cid) {
        JsonObject row = new JsonObject();
        row.addProperty("Inbox_id", inboxId);
        row.addProperty("uid", "1");
        row.addProperty("cid", cid);
        backend.store.inbox.add(row);
    }

    /** The system pausing and resuming a screen (another screen covered it and went away). */
    static void pause(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
    }

    static void resume(Activity a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    /** The usage event of this kind the backend recorded. */
    protected JsonObject waitForEvent(String kind) {
        final JsonObject[] found = new JsonObject[1];
        waitFor(kind + " event", () -> {
            for (JsonObject e : new ArrayList<>(backend.store.events)) {
                if (e.get("event").getAsString().equals(kind)) found[0] = e;
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** Scrolls a list to its last row, as a user's fling does. */
    static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        settle(300);
    }
}
