/*
 * Shows a password-reset screen that takes an email address, checks it on the device, and posts it
 * to the server in a background task. Input reaches submitForgotPassword from either the reset
 * button's click or the keyboard's done action. It rejects an empty or malformed address with a
 * dialog, and otherwise starts ResetPasswordTask. The task locks the email field and button, swaps
 * the button for a spinner, sends the JSON from buildAuthJson, then turns the reply into a dialog
 * and restores the controls. initViews must run before setListeners, and a registered finish
 * broadcast closes the screen.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import app.ui.dialog.CustomDialog;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.StringUtils;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ForgotPasswordActivity extends AbstractAppPauseActivity implements View.OnClickListener {
    public TextView appDescText;
    public TextView appNameText;
    public TextView appVersionName;
    public TextView backSection;
    public EditText emailEditText;
    public TextView emailLabel;
    /**
     * Created in onCreate, registered on each onResume through registerFinishReceiver, and
     * unregistered in onDestroy.
     */
    public FinishReceiver finishReceiver;
    public Typeface mediumTypeface;
    public GifImageView progressBar;
    public Typeface regularTypeface;
    public TextView resetButton;
    public RelativeLayout resetButtonSection;
    public Typeface semiBoldTypeface;
    public ApiClient webService;
    /**
     * Prefilled into the email field by initViews; onCreate overwrites it from the "email_to_show"
     * extra when the launching intent carries extras.
     */
    public String emailToShow = "";
    public SharedPreferences prefs;
    /**
     * Pixels from the top: 8 dp, plus the status bar height when the SDK level is above 21.
     */
    public int topMargin;

    /**
     * Closes this activity when the local broadcast with action finish_all_activities_close_app
     * arrives; other actions leave it open.
     */
    public class FinishReceiver extends BroadcastReceiver {
        public FinishReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_all_activities_close_app")) {
                ForgotPasswordActivity.this.finish();
            }
        }
    }

    /**
     * After every edit, re-checks the trimmed text and shows the valid-email icon at the right end
     * only while StringUtils.isValidEmail accepts it; the leading email icon stays in both cases.
     */
    class EmailTextWatcher implements TextWatcher {
        EmailTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (StringUtils.isValidEmail(Utils.getTrimmedText(ForgotPasswordActivity.this.emailEditText))) {
                ForgotPasswordActivity.this.emailEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, R.drawable.ic_valid_email, 0);
            } else {
                ForgotPasswordActivity.this.emailEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_email, 0, 0, 0);
            }
        }
    }

    /**
     * Handles only the keyboard's done action (6 is EditorInfo.IME_ACTION_DONE); any other action
     * returns false so the system applies its default handling.
     */
    class EmailEditorActionListener implements TextView.OnEditorActionListener {
        EmailEditorActionListener() {
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId != 6) {
                return false;
            }
            // While a request runs, disableInteraction has made the button section unclickable, so
            // the done key is consumed without starting a second request.
            if (!ForgotPasswordActivity.this.resetButtonSection.isClickable()) {
                return true;
            }
            ForgotPasswordActivity.this.submitForgotPassword();
            return true;
        }
    }

    /**
     * Runs one reset request: onPreExecute locks the UI on the main thread, doInBackground makes
     * the network call off it, and onPostExecute maps the reply to a dialog and unlocks the UI.
     * The result is "offline" when seamless data is not allowed, the server's text when the post
     * returns, or an empty string when the request throws.
     */
    public class ResetPasswordTask extends AsyncTask<Void, Void, String> {
        public ResetPasswordTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Locking the button section here is what EmailEditorActionListener reads to refuse a
            // parallel submit from the keyboard.
            ForgotPasswordActivity.this.disableInteraction();
            ((InputMethodManager) ForgotPasswordActivity.this.getSystemService("input_method")).hideSoftInputFromWindow(ForgotPasswordActivity.this.emailEditText.getWindowToken(), 0);
            // The button is hidden and the progress GIF shown until onPostExecute swaps them back
            // on both its normal and exception paths.
            ForgotPasswordActivity.this.resetButtonSection.setVisibility(View.GONE);
            ForgotPasswordActivity.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... params) {
            // Starts empty so a thrown exception yields "", which onPostExecute cannot parse and
            // so handles in its catch that restores the UI.
            String userResponse = "";
            try {
                // When Utils.isSeamlessDataAllowed refuses, no request is sent and the marker
                // "offline" is returned instead.
                if (Utils.isSeamlessDataAllowed(ForgotPasswordActivity.this.getApplicationContext())) {
                    return ForgotPasswordActivity.this.webService.postRequest(ForgotPasswordActivity.this.buildAuthJson(), "forgotpassword.aspx", 9065);
                }
                userResponse = "offline";
                return "offline";
            } catch (Exception e) {
                ForgotPasswordActivity.this.logError(e, "UserAuthetication:doInBackground");
                return userResponse;
            }
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (result != null && result.equals("offline")) {
                    ForgotPasswordActivity.this.showErrorDialog(ForgotPasswordActivity.this.emailEditText, ForgotPasswordActivity.this.getResources().getString(R.string.no_connectivity), false);
                } else if (result != null && result.equalsIgnoreCase("timedout")) {
                    ForgotPasswordActivity.this.showErrorDialog(ForgotPasswordActivity.this.emailEditText, ForgotPasswordActivity.this.getResources().getString(R.string.connection_timeout_exception), false);
                }
                // Offline and timeout results are not JSON; parsing them fails and the catch below restores the UI.
                String errorMessage;
                String supportEmail;
                JSONObject jsonObject = new JSONObject(result);
                // A reply with a "resp" key carries an error code; "success" is checked only when
                // "resp" is absent, and any other JSON object is treated as a server error.
                if (jsonObject.has("resp")) {
                    String respCode = jsonObject.optString("resp");
                    // Codes "0" and "1" give the generic server-error text followed by the support
                    // email from the session metadata, or the default support id when that email
                    // is empty.
                    if (respCode.equalsIgnoreCase("0") || respCode.equalsIgnoreCase("1")) {
                        supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                        errorMessage = ForgotPasswordActivity.this.getResources().getString(R.string.msgbox_description_server_error);
                        if (supportEmail.isEmpty() || supportEmail.equals("")) {
                            errorMessage = errorMessage + ForgotPasswordActivity.this.getResources().getString(R.string.default_support_id);
                        } else {
                            errorMessage = errorMessage + supportEmail;
                        }
                        ForgotPasswordActivity.this.showErrorDialog(ForgotPasswordActivity.this.emailEditText, errorMessage, false);
                    } else if (respCode.equalsIgnoreCase("100")) {
                        supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                        errorMessage = String.format(ForgotPasswordActivity.this.getResources().getString(R.string.invalid_clint_message), new Object[]{ForgotPasswordActivity.this.getResources().getString(R.string.app_name)});
                        if (supportEmail.isEmpty() || supportEmail.equals("")) {
                            errorMessage = errorMessage + ForgotPasswordActivity.this.getResources().getString(R.string.default_support_id);
                        } else {
                            errorMessage = errorMessage + supportEmail;
                        }
                        ForgotPasswordActivity.this.showErrorDialog(ForgotPasswordActivity.this.emailEditText, errorMessage, false);
                    } else if (respCode.equalsIgnoreCase("9")) {
                        errorMessage = ForgotPasswordActivity.this.getResources().getString(R.string.invalid_email);
                        ForgotPasswordActivity.this.showErrorDialog(ForgotPasswordActivity.this.emailEditText, errorMessage, false);
                    }
                } else if (jsonObject.has("success")) {
                    // Only a success value of "1" shows the sent message, with isFinishViewAfterOK
                    // true so pressing OK closes this screen; other values show nothing.
                    if (jsonObject.optString("success").equals("1")) {
                        ForgotPasswordActivity.this.showErrorDialog(ForgotPasswordActivity.this.emailEditText, ForgotPasswordActivity.this.getResources().getString(R.string.password_sentl), true);
                    }
                } else {
                    // JSON with neither key gets the same server-error text and support contact as
                    // codes "0" and "1".
                    supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                    errorMessage = ForgotPasswordActivity.this.getResources().getString(R.string.msgbox_description_server_error);
                    if (supportEmail.isEmpty() || supportEmail.equals("")) {
                        errorMessage = errorMessage + ForgotPasswordActivity.this.getResources().getString(R.string.default_support_id);
                    } else {
                        errorMessage = errorMessage + supportEmail;
                    }
                    ForgotPasswordActivity.this.showErrorDialog(ForgotPasswordActivity.this.emailEditText, errorMessage, false);
                }
                // The same three restore steps appear again in the catch, so the field, button and
                // spinner return to their idle state whichever path runs.
                ForgotPasswordActivity.this.enableInteraction();
                ForgotPasswordActivity.this.progressBar.setVisibility(View.GONE);
                ForgotPasswordActivity.this.resetButtonSection.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ForgotPasswordActivity.this.logError(e, "UserAuthetication: onPost");
                ForgotPasswordActivity.this.enableInteraction();
                ForgotPasswordActivity.this.progressBar.setVisibility(View.GONE);
                ForgotPasswordActivity.this.resetButtonSection.setVisibility(View.VISIBLE);
            }
        }
    }

    public final String buildAuthJson() {
        JSONObject user = new JSONObject();
        try {
            user.put("email", this.emailEditText.getText().toString().trim());
        } catch (Exception e) {
            logError(e, "getUserAuthJson");
        }
        return user.toString();
    }

    /**
     * Together with enableInteraction, toggles clickability of the field and button;
     * resetButtonSection's state doubles as the in-progress flag for EmailEditorActionListener.
     */
    public final void disableInteraction() {
        this.emailEditText.setClickable(false);
        this.resetButtonSection.setClickable(false);
    }

    public final void enableInteraction() {
        this.emailEditText.setClickable(true);
        this.resetButtonSection.setClickable(true);
    }

    /**
     * Must run after initViews, since each listener attaches to a view looked up there; clicks on
     * both sections go to this activity's onClick.
     */
    public final void setListeners() {
        this.resetButtonSection.setOnClickListener(this);
        this.backSection.setOnClickListener(this);
        this.emailEditText.addTextChangedListener(new EmailTextWatcher());
        this.emailEditText.setOnEditorActionListener(new EmailEditorActionListener());
    }

    /**
     * Looks up the views, loads fonts from assets and applies them, labels the version text,
     * prefills the email field with the cursor at its end, then creates the ApiClient used by
     * ResetPasswordTask.
     */
    public final void initViews() {
        this.appNameText = (TextView) findViewById(R.id.appNameText);
        this.appDescText = (TextView) findViewById(R.id.appDescText);
        this.resetButton = (TextView) findViewById(R.id.reset_button);
        this.backSection = (TextView) findViewById(R.id.back_section);
        this.emailEditText = (EditText) findViewById(R.id.email_edittext);
        this.resetButtonSection = (RelativeLayout) findViewById(R.id.reset_button_section);
        this.progressBar = (GifImageView) findViewById(R.id.progressbar);
        this.emailLabel = (TextView) findViewById(R.id.email_label);
        this.appVersionName = (TextView) findViewById(R.id.appVersionName);
        Typeface lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        this.regularTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        Typeface LabelSemiBold = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        this.semiBoldTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        this.mediumTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");
        this.appNameText.setTypeface(this.semiBoldTypeface);
        this.appDescText.setTypeface(this.mediumTypeface);
        this.emailLabel.setTypeface(this.mediumTypeface);
        this.emailEditText.setTypeface(this.regularTypeface);
        this.resetButton.setTypeface(this.mediumTypeface);
        this.backSection.setTypeface(this.mediumTypeface);
        this.appVersionName.setTypeface(this.regularTypeface);
        // The visible text is the app label, " v", and the version string; the content description
        // puts the appVersiontext label before the same text for screen readers.
        this.appVersionName.setText(getResources().getString(R.string.txt_drona_mobile) + " v" + getResources().getString(R.string.version_name));
        this.appVersionName.setContentDescription(getResources().getString(R.string.appVersiontext) + getResources().getString(R.string.txt_drona_mobile) + " v" + getResources().getString(R.string.version_name));
        this.appVersionName.setPadding(0, 0, 0, 0);
        // Above SDK 21 the status bar height from ActivityHelper is added to the 8 dp margin;
        // otherwise only the 8 dp is used.
        if (Utils.getSdkVersion() > 21) {
            this.topMargin = Utils.dpToPx(this, 8) + ActivityHelper.getStatusBarHeight(this);
        } else {
            this.topMargin = Utils.dpToPx(this, 8);
        }
        RelativeLayout.LayoutParams DronalogoTxtLay = new RelativeLayout.LayoutParams(-2, -2);
        DronalogoTxtLay.setMargins(0, this.topMargin, 0, 0);
        DronalogoTxtLay.addRule(9);
        this.emailEditText.requestFocus();
        float density = getResources().getDisplayMetrics().density;
        this.emailEditText.setText(this.emailToShow);
        EditText editText = this.emailEditText;
        // Moves the cursor after the last character of the prefilled address so typing continues
        // from there.
        editText.setSelection(editText.getText().length());
        // ResetPasswordTask reads webService in doInBackground, so initViews must complete before
        // any submit.
        this.webService = new ApiClient(this);
    }

    /**
     * Sets up the screen; any exception during setup is logged through logError rather than
     * thrown, leaving later views possibly unset.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_forgot_password);
            // Phones are locked to portrait; devices where the isTablet resource is true keep the
            // default orientation.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            if (getIntent().getExtras() != null) {
                String appName = getIntent().getExtras().getString("app_name");
                String appLogo = getIntent().getExtras().getString("app_logo");
                String emailId = getIntent().getExtras().getString("email_id");
                // Only email_to_show is kept in a field; the other extras are read into locals.
                this.emailToShow = getIntent().getExtras().getString("email_to_show");
            }
            initViews();
            // The receiver is only created here; registration waits for onResume.
            this.finishReceiver = new FinishReceiver();
            setListeners();
        } catch (Exception e) {
            logError(e, "onCreate");
        }
    }

    /**
     * Each resume re-registers the finish receiver and reloads the "pause_resume_info_Pref"
     * preferences before handing them to Utils.onAppResumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utils.refreshAppState();
        registerFinishReceiver();
        this.prefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, this.prefs);
        if (this.emailEditText.isFocused()) {
            this.emailEditText.requestFocus();
        }
    }

    @Override
    public void onPause() {
        // Time-on-screen reporting runs before the superclass pause.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver through the same Utils local-receiver helpers used to register
        // it.
        Utils.unregisterLocalReceiver(this, this.finishReceiver);
        super.onDestroy();
    }

    /**
     * Filters for the single finish action at priority 1, registered as a local receiver through
     * Utils.
     */
    public final void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(1);
        intentFilter.addAction("finish_all_activities_close_app");
        Utils.registerLocalReceiver(this, intentFilter, this.finishReceiver);
    }

    /**
     * Checks in order: empty raw text gives the empty-email message; otherwise the trimmed text
     * must pass isValidEmail before a new ResetPasswordTask starts, and failing that gives the
     * invalid-email message.
     */
    public final void submitForgotPassword() {
        if (StringUtils.isEmpty(this.emailEditText.getText().toString())) {
            showErrorDialog(this.emailEditText, getResources().getString(R.string.email_cannot_b_empty), false);
        } else if (StringUtils.isValidEmail(Utils.getTrimmedText(this.emailEditText))) {
            new ResetPasswordTask().execute(new Void[0]);
        } else {
            String msg = getResources().getString(R.string.invalid_email);
            showErrorDialog(this.emailEditText, msg, false);
        }
    }

    /**
     * Shows a CustomDialog sized to the display, with msg under the info title. OK either
     * dismisses and finishes the activity, when isFinishViewAfterOK is true, or dismisses and
     * returns focus to focusView; the close area only dismisses, leaving focus where it was.
     * Failures while building the dialog are logged and no dialog appears.
     */
    public final void showErrorDialog(final EditText focusView, String msg, final boolean isFinishViewAfterOK) {
        try {
            final CustomDialog customDialog = new CustomDialog(this, android.R.style.Theme_Dialog);
            customDialog.showDialog(null, null, msg, getResources().getString(R.string.msgbox_title_Info), true, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
            customDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFinishViewAfterOK) {
                        customDialog.dismiss();
                        ForgotPasswordActivity.this.finish();
                        return;
                    }
                    focusView.requestFocus();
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
     * Sends every logged exception to Utils.logException with the caller's label and this
     * activity's class name.
     */
    public void logError(Exception e, String methodName) {
        Utils.logException(e, methodName, "ForgotPasswordActivity");
    }

    @Override
    public void onBackPressed() {
        // Plays the slide-right transition after the default back handling, matching the back
        // section's click.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        // Only the back section and the reset button section use this listener; other ids are
        // ignored.
        switch (v.getId()) {
            case R.id.back_section:
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                return;
            case R.id.reset_button_section:
                submitForgotPassword();
                return;
            default:
                return;
        }
    }
}
