package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** Stored counters: notification-enabler retries and the download notification id. */
public class CounterPrefs {

    private static final String PREFS_NAME = "counter_info_pref";
    private static final String KEY_RETRY_COUNT = "retry_count";
    private static final String KEY_DOWNLOAD_COUNT = "download_count";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static int getRetryCount(Context context) {
        return prefs(context).getInt(KEY_RETRY_COUNT, 0);
    }

    public static void setRetryCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_RETRY_COUNT, count).apply();
    }

    public static int getDownloadCount(Context context) {
        return prefs(context).getInt(KEY_DOWNLOAD_COUNT, 0);
    }

    public static void setDownloadCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_DOWNLOAD_COUNT, count).apply();
    }
}
