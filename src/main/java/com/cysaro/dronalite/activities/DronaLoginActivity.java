/*
 * Serves as a login entry screen that, as soon as it is created, starts ThirdPartyLoginActivity
 * for a SAML web login, passes on the logout_user_key flag from its own intent, and finishes
 * itself. The rest of the class carries an email login path. onClick sends the continue button to
 * submitEmail, which validates the input and runs UserAuthTask. That task posts the email to the
 * server, and handleAuthResponse turns the JSON reply into an error dialog, a channel picker, or
 * the password or third-party screen via openAuthActivity. Google sign-in results arrive through
 * onActivityResult and are wrapped in an HS256 JWT before being sent on.
 */
package com.cysaro.dronalite.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.notification.StringUtils;
import app.net.ApiClient;
import androidx.core.app.ActivityCompat;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own click listener for the continue, checkbox and terms views, and keeps the email
 * and views as instance state shared by the login steps and the inner task.
 */
public class DronaLoginActivity extends AbstractAppPauseActivity implements View.OnClickListener {

    public static final String TAG = DronaLoginActivity.class.getSimpleName();
    public RelativeLayout loginSection;
    public TextView continueText;
    public EditText emailEdit;
    public CheckBox termsCheckBox;
    public GifImageView loaderView;
    /**
     * Holds the trimmed text last read from emailEdit; submitEmail and buildUserAuthJson both set
     * it, and it is passed on to ChannelListActivity and openAuthActivity.
     */
    public String email = "";
    public ApiClient apiClient;
    /**
     * A single receiver instance is kept so that the object registered in onResume is the same one
     * unregistered in onDestroy.
     */
    public FinishReceiver finishReceiver = new FinishReceiver();
    public Context context = this;
    /**
     * onActivityResult treats a result as a Google sign-in result only when its request code
     * equals this value.
     */
    public int requestCode = 1011;
    public SharedPreferences pauseResumePrefs;
    public MaterialDialog.Builder permissionDialogBuilder;
    public MaterialDialog permissionDialog;

