package app.notification;

import android.util.Patterns;

/** Null-safe string checks. */
public class StringUtils {

    /** True for null, "" and whitespace only. */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean hasText(String s) {
        return !isEmpty(s);
    }

    public static boolean isValidEmail(String s) {
        return s != null && Patterns.EMAIL_ADDRESS.matcher(s.trim()).matches();
    }
}
