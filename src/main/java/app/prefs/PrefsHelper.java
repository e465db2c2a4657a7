package app.prefs;

import android.content.Context;

/** Holds the context whose preferences the user list works with. */
public class PrefsHelper {

    private final Context context;

    public PrefsHelper(Context context) {
        this.context = context;
    }
}
