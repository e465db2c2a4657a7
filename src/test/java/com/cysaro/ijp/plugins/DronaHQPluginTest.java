package com.cysaro.ijp.plugins;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cysaro.dronalite.activities.AboutUsActivity_New;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.SettingsActivity_New;
import com.cysaro.dronalite.recievers.PollReciever;
import com.cysaro.dronalite.services.BackGroundContentReciever;

import com.cysaro.dronalite.Utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import app.data.AppDatabase;
import app.notification.AppSession;
import dhq__.preferences.PreferenceStore;

/** The home page's and the micro apps' calls of the DronaHQ plugin (J40-J60). */
public class DronaHQPluginTest extends PluginTestSupport {

    private HomePackageActivity home;

    private String home(String action, String args, boolean ok) throws Exception {
        if (home == null) home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        return call(home.cordovaWebView, "DronaHQ", action, args, ok);
    }

    /** The page's tap on a micro-app icon: the plugin starts its screen, which opens as the system would. */
    private ActionButtonWebview openMicroApp(String id, String folderId) throws Exception {
        home("navigation", "[\"icon\",\"" + id + "\",\"action\",\"" + folderId + "\",\"\"]", true);
        return follow(ActionButtonWebview.class, 10000);
    }

    private String app(ActionButtonWebview abw, String action, String args, boolean ok) {
        return call(abw.webView, "DronaHQ", action, args, ok);
    }

