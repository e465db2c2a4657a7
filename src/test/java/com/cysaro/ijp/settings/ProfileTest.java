package com.cysaro.ijp.settings;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ImageCropperActivity;
import com.cysaro.dronalite.activities.UserDetailsActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 17: edit my profile and change the profile photo. */
public class ProfileTest extends SettingsTestSupport {

    /** The profile screen from the home menu, once the server's profile is shown. */
    private UserDetailsActivity openProfile(String email, String password, String designation) throws Exception {
        Activity home = signInToHome(email, password);
        UserDetailsActivity u = openFromMenu(home, "userProfile", UserDetailsActivity.class);
        waitFor("profile loaded", () -> designation.equals(u.designationField.getText().toString())
                && str(R.string.skip).contentEquals(u.submitButton.getText()), 10000);
        return u;
    }

    @Test
    public void editMyProfile() throws Exception {
        UserDetailsActivity u = openProfile(USER, PASSWORD, "Sales Manager");
        assertEquals("Asha Rao", u.nameField.getText().toString());
        // the user leaves the app and comes back twice: the screen listens once
        Map<BroadcastReceiver, List<?>> receivers = receiversAfterLeavingTwice(u);
        assertEquals(1, receivers.get(u.finishReceiver).size());
        u.designationField.setText("Regional Sales Head ");
        u.aboutField.setText("Leads the west and south regions.");
        assertEquals(str(R.string.save), u.submitButton.getText().toString());
        u.submitButton.performClick();
        assertEquals(str(R.string.profile_update_successfull), nextMessage());
        assertEquals("Regional Sales Head", user("1").get("user_desig").getAsString());
        assertEquals("Leads the west and south regions.", user("1").get("user_about").getAsString());
        assertTrue("opened by the user: back to the menu", u.isFinishing());
        // once the screen is closed, it listens no more
        waitFor("profile closed", u::isDestroyed, 5000);
        assertFalse("receiver still registered", receivers.containsKey(u.finishReceiver));
    }

    @Test
    public void firstRunProfileContinuesToTheBanner() throws Exception {
        // the first-run form (openByUser false; no caller in the app): Skip goes on to the home screen
        signInToHome(USER, PASSWORD);
        UserDetailsActivity u = start(UserDetailsActivity.class,
                new Intent(app(), UserDetailsActivity.class).putExtra("openByUser", false));
        waitFor("profile loaded", () -> str(R.string.skip).contentEquals(u.submitButton.getText())
                && "Sales Manager".equals(u.designationField.getText().toString()), 10000);
        u.submitButton.performClick();
        Intent next = nextStarted();
        assertEquals(HomePackageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(backend.origin() + "/pages/banner.html", next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("forBanner", false));
        assertTrue(u.isFinishing());
    }

    @Test
    public void profileNameCannotBeBlank() throws Exception {
        UserDetailsActivity u = openProfile(USER, PASSWORD, "Sales Manager");
        u.nameField.setText("  ");
        u.submitButton.performClick();
        assertTrue(dialogText().contains(str(R.string.name_cannot_b_empty)));
        assertFalse(u.isFinishing());
        assertEquals("Asha Rao", user("1").get("user_name").getAsString());
    }

    @Test
    public void readOnlyProfileIsLocked() throws Exception {
        UserDetailsActivity locked = openProfile("chen.li@team.example", "Chen@123", "Store Auditor");
        assertNull(locked.nameField.getKeyListener());
        assertNull(locked.designationField.getKeyListener());
        assertFalse(locked.nameField.isFocusable());
    }

    @Test
    public void changeProfilePhoto() throws Exception {
        UserDetailsActivity u = openProfile(USER, PASSWORD, "Sales Manager");
        // a tap on the photo asks for storage access first, then opens the gallery
        long t = SystemClock.uptimeMillis();
        u.profileImage.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(23, Shadows.shadowOf(u).getLastRequestedPermission().requestCode);
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        u.onRequestPermissionsResult(23, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        ShadowActivity.IntentForResult pick = Shadows.shadowOf(u).getNextStartedActivityForResult();
        assertEquals(2000, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // the gallery hands back a photo; the cropper opens on it
        File photo = new File(app().getCacheDir(), "gallery_photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 168));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Shadows.shadowOf(u).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult cropRequest = Shadows.shadowOf(u).getNextStartedActivityForResult();
        assertEquals(1, cropRequest.requestCode);
        ImageCropperActivity crop = follow(ImageCropperActivity.class, 5000);
        waitFor("photo in the cropper", () -> crop.cropView.getCroppedImage() != null, 5000);
        crop.rotateButton.performClick();
        crop.cropButton.performClick();
        assertTrue(crop.isFinishing());
        Intent cropped = Shadows.shadowOf(crop).getResultIntent();
        String path = cropped.getStringExtra("bitmap");
        assertTrue(path, path.endsWith("/dhq/Images/ProfileImages/1Asha Rao.jpeg") && new File(path).length() > 0);

        // the cropped photo is shown and saved to the server, with the edited about text
        Shadows.shadowOf(u).receiveResult(cropRequest.intent, Shadows.shadowOf(crop).getResultCode(), cropped);
        assertEquals(str(R.string.save), u.submitButton.getText().toString());
        u.aboutField.setText("Coaches new account executives.");
        u.submitButton.performClick();
        assertEquals(str(R.string.profile_update_successfull), nextMessage());
        assertEquals(new File(path).length(), backend.store.uploads.get("profile_1").length);
        assertEquals(backend.origin() + "/uploads/profile_1.jpeg", user("1").get("user_profile_image").getAsString());
        waitFor("back to the menu", u::isFinishing, 5000);
        assertEquals("Coaches new account executives.", user("1").get("user_about").getAsString());
    }
}
