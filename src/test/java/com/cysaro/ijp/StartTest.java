package com.cysaro.ijp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.DronaLoginActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.MPinActivityNew;
import com.cysaro.dronalite.activities.NotificationActivity;
import com.cysaro.dronalite.activities.ThirdPartyLoginActivity;
import com.cysaro.dronalite.activities.VideoScreenActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


import app.data.AppDatabase;
import app.notification.AppSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 2: the program's start, routing, sign-in, the checks at launch, re-lock and log-out. */
public class StartTest extends AppTestBase {

    private static String uid() {
        return AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(app()));
    }

    @Test
    public void launchRoutesToLoginThenHome() throws Exception {
        // fresh install: the launcher's start reaches the web sign-in screen
        launchApp();
        ThirdPartyLoginActivity login = follow(ThirdPartyLoginActivity.class, 10000);
        assertTrue(login.getIntent().getStringExtra("third_party_login_url").endsWith("customerSAML.aspx"));
        // signed in: the next start goes to the home screen (with MPIN on, to MPIN)
        signInOnPage(login, USER, PASSWORD);
        follow(HomePackageActivity.class, 20000);
        launchApp();
        follow(HomePackageActivity.class, 10000);
    }

    @Test
    public void signInThroughWebPageSavesUserAndReachesHome() throws Exception {
        Activity home = signInToHome(USER, PASSWORD);
        assertEquals("1", uid());
        assertEquals("3476", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(app()), home));
        assertFalse(home.isFinishing());
    }

    @Test
    public void deepLinkToContentOpensIt() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB");
        signInToHome(USER, PASSWORD);
        waitFor("inbox loaded", () -> AppDatabase.getInstance().getInboxItems().size() > 0, 10000);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.service.example/cid/501"));
        start(SplashScreenActivityNew.class, link);
        VideoScreenActivity detail = follow(VideoScreenActivity.class, 20000);
        waitFor("article 501 loaded", () -> "501".equals(AppSession.getInstance().getCurrentCid()), 10000);
        assertFalse(detail.isFinishing());
    }

    @Test
    public void forcedUpgradeNoticeBlocksLaunch() throws Exception {
        signInToHome(USER, PASSWORD);
        // a stored upgrade notice for a newer version than 8.2.29 stops the start with the prompt
        AppDatabase.getInstance().insertNotification(286, "Upgrade", "FORCE%91~9.0.0%91~https://links.service.example/u%91~Please upgrade%91~", "");
        SplashScreenActivityNew splash = launchApp();
        DialogThemeActivity prompt = follow(DialogThemeActivity.class, 10000);
        assertTrue(splash.isFinishing());
        assertTrue(visibleText(prompt).contains("Please upgrade"));
        assertNoScreenStarted(HomePackageActivity.class);
        // a notice for an older version is dropped and the start goes on
        AppDatabase.getInstance().deleteNotificationsByType("286");
        AppDatabase.getInstance().insertNotification(286, "Upgrade", "FORCE%91~8.0.0%91~l%91~m%91~", "");
        launchApp();
        follow(HomePackageActivity.class, 10000);
        assertEquals(0, AppDatabase.getInstance().getNotificationsByType("286").size());
        // an account-expired notice (18) ends the start with its message
        AppDatabase.getInstance().insertNotification(18, "Expired", "expired", "");
        splash = launchApp();
        follow(DialogThemeActivity.class, 10000);
        assertTrue(splash.isFinishing());
        assertNoScreenStarted(HomePackageActivity.class);
    }

    /** The app, left to run a while, starts no screen of that class. */
    private static void assertNoScreenStarted(Class<? extends Activity> cls) {
        settle(2000);
        Intent i;
        while ((i = nextStarted()) != null) {
            assertFalse(cls.getSimpleName() + " was started", i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()));
        }
    }

    @Test
    public void idleAppLocksWithMpinOnResume() throws Exception {
        backend.store.appMeta.addProperty("mpin_enabled", true);
        signIn(USER, PASSWORD);
        follow(MPinActivityNew.class, 20000);
        AppDatabase.getInstance().saveMpin(AppSession.getInstance().getDeviceId(app()), "1234");
        ActivityController<HomePackageActivity> home = Robolectric.buildActivity(HomePackageActivity.class).setup();
        settle(500);
        while (nextStarted() != null) { }
        home.pause().stop();
        awayFor(2);
        home.restart().resume();
        settle(200);
        assertNull("a short pause does not lock", nextStarted());
        home.pause().stop();
        awayFor(10);
        home.restart().resume();
        settle(200);
        Intent lock = nextStarted();
        assertEquals(MPinActivityNew.class.getName(), lock.getComponent().getClassName());
    }

    /** The time the app spent in the background: its stored pause time lies that far back. */
    private static void awayFor(int minutes) {
        android.content.SharedPreferences p = app().getSharedPreferences("pause_resume_info_Pref", 0);
        p.edit().putLong("pause_time", p.getLong("pause_time", 0) - minutes * 60_000L).commit();
    }

    @Test
    public void logOutFromHomeClearsUserAndReturnsToLogin() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb", "[\"logout\",\"\",\"\",\"\",\"\"]");
        follow(DronaLoginActivity.class, 10000);
        assertNull(uid());
        launchApp();
        follow(ThirdPartyLoginActivity.class, 10000);
    }
}
