package com.cysaro.ijp.background;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.widget.WidgetMicroApps;
import com.cysaro.dronalite.widget.WidgetStatusApp;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Issue 18: the recent micro-apps widget and the pending-approvals widget. */
public class WidgetTest extends BackgroundTestSupport {

    @Test
    public void recentMicroAppsWidgetShowsOpenedAppAndOpensIt() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB"); // the launch screen passes widget taps on
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(300);
        int id = widgets().createWidget(WidgetMicroApps.class, R.layout.widget_micro_apps);
        settle(300);
        assertEquals("No recent apps |", widgetText(id));

        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb1", "[\"icon\",\"201\",\"action\",\"0\",\"\"]");
        follow(ActionButtonWebview.class, 10000);
        deliverBroadcasts();
        waitFor("widget shows the opened app", () -> widgetText(id).equals("Leave Requests |"), 10000);
        assertNotNull(((ImageView) widgets().getViewFor(id).findViewById(R.id.iv_micro_app_1)).getDrawable());

        // a tap on the app opens it through the launch screen
        widgets().getViewFor(id).findViewById(R.id.ll_micro_app_1).performClick();
        Intent tap = nextStarted();
        assertEquals(SplashScreenActivityNew.class.getName(), tap.getComponent().getClassName());
        assertEquals("shortcut_open_microapp", tap.getAction());
        assertEquals("201", tap.getStringExtra("shortcut_app_id"));
        startIntent(tap);
        ActionButtonWebview opened = follow(ActionButtonWebview.class, 10000);
        settle(300);
        assertEquals(backend.origin() + "/pages/leave_requests.html?uid=1", Shadows.shadowOf((WebView) opened.webView.getView()).getLastLoadedUrl());
    }

    @Test
    public void pendingApprovalsWidgetShowsCountAndOpensStatusApp() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB");
        signInToHome(USER, PASSWORD);
        settle(300);
        int id = widgets().createWidget(WidgetStatusApp.class, R.layout.widget_status_app);
        waitFor("count", () -> widgetText(id).matches("Last updated : \\d+:\\d\\d [AP]M \\| 2 \\|"), 10000);

        widgets().getViewFor(id).findViewById(R.id.ll_main).performClick();
        Intent tap = nextStarted();
        assertEquals("openStatusApp", tap.getStringExtra("redirectTo"));
        startIntent(tap);
        ActionButtonWebview status = follow(ActionButtonWebview.class, 10000);
        assertEquals(5, status.getIntent().getIntExtra("actionbuttonscreentype", 0));
        settle(300);
        assertTrue(Shadows.shadowOf((WebView) status.webView.getView()).getLastLoadedUrl()
                .startsWith("file:///android_asset/workflowstatusapp/index.html"));
    }

    @Test
    public void statusWidgetStatesFollowSessionNetworkAndReply() throws Exception {
        // not signed in: the log-in state, whose tap opens the app plainly
        launchApp();
        settle(300);
        int id = widgets().createWidget(WidgetStatusApp.class, R.layout.widget_status_app);
        assertTrue(widgetText(id), widgetText(id).endsWith("Log in to see your status |"));
        while (nextStarted() != null) { }
        widgets().getViewFor(id).findViewById(R.id.ll_main).performClick();
        Intent plain = nextStarted();
        assertEquals(SplashScreenActivityNew.class.getName(), plain.getComponent().getClassName());
        assertFalse(plain.hasExtra("notificationPage"));

        // one pending approval: its description, after a refresh tap
        signInToHome(USER, PASSWORD);
        backend.store.approvals.remove(1);
        widgets().getViewFor(id).findViewById(R.id.ic_refresh).performClick();
        deliverBroadcasts();
        assertEquals("Refreshing, Please wait", ShadowToast.getTextOfLatestToast());
        waitFor("single item", () -> widgetText(id).endsWith("| Travel request T-102 (Mumbai to Pune) |"), 10000);

        // the server out of reach: the error state with NA
        backend.stop();
        widgets().getViewFor(id).findViewById(R.id.ic_refresh).performClick();
        deliverBroadcasts();
        waitFor("error", () -> widgetText(id).endsWith("| NA | Something went wrong!, Trying to reload the widget |"), 20000);

        // no network: the no-internet state without a request
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        widgets().getViewFor(id).findViewById(R.id.ic_refresh).performClick();
        deliverBroadcasts();
        assertTrue(widgetText(id).endsWith("| 0 | No working internet, Please try again with active internet connection |"));
    }

    @Test
    public void widgetWorkerRefreshesPlacedWidgetsFromTheServer() throws Exception {
        signInToHome(USER, PASSWORD);
        settle(300);
        int id = widgets().createWidget(WidgetStatusApp.class, R.layout.widget_status_app);
        waitFor("count", () -> widgetText(id).endsWith("| 2 |"), 10000);
        deliverBroadcasts();
        settle(300);
        // both widgets share one 16-minute schedule
        widgets().createWidget(WidgetMicroApps.class, R.layout.widget_micro_apps);
        assertEquals(1, androidx.work.WorkManager.getInstance(app()).getWorkInfosForUniqueWork("status_app_widget_work").get().size());

        backend.store.approvals.clear();
        assertTrue(runWork("status_app_widget_work") instanceof androidx.work.ListenableWorker.Result.Success);
        deliverBroadcasts();
        waitFor("count 0", () -> widgetText(id).endsWith("| 0 |"), 10000);
    }
}
