package com.cysaro.ijp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ThirdPartyLoginActivity;
import com.cysaro.ijp.R;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.data.AppDatabase;

/** In-app update, the upgrade / offline-limit check at start and the upgrade prompt. */
public class AppUpdateTest extends AccountTestBase {

    @Test
    public void flexibleUpdateDownloadsAndIsInstalledFromTheNextStart() throws Exception {
        FakeAppUpdateManager play = playUpdates();
        play.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        launchApp();
        waitFor("Play's update prompt", play::isConfirmationDialogVisible, 5000);
        play.userAcceptsUpdate();
        follow(ThirdPartyLoginActivity.class, 10000);
        play.downloadStarts();
        play.downloadCompletes();
        closeApp();

        final SplashScreenActivityNew splash = launchApp();
        waitFor("install offer", () -> visibleText(splash).contains("New app is ready!"), 5000);
        tap(splash, "Install");
        assertTrue(play.isInstallSplashScreenVisible());
    }

    /** Nothing in the app starts the immediate flow ("immediate_update"); its answers are handled so. */
    @Test
    public void cancelledForcedUpdateClosesTheApp() {
        FakeAppUpdateManager play = playUpdates();
        play.setUpdateAvailable(2, AppUpdateType.IMMEDIATE);
        SplashScreenActivityNew splash = launchApp();
        splash.startImmediateUpdate();
        waitFor("Play's forced update", play::isImmediateFlowVisible, 5000);
        while (nextStarted() != null) { /* the flexible start check went on: no flexible update */ }
        play.userRejectsUpdate();
        splash.onActivityResult(124, Activity.RESULT_CANCELED, null);
        settle(200);
        assertEquals("Please update you app to continue!", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void upgradeCheckAtStartRaisesTheForcedUpgrade() throws Exception {
        signInToHome(USER, PASSWORD);
        closeApp();
        offerUpgrade("9.0.0", "FORCE");
        launchApp();
        DialogThemeActivity prompt = systemMessage(286, 20000);
        assertTrue(visibleText(prompt).contains("Faster sync and fixes for offline forms."));
        assertEquals(1, AppDatabase.getInstance().getNotificationsByType("286").size());
    }

    @Test
    public void offlineForMoreThanSevenDaysBlocksTheApp() throws Exception {
        signInToHome(USER, PASSWORD);
        closeApp();
        setOnline(false);
        launchApp();
        follow(HomePackageActivity.class, 20000);
        waitFor("offline since", () -> AppDatabase.getInstance().getAccessInterval(1) > 0, 5000);
        closeApp();

        AppDatabase.getInstance().getWritableDatabase().execSQL("UPDATE access_interval_check_table SET access_time = ? WHERE _id = 1",
                new Object[]{System.currentTimeMillis() - 8L * 24 * 3600 * 1000});
        List<Intent> closeAll = listen("finish_all_activities_close_app");
        launchApp();
        DialogThemeActivity blocked = systemMessage(20, 20000);
        assertTrue(visibleText(blocked).contains(text(R.string.offlinelimitexpired)));
        assertFalse(closeAll.isEmpty());
        tap(blocked, text(R.string.ok));
        assertEquals(2, closeAll.size());

        closeApp();
        setOnline(true);
        launchApp();
        follow(HomePackageActivity.class, 20000);
        waitFor("offline record cleared", () -> AppDatabase.getInstance().getAccessInterval(1) == 0, 5000);
    }

    @Test
    public void forcedUpgradePromptOnlyInstallsOrExits() throws Exception {
        signInToHome(USER, PASSWORD);
        closeApp();
        offerUpgrade("9.0.0", "FORCE");
        launchApp();
        DialogThemeActivity prompt = systemMessage(286, 20000);
        while (nextStarted() != null) { /* home, under the prompt */ }

        tap(prompt, text(R.string.Install));
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(backend.origin() + "/pages/app_update.html", store.getDataString());
        assertFalse(prompt.isFinishing());
        prompt.onBackPressed();
        assertFalse(prompt.isFinishing());

        List<Intent> closeAll = listen("finish_all_activities_close_app");
        tap(prompt, text(R.string.exit_app));
        assertEquals(1, closeAll.size());
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void optionalUpgradeCanBeDeclined() throws Exception {
        signInToHome(USER, PASSWORD);
        closeApp();
        offerUpgrade("9.0.0", "OPTIONAL");
        launchApp();
        DialogThemeActivity prompt = systemMessage(284, 20000);
        List<Intent> closeAll = listen("finish_all_activities_close_app");
        tap(prompt, text(R.string.no_thanks));
        assertTrue(prompt.isFinishing());
        assertTrue(closeAll.isEmpty());
    }
}
