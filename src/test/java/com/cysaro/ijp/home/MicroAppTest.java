package com.cysaro.ijp.home;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.ijp.AppTestBase;

import org.junit.Test;
import org.robolectric.Shadows;

public class MicroAppTest extends AppTestBase {

    static String url(ActionButtonWebview a) {
        return Shadows.shadowOf((WebView) a.webView.getView()).getLastLoadedUrl();
    }

    @Test
    public void j35_runPackagedMicroApp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HomeTestSupport.bindDownloadService(app());
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(500);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb9", "[\"icon\",\"202\",\"action\",\"0\",\"\"]");
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        for (int i = 0; i < 20; i++) { settle(500); System.out.println("URL=" + url(abw) + " TEXT=" + visibleText(abw)); if (url(abw) != null && url(abw).contains("index.html")) break; }
    }

    @org.junit.Ignore @Test
    public void j31_openWebviewItem() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        settle(500);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb9", "[\"icon\",\"201\",\"action\",\"0\",\"\"]");
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        settle(2000);
        System.out.println("URL=" + url(abw) + " TEXT=" + visibleText(abw) + " EV=" + backend.store.events);
    }
}
