package com.cysaro.ijp.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.CustomHomeScreenActivity;
import com.cysaro.dronalite.activities.DronaLoginActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.MPinActivity;
import com.cysaro.dronalite.activities.MPinActivityNew;
import com.cysaro.dronalite.activities.SettingsActivity_New;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import app.data.AppDatabase;
import app.notification.AppSession;
import app.ui.dialog.CustomDialog;
import dhq__.util.MpinHasher;
import in.arjsna.passcodeview.PassCodeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 17: create, unlock with, lock out on and change the MPIN. */
public class MpinTest extends SettingsTestSupport {

    private static String storedMpin() {
        return AppDatabase.getInstance().getMpin(AppSession.getInstance().getDeviceId(app()));
    }

    private static String uid() {
        return AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(app()));
    }

    /** Taps the digits on the PIN pad. */
    private static void type(PassCodeView pad, String pin) {
        for (char c : pin.toCharArray()) pad.appendDigit(c - '0');
    }

    /** Sign-in with MPIN on in the app meta: the app asks for a new MPIN. */
    private MPinActivityNew signInWithMpinOn() throws Exception {
        backend.store.appMeta.addProperty("mpin_enabled", true);
        signIn(USER, PASSWORD);
        return follow(MPinActivityNew.class, 20000);
    }

    /** Signed in with an MPIN created; returns the home screen. */
    private Activity signedInWithMpin(String pin) throws Exception {
        MPinActivityNew create = signInWithMpinOn();
        type(create.createPassCodeView, pin);
        type(create.createPassCodeView, pin);
        return follow(HomePackageActivity.class, 20000);
    }

    @Test
    public void createMpinAfterSignIn() throws Exception {
        MPinActivityNew m = signInWithMpinOn();
        assertEquals(View.VISIBLE, m.createPassCodeLayout.getVisibility());
        type(m.createPassCodeView, "1357");
        assertEquals(str(R.string.reenter_mpin), m.enterMpinTextView.getText().toString());
        type(m.createPassCodeView, "1357");
        follow(HomePackageActivity.class, 20000);
        assertEquals(MpinHasher.hash("1357"), storedMpin());
        assertTrue(m.isFinishing());
    }

    @Test
    public void newMpinEntriesMustMatch() throws Exception {
        MPinActivityNew m = signInWithMpinOn();
        type(m.createPassCodeView, "1357");
        type(m.createPassCodeView, "2468");
        assertEquals(str(R.string.mpin_cannot_b_different), ShadowToast.getTextOfLatestToast());
        assertNull(storedMpin());
        assertFalse(m.isFinishing());
        // back to the first entry and again
        m.backImage.performClick();
        type(m.createPassCodeView, "2468");
        type(m.createPassCodeView, "2468");
        follow(HomePackageActivity.class, 20000);
        assertEquals(MpinHasher.hash("2468"), storedMpin());
    }

    @Test
    public void unlockWithMpinAndContinue() throws Exception {
        Activity home = signedInWithMpin("1357");
        // the lock screen over the open screen (as the idle re-lock opens it): unlocking returns there
        AtomicBoolean unlocked = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unlocked.set(true);
            }
        }, new IntentFilter("action_mpin_authentication_done"));
        MPinActivityNew lock = start(MPinActivityNew.class, new Intent(app(), MPinActivityNew.class));
        assertEquals(View.VISIBLE, lock.passCodeLayout.getVisibility());
        type(lock.passCodeView, "1357");
        assertTrue(lock.isFinishing());
        waitFor("unlock reported", unlocked::get, 2000);
        assertFalse(home.isFinishing());
        // a new start of the app asks for the MPIN, then opens the home screen
        launchApp();
        MPinActivityNew atStart = follow(MPinActivityNew.class, 10000);
        type(atStart.passCodeView, "1357");
        follow(HomePackageActivity.class, 10000);
    }

    @Test
    public void notificationTappedWhileLockedOpensAfterUnlock() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB");
        signedInWithMpin("1357");
        while (nextStarted() != null) { }
        start(SplashScreenActivityNew.class, new Intent(app(), SplashScreenActivityNew.class)
                .putExtra("notificationPage", true).putExtra("cid", "501").putExtra("message", "New article"));
        MPinActivityNew lock = follow(MPinActivityNew.class, 10000);
        type(lock.passCodeView, "1357");
        Intent next = nextStarted();
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(HomePackageActivity.class.getName())
                || next.getComponent().getClassName().equals(CustomHomeScreenActivity.class.getName()));
        assertEquals("501", next.getStringExtra("cid"));
        assertTrue(next.getBooleanExtra("notificationPage", false));
        assertTrue(lock.isFinishing());
    }

    /** Biometrics on and a finger enrolled: a new start of the app opens the fingerprint dialog. */
    private MPinActivityNew lockedWithFingerprint() throws Exception {
        backend.store.appMeta.addProperty("biometric_enabled", true);
        signedInWithMpin("1357");
        ShadowFingerprintManager finger = org.robolectric.shadow.api.Shadow.extract(app().getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        launchApp();
        return follow(MPinActivityNew.class, 10000);
    }

    @Test
    public void fingerprintUnlocksAndItsFailuresCountAsTries() throws Exception {
        MPinActivityNew lock = lockedWithFingerprint();
        ShadowFingerprintManager finger = org.robolectric.shadow.api.Shadow.extract(app().getSystemService(FingerprintManager.class));
        assertEquals(View.GONE, lock.passCodeLayout.getVisibility());
        assertTrue(lock.fingerprintDialog.isShowing());
        finger.authenticationFails();
        assertEquals(8, lock.remainingTries);
        finger.authenticationSucceeds();
        follow(HomePackageActivity.class, 10000);
    }

    @Test
    public void cancellingTheFingerprintDialogAsksForTheMpinWithoutUsingATry() throws Exception {
        MPinActivityNew lock = lockedWithFingerprint();
        lock.fingerprintDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(200);
        assertEquals(View.VISIBLE, lock.passCodeLayout.getVisibility());
        assertEquals(View.GONE, lock.incorrectMpinSection.getVisibility());
        assertEquals(9, lock.remainingTries);
    }

    @Test
    public void backOnLockScreenClosesTheApp() throws Exception {
        Activity home = signedInWithMpin("1357");
        MPinActivityNew lock = start(MPinActivityNew.class, new Intent(app(), MPinActivityNew.class));
        lock.onBackPressed();
        settle(300);
        assertTrue(lock.isFinishing());
        assertTrue(home.isFinishing());
    }

    private MPinActivityNew lockedAtStart() throws Exception {
        signedInWithMpin("1357");
        launchApp();
        return follow(MPinActivityNew.class, 10000);
    }

    @Test
    public void tenWrongTriesLogOut() throws Exception {
        MPinActivityNew lock = lockedAtStart();
        for (int left = 9; left >= 1; left--) {
            type(lock.passCodeView, "0000");
            assertEquals(String.format(str(R.string.incorrect_mpin_message), left), lock.incorrectMpinMessage.getText().toString());
        }
        assertTrue(dialogText().isEmpty());
        type(lock.passCodeView, "0000");
        assertTrue(dialogText().contains(str(R.string.mpin_max_tries)));
        ((CustomDialog) ShadowDialog.getLatestDialog()).getOkButton().performClick();
        follow(DronaLoginActivity.class, 10000);
        assertNull(uid());
    }

    @Test
    public void forgotMpinLogsOutAfterConfirmation() throws Exception {
        MPinActivityNew lock = lockedAtStart();
        lock.forgotMpinText.performClick();
        assertTrue(dialogText().contains(str(R.string.forgot_mpin_message)));
        ((CustomDialog) ShadowDialog.getLatestDialog()).getSecondaryButton().performClick();
        settle(200);
        assertEquals("1", uid());
        lock.forgotMpinText.performClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).getPrimaryButton().performClick();
        follow(DronaLoginActivity.class, 10000);
        assertNull(uid());
        assertNull("the next sign-in creates a new MPIN", storedMpin());
    }

    private MPinActivityNew openChangeMpin(Activity home) {
        SettingsActivity_New s = openFromMenu(home, "setting", SettingsActivity_New.class);
        assertEquals(View.VISIBLE, s.changePasscodeSection.getVisibility());
        s.changePasscodeSection.performClick();
        return follow(MPinActivityNew.class, 5000);
    }

    @Test
    public void changeMpinFromSettings() throws Exception {
        Activity home = signedInWithMpin("1357");
        MPinActivityNew verify = openChangeMpin(home);
        type(verify.passCodeView, "1357");
        assertTrue(verify.isFinishing());
        MPinActivityNew change = follow(MPinActivityNew.class, 5000);
        assertEquals(View.VISIBLE, change.createPassCodeLayout.getVisibility());
        type(change.createPassCodeView, "8642");
        type(change.createPassCodeView, "8642");
        assertEquals(str(R.string.mpin_screen_change_success), nextMessage());
        assertTrue(change.isFinishing());
        assertEquals(MpinHasher.hash("8642"), storedMpin());
        assertFalse(home.isFinishing());
    }

    @Test
    public void changeMpinNeedsTheCurrentMpin() throws Exception {
        Activity home = signedInWithMpin("1357");
        MPinActivityNew verify = openChangeMpin(home);
        type(verify.passCodeView, "9999");
        assertEquals(String.format(str(R.string.incorrect_mpin_message), 9), verify.incorrectMpinMessage.getText().toString());
        assertFalse(verify.isFinishing());
        assertEquals(MpinHasher.hash("1357"), storedMpin());
        // leaving the change with back keeps the app open
        verify.onBackPressed();
        assertFalse(home.isFinishing());
    }

    @Test
    public void olderMpinScreenHandsOverToTheNewOne() throws Exception {
        signedInWithMpin("1357");
        start(MPinActivity.class, new Intent(app(), MPinActivity.class).putExtra("fromSplash", true));
        MPinActivityNew lock = follow(MPinActivityNew.class, 5000);
        type(lock.passCodeView, "1357");
        assertTrue(lock.isFinishing());
    }
}
