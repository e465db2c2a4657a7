package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.GridView;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.FavouriteAppsActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;

/** The user picks favourite micro apps and submits them to the app catalogue. */
public class FavouritesTest extends HomeTestSupport {

    /** The backend's favourites of each user (uid -> ids). */
    @SuppressWarnings("unchecked")
    Map<String, Set<String>> serverFavourites() {
        try {
            java.lang.reflect.Field f = backend.store.getClass().getDeclaredField("favourites");
            f.setAccessible(true);
            return (Map<String, Set<String>>) f.get(backend.store);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    FavouriteAppsActivity favourites() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(300);
        MicroAppTest.navigate(home, "[\"favourite\",\"\",\"\",\"0\",\"\"]");
        return follow(FavouriteAppsActivity.class, 10000);
    }

    @Test
    public void chooseFavouriteApps() throws Exception {
        FavouriteAppsActivity screen = favourites();
        GridView page = firstGridPage(screen);
        assertEquals("Company News", ((CategoryVO) page.getAdapter().getItem(0)).getName());
        page.getAdapter().getView(0, null, page).performClick();
        screen.findViewById(R.id.mark_app_favourite).performClick();
        waitFor("reply", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog, 10000);
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(dialog).contains(app().getString(R.string.favorite_response)));
        assertEquals(Collections.singleton("101"), serverFavourites().get("1"));
        assertEquals(1, AppDatabase.getInstance().getMetaVO().getCategoryarray().get(0).getMyFavorite());

        dialog.getOkButton().performClick();
        HomePackageActivity home = follow(HomePackageActivity.class, 10000);
        assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing() || screen.isDestroyed());
    }

    @Test
    public void removeFavouriteOfflineThenOnline() throws Exception {
        // the catalogue already holds one favourite of the user: it sorts first
        serverFavourites().put("1", new HashSet<>(Collections.singleton("201")));
        FavouriteAppsActivity screen = favourites();
        GridView page = firstGridPage(screen);
        assertEquals("201", ((CategoryVO) page.getAdapter().getItem(0)).getCategoryId());
        page.getAdapter().getView(0, null, page).performClick();

        // offline: nothing is sent, a system message tells why
        android.net.ConnectivityManager cm = app().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.mark_app_favourite).performClick();
        DialogThemeActivity notice = follow(DialogThemeActivity.class, 5000);
        assertEquals(app().getString(R.string.no_connectivity), notice.getIntent().getStringExtra("description"));
        assertEquals(Collections.singleton("201"), serverFavourites().get("1"));

        // online again: the removal reaches the catalogue
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        screen.findViewById(R.id.mark_app_favourite).performClick();
        waitFor("removed", () -> serverFavourites().get("1").isEmpty(), 10000);
    }
}