    /**
     * Branches on auth_type, ignoring case: DHQ opens PasswordActivity with branding extras, EIdP
     * opens ThirdPartyLoginActivity with login and callback URLs, and any other value only shows a
     * toast. The context must be an Activity, because it is cast to read the caller's intent and
     * to set the transition animation.
     */
    public static void openAuthActivity(JSONObject e, Context context, String email, String emailToShow) {
        String authType = e.optString("auth_type");
        //set login state
        AppDatabase.getInstance().setLoginState(context.getApplicationContext(), 1, true);
        if (authType.equalsIgnoreCase("DHQ")) {
            Intent intent = new Intent(context, PasswordActivity.class);
            intent.putExtra("email", email);
            intent.putExtra("email_to_show", emailToShow);
            if (e.has("app_name")) {
                intent.putExtra("app_name", e.optString("app_name"));
            }

            if (e.has("app_logo")) {
                JSONObject appLogoObject = e.optJSONObject("app_logo");
                // Takes the xxhdpi logo when present and falls back to xhdpi otherwise; with
                // neither key, optString puts an empty string.
                if (appLogoObject.has("xxhdpi")) {
                    intent.putExtra("app_logo", appLogoObject.optString("xxhdpi"));
                } else {
                    intent.putExtra("app_logo", appLogoObject.optString("xhdpi"));
                }
            }

            if (e.has("app_splash")) {
                JSONObject appSplashLogoObject = e.optJSONObject("app_splash");
                // The splash image is matched to the session's screen density for ldpi through
                // xhdpi only; any other density string, such as xxhdpi, leaves app_splash out of
                // the intent.
                if (AppSession.getInstance().getScreenDensity().equalsIgnoreCase("ldpi")) {
                    intent.putExtra("app_splash", appSplashLogoObject.optString("ldpi"));
                } else if (AppSession.getInstance().getScreenDensity().equalsIgnoreCase("mdpi")) {
                    intent.putExtra("app_splash", appSplashLogoObject.optString("mdpi"));
                } else if (AppSession.getInstance().getScreenDensity().equalsIgnoreCase("hdpi")) {
                    intent.putExtra("app_splash", appSplashLogoObject.optString("hdpi"));
                } else if (AppSession.getInstance().getScreenDensity().equalsIgnoreCase("xhdpi")) {
                    intent.putExtra("app_splash", appSplashLogoObject.optString("xhdpi"));
                }
            }
            Activity activity = (Activity) context;
            // When this screen was opened by the shortcut action, that action and the shortcut app
            // id are copied onto the next intent, with shortcut_click set to true.
            if (activity.getIntent().getAction() != null && activity.getIntent().getAction().equalsIgnoreCase("shortcut_open_microapp")) {
                intent.setAction("shortcut_open_microapp");
                intent.putExtra("shortcut_app_id", activity.getIntent().getStringExtra("shortcut_app_id"));
                intent.putExtra("shortcut_click", true);
            }
            intent.putExtra("channel_name", e.optString("channel_name"));
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (authType.equalsIgnoreCase("EIdP")) {
            Intent intent = new Intent(context, ThirdPartyLoginActivity.class);
            Activity activity = (Activity) context;
            // Same shortcut hand-over as in the DHQ branch, done before the web login extras are
            // added.
            if (activity.getIntent().getAction() != null && activity.getIntent().getAction().equalsIgnoreCase("shortcut_open_microapp")) {
                intent.setAction("shortcut_open_microapp");
                intent.putExtra("shortcut_app_id", activity.getIntent().getStringExtra("shortcut_app_id"));
                intent.putExtra("shortcut_click", true);
            }
            intent.putExtra("signupusing", "webview");
            if (e.has("login_url")) {
                intent.putExtra("third_party_login_url", e.optString("login_url"));
            }
            if (e.has("callback_url")) {
                intent.putExtra("third_party_callback_url", e.optString("callback_url"));
            }
            intent.putExtra("channel_name", e.optString("channel_name"));
            context.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else
            Toast.makeText(context, context.getResources().getString(R.string.unknown_authentication_type), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a CustomDialog sized to the full display; both the OK button and the close area
     * dismiss it and also finish the given activity.
     */
    public static void showErrorDialog(String title, String message, final Activity activity) {
        final CustomDialog dialog = new CustomDialog(activity, android.R.style.Theme_Dialog);
        dialog.showDialog(null, null, message, title, true, activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight());
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });

    }

    /**
     * Tells a user who has just been logged out (ThirdPartyLoginActivity with logout_user_key)
     * why the login screen is shown. Unlike showErrorDialog, closing it keeps the screen open.
     */
    public static void showLogoutDialog(String title, String message, Activity activity) {
        final CustomDialog dialog = new CustomDialog(activity, android.R.style.Theme_Dialog);
        dialog.showDialog(null, null, message, title, true, activity.getWindowManager().getDefaultDisplay().getWidth(), activity.getWindowManager().getDefaultDisplay().getHeight());
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };
        dialog.getOkButton().setOnClickListener(dismissListener);
        dialog.getCloseLayout().setOnClickListener(dismissListener);
    }

    /**
     * Only clickability is switched off here; the enabled state of the email field and the
     * checkbox is handled separately by submitEmail and resetButtons.
     */
    public final void disableInputs() {
        emailEdit.setClickable(false);
        loginSection.setClickable(false);
        continueText.setClickable(false);
    }

    /**
     * Restores the inputs and swaps the loader for the login section; scheduleLoginLayout runs it
     * after a delay.
     */
    private void showLoginLayout() {
        enableInputs();
        loaderView.setVisibility(View.GONE);
        loginSection.setVisibility(View.VISIBLE);
    }

    /**
     * Runs three checks in order: raw text empty, format of the trimmed email, and terms accepted.
     * The first one that fails shows a single dialog and stops. Text made only of spaces passes
     * the first check, because that check uses the untrimmed text, and then reaches the format
     * check as an empty trimmed value.
     */
    public final void submitEmail() {
        email = Utils.getTrimmedText(emailEdit);

        if (StringUtils.isEmpty(emailEdit.getText().toString())) {
            String msg = getResources().getString(R.string.email_cannot_b_empty);
            showErrorForField(emailEdit, msg);
        } else if (!StringUtils.isValidEmail(email)) {
            String msg = getString(R.string.invalid_email);
            showErrorForField(emailEdit, msg);
        } else if (!termsCheckBox.isChecked()) {
            showErrorForField(emailEdit, getResources().getString(R.string.terms_condition_message));
        } else {
            // The field and checkbox are disabled only once the task has been started;
            // resetButtons turns them back on when the task finishes.
            new UserAuthTask().execute();
            emailEdit.setEnabled(false);
            termsCheckBox.setEnabled(false);

        }
    }

    public final void enableInputs() {
        emailEdit.setClickable(true);
        loginSection.setClickable(true);
        continueText.setClickable(true);
    }

    public final String buildUserAuthJson() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("user_email", email = Utils.getTrimmedText(emailEdit));
            postData.put("channel_name", "DRONA5_Team3476");
        } catch (Exception e) {
            logError(e, "getUserAuthJson");
        }

