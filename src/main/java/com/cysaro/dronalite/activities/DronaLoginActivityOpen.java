/*
 * A login screen that checks an email address, posts it to the server in the background, and
 * routes the user by the reply to password entry, third-party web login, or a channel picker. On
 * creation it first wires the signup link, then starts the third-party web login screen with fixed
 * URLs and finishes itself. When the form is used, the continue button calls validateAndSubmit,
 * which runs UserAuthTask. The task locks the inputs, posts the JSON from getUserAuthJson and
 * hands the reply to handleServerResponse, which may call navigateByAuthType or handleChannelList.
 * The email field is shared state: it is written during validation and JSON building and later
 * passed as an intent extra. The finish receiver is registered in onResume and unregistered in
 * onDestroy.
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
import android.view.View;
import android.view.View.OnClickListener;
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

import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.notification.StringUtils;
import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;
import app.net.ApiClient;
import androidx.core.app.ActivityCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Implements OnClickListener so that one onClick can dispatch every form button by view id.
 */
public class DronaLoginActivityOpen extends AbstractAppPauseActivity implements View.OnClickListener{

    /**
     * Holds the activity itself. navigateByAuthType casts this value back to Activity, so it must
     * stay an Activity.
     */
    public Context context = this;

    public EditText emailEditText;
    /**
     * The trimmed email. It is overwritten by both validateAndSubmit and getUserAuthJson and
     * forwarded to the next screen as the "email" extra.
     */
    public String email="";
    public RelativeLayout loginLayout;
    public TextView linkText;
    public GifImageView loaderGif;
    /**
     * Built from loginDialogBuilder only in onRequestPermissionsResult, when coarse location is
     * denied and a rationale should be shown.
     */
    public MaterialDialog loginDialog;
    public MaterialDialog.Builder loginDialogBuilder;
    public ApiClient apiClient;
    public CheckBox termsCheckBox;
    /**
     * The same instance is passed to both the local register and unregister calls.
     */
    public FinishReceiver finishReceiver;
    // Pause resume SP
    public SharedPreferences pauseResumePrefs;
    public static final String TAG = DronaLoginActivityOpen.class.getSimpleName();


    /**
     * Static so callers can pass any Activity as context, because the context is cast to Activity.
     * It marks login state 1 before branching, so the state is set even when the auth type is
     * unknown. A missing auth_type reads as an empty string and ends in the toast.
     */
    public static void navigateByAuthType(JSONObject infoObj, Context context, String email, String email_to_show) {

        String authType = infoObj.optString("auth_type");
        // Runs before the branch, so it also runs for the unknown-type toast path.
        AppDatabase.getInstance().setLoginState(context.getApplicationContext(), 1, true);

        if (authType.equalsIgnoreCase("DHQ")) {
            Intent intent = new Intent(context, PasswordActivity.class);
            intent.putExtra("email", email);
            intent.putExtra("email_to_show", email_to_show);
            if (infoObj.has("app_name")) {
                intent.putExtra("app_name", infoObj.optString("app_name"));
            }
            if (infoObj.has("app_logo")) {
                JSONObject logoObj = infoObj.optJSONObject("app_logo");
                // Prefers the xxhdpi logo and falls back to xhdpi. For example, {"xhdpi":"a.png"}
                // puts "a.png" as app_logo.
                if (logoObj.has("xxhdpi")) {
                    intent.putExtra("app_logo", logoObj.optString("xxhdpi"));
                } else {
                    intent.putExtra("app_logo", logoObj.optString("xhdpi"));
                }
            }
            if (infoObj.has("app_splash")) {
                JSONObject splashLogoObj = infoObj.optJSONObject("app_splash");
                // Picks the splash image by the density held in AppSession. Any other density,
                // such as xxhdpi, adds no app_splash extra.
                if(AppSession.getInstance().getScreenDensity().equalsIgnoreCase("ldpi")){
                    intent.putExtra("app_splash", splashLogoObj.optString("ldpi"));

                }else if(AppSession.getInstance().getScreenDensity().equalsIgnoreCase("mdpi")){
                    intent.putExtra("app_splash", splashLogoObj.optString("mdpi"));

                }else if(AppSession.getInstance().getScreenDensity().equalsIgnoreCase("hdpi")){
                    intent.putExtra("app_splash", splashLogoObj.optString("hdpi"));

                }else if(AppSession.getInstance().getScreenDensity().equalsIgnoreCase("xhdpi")){
                    intent.putExtra("app_splash", splashLogoObj.optString("xhdpi"));

                }
            }

            // For Shortcut of microapp
            if (((Activity) context).getIntent().getAction() != null &&
                    ((Activity) context).getIntent().getAction().equalsIgnoreCase("shortcut_open_microapp")) {
                // Carries the shortcut action and the micro app id from the launching intent
                // onward, flagged with shortcut_click.
                intent.setAction("shortcut_open_microapp");
                intent.putExtra("shortcut_app_id", ((Activity) context).getIntent().getStringExtra("shortcut_app_id"));
                intent.putExtra("shortcut_click", true);
            }
            // optString yields an empty string when the reply has no channel_name.
            intent.putExtra("channel_name", infoObj.optString("channel_name"));
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else if (authType.equalsIgnoreCase("EIdP")) {

            Intent intent = new Intent(context, ThirdPartyLoginActivity.class);
            if (((Activity) context).getIntent().getAction() != null &&
                    ((Activity) context).getIntent().getAction().
                            equalsIgnoreCase("shortcut_open_microapp")) {
                intent.setAction("shortcut_open_microapp");
                intent.putExtra("shortcut_app_id", ((Activity) context).getIntent().getStringExtra("shortcut_app_id"));
                intent.putExtra("shortcut_click", true);
            }
            intent.putExtra("signupusing", "webview");
            // The login and callback URLs are forwarded only when the reply contains them.
            if (infoObj.has("login_url")) {
                intent.putExtra("third_party_login_url", infoObj.optString("login_url"));
            }
            if (infoObj.has("callback_url")) {
                intent.putExtra("third_party_callback_url", infoObj.optString("callback_url"));
            }
            intent.putExtra("channel_name", infoObj.optString("channel_name"));
            context.startActivity(intent);
            ((Activity) context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.unknown_authentication_type), Toast.LENGTH_SHORT).show();
        }
    }


