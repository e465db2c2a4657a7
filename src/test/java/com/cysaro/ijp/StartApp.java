package com.cysaro.ijp;

import android.app.Activity;

import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ThirdPartyLoginActivity;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the backend replacement on this
 * machine, launches the app as the launcher does, and prints each screen it reaches with its
 * visible text; then signs the seeded user in through the web sign-in page and prints the home
 * screen. Web pages don't render in this host, so for a web screen it prints the page as its
 * text, and for the home page what the page asks the app for and the menu the page holds.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("Backend replacement: " + backend.origin());
        launchApp();
        ThirdPartyLoginActivity login = follow(ThirdPartyLoginActivity.class, 10000);
        String url = Shadows.shadowOf(login.webView.getView() instanceof android.webkit.WebView
                ? (android.webkit.WebView) login.webView.getView() : null).getLastLoadedUrl();
        show(login, "web sign-in page " + url, http(ApiClient.resolveUrl(url), null));

        System.out.println("\nSigning in as " + USER + " on that page ...");
        signInOnPage(login, USER, PASSWORD);
        HomePackageActivity home = follow(HomePackageActivity.class, 20000);
        settle(1500);
        List<JSONObject> answers = new ArrayList<>();
        home.cordovaWebView.getPluginManager().setResultListener((id, ok, message) -> {
            try { answers.add(new JSONObject(message)); } catch (Exception e) { throw new AssertionError(message); }
        });
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "getApplicationDetails", "details", "[]");
        waitFor("the page's app details", () -> answers.size() >= 1, 10000);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "getHomeScreenIcons", "icons", "[]");
        waitFor("the page's icons", () -> answers.size() >= 2, 10000);
        String pageUrl = Shadows.shadowOf((android.webkit.WebView) home.cordovaWebView.getView()).getLastLoadedUrl();
        String html = new String(home.getAssets().open(pageUrl.replace("file:///android_asset/", "")).readAllBytes(), "UTF-8");
        String page = answers.get(0).getJSONObject("branding").getString("topbar_text") + "\n"
                + "Signed in: " + AppSession.getInstance().getMetaVO().getUserVO().getName()
                + ", channel " + AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(home), home) + "\n"
                + "Icons: " + icons(answers.get(1).getJSONArray("icons")) + "\n"
                + "Menu: " + html.replaceAll("(?s).*<div class=\"menu\">(.*?)</div>.*", "$1").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        show(home, "home web app " + pageUrl, page);
    }

    private static String icons(JSONArray icons) throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < icons.length(); i++) {
            JSONObject icon = icons.getJSONObject(i);
            names.add(icon.getString("title") + (icon.has("icons") ? " [" + icons(icon.getJSONArray("icons")) + "]" : ""));
        }
        return String.join(", ", names);
    }

    private static void show(Activity screen, String what, String page) {
        System.out.println("\n== Screen: " + screen.getClass().getSimpleName() + " (" + what + ")");
        String text = visibleText(screen);
        if (!text.isEmpty()) System.out.println("Visible text: " + text);
        System.out.println("Page:\n" + page.replaceAll("(?s)<script.*?</script>", "").replaceAll("<[^>]+>", " ")
                .replaceAll("[ \\t]+", " ").trim().replaceAll("(?m)^", "  "));
    }
}
