package com.cysaro.ijp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.DronaLoginActivity;
import com.cysaro.dronalite.activities.DronaLoginActivityOpen;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import app.data.AppDatabase;
import app.notification.AppLockHelper;
import app.ui.ScreenshotDialogFragment;

/** The account lock screen and the licence check after sign-in. */
public class AccountLockTest extends AccountTestBase {

    static final String LOCK_MSG = "Your account is locked. Please contact your administrator.";

    /** The signed-in user's account was locked by the administrator; the app starts again. */
    private HomePackageActivity startLocked() throws Exception {
        signInToHome(USER, PASSWORD);
        closeApp();
        setStatus(USER, "locked");
        launchApp();
        return follow(HomePackageActivity.class, 20000);
    }

    private static View lockScreen(final HomePackageActivity home) {
        waitFor("lock screen", () -> home.getSupportFragmentManager().findFragmentByTag("account_lock_dialog") != null, 10000);
        settle(200);
        ScreenshotDialogFragment lock = (ScreenshotDialogFragment) home.getSupportFragmentManager().findFragmentByTag("account_lock_dialog");
        return lock.getDialog().getWindow().getDecorView();
    }

    @Test
    public void lockedAccountSeesTheLockScreenAndLearnMoreClosesTheApp() throws Exception {
        HomePackageActivity home = startLocked();
        View lock = lockScreen(home);
        assertTrue(texts(lock).contains(LOCK_MSG));
        while (nextStarted() != null) { /* screens of the start */ }
        List<Intent> closeAll = listen("finish_all_activities_close_app");

        find(lock, "Learn more").performClick();
        settle(200);
        Intent info = nextStarted();
        assertEquals(Intent.ACTION_VIEW, info.getAction());
        assertEquals(backend.origin() + "/pages/account_locked.html", info.getDataString());
        assertTrue(home.isFinishing());
        assertFalse(closeAll.isEmpty());
    }

    @Test
    public void lockWithoutInfoLinkOnlyClosesTheApp() throws Exception {
        backend.store.channel.getAsJsonObject("lock_info").addProperty("info_url", "");
        HomePackageActivity home = startLocked();
        View lock = lockScreen(home);
        while (nextStarted() != null) { /* screens of the start */ }
        List<Intent> closeAll = listen("finish_all_activities_close_app");

        find(lock, text(R.string.close_app)).performClick();
        settle(200);
        assertNull(nextStarted());
        assertTrue(home.isFinishing());
        assertEquals(1, closeAll.size());
    }

    @Test
    public void lockHoldsOfflineAndIsLiftedWhenTheAccountIsUnlocked() throws Exception {
        lockScreen(startLocked());
        closeApp();
        processEnds();
        setOnline(false);
        launchApp();
        lockScreen(follow(HomePackageActivity.class, 20000));
        closeApp();

        processEnds();
        setOnline(true);
        setStatus(USER, "active");
        launchApp();
        HomePackageActivity home = follow(HomePackageActivity.class, 20000);
        waitFor("lock lifted", () -> !AppDatabase.getInstance().isAppLocked(), 10000);
        settle(500);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("account_lock_dialog"));
    }

    /** The app's process ends: what the app held in memory is gone, its database stays. */
    private static void processEnds() throws Exception {
        Field raised = AppLockHelper.class.getDeclaredField("raised");
        raised.setAccessible(true);
        raised.set(null, false);
    }

    /** Nothing in the app hands the login screens this intent; the check runs when they get it. */
    @Test
    public void licenceCheckAfterSignInClosesTheApp() {
        for (Class<? extends Activity> screen : Arrays.asList(DronaLoginActivity.class, DronaLoginActivityOpen.class)) {
            // both hand over to the web sign-in and finish in onCreate (so Android resumes neither)
            ActivityController<? extends Activity> login = Robolectric.buildActivity(screen, new Intent()).create();
            while (nextStarted() != null) { /* the web sign-in it hands over to */ }
            login.newIntent(new Intent(app(), screen).putExtra("finishTestimonial", true));

            DialogThemeActivity expired = systemMessage(18, 5000);
            assertTrue(visibleText(expired).contains(text(R.string.licenseexpired)));
            assertTrue(visibleText(expired).contains(text(R.string.content_delivery_licence_expired)));
            List<Intent> closeAll = listen("finish_all_activities_close_app");
            tap(expired, text(R.string.ok));
            assertEquals(1, closeAll.size());
            login.destroy();
        }
    }
}
