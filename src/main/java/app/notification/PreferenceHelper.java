package app.notification;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers (read, write, copy, move) and the few flags kept in the default
 * SharedPreferences: signed in, registered and whether the home-screen walkthrough is due.
 * The file helpers report failure by their result and log it.
 */
public class PreferenceHelper {

    private static final String TAG = "PreferenceHelper";
    public static final String KEY_LOGGED_IN = "logged_in";
    public static final String KEY_REGISTERED = "registered";
    public static final String KEY_SHOWCASE_NEEDED = "showcase_needed";

    public static void setLoginFlag(Context context, boolean loggedIn) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public static void setRegistered(Context context, boolean registered) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_REGISTERED, registered).apply();
    }

    /** The walkthrough is due until it has been stored as not needed. */
    public static boolean isShowcaseNeeded(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(KEY_SHOWCASE_NEEDED, true);
    }

    /** Stores whether the walkthrough is still due (false once it has been gone through). */
    public static void setShowcaseDone(Activity activity, boolean needed) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putBoolean(KEY_SHOWCASE_NEEDED, needed).apply();
    }

    public static File getFile(String path) {
        return new File(path);
    }

    public static double getSizeInBytes(File file) {
        return file.length();
    }

    public static byte[] readFileBytes(String path) {
        return readFileBytes(new File(path));
    }

    public static byte[] readFileBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            Log.e(TAG, "readFileBytes " + file, e);
            return null;
        }
    }

    /** Writes data to path, creating the parent folders; an existing file is kept unless overwrite. */
    public static boolean writeFile(String path, byte[] data, boolean overwrite) {
        File target = new File(path);
        if (target.exists() && !overwrite) {
            return false;
        }
        try (OutputStream out = openTarget(target)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFile " + path, e);
            return false;
        }
    }

    /** Copies a file; an existing target is kept unless overwrite. */
    public static boolean copyFile(String sourcePath, String targetPath, boolean overwrite) {
        File target = new File(targetPath);
        if (target.exists() && !overwrite) {
            return false;
        }
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = openTarget(target)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyFile " + sourcePath, e);
            return false;
        }
    }

    /** Copies the content behind a (content://, file://) uri into a file. */
    public static boolean copyContentToFile(Context context, Uri uri, String targetPath, boolean overwrite) {
        File target = new File(targetPath);
        if (target.exists() && !overwrite) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            try (OutputStream out = openTarget(target)) {
                copy(in, out);
            }
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "copyContentToFile " + uri, e);
            return false;
        }
    }

    /**
     * Moves the folder source into target: everything in source ends up at the same relative
     * place under target (merging with what target already holds) and source is removed.
     */
    public static void moveDirectory(String source, String target) {
        moveInto(new File(source), new File(target));
    }

    private static void moveInto(File source, File target) {
        if (!source.exists()) {
            return;
        }
        if (!target.exists() && source.renameTo(target)) {
            return;
        }
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    moveInto(child, new File(target, child.getName()));
                }
            }
            source.delete();
        } else if (copyFile(source.getPath(), target.getPath(), true)) {
            source.delete();
        }
    }

    private static OutputStream openTarget(File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(target);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
