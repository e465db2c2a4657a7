/*
 * Static helpers for background scheduling: one cancels the alarm whose service intent targets a
 * given class, and the other stamps the current moment in GMT using the app's configured date
 * pattern. Neither method keeps state between calls.
 */
package app.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.ijp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AlarmHelper {
    private static final SimpleDateFormat localDF = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
    private static final SimpleDateFormat utcDF;
    public static void cancelAllAlarms(Context context, Class<?> cls){
        AlarmManager alarmManager2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, cls);
        // Request code 0 and the same target component make this intent match an alarm registered
        // the same way, which is what AlarmManager.cancel compares against.
        PendingIntent pendingIntent2 = PendingIntent.getService(context, 0, intent,PendingIntent.FLAG_IMMUTABLE);

        if(alarmManager2 != null)
        {
            try {
                alarmManager2.cancel(pendingIntent2);
            }catch(Exception ex)
            {
                Utils.logException(ex, "cancelAllAlarms", Utils.class.getSimpleName());
            }
        }
    }
    static {
        utcDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    public static String getGmtTimestamp(Context context) {
        DateFormat df = new SimpleDateFormat(context.getResources().getString(R.string.standard_date_format));
        // Forcing GMT makes the stamp independent of the device time zone, so stamps from
        // different devices compare directly.
        df.setTimeZone(TimeZone.getTimeZone("gmt"));
        return df.format(new Date());
    }
}
