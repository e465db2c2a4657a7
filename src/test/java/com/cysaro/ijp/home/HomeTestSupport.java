package com.cysaro.ijp.home;

import android.app.Activity;
import android.app.Dialog;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cysaro.ijp.AppTestBase;
import com.cysaro.ijp.R;

import app.ui.GridFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Host help for the home-screen tests: what the system does and Robolectric leaves out. */
abstract class HomeTestSupport extends AppTestBase {

    /**
     * Before each home test: the meta is new (the session meta is process-wide).
     */
    @Before
    public void setUpHome() {
        backend.store.appMeta.addProperty("modify_date", "2024-07-01 00:00:00");
    }

    @After
    public void tearDownHome() {
        settle(200);
    }

    /** The first page of a paged home grid (GridActivity, FavouriteAppsActivity) once its items are bound. */
    static GridView firstGridPage(FragmentActivity screen) {
        final GridView[] page = new GridView[1];
        waitFor("grid page", () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof GridFragment && f.getView() != null && ((GridFragment) f).firstImage == 0) {
                    page[0] = f.getView().findViewById(R.id.gridView);
                }
            }
            return page[0] != null && page[0].getAdapter() != null;
        }, 10000);
        return page[0];
    }

    /** The texts of a dialog, as a user reads them. */
    static String dialogText(Dialog d) {
        return texts(d.getWindow().getDecorView());
    }

    /** Back as Android does it: pops the activity's fragment back stack first, else finishes (Robolectric only finishes). */
    @Implements(Activity.class)
    public static class BackStackActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            if (!activity.getFragmentManager().isStateSaved() && activity.getFragmentManager().popBackStackImmediate()) {
                return;
            }
            activity.finish();
        }
    }
}
