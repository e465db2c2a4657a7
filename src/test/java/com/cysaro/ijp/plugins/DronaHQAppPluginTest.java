package com.cysaro.ijp.plugins;

import static org.junit.Assert.*;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.BugReportWebviewActivity;
import com.cysaro.dronalite.vo.CatalogueData;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import app.data.AppDatabase;
import app.notification.AppSession;
import app.ui.BannerFragment;

/** The app catalogue and bug report pages' calls of the DronaHQApp plugin. */
public class DronaHQAppPluginTest extends PluginTestSupport {

    /** The home page opens the catalogue entry of an app: the catalogue page in the home screen's banner. */
    private CordovaWebView catalogue(String id, String type) throws Exception {
        send(home().cordovaWebView, "DronaHQ", "navigation", "[\"Catalogue\",\"" + id + "\",\"" + type + "\",\"\",\"\"]");
        Fragment[] banner = new Fragment[1];
        waitFor("catalogue banner", () -> (banner[0] = home.getFragmentManager().findFragmentByTag("Banner")) != null
                && banner[0].getArguments().getString("url").contains("appcatalogue") && ((BannerFragment) banner[0]).webView != null
                && id.equals(CatalogueData.getInstance().getId()), 5000);
        return ((BannerFragment) banner[0]).webView;
    }

    private String app(CordovaWebView page, String action, String args, boolean ok) {
        return call(page, "DronaHQApp", action, args, ok);
    }

    @Test
    public void appCatalogueDetails() throws Exception {
        CordovaWebView page = catalogue("202", "a");
        assertEquals("https://api.appstore.example/interface/v3/", text(app(page, "getEnvironmentDetails", "[]", true)));
        JSONObject details = new JSONObject(app(page, "getAppDetails", "[]", true));
        assertEquals("Expense Tracker", details.getString("app_name"));
        assertEquals("Record expenses offline and submit them for approval.", details.getString("app_description"));
        assertEquals("3", details.getString("new_version"));
        assertEquals("expenses@team.example", details.getString("support_email"));
        assertEquals("202", BannerFragment.getCategory().getCategoryId());
        JSONObject folderApp = new JSONObject(app(page, "getAppDetails", "[\"205\",\"203\"]", true));
        assertEquals("Holiday Calendar", folderApp.getString("app_name"));
        assertEquals("", folderApp.getString("current_version"));
        assertEquals("\"0\"", app(page, "getAppDetails", "[\"999\"]", false));
        assertEquals("\"Invalid action: noSuchAction\"", app(page, "noSuchAction", "[]", false));
    }

    @Test
    public void rateFavouriteAndFeedback() throws Exception {
        CordovaWebView page = catalogue("202", "a");
        app(page, "getAppDetails", "[]", true);
        JSONObject rated = new JSONObject(text(app(page, "setAppRating", "[4]", true)));
        assertEquals(4.0, rated.getDouble("average_rating"), 0);
        assertEquals(4, AppDatabase.getInstance().getMetaVO().getActionarray().get(1).getMyRating());
        assertEquals("1", new JSONObject(text(app(page, "setAppAsFav", "[1]", true))).getString("success"));
        waitFor("favourite saved", () -> AppDatabase.getInstance().getMetaVO().getActionarray().get(1).getMyFavorite() == 1, 5000);
        assertEquals(1, Utils.findCategoryById("202").getMyFavorite());
        String fbId = new JSONObject(text(app(page, "setAppFeedback", "[\"Receipts upload fast now\",0]", true))).getString("feedback_id");
        JSONArray list = new JSONObject(text(app(page, "getAppFeedbackList", "[0,10]", true))).getJSONArray("feedback_list");
        assertEquals(fbId, list.getJSONObject(0).getString("feedback_id"));
        assertEquals("Asha Rao", list.getJSONObject(0).getString("user_name"));
        assertEquals("1", new JSONObject(text(app(page, "setAppFeedback", "[\"  \",0]", true))).getString("resp"));
        assertEquals("\"0\"", app(page, "setAppRating", "[\"five\"]", false));
    }

    @Test
    public void bugReportScreen() throws Exception {
        call(home().cordovaWebView, "DronaHQApp", "openBugFeedbackScreen", "[\"bug\",\"Crash on save\",\"Tap save twice\"]", true);
        BugReportWebviewActivity screen = follow(BugReportWebviewActivity.class, 5000);
        JSONObject details = new JSONObject(text(call(screen.webView, "DronaHQApp", "getBugFeedbackScreenDetails", "[]", true)));
        assertEquals("Crash on save", details.getString("title"));
        assertEquals("c", details.getString("source_type"));
        String reply = text(call(screen.webView, "DronaHQApp", "submitBugFeedbackData", "[\"bug\",\"Crash on save\",\"Tap save twice\",\"\",\"c\",\"0\",\"prod\",\"\"]", true));
        assertEquals("1", new JSONObject(reply).getString("success"));
        JSONObject report = new JSONObject(backend.store.reports.get(0).toString());
        assertEquals("1", report.getString("uid"));
        assertEquals("Android", report.getString("device_type"));
        assertEquals("3476", report.getString("channel_id"));
        Bitmap shot = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        call(screen.webView, "DronaHQApp", "submitBugFeedbackData", new JSONArray().put("bug").put("Blank chart").put("No bars").put(image).toString(), true);
        JSONObject withShot = new JSONObject(backend.store.reports.get(1).toString());
        assertEquals("Blank chart", withShot.getString("title"));
        String key = withShot.getString("image_url").replaceAll(".*/uploads/(.*)\\.png", "$1");
        assertArrayEquals(png.toByteArray(), backend.store.uploads.get(key));
    }

    @Test
    public void pinMicroAppToHomeScreen() throws Exception {
        call(home().cordovaWebView, "DronaHQApp", "addShortcutToHomeScreen", "[\"202\"]", true);
        ShortcutInfo pinned = app().getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
        assertEquals("202icon", pinned.getId());
        assertEquals("Expense Tracker", pinned.getShortLabel().toString());
        Intent open = pinned.getIntent();
        assertEquals("shortcut_open_microapp", open.getAction());
        assertEquals(SplashScreenActivityNew.class.getName(), open.getComponent().getClassName());
        assertEquals("202", open.getStringExtra("shortcut_app_id"));
        assertEquals("\"0\"", call(home.cordovaWebView, "DronaHQApp", "addShortcutToHomeScreen", "[\"999\"]", false));
        // an app whose icon the server no longer has: no shortcut, and the user is told so
        Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), "201").setImageUrl(backend.origin() + "/images/removed_icon");
        call(home.cordovaWebView, "DronaHQApp", "addShortcutToHomeScreen", "[\"201\"]", true);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to add shortcut in offline mode", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app().getSystemService(ShortcutManager.class).getPinnedShortcuts().size());
    }
}
