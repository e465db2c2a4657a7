package com.cysaro.ijp.plugins;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysaro.dronalite.activities.AboutUsActivity_New;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.SettingsActivity_New;
import com.cysaro.dronalite.recievers.PollReciever;
import com.cysaro.dronalite.services.BackGroundContentReciever;
import com.cysaro.dronalite.services.DownloadUploadSyncService;
import com.cysaro.ijp.R;

import com.cysaro.dronalite.Utils.Utils;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import app.data.AppDatabase;
import app.notification.AppSession;
import dhq__.config.AppConfig;
import dhq__.helpers.LocationHelper;
import dhq__.livesync.LiveDbChangesManager;
import dhq__.preferences.PreferenceStore;
import dhq__.queue.DownloadQueue;

/** The home page's and the micro apps' calls of the DronaHQ plugin, their hosts and events. */
public class DronaHQPluginTest extends PluginTestSupport {

    private String home(String action, String args, boolean ok) throws Exception {
        return call(home().cordovaWebView, "DronaHQ", action, args, ok);
    }

    private String app(ActionButtonWebview abw, String action, String args, boolean ok) {
        return call(abw.webView, "DronaHQ", action, args, ok);
    }

    @Test
    public void hostsServePluginsWithUserAgentAndPermissionResults() throws Exception {
        String suffix = " DronaHQ; " + app().getString(R.string.app_name) + "/8.2.29 Crosswalk ";
        ActionButtonWebview abw = openMicroApp("201", "");
        for (CordovaWebView view : new CordovaWebView[]{home.cordovaWebView, abw.webView}) {
            assertTrue(((WebView) view.getView()).getSettings().getUserAgentString().endsWith(suffix));
        }
        assertEquals("Team Hub", new JSONObject(app(abw, "getApplicationDetails", "[]", true)).getJSONObject("branding").getString("topbar_text"));
        assertEquals("\"Invalid action: get\"", call(abw.webView, "DronaHQApp", "get", "[]", false));
        String where = send(abw.webView, "DronaHQ", "getCurrentLocation", "[]");
        waitFor("permission asked", () -> Shadows.shadowOf(abw).getLastRequestedPermission() != null, 5000);
        abw.onRequestPermissionsResult(LocationHelper.LOCATION_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        Object[] denied = result(where, 5000);
        assertFalse((Boolean) denied[0]);
        assertEquals(0, new JSONObject((String) denied[1]).getInt("error_code"));
    }

    @Test
    public void appEventsPushedIntoPages() throws Exception {
        home("getErrorUser", "[]", false);
        broadcast("action_app_meta_finished", new Bundle());
        assertTrue(lastJs(home.cordovaWebView).contains("cordova.fireDocumentEvent('dronahq.app.metaupdate', '')"));
        Bundle installed = new Bundle();
        installed.putString("actionmicroappinstallcompletedcid", "202");
        broadcast("actionmicroappinstallcompleted", installed);
        assertTrue(lastJs(home.cordovaWebView).contains("'dronahq.app.microAppInstalled', '[{\"app_id\":\"202\"}]'"));
        ActionButtonWebview abw = openMicroApp("201", "");
        broadcast("profileImageUpdate", new Bundle());
        assertTrue(lastJs(abw.webView).contains("dronahq.app.profileupdate"));
    }

    /** A local broadcast as the app sends it (Utils.sendLocalBroadcast), delivered now. */
    private static void broadcast(String action, Bundle bundle) {
        LocalBroadcastManager.getInstance(app()).sendBroadcastSync(new Intent(action).putExtra("bundle", bundle));
    }

    private static String lastJs(CordovaWebView view) {
        return String.valueOf(Shadows.shadowOf((WebView) view.getView()).getLastEvaluatedJavascript());
    }

    @Test
    public void closeContainerMicroAppAndAllApps() throws Exception {
        backend.store.appMeta.addProperty("banner_url", "");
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
    public void navigateToNativeScreens() throws Exception {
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
    public void recentAppsWidgetSlotAndLauncherShortcut() throws Exception {
        home("navigation", "[\"icon\",\"201\",\"action\",\"\",\"\"]", true);
        home("navigation", "[\"icon\",\"205\",\"action\",\"203\",\"\"]", true);
        home("navigation", "[\"icon\",\"201\",\"action\",\"\",\"\"]", true);
        assertEquals("205", new JSONObject(PreferenceStore.getString("micro_app_obj_pref_1", null)).getString("categoryId"));
        assertEquals("201", new JSONObject(PreferenceStore.getString("micro_app_obj_pref_2", null)).getString("categoryId"));
        assertNull(PreferenceStore.getString("micro_app_obj_pref_3", null));
        ShortcutManager sm = app().getSystemService(ShortcutManager.class);
        assertEquals("201icon", sm.getDynamicShortcuts().get(0).getId());
    }

    @Test
    public void openUrlInAnotherApp() throws Exception {
        assertEquals("\"success\"", home("handleMedia", "[\"https://docs.example/a.pdf\",\"URL\"]", true));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.example/a.pdf", view.getDataString());
        assertEquals("-1", home("handleMedia", "[\"https://docs.example/a.pdf\",\"URL\",\"nosuchviewer\"]", false));
    }

    @Test
    public void sessionDataForWebApp() throws Exception {
        JSONObject profile = new JSONObject(home("getUserProfile", "[]", true));
        assertEquals("1", profile.getString("uid"));
        assertEquals(USER, profile.getString("user_email"));
        String before = AppDatabase.getInstance().getAccessToken(AppSession.getInstance().getDeviceId(home));
        assertEquals(before, new JSONObject(text(home("getAccessTokenDetails", "[]", true))).getString("access_token"));
        AppDatabase.getInstance().getWritableDatabase().execSQL("UPDATE user_id_table SET token_expiry = 0");
        JSONObject token = new JSONObject(text(home("getAccessTokenDetails", "[]", true)));
        assertNotEquals(before, token.getString("access_token"));
        assertEquals("1", new JSONObject(text(home("setFavouriteApps", "[{\"add_icons\":[],\"remove_icons\":[]}]", true))).getString("success"));
        assertEquals("\"false\"", home("verifyNonce", "[\"not-the-nonce\"]", true));
        String nonce = AppDatabase.getInstance().getNonce(AppSession.getInstance().getDeviceId(home));
        assertEquals("\"true\"", home("verifyNonce", "[\"" + nonce + "\"]", true));
        JSONObject err = new JSONObject(home("getErrorUser", "[]", false));
        assertEquals(0, err.getInt("code"));
        assertEquals("User logged out", err.getString("reason"));
    }

    @Test
    public void homeScreenMetadata() throws Exception {
        backend.store.appMeta.getAsJsonArray("action_buttons").get(0).getAsJsonObject().addProperty("is_hidden", 1);
        JSONObject meta = new JSONObject(home("getApplicationDetails", "[]", true));
        assertEquals("Team Hub", meta.getJSONObject("branding").getString("topbar_text"));
        assertEquals(backend.store.appMeta.get("header_color").getAsString(), meta.getString("header_color"));
        JSONArray icons = new JSONObject(home("getHomeScreenIcons", "[]", true)).getJSONArray("icons");
        assertEquals("202", icons.getJSONObject(0).getString("id"));
        assertEquals("FOLDER", icons.getJSONObject(1).getString("type"));
        assertEquals("204", icons.getJSONObject(1).getJSONArray("icons").getJSONObject(0).getString("id"));
        JSONArray hidden = new JSONObject(home("getHiddenIcons", "[]", true)).getJSONArray("icons");
        assertEquals("201", hidden.getJSONObject(0).getString("id"));
        assertEquals(1, hidden.length());
        assertEquals("[]", home("getAllInstalledMicroApps", "[]", true));
    }

    @Test
    public void notificationsAndBadgeOfMicroApp() throws Exception {
        home("getErrorUser", "[]", false);
        pollContent();
        waitFor("notification of the expense app stored", () -> AppDatabase.getInstance().getNotificationCategory(9001).equals("202"), 10000);
        pollContent();
        waitFor("the next notice on the next poll", () -> AppDatabase.getInstance().getNotificationCategory(9002).equals("204"), 10000);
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
    public void inboxForWebApp() throws Exception {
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
    public void setFavouriteApps() throws Exception {
        String reply = home("setFavouriteApps", "[{\"add_icons\":[{\"id\":\"201\",\"type\":\"a\"}],\"remove_icons\":[]}]", true);
        assertEquals("1", new JSONObject(text(reply)).getString("success"));
        assertEquals(1, Utils.findCategoryById("201").getMyFavorite());
        assertEquals(1, AppDatabase.getInstance().getMetaVO().getActionarray().get(0).getMyFavorite());
        home("setFavouriteApps", "[{\"add_icons\":[],\"remove_icons\":[{\"id\":\"201\",\"type\":\"a\"}]}]", true);
        assertEquals(0, Utils.findCategoryById("201").getMyFavorite());
    }

    @Test
    public void commentsLikesBookmarks() throws Exception {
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
    public void legacyUploadAndDownloadQueue() throws Exception {
        ActionButtonWebview abw = openMicroApp("201", "");
        send(abw.webView, "DronaHQ", "uploadRequest", "[\"r1\",\"" + backend.origin() + "/forms/leave\",\"POST\",\"{\\\"days\\\":2}\"]");
        send(abw.webView, "DronaHQ", "downloadSync", "[\"cat201\",\"m7\"]");
        waitFor("requests stored", () -> AppDatabase.getInstance().getPendingUploads("cat201").size() == 1 && AppDatabase.getInstance().getDownloadSyncs().size() == 1, 5000);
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
        runSyncJob(new Intent(abw, DownloadUploadSyncService.class).putExtra("serviceName", "upload"));
        waitFor("upload sent", () -> AppDatabase.getInstance().getPendingUploads("cat201").isEmpty(), 10000);
        waitFor("page told", () -> String.valueOf(Shadows.shadowOf((WebView) abw.webView.getView()).getLastEvaluatedJavascript())
                .contains("cordova.fireDocumentEvent('dronahq.sync.uploadcomplete', '0')"), 5000);
    }

    /** The system runs the queued job of DownloadUploadSyncService with its work intent. */
    private static void runSyncJob(Intent work) throws Exception {
        DownloadUploadSyncService service = Robolectric.buildService(DownloadUploadSyncService.class).create().get();
        java.lang.reflect.Method handle = DownloadUploadSyncService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
    }

    @Test
    public void offlineRequestQueue() throws Exception {
        ActionButtonWebview abw = openMicroApp("201", "");
        java.io.File receipt = new java.io.File(app().getCacheDir(), "receipt.jpg");
        java.nio.file.Files.write(receipt.toPath(), new byte[]{1, 2, 3});
        JSONObject comment = new JSONObject().put("type", "addComment").put("data", new JSONObject().put("uid", "1").put("cid", "501").put("user_comment", "Sent when online"));
        JSONObject request = new JSONObject().put("data", comment.toString()).put("remote_url", backend.origin() + "/interface/v3/Community.aspx")
                .put("request_method", "POST").put("request_header", new JSONObject().put("Content-Type", "application/json")).put("ttl", 3600);
        JSONArray reqs = new JSONArray().put(request).put(new JSONObject(request.toString()).put("file_path", new JSONArray().put(receipt.getPath())).put("ttl", 1)).put(new JSONObject(request.toString()));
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
        Thread.sleep(1000);
        app(abw, "triggerOfflineSync", "[]", true);
        waitFor("queued comment sent", () -> backend.store.comments.toString().contains("Sent when online"), 15000);
        String sentId = "[\"" + ids.get(0) + "\"]";
        waitFor("request completed", () -> app(abw, "getOfflineRequestDetails", sentId, true).contains("\"is_completed\":true"), 5000);
        assertEquals("1", new JSONObject(new JSONObject(app(abw, "getOfflineRequestDetails", sentId, true)).getString("response")).getString("success"));
        assertEquals(ids.getInt(1), new JSONArray(app(abw, "getAutoPurgeData", "[]", true)).getJSONObject(0).getInt("id"));
    }

    @Test
    public void installAndUninstallMicroApps() throws Exception {
        JSONObject forced = new JSONObject().put("id", "204").put("app_type", "localview").put("install_type", "FORCE")
                .put("download_zip", true).put("zip_version_code", "1").put("url", backend.origin() + "/apps/204.zip");
        JSONObject optional = new JSONObject(forced.toString()).put("id", "202").put("install_type", "OPTIONAL").put("url", backend.origin() + "/apps/202.zip");
        home("downloadMicroApps", new JSONArray().put(forced).put(optional).toString(), true);
        assertNotNull(DownloadQueue.getInstance().get("cat204"));
        assertNull(DownloadQueue.getInstance().get("cat202"));
        java.io.File installed = new java.io.File(app().getFilesDir(), "dhq/Apps/cat202_3");
        installed.mkdirs();
        java.nio.file.Files.write(new java.io.File(installed, "index.html").toPath(), new byte[2048]);
        JSONObject app = new JSONArray(home("getAllInstalledMicroApps", "[]", true)).getJSONObject(0);
        assertEquals("202", app.getString("id"));
        assertTrue(app.getDouble("app_size") > 0);
        JSONArray status = new JSONArray(home("uninstallMicroApp", "[\"202\",\"205\"]", true));
        assertEquals(1, status.getJSONObject(0).getInt("status"));
        assertEquals(2, status.getJSONObject(1).getInt("status"));
        assertFalse(installed.exists());
        assertEquals("[]", home("getAllInstalledMicroApps", "[]", true));
    }

    @Test
    public void installedAppsOfOneFolderListedEachOnce() throws Exception {
        backend.store.appMeta.getAsJsonArray("action_buttons").get(2).getAsJsonObject().getAsJsonArray("actions")
                .get(1).getAsJsonObject().addProperty("app_type", "localview");
        for (String id : new String[]{"204", "205"}) {
            java.io.File installed = new java.io.File(app().getFilesDir(), "dhq/Apps/cat" + id + "_1");
            installed.mkdirs();
            java.nio.file.Files.write(new java.io.File(installed, "index.html").toPath(), new byte[2048]);
        }
        JSONArray apps = new JSONArray(home("getAllInstalledMicroApps", "[]", true));
        assertEquals(2, apps.length());
        assertEquals("204", apps.getJSONObject(0).getString("id"));
        assertEquals("205", apps.getJSONObject(1).getString("id"));
    }

    @Test
    public void styleStatusAndNavigationBar() throws Exception {
        home("setStatusBar", "[\"true\"]", true);
        assertTrue((home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        home("setStatusBar", "[\"false\",\"1A2B3C\",\"3C2B1A\",\"true\"]", true);
        assertEquals(0, home.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertArrayEquals(new int[]{0xFF1A2B3C, 0xFF3C2B1A}, ((GradientDrawable) home.statusBarGradientView.getBackground()).getColors());
        home("setBottomBar", "[\"false\",\"123456\"]", true);
        assertEquals(0xFF123456, home.getWindow().getNavigationBarColor());
        home("setBottomBar", "[\"true\"]", true);
        assertEquals(ContextCompat.getColor(home, R.color.color_black), home.getWindow().getNavigationBarColor());
        home("setBottomBar", "[\"false\",\"zz\"]", false);
        home("resetStatusBarAndBottomBar", "[]", true);
        assertArrayEquals(new int[]{ContextCompat.getColor(home, R.color.home_status_color_1), ContextCompat.getColor(home, R.color.home_status_color_2)},
                ((GradientDrawable) home.statusBarGradientView.getBackground()).getColors());
    }

    @Test
    public void worklightAdapterCall() throws Exception {
        String call = new JSONArray().put(new JSONObject().put("adapter", "DronaFileUploader").put("procedure", "getClaimFiles")
                .put("parameters", new JSONArray().put("[7,8]")).toString()).put(5000).toString();
        assertEquals("0", home("invokeHttpAdapterWL", call, false));
        home("initWLClient", "[]", true);
        JSONObject reply = new JSONObject(home("invokeHttpAdapterWL", call, true));
        assertTrue(reply.getBoolean("isSuccessful"));
        assertEquals("getClaimFiles", reply.getString("procedure"));
        assertEquals(8, reply.getJSONArray("parameters").getJSONArray(0).getInt(1));
        String plain = call.replace("DronaFileUploader", "ClaimsAdapter");
        assertEquals("[7,8]", new JSONObject(home("invokeHttpAdapterWL", plain, true)).getJSONArray("parameters").getString(0));
    }

    @Test
    public void deepLinkDataBetweenMicroApps() throws Exception {
        ActionButtonWebview caller = openMicroApp("201", "");
        send(caller.webView, "DronaHQ", "navigation", "[\"icon\",\"205\",\"action\",\"203\",\"{\\\"order\\\":7}\"]");
        Intent started = startedForResult(caller, 4000);
        ActionButtonWebview callee = (ActionButtonWebview) startIntent(started);
        assertEquals("\"{\\\"order\\\":7}\"", app(callee, "getDeepLinkData", "[]", true));
        app(callee, "passDeepLinkDataCallback", "[\"{\\\"approved\\\":true}\"]", true);
        app(callee, "enableLiveCouchDBChanges", "[false]", true);
        assertFalse(LiveDbChangesManager.getInstance(callee).isLiveChangesEnabled());
        assertEquals("\"\"", home("getDeepLinkData", "[]", true));
        home("enableLiveCouchDBChanges", "[true]", false);
        send(callee.webView, "DronaHQ", "exitApp", "[]");
        waitFor("called app closed", callee::isFinishing, 5000);
        Shadows.shadowOf(caller).receiveResult(started, Shadows.shadowOf(callee).getResultCode(), Shadows.shadowOf(callee).getResultIntent());
        String js = Shadows.shadowOf((WebView) caller.webView.getView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("dronahq.app.dronahqresumewithdata") && js.contains("approved"));
        // a later plain navigation of the same page opens its screen
        send(caller.webView, "DronaHQ", "navigation", "[\"setting\",\"\",\"\",\"\",\"\"]");
        follow(SettingsActivity_New.class, 5000);
    }

    @Test
    public void customTabs() throws Exception {
        home("openCustomBrowser", "[\"https://portal.example/report\",\"#112233\",false,true]", true);
        Intent tab = nextStarted();
        assertEquals("https://portal.example/report", tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
        assertEquals(0xFF112233, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertNotNull(tab.getParcelableArrayListExtra(CustomTabsIntent.EXTRA_MENU_ITEMS));
        home("openCustomBrowser", "[\"https://portal.example/report\",\"blue\",false,false]", true);
        assertEquals(app().getColor(R.color.colorPrimary), nextStarted().getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertEquals("-1", home("warmUpCustomBrowser", "[]", false));
    }

    @Test
    public void gpsStatusAndLocation() throws Exception {
        ShadowLocationManager gps = Shadows.shadowOf(app().getSystemService(LocationManager.class));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(new JSONObject(home("checkGPSStatus", "[]", true)).getBoolean("isGPSEnabled"));
        String turnOn = send(home.cordovaWebView, "DronaHQ", "turnGPSOn", "[]");
        Intent settings = startedForResult(home, 1001);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Shadows.shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(new JSONObject((String) result(turnOn, 5000)[1]).getBoolean("isGPSEnabled"));
        String where = send(home.cordovaWebView, "DronaHQ", "getCurrentLocation", "[]");
        waitFor("permission asked", () -> Shadows.shadowOf(home).getLastRequestedPermission() != null, 5000);
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(LocationHelper.LOCATION_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(19.07);
        fix.setLongitude(72.87);
        fix.setTime(System.currentTimeMillis());
        settle(200);
        gps.simulateLocation(fix);
        JSONObject located = new JSONObject((String) result(where, 5000)[1]);
        assertEquals(19.07, located.getDouble("latitude"), 1e-6);
        assertEquals(72.87, located.getDouble("longitude"), 1e-6);
        assertEquals(72.87, new JSONObject(home("getCurrentLocationOrLastLocation", "[]", true)).getDouble("longitude"), 1e-6);
    }

    @Test
    public void thermalPrinterOnItsStandIn() throws Exception {
        assertEquals("\"No Printer found, Please call init method first\"", home("printWithThermalPrinter", "[\"Receipt\"]", false));
        assertEquals("\"No Printer found\"", home("unPairThermalPrinter", "[]", false));
        home("initThermalPrinter", "[]", true);
        assertEquals("\"No printer paired\"", home("printWithThermalPrinter", "[\"Receipt\"]", false));
    }

    @Test
    public void pickAnnotateAndCompressMedia() throws Exception {
        home();
        java.io.File photo = new java.io.File(app().getCacheDir(), "shelf.png");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        String pick = send(home.cordovaWebView, "DronaHQ", "openFilePicker", "[\"image\"]");
        waitFor("storage permission asked", () -> Shadows.shadowOf(home).getLastRequestedPermission() != null, 5000);
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(2007, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = startedForResult(home, AppConfig.REQUEST_CODE_PICK_IMAGE);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Shadows.shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        String copy = new JSONObject((String) result(pick, 5000)[1]).getString("file_path");
        assertEquals(app().getCacheDir() + "/FilePicker/shelf.png", copy);
        String edit = send(home.cordovaWebView, "DronaHQ", "openImageEditor", "[\"" + copy + "\"]");
        Intent editor = startedForResult(home, AppConfig.REQUEST_CODE_IMAGE_ANNOTATION);
        Activity annotation = startIntent(editor);
        settle(300);
        Shadows.shadowOf(home).receiveResult(editor, Shadows.shadowOf(annotation).getResultCode(), Shadows.shadowOf(annotation).getResultIntent());
        assertEquals(copy, new JSONObject((String) result(edit, 5000)[1]).getString("image_path"));
        String small = new JSONObject(home("compressImage", "[\"" + copy + "\",150,200,80,50]", true)).getString("file_path");
        assertTrue(small.startsWith(app().getCacheDir() + "/Compressed/images/shelf_"));
        Bitmap scaled = android.graphics.BitmapFactory.decodeFile(small);
        assertEquals(200, scaled.getWidth());
        assertEquals(1, new JSONObject(home("compressFile", "[\"" + photo.getPath().replace(".png", ".txt") + "\"]", false)).getInt("error_code"));
    }

    @Test
    public void launcherQuickActions() throws Exception {
        ActionButtonWebview abw = openMicroApp("202", "");
        JSONObject made = new JSONObject(app(abw, "addQuickAction", "[\"scan\",\"Scan a receipt\",\"\",\"Scan\",\"{\\\"go\\\":\\\"scan\\\"}\"]", true));
        assertEquals(0, made.getInt("success"));
        ShortcutInfo shortcut = null;
        for (ShortcutInfo s : app().getSystemService(ShortcutManager.class).getDynamicShortcuts()) if (s.getId().equals("202_scan")) shortcut = s;
        assertEquals("Scan", shortcut.getShortLabel().toString());
        assertEquals("202", shortcut.getIntent().getStringExtra("shortcut_app_id"));
        assertEquals("{\"go\":\"scan\"}", shortcut.getIntent().getStringExtra("payload"));
        assertEquals(3, new JSONObject(app(abw, "addQuickAction", "[\"scan\",\"Scan\",\"\",\"Scan\",\"\"]", false)).getInt("error_code"));
        for (String id : new String[]{"a", "b"}) app(abw, "addQuickAction", "[\"" + id + "\",\"" + id + "\",\"\",\"" + id + "\",\"\"]", true);
        assertEquals(2, new JSONObject(app(abw, "addQuickAction", "[\"c\",\"c\",\"\",\"c\",\"\"]", false)).getInt("error_code"));
        app(abw, "removeQuickAction", "[\"scan\"]", true);
        assertEquals(1, new JSONObject(app(abw, "removeQuickAction", "[\"scan\"]", false)).getInt("error_code"));
        app(abw, "removeAllQuickActions", "[]", true);
        for (ShortcutInfo s : app().getSystemService(ShortcutManager.class).getDynamicShortcuts()) assertFalse(s.getId(), s.getId().startsWith("202_"));
        assertEquals(1, new JSONObject(app(abw, "removeAllQuickActions", "[]", false)).getInt("error_code"));
        // a web-page micro app's quick action opens that app
        app(openMicroApp("201", ""), "addQuickAction", "[\"apply\",\"Apply\",\"\",\"Apply\",\"\"]", true);
        for (ShortcutInfo s : app().getSystemService(ShortcutManager.class).getDynamicShortcuts()) if (s.getId().equals("201_apply")) shortcut = s;
        assertEquals("201", shortcut.getIntent().getStringExtra("shortcut_app_id"));
    }

    /** The content poll's alarm goes off as the system delivers it: to its receiver, then the service that one starts. */
    private void pollContent() {
        Intent alarm = Shadows.shadowOf(Shadows.shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
        new PollReciever().onReceive(app(), alarm);
        Intent service = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals(BackGroundContentReciever.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackGroundContentReciever.class, service).create().startCommand(0, 1);
    }

}
