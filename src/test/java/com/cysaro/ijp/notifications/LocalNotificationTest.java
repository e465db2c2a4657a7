package com.cysaro.ijp.notifications;

import android.app.Notification;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.cysaro.dronalite.ChineseRomsPush.ForegroundServiceForPushNotification;
import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.SettingsActivity_New;
import com.cysaro.dronalite.services.MyFirebaseMessagingService;
import com.cysaro.ijp.R;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;

import org.apache.cordova.localnotification.notification.Builder;
import org.apache.cordova.localnotification.notification.ClearReceiver;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import app.notification.NotificationHelper;

import java.time.Duration;

import static org.junit.Assert.*;

public class LocalNotificationTest extends NotificationsTestSupport {

    @Test
    public void reminderOpensItsMicroApp() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB");
        signInToHome(USER, PASSWORD);
        NotificationHelper.showReminderNotification(app(), "Leave reminder", "Apply for your May leave", "201", "{\"month\":\"May\"}", 1);
        Notification reminder = posted("Leave reminder");
        assertEquals("113", reminder.getChannelId());
        assertEquals("Apply for your May leave", text(reminder, Notification.EXTRA_TEXT));

        tap(reminder.contentIntent);
        ActionButtonWebview app = follow(ActionButtonWebview.class, 20000);
        assertEquals("201", app.getIntent().getStringExtra("catId"));
    }

    @Test
    public void packageReadyNotificationListsPackagesAndOpensTheLast() throws Exception {
        signInToHome(USER, PASSWORD);
        NotificationHelper.displayDownloadedZipNotification(app(), 1, packageReady("202", "", "Expense Tracker"));
        NotificationHelper.displayDownloadedZipNotification(app(), 2, packageReady("203", "204", "Store Checklist"));

        assertEquals(1, posted().size());
        Notification ready = posted().get(0);
        assertEquals("112", ready.getChannelId());
        assertEquals("Store Checklist downloaded.", text(ready, Notification.EXTRA_TEXT));
        CharSequence[] lines = ready.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals("Expense Tracker downloaded.", lines[0].toString());
        assertEquals("Store Checklist downloaded.", lines[1].toString());

        tap(ready.contentIntent);
        ActionButtonWebview app = follow(ActionButtonWebview.class, 20000);
        assertEquals("203", app.getIntent().getStringExtra("catId"));
        assertEquals("204", app.getIntent().getStringExtra("folderCategoryId"));
        assertTrue(app.getIntent().getBooleanExtra("isFromLocalZipNotificaiton", false));
        assertEquals(2, app.getIntent().getIntExtra("actionbuttonscreentype", 0));
    }

    /** The bundle Utils.showInstalledNotification hands over when a package finished unpacking. */
    private Bundle packageReady(String catId, String folderCategoryId, String title) {
        Bundle b = new Bundle();
        b.putString("catId", catId);
        b.putString("folderCategoryId", folderCategoryId);
        b.putString("title", title);
        b.putString("url", backend.origin() + "/apps/" + (folderCategoryId.isEmpty() ? catId : folderCategoryId) + ".zip");
        b.putBoolean("isLocalView", true);
        return b;
    }

    @Test
    public void microAppLocalNotificationOpensTheMicroApp() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb7", "[\"icon\",\"201\",\"action\",\"\",\"\"]");
        follow(ActionButtonWebview.class, 20000);

        NotificationCompat.Builder built = localNotification("{\"id\":7,\"title\":\"Leave approved\",\"text\":\"10 May is approved\",\"badge\":2,\"color\":\"2E7D32\",\"led\":\"FF0000\",\"ongoing\":true}");
        Notification n = built.build();
        assertEquals("Leave approved", text(n, Notification.EXTRA_TITLE));
        assertEquals("10 May is approved", text(n, Notification.EXTRA_TEXT));
        assertEquals(2, n.number);
        assertEquals(0xFF2E7D32, n.color);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        tap(n.contentIntent);
        Intent open = nextStarted();
        assertEquals(ActionButtonWebview.class.getName(), open.getComponent().getClassName());
        assertEquals("201", open.getStringExtra("catId"));
        assertTrue(open.getBooleanExtra("isFromLocalZipNotificaiton", false));
        assertEquals(2, open.getIntExtra("actionbuttonscreentype", 0));

        tap(n.deleteIntent);
        Intent cleared = Shadows.shadowOf(app()).getBroadcastIntents().get(Shadows.shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals(ClearReceiver.class.getName(), cleared.getComponent().getClassName());
        assertEquals("7", cleared.getAction());
    }

    @Test
    public void withoutAnOpenMicroAppTheTapLaunchesTheApp() throws Exception {
        signInToHome(USER, PASSWORD);
        Notification n = localNotification("{\"id\":8,\"title\":\"Sync done\",\"text\":\"3 forms sent\"}").build();
        tap(n.contentIntent);
        assertEquals(SplashScreenActivityNew.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** What the local-notification plugin's Builder prepares for these options. */
    private static NotificationCompat.Builder localNotification(String options) throws Exception {
        org.apache.cordova.localnotification.notification.Notification notification = new Builder(app(), new JSONObject(options)).build();
        return ReflectionHelpers.getField(notification, "builder");
    }

    @Test
    public void pushKeepAliveRunsBrieflyInTheForeground() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb8", "[\"setting\",\"\",\"\",\"\",\"\"]");
        SettingsActivity_New settings = follow(SettingsActivity_New.class, 10000);
        settings.findViewById(R.id.tb_enable_push_service).performClick();

        ForegroundServiceForPushNotification keepAlive = runStartedService(ForegroundServiceForPushNotification.class);
        ShadowService shadow = Shadows.shadowOf(keepAlive);
        Notification ongoing = shadow.getLastForegroundNotification();
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("dhq_push_channel", ongoing.getChannelId());
        assertEquals("Checking for new notifications", text(ongoing, Notification.EXTRA_TEXT));
        assertEquals(MyFirebaseMessagingService.class.getName(), Shadows.shadowOf(app()).getNextStartedService().getComponent().getClassName());

        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertFalse(shadow.isForegroundStopped());
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadow.isForegroundStopped());
    }
}
