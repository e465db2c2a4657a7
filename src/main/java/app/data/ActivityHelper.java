package app.data;

import android.content.Context;

/**
 * Hands a Context to the data layer before the first database access (activities call it in
 * onCreate, tasks before their writes).
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Opens (or keeps) the app database with the application context.
     */
    public static void init(Context context) {
        AppDatabase.init(context);
    }

    /**
     * Runs when the database file is absent (RegisterTask): drops a helper still bound to the
     * old file, so the next init creates the file and its schema anew.
     */
    public static void initialize() {
        AppDatabase.reset();
    }
}
