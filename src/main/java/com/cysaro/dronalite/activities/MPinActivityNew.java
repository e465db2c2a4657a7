/*
 * Locks the app behind a four-digit MPIN, with optional fingerprint unlock, and also lets the user
 * create a first MPIN or replace the existing one. onCreate runs initViews, which reads the route
 * and mode extras, loads the stored hash for the device id and shows either the create pad or the
 * entry pad before wiring the listeners. onResume then starts a fingerprint scan or shows the PIN
 * prompt. PINs are hashed with MpinHasher and either compared against or written to AppDatabase
 * under the same device-id key. On success goToNextScreen picks the next screen from the route
 * flags, unless accountLocked is set.
 */
package com.cysaro.dronalite.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import app.notification.AppSession;
import dhq__.helpers.LaunchHelper;
import dhq__.util.MpinHasher;
import app.notification.NotificationHelper;
import app.notification.StringUtils;

import in.arjsna.passcodeview.PassCodeView;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

/**
 * Holds two PIN pads: createPassCodeView for the two-step create or confirm flow and passCodeView
 * for unlocking. Instance fields carry state between the Android callbacks, the pad listeners and
 * the fingerprint callbacks, all of which run on the main thread.
 */
public class MPinActivityNew extends AbstractAppPauseActivity {

    /**
     * Buffers for the create flow. firstPin holds the first four digits and secondPin the
     * confirmation. An empty firstPin means the user is still on step one.
     */
    public String firstPin = "";
    public String secondPin = "";

    public TextView createMpinMessage, createMpinTextView, createMpinTitle, enterMpinTextView, appNameTextView, incorrectMpinMessage, forgotMpinText;
    public ImageThumbLayout splashImage, appLogo;
    public RelativeLayout appDetailsSection, incorrectMpinSection, createPassCodeLayout, passCodeLayout;
    /**
     * Route and mode flags are filled from the launching intent by initViews and again by
     * onNewIntent. Both read the extras through an else-if chain, so each intent sets at most one
     * of them. goToNextScreen then tests the route flags in its own priority order.
     */
    public boolean fromSignIn, changePasscodeMode, allowChangingMpin = false, fromSplash, fromNotification, shortcutClick, hasSavedMpin, universalLinkWebView = false, permissionDenied;
    public Intent intent;
    public Animation showAnimation, hideAnimation, showReverseAnimation;
    public ImageView backImage;
    /**
     * Budget for wrong PIN entries. verifyMpinFromDb shows the current value and then decrements
     * it, so wrong entries one to nine show 9 down to 1, and the tenth opens the max-tries dialog.
     * Fingerprint failures and lockout decrement the same counter.
     */
    public int remainingTries = 9;
    /**
     * storedMpin is the value AppDatabase holds under mpinKey, the device id, and is checked with
     * MpinHasher.matches. The action fields are only filled for the local-zip notification route.
     */
    public String storedMpin, mpinKey, actionTitle, actionUrl, categoryId, folderCategoryId = "";
    public PassCodeView createPassCodeView,passCodeView;
    public SharedPreferences pauseResumePrefs;
    public Typeface regularTypeface, lightTypeface;
    /**
     * Lets anonymous listeners and the fingerprint callbacks reach the activity as a Context
     * without writing MPinActivityNew.this.
     */
    public Context context = this;
    public MaterialDialog permissionDialog;
    /**
     * Makes onResume restore the pause/resume preferences only once per instance. onCreate resets
     * it to false.
     */
    public boolean prefsLoaded = false;
    /**
     * At most one fingerprint dialog is tracked at a time. Every new dialog is preceded by
     * dismissCurrentDialog, which cancels the old one and clears this field.
     */
    public AlertDialog fingerprintDialog = null;
    /**
     * A fresh signal is created by each initFingerprintAuth call, because a cancelled
     * CancellationSignal stays cancelled. It is cancelled by onPause, onBackPressed, the dialog's
     * cancel and back handlers, and the lock broadcast.
     */
    public CancellationSignal cancellationSignal;
    public GifImageView progressBar;
    /**
     * Created in onCreate, registered in every onResume and unregistered in onDestroy.
     */
    public ActionReceiver actionReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait. Tablets keep whatever orientation the system chooses.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Must be assigned before initViews runs, because initViews reads every route and mode
        // extra from this field.
        intent = getIntent();

