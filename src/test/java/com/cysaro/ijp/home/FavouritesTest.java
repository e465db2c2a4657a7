package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.FavouriteAppsActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.AppTestBase;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.data.AppDatabase;
import app.ui.GridFragment;
import app.ui.dialog.CustomDialog;

/** J34: the user picks favourite micro apps and submits them to the app catalogue. */
public class FavouritesTest extends AppTestBase {

    @org.junit.Before
    public void setUpHome() {
        HomeTestSupport.prepare(app(), backend);
    }

    @org.junit.After
    public void tearDownHome() {
        HomeTestSupport.unbindDownloadService();
        settle(200);
    }

    /** The backend's favourites of the user (uid 1). */
    @SuppressWarnings("unchecked")
    Set<String> serverFavourites() throws Exception {
        java.lang.reflect.Field f = backend.store.getClass().getDeclaredField("favourites");
        f.setAccessible(true);
        Set<String> favs = ((Map<String, Set<String>>) f.get(backend.store)).get("1");
        return favs == null ? Collections.<String>emptySet() : favs;
    }

    FavouriteAppsActivity favourites() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(300);
        MicroAppTest.navigate(home, "[\"favourite\",\"\",\"\",\"0\",\"\"]");
        return follow(FavouriteAppsActivity.class, 10000);
    }

    static GridView firstPage(FavouriteAppsActivity screen) {
        final GridView[] page = new GridView[1];
        waitFor("favourites page", () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof GridFragment && f.getView() != null && ((GridFragment) f).firstImage == 0) {
                    page[0] = f.getView().findViewById(R.id.gridView);
                }
            }
            return page[0] != null && page[0].getAdapter() != null;
        }, 10000);
        return page[0];
    }

    @Test
    public void j34_chooseFavouriteApps() throws Exception {
        FavouriteAppsActivity screen = favourites();
        GridView page = firstPage(screen);
        assertEquals("Company News", ((CategoryVO) page.getAdapter().getItem(0)).getName());
        page.getAdapter().getView(0, null, page).performClick();
        screen.findViewById(R.id.mark_app_favourite).performClick();
        waitFor("reply", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog, 10000);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(dialog).contains(app().getString(R.string.favorite_response)));
        assertEquals(new HashSet<>(Collections.singleton("101")), serverFavourites());
        assertEquals(1, AppDatabase.getInstance().getMetaVO().getCategoryarray().get(0).getMyFavorite());

        dialog.getOkButton().performClick();
        HomePackageActivity home = follow(HomePackageActivity.class, 10000);
        assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing() || screen.isDestroyed());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void j34_removeFavouriteOfflineThenOnline() throws Exception {
        // the catalogue already holds one favourite of the user: it sorts first
        java.lang.reflect.Field f = backend.store.getClass().getDeclaredField("favourites");
        f.setAccessible(true);
        ((Map<String, Set<String>>) f.get(backend.store)).put("1", new HashSet<>(Collections.singleton("201")));
        FavouriteAppsActivity screen = favourites();
        GridView page = firstPage(screen);
        assertEquals("201", ((CategoryVO) page.getAdapter().getItem(0)).getCategoryId());
        page.getAdapter().getView(0, null, page).performClick();

        // offline: nothing is sent, a system message tells why
        android.net.ConnectivityManager cm = app().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.mark_app_favourite).performClick();
        DialogThemeActivity notice = follow(DialogThemeActivity.class, 5000);
        assertEquals(app().getString(R.string.no_connectivity), notice.getIntent().getStringExtra("description"));
        assertEquals(Collections.singleton("201"), serverFavourites());

        // online again: the removal reaches the catalogue
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        screen.findViewById(R.id.mark_app_favourite).performClick();
        waitFor("removed", () -> {
            try {
                return serverFavourites().isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 10000);
    }

    static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    static void collect(android.view.View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), sb);
    }
}
