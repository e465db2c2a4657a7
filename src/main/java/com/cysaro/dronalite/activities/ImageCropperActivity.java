/*
 * Shows an image, passed in as a "uri" extra, in a crop view. The user can rotate it in quarter
 * turns and crop it, and the crop is then written as a JPEG under the app's files directory, with
 * its path returned to the caller. The image loads only after the crop view's first layout, so its
 * measured size can guide the load. A local broadcast receiver is created in onCreate, registered
 * from onResume and unregistered in onDestroy; it closes the screen when the app-wide close action
 * is sent.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;
import com.edmodo.cropper.CropImageView;

import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.data.AppDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class ImageCropperActivity extends AbstractAppPauseActivity {

    public SharedPreferences prefs;

    public Button cropButton, rotateButton;

    public CropImageView cropView;

    public Typeface typeface;

    public Bitmap croppedBitmap;

    public CropFinishReceiver finishReceiver;

    public ProgressBar progressBar;

    /**
     * Must run after setContentView, because it looks the views up in the inflated layout, and
     * before the listeners in onCreate that use these fields.
     */
    public final void findViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        cropButton = (Button) findViewById(R.id.Button_crop);
        rotateButton = (Button) findViewById(R.id.Button_rotate);
        cropView = (CropImageView) findViewById(R.id.cropImageView);

        typeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        cropButton.setTypeface(typeface);
        rotateButton.setTypeface(typeface);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // An exception during setup, such as a missing view, is reported under code 9080 instead
        // of crashing, and the screen keeps whatever was set up before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.image_cropper_screen);

            findViews();

            AppSession.getInstance().getMetaVO().getApplicationVO();
            ActivityHelper.setupActivity(this);

            // Phones are held in portrait, while the isTablet resource lets tablets rotate freely.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            app.data.ActivityHelper.init(this);
            // The receiver is created here so that it exists before onResume registers it.
            finishReceiver = new CropFinishReceiver();

            Utils.fillMetaVoIfEmpty();


            // The progress bar is shown at once and passed to the image loader below.
            progressBar.setVisibility(View.VISIBLE);

            // Before the first layout the crop view's width and height are zero, so the load waits
            // for the first global layout to get real sizes.
            cropView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so later layout passes do not load the
                    // image again.
                    cropView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The caller must pass the image location as a "uri" string extra.
                    String uri = getIntent().getExtras().getString("uri");
                    Utils.loadImageIntoCropView(uri, ImageCropperActivity.this, cropView, null, cropView.getWidth(), cropView.getHeight(), progressBar);
                }
            });

            cropButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Gives the region the user has selected, taken from the image as currently
                    // rotated.
                    croppedBitmap = cropView.getCroppedImage();
                    String path = "";
                    try {
                        ByteArrayOutputStream bs = new ByteArrayOutputStream();
                        // The JPEG is encoded fully into memory at quality 50 out of 100 before
                        // any file is opened, and it is written below in one call.
                        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bs);
                        File photo;
                        try {
                            // The name joins a fixed folder under the files directory, a prefix
                            // from the database keyed by device id, the user's name and ".jpeg".
                            // The same user on the same device therefore always gets the same
                            // path.
                            path = getApplicationContext().getFilesDir() + "/dhq/Images/ProfileImages/" + AppDatabase.getInstance().getImageFilePrefix(AppSession.getInstance().getDeviceId(ImageCropperActivity.this)) + (AppSession.getInstance().getMetaVO().getUserVO().getName())
                                    + ".jpeg";
                            photo = new File(path);
                            // createNewFile returns false when the file already exists, and the
                            // stream below then overwrites it, so a new crop replaces the old one.
                            // It does not create missing parent folders.
                            photo.createNewFile();
                        } catch (Exception e2) {
                            // If building or creating the file throws, the same path is built
                            // again from this activity's files directory and tried once more. A
                            // second failure drops to the outer catch.
                            path = getFilesDir() + "/dhq/Images/ProfileImages/" + AppDatabase.getInstance().getImageFilePrefix(AppSession.getInstance().getDeviceId(ImageCropperActivity.this)) + (AppSession.getInstance().getMetaVO().getUserVO().getName())
                                    + ".jpeg";
                            photo = new File(path);
                            photo.createNewFile();
                        }
                        FileOutputStream fs = new FileOutputStream(photo);
                        try {
                            fs.write(bs.toByteArray());
                        } finally {
                            // The stream is closed even if the write throws, and that exception
                            // then reaches the outer catch.
                            fs.close();
                        }
                    } catch (Exception e) {
                        // Any failure here, whether a null crop, missing session data or a file
                        // error, ends the screen with RESULT_CANCELED and no path.
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    // The result is set and the screen finished once the write above has
                    // succeeded.
                    Intent i = new Intent();
                    i.putExtra("bitmap", path);
                    // The caller reads the saved path under the "bitmap" key. The result code is
                    // the literal 1, not RESULT_OK (which is -1), so the caller has to test for 1.
                    setResult(1, i);
                    finish();
                }
            });
            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap turns the image a further 90 degrees, so four taps bring it back to
                    // where it started.
                    cropView.rotateImage(90);
                }
            });
        } catch (Exception e) {
            String msg = "Error in ImageCropperActivity: ";
            Utils.reportError(9080, msg + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
        }
    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Utils.refreshAppState();
        // Uses the same preference file name as the zoom screen, so both screens pass the same
        // stored pause and resume state to onAppResumed.
        prefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, this.prefs);
        registerFinishReceiver();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, finishReceiver);
        super.onDestroy();
    }

    /**
     * Closes this screen only for the close-app action. Any exception, such as from a null action,
     * is swallowed, so the broadcast cannot crash the app.
     */
    public class CropFinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    ImageCropperActivity.this.finish();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The filter matches only the close-app action, and a failure to register is ignored, which
     * leaves the screen without that close hook.
     */
    private void registerFinishReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1);
            filter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, filter, finishReceiver);
        } catch (Exception e) {
        }
    }
}
