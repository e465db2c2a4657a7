// Stand-in for org.apache.cordova.filecompression.FileUtils of the app-side file-compression
// plugin (no registry serves it): turns a picked file's Uri into a file-system path.
package org.apache.cordova.filecompression;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

    /** file:// gives its path; content:// gives the provider's _data column where it has one, else the Uri's path. */
    public static String getPath(Context context, Uri uri) {
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (column >= 0 && cursor.getString(column) != null) {
                        return cursor.getString(column);
                    }
                }
            } catch (RuntimeException ignored) {
                // providers without a _data column
            }
        }
        return uri.getPath();
    }
}
