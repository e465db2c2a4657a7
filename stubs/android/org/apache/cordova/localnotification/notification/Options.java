// Stand-in for org.apache.cordova.localnotification.notification.Options, a sibling of Builder.java
// from the local-notification plugin (no registry serves it): the options of one local
// notification, parsed from its JSON object
//   {"id", "title", "text", "badge", "sound", "smallIcon", "led", "color", "autoClear", "ongoing"}
// (sound: a Uri; smallIcon: a drawable name; led/color: "RRGGBB" or "AARRGGBB" hex).
package org.apache.cordova.localnotification.notification;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import org.json.JSONObject;

public class Options {
    private final Context context;
    private JSONObject options = new JSONObject();

    public Options(Context context) {
        this.context = context;
    }

    public Options parse(JSONObject options) {
        this.options = options;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public String getIdStr() {
        return options.optString("id", "0");
    }

    public String getTitle() {
        return options.optString("title", "");
    }

    public String getText() {
        return options.optString("text", "");
    }

    public int getBadgeNumber() {
        return options.optInt("badge", 0);
    }

    public boolean isAutoClear() {
        return options.optBoolean("autoClear", true);
    }

    public boolean isOngoing() {
        return options.optBoolean("ongoing", false);
    }

    /** null when the notification has no sound. */
    public Uri getSoundUri() {
        String sound = options.optString("sound", "");
        return sound.isEmpty() ? null : Uri.parse(sound);
    }

    /** The drawable resource named by "smallIcon", 0 when there is none. */
    public int getSmallIcon() {
        String name = options.optString("smallIcon", "");
        if (name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** 0 (no LED) when not set. */
    public int getLedColor() {
        return parseColor(options.optString("led", ""));
    }

    public int getColor() {
        return parseColor(options.optString("color", ""));
    }

    private static int parseColor(String hex) {
        if (hex.isEmpty()) {
            return 0;
        }
        String value = hex.startsWith("#") ? hex : "#" + hex;
        try {
            int color = Color.parseColor(value);
            return value.length() == 7 ? color | 0xFF000000 : color;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** The options as JSON text. */
    @Override
    public String toString() {
        return options.toString();
    }
}