    // Enable all input elements
    public final void enableFields() {

        // Only toggles clickability. The enabled state of the email field and checkbox is handled
        // separately, by validateAndSubmit and UserAuthTask.enableInputs.
        emailEditText.setClickable(true);
        loginLayout.setClickable(true);
        linkText.setClickable(true);

    }

    // Disable all input elements
    public final void disableFields() {
        emailEditText.setClickable(false);
        loginLayout.setClickable(false);
        linkText.setClickable(false);

    }

    // Validate the entered email and submit it to the server
    public final void validateAndSubmit() {
        // The emptiness check reads the raw text, while the format check uses this trimmed value.
        // The checks run in order, and the first one that fails shows a dialog and returns before
        // any request is made.
        email = Utils.getTrimmedText(emailEditText);
        String msg;
        if (StringUtils.isEmpty(emailEditText.getText().toString())) {
            msg = getResources().getString(R.string.email_cannot_b_empty);
            showMessageDialog(emailEditText, msg);
            return;

        }
        else  if (!StringUtils.isValidEmail(email)) {
            msg = getString(R.string.customized_login_invalid_email, getString(R.string.invalid_email));
            showMessageDialog(emailEditText, msg);
            return;
        }
        else if (!termsCheckBox.isChecked()) {
            msg = getResources().getString(R.string.terms_condition_message);
            showMessageDialog(emailEditText, msg);
            return;
        }
        // The task starts before the field and checkbox are disabled. enableInputs turns them back
        // on when the task ends or fails.
        new UserAuthTask().execute();
        emailEditText.setEnabled(false);
        termsCheckBox.setEnabled(false);
    }

    public void logException(Exception e, String methodName) {
        // Tags each logged exception with this class name and the calling method's label.
        Utils.logException(e, methodName, "DronaLoginActivityOpen");
    }