        Utils.logMessage("i", "GridActivity", "onCreate: Mpin has come");
        Utils.isSyncRunning = true;
        // Forces the first onResume after creation to restore the pause/resume preferences.
        prefsLoaded = false;
        setContentView(R.layout.activity_mpin_new);
        // The create-PIN listener starts these animations when digits are typed, so they are
        // loaded before initViews wires that listener.
        loadAnimations();
        Utils.setupActivity(this);
        actionReceiver = new ActionReceiver();
        app.data.ActivityHelper.init(this);
        AppSession.getInstance().getMetaVO().getApplicationVO();
        // The window's fullscreen flag is cleared, while on API 16 and above the decor view still
        // asks for a fullscreen, stable layout through system UI flags.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decorView = this.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(uiOptions);
        }

        progressBar = findViewById(R.id.progressbar);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.permission_required);
        builder.content(R.string.phone_state_permission_content);
        builder.cancelable(false);
        builder.positiveText(R.string.ok);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, @NonNull DialogAction which) {
                permissionDialog.dismiss();
                Utils.sendLocalBroadcast("finish_all_activities_close_app",context,null);
                permissionDenied=true;
            }
        });
        // Finds the views and wires the listeners, so splashImage below is non-null only after
        // this call.
        initViews();

        // The gradient is chosen by the current orientation. onResume repeats this choice, so the
        // right image is shown again on every resume.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_landscape_gradient_scren));
        } else {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_gradient));
        }

    }

    /**
     * Subscribes actionReceiver to three local actions. ActionReceiver acts on only the close-app
     * and lock-account actions. A registration failure is logged rather than thrown, so onResume
     * carries on.
     */
    private void registerLocalReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1);
            intentFilter.addAction("finish_all_activities_close_app");
            intentFilter.addAction("action_hit_knowledgebase_task_finished");
            intentFilter.addAction("action_lock_account");
            Utils.registerLocalReceiver(this,intentFilter,actionReceiver);
        } catch (Exception e) {
            logError(e, "registerLocalBroadCastManager");
        }
    }

    /**
     * Drives the two-step create flow on createPassCodeView. It is used for a first MPIN (no
     * stored hash) and for a new MPIN (allowChangingMpin). With a stored hash and no change
     * permission, a complete confirmation does nothing here.
     */
    public final void setupCreateMpinListener() {
        createPassCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                try {
                    // Step one: the first complete four-digit entry while firstPin is still short
                    // becomes firstPin. The pad is animated out and back in and cleared, the label
                    // switches to the re-enter text, and the back arrow appears.
                    if (s.length() == 4 && firstPin.length() < 4) {
                        firstPin = s;
                        createPassCodeView.startAnimation(hideAnimation);
                        createPassCodeView.setVisibility(View.GONE);
                        createPassCodeView.setVisibility(View.VISIBLE);
                        createPassCodeView.startAnimation(showAnimation);
                        createMpinTextView.setVisibility(View.GONE);
                        enterMpinTextView.setVisibility(View.VISIBLE);
                        createPassCodeView.reset();
                        backImage.setVisibility(View.VISIBLE);
                        // Going back restarts step one: both buffers are cleared and the pad plays
                        // the reverse animation.
                        backImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                createPassCodeView.startAnimation(hideAnimation);
                                createPassCodeView.setVisibility(View.GONE);
                                createPassCodeView.setVisibility(View.VISIBLE);
                                createPassCodeView.startAnimation(showReverseAnimation);
                                secondPin = "";
                                backImage.setVisibility(View.GONE);
                                firstPin = "";
                                createPassCodeView.reset();
                                createMpinTextView.setVisibility(View.VISIBLE);
                                enterMpinTextView.setVisibility(View.GONE);
                            }
                        });
                    } else if (secondPin.length() == 4 || s.length() == 4) {
                        secondPin = s;
                        // First-time creation. A mismatch only shows a toast, so the user can
                        // retype the confirmation without starting over.
                        if (!hasSavedMpin) {
                            if (!firstPin.equals(secondPin)) {
                                Toast.makeText(context, getResources().getString(R.string.mpin_cannot_b_different), Toast.LENGTH_SHORT).show();
                            } else {
                                String activeUser = AppSession.getInstance().getDeviceId(MPinActivityNew.this);

                                // When nothing is stored yet for the active device id, the
                                // app-background state is written as false before the new hash is
                                // saved.
                                if (StringUtils.isEmpty(AppDatabase.getInstance().getMpin(activeUser))) {
                                    SharedPreferences prefs = getSharedPreferences(
                                            "pause_resume_info_Pref", Context.MODE_PRIVATE);
                                    Utils.saveAppBackgroundState(MPinActivityNew.this,prefs, false);
                                }
                                // Only the hash of the PIN is stored; the plain digits never reach
                                // AppDatabase.
                                String hash = MpinHasher.hash(secondPin);
                                AppDatabase.getInstance().saveMpin(mpinKey, hash);
                                goToNextScreen();
                            }
                        } else if (allowChangingMpin) {
                            String mpin = secondPin;
                            if (!firstPin.equals(mpin)) {
                                Toast.makeText(context, getResources().getString
                                        (R.string.mpin_cannot_b_different), Toast.LENGTH_SHORT).show();
                            } else {
                                String hash = MpinHasher.hash(mpin);
                                AppDatabase.getInstance().updateMpin(mpinKey,hash);
                                NotificationHelper.handleNotification(MPinActivityNew.this, getResources().
                                                getString(R.string.msgbox_title_Info),
                                        getResources().getString(R.string.mpin_screen_change_success), 11, 0, false, "");
                                finish();
                            }
                        }
                    }
                } catch (Exception e) {
                    logError(e, "onTextChanged");
                }
            }
        });
    }

    /**
     * Unlock pad. Verification runs only when a stored MPIN exists and change mode is off, and
     * only when four digits are present.
     */
    public final void setupPassCodeListener() {
        passCodeView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
            @Override
            public void onTextChanged(String s) {
                try {
                    if ((secondPin.length() == 4 || s.length() == 4) && hasSavedMpin && !allowChangingMpin) {
                        verifyMpinFromDb();
                    }
                } catch (Exception e) {
                    logError(e, "onTextChanged");
                }
            }
        });
    }

    /**
     * Fingerprint needs API 23 and neither change flag set. Otherwise only the enter-MPIN label is
     * shown, and the pad visibility set by initViews stays as it is.
     */
    public final void checkFingerprintOrShowPin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && changePasscodeMode == false &&
                allowChangingMpin == false) {
            initFingerprintAuth();
        } else {
            enterMpinTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares the pad's text with the stored hash. A match either starts the change flow or
     * leaves through goToNextScreen. A mismatch uses up one try.
     */
    public final void verifyMpinFromDb() {
        try {
            String enteredPin = passCodeView.getPassCodeText();

            if (enteredPin != null) {
                boolean valid = MpinHasher.matches(enteredPin, storedMpin);
                if (valid) {
                    // Change-passcode mode: the old PIN has just been verified, so a new instance
                    // is started with the allow-change extra and this one finishes. The extra key
                    // must match the string read in initViews and onNewIntent exactly. Shortcut
                    // action and app id are copied across so the new instance keeps them.
                    if (changePasscodeMode) {
                        changePasscodeMode = false;
                        Intent intent = new Intent(MPinActivityNew.this, MPinActivityNew.class);
                        if (this.intent.getAction() != null && this.intent.getAction().equalsIgnoreCase("shortcut_open_microapp")) {
                            intent.setAction("shortcut_open_microapp");
                            intent.putExtra("shortcut_app_id", this.intent.getStringExtra("shortcut_app_id"));
                            intent.putExtra("shortcut_click", true);
                        }
                        intent.putExtra("allow_chnaging_mpin_key", true);
                        startActivity(intent);
                        finish();
                    } else {
                        goToNextScreen();
                    }
                } else {
                    // Example: with remainingTries at 3, the message shows 3 and the counter drops
                    // to 2. Only when a wrong entry finds the counter already at 0 is the dialog
                    // shown.
                    if (remainingTries > 0) {
                        passCodeView.setError(true);

                        String message = String.format(getResources().getString(R.string.incorrect_mpin_message), remainingTries + "");
                        incorrectMpinMessage.setText(message);
                        incorrectMpinSection.setVisibility(View.VISIBLE);

                        remainingTries--;
                    } else {
                        passCodeView.setError(true);
                        incorrectMpinSection.setVisibility(View.GONE);
                        // The non-confirm dialog has just an OK button, and that button logs the
                        // user out.
                        showMessageDialog(getResources().getString(R.string.mpin_max_tries), false);
                    }
                }
            }
        } catch (Exception e) {
            logError(e, "checkMpinFromDB");
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls do nothing.
     */
    public final void dismissCurrentDialog() {
        Dialog dialog = fingerprintDialog;
        if (dialog != null) {
            dialog.cancel();
            fingerprintDialog = null;
        }
    }

    /**
     * Leaves the lock screen after a successful unlock. The branches are tested in this order:
     * account lock, splash or sign-in, notification, local-zip notification, shortcut or universal
     * link, then the default.
     */
    public final void goToNextScreen() {
        if (accountLocked) {
            Utils.logMessage("e", "MPinActivityNew->goToNextScreen", "Account Lock received, ignoring switch activity");
            return;
        }
        Utils.logMessage("e", "MPinActivityNew->goToNextScreen", "switch activity");
        // The background state is reset to false before any navigation, so the resume logic
        // doesn't treat the next screen as coming back from the background.
        Utils.saveAppBackgroundState(this,getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE), false);
        if (fromSplash || (fromSignIn)) {
            Bundle b = new Bundle();
            b.putBoolean("isfromMpin", true);
            Utils.startActivityAndMaybeFinish(this, LaunchHelper.buildLaunchIntent(this, b, fromSignIn), true);
        } else if (fromNotification) {
            AppSession.getInstance().setLaunchedFromNotification(true);

            // fromNotification is set only when the extras are non-null, so getExtras is safe
            // here. A missing redirectTo reads as "", which differs from "openStatusApp", so a
            // notification without redirectTo goes to a home screen.
            boolean hasCustHomePackageItems = ActivityHelper.hasCustomHomePackageItems(context);
            if ((!ActivityHelper.isCustomHomeScreen(context) && hasCustHomePackageItems) ||
                    !this.intent.getExtras().getString("redirectTo", "").equals("openStatusApp")) {

                Intent intent;

                // HomePackageActivity is used when the custom home screen is off but package items
                // exist. Otherwise the knowledgebase broadcast is sent and
                // CustomHomeScreenActivity is opened. Notification extras are copied onto
                // whichever intent is chosen.
                if (!ActivityHelper.isCustomHomeScreen(context) && hasCustHomePackageItems)
                    intent = new Intent(context, HomePackageActivity.class);
                else {
                    Utils.sendLocalBroadcast("action_hit_knowledgebase_task_finished",this,null);
                    intent = new Intent(context, CustomHomeScreenActivity.class);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Utils.copyNotificationExtras(context, intent, this.intent.getExtras());
                Utils.startActivityAndMaybeFinish(this, intent, (!ActivityHelper.isCustomHomeScreen(context) && hasCustHomePackageItems) ||
                        !this.intent.getExtras().getString("redirectTo", "").equals("openStatusApp") );
            } else {
                // open status activity
                Bundle b = new Bundle();
                b.putBoolean("isfromMpin", true);
                Utils.startActivityAndMaybeFinish(this, LaunchHelper.buildLaunchIntent(this, b, fromSignIn), false);

                if (AppSession.getInstance().getMetaVO().getApplicationVO().isShowStatusApp())
                    Utils.openStatusApp(this, this.intent.getExtras(), true);
                else
                    Toast.makeText(this, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
            }
        } else if (Utils.isInitialized) {
            Intent intent = new Intent(this, ActionButtonWebview.class);
            intent.putExtra("title", actionTitle);
            intent.putExtra("url", actionUrl);
            intent.putExtra("catId", categoryId);
            intent.putExtra("folderCategoryId", folderCategoryId);
            intent.putExtra("isLocalView", true);
            intent.putExtra("isFromLocalZipNotificaiton", true);
            intent.putExtra("actionbuttonscreentype", 2);
            Utils.startActivityAndMaybeFinish(this, intent, true);
        } else if (shortcutClick || universalLinkWebView ||
                (this.intent.getExtras() != null && this.intent.getExtras().getBoolean("openContentFromUniversalLink", false))) {
            Utils.startActivityAndMaybeFinish(this,LaunchHelper.buildLaunchIntent(this, this.intent.getExtras(), fromSignIn), true);
        } else {
            // No route applies: the screen closes and announces the unlock with a local broadcast
            // instead of starting another activity.
            finish();
            Utils.sendLocalBroadcast("action_mpin_authentication_done",this,null);
        }
    }

    public void logError(Exception exe, String methodName) {
        Utils.logException(exe, methodName, "MPinActivityNew");
    }

    public final void loadAnimations() {
        showReverseAnimation = AnimationUtils.loadAnimation(this, R.anim.view_show_reverse);
        showAnimation = AnimationUtils.loadAnimation(this, R.anim.view_show);
        hideAnimation = AnimationUtils.loadAnimation(this, R.anim.view_hide);
    }

    /**
     * Picks how the stored-MPIN user unlocks: with no stored hash it shows the create pad. If
     * fingerprint permission is missing, or the hardware, enrolment or the biometric flag is
     * absent, it shows the PIN pad. Otherwise it opens the fingerprint dialog and starts a scan.
     */
    @TargetApi(23)
    public final void initFingerprintAuth() {
        // Recomputed from storedMpin because this runs on every resume, after initViews first set
        // it.
        hasSavedMpin = !StringUtils.isEmpty(storedMpin);
        if (!hasSavedMpin) {
            createPassCodeLayout.setVisibility(View.VISIBLE);
            enterMpinTextView.setVisibility(View.GONE);
            createMpinTextView.setVisibility(View.VISIBLE);
            Utils.logMessage("i", "MPinActivityNew", "KEYBOARD POPPED UP 5");
        } else {
            createPassCodeLayout.setVisibility(View.GONE);
            int marshMallowSDK = Build.VERSION.SDK_INT;
            if (marshMallowSDK >= 23) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) !=
                        PackageManager.PERMISSION_GRANTED) {
                    passCodeLayout.setVisibility(View.VISIBLE);
                    Utils.logMessage("i", "MPinActivityNew", "KEYBOARD POPPED UP 1");
                    return;
                }
                try {
                    FingerprintManager fingerprintManager = (FingerprintManager)
                            context.getSystemService(Context.FINGERPRINT_SERVICE);
                    // One signal per scan. onPause cancels it, and the next onResume comes back
                    // here and creates a new one.
                    cancellationSignal = new CancellationSignal();
                    // One builder is shared by every dialog in this scan. The negative button and
                    // key listener set further down therefore also appear on the failure and
                    // success dialogs built from it later.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode,
                                                          CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            // Only lockout is handled. Other errors are ignored, including the
                            // cancel error that cancelFingerprint causes, so cancelling does not
                            // show anything extra.
                            switch (errorCode) {
                                // Too many attempts: fall back to the MPIN
                                case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                                    dismissCurrentDialog();
                                    remainingTries--;
                                    initListeners();
                                    passCodeLayout.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();

                            // A non-matching finger replaces the current dialog with the failure
                            // layout and uses up one try. The scan is not cancelled, so the sensor
                            // keeps listening for another finger.
                            dismissCurrentDialog();
                            builder.setTitle(R.string.use_fingerprint_to_authenticate_title);
                            builder.setView(R.layout.fingerprintfaildialog);
                            builder.setCancelable(true);
                            fingerprintDialog = builder.create();
                            fingerprintDialog.setCanceledOnTouchOutside(false);
                            fingerprintDialog.show();
                            Utils.logMessage("i", "MPinActivityNew", "KEYBOARD HIDDEN 1");
                            remainingTries--;
                        }

                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                            super.onAuthenticationHelp(helpCode, helpString);

                        }

                        @Override
                        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);

                            Utils.logMessage("i", "MPinActivityNew", "KEYBOARD POPPED UP 3");
                            progressBar.setVisibility(View.VISIBLE);
                            dismissCurrentDialog();

                            builder.setTitle(R.string.use_fingerprint_to_authenticate_title);
                            builder.setView(R.layout.fingerprintsuccessdialog);
                            builder.setCancelable(true);
                            fingerprintDialog = builder.create();
                            fingerprintDialog.setCanceledOnTouchOutside(false);
                            fingerprintDialog.show();

                            goToNextScreen();
                            progressBar.setVisibility(View.GONE);
                            dismissCurrentDialog();
                        }
                    };

                    // Fingerprint is offered only with hardware present, at least one enrolled
                    // finger and Utils.biometricEnabled. In every other case the PIN pad is shown.
                    if (fingerprintManager != null &&
                            fingerprintManager.isHardwareDetected() &&
                            fingerprintManager.hasEnrolledFingerprints()) {
                        if (Utils.biometricEnabled) {
                            passCodeLayout.setVisibility(View.GONE);
                            enterMpinTextView.setVisibility(View.GONE);
                            try {
                                InputMethodManager imm = (InputMethodManager) context.
                                        getSystemService(Activity.INPUT_METHOD_SERVICE);
                                Utils.logMessage("i", "MPinActivityNew", "KEYBOARD HIDDEN 2");
                            } catch (Exception e) {
                                Utils.logException(e, "initFingerPrintAuth",getClass().getSimpleName());
                            }

                            // Cancel switches to the PIN pad, rewires the listeners and stops the
                            // scan. cancelFingerprint also dismisses the dialog.
                            builder.setNegativeButton(getResources().getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            passCodeLayout.setVisibility(View.VISIBLE);
                                            dismissCurrentDialog();
                                            initListeners();
                                            cancelFingerprint(cancellationSignal);
                                        }
                                    });

                            // Returns true for every key, so the dialog consumes all key events
                            // and back is handled only by this code. It shows the pad and stops
                            // the scan, which also closes the dialog.
                            builder.setOnKeyListener(
                                    new DialogInterface.OnKeyListener() {
                                        public boolean onKey(DialogInterface arg0,
                                                             int keyCode, KeyEvent event) {
                                            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                                passCodeLayout.setVisibility(View.VISIBLE);
                                                initListeners();
                                                cancelFingerprint(cancellationSignal);
                                                Utils.logMessage("i", "MPinActivityNew", "KEYBOARD POPPED UP 8");
                                            }
                                            return true;
                                        }
                                    });

                            dismissCurrentDialog();
                            builder.setTitle(R.string.use_fingerprint_to_authenticate_title);
                            builder.setView(R.layout.fingerprintdialog);
                            builder.setCancelable(true);
                            fingerprintDialog = builder.create();
                            fingerprintDialog.setCanceledOnTouchOutside(false);
                            // The dialog is shown only when the application metadata also enables
                            // biometrics. The scan below starts either way.
                            if (AppSession.getInstance().getMetaVO().getApplicationVO().isBiometriceEnabled())
                                fingerprintDialog.show();
                            // The crypto object is null, and a null handler delivers callbacks on
                            // the main thread, so they can touch views directly.
                            if (fingerprintManager != null)
                                fingerprintManager.authenticate(null,
                                        cancellationSignal, 1, authenticationCallback, null);
                        } else {
                            passCodeLayout.setVisibility(View.VISIBLE);
                            Utils.logMessage("i", "MPinActivityNew", "KEYBOARD POPPED UP 4");
                        }
                    } else {
                        passCodeLayout.setVisibility(View.VISIBLE);
                        Utils.logMessage("i", "MPinActivityNew", "KEYBOARD POPPED UP 4");
                    }
                } catch (Exception e) {
                    Utils.logException(e, "initFingerPrintAuth", "MPinActivityNew");
                }
            }
        }
    }

    /**
     * Reads the launch extras, loads the stored hash and finds the views, then shows either the
     * entry layout or the create layout and wires the listeners. The first true flag in the chain
     * wins. For example, an intent with both fromSignIn and fromSplash set only sets fromSignIn.
     */
    public final void initViews () {
        if (intent.getExtras() != null) {
            if (intent.getExtras().getBoolean("fromSignIn", false)) {
                fromSignIn = intent.getExtras().getBoolean("fromSignIn", false);

            } else if (intent.getExtras().getBoolean("change_passcode_key", false)) {
                changePasscodeMode = intent.getExtras().getBoolean("change_passcode_key", false);

            } else if (intent.getExtras().getBoolean("allow_chnaging_mpin_key", false)) {
                allowChangingMpin = intent.getExtras().getBoolean("allow_chnaging_mpin_key", false);

            } else if (intent.getExtras().getBoolean("fromSplash", false)) {
                fromSplash = intent.getExtras().getBoolean("fromSplash", false);

            } else if (intent.getExtras().getBoolean("notificationPage", false)) {
                fromNotification = intent.getExtras().getBoolean("notificationPage", false);
                String message = intent.getExtras().getString("message");
                String cid = intent.getExtras().getString("cid");

            } else if (intent.getExtras().getBoolean("isFromLocalZipNotificaiton", false)) {
                Utils.isInitialized = intent.getExtras().getBoolean("isFromLocalZipNotificaiton", false);
                actionTitle = intent.getExtras().getString("title");
                actionUrl = intent.getExtras().getString("url");
                categoryId = intent.getExtras().getString("catId");
                folderCategoryId = intent.getExtras().getString("folderCategoryId");
            } else if (intent.getExtras().getBoolean("shortcut_click", false)) {
                shortcutClick = true;
            } else if (intent.getExtras() != null && intent.getExtras().
                    getBoolean("loadUniversalLinkInWebView", false)) {
                universalLinkWebView = true;
            }
        }
        // The device id is both the storage key for the hash and the key that saveMpin and
        // updateMpin write under.
        mpinKey = AppSession.getInstance().getDeviceId(this);
        storedMpin = AppDatabase.getInstance().getMpin(mpinKey);
        hasSavedMpin = !StringUtils.isEmpty(storedMpin);
        backImage = ((ImageView) findViewById(R.id.img_back));
        createPassCodeLayout = findViewById(R.id.rl_create_pass_code_view);
        createPassCodeView = (PassCodeView) findViewById(R.id.create_pass_code_view);
        createPassCodeView.setKeyTextColor(getResources().getColor(R.color.drawable_theme_wise));
        passCodeLayout = findViewById(R.id.rl_pass_code_view);
        passCodeView= (PassCodeView) findViewById(R.id.pass_code_view);
        passCodeView.setKeyTextColor(getResources().getColor(R.color.drawable_theme_wise));
        createMpinMessage = (TextView) findViewById(R.id.create_mpin_message);
        createMpinTextView = (TextView) findViewById(R.id.create_mpin_textview);
        createMpinTitle = (TextView) findViewById(R.id.create_mpin_title);
        enterMpinTextView = (TextView) findViewById(R.id.enter_mpin_textview);
        appNameTextView = (TextView) findViewById(R.id.appNameText);
        incorrectMpinMessage = (TextView) findViewById(R.id.incorrect_mpin_message);
        forgotMpinText = (TextView) findViewById(R.id.forgot_mpin_section);
        splashImage = (ImageThumbLayout) findViewById(R.id.splashtop);
        appLogo = (ImageThumbLayout) findViewById(R.id.appLogo);
        appDetailsSection = (RelativeLayout) findViewById(R.id.appDetailsSection);
        incorrectMpinSection = (RelativeLayout) findViewById(R.id.incorrect_mpin_section);
        if (!hasSavedMpin || Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Utils.logMessage("i","MPinActivityNew","KEYBOARD POPPED UP 6");
        }
        lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");

        splashImage.setAdjustViewBounds(true);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        appLogo.setAdjustViewBounds(true);
        appLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // The entry layout is shown when a hash exists and the user is not changing it. The else
        // branch is the create layout, used for a first MPIN and for a change.
        if (hasSavedMpin && allowChangingMpin == false) {
            enterMpinTextView.setVisibility(View.GONE);
            passCodeLayout.setVisibility(View.VISIBLE);

            createMpinMessage.setVisibility(View.GONE);
            createMpinTitle.setVisibility(View.GONE);
            createPassCodeLayout.setVisibility(View.GONE);
            appDetailsSection.setVisibility(View.VISIBLE);
            forgotMpinText.setVisibility(View.VISIBLE);

            if (AppSession.getInstance().getMetaVO().getApplicationVO() != null) {
                // The top-bar text replaces the app name unless it is empty or the literal "NA".
                if (!AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equals("") &&
                        !AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equalsIgnoreCase("NA")) {
                    appNameTextView.setText(Utils.decodeUnicodeEscapes(AppSession.getInstance().getMetaVO().
                            getApplicationVO().getTopBarText()));
                }
            }

            // The logo is cached as <filesDir>/dhq/Images/<name from the icon URL>.png. A download
            // is requested only when the network is up and the URL is set, then the cached file is
            // decoded.
            String appLogoPath = getFilesDir() + "/dhq/Images/";

            File f = new File(appLogoPath);
            File t = new File(f, Utils.getFileNameFromUrl(AppSession.getInstance().getMetaVO().
                    getApplicationVO().getSplashAppIconUrl()) + ".png");

            if (Utils.isNetworkAvailable(this) && AppSession.getInstance().getMetaVO().
                    getApplicationVO().getSplashAppIconUrl() != null)
                Utils.downloadImage(AppSession.getInstance().getMetaVO().getApplicationVO().
                        getSplashAppIconUrl(), this, t, appLogo);

            if (Utils.decodeBitmapFile(t) != null)
                appLogo.setImageBitmap(Utils.decodeBitmapFile(t));
            else {
                try {
                    appLogo.setImageBitmap(Utils.decodeBitmapFile(f));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // The re-enter text is set in advance but kept hidden; the create listener shows it
            // after step one.
            enterMpinTextView.setText(getResources().getString(R.string.reenter_mpin));
            createPassCodeLayout.setVisibility(View.VISIBLE);
            passCodeLayout.setVisibility(View.GONE);
            enterMpinTextView.setVisibility(View.GONE);
            createMpinTextView.setVisibility(View.VISIBLE);
        }
        passCodeView.setTypeFace(lightTypeface);

        createMpinMessage.setTypeface(lightTypeface);
        createMpinTitle.setTypeface(regularTypeface);
        createMpinTextView.setTypeface(lightTypeface);
        enterMpinTextView.setTypeface(lightTypeface);
        appNameTextView.setTypeface(lightTypeface);
        incorrectMpinMessage.setTypeface(lightTypeface);
        forgotMpinText.setTypeface(lightTypeface);

        // Wired last because the listeners reference the views found above.
        initListeners();
    }

    public final void initListeners () {
        setupPassCodeListener();
        setupCreateMpinListener();
        forgotMpinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMessageDialog(getResources().getString(R.string.forgot_mpin_message), true);
            }
        });
    }

    /**
     * Confirm mode (forgot MPIN) offers Yes, which logs the user out, and No and close, which only
     * dismiss. Info mode (max tries) has a single OK button, which also logs out. The screen size
     * is passed in for the dialog's sizing.
     */
    public final void showMessageDialog (String message,boolean isConfirmDialog){

        final CustomDialog customDialog = new CustomDialog(this, android.R.style.Theme_Dialog);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();
        if (isConfirmDialog){
            customDialog.showDialog(getResources().getString(R.string.yes), getResources().getString(R.string.no), message, getResources().getString(R.string.systemmessage),false, width, height);
            customDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    Utils.logOutUser(MPinActivityNew.this, false);
                }
            });
            customDialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            customDialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
        }else{
            customDialog.showDialog(null,null , message, getResources().getString(R.string.msgbox_title_Info),true, width, height);
            customDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                    Utils.logOutUser(MPinActivityNew.this, false);
                }
            });
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults){
        switch (requestCode) {
            case 1999:
                if (permissions.length > 0) {
                    switch (permissions[0]) {
                        case Manifest.permission.READ_PHONE_STATE:
                            break;
                    }
                }
                break;
        }
        // Results are always forwarded to the superclass after the switch.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * With a null signal nothing happens, not even the dialog dismissal. Cancelling makes the
     * framework report a cancel error, which onAuthenticationError ignores.
     */
    public final void cancelFingerprint (CancellationSignal fp){
        if (fp != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                fp.cancel();
            dismissCurrentDialog();
        }
    }

    /**
     * Stops any running scan so the sensor is released while the screen is hidden. onResume starts
     * a new one.
     */
    @Override
    public void onPause () {
        Utils.reportTimeSpentOnScreenSleep(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (cancellationSignal != null && !cancellationSignal.isCanceled())
                cancellationSignal.cancel();
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        Utils.logMessage("i","MPinActivityNew","KEYBOARD HIDDEN 4");

        super.onPause();
    }

    @Override
    public void onResume () {
        super.onResume();

        // Restored once per instance. The change flow uses restoreResumeState; every other mode
        // uses onAppResumed.
        if (!prefsLoaded) {
            prefsLoaded = true;
            pauseResumePrefs = getSharedPreferences(
                    "pause_resume_info_Pref", Context.MODE_PRIVATE);
            if (allowChangingMpin)
                Utils.restoreResumeState(this,pauseResumePrefs,true);
            else
                Utils.onAppResumed(this,pauseResumePrefs);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_landscape_gradient_scren));
        } else {
            splashImage.setImageDrawable(getResources().getDrawable(R.drawable.splash_gradient));
        }
        // The label is hidden here and shown again by checkFingerprintOrShowPin when fingerprint
        // is not used.
        enterMpinTextView.setVisibility(View.GONE);
        Utils.logMessage("i","MPinActivityNew","KEYBOARD HIDDEN 3");

        progressBar.setVisibility(View.GONE);
        // The receiver is registered on every resume, before the unlock method is chosen.
        registerLocalReceiver();
        Utils.refreshAppState();

        checkFingerprintOrShowPin();
    }

    @Override
    public void onStop () {
        super.onStop();
    }

    @Override
    public void onBackPressed () {
        // On the plain lock screen, back closes the app: the close-all broadcast also reaches this
        // activity's own receiver, and the scan is stopped. In change-passcode mode the flag is
        // simply cleared.
        if (!changePasscodeMode && allowChangingMpin == false) {
            Utils.sendLocalBroadcast("finish_all_activities_close_app",this,null);
            cancelFingerprint(cancellationSignal);
        } else {
            if (changePasscodeMode) {
                changePasscodeMode = false;
            }
        }

        // With Utils.isDeviceOnlyFlag the default back behaviour applies. Otherwise the whole task
        // affinity is finished on API 16 and above.
        if(Utils.isDeviceOnlyFlag) {
            super.onBackPressed();
        }
        else{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.finishAffinity();
            }
        }
    }

    @Override
    public void onNewIntent (Intent intent){
        super.onNewIntent(intent);

        // An intent without extras keeps the previous one, so earlier route data is read again
        // below.
        if (intent.getExtras() != null)
            this.intent = intent;

        // Unlike initViews, this does not reload storedMpin or the layout. The onResume that
        // follows runs the unlock selection again using these flags.
        if (this.intent.getExtras() != null) {
            // The route flags are cleared before re-reading. The change-mode flags keep values
            // set by earlier intents.
            fromSignIn = false;
            fromSplash = false;
            fromNotification = false;
            shortcutClick = false;
            universalLinkWebView = false;
            if (this.intent.getExtras().getBoolean("fromSignIn", false)) {
                fromSignIn = this.intent.getExtras().getBoolean("fromSignIn", false);

            } else if (this.intent.getExtras().getBoolean("change_passcode_key", false)) {
                changePasscodeMode = this.intent.getExtras().getBoolean("change_passcode_key", false);

            } else if (this.intent.getExtras().getBoolean("allow_chnaging_mpin_key", false)) {
                allowChangingMpin = this.intent.getExtras().getBoolean("allow_chnaging_mpin_key", false);

            } else if (this.intent.getExtras().getBoolean("fromSplash", false)) {
                fromSplash = this.intent.getExtras().getBoolean("fromSplash", false);

            } else if (this.intent.getExtras().getBoolean("notificationPage", false)) {
                fromNotification = this.intent.getExtras().getBoolean("notificationPage", false);
                String message = this.intent.getExtras().getString("message");
                String cid = this.intent.getExtras().getString("cid");

            } else if (this.intent.getExtras().getBoolean("isFromLocalZipNotificaiton", false)) {
                Utils.isInitialized = this.intent.getExtras().getBoolean("isFromLocalZipNotificaiton", false);
                actionTitle = this.intent.getExtras().getString("title");
                actionUrl = this.intent.getExtras().getString("url");
                categoryId = this.intent.getExtras().getString("catId");
                folderCategoryId = this.intent.getExtras().getString("folderCategoryId");
            } else if (this.intent.getExtras().getBoolean("shortcut_click", false)) {
                shortcutClick = true;
            } else if (this.intent.getExtras().getBoolean("loadUniversalLinkInWebView", false)) {
                universalLinkWebView = true;
            }
        }
    }

    @Override
    public void onDestroy () {
        Utils.unregisterLocalReceiver(this,actionReceiver);
        super.onDestroy();
    }

    /**
     * Handles local broadcasts for this screen. A null action throws inside the try and is only
     * logged. The knowledgebase action it is registered for has no branch here.
     */
    public class ActionReceiver extends BroadcastReceiver{
        @Override
        public void onReceive (Context context, Intent intent){
            try {
                // The close-all broadcast finishes this screen, including when it was sent by this
                // activity's own back handling.
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    finish();
                } else if (intent.getAction().equals("action_lock_account")) {
                    // Only the scan is stopped here. goToNextScreen refuses to navigate once
                    // accountLocked is set.
                    cancelFingerprint(cancellationSignal);
                }
            } catch (Exception e) {
                logError(e, "MyReceiver");
            }
        }
    }
}
