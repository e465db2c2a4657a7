package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.GridActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.SearchAppsActivity;
import com.cysaro.dronalite.activities.UserDetailsActivity;
import com.cysaro.dronalite.services.MyFirebaseMessagingService;
import com.cysaro.ijp.R;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.data.AppDatabase;
import app.notification.AppSession;
import app.ui.FlashMessageFragment;

/** The legacy native home screen: paged grid, drawer menu, inbox badge and flash message. */
public class LegacyHomeTest extends HomeTestSupport {

    @org.junit.Before
    public void noHomeApps() {
        // a meta without home micro-app categories: the app routes to the native grid
        backend.store.appMeta.add("categories", new JsonArray());
    }

    /** The first page of the home grid once it is revealed. */
    static GridView firstPage(GridActivity home) {
        GridView page = firstGridPage(home);
        waitFor("grid shown", () -> home.categoryPager.getVisibility() == View.VISIBLE, 10000);
        return page;
    }

    GridActivity grid() throws Exception {
        signIn(USER, PASSWORD);
        return follow(GridActivity.class, 20000);
    }

    @Test
    public void legacyHomeGridOpensItems() throws Exception {
        GridActivity home = grid();
        GridView page = firstPage(home);
        assertEquals(4, page.getAdapter().getCount());
        String text = visibleText(home);
        assertTrue(text, text.contains("Leave Requests") && text.contains("Field Sales"));

        page.getAdapter().getView(0, null, page).performClick();
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        assertEquals("201", abw.getIntent().getStringExtra("catId"));
        assertEquals(2, abw.getIntent().getIntExtra("actionbuttonscreentype", 0));

        // a long press shows the item in the app catalogue of the home package screen
        page.getAdapter().getView(1, null, page).performLongClick();
        HomePackageActivity catalogue = follow(HomePackageActivity.class, 10000);
        assertTrue(catalogue.getIntent().getBooleanExtra("fromGrid", false));
        assertEquals("202", com.cysaro.dronalite.vo.CatalogueData.getInstance().getId());
    }

