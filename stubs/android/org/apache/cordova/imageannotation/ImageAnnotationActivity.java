// Stand-in for org.apache.cordova.imageannotation.ImageAnnotationActivity, the image-annotation
// screen of an app-side Cordova plugin that no registry serves. Plain stand-in: no drawing tools;
// it hands the image back unchanged (copied into the gallery when "saveToGallery" is set) with the
// result extras the DronaHQ plugin reads: isError, error_msg, filePathForAnnotation.
package org.apache.cordova.imageannotation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageAnnotationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("filePathForAnnotation");
        Intent result = new Intent();
        File image = path == null ? null : new File(path);
        if (image == null || !image.isFile()) {
            result.putExtra("isError", true);
            result.putExtra("error_msg", "Image not found: " + path);
        } else {
            try {
                if (getIntent().getBooleanExtra("saveToGallery", false)) {
                    MediaStore.Images.Media.insertImage(getContentResolver(), path, image.getName(), null);
                }
                result.putExtra("isError", false);
                result.putExtra("filePathForAnnotation", path);
            } catch (FileNotFoundException e) {
                result.putExtra("isError", true);
                result.putExtra("error_msg", e.getMessage());
            }
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
