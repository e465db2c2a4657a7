// Stand-in for org.apache.cordova.filecompression.FileCompression, an app-side Cordova plugin that
// no registry serves: the two compression tasks the DronaHQ plugin starts. Images are really
// scaled and re-encoded as JPEG; video compression is a plain stand-in that copies the file.
// Both answer the CallbackContext with {"file_path": <result file>} or an error message.
package org.apache.cordova.filecompression;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCompression {
    private static final String TAG = "FileCompression";

    private static void answer(CallbackContext callbackContext, String resultPath, String failure) {
        if (resultPath == null) {
            callbackContext.error(failure);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("file_path", resultPath);
            callbackContext.success(json);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * execute(sourcePath, destinationDir): scales the image to fit reqWidth x reqHeight (when both
     * are given) or else shrinks each side by percentageToReduce, and writes it as JPEG of the given
     * quality (80 when none is given).
     */
    public static class ImageCompressionAsyncTask extends AsyncTask<String, Void, String> {
        private final CallbackContext callbackContext;
        private final int reqHeight;
        private final int reqWidth;
        private final int quality;
        private final int percentageToReduce;

        public ImageCompressionAsyncTask(Context context, CallbackContext callbackContext, int reqHeight, int reqWidth,
                                         int quality, int percentageToReduce) {
            this.callbackContext = callbackContext;
            this.reqHeight = reqHeight;
            this.reqWidth = reqWidth;
            this.quality = quality;
            this.percentageToReduce = percentageToReduce;
        }

        @Override
        protected String doInBackground(String... params) {
            File source = new File(params[0]);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            float scale = 1f;
            if (reqWidth > 0 && reqHeight > 0) {
                scale = Math.min(1f, Math.min((float) reqWidth / bounds.outWidth, (float) reqHeight / bounds.outHeight));
            } else if (percentageToReduce > 0 && percentageToReduce < 100) {
                scale = (100 - percentageToReduce) / 100f;
            }
            int targetWidth = Math.max(1, Math.round(bounds.outWidth * scale));
            int targetHeight = Math.max(1, Math.round(bounds.outHeight * scale));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (bounds.outWidth / (options.inSampleSize * 2) >= targetWidth
                    && bounds.outHeight / (options.inSampleSize * 2) >= targetHeight) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded = BitmapFactory.decodeFile(source.getPath(), options);
            if (decoded == null) {
                return null;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
            File destination = new File(params[1], baseName(source) + "_" + System.currentTimeMillis() + ".jpg");
            destination.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(destination)) {
                scaled.compress(Bitmap.CompressFormat.JPEG, quality > 0 && quality <= 100 ? quality : 80, out);
            } catch (IOException e) {
                Log.e(TAG, "Cannot write " + destination, e);
                return null;
            }
            return destination.getPath();
        }

        @Override
        protected void onPostExecute(String resultPath) {
            answer(callbackContext, resultPath, "Image compression failed");
        }
    }

    /**
     * execute(flag, sourcePath, destinationDir). Stand-in: no video encoder is rebuilt; the source
     * file is copied into destinationDir and the bitrate/format/percentage settings are not applied.
     */
    public static class VideoCompressAsyncTask extends AsyncTask<String, Void, String> {
        private final CallbackContext callbackContext;

        public VideoCompressAsyncTask(Context context, CallbackContext callbackContext, int minBitrate, int maxBitrate,
                                      int videoFormat, int percentageReduction) {
            this.callbackContext = callbackContext;
        }

        @Override
        protected String doInBackground(String... params) {
            File source = new File(params[1]);
            File destination = new File(params[2], System.currentTimeMillis() + "_" + source.getName());
            destination.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                Log.e(TAG, "Cannot copy " + source, e);
                return null;
            }
            return destination.getPath();
        }

        @Override
        protected void onPostExecute(String resultPath) {
            answer(callbackContext, resultPath, "Video compression failed");
        }
    }
}
