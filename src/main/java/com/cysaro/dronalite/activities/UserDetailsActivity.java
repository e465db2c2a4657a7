/*
 * Shows the signed-in user's profile (name, email, designation, about text and picture) from the
 * shared session's user object, lets the user edit it or pick a new picture, and sends the changes
 * to the server before moving on. onCreate binds and fills the views through init, then either
 * labels the submit button "skip" or starts FetchUserInfoTask, which refreshes the session and the
 * fields from the server. Edits and a cropped picture relabel the button to "save", and onClick
 * treats that label as the screen's state: with a pending picture it runs UploadImageTask, which
 * may chain UpdateProfileTask; otherwise UpdateProfileTask runs alone, and any other label goes
 * straight to gotoNextScreen. The tasks share pickedImagePath, pendingUpload, changed and
 * profileUpdated with the activity, and FinishReceiver closes the screen when an app-wide finish
 * broadcast arrives.
 */
package com.cysaro.dronalite.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.UserRegistrationDetailsVO;
import com.cysaro.ijp.R;

import de.hdodenhof.circleimageview.CircleImageView;

import dhq__.config.AppConfig;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;
import app.net.ApiClient;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity holding the profile form; its public fields are read and written by the inner task
 * classes, so those classes depend on init having bound the views first.
 */
public class UserDetailsActivity extends AbstractAppPauseActivity implements View.OnClickListener {

    public RelativeLayout backSection;
    public EditText nameField;
    public EditText emailField;
    public EditText designationField;
    public EditText aboutField;
    public CircleImageView profileImage;
    public GifImageView progressBar;
    public Button submitButton;
    public TextView titleText;
    public TextView categoryText;
    /**
     * Empty until a picture is chosen; the gallery result stores the resolved file path here, then
     * the cropper result overwrites it with its "bitmap" extra string, which UploadImageTask opens
     * as a File.
     */
    public String pickedImagePath = "";
    /**
     * Set once a picture upload succeeds, so the UpdateProfileTask chained after it does not show
     * a second success message.
     */
    public boolean profileUpdated = false;
    /**
     * Set by the name and designation watchers; UploadImageTask recomputes it from the session
     * values before deciding whether to chain a text update.
     */
    public boolean changed = false;
    /**
     * True once a cropped picture is on screen and not yet sent; onClick clears it as soon as it
     * starts the upload, so a second save tap takes the text-update branch.
     */
    public boolean pendingUpload = false;
    public Intent nextIntent;
    /**
     * Only the update task is reused across clicks; onClick replaces it when it is null or
     * finished, because an AsyncTask instance can execute only once.
     */
    public FetchUserInfoTask fetchTask;
    public UpdateProfileTask updateTask;
    public UploadImageTask uploadTask;
    public Typeface fontLight;
    public Typeface fontSemiBold;
    public Typeface fontMedium;
    public ApiClient networkClient;
    public SharedPreferences prefs;
    /**
     * Created in onCreate, registered in onResume and unregistered in onDestroy.
     */
    public FinishReceiver finishReceiver;

