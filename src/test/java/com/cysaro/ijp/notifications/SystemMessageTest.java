package com.cysaro.ijp.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.os.Vibrator;
import android.widget.TextView;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.NotificationActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.data.AppDatabase;
import app.notification.AppSession;
import app.notification.NotificationHelper;

import static org.junit.Assert.*;

public class SystemMessageTest extends NotificationsTestSupport {

    @Test
    public void pushForMissingContentShowsSystemMessage() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB");
        signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Old article", "payload", "This one was removed", "cid", "999", "noti_id", "73"));
        tap(posted("Old article").contentIntent);

        DialogThemeActivity dialog = follow(DialogThemeActivity.class, 20000);
        assertEquals(app().getString(R.string.systemmessage), dialog.getIntent().getStringExtra("title"));
        String shown = visibleText(dialog);
        assertTrue(shown, shown.contains("Info") && shown.contains("Content not found."));
        dialog.findViewById(R.id.okbtnlayout).performClick();
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void popupSoundAndVibrationFollowTheUserSettings() throws Exception {
        Activity home = signInToHome(USER, PASSWORD);
        String device = AppSession.getInstance().getDeviceId(home);
        AppDatabase.getInstance().updateColumn(device, "false", "settings_table", "popup_settings", "device_id");
        Vibrator vibrator = (Vibrator) home.getSystemService(Context.VIBRATOR_SERVICE);

        NotificationHelper.handleNotification(home, "Download", "Low space", 22, 5, true, "");
        assertNull("no popup while popups are off", nextStarted());
        assertFalse(Shadows.shadowOf(vibrator).isVibrating());

        NotificationHelper.handleNotification(home, "Download", "Storage full", 22, 9008, true, "");
        assertEquals(DialogThemeActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(Shadows.shadowOf(vibrator).isVibrating());
        assertEquals(200, Shadows.shadowOf(vibrator).getMilliseconds());

        AppDatabase.getInstance().updateColumn(device, "false", "settings_table", "vibrate_settings", "device_id");
        settle(400);
        NotificationHelper.handleNotification(home, "Info", "Saved", 1, 0, true, "");
        assertNotNull(nextStarted());
        assertFalse(Shadows.shadowOf(vibrator).isVibrating());
    }

    @Test
    public void messageAnswersActByType() throws Exception {
        Activity home = signInToHome(USER, PASSWORD);
        waitFor("inbox cached", () -> AppDatabase.getInstance().getInboxItems() != null && !AppDatabase.getInstance().getInboxItems().isEmpty(), 20000);

        NotificationHelper.handleNotification(home, "Reminder", "501", 14, 0, false, "");
        DialogThemeActivity reminder = follow(DialogThemeActivity.class, 5000);
        assertTrue(visibleText(reminder), visibleText(reminder).contains("Reminder: Q2 kick-off highlights"));
        reminder.findViewById(R.id.yesButtonSection).performClick();
        Intent open = nextStarted();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("501", open.getStringExtra("activitytolaunch"));
        assertTrue(reminder.isFinishing());

        NotificationHelper.handleNotification(home, "Settings", "Turn on downloads over mobile data", 179, 0, false, "");
        DialogThemeActivity settings = follow(DialogThemeActivity.class, 5000);
        assertTrue(visibleText(settings).contains(app().getString(R.string.gotosettings)));
        settings.findViewById(R.id.yesButtonSection).performClick();
        assertEquals(com.cysaro.dronalite.activities.SettingsActivity_New.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void okOnDeactivationClosesEveryScreen() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB");
        Activity first = signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Q2 kick-off", "payload", "Targets for the next quarter", "cid", "501", "noti_id", "71"));
        tap(posted("Q2 kick-off").contentIntent);
        HomePackageActivity home = follow(HomePackageActivity.class, 20000);
        ListActivity inbox = follow(ListActivity.class, 20000);
        NotificationActivity card = follow(NotificationActivity.class, 20000);
        settle(500);

        NotificationHelper.handleNotification(card, app().getString(R.string.Deactivated), "Your account was deactivated", 18, 0, false, "");
        DialogThemeActivity dialog = follow(DialogThemeActivity.class, 5000);
        dialog.findViewById(R.id.okbtnlayout).performClick();
        settle(300);
        for (Activity a : new Activity[]{first, home, inbox, card, dialog}) {
            assertTrue(a.getClass().getSimpleName() + " still open", a.isFinishing() || a.isDestroyed());
        }
    }

    @Test
    public void sixthStartWithNotificationsOffOffersTheSettings() throws Exception {
        Shadows.shadowOf(notificationManager()).setNotificationsEnabled(false);
        signInToHome(USER, PASSWORD);
        for (int start = 2; start <= 6; start++) {
            assertNull("dialog before the sixth check", ShadowDialog.getLatestDialog());
            launchApp();
            follow(HomePackageActivity.class, 20000);
        }
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        TextView message = prompt.findViewById(R.id.messageText);
        assertEquals(app().getString(R.string.notification_enabler_msg) + " " + app().getString(R.string.app_name), message.getText().toString());
        prompt.findViewById(R.id.positiveBtn).performClick();
        Intent settings = nextStarted();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(app().getPackageName(), settings.getStringExtra("app_package"));
        assertFalse(prompt.isShowing());
    }
}
