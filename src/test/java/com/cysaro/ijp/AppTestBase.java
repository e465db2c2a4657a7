package com.cysaro.ijp;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.RuntimeEnvironment;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.CustomHomeScreenActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.vo.DataVO;
import com.google.gson.JsonObject;
import com.cysaro.dronalite.activities.ThirdPartyLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.net.ApiClient;
import app.ui.dialog.CustomDialog;
import stubs.backend.BackendServer;

/**
 * Runs the app in Robolectric against the backend replacement of stubs/backend, the way the
 * launcher, a user and the sign-in page would drive it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    public static final String USER = "asha.rao@team.example";
    public static final String PASSWORD = "Asha@123";

    protected BackendServer backend;
    private org.robolectric.android.controller.ServiceController<com.liulishuo.filedownloader.services.FileDownloadService.SharedMainProcessService> downloads;

    @Before
    public void startBackend() throws Exception {
        freshProcess();
        // the system runs the download library's service (in the app's process) when the app asks
        downloads = Robolectric.buildService(com.liulishuo.filedownloader.services.FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        backend = BackendServer.start();
        System.setProperty("dhq.backend", backend.origin());
    }

    /**
     * Lets the background tasks this test's app started finish against this test's app and
     * backend; left running, they bind the app database to a finished test's application.
     */
    @After
    public void stopBackend() {
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            settle(100);
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
        }
        // the app is closed: its screens end as Android ends them
        for (ActivityController<? extends Activity> c : running) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // a screen already paused or stopped by its test
            }
        }
        running.clear();
        downloads.destroy();
        if (backend != null) backend.stop();
    }

    /**
     * Each test is a new start of the app: the in-memory session singletons of the process
     * (which Robolectric keeps between the tests of one JVM) start empty again.
     */
    private static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{app.notification.AppSession.class, com.cysaro.dronalite.vo.CatalogueData.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        com.cysaro.dronalite.Utils.Utils.metaInfo = null;
        // the one LocalBroadcastManager outlives the test's application: a fresh one, so that
        // screens of an earlier test get none of this test's broadcasts
        java.lang.reflect.Field lbm = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** The user leaves the screen's app and comes back twice; the app-wide broadcast receivers then. */
    public static Map<BroadcastReceiver, List<?>> receiversAfterLeavingTwice(Activity a) {
        for (int i = 0; i < 2; i++) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        }
        return ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app()), "mReceivers");
    }

    /** Lets the main looper and the app's background work run for about the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** One turn of the host: runs the main looper a little and destroys finished screens. */
    private static void step() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            if (c.get().isFinishing()) {
                running.remove(c);
                c.pause().stop().destroy();
            }
        }
        sleep(20);
    }

    /**
     * Runs the app until the condition holds; fails after the timeout (tripled: CI machines may
     * have two busy cores).
     */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + 3 * timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step();
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Starts an activity with this intent as Android would (create, start, resume, visible). */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        running.add(c);
        return c.get();
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return Shadows.shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the next activity the app asked for; the intent's component names its class. */
    public static Activity startNext() {
        Intent next = nextStarted();
        if (next == null) throw new AssertionError("no activity was started");
        return startIntent(next);
    }

    public static Activity startIntent(Intent next) {
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return start(cls, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the app run, starting each activity it asks for as the system would, until one of the
     * given class is started; returns that one.
     */
    public static <T extends Activity> T follow(Class<T> cls, long timeoutMillis) {
        final Activity[] found = new Activity[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent i;
            while ((i = nextStarted()) != null) {
                if (i.getComponent() == null) continue;
                Activity a = startIntent(i);
                if (cls.isInstance(a)) {
                    found[0] = a;
                    return true;
                }
            }
            return false;
        }, timeoutMillis);
        return cls.cast(found[0]);
    }

    /** The launcher's start of the app. */
    public static SplashScreenActivityNew launchApp() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        return start(SplashScreenActivityNew.class, launch);
    }

    /**
     * Signs in through the web sign-in page the way a user and the page do: opens the page the
     * login screen loaded (from the backend replacement's identity-provider stand-in), posts the
     * user's e-mail and password, and hands the token the page receives to the page's plugin call
     * DronaHQ.setLoginViaOAuthDetails through the Cordova host's exec route.
     */
    public static void signInOnPage(ThirdPartyLoginActivity login, String email, String password) throws Exception {
        String pageUrl = ApiClient.resolveUrl(login.getIntent().getStringExtra("third_party_login_url"));
        String page = http(pageUrl, "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        Matcher m = Pattern.compile("setLoginViaOAuthDetails\", \\[\"([^\"]+)\"\\]").matcher(page);
        if (!m.find()) throw new AssertionError("sign-in page refused: " + page);
        login.webView.getPluginManager().exec("DronaHQ", "setLoginViaOAuthDetails", "cb1", "[\"" + m.group(1) + "\"]");
    }

    /** Fresh start, sign-in through the web page, and the screen the app then opens. */
    public static Activity signIn(String email, String password) throws Exception {
        launchApp();
        settle(500);
        ThirdPartyLoginActivity login = follow(ThirdPartyLoginActivity.class, 10000);
        signInOnPage(login, email, password);
        return login;
    }

    /**
     * A fresh start and a sign-in of the given user, then the app's own routing up to the home
     * screen (HomePackageActivity with the seeded channel's meta); returns the home screen.
     */
    public static Activity signInToHome(String email, String password) throws Exception {
        signIn(email, password);
        return follow(com.cysaro.dronalite.activities.HomePackageActivity.class, 20000);
    }

    /** The home screen of the signed-in user. */
    protected HomePackageActivity home;

    /** Signs in and stays on the home screen. */
    protected HomePackageActivity signedInHome() throws Exception {
        home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        return home;
    }

    /** Sign-in to a channel whose meta names a custom home screen, and that screen. */
    protected CustomHomeScreenActivity customHome() throws Exception {
        JsonObject homeApp = new JsonObject();
        homeApp.addProperty("id", "300");
        homeApp.addProperty("title", "My Home");
        homeApp.addProperty("type", "custom");
        homeApp.addProperty("app_type", "localview");
        homeApp.addProperty("url", backend.origin() + "/apps/202.zip");
        backend.store.appMeta.add("home_category", homeApp);
        signIn(USER, PASSWORD);
        return follow(CustomHomeScreenActivity.class, 20000);
    }

    /** Signs in, opens the feed (inbox) from the home page and taps the card of this content. */
    protected <T extends Activity> T openFromFeed(String cid, Class<T> screen) throws Exception {
        synchronized (backend.store) {
            JsonObject row = new JsonObject();
            row.addProperty("Inbox_id", "990");
            row.addProperty("uid", "1");
            row.addProperty("cid", cid);
            backend.store.inbox.add(row);
        }
        signedInHome();
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cbInbox", "[\"inbox\",\"\",\"\",\"\",\"\"]");
        ListActivity feed = follow(ListActivity.class, 15000);
        int[] at = {-1};
        waitFor("card of " + cid, () -> {
            ListAdapter cards = feed.mainListView.getAdapter();
            for (int i = 0; cards != null && i < cards.getCount(); i++) {
                Object item = cards.getItem(i);
                if (item instanceof DataVO && cid.equals(((DataVO) item).getCid())) at[0] = i;
            }
            return at[0] >= 0;
        }, 15000);
        feed.mainListView.getAdapter().getView(at[0], null, feed.mainListView).performClick();
        return follow(screen, 15000);
    }

    /** Posts a form or JSON (or GETs with null) to the backend replacement; returns the body. */
    public static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", form.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    /** The visible text of a screen, as a user reads it. */
    public static String visibleText(Activity a) {
        return texts(a.getWindow().getDecorView()).trim();
    }

    /** The visible texts under a view, joined by " | ". */
    protected static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Answers the dialog on top with its first (confirming) button. */
    protected static void confirmDialog() {
        ((CustomDialog) ShadowDialog.getLatestDialog()).getPrimaryButton().performClick();
    }

    /** The first view under root that shows exactly this text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = withText(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Collects the local broadcasts of one action. */
    protected static List<Intent> listen(String action) {
        final List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }
}
