package com.cysaro.ijp.background;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.recievers.PollReciever;
import com.cysaro.dronalite.services.BackGroundContentReciever;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import app.data.AppDatabase;
import app.notification.AlarmHelper;
import app.notification.AppSession;
import dhq__.e7.CouchDbStore;

/** Issue 18: the content poll, the background sync schedule and the clean-up at start. */
public class BackgroundSyncTest extends BackgroundTestSupport {

    private final AtomicInteger contentFinished = new AtomicInteger();

    @Before
    public void listen() {
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                contentFinished.incrementAndGet();
            }
        }, new IntentFilter("action_get_content_finished"));
    }

    private static ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static int notices(String appId) {
        return AppDatabase.getInstance().getNotificationsByCategory(appId).size();
    }

    @Test
    public void pollAtStartStoresNewMessageAndTellsTheScreens() throws Exception {
        customHome();
        waitFor("poll done", () -> contentFinished.get() == 1, 10000);
        // the first new item of the reply: the micro-app message of the seed
        assertEquals(1, notices("202"));
        assertEquals("9001", AppSession.getInstance().getFlashData().getNotiId());
        assertEquals("202", AppSession.getInstance().getFlashData().getAppId());
    }

    @Test
    public void pollAlarmSetAtStartRunsSilentPollInBackground() throws Exception {
        customHome();
        waitFor("first poll", () -> contentFinished.get() == 1, 10000);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(PollReciever.class.getName())) alarm = a;
        }
        assertNotNull("poll alarm set", alarm);
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);

        // the seed's second message still waits; the alarm goes off
        alarms().fireAlarm(alarm);
        deliverBroadcasts();
        assertEquals(1, runStartedServices());
        waitFor("message stored", () -> notices("204") == 1, 10000);
        settle(300);
        assertEquals("silent: no screen is told", 1, contentFinished.get());
    }

    @Test
    public void cloudantSyncOfOpenedMicroAppStoresItsDocuments() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(300);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb1", "[\"icon\",\"201\",\"action\",\"0\",\"\"]");
        follow(ActionButtonWebview.class, 10000);
        waitFor("sync enqueued", () -> { try { return work("cloudant_sync_201") != null; } catch (Exception e) { throw new AssertionError(e); } }, 10000);
        assertTrue(runWork("cloudant_sync_201") instanceof ListenableWorker.Result.Success);
        CouchDbStore couch = CouchDbStore.getInstance(app());
        assertEquals(24, couch.getDocument("cat201", "", app(), new JSONArray("[\"leave-policy\"]")).getInt("annual_days"));
        assertEquals(12, couch.getDocument("cat201", "", app(), new JSONArray("[\"holidays-2024\"]")).getInt("days"));
        assertEquals("team_hub_3476", couch.getDBDetails("").getString("db_name"));

        // the server out of reach: WorkManager is told to retry later
        backend.stop();
        assertTrue(runWork("cloudant_sync_201") instanceof ListenableWorker.Result.Retry);
    }

    @Test
    public void expiredPdfsDeletedAtStart() throws Exception {
        File dir = new File(app().getFilesDir(), "dhq/PDF");
        assertTrue(dir.mkdirs());
        File expired = new File(dir, "503.pdf");
        File valid = new File(dir, "509.pdf");
        assertTrue(expired.createNewFile() && valid.createNewFile());
        SharedPreferences prefs = app().getSharedPreferences("delete_pdf_info_pref", Context.MODE_PRIVATE);
        prefs.edit().putLong("503", System.currentTimeMillis() - 1000).putLong("509", System.currentTimeMillis() + 86_400_000L).commit();

        customHome();
        assertFalse(expired.exists());
        assertTrue(valid.exists());
        assertEquals(1, prefs.getAll().size());
        assertTrue(prefs.contains("509"));
    }

    @Test
    public void cancelAllAlarmsCancelsTheServiceAlarmOfAClass() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        PendingIntent service = PendingIntent.getService(app(), 0, new Intent(app(), BackGroundContentReciever.class), PendingIntent.FLAG_IMMUTABLE);
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_HOUR, service);
        PollReciever.schedule(app());
        assertEquals(2, alarms().getScheduledAlarms().size());

        AlarmHelper.cancelAllAlarms(app(), BackGroundContentReciever.class);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertNotEquals(service, alarms().getScheduledAlarms().get(0).operation);
    }
}
