package com.cysaro.ijp.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.SettingsActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;

import app.data.AppDatabase;
import app.dialogs.SettingsController;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.ui.dialog.CustomDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 17: the connection (proxy) settings screen and "Send logs". */
public class ConnectionSettingsTest extends SettingsTestSupport {

    private static String deviceId() {
        return AppSession.getInstance().getDeviceId(app());
    }

    /** An upload that failed on the connection settings offers them (type 16); the user goes there. */
    private SettingsController openFromConnectionError() throws Exception {
        Activity home = signInToHome(USER, PASSWORD);
        NotificationHelper.handleNotification(home, str(R.string.server_connection_error), str(R.string.wrongproxysettings), 16, 0, false, "");
        follow(DialogThemeActivity.class, 5000).yesButtonSection.performClick();
        return follow(SettingsActivity.class, 15000).settingsView;
    }

    private static void checkProxy(SettingsController c, String address, String port) {
        if (!c.proxyToggle.isChecked()) c.proxyToggle.performClick();
        c.proxyAddressField.setText(address);
        c.portField.setText(port);
        c.checkProxyButton.performClick();
    }

    @Test
    public void setProxyAndCheckTheConnectionThroughIt() throws Exception {
        SettingsController c = openFromConnectionError();
        assertEquals(View.GONE, c.generalLayout.getVisibility());
        assertFalse("Send logs goes with the general section", visibleText(c.activity).contains("Send logs"));
        c.proxyToggle.performClick();
        assertEquals(View.VISIBLE, c.proxyLayout.getVisibility());
        // the backend replacement on this machine answers as the proxy too
        checkProxy(c, "127.0.0.1", String.valueOf(URI.create(backend.origin()).getPort()));
        assertEquals(str(R.string.proxy_update_successfull), nextMessage());
        assertTrue(c.proxyToggle.isChecked());
        assertTrue(AppDatabase.getInstance().isProxyOn(deviceId()));
        assertEquals("127.0.0.1", AppDatabase.getInstance().getSeamlessData(deviceId()).getProxyAddress());
        // back reports "nothing to refresh" to the screen that opened the settings
        c.activity.onBackPressed();
        assertEquals(11, Shadows.shadowOf(c.activity).getResultCode());
    }

    @Test
    public void proxyCheckFailuresUncheckTheProxy() throws Exception {
        SettingsController c = openFromConnectionError();
        checkProxy(c, "", "8080");
        assertEquals(str(R.string.proxy_cannot_b_empty), nextMessage());
        checkProxy(c, "127.0.0.1", "");
        assertEquals(str(R.string.port_cannot_b_empty), nextMessage());
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        checkProxy(c, "127.0.0.1", String.valueOf(closed));
        assertEquals(str(R.string.wrongproxysettings), nextMessage());
        try (ServerSocket proxy = new ServerSocket(0)) {
            new Thread(() -> refuse(proxy)).start();
            checkProxy(c, "127.0.0.1", String.valueOf(proxy.getLocalPort()));
            assertEquals(str(R.string.wrongproxysettings), nextMessage());
        }
        assertFalse(c.proxyToggle.isChecked());
        assertFalse(AppDatabase.getInstance().isProxyOn(deviceId()));
        assertEquals(View.GONE, c.proxyLayout.getVisibility());
    }

    /** A proxy that wants credentials the app has not got: it refuses the request (407). */
    private static void refuse(ServerSocket proxy) {
        try (Socket s = proxy.accept()) {
            s.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"office\"\r\n"
                    + "Content-Length: 6\r\nConnection: close\r\n\r\ndenied").getBytes("UTF-8"));
            s.getInputStream().readAllBytes();
        } catch (IOException ignored) {
            // the test ended before the app asked
        }
    }

    /** The full settings screen (general section shown): started as its code reads it, without "splashscreen". */
    private SettingsActivity openFullSettings() throws Exception {
        signInToHome(USER, PASSWORD);
        return start(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
    }

    @Test
    public void sendLogsToSupport() throws Exception {
        SettingsActivity s = openFullSettings();
        File logs = new File(s.getFilesDir() + "/dhq", "logs.txt");
        logs.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(logs)) {
            out.write("2024-05-02 09:30:00 9085 sample\n".getBytes("UTF-8"));
        }
        s.settingsView.sendLogsButton.performClick();
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(s).getNextStartedActivityForResult();
        assertEquals(100, chooser.requestCode);
        Intent mail = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Name: " + str(R.string.app_name)));
        // the mail app gets the log through the app's file provider, with leave to read it
        Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.cysaro.ijp.fileprovider", stream.getScheme() + "://" + stream.getAuthority());
        try (InputStream in = s.getContentResolver().openInputStream(stream)) {
            assertEquals("2024-05-02 09:30:00 9085 sample\n", new String(in.readAllBytes(), "UTF-8"));
        }
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void factoryResetRestoresDefaultSettings() throws Exception {
        SettingsController c = openFullSettings().settingsView;
        c.soundToggle.performClick();
        c.securityToggle.performClick();
        c.intervalSpinner.setSelection(1);
        settle(200);
        assertFalse(AppDatabase.getInstance().getBooleanSetting(deviceId(), "settings_table", "sound_settings", true));
        assertEquals(1, AppDatabase.getInstance().getIntValue("getcontent_time_settings", "settings_table", deviceId()));
        c.resetButton.performClick();
        ((CustomDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getPrimaryButton().performClick();
        assertEquals(str(R.string.default_settings_reset), nextMessage());
        assertTrue(c.soundToggle.isChecked());
        assertFalse(c.securityToggle.isChecked());
        assertTrue(AppDatabase.getInstance().getBooleanSetting(deviceId(), "settings_table", "sound_settings", false));
        assertFalse(AppDatabase.getInstance().isSecurityOn(deviceId()));
        assertEquals(3, AppDatabase.getInstance().getIntValue("getcontent_time_settings", "settings_table", deviceId()));
    }
}