    /**
     * Listens for "finish_all_activities_close_app" at priority 1 through the app's local receiver
     * helper; a failure to register is swallowed so onResume carries on.
     */
    private void registerFinishReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.setPriority(1);
            filter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, filter, finishReceiver);
        } catch (Exception ignored) {
        }
    }

    /**
     * With read permission the gallery opens under request code 2000 and onActivityResult forwards
     * the pick to the cropper; without it the permission request (code 23) is made and
     * onRequestPermissionsResult opens the gallery if the user grants it.
     */
    public final void openImagePicker() {
        if (hasStoragePermission()) {
            try {
                Intent picker = new Intent("android.intent.action.PICK",
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(picker, 2000);
            } catch (ActivityNotFoundException notFound) {
                Toast.makeText(this, "No apps found to perform this action", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
            // The shared picker flag is set after the launch attempt whether or not it threw, and
            // onActivityResult sets it again.
            AppConfig.pickerActive = true;
        } else {
            requestStoragePermission();
        }
    }

    /**
     * Reads a private preferences file; a missing file or key yields false, in which case onCreate
     * fetches the profile from the server.
     */
    public final boolean isMigrated() {
        SharedPreferences migrationPrefs = getSharedPreferences("migrateInfoPref", Context.MODE_PRIVATE);
        return migrationPrefs.getBoolean("isMigrate", false);
    }

    /**
     * Looks for the locally stored profile picture, first under AppConfig.rootPath and then
     * under the app's files directory. The file name is the encoded uid followed by the user name,
     * so encoded uid "abc" and name "Ann" give ".../dhq/Images/ProfileImages/abcAnn.jpeg".
     */
    public final String resolveImagePath() {
        // The first candidate that exists wins; if neither exists the result is "". If building a
        // path throws, the catch returns whatever resolved held at that moment, which is "" when
        // the first concatenation fails.
        String resolved = "";
        boolean exists;
        try {
            resolved = AppConfig.rootPath + "/dhq/Images/ProfileImages/"
                    + AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this))
                    + AppSession.getInstance().getMetaVO().getUserVO().getName() + ".jpeg";
            File file = new File(resolved);
            if (file.exists()) {
                return resolved;
            }
            resolved = getFilesDir() + "/dhq/Images/ProfileImages/"
                    + AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this))
                    + AppSession.getInstance().getMetaVO().getUserVO().getName() + ".jpeg";
            file = new File(resolved);
            exists = file.exists();
        } catch (Exception ignored) {
            return resolved;
        }
        if (exists) {
            return resolved;
        }
        return "";
    }

    /**
     * Trims before measuring, so "   " counts as blank; callers pass EditText text converted with
     * toString().
     */
    public final boolean isBlank(String text) {
        return text.trim().length() == 0;
    }

    /**
     * Only READ_EXTERNAL_STORAGE is checked; nothing else is needed for the gallery pick here.
     */
    public final boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request code 23 must match the case handled in onRequestPermissionsResult, which is what
     * reopens the gallery after a grant.
     */
    public final void requestStoragePermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                23);
    }

    /**
     * Shows message in the app's info dialog sized to the current screen; OK moves focus back to
     * the offending field before dismissing, while the close area only dismisses. Any error while
     * building the dialog is swallowed, so validation then shows nothing.
     */
    public final void showError(final EditText field, String message) {
        try {
            final CustomDialog dialog = new CustomDialog(UserDetailsActivity.this, android.R.style.Theme_Dialog);
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            dialog.showDialog(null, null, message, getResources().getString(R.string.msgbox_title_Info), true, screenWidth, screenHeight);
            dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    field.requestFocus();
                    dialog.dismiss();
                }
            });
            dialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Must run after setContentView, since every view is looked up by id here. Fonts are loaded
     * from assets, the fields are filled from the session user object, the remote picture is
     * loaded, and only then are the text watchers attached, so the initial fill does not relabel
     * the button to "save".
     */
    public final void init() {
        fontLight = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        fontSemiBold = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        fontMedium = Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");
        submitButton = (Button) findViewById(R.id.btnSubmit);
        titleText = (TextView) findViewById(R.id.title);
        ImageView cameraButton = (ImageView) findViewById(R.id.ivClickToUploadPicture);
        nameField = (EditText) findViewById(R.id.txtName);
        emailField = (EditText) findViewById(R.id.txtEmail);
        designationField = (EditText) findViewById(R.id.txtDesig);
        aboutField = (EditText) findViewById(R.id.txtAboutme);
        profileImage = (CircleImageView) findViewById(R.id.civ_profile_image);
        progressBar = (GifImageView) findViewById(R.id.progressbar);
        backSection = (RelativeLayout) findViewById(R.id.back_section);
        categoryText = (TextView) findViewById(R.id.category_name);
        categoryText.setText(getResources().getString(R.string.edit_profile));
        submitButton.setTypeface(fontSemiBold);
        categoryText.setTypeface(fontSemiBold);
        titleText.setTypeface(fontMedium);
        nameField.setTypeface(fontMedium);
        emailField.setTypeface(fontMedium);
        designationField.setTypeface(fontMedium);
        aboutField.setTypeface(fontLight);
        emailField.setText(AppSession.getInstance().getMetaVO().getUserVO().getEmailID());
        nameField.setText(AppSession.getInstance().getMetaVO().getUserVO().getName());
        designationField.setText(AppSession.getInstance().getMetaVO().getUserVO().getDesignation());
        aboutField.setText(AppSession.getInstance().getMetaVO().getUserVO().getUser_about());
        Utils.logMessage("d", "Inside Init uid = ", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext())));
        // An empty string or "NA" in the session means there is no remote picture, and the default
        // drawable from the layout stays in place.
        if (!AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image().equals("")
                && !AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image().equalsIgnoreCase("NA")) {
            DrawableTypeRequest<String> request = Glide.with(UserDetailsActivity.this)
                    .load(AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image());
            // SOURCE disk caching keeps the originally downloaded data; the placeholder shows
            // while the load is in progress.
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            request.placeholder(R.drawable.default_profile_new);
            request.into(profileImage);
        }
        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        submitButton.setOnClickListener(UserDetailsActivity.this);
        backSection.setOnClickListener(UserDetailsActivity.this);
        // Any edit to the name marks the form changed and switches the button to "save", which
        // onClick reads as the signal to send data.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                changed = true;
                submitButton.setText(getResources().getString(R.string.save));
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        designationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                changed = true;
                submitButton.setText(getResources().getString(R.string.save));
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        // This watcher relabels the button but leaves changed as it is; UploadImageTask still
        // compares the about text against the session itself.
        aboutField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                submitButton.setText(getResources().getString(R.string.save));
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        // Returning false leaves the touch unconsumed, so the view's own touch handling still runs
        // after the picker is opened.
        profileImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                openImagePicker();
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            AppConfig.pickerActive = true;
            // 1: result of the cropper, 2000: image picked from the gallery
            if (requestCode == 1) {
                if (data != null) {
                    // The "bitmap" extra is parsed as a URI and resolved to a file path for
                    // decoding, while pickedImagePath keeps the raw extra string for the later
                    // upload.
                    String realPath = Utils.getRealPathFromUri(Uri.parse(data.getExtras().getString("bitmap")), UserDetailsActivity.this);
                    pickedImagePath = data.getExtras().getString("bitmap");
                    FileInputStream imageStream = new FileInputStream(realPath);
                    Bitmap bitmap;
                    // The stream is closed in the finally block even if decoding throws; the
                    // exception then reaches the outer catch and the preview stays unchanged.
                    try {
                        bitmap = BitmapFactory.decodeStream(imageStream);
                    } finally {
                        imageStream.close();
                    }
                    // The decoded bitmap is passed through the orientation correction before
                    // display, so the preview matches what the cropper produced.
                    Bitmap corrected = Utils.correctOrientation(bitmap);
                    profileImage.setImageBitmap(corrected);
                    pendingUpload = true;
                    submitButton.setText(getResources().getString(R.string.save));
                }
            } else if (requestCode == 2000) {
                if (data != null) {
                    if (data.getDataString() != null) {
                        // The gallery returns a content URI; it is converted to a file path
                        // because the cropper receives it as the "uri" string extra.
                        pickedImagePath = Utils.getRealPathFromUri(Uri.parse(data.getDataString()), UserDetailsActivity.this);
                        Intent cropIntent = new Intent(UserDetailsActivity.this, ImageCropperActivity.class);
                        cropIntent.putExtra("uri", pickedImagePath);
                        startActivityForResult(cropIntent, 1);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The outer catch is empty, so the superclass callback still runs after any failure above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The button label doubles as state. Example: label "save", name "Ann", pendingUpload true
        // gives an upload; label "save" with no picture gives a text update; any other label with
        // a non-blank name moves to the next screen.
        switch (v.getId()) {
            case R.id.back_section:
                finish();
                break;
            case R.id.btnSubmit:
                if (submitButton.getText().toString().equals(getResources().getString(R.string.save))) {
                    if (isBlank(nameField.getText().toString())) {
                        showError(nameField, getResources().getString(R.string.name_cannot_b_empty));
                    } else if (pendingUpload) {
                        uploadTask = new UploadImageTask(UserDetailsActivity.this);
                        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        pendingUpload = false;
                    } else {
                        // A finished or missing task is replaced; a running one is kept and not
                        // executed again, so repeated taps during a request send nothing extra.
                        if (updateTask == null || updateTask.getStatus() == AsyncTask.Status.FINISHED) {
                            updateTask = new UpdateProfileTask(UserDetailsActivity.this);
                        }
                        if (updateTask.getStatus() != AsyncTask.Status.RUNNING) {
                            updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                } else if (isBlank(nameField.getText().toString())) {
                    showError(nameField, getResources().getString(R.string.name_cannot_b_empty));
                } else {
                    gotoNextScreen();
                }
                break;
        }
    }

    /**
     * Order matters: the layout before init, finishReceiver before onResume registers it, and
     * networkClient before gotoNextScreen uses it. Any exception is reported through
     * Utils.reportError with the device id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.user_details);
            AppSession.getInstance().getMetaVO().getApplicationVO();
            ActivityHelper.setupActivity(this);
            // Phones are locked to portrait; tablets keep free rotation.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            networkClient = new ApiClient(UserDetailsActivity.this);
            app.data.ActivityHelper.init(this);
            finishReceiver = new FinishReceiver();
            // The profile picture folder is prepared before anything tries to read from it.
            Utils.ensureDirectory(UserDetailsActivity.this, "/dhq/Images/ProfileImages");
            init();
            Utils.fillMetaVoIfEmpty();
            // The session's encrypted uid is taken from the database user id stored for this
            // device.
            AppSession.getInstance().setEncryptedUid(AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(UserDetailsActivity.this)));
            // Migrated users skip the server fetch and see "skip"; everyone else gets
            // FetchUserInfoTask, which shows the progress GIF while it runs.
            if (isMigrated()) {
                if (!submitButton.getText().equals(getResources().getString(R.string.skip))) {
                    submitButton.setText(getResources().getString(R.string.skip));
                }
            } else {
                fetchTask = new FetchUserInfoTask(UserDetailsActivity.this);
                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // The launching intent must carry extras, or this call throws into the catch. When the
            // screen was not opened by the user (flag absent or false), "clear_top" is broadcast
            // to the app's other screens.
            if (!getIntent().getExtras().getBoolean("openByUser", false)) {
                Utils.sendLocalBroadcast("clear_top", UserDetailsActivity.this, null);
            }
        } catch (Exception e) {
            Utils.reportError(9085, "Error in UserDetailsActivity :" + e.toString(), AppSession.getInstance().getDeviceId(UserDetailsActivity.this), this, e);
        }
    }

    @Override
    public void onPause() {
        // Time spent on this screen is reported before the superclass pause runs.
        Utils.reportTimeSpentOnScreenSleep(UserDetailsActivity.this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 23:
                // 0 equals PackageManager.PERMISSION_GRANTED; a denial or an empty result array
                // does nothing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    try {
                        Intent picker = new Intent("android.intent.action.PICK",
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Uses the same request code 2000 as openImagePicker, so the result takes
                        // the same path to the cropper.
                        startActivityForResult(picker, 2000);
                    } catch (Exception ignored) {
                        Toast.makeText(UserDetailsActivity.this, getResources().getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        // The receiver is registered on every resume, once, before super.onResume(); onDestroy
        // unregisters it.
        Utils.refreshAppState();
        // The pause/resume preferences are passed to the shared resume handler before the receiver
        // is reattached.
        prefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(UserDetailsActivity.this, prefs);
        // Unregistering first keeps a single registration across repeated pause and resume cycles.
        Utils.unregisterLocalReceiver(this, finishReceiver);
        registerFinishReceiver();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Matches the registration made in onResume.
        Utils.unregisterLocalReceiver(this, finishReceiver);
        super.onDestroy();
    }

    /**
     * Three outcomes: "openByUser" false goes forward to a home screen, "openByUser" true just
     * finishes back to the caller, and no extra at all opens HomePackageActivity. Example: flag
     * false, data allowed, banner "NA" leads to CustomHomeScreenActivity or HomePackageActivity
     * depending on the home-screen setting.
     */
    public final void gotoNextScreen() {
        try {
            Utils.logMessage("d", "Inside GotoNextScreen", "EXCEPTION MIGHT RAISE HERE");
            if (getIntent().hasExtra("openByUser")) {
                if (!getIntent().getExtras().getBoolean("openByUser", false)) {
                    String bannerUrl = AppSession.getInstance().getMetaVO().getApplicationVO().getBannerUrl();
                    // The banner URL must be non-empty and not the strings "NA" or "null"; only
                    // then does HomePackageActivity open in banner mode with that URL.
                    if (Utils.isSeamlessDataAllowed(UserDetailsActivity.this) && !bannerUrl.equals("")
                            && !bannerUrl.equalsIgnoreCase("NA") && !bannerUrl.equalsIgnoreCase("null")) {
                        nextIntent = new Intent(UserDetailsActivity.this, HomePackageActivity.class);
                        nextIntent.putExtra("url", bannerUrl);
                        nextIntent.putExtra("fromGrid", false);
                        nextIntent.putExtra("forBanner", true);
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    } else {
                        if (ActivityHelper.isCustomHomeScreen(UserDetailsActivity.this)) {
                            nextIntent = new Intent(UserDetailsActivity.this, CustomHomeScreenActivity.class);
                        } else {
                            nextIntent = new Intent(UserDetailsActivity.this, HomePackageActivity.class);
                        }
                        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    // Pending network requests tied to this activity are cancelled before it is
                    // replaced.
                    networkClient.cancelPendingRequests(UserDetailsActivity.this);
                    Utils.startActivityAndMaybeFinish(UserDetailsActivity.this, nextIntent, true);
                } else if (getIntent().getExtras().getBoolean("openByUser")) {
                    finish();
                }
            } else {
                nextIntent = new Intent(UserDetailsActivity.this, HomePackageActivity.class);
                Utils.startActivityAndMaybeFinish(UserDetailsActivity.this, nextIntent, true);
            }
        } catch (Exception e) {
            Utils.logException(e, "GoToNextScreen", "USerDetailsActivity");
        }
    }

    /**
     * Refreshes the session user object from the server; the context given to the constructor is
     * used for the request client and for notifications.
     */
    public class FetchUserInfoTask extends AsyncTask<Void, Void, String> {
        public Context context;

        public FetchUserInfoTask(Context context) {
            this.context = context;
            new ApiClient(UserDetailsActivity.this);
        }

        @Override
        public void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public String doInBackground(Void... param) {
            String response = null;
            try {
                boolean seamlessAllowed = Utils.isSeamlessDataAllowed(getApplicationContext());
                if (seamlessAllowed) {
                    String uid = AppSession.getInstance().getDeviceId(UserDetailsActivity.this);
                    AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(UserDetailsActivity.this), UserDetailsActivity.this);
                    JSONObject root = new JSONObject();
                    root.put("type", "getMyInfo");
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("uid", AppDatabase.getInstance().getUserId(uid));
                    root.put("data", dataObject);
                    response = new ApiClient(context).postRequest(root.toString(), "UserAccount.aspx", 9066);
                }
                if (response == null || response.equalsIgnoreCase("timedout")
                        || response.equalsIgnoreCase("wrongsettings")
                        || response.equalsIgnoreCase("offline")) {
                    return null;
                }
            } catch (Exception e) {
                Utils.logException(e, "GetUserInfoTask:onpost", "UserdetailsActivity");
            }
            return response;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null && !result.equalsIgnoreCase("activitydestroyed")) {
                try {
                    JSONObject responseJson = new JSONObject(result);
                    if (responseJson.has("resp")) {
                        String resp = responseJson.optString("resp");
                        if (resp.equalsIgnoreCase("0")) {
                            NotificationHelper.handleNotification(context,
                                    getResources().getString(R.string.msgbox_title_Info),
                                    getResources().getString(R.string.server_exception),
                                    1, 0, false, "");
                        } else if (resp.equalsIgnoreCase("1")) {
                            NotificationHelper.handleNotification(context,
                                    getResources().getString(R.string.msgbox_title_Info),
                                    getResources().getString(R.string.invalid_request),
                                    1, 0, false, "");
                        } else if (resp.equalsIgnoreCase("2")) {
                            // For code 2 the support address is appended to the user-not-found
                            // text; an empty address falls back to the default support id string.
                            String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                            String message = context.getResources().getString(R.string.user_not_found);
                            if (supportEmail.isEmpty() || supportEmail.equals("")) {
                                message = message + context.getResources().getString(R.string.default_support_id);
                            } else {
                                message = message + supportEmail;
                            }
                            NotificationHelper.handleNotification(context,
                                    getResources().getString(R.string.msgbox_title_Info),
                                    message,
                                    1, 0, false, "");
                        }
                    } else if (responseJson.has("user_info")) {
                        JSONObject userInfo = responseJson.optJSONObject("user_info");
                        // Each server field is copied into the session user object; optString
                        // yields "" for a missing key, so absent fields become empty strings.
                        AppSession.getInstance().getMetaVO().getUserVO().setUserId(userInfo.optString("uid"));
                        AppSession.getInstance().getMetaVO().getUserVO().setName(userInfo.optString("user_name"));
                        AppSession.getInstance().getMetaVO().getUserVO().setEmailID(userInfo.optString("user_email"));
                        AppSession.getInstance().getMetaVO().getUserVO().setUser_group(userInfo.optString("user_group"));
                        AppSession.getInstance().getMetaVO().getUserVO().setDesignation(userInfo.optString("user_desig"));
                        AppSession.getInstance().getMetaVO().getUserVO().setUser_profile_image(userInfo.optString("user_profile_image"));
                        Utils.preloadImage(UserDetailsActivity.this, userInfo.optString("user_profile_image"));
                        AppSession.getInstance().getMetaVO().getUserVO().setUser_curr_country(userInfo.optString("user_curr_country"));
                        AppSession.getInstance().getMetaVO().getUserVO().setUser_curr_city(userInfo.optString("user_curr_city"));
                        AppSession.getInstance().getMetaVO().getUserVO().setUser_about(userInfo.optString("user_about"));
                        AppSession.getInstance().getMetaVO().getUserVO().setReadOnly(userInfo.optString("readonly"));
                        // The refreshed session is saved to the database before the form is filled
                        // from it.
                        AppDatabase.getInstance().saveSession(AppSession.getInstance().getMetaVO());
                        // These setText calls fire the name and designation watchers, which set
                        // changed and relabel the button to "save"; the relabel to "skip" further
                        // down turns the label back.
                        nameField.setText(AppSession.getInstance().getMetaVO().getUserVO().getName());
                        emailField.setText(AppSession.getInstance().getMetaVO().getUserVO().getEmailID());
                        designationField.setText(AppSession.getInstance().getMetaVO().getUserVO().getDesignation());
                        aboutField.setText(AppSession.getInstance().getMetaVO().getUserVO().getUser_about());
                        // With readonly "1" the text fields lose their key listeners and the
                        // picture loses its touch listener; name and designation also become
                        // unfocusable.
                        if (AppSession.getInstance().getMetaVO().getUserVO().getReadOnly().equals("1")) {
                            emailField.setKeyListener(null);
                            designationField.setKeyListener(null);
                            nameField.setKeyListener(null);
                            profileImage.setOnTouchListener(null);
                            nameField.setFocusable(false);
                            designationField.setFocusable(false);
                        }
                        if (!AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image().equals("")
                                && !AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image().equalsIgnoreCase("NA")) {
                            DrawableTypeRequest<String> request = Glide.with(UserDetailsActivity.this)
                                    .load(AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image());
                            // The memory cache is bypassed for this load, unlike the load in init.
                            request.skipMemoryCache(true);
                            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
                            request.placeholder(R.drawable.default_profile_new);
                            request.into(profileImage);
                        } else if (!resolveImagePath().equals("")) {
                            Bitmap bitmap = BitmapFactory.decodeFile(resolveImagePath());
                            Bitmap corrected = Utils.correctOrientation(bitmap);
                            profileImage.setImageBitmap(corrected);
                        }
                        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (!submitButton.getText().equals(getResources().getString(R.string.skip))) {
                            submitButton.setText(getResources().getString(R.string.skip));
                        }
                    }
                } catch (Exception e) {
                    Utils.logException(e, "GetUserInfoTask:backgoround", "UserdetailsActivity");
                }
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Sends the edited name, designation and about text. The context passed in is used for the
     * data-allowed check, the request client and notifications.
     */
    public class UpdateProfileTask extends AsyncTask<Void, Void, String> {
        public Context context;

        public UpdateProfileTask(Context context) {
            this.context = context;
            new ApiClient(UserDetailsActivity.this);
        }

        @Override
        public void onPreExecute() {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public String doInBackground(Void... param) {
            // When data use is not allowed, a no-connectivity notification is raised from the
            // background method and null is returned, so onPostExecute only relabels the button.
            boolean sources = Utils.isSeamlessDataAllowed(this.context);
            if (sources) {
                try {
                    String uid = AppSession.getInstance().getDeviceId(UserDetailsActivity.this);
                    String channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(UserDetailsActivity.this), UserDetailsActivity.this);
                    JSONObject root = new JSONObject();
                    // Payload: {"type":"updateMyInfo","data":{uid, channel_id, user_name,
                    // user_desig, user_about, user_curr_country, user_curr_city}}, with the three
                    // text fields trimmed.
                    root.put("type", "updateMyInfo");
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("uid", AppDatabase.getInstance().getUserId(uid));
                    dataObject.put("channel_id", channelId);
                    // A failure while adding the typed fields is printed and the request is still
                    // sent without them.
                    try {
                        dataObject.put("user_name", nameField.getText().toString().trim());
                        dataObject.put("user_desig", designationField.getText().toString().trim());
                        dataObject.put("user_about", aboutField.getText().toString().trim());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Country and city come from the session, not from the form, so they are sent
                    // back unchanged.
                    dataObject.put("user_curr_country", AppSession.getInstance().getMetaVO().getUserVO().getUser_curr_country());
                    dataObject.put("user_curr_city", AppSession.getInstance().getMetaVO().getUserVO().getUser_curr_city());
                    root.put("data", dataObject);
                    String response = new ApiClient(this.context).postRequest(root.toString(), "UserAccount.aspx", 9066);
                    // A null response falls through to the final return null.
                    if (response != null) {
                        return response;
                    }
                } catch (Exception e) {
                    Utils.logException(e, "ProfileUpload:doInBackground", "USerDetailsActivity");
                }
            } else {
                NotificationHelper.handleNotification(this.context,
                        getResources().getString(R.string.msgbox_title_Info),
                        getResources().getString(R.string.no_connectivity),
                        11, 0, false, "");
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            // "offline" and "timedout" become an empty JSON object so they only raise
            // notifications; any other text is parsed, and a parse failure goes to the catch
            // before navigation. Example: {"success":1} leads to the next screen, a broadcast, a
            // success message unless profileUpdated is set, and a session update.
            if (result != null) {
                try {
                    boolean sentinel = result.equalsIgnoreCase("offline") || result.equalsIgnoreCase("timedout");
                    JSONObject responseJson = sentinel ? new JSONObject() : new JSONObject(result);
                    // Navigation happens as soon as any non-sentinel response parses as JSON,
                    // before the server's verdict is looked at. The notifications below are raised
                    // afterwards.
                    if (!sentinel) {
                        gotoNextScreen();
                    }
                    if (result.equalsIgnoreCase("offline")) {
                        NotificationHelper.handleNotification(UserDetailsActivity.this,
                                getResources().getString(R.string.msgbox_title_Info),
                                getResources().getString(R.string.no_connectivity),
                                11, 0, false, "");
                    } else if (result.equalsIgnoreCase("timedout")) {
                        NotificationHelper.handleNotification(UserDetailsActivity.this,
                                getResources().getString(R.string.msgbox_title_Info),
                                getResources().getString(R.string.connection_timeout_exception),
                                11, 0, false, "");
                    } else if (responseJson.has("resp")) {
                        String resp = responseJson.optString("resp");
                        if (resp.equalsIgnoreCase("0")) {
                            NotificationHelper.handleNotification(this.context,
                                    getResources().getString(R.string.msgbox_title_Info),
                                    getResources().getString(R.string.server_exception),
                                    1, 0, false, "");
                        } else if (resp.equalsIgnoreCase("2")) {
                            NotificationHelper.handleNotification(this.context,
                                    getResources().getString(R.string.msgbox_title_Info),
                                    getResources().getString(R.string.profile_cannot_be_updated),
                                    1, 0, false, "");
                        } else if (resp.equalsIgnoreCase("3")) {
                            NotificationHelper.handleNotification(this.context,
                                    getResources().getString(R.string.msgbox_title_Info),
                                    getResources().getString(R.string.invalid_user),
                                    1, 0, false, "");
                        }
                    } else if (responseJson.has("success")) {
                        // Other screens are told through "profileImageUpdate" that the profile
                        // changed.
                        Utils.sendLocalBroadcast("profileImageUpdate", this.context, null);
                        // After a successful picture upload its message has already been shown, so
                        // this one is suppressed.
                        if (!profileUpdated) {
                            NotificationHelper.handleNotification(this.context,
                                    getResources().getString(R.string.msgbox_title_Info),
                                    getResources().getString(R.string.profile_update_successfull),
                                    1, 0, false, "");
                        }
                        // The session keeps the field text as typed, without the trim applied to
                        // the request, and the database copy is updated from it.
                        AppSession.getInstance().getMetaVO().getUserVO().setName(nameField.getText().toString());
                        AppSession.getInstance().getMetaVO().getUserVO().setDesignation(designationField.getText().toString());
                        AppSession.getInstance().getMetaVO().getUserVO().setUser_about(aboutField.getText().toString());
                        AppDatabase.getInstance().updateSession(AppSession.getInstance().getMetaVO());
                    }
                } catch (Exception e) {
                    Utils.logException(e, "", "");
                }
            } else if (!submitButton.getText().equals(getResources().getString(R.string.skip))) {
                submitButton.setText(getResources().getString(R.string.skip));
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uploads the cropped picture, then either chains a text update or moves on. A non-cancelable
     * spinner dialog blocks the screen while it runs.
     */
    public class UploadImageTask extends AsyncTask<Void, Void, String> {
        public Context context;
        public ProgressDialog progressDialog;

        public UploadImageTask(Context context) {
            this.context = context;
            new ApiClient(UserDetailsActivity.this);
        }

        @Override
        public void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... param) {
            // "offline" is returned only when data use is not allowed; a missing file raises a
            // notification and yields null, and an exception also yields null.
            String response = "offline";
            boolean sources = Utils.isSeamlessDataAllowed(this.context);
            if (sources) {
                try {
                    File audioFile = new File(pickedImagePath);
                    Utils.logMessage("e", "User Details:", pickedImagePath);
                    if (audioFile.exists()) {
                        // The type is the text after the last dot, e.g. "/x/pic.jpeg" gives
                        // "jpeg"; with no dot lastIndexOf is -1 and the whole path is used.
                        String fileType = pickedImagePath.substring(pickedImagePath.lastIndexOf(".") + 1, pickedImagePath.length());
                        // The server's reply string from the upload helper becomes the task
                        // result.
                        return Utils.uploadFileToServer("https://api.mobileapp.example/interface/v3/UserProfileImgUpload.aspx", UserDetailsActivity.this, audioFile, fileType, "Audio", null);
                    }
                    NotificationHelper.handleNotification(UserDetailsActivity.this,
                            getResources().getString(R.string.msgbox_title_Info),
                            getResources().getString(R.string.content_deleted_by_user),
                            11, 0, false, "");
                } catch (Exception e) {
                    Utils.logException(e, "UploadImageTask", "UserDetailsActivity");
                }
            } else {
                return response;
            }
            return null;
        }

        @Override
        public void onPostExecute(String message) {
            if (message != null) {
                if (message.equals("offline")) {
                    NotificationHelper.handleNotification(this.context,
                            getResources().getString(R.string.you_are_offline),
                            getResources().getString(R.string.profile_offline_error),
                            1, 0, false, "");
                    if (!submitButton.getText().equals(getResources().getString(R.string.skip))) {
                        submitButton.setText(getResources().getString(R.string.skip));
                    }
                }
                if (!message.equalsIgnoreCase("activitydestroyed")) {
                    try {
                        progressDialog.dismiss();
                        JSONObject responseJson = new JSONObject(message);
                        UserRegistrationDetailsVO userVO = AppSession.getInstance().getMetaVO().getUserVO();
                        // Recomputed from the session copy rather than trusting the watcher flag.
                        // Name, designation and about text take part in this comparison.
                        changed = !nameField.getText().toString().equals(userVO.getName())
                                || !designationField.getText().toString().equals(userVO.getDesignation())
                                || !aboutField.getText().toString().equals(userVO.getUser_about());
                        // A "resp" reply is an error code: 0 is a server exception, 2 means the
                        // profile cannot be updated, and 3 an invalid user. Without other changes
                        // to send, navigation happens before the message is shown.
                        if (responseJson.has("resp")) {
                            if (!changed)
                                gotoNextScreen();
                            String resp = responseJson.optString("resp");
                            if (resp.equalsIgnoreCase("0")) {
                                NotificationHelper.handleNotification(this.context,
                                        getResources().getString(R.string.msgbox_title_Info),
                                        getResources().getString(R.string.server_exception),
                                        1, 0, false, "");
                            } else if (resp.equalsIgnoreCase("2")) {
                                NotificationHelper.handleNotification(this.context,
                                        getResources().getString(R.string.msgbox_title_Info),
                                        getResources().getString(R.string.profile_cannot_be_updated),
                                        1, 0, false, "");
                            } else if (resp.equalsIgnoreCase("3")) {
                                NotificationHelper.handleNotification(this.context,
                                        getResources().getString(R.string.msgbox_title_Info),
                                        getResources().getString(R.string.invalid_user),
                                        1, 0, false, "");
                            }
                        } else if (responseJson.has("success")) {
                            Utils.sendLocalBroadcast("profileImageUpdate", this.context, null);
                            NotificationHelper.handleNotification(this.context,
                                    getResources().getString(R.string.msgbox_title_Info),
                                    getResources().getString(R.string.profile_update_successfull),
                                    1, 0, false, "");
                            // Marks the picture as reported, so the chained UpdateProfileTask
                            // shows no second success message.
                            profileUpdated = true;
                            // The new picture URL is stored, preloaded and persisted only when the
                            // reply includes it.
                            if (responseJson.has("profile_image_url")) {
                                String imgUrl = responseJson.getString("profile_image_url");
                                userVO.setUser_profile_image(imgUrl);
                                Utils.preloadImage(UserDetailsActivity.this, imgUrl);
                                AppDatabase.getInstance().updateSession(AppSession.getInstance().getMetaVO());
                            }
                        }
                        // With text changes the update runs on the serial default executor and
                        // handles navigation itself; otherwise a success reply moves on here,
                        // while a "resp" reply already navigated above.
                        if (changed) {
                            updateTask = new UpdateProfileTask(this.context);
                            updateTask.execute();
                        } else if (!responseJson.has("resp")) {
                            gotoNextScreen();
                        }
                    } catch (Exception e) {
                        Utils.logException(e, "UploadImageTask", "UserDetailActivity");
                    }
                }
            }
            // The dialog is dismissed again here, along with hiding the progress GIF.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Closes this screen when the app-wide finish action arrives; any other action is ignored, and
     * errors such as a null action are swallowed.
     */
    public class FinishReceiver extends BroadcastReceiver {
        public FinishReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    finish();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