        return postData.toString();
    }

    public void logError(Exception e, String method) {
        Utils.logException(e, method, "DronaLoginActivity");
    }

    /**
     * getResult throws ApiException for a failed sign-in. On success the account's email and given
     * name go into an HS256 token together with the type google and the action login. On failure
     * the login layout is restored.
     */
    public final void handleSignInResult(Task<GoogleSignInAccount> result) {
        try {
            GoogleSignInAccount acct = result.getResult(ApiException.class);
            String email = acct.getEmail();
            String name = acct.getGivenName();
            String jwtToken = Jwts.builder().
                    setHeaderParam("typ", "JWT").
                    setHeaderParam("alg", "HS256").
                    claim("iss", "YOUR_ISSUER_ID").
                    claim("user_email", email).
                    claim("user_name", name).
                    claim("type", "google").
                    claim("action", "login").
                    signWith(SignatureAlgorithm.HS256, "YOUR_JWT_SIGNING_KEY".getBytes()).
                    compact();


            startGoogleLogin(jwtToken);


        } catch (ApiException e) {
            Log.w("ddd", "signInResult:failed code=" + e.getStatusCode());
            enableInputs();
            loaderView.setVisibility(View.GONE);
            loginSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Utils builds the sign-in request from the token and runs it in the background, with the
     * loader view passed in for progress display.
     */
    public void startGoogleLogin(String token) {
        Utils.executeBackgroundTask(this, "", Utils.buildSignInRequest(this, token), loaderView);
    }

    /**
     * More than one channel opens ChannelListActivity with the list JSON and both email forms.
     * Exactly one channel is fed back into handleAuthResponse, so it goes through the same
     * auth_type branching. An empty list shows a toast, and a missing channel_list key throws the
     * JSONException that is caught below.
     */
    public final void openChannelList(JSONObject response) {
        try {
            JSONArray channelList = response.getJSONArray("channel_list");
            if (channelList.length() > 0) {
                if (channelList.length() > 1) {
                    Intent intent = new Intent(DronaLoginActivity.this, ChannelListActivity.class);
                    intent.putExtra("channel_list", channelList.toString());
                    intent.putExtra("email", email);
                    intent.putExtra("email_to_show", emailEdit.getText().toString().trim());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                } else {
                    handleAuthResponse(channelList.optJSONObject(0).toString());
                }
            } else
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A reply with resp is treated as a status code. Without resp, auth_type is checked before
     * channel_list, and anything else shows the server error message. For example, {"resp":"100"}
     * shows the invalid-client text with the app name formatted in and the support address
     * appended.
     */
    public final void handleAuthResponse(String s) {
        try {


            JSONObject e = new JSONObject(s);

            // A reply without auth_type keeps the user on this screen, so the login layout is
            // brought back after one second; the account lock state is reset for every reply that
            // parses.
            if (!e.has("auth_type")) {
                scheduleLoginLayout();
            }
            ActivityHelper.resetAccountLock();


            if (e.has("resp")) {
                String responseCode = e.optString("resp");


                // Codes 0 and 1 show the server error text followed by the session's support
                // email, or by the default support id when that email is empty.
                if (responseCode.equalsIgnoreCase("0") || responseCode.equalsIgnoreCase("1")) {
                    String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                    String msg = getResources().getString(R.string.msgbox_description_server_error);
                    if (!supportEmail.isEmpty() && !supportEmail.equals(""))
                        msg += supportEmail;
                    else {
                        msg += getResources().getString(R.string.default_support_id);
                    }
                    showErrorForField(emailEdit, msg);
                } else if (responseCode.equalsIgnoreCase("100")) {
                    //invalid client
                    String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                    String msg = String.format(getResources().getString(R.string.invalid_clint_message), getResources().getString(R.string.app_name));
                    if (!supportEmail.isEmpty() && !supportEmail.equals(""))
                        msg += supportEmail;
                    else {
                        msg += getResources().getString(R.string.default_support_id);
                    }
                    showErrorForField(emailEdit, msg);
                } else if (responseCode.equalsIgnoreCase("2") || responseCode.equalsIgnoreCase("7")) {
                    //user inactive
                    if (e.optString("sub_code").equals("AL")) {
                        ActivityHelper.setAccountLockDetails(e.optString("lock_msg")
                                , e.optString("info_url"), e.optString("img_url"), e.optString("action_button_text"));
                        ActivityHelper.showAccountLockDialog(AppDatabase.getInstance().getCurrentUser())
                                .show(getSupportFragmentManager(), "account_lock_dialog");
                    } else {
                        String m = context.getResources().getString(R.string.user_account_deactivated);
                        showErrorForField(emailEdit, m);
                    }
                } else if (responseCode.equalsIgnoreCase("10")) {
                    String message = getResources().getString(R.string.msgbox_description_register);
                    String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();

                    if (!supportEmail.isEmpty() && !supportEmail.equals(""))
                        message += supportEmail;
                    else {
                        message += getResources().getString(R.string.default_support_id);
                    }
                    showErrorForField(emailEdit, message);
                }
            } else {
                // The login layout is also scheduled here because openAuthActivity does not finish
                // this screen, so the login section is shown again if the user comes back.
                if (e.has("auth_type")) {
                    scheduleLoginLayout();
                    openAuthActivity(e, context, email, emailEdit.getText().toString().trim());
                } else if (e.has("channel_list")) {
                    openChannelList(e);
                } else {
                    String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                    String msg = getResources().getString(R.string.msgbox_description_server_error);

                    if (!supportEmail.isEmpty() && !supportEmail.equals(""))
                        msg += supportEmail;
                    else {
                        msg += getResources().getString(R.string.default_support_id);
                    }
                    showErrorForField(emailEdit, msg);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both actions end this activity through FinishReceiver; the filter is rebuilt and registered
     * on each onResume.
     */
    public final void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1);
        filter.addAction("finish_testimonial");
        filter.addAction("finish_all_activities_close_app");
        Utils.registerLocalReceiver(this, filter, finishReceiver);
    }

    /**
     * The Handler is created on the calling UI thread, so showLoginLayout runs there 1000 ms
     * later.
     */
    public final void scheduleLoginLayout() {
        Handler layoutSwitchHandler = new Handler();
        layoutSwitchHandler.postDelayed(() -> {
            showLoginLayout();
        }, 1000);

    }

    /**
     * Titles the dialog with the Info string. OK returns focus to the given field before
     * dismissing, while the close area only dismisses. Any failure while building the dialog is
     * logged and not rethrown.
     */
    public final void showErrorForField(final EditText editText, final String displayMessage) {
        try {
            final CustomDialog dialog = new CustomDialog(this, android.R.style.Theme_Dialog);
            int dialogWidth = getWindowManager().getDefaultDisplay().getWidth();
            int dialogHeight = getWindowManager().getDefaultDisplay().getHeight();
            dialog.showDialog(null, null, displayMessage, getResources().getString(R.string.msgbox_title_Info), true, dialogWidth, dialogHeight);
            dialog.getOkButton().setOnClickListener(v -> {
                editText.requestFocus();
                dialog.dismiss();
            });
            dialog.getCloseLayout().setOnClickListener(view -> {
                dialog.dismiss();
            });
        } catch (Exception e) {
            logError(e, "showMessageForEditText");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The login area is hidden and the loader shown before the result is read.
        // handleSignInResult restores them only on ApiException, and any other exception restores
        // them here.
        if (requestCode == this.requestCode) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            disableInputs();
            loginSection.setVisibility(View.GONE);
            loaderView.setVisibility(View.VISIBLE);
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            } catch (Exception e) {
                enableInputs();
                loaderView.setVisibility(View.GONE);
                loginSection.setVisibility(View.VISIBLE);
                Utils.logException(e, "onActivityResult", "DronaLoginActivity");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With closeAppOnBack set, the close-app broadcast goes out before the default back
        // handling; this activity's own FinishReceiver listens for that action too.
        if (AppConfig.closeAppOnBack) {
            Utils.sendLocalBroadcast("finish_all_activities_close_app", DronaLoginActivity.this, null);
        }
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.continue_button_section:
                submitEmail();
                break;
            // Tapping the checkbox's container flips its checked state.
            case R.id.fl_term_condition_checkbox:
                if (termsCheckBox.isChecked())
                    termsCheckBox.setChecked(false);
                else
                    termsCheckBox.setChecked(true);
                break;
            case R.id.terms_and_conditions:
            case R.id.termsAndConditionsMainlay:
                // Opens the terms page in ActionButtonWebview with the tnc flag, a localized title
                // and screen type 1.
                Intent i = new Intent(this, ActionButtonWebview.class);
                i.putExtra("tnc", true);
                String url = TextUtils.isEmpty("DRONA5_Team3476") ? "https://portal.example/privacy" : "https://portal.example/privacy?chan_name=DRONA5_Team3476";
                i.putExtra("url", url);
                i.putExtra("title", getResources().getString(R.string.terms_and_conditions));
                i.putExtra("actionbuttonscreentype", 1);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logMessage("e", TAG, "onCreate: DronaLoginActivity Initiated");
        setContentView(R.layout.activity_drona_login_open_new);
        // Hand over straight to the SAML web login and close this screen
        try {
            Intent intent = new Intent(this, ThirdPartyLoginActivity.class);
            intent.putExtra("signupusing", "webview");
            intent.putExtra("third_party_login_url", "https://portal.example/LoginProvider/customerSAML.aspx");
            intent.putExtra("third_party_callback_url", "https://portal.example/callback/saml");
            intent.putExtra("logout_user_key", getIntent().getBooleanExtra("logout_user_key", false));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            finish();
        } catch (Exception e) {
            logError(e, "onCreate");
        }
    }

    @Override
    public void onDestroy() {

        // The receiver is unregistered before the superclass teardown runs.
        Utils.unregisterLocalReceiver(this, finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A true finishTestimonial extra finishes this screen and then posts one notification.
        // Account deactivation is checked first, so an expired license is reported only for an
        // account that is still active.
        if (intent.hasExtra("finishTestimonial")) {
            boolean b = intent.getExtras().getBoolean("finishTestimonial", false);
            if (b) {
                finish();
                if (AppSession.getInstance().isAccountDeactivated()) {
                    String body = context.getResources().getString(R.string.user_account_deactivated);

                    String title = getResources().getString(R.string.Deactivated);
                    NotificationHelper.handleNotification(this, title, body, 18, 0, false, "");
                } else if (!AppSession.getInstance().isLicenseValid()) {

                    String title = getResources().getString(R.string.licenseexpired);
                    String body = getResources().getString(R.string.content_delivery_licence_expired);

                    NotificationHelper.handleNotification(this, title, body, 18, 0, false, "");
                }
            }
        }
    }

    @Override
    public void onPause() {
        // Time spent on the screen is reported before the superclass pause handling.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 1999 is inspected. At the first coarse location entry, a denial for which a
        // rationale should be shown opens a dialog built from permissionDialogBuilder, and the
        // method returns without calling super. Other request codes, or results without that
        // permission, fall through to super.
        if (requestCode == 1999) {
            for (int i = 0; i < permissions.length; i++) {
                switch (permissions[i]) {
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        // The length check covers an empty grantResults array, which Android
                        // delivers when the permission request is interrupted.
                        if ((grantResults.length <= 0 || grantResults[i] != PackageManager.PERMISSION_GRANTED)
                                && ActivityCompat.shouldShowRequestPermissionRationale(DronaLoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            permissionDialog = permissionDialogBuilder.build();
                            permissionDialog.show();
                        }
                        return;
                    default:
                        continue;
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.logMessage("e", TAG, "onResume: DronaLoginActivity onResume called");
        Utils.refreshAppState();
        // Runs on every resume, after the app state refresh and before the pause-resume
        // preferences are loaded and passed to onAppResumed.
        registerFinishReceiver();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Finishes the enclosing activity for any broadcast it receives, whatever the action or
     * extras.
     */
    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    /**
     * onPreExecute runs on the UI thread, hiding the keyboard and showing the loader.
     * doInBackground returns "offline" when Utils disallows data use, the server reply when the
     * request succeeds, or an empty string after an exception. onPostExecute maps the known
     * markers to dialogs and then always passes the string to handleAuthResponse.
     */
    public class UserAuthTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            disableInputs();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);

            loginSection.setVisibility(View.GONE);
            loaderView.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... voids) {
            String msg = "";
            try {
                // The offline marker is returned without contacting the server, and the buttons
                // are re-enabled straight away through the UI thread.
                if (!Utils.isSeamlessDataAllowed(getApplicationContext())) {
                    msg = "offline";
                    resetButtons();
                    return msg;
                } else {
                    // The body comes from buildUserAuthJson, so the email field is refreshed as
                    // part of this call.
                    msg = apiClient.postRequest(buildUserAuthJson(), "getuserauth.aspx", 9065);
                }
            } catch (Exception e) {
                resetButtons();
                logError(e, "UserAuthetication:doInBackground");
            }
            return msg;
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            resetButtons();

            try {
                // Marker strings such as offline, timedout or an empty string are not JSON, so the
                // JSONObject constructor in handleAuthResponse throws, and that method catches the
                // error; only the dialog chosen here is shown.
                if (s != null && s.equals("offline")) {
                    showErrorForField(emailEdit, getResources().getString(R.string.no_connectivity));
                } else if (s != null && s.equalsIgnoreCase("timedout")) {
                    showErrorForField(emailEdit, getResources().getString(R.string.connection_timeout_exception));
                }

                handleAuthResponse(s);
            } catch (Exception e) {
                logError(e, "UserAuthetication: onPost");
                enableInputs();
                loaderView.setVisibility(View.GONE);
                loginSection.setVisibility(View.VISIBLE);
                showErrorForField(emailEdit, getResources().getString(R.string.connection_timeout_exception));

            }

        }

        /**
         * Posts to the UI thread because it is called from doInBackground as well as from
         * onPostExecute.
         */
        public final void resetButtons() {
            DronaLoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emailEdit.setEnabled(true);
                    termsCheckBox.setEnabled(true);

                }
            });
        }
    }
}
