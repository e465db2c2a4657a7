package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.CategoryDialogThemeActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.NativeAppConnect;
import com.cysaro.dronalite.activities.SearchAppsActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;

/** Opening the home items: micro apps, web pages, folders, search, native apps. */
public class MicroAppTest extends HomeTestSupport {

    static String url(ActionButtonWebview a) {
        return Shadows.shadowOf((WebView) a.webView.getView()).getLastLoadedUrl();
    }

    HomePackageActivity home() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(300);
        return home;
    }

    static void navigate(HomePackageActivity home, String args) {
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "nav", args);
    }

    boolean accessed(String id) {
        return backend.store.events.toString().contains("\"event\":\"categoryAccessed\"") && backend.store.events.toString().contains(id);
    }

    @Test
    public void openHomeItemsByType() throws Exception {
        HomePackageActivity home = home();
        navigate(home, "[\"icon\",\"201\",\"action\",\"0\",\"\"]");
        ActionButtonWebview web = follow(ActionButtonWebview.class, 10000);
        settle(300);
        assertEquals(backend.origin() + "/pages/leave_requests.html?uid=1", url(web));
        assertEquals(2, web.getIntent().getIntExtra("actionbuttonscreentype", 0));

        navigate(home, "[\"icon\",\"101\",\"category\",\"0\",\"\"]");
        ListActivity list = follow(ListActivity.class, 10000);
        assertEquals("101", list.getIntent().getStringExtra("categoryid"));
        assertEquals("Company News", list.getIntent().getStringExtra("categoryname"));

        navigate(home, "[\"icon\",\"206\",\"action\",\"0\",\"\"]");
        NativeAppConnect nac = follow(NativeAppConnect.class, 10000);
        assertEquals("fieldsales://login", nac.getIntent().getStringExtra("schemeUrl"));
        waitFor("category accessed", () -> accessed("206"), 5000);
        waitFor("time spent", () -> backend.store.events.toString().contains("\"event\":\"appTimeSpent\""), 5000);
    }

    @Test
    public void searchHomeApps() throws Exception {
        navigate(home(), "[\"search\",\"\",\"\",\"0\",\"\"]");
        SearchAppsActivity search = follow(SearchAppsActivity.class, 10000);
        ListView list = search.findViewById(R.id.category_listview);
        waitFor("list", () -> list.getAdapter() != null, 5000);
        ((TextView) search.findViewById(R.id.seach_text)).setText("zzz");
        assertTrue(visibleText(search).contains("No results found"));
        ((TextView) search.findViewById(R.id.seach_text)).setText("checklist");
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        assertEquals("203", abw.getIntent().getStringExtra("catId"));
        assertEquals("204", abw.getIntent().getStringExtra("folderCategoryId"));
        waitFor("category accessed", () -> accessed("204"), 5000);
    }

    @Test
    public void folderPopup() throws Exception {
        Intent query = new Intent(app(), SearchAppsActivity.class).putExtra("query", "tools");
        home();
        SearchAppsActivity search = start(SearchAppsActivity.class, query);
        ListView list = search.findViewById(R.id.category_listview);
        waitFor("results", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 5000);
        list.getAdapter().getView(0, null, list).performClick();
        CategoryDialogThemeActivity folder = follow(CategoryDialogThemeActivity.class, 10000);
        GridView grid = folder.findViewById(R.id.gridView);
        waitFor("folder items", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2, 5000);
        assertTrue(visibleText(folder).contains("Tools"));
        grid.getAdapter().getView(1, null, grid).performClick();
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        settle(300);
        assertEquals(backend.origin() + "/pages/holiday_calendar.html?uid=1", url(abw));
    }

    @Test
    public void supportPageAndOffline() throws Exception {
        HomePackageActivity home = home();
        navigate(home, "[\"support\",\"\",\"\",\"0\",\"\"]");
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        settle(300);
        assertEquals(backend.origin() + "/pages/support.html?uid=1", url(abw));
        abw.finish();
        Shadows.shadowOf(app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        navigate(home, "[\"support\",\"\",\"\",\"0\",\"\"]");
        ActionButtonWebview offline = follow(ActionButtonWebview.class, 10000);
        settle(300);
        assertNull(url(offline));
        assertTrue(visibleText(offline).contains(offline.getString(R.string.you_are_offline)));
    }

    @Test
    public void screenCapturePolicy() throws Exception {
        backend.store.appMeta.addProperty("screenshot_disabled", true);
        navigate(home(), "[\"icon\",\"201\",\"action\",\"0\",\"\"]");
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        assertTrue((abw.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void handLoginToNativeApp() throws Exception {
        navigate(home(), "[\"icon\",\"206\",\"action\",\"0\",\"\"]");
        follow(NativeAppConnect.class, 10000);
        Uri data = handedOver();
        assertTrue(data.toString(), data.toString().startsWith("fieldsales://login?nonce="));
        assertEquals(10, data.getQueryParameter("nonce").length());
        assertEquals("1", data.getQueryParameter("uid"));
        // the native app asks for the log-in itself, through the URL the README names
        Intent outside = new Intent(Intent.ACTION_VIEW, Uri.parse("com.cysaro.ijp://?scheme=fieldsales://login"));
        ActivityInfo to = app().getPackageManager().resolveActivity(outside, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertTrue(to.exported);
        startIntent(outside.setClassName(to.packageName, to.name));
        assertTrue(handedOver().toString().startsWith("fieldsales://login?nonce="));
    }

    /** The data of the next VIEW intent the app starts (its hand-over to the native app). */
    private static Uri handedOver() {
        final Intent[] view = new Intent[1];
        waitFor("native app", () -> {
            Intent i = nextStarted();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) view[0] = i;
            return view[0] != null;
        }, 10000);
        return view[0].getData();
    }
}
