package app.cache;

import android.content.Context;

import java.io.File;

/**
 * Disk cache of downloaded images: files/dhq/Images[/subFolder]/name.png (the paths the screens
 * also open directly).
 */
public class ImageCache {

    private final File root;

    public ImageCache(Context context) {
        root = new File(context.getFilesDir(), "dhq/Images");
        root.mkdirs();
    }

    public File getFile(String subFolder, String fileName) {
        File dir = subFolder == null || subFolder.isEmpty() ? root : new File(root, subFolder.replaceAll("^/+", ""));
        dir.mkdirs();
        return new File(dir, fileName + ".png");
    }
}
