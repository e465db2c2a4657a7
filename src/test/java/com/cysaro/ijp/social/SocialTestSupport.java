package com.cysaro.ijp.social;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.feeds.FeedsTestSupport;
import com.google.gson.JsonObject;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Host help for the comment, like, bookmark and recommend tests: the feed card and its buttons. */
public abstract class SocialTestSupport extends FeedsTestSupport {

    /** Signs in and opens the "Company News" category (501 Q2 kick-off first). */
    protected ListActivity companyNews() throws Exception {
        signedInHome();
        ListActivity la = openCategory("101");
        waitFor("rows", () -> rows(la).size() == 4, 10000);
        return la;
    }

    static List<DataVO> rows(ListActivity la) {
        List<DataVO> out = new ArrayList<>();
        ListAdapter a = la.mainListView.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            if (a.getItem(i) instanceof DataVO) out.add((DataVO) a.getItem(i));
        }
        return out;
    }

    /** The card of a row as the list draws it. */
    static View card(ListActivity la, int pos) {
        return la.currentListAdapter().getView(pos, null, la.mainListView);
    }

    /** A tap on a part of a card. */
    static void tap(ListActivity la, int pos, int id) {
        card(la, pos).findViewById(id).performClick();
    }

    /** Starts the screen the app asked for with startActivityForResult, and returns it. */
    static Activity startRequested(Class<? extends Activity> cls) {
        Intent next = nextStarted();
        if (next == null || !cls.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " but got " + next);
        }
        return startIntent(next);
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    static void returnResult(Activity caller, Activity done) {
        Shadows.shadowOf(caller).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The device loses its network. */
    static void goOffline() {
        Shadows.shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    protected int count(List<JsonObject> list, String uid, String cid) {
        int n = 0;
        for (JsonObject o : new ArrayList<>(list)) {
            if (o.get("cid").getAsString().equals(cid) && (uid == null || o.get("uid").getAsString().equals(uid))) n++;
        }
        return n;
    }

    /** The text of the next system message the app raises (the message screen's start). */
    static String nextMessage(long timeout) {
        return message(null, timeout);
    }

    /** The next system message, or the first with this text when text is given. */
    static String message(String text, long timeout) {
        final String[] found = new String[1];
        waitFor("system message " + (text == null ? "" : text), () -> {
            Intent i;
            while ((i = nextStarted()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(DialogThemeActivity.class.getName())
                        && (text == null || text.equals(i.getStringExtra("description")))) {
                    found[0] = i.getStringExtra("description");
                    return true;
                }
            }
            return false;
        }, timeout);
        return found[0];
    }
}
