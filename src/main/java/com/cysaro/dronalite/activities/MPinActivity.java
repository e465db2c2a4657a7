/*
 * Locks the app behind a four-digit PIN, with fingerprint as a shortcut on API 23 and up, and then
 * routes the user onward once unlocked. onCreate reads one launch mode from the intent extras and
 * loads the stored PIN hash in initViews. Each onResume then calls startAuthentication, which
 * either starts a fingerprint session or shows the PIN field. Typed digits flow through the text
 * watchers: with no stored PIN they confirm and save a new hash, in change mode they update it,
 * and otherwise checkMpin compares them against the hash while counting down remainingAttempts. A
 * successful unlock or a first PIN creation ends in goToNextScreen, and onPause cancels any
 * running fingerprint session so the next onResume can start a fresh one.
 */
package com.cysaro.dronalite.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;
import app.notification.ActivityHelper;
import dhq__.helpers.LaunchHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import dhq__.util.MpinHasher;
import app.notification.StringUtils;

import java.io.File;
import java.util.Objects;

import pl.droidsonroids.gif.GifImageView;

/**
 * The public mode flags below (fromSignIn, changePasscode, allowChangingMpin, fromSplash,
 * notificationPage, shortcutClick, universalLinkWebView) decide which views initViews shows, how
 * the watchers treat four typed digits, and where goToNextScreen navigates.
 */
public class MPinActivity extends AbstractAppPauseActivity {

    public ImageThumbLayout splashImage;
    public ImageThumbLayout appLogo;
    public RelativeLayout appDetailsSection;
    public RelativeLayout createMpinSection;
    public RelativeLayout incorrectMpinSection;
    public TextView createMpinMessage;
    public TextView createMpinTitle;
    public TextView createMpinTextView;
    public TextView enterMpinTextView;
    public TextView appNameText;
    public TextView incorrectMpinMessage;
    public TextView forgotMpinSection;
    public EditText createMpinEditText;
    public EditText enterMpinEditText;
    public GifImageView progressBar;
    public Typeface regularTypeface;
    public Typeface lightTypeface;
    /**
     * A new signal is created by each fingerprint session in initFingerPrintAuth, because a
     * cancelled signal stays cancelled. onPause, the back key, the dialog's cancel button and the
     * lock-account broadcast all cancel it.
     */
    public CancellationSignal cancellationSignal;
    /**
     * Alias of this activity, used inside anonymous callbacks where this would refer to the
     * callback object instead.
     */
    public Context context = this;
    public MPinReceiver receiver;
    /**
     * Opened on the first resume only. goToNextScreen and the PIN-creation path reopen the same
     * preference file by name instead of using this field.
     */
    public SharedPreferences pauseResumePrefs;
    public Intent intent;
    /**
     * Stored hash, loaded once in initViews. checkMpin compares typed digits against it with
     * MpinHasher.matches. An empty value means no PIN exists yet for this device id.
     */
    public String savedMpin;
    public boolean fromSignIn;
    /**
     * When true, the current PIN must be verified first. On a match, checkMpin relaunches this
     * activity with allow_chnaging_mpin_key, which sets allowChangingMpin there.
     */
    public boolean changePasscode;
    /**
     * When true, the create and confirm fields take a new PIN, and the watcher stores it with
     * updateMpin instead of checking it.
     */
    public boolean allowChangingMpin = false;
    public boolean fromSplash;
    public boolean notificationPage;
    public String userId;
    /**
     * Recomputed from savedMpin by initViews and initFingerPrintAuth. When false, the watchers run
     * in create-and-confirm mode.
     */
    public boolean mpinSet;
    public MaterialDialog dialog;
    /**
     * Set only by the permission dialog's positive button, after the close-app broadcast has been
     * sent.
     */
    public boolean permissionDialogShown;
    /**
     * Filled from the local-zip-notification extras and forwarded unchanged to ActionButtonWebview
     * by goToNextScreen.
     */
    public String catId,title,url;
    /**
     * Starts empty, but Bundle.getString overwrites it with null when the extra is absent.
     */
    public String folderCategoryId = "";
    /**
     * Number of attempt for mpin
     */
    public int remainingAttempts = 9;

    /**
     * Dialog shown while fingerprint authentication runs
     */
    public AlertDialog fingerprintDialog = null;

    /**
     * Tags the logged exception with this class's simple name.
     */
    public void logError(Exception e, String string) {
        Utils.logException(e, string, MPinActivity.class.getSimpleName());
    }


    /**
     * Called from every onResume. Registration errors are logged and do not stop the resume.
     */
    private void registerLocalBroadcastReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            // A priority of 1 orders this receiver against other receivers with the same actions.
            intentFilter.setPriority(1);
            intentFilter.addAction("finish_all_activities_close_app");
            intentFilter.addAction("action_hit_knowledgebase_task_finished");
            intentFilter.addAction("action_lock_account");