    /** The drawer entry with this label. */
    static View menuItem(GridActivity home, int label) {
        ListView menu = home.findViewById(R.id.menulist);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (home.getString(label).equals(menu.getAdapter().getItem(i))) {
                return menu.getAdapter().getView(i, null, menu);
            }
        }
        throw new AssertionError("no menu item " + home.getString(label));
    }

    @Test
    public void drawerMenuAndInboxBadge() throws Exception {
        signIn(USER, PASSWORD);
        // a push arrives before the home screen shows
        RemoteMessage push = new RemoteMessage.Builder("team@fcm").addData("payload", "New travel policy")
                .addData("cid", "507").addData("title", "Team Hub").build();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(push);
        GridActivity home = follow(GridActivity.class, 20000);
        assertEquals("1", ((TextView) home.findViewById(R.id.inboxnumber)).getText().toString());

        ListView menu = home.findViewById(R.id.menulist);
        assertEquals(7, menu.getAdapter().getCount());
        menuItem(home, R.string.bookmarked_text).performClick();
        ListActivity bookmarks = follow(ListActivity.class, 10000);
        assertEquals("bookmarked", bookmarks.getIntent().getBundleExtra("bundle").getString("type"));
        menuItem(home, R.string.support).performClick();
        ActionButtonWebview support = follow(ActionButtonWebview.class, 10000);
        assertEquals(3, support.getIntent().getIntExtra("actionbuttonscreentype", 0));
        assertEquals(backend.origin() + "/pages/support.html", support.getIntent().getStringExtra("url"));

        home.findViewById(R.id.layoutInboxTopbar).performClick();
        ListActivity inbox = follow(ListActivity.class, 10000);
        assertTrue(inbox.getIntent().getBooleanExtra("isInbox", false));
        assertNotEquals(View.VISIBLE, home.findViewById(R.id.inboxnumber).getVisibility());
        home.findViewById(R.id.myDownloadSection).performClick();
        follow(SearchAppsActivity.class, 10000);
        home.findViewById(R.id.topMenubar).performClick();
        follow(UserDetailsActivity.class, 10000);
    }

    @Test
    public void withoutSocialNoBookmarks() throws Exception {
        backend.store.appMeta.addProperty("allow_social", false);
        GridActivity home = grid();
        ListView menu = home.findViewById(R.id.menulist);
        assertEquals(6, menu.getAdapter().getCount());
        for (int i = 0; i < 6; i++) assertNotEquals(home.getString(R.string.bookmarked_text), menu.getAdapter().getItem(i));
    }

    @Test
    public void flashMessageOpensContent() throws Exception {
        signIn(USER, PASSWORD);
        waitFor("session", () -> !backend.store.sessions.isEmpty(), 10000);
        // new content in the user's inbox since the sign-in: the home screen's content poll finds it
        JsonObject row = new JsonObject();
        row.addProperty("Inbox_id", "990");
        row.addProperty("uid", "1");
        row.addProperty("cid", "501");
        synchronized (backend.store) {
            backend.store.inbox.add(row);
        }
        GridActivity home = follow(GridActivity.class, 20000);
        final FlashMessageFragment[] flash = new FlashMessageFragment[1];
        waitFor("flash message", () -> (flash[0] = (FlashMessageFragment) home.getSupportFragmentManager().findFragmentByTag("Flash Message")) != null
                && flash[0].getView() != null, 10000);
        assertEquals("Q2 kick-off highlights", flash[0].description.getText().toString());
        flash[0].openButton.performClick();
        follow(com.cysaro.dronalite.activities.VideoScreenActivity.class, 10000);
        assertEquals("501", AppSession.getInstance().getCurrentContent().getCid());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("Flash Message"));
    }

    /**
     * The device then holds a user of the legacy app: a stored uid without an access token and the
     * pending-migration flag; the app starts again (a new process).
     */
    void legacyUserRestarts(boolean offline) throws Exception {
        grid().finish();
        settle(300);
        String deviceId = AppSession.getInstance().getDeviceId(app());
        AppDatabase.getInstance().saveTokens(deviceId, "", "", 0, "");
        app().getSharedPreferences("migrateInfoPref", 0).edit().putBoolean("isMigrate", true).commit();
        for (Class<?> c : new Class<?>[]{AppSession.class, com.cysaro.dronalite.vo.CatalogueData.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        com.cysaro.dronalite.Utils.Utils.metaInfo = null;
        app.net.ApiClient.bearerToken = null;
        if (offline) {
            Shadows.shadowOf(app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        // the server answers once the splash has started (a real network is never this fast)
        synchronized (backend.store) {
            launchApp();
        }
    }

    @Test
    public void legacyUserMigratesOnHomeGrid() throws Exception {
        legacyUserRestarts(false);
        GridActivity home = follow(GridActivity.class, 20000);
        assertEquals(View.VISIBLE, home.overlayLayout.getVisibility());
        waitFor("migrated", () -> home.getMeInLayout.getVisibility() == View.VISIBLE, 10000);
        String deviceId = AppSession.getInstance().getDeviceId(app());
        assertFalse(AppDatabase.getInstance().getAccessToken(deviceId).isEmpty());
        assertTrue(AppDatabase.getInstance().getMetaVO().isMigrationDone());
        assertFalse(app().getSharedPreferences("migrateInfoPref", 0).getBoolean("isMigrate", true));

        List<Intent> got = listen("hide_overlay");
        Object firstRunShowcase = home.showcaseView;
        home.getMeInLayout.performClick();
        assertEquals(View.GONE, home.overlayLayout.getVisibility());
        waitFor("hide_overlay", () -> got.size() == 1, 2000);
        assertNotSame("walkthrough", firstRunShowcase, home.showcaseView);
    }

    @Test
    public void offlineMigrationWaits() throws Exception {
        legacyUserRestarts(true);
        GridActivity home = follow(GridActivity.class, 20000);
        String shown = "";
        for (Dialog d : ShadowDialog.getShownDialogs()) shown += dialogText(d);
        assertTrue(shown, shown.contains(app().getString(R.string.migration_no_internet)));
        settle(1000);
        // nothing migrated: the overlay stays and the profile screen offers to skip
        assertEquals(View.VISIBLE, home.overlayLayout.getVisibility());
        assertNotEquals(View.VISIBLE, home.getMeInLayout.getVisibility());
        home.findViewById(R.id.topMenubar).performClick();
        UserDetailsActivity profile = follow(UserDetailsActivity.class, 10000);
        assertEquals(app().getString(R.string.skip), ((Button) profile.findViewById(R.id.btnSubmit)).getText().toString());
    }
}