    @Test
    public void j40_closeContainerMicroAppAndAllApps() throws Exception {
        home("getErrorUser", "[]", false);
        send(home.cordovaWebView, "DronaHQ", "exitContainer", "[]");
        waitFor("hint", () -> "Press back again to exit.".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(home.isFinishing());
        ActionButtonWebview abw = openMicroApp("201", "");
        send(abw.webView, "DronaHQ", "exitAllApps", "[]");
        waitFor("micro app closed", abw::isFinishing, 5000);
        Intent toHome = nextStarted();
        assertEquals(HomePackageActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue((toHome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ActionButtonWebview abw2 = openMicroApp("201", "");
        send(abw2.webView, "DronaHQ", "exitApp", "[]");
        waitFor("micro app closed", abw2::isFinishing, 5000);
        send(home.cordovaWebView, "DronaHQ", "exitContainer", "[]");
        send(home.cordovaWebView, "DronaHQ", "exitContainer", "[]");
        waitFor("home closed on the second press", home::isFinishing, 5000);
    }

    @Test
    public void j41_navigateToNativeScreens() throws Exception {
        home("getErrorUser", "[]", false);
        String[][] routes = {{"setting", SettingsActivity_New.class.getName()}, {"about", AboutUsActivity_New.class.getName()},
                {"inbox", ListActivity.class.getName()}, {"support", ActionButtonWebview.class.getName()}};
        for (String[] route : routes) {
            send(home.cordovaWebView, "DronaHQ", "navigation", "[\"" + route[0] + "\",\"\",\"\",\"\",\"\"]");
            Intent[] started = new Intent[1];
            waitFor(route[0], () -> (started[0] = nextStarted()) != null, 5000);
            assertEquals(route[1], started[0].getComponent().getClassName());
            if (route[0].equals("inbox")) assertTrue(started[0].getBooleanExtra("isInbox", false));
            if (route[0].equals("support")) {
                assertEquals(3, started[0].getIntExtra("actionbuttonscreentype", 0));
                assertEquals(backend.origin() + "/pages/support.html", started[0].getStringExtra("url"));
            }
        }
        home("navigation", "[\"icon\",\"204\",\"action\",\"203\",\"\"]", true);
        Intent app = nextStarted();
        assertEquals(ActionButtonWebview.class.getName(), app.getComponent().getClassName());
        assertEquals("203", app.getStringExtra("catId"));
        assertEquals("204", app.getStringExtra("folderCategoryId"));
        assertTrue(app.getBooleanExtra("isLocalView", false));
        assertEquals(2, app.getIntExtra("actionbuttonscreentype", 0));
    }

    @Test
    public void j42_recentAppsWidgetSlotAndLauncherShortcut() throws Exception {
        home("navigation", "[\"icon\",\"201\",\"action\",\"\",\"\"]", true);
        home("navigation", "[\"icon\",\"205\",\"action\",\"203\",\"\"]", true);
        home("navigation", "[\"icon\",\"201\",\"action\",\"\",\"\"]", true);
        assertEquals("205", new JSONObject(PreferenceStore.getString("micro_app_obj_pref_1", null)).getString("categoryId"));
        assertEquals("201", new JSONObject(PreferenceStore.getString("micro_app_obj_pref_2", null)).getString("categoryId"));
        assertNull(PreferenceStore.getString("micro_app_obj_pref_3", null));
        android.content.pm.ShortcutManager sm = app().getSystemService(android.content.pm.ShortcutManager.class);
        assertEquals("201icon", sm.getDynamicShortcuts().get(0).getId());
    }

    @Test
    public void j43_openUrlInAnotherApp() throws Exception {
        assertEquals("\"success\"", home("handleMedia", "[\"https://docs.example/a.pdf\",\"URL\"]", true));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.example/a.pdf", view.getDataString());
        assertEquals("-1", home("handleMedia", "[\"https://docs.example/a.pdf\",\"URL\",\"nosuchviewer\"]", false));
    }

    @Test
    public void j44_sessionDataForWebApp() throws Exception {
        JSONObject profile = new JSONObject(home("getUserProfile", "[]", true));
        assertEquals("1", profile.getString("uid"));
        assertEquals(USER, profile.getString("user_email"));
        JSONObject token = new JSONObject(text(home("getAccessTokenDetails", "[]", true)));
        assertFalse(token.getString("access_token").isEmpty());
        assertEquals("\"false\"", home("verifyNonce", "[\"not-the-nonce\"]", true));
        String nonce = AppDatabase.getInstance().getNonce(AppSession.getInstance().getDeviceId(home));
        assertEquals("\"true\"", home("verifyNonce", "[\"" + nonce + "\"]", true));
        JSONObject err = new JSONObject(home("getErrorUser", "[]", false));
        assertEquals(0, err.getInt("code"));
        assertEquals("User logged out", err.getString("reason"));
    }

    @Test
    public void j46_homeScreenMetadata() throws Exception {
        JSONObject meta = new JSONObject(home("getApplicationDetails", "[]", true));
        assertEquals("Team Hub", meta.getJSONObject("branding").getString("topbar_text"));
        assertEquals("#1E5AA8", meta.getString("header_color"));
        JSONArray icons = new JSONObject(home("getHomeScreenIcons", "[]", true)).getJSONArray("icons");
        assertEquals("FOLDER", icons.getJSONObject(2).getString("type"));
        assertEquals("204", icons.getJSONObject(2).getJSONArray("icons").getJSONObject(0).getString("id"));
        assertEquals(0, new JSONObject(home("getHiddenIcons", "[]", true)).getJSONArray("icons").length());
        assertEquals("[]", home("getAllInstalledMicroApps", "[]", true));
    }

    @Test
    public void j45_notificationsAndBadgeOfMicroApp() throws Exception {
        home("getErrorUser", "[]", false);
        pollContent();
        waitFor("notification of the expense app stored", () -> AppDatabase.getInstance().getNotificationCategory(9001).equals("202"), 10000);
        ActionButtonWebview abw = openMicroApp("202", "");
        JSONObject noti = new JSONObject(app(abw, "getNotification", "[9001]", true));
        assertEquals("E-17", noti.getString("expense_id"));
        assertEquals("Invalid Notification ID", new JSONObject(app(abw, "getNotification", "[9001]", false)).getString("reason"));
        AppDatabase.getInstance().insertNotification(9003, "202", "{\"status\":\"paid\"}", "2024-05-03 10:00:00");
        JSONArray all = new JSONObject(app(abw, "getAllNotification", "[]", true)).getJSONArray("notifications");
        assertEquals(9003, all.getJSONObject(0).getInt("noti_id"));
        assertEquals("paid", all.getJSONObject(0).getJSONObject("noti_data").getString("status"));
        assertEquals(0, new JSONObject(app(abw, "getAllNotification", "[]", true)).getJSONArray("notifications").length());
        AppDatabase.getInstance().addNotificationMessage("{\"title\":\"New policy\"}");
        assertEquals(1, AppDatabase.getInstance().getUnreadCount());
        send(abw.webView, "DronaHQ", "resetBadge", "[]");
        waitFor("badge cleared", () -> AppDatabase.getInstance().getUnreadCount() == 0, 5000);
    }

    @Test
    public void j48_inboxForWebApp() throws Exception {
        JSONArray page = new JSONObject(text(home("getInbox", "[\"0\",\"2\",\"\",\"\"]", true))).getJSONArray("moduleInbox");
        assertEquals(2, page.length());
        assertEquals("905", page.getJSONObject(0).getString("inbox_id"));
        JSONObject searched = new JSONObject(text(home("getInbox", "[\"0\",\"10\",\"travel\",\"\"]", true)));
        assertEquals("507", searched.getJSONArray("moduleInbox").getJSONObject(0).getJSONObject("content_json").getString("cid"));
        assertEquals("901", new JSONObject(text(home("deleteInbox", "[\"901\"]", true))).getString("inbox_id"));
        assertFalse(backend.store.inbox.toString().contains("\"901\""));
        ShadowConnectivityManager net = Shadows.shadowOf(app().getSystemService(ConnectivityManager.class));
        net.setDefaultNetworkActive(false);
        net.setActiveNetworkInfo(null);
        assertEquals(AppDatabase.getInstance().getOfflineInbox().toString(), home("getInbox", "[\"0\",\"10\",\"\",\"\"]", true));
    }

    @Test
    public void j49_setFavouriteApps() throws Exception {
        String reply = home("setFavouriteApps", "[{\"add_icons\":[{\"id\":\"201\",\"type\":\"a\"}],\"remove_icons\":[]}]", true);
        assertEquals("1", new JSONObject(text(reply)).getString("success"));
        assertEquals(1, Utils.findCategoryById("201").getMyFavorite());
        assertEquals(1, AppDatabase.getInstance().getMetaVO().getActionarray().get(0).getMyFavorite());
        home("setFavouriteApps", "[{\"add_icons\":[],\"remove_icons\":[{\"id\":\"201\",\"type\":\"a\"}]}]", true);
        assertEquals(0, Utils.findCategoryById("201").getMyFavorite());
    }

    @Test
    public void j50_commentsLikesBookmarks() throws Exception {
        assertEquals("1", new JSONObject(home("setUserComment", "[\"501\",\"See you there\"]", true)).getString("success"));
        JSONArray comments = new JSONObject(home("getAllUserCommentList", "[\"501\"]", true)).getJSONArray("comment_list");
        assertEquals("See you there", comments.getJSONObject(comments.length() - 1).getString("user_comment"));
        assertEquals("3", new JSONObject(home("setUserLike", "[\"501\",\"1\"]", true)).getString("like_count"));
        assertTrue(home("getAllUserLikeList", "[\"501\"]", true).contains("Asha Rao"));
        home("setUserBookmark", "[\"505\",\"1\"]", true);
        JSONArray marks = new JSONObject(home("getAllUserBookmarks", "[\"10\",\"0\"]", true)).getJSONArray("user_bookmark");
        assertEquals("505", marks.getJSONObject(0).getJSONObject("content_json").getString("cid"));
    }

    @Test
    public void j51_legacyUploadAndDownloadQueue() throws Exception {
        ActionButtonWebview abw = openMicroApp("201", "");
        send(abw.webView, "DronaHQ", "uploadRequest", "[\"r1\",\"" + backend.origin() + "/forms/leave\",\"POST\",\"{\\\"days\\\":2}\"]");
        send(abw.webView, "DronaHQ", "downloadSync", "[\"cat201\",\"m7\"]");
        assertEquals(1, new JSONObject(app(abw, "getPendingUploadCount", "[]", true)).getInt("count"));
        JSONObject row = new JSONArray(app(abw, "getPendingUploadData", "[]", true)).getJSONObject(0);
        assertEquals("{\"days\":2}", row.getString("requestData"));
        assertEquals(backend.origin() + "/forms/leave", row.getString("remoteUrl"));
        assertEquals("m7", AppDatabase.getInstance().getDownloadSyncs().get(0).getRemoteUrl());
        send(abw.webView, "DronaHQ", "removeDownloadSync", "[\"cat201\",\"m7\"]");
        waitFor("download entry removed", () -> AppDatabase.getInstance().getDownloadSyncs().isEmpty(), 5000);
        send(abw.webView, "DronaHQ", "triggerSync", "[\"upload\"]");
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        waitFor("sync service queued", () -> jobs.getPendingJob(11) != null, 5000);
    }

    @Test
    public void j52_offlineRequestQueue() throws Exception {
        ActionButtonWebview abw = openMicroApp("201", "");
        java.io.File receipt = new java.io.File(app().getCacheDir(), "receipt.jpg");
        java.nio.file.Files.write(receipt.toPath(), new byte[]{1, 2, 3});
        JSONObject comment = new JSONObject().put("type", "addComment").put("data", new JSONObject().put("uid", "1").put("cid", "501").put("user_comment", "Sent when online"));
        JSONObject request = new JSONObject().put("data", comment.toString()).put("remote_url", backend.origin() + "/interface/v3/Community.aspx")
                .put("request_method", "POST").put("request_header", new JSONObject().put("Content-Type", "application/json")).put("ttl", 3600);
        JSONArray reqs = new JSONArray().put(request).put(new JSONObject(request.toString()).put("file_path", new JSONArray().put(receipt.getPath()))).put(new JSONObject(request.toString()));
        JSONArray ids = new JSONArray(app(abw, "uploadMultipleRequest", new JSONArray().put(reqs.toString()).toString(), true));
        assertEquals(3, ids.length());
        JSONArray bad = new JSONArray().put(new JSONObject().put("request_method", "POST"));
        assertEquals(3, new JSONObject(app(abw, "uploadMultipleRequest", new JSONArray().put(bad.toString()).toString(), false)).getInt("code"));
        JSONArray missing = new JSONArray().put(new JSONObject(request.toString()).put("file_path", new JSONArray().put("/sdcard/gone.jpg")));
        assertEquals(6, new JSONObject(app(abw, "uploadMultipleRequest", new JSONArray().put(missing.toString()).toString(), false)).getInt("code"));
        JSONArray pending = new JSONArray(app(abw, "getOfflinePendingSyncData", "[]", true));
        assertEquals(3, pending.length());
        String copy = new JSONArray(pending.getJSONObject(1).getString("file_path")).getString(0);
        assertTrue(copy.startsWith(app().getFilesDir() + "/dhq/OfflineSync/upload/cat201_") && new java.io.File(copy).length() == 3);
        JSONObject detail = new JSONObject(app(abw, "getOfflineRequestDetails", "[\"" + ids.get(0) + "\"]", true));
        assertEquals("Sent when online", new JSONObject(detail.getString("data")).getJSONObject("data").getString("user_comment"));
        assertEquals("[1,3]", app(abw, "removeOfflineSync", new JSONArray().put("[" + ids.get(2) + "," + ids.get(2) + "]").toString(), true));
        assertEquals(0, new JSONArray(app(abw, "getAutoPurgeData", "[]", true)).length());
        app(abw, "triggerOfflineSync", "[]", true);
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, androidx.work.WorkManager.getInstance(app())
                .getWorkInfosForUniqueWork("offline_sync_cat201").get().get(0).getState());
    }

    /** The content poll's alarm goes off as the system delivers it: to its receiver, then the service that one starts. */
    private void pollContent() {
        Intent alarm = Shadows.shadowOf(Shadows.shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
        new PollReciever().onReceive(app(), alarm);
        Intent service = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(BackGroundContentReciever.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackGroundContentReciever.class, service).create().startCommand(0, 1);
    }

    /** The text of a JSON string answer. */
    private static String text(String json) throws Exception {
        return (String) new org.json.JSONTokener(json).nextValue();
    }
}