            // MPinReceiver acts on the close-app and lock-account actions.
            Utils.registerLocalReceiver(this, intentFilter, receiver);
        } catch (Exception e) {
            logError(e, "registerLocalBroadCastManager");
        }
    }

    /**
     * Set by the shortcut_click extra. goToNextScreen then relaunches with the original extras so
     * the shortcut target still opens.
     */
    public boolean shortcutClick;
    /**
     * Set by the loadUniversalLinkInWebView extra and routed like a shortcut click.
     */
    public boolean universalLinkWebView = false;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Phones are locked to portrait, while tablets keep free rotation.
        super.onCreate(savedInstanceState);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            //Disbling activity orientation to portrait only
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Starts MPinActivityNew immediately. This activity is not finished and continues its own
        // setup below.
        Intent intent1 = new Intent(this, MPinActivityNew.class);
        startActivity(intent1);
        this.intent = getIntent();
        Utils.logMessage("i", "GridActivity", "onCreate: Mpin has come");
        // Sets a shared static flag in Utils as soon as this screen is created.
        Utils.isSyncRunning = true;
        // Lets the first onResume after creation restore or report the resume state exactly once.
        resumeHandled = false;

        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.mpin_layout);
        Utils.setupActivity(this);
        receiver = new MPinReceiver();
        app.data.ActivityHelper.init(this);
        AppSession.getInstance().getMetaVO().getApplicationVO();

        View decorView = getWindow().getDecorView();

        // Clears the fullscreen window flag, then uses decor-view flags to hide the status bar
        // while content lays out as if it were absent, so the splash image can fill the screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }


        progressBar = findViewById(R.id.progressbar);


        // The positive button of this permission message dismisses the dialog field and broadcasts
        // close-app. Every registered listener then finishes, this activity included through
        // MPinReceiver.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.permission_required)
                .content(R.string.phone_state_permission_content).cancelable(false).positiveText(R.string.ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                MPinActivity.this.dialog.dismiss();
                Utils.sendLocalBroadcast("finish_all_activities_close_app",context,null);

                permissionDialogShown = true;
            }
        });


        // Must run before the splash image is set below, because it binds splashImage.
        initViews();
        Configuration configuration = getResources().getConfiguration();
        // Picks the landscape or portrait splash gradient to match the current orientation.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_landscape_gradient_scren));
        } else {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_gradient));
        }

    }


    public boolean resumeHandled = false;

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after onCreate touches the pause/resume preferences. Later
        // resumes, such as returning from a fingerprint dialog, skip this block.
        if (!resumeHandled) {
            resumeHandled = true;
            pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
            // In change mode the saved resume state is restored with true. Otherwise the normal
            // app-resume handling runs.
            if (allowChangingMpin)
                Utils.restoreResumeState(this, pauseResumePrefs, true);
            else {
                Utils.onAppResumed(this, pauseResumePrefs);
            }
        }
        // Re-picks the splash drawable, because the orientation may have changed while the
        // activity was paused.
        Configuration configuration = getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_landscape_gradient_scren));
        } else {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_gradient));
        }


        // Hides the PIN field first, so it only reappears when startAuthentication decides
        // fingerprint is not used.
        enterMpinEditText.setVisibility(View.GONE);
        enterMpinTextView.setVisibility(View.GONE);

        enterMpinEditText.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Utils.logMessage("i", "MPinActivity", "KEYBOARD HIDDEN 3");

        progressBar.setVisibility(View.GONE);
        // The receiver is registered again on every resume.
        registerLocalBroadcastReceiver();
        Utils.refreshAppState();
        // Runs last, after the views are reset, so its choice of fingerprint or PIN field decides
        // the final visible state.
        startAuthentication();
    }

    /**
     * Tries fingerprint only on API 23 and up, and only for a plain unlock. Both change modes and
     * older devices go straight to the focused PIN field, with the keyboard requested.
     */
    public final void startAuthentication() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!changePasscode && !allowChangingMpin) {
                initFingerPrintAuth();
            } else {
                enterMpinEditText.setVisibility(View.VISIBLE);
                enterMpinTextView.setVisibility(View.VISIBLE);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                enterMpinEditText.requestFocus();
                showKeyboard(enterMpinEditText);
            }
        } else {
            enterMpinEditText.setVisibility(View.VISIBLE);
            enterMpinTextView.setVisibility(View.VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            enterMpinEditText.requestFocus();
            showKeyboard(enterMpinEditText);
        }
    }

    /**
     * Called by the enter watcher and the editor action once the field holds four digits. A match
     * either moves into change mode or proceeds to goToNextScreen. A mismatch shows the remaining
     * count and clears the field.
     */
    public final void checkMpin() {
        try {
            String mpin = enterMpinEditText.getText().toString();

            if (mpin != null) {
                if (MpinHasher.matches(mpin, savedMpin)) {
                    // Clears the flag and relaunches this activity in allowChangingMpin mode.
                    // Shortcut extras are copied so a shortcut launch still reaches its micro app
                    // after the change flow.
                    if (changePasscode) {
                        changePasscode = false;
                        Intent intent1 = new Intent(MPinActivity.this,
                                MPinActivity.class);
                        if (intent.getAction() != null
                                && intent.getAction().equalsIgnoreCase("shortcut_open_microapp")) {
                            intent1.setAction("shortcut_open_microapp");
                            intent1.putExtra("shortcut_app_id", intent.getStringExtra("shortcut_app_id"));
                            intent1.putExtra("shortcut_click", true);
                        }
                        intent1.putExtra("allow_chnaging_mpin_key", true);
                        startActivity(intent1);
                        // Finishing the verify step means back from the new-PIN screen does not
                        // return to it.
                        finish();
                    } else {
                        goToNextScreen();
                    }
                } else {
                    // For example, with remainingAttempts at 3 the message shows 3 and the field
                    // drops to 2. At 0 the field is cleared, the warning is hidden and the logout
                    // dialog is shown.
                    if (remainingAttempts > 0) {
                        String text = String.format(getResources().getString(R.string.incorrect_mpin_message), remainingAttempts + "");
                        incorrectMpinMessage.setText(text);
                        incorrectMpinSection.setVisibility(View.VISIBLE);
                        // Clearing the text fires onTextChanged again with length 0, which the
                        // watcher ignores.
                        enterMpinEditText.setText("");
                        remainingAttempts--;
                    } else {
                        enterMpinEditText.setText("");
                        incorrectMpinSection.setVisibility(View.GONE);
                        // logout=false gives an info dialog, but its OK button still calls
                        // Utils.logOutUser.
                        showMessageDialog(getResources().getString(R.string.mpin_max_tries), false);
                    }
                }

            }

        } catch (Exception e) {
            logError(e, "checkMpinFromDB");
        }
    }


    public final void dismissFingerprintDialog() {
        // Cancels and clears the reference, so repeated calls, and calls with no dialog open, do
        // nothing.
        if (fingerprintDialog != null) {
            fingerprintDialog.cancel();
            fingerprintDialog = null;
        }
    }

    /**
     * Routes a successful unlock. The first matching case wins, in this order: splash or sign-in,
     * notification, local-zip notification through Utils.isInitialized, shortcut or universal
     * link, and finally a plain finish with a completion broadcast. Nothing happens while
     * accountLocked is true.
     */
    public final void goToNextScreen() {
        if (!accountLocked) {
            Utils.logMessage("e", "MPinActivity->goToNextScreen", "switch activity");

            // Writes the background state as false into the pause/resume preferences before any
            // branch navigates.
            Utils.saveAppBackgroundState(this, getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE), false);

            // Builds the launch intent with isfromMpin=true and finishes this screen.
            if (fromSplash || fromSignIn) {
                Bundle param = new Bundle();
                param.putBoolean("isfromMpin", true);
                Utils.startActivityAndMaybeFinish(this,
                        LaunchHelper
                                .buildLaunchIntent(this, param,
                                        fromSignIn),
                        true);
            } else if (notificationPage) {
                // Marks the session as launched from a notification, before either notification
                // target opens.
                AppSession.getInstance().setLaunchedFromNotification(true);
                boolean isMicroApp = ActivityHelper.hasCustomHomePackageItems(context);
                boolean isActivityKiller = ActivityHelper.isCustomHomeScreen(context);
                // Status-app redirects go through the home launch plus openStatusApp. This applies
                // only when a custom home screen is active or there are no home-package items.
                if ((isActivityKiller || !isMicroApp)
                        && this.intent.getExtras().getString("redirectTo", "").equals("openStatusApp")) {

                    Bundle param = new Bundle();
                    param.putBoolean("isfromMpin", true);
                    // Passes false so this activity stays alive, and then opens the status app or
                    // shows a toast.
                    Utils.startActivityAndMaybeFinish(MPinActivity.this,
                            LaunchHelper
                                    .buildLaunchIntent(MPinActivity.this, param,
                                            fromSignIn), false);

                    if (AppSession.getInstance().getMetaVO().getApplicationVO().isShowStatusApp())
                        Utils.openStatusApp(this, intent.getExtras(), true);
                    else
                        Toast.makeText(this, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent;

                    // Home-package items without a custom home screen open HomePackageActivity.
                    // Any other combination broadcasts the knowledge-base action and opens
                    // CustomHomeScreenActivity.
                    if (!isActivityKiller && isMicroApp) {
                        intent = new Intent(context, HomePackageActivity.class);
                    } else {
                        Utils.sendLocalBroadcast("action_hit_knowledgebase_task_finished",MPinActivity.this,null);
                        intent = new Intent(context, CustomHomeScreenActivity.class);
                    }
                    // The notification extras are copied onto the new intent, so the target can
                    // act on the original notification.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Utils.copyNotificationExtras(context,intent,this.intent.getExtras());
                    // In this branch the finish argument always evaluates to true. Either the
                    // home-package case holds, or the condition above failed because redirectTo is
                    // not openStatusApp.
                    Utils.startActivityAndMaybeFinish(this,
                            intent, !isActivityKiller && isMicroApp || !this.intent.getExtras().getString("redirectTo", "").equals("openStatusApp"));

                }
            } else if (Utils.isInitialized) {
                Intent intent = new Intent(this, ActionButtonWebview.class);
                intent.putExtra("title", title);
                intent.putExtra("url", url);
                intent.putExtra("catId", catId);
                intent.putExtra("folderCategoryId", folderCategoryId);
                intent.putExtra("isLocalView", true);
                intent.putExtra("isFromLocalZipNotificaiton", true);
                intent.putExtra("actionbuttonscreentype", 2);
                Utils.startActivityAndMaybeFinish(this,
                        intent
                        , true);
            } else if (shortcutClick || universalLinkWebView || (intent.getExtras() != null && intent.getExtras().getBoolean("openContentFromUniversalLink", false))) {
                // Relaunches with all the original extras, so the shortcut or universal-link
                // target can read them.
                Utils.startActivityAndMaybeFinish(this,
                        LaunchHelper
                                .buildLaunchIntent(
                                        this,
                                        intent.getExtras(),
                                        fromSignIn), true);
            } else {
                // Nothing else to open: this screen finishes and broadcasts that authentication is
                // done for whatever screen is waiting.
                finish();
                Utils.sendLocalBroadcast("action_mpin_authentication_done",this,null);
            }
        } else {
            Utils.logMessage("e", "MPinActivity->goToNextScreen", "Account Lock received, ignoring switch activity");
        }
    }

    /**
     * Sets mpinSet from savedMpin and chooses between PIN creation, PIN entry or a fingerprint
     * session. The fingerprint path needs the permission, a sensor, enrolled fingerprints and
     * Utils.biometricEnabled. If any of these is missing, the PIN field is shown instead.
     */
    @SuppressLint("NewApi")
    public final void initFingerPrintAuth() {
        String s = savedMpin;
        // mpinSet is assigned and tested in one step. With no stored hash, the keyboard is aimed
        // at the create field so the user starts a new PIN.
        if (!(mpinSet = !StringUtils.isEmpty(s))) {
            enterMpinEditText.setVisibility(View.VISIBLE);
            enterMpinTextView.setVisibility(View.VISIBLE);
            showKeyboard(createMpinEditText);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 5");
            createMpinEditText.requestFocus();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Without the fingerprint permission, the PIN field is shown and nothing is
                // requested.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                        != PackageManager.PERMISSION_GRANTED) {
                    enterMpinEditText.setVisibility(View.VISIBLE);
                    enterMpinTextView.setVisibility(View.VISIBLE);
                    showKeyboard(enterMpinEditText);
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                    Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 1");

                } else {
                    try {
                        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                        // A fresh signal is needed for each session, because onPause may already
                        // have cancelled the previous one.
                        cancellationSignal = new CancellationSignal();
                        // All dialogs of this session come from this one builder. The failure and
                        // success dialogs built in the callbacks therefore keep the cancel button
                        // and key listener that are set further down before authenticate starts.
                        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        FingerprintManager.AuthenticationCallback cb;
                        {
                            cb = new FingerprintManager.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                                    super.onAuthenticationError(errMsgId, errString);
                                    // Only lockout is handled here. It costs one attempt and
                                    // switches to the PIN field. Other errors, such as the
                                    // cancellation from onPause, leave the screen as it is.
                                    if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
                                        dismissFingerprintDialog();
                                        remainingAttempts -= 1;
                                        attachTextWatchers();
                                        enterMpinEditText.setVisibility(View.VISIBLE);
                                        enterMpinTextView.setVisibility(View.VISIBLE);
                                        enterMpinEditText.requestFocus();
                                        showKeyboard(enterMpinEditText);
                                    }
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    super.onAuthenticationFailed();
                                    // Each failed touch replaces the dialog with the failure
                                    // layout and costs one attempt. For example, three failed
                                    // touches take remainingAttempts from 9 to 6 before any PIN is
                                    // typed.
                                    dismissFingerprintDialog();

                                    dialogBuilder.setTitle(R.string.use_fingerprint_to_authenticate_title);
                                    dialogBuilder.setView(R.layout.fingerprintfaildialog);
                                    dialogBuilder.setCancelable(true);
                                    fingerprintDialog = dialogBuilder.create();
                                    fingerprintDialog.setCanceledOnTouchOutside(false);
                                    fingerprintDialog.show();
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                    Utils.logMessage("i", "MPinActivity", "KEYBOARD HIDDEN 1");
                                    remainingAttempts -= 1;
                                }

                                @Override
                                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                                    super.onAuthenticationHelp(helpMsgId, helpString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                                    super.onAuthenticationSucceeded(result);
                                    // The success dialog is shown, goToNextScreen runs, and the
                                    // dialog is dismissed again within this same callback.
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 3");
                                    progressBar.setVisibility(View.VISIBLE);
                                    dismissFingerprintDialog();

                                    dialogBuilder.setTitle(R.string.use_fingerprint_to_authenticate_title);
                                    dialogBuilder.setView(R.layout.fingerprintsuccessdialog);
                                    dialogBuilder.setCancelable(true);
                                    fingerprintDialog = dialogBuilder.create();
                                    fingerprintDialog.setCanceledOnTouchOutside(false);
                                    fingerprintDialog.show();
                                    goToNextScreen();
                                    progressBar.setVisibility(View.GONE);
                                    dismissFingerprintDialog();
                                }

                            };
                        }
                        // A missing service or missing sensor falls through to the PIN field in
                        // the outer else.
                        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                            if (fingerprintManager.hasEnrolledFingerprints()) {
                                // Biometrics also need the app-wide Utils flag, otherwise the PIN
                                // field is used.
                                if (Utils.biometricEnabled) {
                                    enterMpinEditText.setVisibility(View.GONE);
                                    enterMpinTextView.setVisibility(View.GONE);
                                    try {
                                        // Hides any keyboard that an earlier showKeyboard call
                                        // raised, since the fingerprint dialog replaces the PIN
                                        // field.
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(enterMpinEditText.getWindowToken(), 0);
                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                                        Utils.logMessage("i", "MPinActivity", "KEYBOARD HIDDEN 2");
                                    } catch (Exception e) {
                                        Utils.logException(e,"initFingerPrintAuth",getClass().getSimpleName());
                                    }
                                    // Cancel switches to the PIN field. Watchers are attached
                                    // before the session is cancelled, so typing works at once.
                                    dialogBuilder.setNegativeButton(getResources().getString(R.string
                                                            .cancel),
                                                    new DialogInterface
                                                            .OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                @SuppressWarnings("unused")
                                                                final DialogInterface dialog,
                                                                @SuppressWarnings("unused")
                                                                final int id) {
                                                            enterMpinEditText
                                                                    .setVisibility(View.VISIBLE);
                                                            enterMpinTextView
                                                                    .setVisibility(View.VISIBLE);
                                                            dismissFingerprintDialog();
                                                            attachTextWatchers();
                                                            cancelFingerprint(cancellationSignal);
                                                            enterMpinEditText.requestFocus();
                                                            showKeyboard(enterMpinEditText);
                                                        }
                                                    });
                                    // Returning true consumes every key, so the dialog never
                                    // closes itself on back. Back instead reveals the PIN field
                                    // and cancels the session.
                                    dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                                        enterMpinEditText
                                                                .setVisibility(View.VISIBLE);
                                                        enterMpinTextView
                                                                .setVisibility(View.VISIBLE);
                                                        attachTextWatchers();
                                                        cancelFingerprint(cancellationSignal);
                                                        enterMpinEditText.requestFocus();
                                                        showKeyboard(enterMpinEditText);
                                                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                                        Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 8");
                                                    }
                                                    return (true);

                                                }


                                            });
                                    // Clears any dialog left from an earlier session before
                                    // building the prompt.
                                    dismissFingerprintDialog();
                                    dialogBuilder.setTitle(R.string.use_fingerprint_to_authenticate_title);
                                    dialogBuilder.setView(R.layout.fingerprintdialog);
                                    dialogBuilder.setCancelable(true);
                                    fingerprintDialog = dialogBuilder.create();
                                    fingerprintDialog.setCanceledOnTouchOutside(false);

                                    // The prompt is only shown when the app metadata enables
                                    // biometrics. The sensor is listened to either way once the
                                    // checks above have passed.
                                    if (AppSession.getInstance().getMetaVO().getApplicationVO().isBiometriceEnabled())
                                        fingerprintDialog.show();

                                    if (fingerprintManager != null) {
                                        // No crypto object is passed, so the result only confirms
                                        // that an enrolled finger matched.
                                        fingerprintManager.authenticate(null, cancellationSignal, 1, cb, null);
                                    }
                                } else {
                                    // Biometrics are turned off in Utils, so the PIN field is
                                    // shown with the keyboard.
                                    enterMpinEditText.setVisibility(View.VISIBLE);
                                    enterMpinTextView.setVisibility(View.VISIBLE);
                                    showKeyboard(enterMpinEditText);
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 4");
                                }
                            } else {
                                // The sensor exists but has no enrolled fingerprints, so the PIN
                                // field is shown.
                                enterMpinEditText.setVisibility(View.VISIBLE);
                                enterMpinTextView.setVisibility(View.VISIBLE);
                                showKeyboard(enterMpinEditText);
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 4");

                            }
                        } else {
                            // There is no fingerprint service or sensor, so the PIN field is
                            // shown.
                            enterMpinEditText.setVisibility(View.VISIBLE);
                            enterMpinTextView.setVisibility(View.VISIBLE);
                            showKeyboard(enterMpinEditText);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 4");

                        }
                    } catch (Exception e) {
                    // Exceptions are only logged. The views keep whatever visibility they had
                    // reached.
                    Utils.logException(e,"initFingerPrintAuth","MPinActivity");
                    }


                }
            }
        }
    }


    /**
     * Reads one mode flag from the launch extras, loads the stored hash for this device id, binds
     * the views, and picks the unlock layout or the create/change layout. It ends by attaching the
     * watchers, so typing works before startAuthentication runs.
     */
    public final void initViews() {
        if (intent.getExtras() != null) {
            // Only the first true flag in this chain is read. An intent with both fromSignIn and
            // shortcut_click set to true sets only fromSignIn.
            if (intent.getExtras().getBoolean("fromSignIn", false)) {
                fromSignIn = intent.getExtras().getBoolean("fromSignIn", false);
            } else if (intent.getExtras().getBoolean("change_passcode_key", false)) {
                changePasscode = intent.getExtras().getBoolean("change_passcode_key", false);
            } else if (intent.getExtras().getBoolean("allow_chnaging_mpin_key", false)) {
                allowChangingMpin = intent.getExtras().getBoolean("allow_chnaging_mpin_key", false);
            } else if (intent.getExtras().getBoolean("fromSplash", false)) {
                fromSplash = intent.getExtras().getBoolean("fromSplash", false);
            } else if (intent.getExtras().getBoolean("notificationPage", false)) {
                notificationPage = intent.getExtras().getBoolean("notificationPage", false);
                intent.getExtras().getString("message");
                intent.getExtras().getString("cid");
            }else if (intent.getExtras().getBoolean("isFromLocalZipNotificaiton", false)) {
                // Stores the flag in a static Utils field, which goToNextScreen checks later.
                Utils.isInitialized=intent.getExtras().getBoolean("isFromLocalZipNotificaiton", false);
                title=intent.getExtras().getString("title");
                url=intent.getExtras().getString("url");
                catId=intent.getExtras().getString("catId");
                folderCategoryId=intent.getExtras().getString("folderCategoryId");
            }else if (intent.getExtras().getBoolean("shortcut_click", false)) {
                shortcutClick = true;
            } else if (intent.getExtras() != null
                    && intent.getExtras().getBoolean("loadUniversalLinkInWebView", false)) {
                universalLinkWebView = true;
            }
        }
        // The device id is the key under which the PIN hash is stored and read.
        userId = AppSession.getInstance().getDeviceId(context);

        // An empty or absent hash puts the screen into create mode.
        String s = AppDatabase.getInstance().getMpin(userId);
        savedMpin = s;
        mpinSet = !StringUtils.isEmpty(s);
        createMpinMessage = findViewById(R.id.create_mpin_message);
        createMpinTextView = findViewById(R.id.create_mpin_textview);
        createMpinTitle = findViewById(R.id.create_mpin_title);
        enterMpinTextView = findViewById(R.id.enter_mpin_textview);
        appNameText = findViewById(R.id.appNameText);
        incorrectMpinMessage = findViewById(R.id.incorrect_mpin_message);
        forgotMpinSection = findViewById(R.id.forgot_mpin_section);
        createMpinEditText = findViewById(R.id.create_mpin_edittext);
        enterMpinEditText = findViewById(R.id.enter_mpin_edittext);
        splashImage = findViewById(R.id.splashtop);
        appLogo = findViewById(R.id.appLogo);
        appDetailsSection = findViewById(R.id.appDetailsSection);
        createMpinSection = findViewById(R.id.create_mpin_section);
        incorrectMpinSection = findViewById(R.id.incorrect_mpin_section);

        // show the keyboard
        if (!mpinSet || Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT)
                        != PackageManager.PERMISSION_GRANTED) {
            showKeyboard(createMpinEditText);
            Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 6");
        }

        lightTypeface = Typeface.createFromAsset(getAssets(),
                "Montserrat_Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(),
                "Montserrat_Regular.ttf");

        splashImage.setAdjustViewBounds(true);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        appLogo.setAdjustViewBounds(true);
        appLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The unlock layout shows the app name, logo and forgot link. The create and change
        // layouts are used when no PIN exists or a new one is being set.
        if (mpinSet && !allowChangingMpin) {
            createMpinMessage.setVisibility(View.GONE);
            createMpinTitle.setVisibility(View.GONE);
            createMpinSection.setVisibility(View.GONE);
            appDetailsSection.setVisibility(View.VISIBLE);
            forgotMpinSection.setVisibility(View.VISIBLE);

            // The top bar text replaces the app name only when it is neither empty nor NA,
            // ignoring case, after its unicode escapes are decoded.
            if (AppSession.getInstance().getMetaVO().getApplicationVO() != null
                    && !AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equals("")
                    && !AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equalsIgnoreCase("NA"))
                appNameText.setText(Utils.decodeUnicodeEscapes(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText()));

            // Cached images live under the app's files directory, in dhq/Images.
            String fullPathToUse = this.getFilesDir() + "/dhq/" + "Images" + "/";
            File folder = new File(fullPathToUse);

            File fileThumbIconFile = new File(folder, Utils
                    .getFileNameFromUrl(AppSession.getInstance().getMetaVO().getApplicationVO().getSplashAppIconUrl()) + ".png");

            // Starts a download when online. The decode below reads whatever file is already on
            // disk.
            if (Utils.isNetworkAvailable(this) && AppSession.getInstance().getMetaVO().getApplicationVO().getSplashAppIconUrl() != null) {
                Utils.downloadImage(AppSession.getInstance().getMetaVO().getApplicationVO().getSplashAppIconUrl(),
                        this, fileThumbIconFile, appLogo);
            }
            if (Utils.decodeBitmapFile(fileThumbIconFile) != null) {
                appLogo.setImageBitmap(Utils.decodeBitmapFile(fileThumbIconFile));
            } else {
                // Fall back to an image from the images folder when the icon file cannot be decoded
                try {
                    // If the icon file cannot be decoded, the images folder itself is passed to
                    // the decoder, and any exception is only printed.
                    appLogo.setImageBitmap(Utils.decodeBitmapFile(folder));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // In create or change mode the enter field becomes the confirm field. It cannot be
            // focused until createMpinWatcher sees four digits in the create field.
            enterMpinTextView.setText(
                    getResources().getString(R.string.reenter_mpin));
            enterMpinEditText.setFocusable(false);
            enterMpinEditText.setText("");
        }

        createMpinMessage.setTypeface(lightTypeface);
        createMpinTitle.setTypeface(regularTypeface);
        createMpinTextView.setTypeface(lightTypeface);
        enterMpinTextView.setTypeface(lightTypeface);
        appNameText.setTypeface(lightTypeface);
        incorrectMpinMessage.setTypeface(lightTypeface);
        forgotMpinSection.setTypeface(lightTypeface);
        createMpinEditText.setTypeface(lightTypeface);
        enterMpinEditText.setTypeface(lightTypeface);

        // Attaches the watchers, the editor action and the forgot-PIN click handler.
        attachTextWatchers();
    }

    /**
     * Mpins are validated in this method
     */
    public boolean isValidMpin(EditText editText) {
        boolean isValid;
        String pinText = editText.getText().toString();
        isValid = true;
        if (pinText.trim().length() < 4) {
            isValid = false;
        }

        return isValid;
    }

    /**
     * Unlocks the confirm field only when the create field holds exactly four characters. At three
     * or five, the confirm field is made non-focusable.
     */
    public TextWatcher createMpinWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(
                CharSequence s,
                int start,
                int count,
                int after) {

        }


        @Override
        public void onTextChanged(
                CharSequence s,
                int start,
                int before,
                int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (createMpinEditText.getText().toString().length() == 4) {
                enterMpinEditText.setFocusableInTouchMode(true);
                enterMpinEditText.requestFocus();
            } else {
                enterMpinEditText.setFocusable(false);
            }

        }
    };

    /**
     * Acts in onTextChanged as soon as the field reaches four characters, so no keyboard action is
     * needed.
     */
    public TextWatcher enterMpinWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(
                CharSequence s,
                int start,
                int count,
                int after) {

        }


        @Override
        public void onTextChanged(
                CharSequence s,
                int start,
                int before,
                int count) {

            try {

                // Exactly four characters triggers the check. Shorter input does nothing, and so
                // does the empty text written back by a mismatch.
                if (enterMpinEditText.getText().toString().length() == 4) {
                    if (!mpinSet) {
                        // Mismatched confirm digits are cleared and the user is told that the two
                        // entries differ.
                        if (!createMpinEditText.getText().toString().equals(enterMpinEditText.getText().toString())) {

                            enterMpinEditText.setText("");
                            showEditMessage(enterMpinEditText,
                                    getResources().getString(R.string.mpin_cannot_b_different));
                        } else {
                            // On the very first PIN for this device, the background state is
                            // written as false before saving.
                            if (StringUtils.isEmpty(
                                    AppDatabase.getInstance().getMpin(AppSession.getInstance().getDeviceId(MPinActivity.this)))) {
                                SharedPreferences pauseResumePreferences = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
                                Utils.saveAppBackgroundState(MPinActivity.this, pauseResumePreferences, false);
                            }

                            String mpinValue = enterMpinEditText.getText().toString();
                            // Only the hash is stored. checkMpin later compares against it with
                            // MpinHasher.matches.
                            String encMpinValue = MpinHasher.hash(mpinValue);

                            AppDatabase.getInstance().saveMpin(userId, encMpinValue);
                            createMpinEditText.setCursorVisible(false);

                            // A new PIN counts as an unlock and follows the normal route.
                            goToNextScreen();
                        }
                    } else {
                        // Change mode: the create and confirm values must match before updateMpin
                        // replaces the stored hash.
                        if (allowChangingMpin) {
                            String mpinValue = enterMpinEditText.getText().toString();
                            if (!createMpinEditText.getText().toString().equals(enterMpinEditText.getText().toString())) {

                                enterMpinEditText.setText("");
                                showEditMessage(enterMpinEditText,
                                        getResources().getString(R.string.mpin_cannot_b_different));
                            } else {
                                String encMpinValue = MpinHasher.hash(mpinValue);
                                AppDatabase.getInstance().updateMpin(userId, encMpinValue);
                                NotificationHelper.handleNotification(MPinActivity.this,
                                        getResources().getString(R.string.msgbox_title_Info),
                                        getResources().getString(R.string.mpin_screen_change_success), 11, 0,
                                        false, "");
                                // After the success notification, the screen closes instead of
                                // navigating anywhere.
                                finish();
                            }
                        } else {
                            // Plain unlock: four digits go straight to checkMpin.
                            checkMpin();
                        }

                    }
                }

            } catch (Exception e) {
                logError(e, "onTextChanged");
            }
        }

        @Override
        public void afterTextChanged(Editable s) {


        }
    };

    /**
     * Handles the keyboard action key. It always returns false, so the default editor behaviour
     * still runs.
     */
    public void setEditorListener() {
        enterMpinEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                try {
                    // In create or change-passcode mode the keyboard action only validates and
                    // shows messages. Saving happens in enterMpinWatcher.
                    if (!mpinSet || changePasscode) {
                        if (!StringUtils.isEmpty(createMpinEditText.getText()
                                .toString())
                                && isValidMpin(createMpinEditText)) {
                            // check for the enter mpin
                            if (StringUtils.isEmpty(enterMpinEditText.getText().toString()))
                                showEditMessage(enterMpinEditText, getResources()
                                        .getString(R.string.confirm_mpin));
                            else if (!isValidMpin(enterMpinEditText))
                                showEditMessage(enterMpinEditText, getResources()
                                        .getString(R.string.mpin_correct_length));
                        } else {
                            // The create field is empty or shorter than four characters after
                            // trimming.
                            showEditMessage(createMpinEditText, getResources()
                                    .getString(R.string.mpin_correct_length));

                        }


                    } else {
                        // Change mode repeats the watcher's compare, update and notify steps, for
                        // when the action key is pressed.
                        if (allowChangingMpin) {
                            String mpinValue = enterMpinEditText.getText().toString();
                            if (!createMpinEditText.getText().toString().equals(enterMpinEditText.getText().toString())) {

                                enterMpinEditText.setText("");
                                showEditMessage(enterMpinEditText,
                                        getResources().getString(R.string.mpin_cannot_b_different));
                            } else {
                                String encMpinValue = MpinHasher.hash(mpinValue);
                                AppDatabase.getInstance().updateMpin(userId, encMpinValue);
                                NotificationHelper.handleNotification(MPinActivity.this,
                                        getResources().getString(R.string.msgbox_title_Info),
                                        getResources().getString(R.string.mpin_screen_change_success), 11, 0,
                                        false, "");
                                finish();
                            }
                        } else
                            checkMpin();
                    }
                } catch (Exception ex) {
                    Utils.logException(ex, "setClickListener", "MPinActivity");
                }

                return handled;
            }

        });
    }


    /**
     * Removing each listener before adding it means that repeated calls, from initViews, lockout,
     * cancel and back, never leave duplicate watchers that would check the PIN twice.
     */
    public final void attachTextWatchers() {
        createMpinEditText.removeTextChangedListener(createMpinWatcher);
        createMpinEditText.addTextChangedListener(createMpinWatcher);

        enterMpinEditText.removeTextChangedListener(enterMpinWatcher);
        enterMpinEditText.addTextChangedListener(enterMpinWatcher);

        setEditorListener();
        // The forgot link offers a yes/no dialog whose yes logs the user out.
        forgotMpinSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessageDialog(getResources().getString(R.string.forgot_mpin_message), true);
            }
        });
    }


    /**
     * Show the message and logout the user
     */
    public final void showMessageDialog(
            final String msg, final boolean logout) {
        final CustomDialog customDialog = new CustomDialog(this, android.R.style.Theme_Dialog);
        // The display size is passed to CustomDialog for sizing.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        if (logout) {

            customDialog.showDialog(getResources().getString(R.string.yes), getResources().getString(R.string.no), msg,
                    getResources().getString(R.string.systemmessage), false, width, height);

            customDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                    Utils.logOutUser(MPinActivity.this, false);
                }
            });

            customDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                }
            });

            customDialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                }
            });
        } else {
            // The info variant has only OK, which also logs out. checkMpin uses it after attempts
            // run out.
            customDialog.showDialog(null, null, msg, getResources().getString(R.string.msgbox_title_Info), true, width, height);

            customDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                    Utils.logOutUser(MPinActivity.this, false);
                }
            });
        }
    }


    /**
     * Posts the keyboard request 500 ms later, so it runs after the visibility and focus changes
     * made by the caller.
     */
    public final void showKeyboard(final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(view, 1);
                    Utils.logMessage("i", "MPinActivity", "KEYBOARD POPPED UP 7");
                }
            }
        }, 500);
    }


    /**
     * Shows an info dialog. Its OK returns focus to the given field, so the user can retype there.
     */
    public final void showEditMessage(
            final EditText mEditTextView,
            final String msg) {

        try {
            final CustomDialog customDialog = new CustomDialog(this, android.R.style.Theme_Dialog);
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = getWindowManager().getDefaultDisplay().getHeight();


            customDialog.showDialog(null, null, msg, getResources().getString(R.string.msgbox_title_Info), true, width, height);

            customDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mEditTextView.requestFocus();
                    customDialog.dismiss();

                }
            });

            customDialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customDialog.dismiss();
                }
            });
        } catch (Exception e) {
            logError(e, "showMessageForEditText");
        }
    }


    /**
     * The dialog is only dismissed when a signal exists. With a null signal, nothing happens at
     * all.
     */
    public final void cancelFingerprint(CancellationSignal canceSignal) {
        if (canceSignal != null) {
            if (android.os.Build.VERSION.SDK_INT >=
                    android.os.Build.VERSION_CODES.JELLY_BEAN) {
                canceSignal.cancel();
            }
            dismissFingerprintDialog();
        }
    }


    /**
     * Destroy the activity and its receiver
     */
    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, receiver);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            this.intent = intent;
        }

        if (this.intent.getExtras() != null) {
            // Only these five flags are reset. changePasscode, allowChangingMpin and
            // Utils.isInitialized keep their earlier values unless the chain below sets them.
            fromSignIn = false;
            fromSplash = false;
            notificationPage = false;
            shortcutClick = false;
            universalLinkWebView = false;
            // Same single-choice chain as initViews: the first true extra wins.
            if (this.intent.getExtras().getBoolean("fromSignIn", false))
                fromSignIn = this.intent.getExtras().getBoolean("fromSignIn", false);
            else if (this.intent.getExtras().getBoolean("change_passcode_key", false))
                changePasscode = this.intent.getExtras().getBoolean("change_passcode_key", false);
            else if (this.intent.getExtras().getBoolean("allow_chnaging_mpin_key", false))
                allowChangingMpin = this.intent.getExtras().getBoolean("allow_chnaging_mpin_key", false);
            else if (this.intent.getExtras().getBoolean("fromSplash", false))
                fromSplash = this.intent.getExtras().getBoolean("fromSplash", false);
            else if (this.intent.getExtras().getBoolean("notificationPage", false)) {
                notificationPage = this.intent.getExtras().getBoolean("notificationPage", false);
                this.intent.getExtras().getString("message");
                this.intent.getExtras().getString("cid");
            } else if (this.intent.getExtras().getBoolean("isFromLocalZipNotificaiton", false)) {
                Utils.isInitialized = this.intent.getExtras().getBoolean("isFromLocalZipNotificaiton", false);
                title = this.intent.getExtras().getString("title");
                url = this.intent.getExtras().getString("url");
                catId = this.intent.getExtras().getString("catId");
                folderCategoryId = this.intent.getExtras().getString("folderCategoryId");
            } else if (this.intent.getExtras().getBoolean("shortcut_click", false)) {
                shortcutClick = true;
            } else if (this.intent.getExtras().getBoolean("loadUniversalLinkInWebView", false)) {
                universalLinkWebView = true;
            }
        }
    }

    /**
     * Hide the keyboard when the activity is paused
     */
    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (cancellationSignal != null) {
                if (!cancellationSignal.isCanceled())
                    cancellationSignal.cancel();
            }

        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(enterMpinEditText.getWindowToken(), 0);
        }
        enterMpinEditText.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Utils.logMessage("i", "MPinActivity", "KEYBOARD HIDDEN 4");
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Request code 1999 with the fingerprint permission is recognised but needs no extra
        // handling. Every result is passed on to the superclass.
        if (requestCode == 1999 && permissions.length > 0) {
            switch (Objects.requireNonNull(permissions[0])) {
                case Manifest.permission.USE_FINGERPRINT:
                    break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // In plain unlock mode, back closes the whole app through the close-app broadcast. In
        // change-passcode mode it only clears the flag.
        if (!changePasscode && !allowChangingMpin) {
            Utils.sendLocalBroadcast("finish_all_activities_close_app",this,null);
            cancelFingerprint(cancellationSignal);
        } else if (changePasscode) {
            changePasscode = false;
        }

        // Unless Utils.isDeviceOnlyFlag is set, finishAffinity also closes the other activities in
        // this task before the default back handling.
        if (Utils.isDeviceOnlyFlag) {
            super.onBackPressed();
        } else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                finishAffinity();
            }
            super.onBackPressed();
        }
    }

    /**
     * Finishes on close-app and cancels fingerprint on lock-account. A null action throws, and the
     * catch block logs it.
     */
    public class MPinReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(
                Context context,
                Intent intent) {

            try {
                if (intent.getAction().equals("finish_all_activities_close_app"))
                    finish();
                else if (intent.getAction().equals("action_lock_account")) {
                    cancelFingerprint(cancellationSignal);
                }
            } catch (Exception e) {
                logError(e, "MyReceiver");
            }

        }
    }


}
