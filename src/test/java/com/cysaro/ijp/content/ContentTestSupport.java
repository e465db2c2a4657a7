package com.cysaro.ijp.content;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.view.View;
import android.view.ViewGroup;

import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.services.MediaPlayerService;
import com.cysaro.ijp.AppTestBase;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Reaches content screens the way a signed-in user does, and reads what the backend received. */
public abstract class ContentTestSupport extends AppTestBase {

    /** The app's audio player service, bound to the screens that bind it, as on a device. */
    protected ServiceController<MediaPlayerService> player;

    /** A device's storage is mounted, and the system runs the download library's service. */
    @Before
    public void deviceServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent bind = new Intent(app(), MediaPlayerService.class);
        player = Robolectric.buildService(MediaPlayerService.class, bind).create();
        Shadows.shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), player.get().onBind(bind));
    }

    @After
    public void stopDeviceServices() {
        player.destroy();
        // Screens of this test stay registered in the process-wide broadcast manager: the next
        // test starts with a fresh one, as a new process would.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Signs in, then taps the content's card on the home page (the page's "navigation" call). */
    protected <T extends Activity> T openFromHome(String cid, String type, Class<T> screen) throws Exception {
        home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        return tapHomeCard(cid, type, screen);
    }

    /** Taps the content's card on the home page of the signed-in user. */
    protected <T extends Activity> T tapHomeCard(String cid, String type, Class<T> screen) {
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cbContent",
                "[\"content\",\"" + cid + "\",\"" + type + "\",\"\",\"\"]");
        return follow(screen, 15000);
    }

    protected static <V extends View> V first(View root, Class<V> kind) {
        if (kind.isInstance(root)) return kind.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V hit = first(((ViewGroup) root).getChildAt(i), kind);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** The device is on Wi-Fi (downloads of large media ask for it). */
    protected static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The rows the backend stored for watched/submitted content of this type. */
    protected List<JsonObject> responses(String type) {
        List<JsonObject> out = new ArrayList<>();
        synchronized (backend.store) {
            for (JsonObject r : backend.store.responses) {
                if (type.equals(r.get("type").getAsString())) out.add(r);
            }
        }
        return out;
    }
}
