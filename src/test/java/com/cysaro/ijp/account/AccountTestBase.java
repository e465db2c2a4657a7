package com.cysaro.ijp.account;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.ijp.AppTestBase;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import app.data.AppDatabase;
import app.notification.AppLockHelper;
import app.notification.AppSession;

/**
 * Host help for the account tests: Play's in-app update service, closing and restarting the app,
 * the system messages it raises, and the passing of time in the stored session.
 */
@Config(shadows = AccountTestBase.ShadowAppUpdateManagerFactory.class)
public abstract class AccountTestBase extends AppTestBase {

    /**
     * Play's update service can't be had here: the app's factory hands out the app-update
     * library's own testing manager, one per test (no update unless a test offers one).
     */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        static FakeAppUpdateManager manager;

        @Implementation
        public static AppUpdateManager create(Context context) {
            if (manager == null) manager = new FakeAppUpdateManager(context.getApplicationContext());
            return manager;
        }
    }

    private final List<Activity> screens = new ArrayList<>();

    /**
     * A fresh install: Play's update service, the app database bound to this test's app, and no
     * session left in memory by an earlier test.
     */
    @Before
    public void freshInstall() throws Exception {
        ShadowAppUpdateManagerFactory.manager = null;
        app.data.ActivityHelper.init(app());
        AppLockHelper.clearLockInfo();
        Field session = AppSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { screens.add(a); }
            public void onActivityDestroyed(Activity a) { screens.remove(a); }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        });
    }

    /**
     * The screens and background tasks of this test end before the next test's app starts (a screen
     * left registered for the app's broadcasts, or a task left running, would act with this
     * test's app in the next one).
     */
    @After
    public void letBackgroundWorkEnd() {
        for (Activity a : new ArrayList<>(screens)) {
            a.finish();
        }
        settle(300);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            settle(100);
        }
    }

    protected static FakeAppUpdateManager playUpdates() {
        return (FakeAppUpdateManager) ShadowAppUpdateManagerFactory.create(app());
    }

    protected JsonObject user(String email) {
        for (JsonObject u : backend.store.users) {
            if (u.get("user_email").getAsString().equalsIgnoreCase(email)) return u;
        }
        throw new AssertionError("no seeded user " + email);
    }

    /** The administrator changes an account's status in the backend. */
    protected void setStatus(String email, String status) {
        user(email).addProperty("status", status);
    }

    /** The user leaves the app: every screen closes (the app's own close-all broadcast). */
    protected static void closeApp() {
        Utils.sendLocalBroadcast("finish_all_activities_close_app", app(), null);
        settle(400);
        while (nextStarted() != null) { /* screens the closing ones asked for are not shown */ }
    }

    /** The next system message of this type the app raises (started as the system would). */
    protected static DialogThemeActivity systemMessage(final int type, long timeout) {
        final DialogThemeActivity[] found = new DialogThemeActivity[1];
        waitFor("system message " + type, () -> {
            Intent i;
            while ((i = nextStarted()) != null) {
                if (i.getComponent() == null) continue;
                Activity a = startIntent(i);
                if (a instanceof DialogThemeActivity && ((DialogThemeActivity) a).messageType == type) {
                    found[0] = (DialogThemeActivity) a;
                    return true;
                }
            }
            return false;
        }, timeout);
        return found[0];
    }

    protected static String deviceId() {
        return AppSession.getInstance().getDeviceId(app());
    }

    /** Time passes: the stored sign-in (token refresh date) is moved back by this many minutes. */
    protected static void minutesPassSinceSignIn(int minutes) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        String then = f.format(new Date(System.currentTimeMillis() - minutes * 60000L));
        AppDatabase.getInstance().getWritableDatabase().execSQL(
                "UPDATE user_id_table SET last_refresh_date = ? WHERE device_id = ?", new Object[]{then, deviceId()});
    }

    /** The device loses (or gets back) its network. */
    protected static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The backend publishes a newer app version of this kind (FORCE or OPTIONAL). */
    protected void offerUpgrade(String version, String type) {
        backend.store.appUpdate.addProperty("latest_version", version);
        backend.store.appUpdate.addProperty("upgrade_type", type);
    }

    /** A user's tap on the control showing this text (taps fall through to a clickable parent). */
    protected static void tap(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) throw new AssertionError("nothing to tap with text \"" + text + "\" in " + visibleText(activity));
        v.performClick();
        settle(200);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static String text(int resId) {
        return app().getString(resId);
    }

    /**
     * Stand-in for Google's sign-in screen (Google Sign-In can't be had here): its activity result
     * carries the Google account of this user of the backend store, as the sign-in library hands
     * it to the app.
     */
    protected static Intent googleSignInResult(JsonObject user) {
        String email = user.get("user_email").getAsString();
        String[] name = user.get("user_name").getAsString().split(" ", 2);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g-" + user.get("uid").getAsString(), null, email,
                name[0] + " " + name[1], name[0], name[1], null, System.currentTimeMillis() / 1000 + 3600,
                "g-" + user.get("uid").getAsString(), new HashSet<Scope>());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    /** The text of the dialog (not a screen) the app shows last. */
    protected static String latestDialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** A tap on the control with this text in the dialog the app shows last. */
    protected static void tapInDialog(String text) {
        View v = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + latestDialogText());
        v.performClick();
        settle(200);
    }
}
