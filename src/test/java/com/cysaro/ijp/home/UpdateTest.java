package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cysaro.dronalite.Fragments.HomeScreenUpdateFragment;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import app.notification.AppSession;
import dhq__.config.AppConfig;
import sheets.WhatsNewSheet;

/** Updates of micro-app packages (optional or forced) and of the home package. */
public class UpdateTest extends HomeTestSupport {

    static boolean runs(ActionButtonWebview abw, String version) {
        String url = MicroAppTest.url(abw);
        return url != null && url.contains("cat202_" + version + "/index.html");
    }

    /** Signs in and runs the Expense Tracker micro app once (version 3 installed). */
    ActionButtonWebview installedExpenseTracker() throws Exception {
        MicroAppTest.navigate((HomePackageActivity) signInToHome(USER, PASSWORD), "[\"icon\",\"202\",\"action\",\"0\",\"\"]");
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        waitFor("version 3", () -> runs(abw, "3"), 20000);
        return abw;
    }

    /** The catalogue publishes version 4 of the Expense Tracker with the given install type. */
    void publishVersion4(String installType) {
        synchronized (backend.store) {
            JsonObject app = backend.store.appMeta.getAsJsonArray("action_buttons").get(1).getAsJsonObject();
            app.addProperty("zip_version_code", "4");
            app.addProperty("install_type", installType);
            app.addProperty("whats_new", "Mileage claims.");
            app.addProperty("cat_modify_date", "2024-06-20 08:00:00");
            backend.store.appMeta.addProperty("modify_date", "2024-06-20 08:00:00");
        }
    }

    /** The home screen starts again and fetches the home items; returns it once version 4 is known. */
    HomePackageActivity homeWithVersion4() {
        HomePackageActivity home = start(HomePackageActivity.class, new Intent(app(), HomePackageActivity.class));
        waitFor("version 4 in the meta", () -> "4".equals(Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), "202").getZipVersionCode()), 10000);
        return home;
    }

    @Test
    public void optionalMicroAppUpdate() throws Exception {
        installedExpenseTracker();
        publishVersion4("OPT");
        // the home screen fetches the new home items while the micro app runs: it offers the update
        homeWithVersion4();
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActionButtonWebview update = follow(ActionButtonWebview.class, 10000);
        waitFor("optional update offered", () -> update.skipLayout.getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, update.aboutThisAppLayout.getVisibility());

        update.aboutThisAppButton.performClick();
        waitFor("version 4", () -> runs(update, "4"), 20000);
        assertFalse(new File(app().getFilesDir(), "dhq/Apps/cat202_3").exists());
        waitFor("what's new", () -> update.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet") != null, 5000);
        WhatsNewSheet sheet = (WhatsNewSheet) update.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
        assertEquals("Mileage claims.", ((TextView) sheet.getView().findViewById(R.id.tv_whats_new)).getText().toString());
    }

    @Test
    public void skipKeepsInstalledVersionForcedReplacesIt() throws Exception {
        installedExpenseTracker().finish();
        settle(300);
        publishVersion4("OPT");
        HomePackageActivity home = homeWithVersion4();
        MicroAppTest.navigate(home, "[\"icon\",\"202\",\"action\",\"0\",\"\"]");
        ActionButtonWebview optional = follow(ActionButtonWebview.class, 10000);
        waitFor("optional update offered", () -> optional.skipLayout.getVisibility() == View.VISIBLE, 10000);
        optional.skipDownloadButton.performClick();
        assertTrue(runs(optional, "3"));
        optional.finish();
        settle(300);

        // a forced update replaces the installed version without asking
        publishVersion4("FORCE");
        backend.store.appMeta.addProperty("modify_date", "2024-06-21 08:00:00");
        home = homeWithVersion4();
        waitFor("forced type", () -> "FORCE".equals(Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), "202").getZipDownloadType()), 10000);
        MicroAppTest.navigate(home, "[\"icon\",\"202\",\"action\",\"0\",\"\"]");
        ActionButtonWebview forced = follow(ActionButtonWebview.class, 10000);
        waitFor("version 4", () -> runs(forced, "4"), 20000);
        assertNotEquals(View.VISIBLE, forced.skipLayout.getVisibility());
        assertFalse(new File(app().getFilesDir(), "dhq/Apps/cat202_3").exists());
    }

    /** The home-package update screen with the arguments its code reads, over the home screen. */
    HomeScreenUpdateFragment showHomeUpdate(HomePackageActivity home, String type, boolean initial) {
        CategoryVO homeApp = new CategoryVO();
        homeApp.setCategoryId("300");
        homeApp.setName("My Home");
        homeApp.setImageUrl(backend.origin() + "/images/app_202.png");
        HomeScreenUpdateFragment.category = homeApp;
        // the screen that shows this package follows its download progress
        AppConfig.setActiveCid("cat300");
        Bundle args = new Bundle();
        args.putString("package_download_url", backend.origin() + "/apps/202.zip");
        args.putString("package_category_id", "300");
        args.putString("package_download_type", type);
        args.putBoolean("package_initial_upgrade", initial);
        HomeScreenUpdateFragment update = new HomeScreenUpdateFragment();
        update.setArguments(args);
        update.show(home.getSupportFragmentManager(), "home_update");
        settle(300);
        return update;
    }

    @Test
    public void homePackageUpdate() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(300);
        List<Intent> got = listen("open_custom_home_screen");
        HomeScreenUpdateFragment update = showHomeUpdate(home, "FORCE", true);
        assertEquals(View.VISIBLE, update.progressSection.getVisibility());
        waitFor("home package installed", () -> !got.isEmpty(), 20000);
        assertTrue(new File(app().getFilesDir(), "dhq/ZIPS/cat300.zip").exists());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("home_update"));
    }

    @Test
    public void homePackageUpdateSkipOnlyWhenOptional() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(300);
        HomeScreenUpdateFragment forced = showHomeUpdate(home, "FORCE", false);
        assertEquals(View.GONE, forced.skipSection.getVisibility());
        forced.dismiss();
        settle(300);

        List<Intent> got = listen("action_show_old_homescrn");
        HomeScreenUpdateFragment optional = showHomeUpdate(home, "OPT", false);
        assertEquals(View.VISIBLE, optional.skipSection.getVisibility());
        optional.skipSection.performClick();
        settle(300);
        assertEquals(1, got.size());
        assertFalse(new File(app().getFilesDir(), "dhq/ZIPS/cat300.zip").exists());
    }

    @Test
    public void wrongChecksumNotInstalled() throws Exception {
        synchronized (backend.store) {
            JsonObject app = backend.store.appMeta.getAsJsonArray("action_buttons").get(1).getAsJsonObject();
            app.addProperty("package_checksum", "0badc0de");
        }
        MicroAppTest.navigate((HomePackageActivity) signInToHome(USER, PASSWORD), "[\"icon\",\"202\",\"action\",\"0\",\"\"]");
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        waitFor("reinstall offered", () -> abw.reinstallButton.getVisibility() == View.VISIBLE, 20000);
        assertNull(MicroAppTest.url(abw));
        assertFalse(new File(app().getFilesDir(), "dhq/ZIPS/cat202.zip").exists());
        assertFalse(new File(app().getFilesDir(), "dhq/Apps/cat202_3/index.html").exists());
    }
}
