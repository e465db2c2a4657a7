/*
 * Lets the user pick or type a channel, then sends an account-creation or login request for it.
 * onCreate reads the launching extras (type, name, email, pass and an optional "channels" JSON)
 * and binds the views. It then either fills the radio group from "channel_invites" or shows the
 * text entry seeded with "default_channel". A button click starts ChannelTask, whose background
 * step runs submitRegistration, buildRegistrationJson, sendAccountRequest and postToApi, and
 * stores the user and session when a numeric uid other than -1 returns. Its UI step turns the
 * server "resp" code into a notification, or relaunches this activity with the returned channel
 * list.
 */
package com.cysaro.dronalite.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.UserRegistrationDetailsVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.ui.dialog.CustomDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for Selecting the channel name for users.
 */

public class SelectChannelActivity extends AbstractAppPauseActivity implements View.OnClickListener {
    // Variables related to views
    public RadioGroup channelGroup;
    public RelativeLayout channelLayout;
    public RelativeLayout enterChannelLayout;
    public EditText channelInput;
    public Button sendChannelButton;
    public Button createAccountButton;
    public Button guestLoginButton;
    /**
     * Stays 0 until onCreate copies the "type" extra; 9033 and 9034 pick the request kind in
     * bindViews and buildRegistrationJson.
     */
    public int requestType = 0;
    /**
     * bindViews sets this to null, and onCreate rebuilds it only when the response carries
     * "channel_invites".
     */
    public ArrayList<String> channelInvites = new ArrayList<>();

    /**
     * Submits the registration request for the given channel to the server
     */
    public final String submitRegistration(String channel, int requestCode) {
        // Stays null when sendAccountRequest throws, because the catch below discards the
        // exception.
        String response = null;
        Utils.initPreferences();
        Utils.clearTempData();
        String dme = Utils.getDeviceModel();
        long noOfMinutes = Utils.toTimeUnits(Utils.getStartTime()) + Utils.toTimeUnits(Utils.getEndTime());

        String noOfMin = String.valueOf(noOfMinutes);

        // Takes the deviceId, userEmail, userName and userPassword fields filled in onCreate, so
        // this must run after onCreate.
        String jsonParameters = buildRegistrationJson(channel, deviceId, userEmail, userName,
                userPassword, dme, requestCode).toString();
        try {
            // Gives back JSON text holding "uid" or "resp", or null for sentinel replies, other
            // JSON or any failure.
            response = sendAccountRequest(jsonParameters, deviceId);
        } catch (Exception ignored) {
        }
        return response;
    }
    public String userName = "";
    public String userEmail = "";
    /**
     * Filled in onCreate from AppSession, and passed in the registration body and to the database
     * and error reports.
     */
    public String deviceId = "";
    public String userPassword = "";
    /**
     * Empty unless onCreate finds "default_channel", so the guest button sends an empty channel
     * otherwise.
     */
    public String defaultChannel = "";
    public SharedPreferences pauseResumePrefs;

    public String postToApi(String jsonBody, String suffix, int requestCode) throws JSONException {
        // Looks up the device id from AppSession again here, and not from the deviceId field or
        // parameter.
        String deviceId = AppSession.getInstance().getDeviceId(this);
        String url;
        // Both branches build the address by appending suffix to the same base and call the same
        // helper, so hasChannel does not change the request.
        if (AppDatabase.getInstance().hasChannel(deviceId)) {
            url = "https://api.service.example/interface/v3/interface/v2/" + suffix;
            return Utils
                    .requestWithDefaultHeader
                            (jsonBody,
                                    url,
                                    requestCode,
                                    this,
                                    deviceId);
        } else {
            url = "https://api.service.example/interface/v3/interface/v2/" + suffix;
            return Utils.requestWithDefaultHeader
                    (jsonBody,
                            url,
                            requestCode,
                            this,
                            deviceId);
        }
    }

