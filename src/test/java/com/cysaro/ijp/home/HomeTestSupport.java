package com.cysaro.ijp.home;

import android.app.Application;
import android.content.Intent;


import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysaro.ijp.AppTestBase;
import com.cysaro.ijp.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.GridFragment;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Host help for the home-screen tests: what the system does and Robolectric leaves out. */
final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /**
     * Before each home test: the meta is new (the session meta is process-wide).
     */
    static void prepare(Application app, stubs.backend.BackendServer backend) {
        backend.store.appMeta.addProperty("modify_date", "2024-07-01 00:00:00");
    }

    /** The first page of a paged home grid (GridActivity, FavouriteAppsActivity) once its items are bound. */
    static GridView firstGridPage(FragmentActivity screen) {
        final GridView[] page = new GridView[1];
        AppTestBase.waitFor("grid page", () -> {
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
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Local broadcasts of these actions the app sends from now on. */
    static List<String> listen(Context app, String... actions) {
        final List<String> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String a : actions) filter.addAction(a);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent.getAction());
            }
        }, filter);
        return got;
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
