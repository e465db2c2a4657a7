package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.UserRegistrationDetailsVO;
import com.cysaro.ijp.R;

import org.json.JSONObject;

import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AlarmHelper;
import app.notification.AppSession;
import dhq__.helpers.LaunchHelper;

/**
 * Second step of the e-mail login for channels with auth_type "DHQ" (started by
 * DronaLoginActivity.openAuthActivity): asks for the password and signs in with the "login" type
 * of UserAccount.aspx. On success the user, tokens and session are saved and the home screen (or
 * the MPIN screen when the app requires one) opens.
 */
public class PasswordActivity extends AbstractAppPauseActivity implements View.OnClickListener {

    public String email = "";
    public String emailToShow = "";
    public String appName = "";
    public String channelName = "";
    public EditText passwordEdit;
    public Button signInButton;
    public ProgressBar progressBar;
    public ApiClient apiClient;
    public FinishReceiver finishReceiver;

    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("finish_all_activities_close_app".equals(intent.getAction())) {
                finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        ActivityHelper.setupActivity(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            email = extras.getString("email", "");
            emailToShow = extras.getString("email_to_show", email);
            appName = extras.getString("app_name", getResources().getString(R.string.app_name));
            channelName = extras.getString("channel_name", "");
        }
        ((TextView) findViewById(R.id.pwd_app_name)).setText(appName);
        ((TextView) findViewById(R.id.pwd_email)).setText(emailToShow);
        passwordEdit = (EditText) findViewById(R.id.pwd_password);
        signInButton = (Button) findViewById(R.id.pwd_sign_in);
        progressBar = (ProgressBar) findViewById(R.id.pwd_progress);
        signInButton.setOnClickListener(this);
        findViewById(R.id.pwd_forgot_password).setOnClickListener(this);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                if (!signInButton.isEnabled()) {
                    return true;
                }
                submitLogin();
                return true;
            }
        });
        apiClient = new ApiClient(this);
        finishReceiver = new FinishReceiver();
        IntentFilter filter = new IntentFilter("finish_all_activities_close_app");
        Utils.registerLocalReceiver(this, filter, finishReceiver);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.pwd_sign_in) {
            submitLogin();
        } else if (v.getId() == R.id.pwd_forgot_password) {
            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            intent.putExtra("app_name", appName);
            intent.putExtra("app_logo", getIntent().getStringExtra("app_logo"));
            intent.putExtra("email_id", email);
            intent.putExtra("email_to_show", emailToShow);
            startActivity(intent);
        }
    }

    public final void submitLogin() {
        if (passwordEdit.getText().toString().isEmpty()) {
            passwordEdit.setError(getResources().getString(R.string.pwd_password_empty));
            return;
        }
        new LoginTask(passwordEdit.getText().toString()).execute();
    }

    /**
     * {"type":"login","data":{email_id,password,channel,device_id,device_type,appname,app_version}}
     */
    public final String buildLoginJson(String password) {
        JSONObject request = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("email_id", email);
            data.put("password", password);
            data.put("channel", channelName);
            data.put("device_id", AppSession.getInstance().getDeviceId(this));
            data.put("device_type", "Android");
            data.put("appname", getResources().getString(R.string.app_name));
            data.put("app_version", getResources().getString(R.string.version_name));
            request.put("type", "login");
            request.put("data", data);
        } catch (Exception e) {
            Utils.logException(e, "buildLoginJson", "PasswordActivity");
        }
        return request.toString();
    }

    /**
     * Saves the signed-in user the way SelectChannelActivity does after its login, plus the
     * tokens of the reply.
     */
    public final void saveLogin(String response, JSONObject reply) {
        String uid = reply.optString("uid");
        String channelId = reply.optString("channel_id");
        String channel = reply.optString("channel_name", channelName);
        String deviceId = AppSession.getInstance().getDeviceId(this);
        AppDatabase.getInstance().saveUserDetails(uid, deviceId, "", response, channel, "true", channelId,
                reply.optString("access_token"), reply.optString("refresh_token"),
                (long) reply.optInt("expires_in"), AlarmHelper.getGmtTimestamp(this));

        UserRegistrationDetailsVO user = new UserRegistrationDetailsVO();
        JSONObject userJson = reply.optJSONObject("user");
        user.setUserId(uid);
        user.setChannel(channel);
        user.setChannel_id(channelId);
        user.setEmailID(email);
        user.setPassword("");
        if (userJson != null) {
            user.setName(userJson.optString("user_name"));
            user.setDesignation(userJson.optString("user_desig"));
            user.setUser_group(userJson.optString("user_group"));
            user.setUser_profile_image(userJson.optString("user_profile_image"));
            user.setUser_curr_country(userJson.optString("user_curr_country"));
            user.setUser_curr_city(userJson.optString("user_curr_city"));
            user.setUser_about(userJson.optString("user_about"));
        }
        AppSession.getInstance().setUserId(uid);
        AppSession.getInstance().setLoggedIn(true);
        AppSession.getInstance().getMetaVO().setUserVO(user);
        AppDatabase.getInstance().saveSession(AppSession.getInstance().getMetaVO());
    }

    public final void openNextScreen() {
        Intent next;
        if (AppSession.getInstance().getMetaVO().getApplicationVO().isMpinEnabled()) {
            next = new Intent(this, MPinActivityNew.class);
            next.putExtra("fromSignIn", true);
            if (getIntent().getExtras() != null) {
                next.putExtras(getIntent().getExtras());
            }
        } else {
            next = LaunchHelper.buildLaunchIntent(this, getIntent().getExtras(), true);
        }
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Utils.startActivityAndMaybeFinish(this, next, true);
    }

    public final void showLoginError(String result) {
        String message = getResources().getString(R.string.msgbox_description_server_error)
                + getResources().getString(R.string.default_support_id);
        if ("offline".equals(result)) {
            message = getResources().getString(R.string.no_connectivity);
        } else if ("timedout".equalsIgnoreCase(result)) {
            message = getResources().getString(R.string.connection_timeout_exception);
        } else {
            try {
                JSONObject reply = new JSONObject(result);
                String resp = reply.optString("resp");
                if ((resp.equals("2") || resp.equals("7")) && reply.optString("sub_code").equals("AL")) {
                    ActivityHelper.setAccountLockDetails(reply.optString("lock_msg"), reply.optString("info_url"),
                            reply.optString("img_url"), reply.optString("action_button_text"));
                    ActivityHelper.showAccountLockDialog(AppDatabase.getInstance().getCurrentUser())
                            .show(getSupportFragmentManager(), "account_lock_dialog");
                    return;
                } else if (resp.equals("6")) {
                    message = getResources().getString(R.string.invalid_credentials);
                } else if (resp.equals("7")) {
                    message = getResources().getString(R.string.not_registered);
                } else if (resp.equals("2")) {
                    message = getResources().getString(R.string.user_account_deactivated);
                }
            } catch (Exception ignored) {
                // not JSON: the generic message stays
            }
        }
        passwordEdit.setError(message);
        passwordEdit.requestFocus();
    }

    public class LoginTask extends AsyncTask<Void, Void, String> {
        private final String password;
        private boolean loggedIn;

        LoginTask(String password) {
            this.password = password;
        }

        @Override
        public void onPreExecute() {
            signInButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(Void... params) {
            if (!Utils.isSeamlessDataAllowed(getApplicationContext())) {
                return "offline";
            }
            try {
                String response = apiClient.postRequest(buildLoginJson(password), "UserAccount.aspx", 9065);
                if (response != null && response.startsWith("{")) {
                    JSONObject reply = new JSONObject(response);
                    if (reply.has("uid") && !reply.optString("uid").equals("-1")) {
                        saveLogin(response, reply);
                        loggedIn = true;
                    }
                }
                return response;
            } catch (Exception e) {
                Utils.logException(e, "LoginTask", "PasswordActivity");
                return null;
            }
        }

        @Override
        public void onPostExecute(String result) {
            progressBar.setVisibility(View.GONE);
            signInButton.setEnabled(true);
            if (loggedIn) {
                openNextScreen();
            } else {
                showLoginError(result);
            }
        }
    }

    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, finishReceiver);
        super.onDestroy();
    }
}