    /**
     * Re-reads the trimmed email into the shared field and builds a body with user_email and a
     * fixed channel name. If a put throws, the error is logged and whatever was built so far is
     * returned.
     */
    public final String getUserAuthJson() {
        JSONObject json = new JSONObject();
        try {

            email = Utils.getTrimmedText(emailEditText);
            json.put("user_email", email);
            json.put("channel_name", "DRONA5_Team3476");

        } catch (Exception e) {
            logException(e, "getUserAuthJson");
        }
        return json.toString();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The signup link is wired before the redirect. The try block then starts
        // ThirdPartyLoginActivity, forwards logout_user_key (default false) and finishes. If the
        // start throws, the exception is logged and this screen stays open.
        super.onCreate(savedInstanceState);

        Utils.logMessage("e", TAG, "onCreate: DronaLoginActivityOpen Initiated");
        setContentView(R.layout.activity_drona_login_open);

        TextView tvSignup = findViewById(R.id.tv_signup);

        tvSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DronaLoginActivityOpen.this, DronaSignupOpen.class);
                startActivity(intent);
            }
        });

        try {

            Intent intent = new Intent(DronaLoginActivityOpen.this, ThirdPartyLoginActivity.class);
            intent.putExtra("signupusing", "webview");
            intent.putExtra("third_party_login_url", "https://portal.example/LoginProvider/ssoSAML.aspx");
            intent.putExtra("third_party_callback_url", "https://portal.example/callback/saml");
            intent.putExtra("logout_user_key", getIntent().getBooleanExtra("logout_user_key", false));
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_left);
            finish();
        } catch (Exception e) {
            logException(e, "onCreate");

        }
    }

    public final void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        // Both actions share one filter with priority 1 and go to the finishReceiver field through
        // the Utils local-broadcast helper.
        filter.setPriority(1);
        filter.addAction("finish_testimonial");
        filter.addAction("finish_all_activities_close_app");
        Utils.registerLocalReceiver(this, filter, finishReceiver);
    }


    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Result protocol: "offline" when data use is not allowed, an empty string when the request
     * throws, otherwise the server body as returned by ApiClient.
     */
    public class UserAuthTask extends AsyncTask<Void, Void, String> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            disableFields();

            // The keyboard is hidden using the email field's window token, and the loader takes
            // the place of the form.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
            loginLayout.setVisibility(View.GONE);
            loaderGif.setVisibility(View.VISIBLE);
        }


        @Override
        public String doInBackground(Void... params) {
            String result = "";

            try {

                // When the data check fails, the method returns "offline" without making any
                // network call.
                if (Utils.isSeamlessDataAllowed(getApplicationContext())) {
                    result = apiClient.postRequest(getUserAuthJson(), "getuserauth.aspx", 9065);
                } else {
                    // enableInputs hops to the UI thread, because doInBackground runs on a worker
                    // thread.
                    enableInputs();
                    return "offline";
                }

            } catch (Exception e) {

                enableInputs();
                logException(e, "UserAuthetication:doInBackground");

            }

            // After an exception this is still an empty string. new JSONObject("") then throws in
            // handleServerResponse, which only prints the stack trace, so no dialog appears.
            return result;

        }

        public final void enableInputs() {
            // runOnUiThread lets this be called from both doInBackground and onPostExecute.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    emailEditText.setEnabled(true);
                    termsCheckBox.setEnabled(true);
                }
            });
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            enableInputs();
            try {

                // These dialogs do not stop the flow, and handleServerResponse is still called.
                // For "offline" the JSON parse fails there, so only this dialog shows. "timedout"
                // is matched case-insensitively.
                if (result != null && result.equals("offline")) {
                    showMessageDialog(emailEditText, getResources().getString(R.string.no_connectivity));
                } else if (result != null && result.equalsIgnoreCase("timedout")) {
                    showMessageDialog(emailEditText, getResources().getString(R.string.connection_timeout_exception));
                }

                handleServerResponse(result);

                // The form and loader are restored 1000 ms later. The Handler is created in
                // onPostExecute, on the main thread, so it posts to the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        enableFields();
                        loaderGif.setVisibility(View.GONE);
                        loginLayout.setVisibility(View.VISIBLE);

                    }
                }, 1000);
            } catch (Exception e) {
                logException(e, "UserAuthetication: onPost");

                // If handling throws, the UI is restored at once instead of after the delay, and a
                // timeout message is shown.
                enableFields();
                loaderGif.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
                showMessageDialog(emailEditText, getResources().getString(R.string.connection_timeout_exception));
            }


        }
    }


    public void launchSignIn() {

        // Passes empty strings to both the task helper and the sign-in request builder.
        Utils.executeBackgroundTask(context, "", Utils.buildSignInRequest(this,""));
    }

    /**
     * Handles Channel List Response
     */
    public final void handleChannelList(JSONObject object) {
        try {
            // getJSONArray throws when the key is missing, and that case only prints a stack
            // trace. More than one channel opens the picker. Exactly one is handled inline. Zero
            // shows a toast.
            JSONArray channelArray = object.getJSONArray("channel_list");

            if (channelArray.length() > 0) {
                if (channelArray.length() > 1) {
                    Intent intent = new Intent(this, ChannelListActivity.class);
                    intent.putExtra("channel_list", channelArray.toString());
                    intent.putExtra("email", email);
                    intent.putExtra("email_to_show", emailEditText.getText().toString().trim());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_left);
                } else {
                    JSONObject obj = channelArray.optJSONObject(0);
                    // The single channel object goes back through handleServerResponse. For
                    // example, [{"auth_type":"DHQ"}] ends in navigateByAuthType and the password
                    // screen.
                    handleServerResponse(obj.toString());
                }
            } else {
                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    // Handle and Parse received server response
    public final void handleServerResponse(String response) {
        try {
            // An unparsable body throws here, before resetAccountLock runs.
            JSONObject obj = new JSONObject(response);
            ActivityHelper.resetAccountLock();
            // Precedence: a "resp" key wins, then auth_type, then channel_list, and anything else
            // gets the generic server-error message. Resp values outside 0, 1, 100, 10, 2 and 7
            // produce no feedback.
            if (obj.has("resp")) {
                String resp = obj.optString("resp");
                if ((resp.equalsIgnoreCase("0")) || (resp.equalsIgnoreCase("1"))) {
                    String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();

                    String msg = getResources().getString(R.string.msgbox_description_server_error);
                    // An empty support email falls back to the default support id string, appended
                    // to the message.
                    if (supportEmail.isEmpty() || supportEmail.equals("")) {
                        msg = msg + getResources().getString(R.string.default_support_id);
                    } else {
                        msg = msg + supportEmail;
                    }
                    showMessageDialog(emailEditText, msg);

                } else if (resp.equalsIgnoreCase("100")) {

                    String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                    String msg = getResources().getString(R.string.invalid_clint_message);
                    // The invalid-client template receives the app name through String.format
                    // before the support address is appended.
                    msg = String.format(msg, getResources().getString(R.string.app_name));
                    if (supportEmail.isEmpty() || supportEmail.equals("")) {
                        msg = msg + getResources().getString(R.string.default_support_id);
                    } else {
                        msg = msg + supportEmail;
                    }
                    showMessageDialog(emailEditText, msg);

                } else if (resp.equalsIgnoreCase("10")) {
                    String msg = getResources().getString(R.string.msgbox_description_register);
                    String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();
                    if (supportEmail.isEmpty() || supportEmail.equals("")) {
                        msg = msg + getResources().getString(R.string.default_support_id);
                    } else {
                        msg = msg + supportEmail;
                    }
                    showMessageDialog(emailEditText, msg);
                } else if (resp.equalsIgnoreCase("2")||resp.equalsIgnoreCase("7")) {

                    String sub_code = obj.optString("sub_code");
                    // The match on "AL" is case-sensitive. The lock details are stored in
                    // ActivityHelper before the dialog for the current user is shown.
                    if(sub_code.equals("AL")){
                        String accountlockMessage = obj.optString("lock_msg");
                        ActivityHelper.setAccountLockDetails(accountlockMessage,obj.optString("info_url"),obj.optString("img_url"),obj.optString("action_button_text"));
                        ActivityHelper.showAccountLockDialog(AppDatabase.getInstance().getCurrentUser())
                                .show(getSupportFragmentManager(), "account_lock_dialog");
                    }
                    else {
                        // Any other sub_code for resp 2 or 7 is treated as a deactivated account.
                        String msg = context.getResources().getString(R.string.user_account_deactivated);
                        showMessageDialog(emailEditText, msg);
                    }
                }

            } else if (obj.has("auth_type")) {
                navigateByAuthType(obj, this.context, email, emailEditText.getText().toString().trim());
            } else if (obj.has("channel_list")) {
                handleChannelList(obj);
            } else {
                String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();

                String msg = getResources().getString(R.string.msgbox_description_server_error);
                if (supportEmail.isEmpty() || supportEmail.equals("")) {
                    msg = msg + getResources().getString(R.string.default_support_id);
                } else {
                    msg = msg + supportEmail;
                }
                showMessageDialog(emailEditText, msg);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.fl_term_condition_checkbox:
                // Clicking the checkbox container flips the checkbox state.
                if (termsCheckBox.isChecked()) {
                    termsCheckBox.setChecked(false);
                } else {
                    termsCheckBox.setChecked(true);
                }
                break;

            case R.id.sign_in_button:

                launchSignIn();
                break;

            case R.id.terms_and_conditions:

            case R.id.termsAndConditionsMainlay:


                // Both terms ids reach this case, because the first case has no break.
                intent = new Intent(DronaLoginActivityOpen.this, ActionButtonWebview.class);
                intent.putExtra("tnc", true);
                // The literal tested is non-empty, so the URL with the channel query is the one
                // passed.
                intent.putExtra("url", !TextUtils.isEmpty("DRONA5_Team3476") ? "https://portal.example/privacy?chan_name=DRONA5_Team3476"
                        : "https://portal.example/privacy");
                intent.putExtra("title", getResources().getString(R.string.terms_and_conditions));
                intent.putExtra("actionbuttonscreentype", 1);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_left);
                break;

            case R.id.continue_button_section:
                // Submission goes only through validation, which decides whether UserAuthTask
                // runs.
                validateAndSubmit();
                break;

        }
    }


    public final void showKeyboardDelayed(final EditText editText) {
        // Opens the keyboard 500 ms later. A null service is skipped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (keyboard != null) {
                    keyboard.showSoftInput(editText, 1);
                }
            }
        }, 500);
    }

    // Show dialog with message
    public final void showMessageDialog(final EditText editText, String msg) {
        try {
            // The OK button returns focus to the given field and dismisses the dialog. The close
            // area only dismisses it. Failures are logged under the label showMessageForEditText.
            final CustomDialog customDialog = new CustomDialog(DronaLoginActivityOpen.this, android.R.style.Theme_Dialog);
            int height = getWindowManager().getDefaultDisplay().getWidth();
            int width = getWindowManager().getDefaultDisplay().getHeight();

            customDialog.showDialog(null, null, msg,
                    getResources().getString(R.string.msgbox_title_Info), true, height, width);
            customDialog.getOkButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.requestFocus();
                    customDialog.dismiss();
                }
            });
            customDialog.getCloseLayout().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
        } catch (Exception e) {
            logException(e, "showMessageForEditText");
        }

    }


    @Override
    public void onBackPressed() {

        // When AppConfig.closeAppOnBack is set, the close-app action is broadcast before the
        // default back handling. This activity's own receiver also listens for that action.
        if(AppConfig.closeAppOnBack)
        Utils.sendLocalBroadcast("finish_all_activities_close_app", DronaLoginActivityOpen.this, null);

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {

        // Unregisters the same receiver instance that onResume registered, before the superclass
        // teardown.
        Utils.unregisterLocalReceiver(this,finishReceiver);

        super.onDestroy();

    }

    @Override
    public void onResume() {
        // Order: refresh the app state, register the receiver, focus the email field, open the
        // keyboard 500 ms later, then report the resume through the pause_resume_info_Pref
        // preferences.
        super.onResume();
        Utils.logMessage("e", TAG, "onResume: DronaLoginActivityOpen onResume called");
        Utils.refreshAppState();
        registerFinishReceiver();
        if (!emailEditText.isFocused()) {
            emailEditText.requestFocus();
        }

        // show keyboard for the email field
        showKeyboardDelayed(emailEditText);

        // Pause Resume Data Sending
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref",
                Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // hasExtra guarantees getExtras is non-null. The activity finishes only when the flag is
        // true.
        if (intent.hasExtra("finishTestimonial")) {
            boolean finishTestimonial = intent.getExtras().getBoolean("finishTestimonial", false);

            if (finishTestimonial) {

                finish();
                // Deactivation is checked before license validity, so at most one notification is
                // posted.
                if (AppSession.getInstance().isAccountDeactivated()) {
                    String msg = context.getResources().getString(R.string.user_account_deactivated);
                    NotificationHelper.handleNotification(this, getResources().getString(R.string.Deactivated), msg, 18, 0, false, "");

                } else if (!AppSession.getInstance().isLicenseValid()) {
                    String msg = getResources().getString(R.string.content_delivery_licence_expired);
                    NotificationHelper.handleNotification(this, getResources().getString(R.string.licenseexpired),
                            msg, 18, 0, false, "");
                }
            }
        }

    }

    @Override
    public void onPause() {

        // Time on screen is reported before the superclass pause runs.
        Utils.reportTimeSpentOnScreenSleep(this);

        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1999 is inspected. The first coarse-location entry returns without
        // calling super, whether it was granted or not. If it was denied and a rationale should be
        // shown, the dialog is built and displayed.
        if (requestCode == 1999) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                switch (permission) {

                    case Manifest.permission.ACCESS_COARSE_LOCATION:

                        if (!(grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED)) {

                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {

                                loginDialog = loginDialogBuilder.build();
                                loginDialog.show();
                            }
                        }
                        return;

                }

            }
        }
        // Reached for other request codes, or when the results contain no coarse-location entry.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
