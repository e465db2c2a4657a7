package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import android.content.Intent;
import android.webkit.WebView;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.CustomHomeScreenActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.notification.AppSession;
import app.ui.BannerFragment;

/** The home screens a signed-in user reaches: home web app, banner, custom home, shortcuts, status app. */
public class HomeScreenTest extends HomeTestSupport {

    static String loaded(android.view.View webView) {
        return Shadows.shadowOf((WebView) webView).getLastLoadedUrl();
    }

    static void navigate(HomePackageActivity home, String args) {
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "nav", args);
    }

    @Test
    public void homeWebAppAfterSignIn() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        waitFor("meta", () -> AppSession.getInstance().getMetaVO().getActionarray().size() == 4, 10000);
        assertEquals("file:///android_asset/dhqhome/index.html", loaded(home.cordovaWebView.getView()));
        assertEquals(3, AppSession.getInstance().getMetaVO().getCategoryarray().size());
    }

    @Test
    @Config(shadows = HomeTestSupport.BackStackActivity.class)
    public void bannerAfterSignInThenCatalogue() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(500);
        BannerFragment banner = (BannerFragment) home.getFragmentManager().findFragmentByTag("Banner");
        assertNotNull("banner shown after sign-in", banner);
        assertEquals(backend.origin() + "/pages/banner.html?uid=1", loaded(banner.getView().findViewById(100)));
        banner.getView().findViewById(com.cysaro.ijp.R.id.skipButton).performClick();
        settle(300);
        assertNull(home.getFragmentManager().findFragmentByTag("Banner"));
        assertFalse(home.isFinishing());

        navigate(home, "[\"Catalogue\",\"202\",\"a\",\"0\",\"\"]");
        settle(500);
        banner = (BannerFragment) home.getFragmentManager().findFragmentByTag("Banner");
        assertEquals("file:///android_asset/appcatalogue/index.html", loaded(banner.getView().findViewById(100)));
        assertTrue(visibleText(home).contains("Close"));
        assertEquals("Expense Tracker", banner.getCategory().getName());
    }

    @Test
    public void customHomeScreenOpensHomeMicroApp() throws Exception {
        CustomHomeScreenActivity custom = customHome();
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 20000);
        assertEquals(6, abw.getIntent().getIntExtra("actionbuttonscreentype", 0));
        assertEquals("300", abw.getIntent().getStringExtra("catId"));
        assertTrue(custom.isFinishing() || custom.isDestroyed());
        // offline the load finishes at once; the screen still moves on
        Shadows.shadowOf(app().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(CustomHomeScreenActivity.class, new Intent(app(), CustomHomeScreenActivity.class));
        follow(ActionButtonWebview.class, 10000);
    }

    @Test
    public void launcherShortcutOpensMicroApp() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB");
        signInToHome(USER, PASSWORD);
        settle(500);
        Intent shortcut = new Intent(app(), SplashScreenActivityNew.class).setAction("shortcut_open_microapp")
                .putExtra("shortcut_app_id", "201").putExtra("shortcut_click", true);
        start(SplashScreenActivityNew.class, shortcut);
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 20000);
        settle(500);
        assertEquals(backend.origin() + "/pages/leave_requests.html?uid=1", loaded(abw.webView.getView()));

        // an app the meta no longer has: a message, no screen
        HomePackageActivity home = start(HomePackageActivity.class, new Intent(app(), HomePackageActivity.class)
                .setAction("shortcut_open_microapp").putExtra("shortcut_app_id", "999"));
        settle(300);
        assertEquals(app().getString(com.cysaro.ijp.R.string.short_cut_micro_app_not_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workflowStatusAppFromNotification() throws Exception {
        signInToHome(USER, PASSWORD);
        settle(300);
        Intent notification = new Intent(app(), HomePackageActivity.class).putExtra("notificationPage", true)
                .putExtra("redirectTo", "openStatusApp");
        start(HomePackageActivity.class, notification);
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        settle(300);
        assertEquals(5, abw.getIntent().getIntExtra("actionbuttonscreentype", 0));
        assertEquals("file:///android_asset/workflowstatusapp/index.html", loaded(abw.webView.getView()));

        // the meta turns the status app off: a message instead
        AppSession.getInstance().getMetaVO().getApplicationVO();
        backend.store.appMeta.addProperty("show_status_app", false);
        backend.store.appMeta.addProperty("modify_date", "2024-06-01 10:00:00");
        HomePackageActivity home = start(HomePackageActivity.class, new Intent(app(), HomePackageActivity.class));
        waitFor("meta update", () -> !AppSession.getInstance().getMetaVO().getApplicationVO().isShowStatusApp(), 10000);
        home.onNewIntent(notification);
        assertEquals(app().getString(com.cysaro.ijp.R.string.short_cut_micro_app_not_available), ShadowToast.getTextOfLatestToast());
    }
}
