package com.cysaro.ijp.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.cysaro.dronalite.ChineseRomsPush.ForegroundServiceForPushNotification;
import com.cysaro.dronalite.activities.AboutUsActivity_New;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.CustomHomeScreenActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ResetPasswordActivity;
import com.cysaro.dronalite.activities.SettingsActivity_New;
import com.cysaro.ijp.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 17: main settings, about, change password. */
public class SettingsTest extends SettingsTestSupport {

    @After
    public void dayMode() {
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, 0);
    }

    @Test
    public void mainSettingsStoreTogglesAndOpenRows() throws Exception {
        Activity home = signInToHome(USER, PASSWORD);
        SettingsActivity_New s = openFromMenu(home, "setting", SettingsActivity_New.class);
        assertTrue(s.emailToggle.isChecked());
        assertFalse(s.audioVideoToggle.isChecked());

        s.emailToggle.performClick();
        s.audioVideoToggle.performClick();
        s.notificationSoundToggle.performClick();
        assertFalse(prefs("email_notification_info_pref").getBoolean("email_notification", true));
        assertTrue(prefs("download_on_cellular_info_pref").getBoolean("download_on_cellular", false));
        assertFalse(prefs("notification_setting_info_pref").getBoolean("notification_sound", true));

        // the auto push toggle starts and stops the push service
        s.pushServiceToggle.performClick();
        assertEquals(ForegroundServiceForPushNotification.class.getName(),
                Shadows.shadowOf(app()).getNextStartedService().getComponent().getClassName());
        s.pushServiceToggle.performClick();
        assertEquals(ForegroundServiceForPushNotification.class.getName(),
                Shadows.shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // clear cache empties the cache folder
        File cached = new File(s.getCacheDir(), "page.bin");
        new FileOutputStream(cached).close();
        s.clearCacheSection.performClick();
        assertFalse(cached.exists());

        // privacy and custom home rows open their screens; no MPIN: no passcode row; no auto-start row
        // on this brand
        s.privacySection.performClick();
        Intent privacy = nextStarted();
        assertEquals(ActionButtonWebview.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getStringExtra("url").endsWith("chan_name=DRONA5_Team3476"));
        s.customHomeSection.performClick();
        assertEquals(CustomHomeScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(View.GONE, s.changePasscodeSection.getVisibility());
        assertEquals(View.GONE, s.autoStartSection.getVisibility());

        // the stored choices are shown the next time
        SettingsActivity_New again = openFromMenu(home, "setting", SettingsActivity_New.class);
        assertFalse(again.emailToggle.isChecked());
        assertTrue(again.audioVideoToggle.isChecked());
        assertFalse(again.notificationSoundToggle.isChecked());

        // dark mode switches the app's night mode and redraws the screen
        again.darkModeToggle.performClick();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(prefs("enable_dark_mode_pref").getBoolean("dark_mode_enabled", false));
        settle(300);
    }

    @Test
    public void resetPasswordRowOnlyWithoutThirdPartyLogin() throws Exception {
        // the web sign-in is a third-party login: such an account has no app password to change
        Activity home = signInToHome(USER, PASSWORD);
        SettingsActivity_New s = openFromMenu(home, "setting", SettingsActivity_New.class);
        assertEquals(View.GONE, s.resetPasswordSection.getVisibility());
        passwordAccount();
        s = openFromMenu(home, "setting", SettingsActivity_New.class);
        assertEquals(View.VISIBLE, s.resetPasswordSection.getVisibility());
    }

    /** An account signed in with its own password (the app's password login is dormant code). */
    private static void passwordAccount() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("third_party_login_key").commit();
    }

    @Test
    public void allowAutoStartOnceAtHomeAndFromSettings() throws Exception {
        ShadowBuild.setBrand("Xiaomi");
        Activity home = signInToHome(USER, PASSWORD);
        assertEquals(AUTO_START, nextComponent());
        launchApp();
        home = follow(HomePackageActivity.class, 10000);
        settle(300);
        assertNull("asked only once", nextComponent());
        SettingsActivity_New s = openFromMenu(home, "setting", SettingsActivity_New.class);
        assertEquals(View.VISIBLE, s.autoStartSection.getVisibility());
        s.autoStartSection.performClick();
        assertEquals(AUTO_START, nextComponent());
    }

    private static final String AUTO_START = "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity";

    /** The next screen of another app that this app opened, or null. */
    private static String nextComponent() {
        Intent i;
        while ((i = nextStarted()) != null) {
            if (i.getComponent() != null && !i.getComponent().getPackageName().equals(app().getPackageName())) {
                return i.getComponent().flattenToString();
            }
        }
        return null;
    }

    @Test
    public void aboutShowsAppBuildAndAboutPage() throws Exception {
        Activity home = signInToHome(USER, PASSWORD);
        AboutUsActivity_New about = openFromMenu(home, "about", AboutUsActivity_New.class);
        assertEquals(backend.origin() + "/pages/about.html", Shadows.shadowOf(about.aboutWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, about.aboutWebView.getVisibility());
        String text = visibleText(about);
        assertTrue(text, text.contains(str(R.string.app_name)));
        assertTrue(text, text.contains(" v" + str(R.string.version_name)));
        // a phone number on the page opens the dialer
        about.aboutWebView.getWebViewClient().shouldOverrideUrlLoading(about.aboutWebView, "tel:+911234567890");
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+911234567890", dial.getDataString());
        about.backSection.performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutTextIsShownAndOemHidesBuildLine() throws Exception {
        backend.store.appMeta.addProperty("about_us", "Team Hub keeps the sales team informed.");
        backend.store.appMeta.addProperty("oem", true);
        Activity home = signInToHome(USER, PASSWORD);
        AboutUsActivity_New about = openFromMenu(home, "about", AboutUsActivity_New.class);
        assertEquals(View.GONE, about.aboutWebView.getVisibility());
        assertEquals("Team Hub keeps the sales team informed.", about.descriptionText.getText().toString());
        assertEquals(View.GONE, about.buildVersionText.getVisibility());
    }

    private ResetPasswordActivity openChangePassword() throws Exception {
        Activity home = signInToHome(USER, PASSWORD);
        passwordAccount();
        SettingsActivity_New s = openFromMenu(home, "setting", SettingsActivity_New.class);
        s.resetPasswordSection.performClick();
        return follow(ResetPasswordActivity.class, 5000);
    }

    private static void fill(ResetPasswordActivity r, String current, String next, String confirm) {
        r.currentPasswordField.setText(current);
        r.newPasswordField.setText(next);
        r.confirmPasswordField.setText(confirm);
        r.resetButton.performClick();
    }

    @Test
    public void changePassword() throws Exception {
        ResetPasswordActivity r = openChangePassword();
        fill(r, PASSWORD, "Asha@456", "Asha@456");
        assertEquals(str(R.string.password_changed), nextMessage());
        assertTrue(r.isFinishing());
        assertEquals("Asha@456", user("1").get("password").getAsString());
    }

    @Test
    public void changePasswordChecksFieldsAndCurrentPassword() throws Exception {
        ResetPasswordActivity r = openChangePassword();
        fill(r, "", "a", "a");
        assertTrue(dialogText().contains(str(R.string.password_cannot_b_empty)));
        fill(r, PASSWORD, "Asha@456", "Asha@457");
        assertTrue(dialogText().contains(str(R.string.password_cannot_b_different)));
        // a wrong current password: the server answers 9 and nothing changes
        fill(r, "Wrong@1", "Asha@456", "Asha@456");
        waitFor("wrong current password", () -> dialogText().contains(str(R.string.old_password_cannot_be_different)), 10000);
        assertFalse(r.isFinishing());
        assertEquals(PASSWORD, user("1").get("password").getAsString());
        // offline: nothing is sent
        Shadows.shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        fill(r, PASSWORD, "Asha@456", "Asha@456");
        assertEquals(str(R.string.no_connectivity), nextMessage());
        assertEquals(PASSWORD, user("1").get("password").getAsString());
    }
}