    /**
     * The deviceId parameter is not read; postToApi fetches its own.
     */
    public String sendAccountRequest(String jsonParameters, String deviceId) throws JSONException {

        String result = null;
        try {

            new ApiClient(SelectChannelActivity.this);
            // Request code 9065 is passed on to Utils.requestWithDefaultHeader along with the
            // activity.
            String data = postToApi(jsonParameters, "UserAccount.aspx",
                    9065);

            // A null reply and the sentinel strings "timedout" and "wrongsettings" (any case) skip
            // parsing, leaving result null.
            if (data != null && !data.equalsIgnoreCase("timedout") && !data.equalsIgnoreCase("wrongsettings")) {
                // The logged-in flag is cleared on every reply that gets past the sentinel check,
                // before its content is checked.
                AppSession.getInstance().setLoggedIn(false);
                JSONObject jObjectData = new JSONObject(data);
                // A reply with "uid" wins over "resp"; JSON with neither yields null, and
                // unparsable text throws into the catch.
                if (jObjectData.has("uid"))
                    result = jObjectData.toString();
                else if (jObjectData.has("resp"))
                    return jObjectData.toString();
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Method to bind the views with its ID
     */
    public final void bindViews() {
        // Cleared here so that only the invite parsing in onCreate can fill the list again.
        channelInvites = null;
        channelLayout = (RelativeLayout) findViewById(R.id.channelLayout);
        enterChannelLayout = (RelativeLayout) findViewById(R.id.enterChannelLayout);
        channelGroup = (RadioGroup) findViewById(R.id.channelGroup);
        channelInput = (EditText) findViewById(R.id.txtChannel);
        sendChannelButton = (Button) findViewById(R.id.btnSendChannel);
        guestLoginButton = (Button) findViewById(R.id.btnGuestLogin);
        createAccountButton = (Button) findViewById(R.id.btnCreateAccount);

        // Relies on onCreate setting requestType before calling bindViews; any code other than
        // 9033 or 9034 leaves the layout's default look.
        if (requestType == 9033) {
            createAccountButton.setBackgroundColor(getResources().getColor(R.color.red));
            createAccountButton.setText("Create Account");
        } else if (requestType == 9034) {
            createAccountButton.setBackgroundColor(getResources().getColor(R.color.blue));
            createAccountButton.setText("Sign In");
        }
        createAccountButton.setOnClickListener(this);
        guestLoginButton.setOnClickListener(this);
        sendChannelButton.setOnClickListener(this);
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        channelInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Creates a JSON object which will be submitted to the server
     *
     * @param deviceModel
     */
    public JSONObject buildRegistrationJson(String channel, String deviceId, String emailId, String name,
                                             String password, String deviceModel, int requestCode) {
        // Outer object shaped as {"type": ..., "data": {...}}; for example, code 9033 with channel
        // "A" gives {"type":"createAccount","data":{"name":...,"channel":"A",...}}.
        JSONObject jsonType = new JSONObject();
        try {
            JSONObject jsonParameters = new JSONObject();

            if (requestCode == 9033) {
                jsonType.put("type", "createAccount");
                jsonParameters.put("name", name);
            } else if (requestCode
                    == 9034) {
                jsonType.put("type", "login");
                jsonParameters.put("password", password);
            }
            jsonParameters.put("channel", channel);
            jsonParameters.put("device_id", deviceId);
            jsonParameters.put("email_id", emailId);
            jsonParameters.put("device_type", "Android");
            jsonParameters.put("appname", getResources().getString(R.string.app_name));
            jsonType.put("data", jsonParameters);

        } catch (JSONException e) {
            // On a JSONException the partly filled object is still returned.
            Utils.logException(e, "", "");
        }
        return jsonType;
    }

    /**
     * Method to show error when user enters a blank channel
     *
     * @param channelInput
     * @param err
     */
    public final void showChannelError(final EditText channelInput, final String err) {
        final CustomDialog dialog = new CustomDialog(this, android.R.style.Theme_Dialog);
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        // The two nulls and true are passed as they are to CustomDialog.showDialog along with the
        // screen size, which is used to size the dialog.
        dialog.showDialog(null, null, err, getResources().getString(R.string.systemmessage), true,
                screenWidth, screenHeight);
        // Tapping OK puts focus back on the offending input before the dialog closes.
        dialog.getOkButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                channelInput.requestFocus();
                dialog.dismiss();
            }
        });
    }

    /**
     * Starts the background request for the given channel
     *
     * @param channel
     */
    public final void startChannelTask(String channel) {
        // A new task is built on each click, because an AsyncTask instance can execute only once.
        new ChannelTask(this, channel).execute();
    }

    /**
     * Runs one registration off the UI thread: a modal spinner in onPreExecute, the network call
     * and local saving in doInBackground, and result handling in onPostExecute.
     */
    public class ChannelTask extends AsyncTask<Void, Void, String> {
        /**
         * Created in the constructor so it exists by the time onPreExecute configures and shows
         * it.
         */
        public Dialog mpd;
        public Context context;
        /**
         * Starts as the channel the user chose; doInBackground overwrites it with the server's
         * "channel_name" when a uid comes back.
         */
        public String channel;

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        public void onPreExecute() {
            // The window feature must be requested before setContentView. The dialog is not
            // cancelable, so the spinner stays until onPostExecute dismisses it.
            mpd.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    Color.BLACK);
            mpd.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mpd.setCancelable(false);
            ProgressBar spinnerBar = new ProgressBar(context);
            mpd.setContentView(spinnerBar);
            mpd.show();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        public String doInBackground(Void... arg0) {
            String uid = null;
            String response = null;
            // When seamless data is not allowed, no request is made and null is returned, which
            // onPostExecute treats as no result.
            if (Utils.isSeamlessDataAllowed(context)) {
                response = callSubmitRegistration(SelectChannelActivity.this, channel, requestType);
                if (response != null) {
                    try {
                        JSONObject uidJSON = new JSONObject(response);
                        if (uidJSON.has("uid")) {
                            String channelId;
                            uid = uidJSON.optString("uid");
                            channelId = uidJSON.optString("channel_id");
                            // The stored channel is the name the server returns, which may differ
                            // from the one submitted.
                            channel = uidJSON.optString("channel_name");
                            try {
                                // A uid of "-1" parses fine but skips saving; a non-numeric uid
                                // returns that raw string at once.
                                int uidCode = Integer.parseInt(uid);
                                if (uidCode != -1) {
                                    // Saves the full response text with the server's channel and
                                    // channel_id, then mirrors the user into the session meta
                                    // object and persists that.
                                    AppDatabase.getInstance().saveUserDetails("",
                                            getDeviceId(SelectChannelActivity.this), "", response, channel, "true",
                                            channelId);
                                    UserRegistrationDetailsVO registrationUserDetail = new UserRegistrationDetailsVO();
                                    registrationUserDetail.setChannel(channel);
                                    registrationUserDetail.setEmailID(getUserEmail(SelectChannelActivity.this));
                                    registrationUserDetail.setName(getUserName(SelectChannelActivity.this));
                                    registrationUserDetail.setPassword("");
                                    registrationUserDetail.setChannel_id(channelId);
                                    AppSession.getInstance().getMetaVO()
                                            .setUserVO(registrationUserDetail);
                                    AppDatabase.getInstance().saveSession(
                                            AppSession.getInstance().getMetaVO());
                                }
                            } catch (NumberFormatException nE) {
                                return uid;
                            }
                        } else if (uidJSON.has("channel_invites")) {
                            // Invite lists and "resp" replies are handed over whole so
                            // onPostExecute can parse them again.
                            return response;
                        } else if (uidJSON.has("resp")) {
                            String respCode = uidJSON.optString("resp");
                            return response;
                        }
                    } catch (Exception e) {
                        // Parse errors are reported with code 272 and the raw response, then
                        // control falls through to handleFailure.
                        Utils.reportError(
                                272,
                                "UID: "
                                        + response
                                , getDeviceId(SelectChannelActivity.this), context, e);
                    }
                    // Both a saved uid and a failure case pass through Utils.handleFailure, and
                    // what it returns becomes the task result.
                    uid = Utils.handleFailure(uid, getDeviceId(SelectChannelActivity.this), context, false, true);

                } else
                    uid = response;

            }
            return uid;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        public void onPostExecute(String result) {
            // Dismissed first so every outcome below, including a null result, clears the spinner.
            mpd.dismiss();
            String code = "";
            JSONObject respJSON = null;
            try {
                // Null or non-JSON input throws here and leaves respJSON null, so the resp code
                // stays empty.
                respJSON = new JSONObject(result);
            } catch (Exception e) {
            }
            // The "activitydestroyed" sentinel and a null result skip every notification below.
            if (result != null && !result.equalsIgnoreCase("activitydestroyed")) {
                if (respJSON != null) {
                    code = respJSON.has("resp") ? respJSON.optString("resp") : "";
                }
                // Codes 0, 1, 2, 6, 7 and 8 each show a fixed message from resources; 2 and 8
                // share the already-exists text.
                if (code.equalsIgnoreCase("0")) {
                    NotificationHelper.handleNotification(context, getResources().getString(R.string.systemmessage),
                            getResources().getString(R.string.server_exception),
                            1, 0, false, "");
                } else if (code.equalsIgnoreCase("1")) {
                    NotificationHelper.handleNotification(
                            context,
                            getResources().getString(R.string.systemmessage),
                            getResources().getString(R.string.no_data_found),
                            1, 0, false, "");
                } else if (code.equalsIgnoreCase("2")) {
                    NotificationHelper.handleNotification(
                            context,
                            getResources().getString(R.string.systemmessage),
                            getResources().getString(R.string.user_alreadyexists),
                            1, 0, false, "");
                } else if (code.equalsIgnoreCase("3") || code.equalsIgnoreCase("4")) {
                    if (respJSON != null) {
                        if (respJSON.has("default_channel")) {
                            Intent channelIntent = new Intent(context, SelectChannelActivity.class);
                            channelIntent.putExtra("channels", result);
                            Utils.startActivityAndMaybeFinish(context,
                                    channelIntent, false);
                        }
                    }
                } else if (code.equalsIgnoreCase("5")) {
                    // Code 5 is only reached after a successful parse, since an empty code comes
                    // from a null respJSON.
                    if (respJSON.has("default_channel")
                            && !respJSON.optString("default_channel").equalsIgnoreCase("")) {
                        String chn = respJSON.optString("default_channel");
                        // Shows the returned default channel text itself, passing 21 where the
                        // other calls pass 1.
                        NotificationHelper.handleNotification(context, context.getResources()
                                        .getString(R.string.systemmessage), chn,
                                21, 0, true, "");
                    } else {
                        String msg = context.getResources().getString(R.string.channel_not_available);
                        NotificationHelper.handleNotification(context, context.getResources()
                                .getString(R.string.systemmessage), msg, 1,
                                0, true, "");
                    }
                } else if (code.equalsIgnoreCase("6")) {
                    NotificationHelper.handleNotification(
                            context,
                            getResources().getString(R.string.systemmessage),
                            getResources().getString(R.string.invalid_credentials),
                            1, 0, false, "");
                } else if (code.equalsIgnoreCase("7")) {
                    NotificationHelper.handleNotification(
                            context,
                            getResources().getString(R.string.systemmessage),
                            getResources().getString(R.string.not_registered),
                            1, 0, false, "");
                } else if (code.equalsIgnoreCase("8")) {
                    NotificationHelper.handleNotification(
                            context,
                            getResources().getString(R.string.systemmessage),
                            getResources().getString(R.string.user_alreadyexists),
                            1, 0, false, "");
                } else
                    NotificationHelper.handleNotification(
                            context,
                            getResources().getString(R.string.systemmessage),
                            getResources().getString(R.string.user_registration_unsuccessfulll),
                            1, 0, false, "");
            }

            // Checked apart from the resp chain, so an invite list reopens this activity to show
            // the radio choices.
            if (respJSON != null) {
                if (respJSON.has("channel_invites")) {
                    try {
                        Intent channelIntent = new Intent(context, SelectChannelActivity.class);
                        channelIntent.putExtra("channels", result);
                        Utils.startActivityAndMaybeFinish(context,
                                channelIntent, false);
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * @param channel
         * @param context
         */
        public ChannelTask(Context context, String channel) {
            this.context = context;
            this.channel = channel;
            // The ApiClient instance is not kept; only its construction with this context happens
            // here.
            new ApiClient(context);
            mpd = new Dialog(context);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCreateAccount:
                // Relies on one radio being checked; populateChannelRadios checks the first
                // invite, so the group is not empty when this button shows.
                int radioButtonID = channelGroup.getCheckedRadioButtonId();
                RadioButton r = (RadioButton) channelGroup.findViewById(radioButtonID);
                startChannelTask(r.getText().toString());
                break;
            case R.id.btnGuestLogin:
                // Uses the default channel from the launching response, or an empty string if none
                // came.
                startChannelTask(defaultChannel);
                break;
            case R.id.btnSendChannel:
                // Only a fully empty field is rejected, so whitespace is sent as a channel name.
                if (!channelInput.getText().toString().equals(""))
                    startChannelTask(channelInput.getText().toString());
                else {
                    showChannelError(channelInput,
                            getResources().getString(R.string.channel_cannot_b_empty));
                }
                break;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_channel_screen);
        Bundle bundle = getIntent().getExtras();
        // Assumes the launching intent has extras; getString on a missing bundle would throw
        // before anything is bound.
        String response = bundle.getString("channels");
        // getInt yields 0 when "type" is absent, which bindViews and buildRegistrationJson treat
        // as neither create nor login.
        requestType = getIntent().getExtras().getInt("type");
        userName = getIntent().getExtras().getString("name");
        userEmail = getIntent().getExtras().getString("email");
        userPassword = getIntent().getExtras().getString("pass");

        // Read before bindViews and before any task can start, so the task's getDeviceId sees it.
        deviceId = AppSession.getInstance().getDeviceId(this);
        bindViews();
        if (response != null) {
            try {
                JSONObject jsonResponse = new JSONObject(response);
                if (jsonResponse.has("channel_invites")) {
                    channelLayout.setVisibility(View.VISIBLE);
                    createAccountButton.setVisibility(View.VISIBLE);
                    // Each invite entry is an object whose "channel_name" becomes one radio label;
                    // a missing name gives an empty label.
                    JSONArray channels = jsonResponse.getJSONArray("channel_invites");
                    channelInvites = new ArrayList<>(channels.length());
                    for (int i = 0; i < channels.length(); i++) {
                        JSONObject jsonObject = channels.optJSONObject(i);
                        channelInvites.add(jsonObject.optString("channel_name"));
                    }
                    if (channelInvites != null) {
                        populateChannelRadios(channelInvites);
                    }
                } else if (jsonResponse.has("default_channel")) {
                    enterChannelLayout.setVisibility(View.VISIBLE);
                    // Stored so the guest login button can submit this channel.
                    defaultChannel = jsonResponse
                            .optString("default_channel");
                    if (jsonResponse.has("type")) {
                        String type = jsonResponse.optString("type");
                        if (type.equalsIgnoreCase("invite")) {
                        } else if (type.equalsIgnoreCase("allow")) {
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Method to populate the channels of the user
     *
     * @param invites
     */
    public final void populateChannelRadios(ArrayList<String> invites) {
        RadioButton newRadioButton = null;
        RadioButton tempButton;
        for (int count = 0; count < invites.size(); count++) {
            tempButton = newRadioButton;
            newRadioButton = new RadioButton(this);
            // Ids start at 1 so each is positive and usable as a RelativeLayout anchor; for three
            // invites the ids are 1, 2 and 3, with 2 below 1 and 3 below 2.
            newRadioButton.setId(count + 1);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    300, 200);
            layoutParams.setMargins(50, 10, 50, 10);
            newRadioButton.setLayoutParams(layoutParams);
            newRadioButton.setVisibility(View.VISIBLE);
            newRadioButton.setText(invites.get(count).toString());
            newRadioButton.setBackgroundColor(Color.GRAY);
            newRadioButton.setPadding(120, 50, 50, 50);
            if (count != 0) {
                // tempButton holds the button from the previous pass, which is never null here
                // because count is above 0.
                layoutParams.addRule(RelativeLayout.BELOW, tempButton.getId());
                layoutParams.setMargins(10, 0, 0, 0);
                newRadioButton.setChecked(false);
            } else {
                // Only the first invite starts checked, which gives the create-account click a
                // selection.
                newRadioButton.setChecked(true);
            }
            newRadioButton.setClickable(true);
            newRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    RadioButton radioButton = (RadioButton) buttonView;
                }
            });
            newRadioButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the touch unconsumed, so normal radio clicking still
                    // happens.
                    return false;
                }
            });
            channelGroup.addView(newRadioButton);
        }

    }

    /**
     * Overriding default back button of Android
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the activity is paused
     */
    @Override
    public void onPause() {
        // Screen-time reporting runs before the superclass pause handling.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Utils.refreshAppState();
        // The same preferences file name is used by SettingsActivity, and is handed to
        // Utils.onAppResumed before super.onResume.
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
        super.onResume();
    }

    /**
     * Static bridge that the inner ChannelTask uses to run the request on the outer activity.
     */
    public static String callSubmitRegistration(SelectChannelActivity activity, String channel, int requestType) {
        return activity.submitRegistration(channel, requestType);
    }

    /**
     * Returns the value set in onCreate, or the empty default if read earlier.
     */
    public static String getDeviceId(SelectChannelActivity activity) {
        return activity.deviceId;
    }

    public static String getUserEmail(SelectChannelActivity activity) {
        return activity.userEmail;
    }

    public static String getUserName(SelectChannelActivity activity) {
        return activity.userName;
    }
}
