package com.cysaro.ijp.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.ijp.AppTestBase;

import org.robolectric.shadows.ShadowDialog;

/** Host help for the settings, profile and MPIN tests: the home menu's routes and the app's messages. */
public abstract class SettingsTestSupport extends AppTestBase {

    /** A tap in the home page's menu: the page calls DronaHQ "navigation" with the screen's type. */
    protected static <T extends Activity> T openFromMenu(Activity home, String type, Class<T> cls) {
        ((HomePackageActivity) home).cordovaWebView.getPluginManager()
                .exec("DronaHQ", "navigation", "cb", "[\"" + type + "\",\"\",\"\",\"\",\"\"]");
        return follow(cls, 10000);
    }

    /**
     * The text of the next message the app shows (NotificationHelper opens it as
     * DialogThemeActivity); screens asked for before it are passed over.
     */
    protected String nextMessage() {
        final String[] text = new String[1];
        waitFor("a message", () -> {
            Intent i;
            while ((i = nextStarted()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(DialogThemeActivity.class.getName())) {
                    text[0] = i.getStringExtra("description");
                    return true;
                }
            }
            return false;
        }, 15000);
        return text[0];
    }

    /** The visible text of the dialog shown last. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** The backend's record of a user. */
    protected com.google.gson.JsonObject user(String uid) {
        for (com.google.gson.JsonObject u : backend.store.users) {
            if (u.get("uid").getAsString().equals(uid)) return u;
        }
        return null;
    }

    protected static String str(int id) {
        return app().getString(id);
    }
}
