package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.cysaro.dronalite.Utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.cache.ImageCache;
import app.net.ApiClient;

/**
 * The app's thumbnail loader: an image is looked up in the disk cache under its file name (see
 * ImageCache), downloaded into it when missing, decoded to the requested size off the main thread
 * and then set on the target view or handed to the callback. The static with() is the Glide entry
 * used for one-off loads.
 */
public class ImageLoader {

    public interface ImageLoadCallback {
        void onLoadStarted();

        void onLoadFinished();

        /**
         * bitmap is null when the image could not be had; fileExists tells whether it was cached
         * before this load; fileName is the name the load was given.
         */
        void onBitmapLoaded(Bitmap bitmap, int width, int height, int requestId, boolean fileExists, String fileName);
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final ImageCache cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Future<?>> tasks = new ArrayList<>();
    private volatile boolean released;

    public ImageLoader(Context context) {
        cache = new ImageCache(context);
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    /**
     * Loads into a view: the placeholder shows until the image arrives. The leading int and the
     * trailing flag of the callers' calls are not needed here; scaleToSize makes the bitmap exactly
     * width x height (when both are set), otherwise it is only sampled down to about that size.
     */
    public void load(ImageView target, String fileName, String url, int flags, int width, int height,
                     int requestId, boolean scaleToSize, int placeholderRes, boolean flag) {
        displayImage(target, fileName, url, flags, width, height, requestId, scaleToSize, placeholderRes, flag, false, "");
    }

    public void load(ImageLoadCallback callback, String fileName, String url, int flags, int width, int height,
                     int requestId, boolean scaleToSize, int placeholderRes, boolean flag) {
        start(null, callback, fileName, url, width, height, requestId, scaleToSize, "");
    }

    /**
     * As load, with the cache sub folder (e.g. "/ListImages").
     */
    public void displayImage(ImageView target, String fileName, String url, int flags, int width, int height,
                             int requestId, boolean scaleToSize, int placeholderRes, boolean flag, boolean flag2,
                             String subFolder) {
        if (placeholderRes != 0) {
            target.setImageResource(placeholderRes);
        }
        start(target, null, fileName, url, width, height, requestId, scaleToSize, subFolder);
    }

    public synchronized void cancelAll() {
        for (Future<?> task : tasks) {
            task.cancel(true);
        }
        tasks.clear();
    }

    public void release() {
        released = true;
        cancelAll();
    }

    private synchronized void start(final ImageView target, final ImageLoadCallback callback, final String fileName,
                                    final String url, final int width, final int height, final int requestId,
                                    final boolean scaleToSize, final String subFolder) {
        if (released) {
            return;
        }
        if (callback != null) {
            callback.onLoadStarted();
        }
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).isDone()) {
                tasks.remove(i);
            }
        }
        tasks.add(EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                File file = cache.getFile(subFolder, fileName);
                final boolean fileExists = file.exists();
                Bitmap bitmap = null;
                try {
                    if (!fileExists && url != null && !url.isEmpty() && !url.equalsIgnoreCase("NA")) {
                        download(url, file);
                    }
                    bitmap = decode(file, width, height, scaleToSize);
                } catch (Exception e) {
                    Utils.logMessage("e", "ImageLoader", "image " + fileName + " not loaded: " + e);
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        if (target != null && result != null) {
                            target.setImageBitmap(result);
                        }
                        if (callback != null) {
                            callback.onBitmapLoaded(result, width, height, requestId, fileExists, fileName);
                            callback.onLoadFinished();
                        }
                    }
                });
            }
        }));
    }

    private static void download(String url, File file) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ApiClient.resolveUrl(url)).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            File partial = new File(file.getPath() + ".part");
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            partial.renameTo(file);
        } finally {
            connection.disconnect();
        }
    }

    private static Bitmap decode(File file, int width, int height, boolean scaleToSize) {
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap != null && scaleToSize && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }
}
