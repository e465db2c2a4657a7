/*
 * Completes a third-party sign-in. It sends the provider id and token to the server on a
 * background thread, stores the returned tokens, profile and app metadata, then turns the server's
 * reply into a user-facing notification. doInBackground returns the raw server JSON, the result of
 * a follow-up token fetch, or the markers "offline" and "timedout". onPostExecute parses that
 * string, reads its resp code, and shows a message, opens channel selection or signs out of
 * Google. Shared state lives in AppSession, AppConfig, AppDatabase and the default shared
 * preferences, and an optional GIF view is visible while the task runs.
 */
package app.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.SelectChannelActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.dronalite.vo.UserRegistrationDetailsVO;
import com.cysaro.ijp.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import dhq__.config.AppConfig;
import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AlarmHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.notification.PreferenceHelper;

public class RegisterTask extends AsyncTask<Void, Void, String> {

    /**
     * Used on both threads, and cast to Activity in signOutOfGoogle.
     */
    public Context context;
    public GifImageView loadingView;

    /**
     * Sent with the device id to the server, and also stored with the user details after a
     * successful login.
     */
    public String providerId;
    public String providerToken;

    /**
     * Variant without a loading indicator.
     */
    public RegisterTask(Context context, String providerId, String providerToken){
        this(context,providerId,providerToken,null);
    }

    public RegisterTask(Context context, String providerId, String providerToken, GifImageView loadingView) {
        this.context = context;
        this.providerId=providerId;
        this.providerToken=providerToken;
        new ApiClient(context);
        this.loadingView=loadingView;
    }


    @Override
    public void onPreExecute() {
        // onPreExecute and onPostExecute run on the main thread, so the optional view is toggled
        // only there.
        if(loadingView!=null){
            loadingView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public String doInBackground(Void... params) {

        String response = null;
        String uid = null;


        // Without permission nothing is sent, and "offline" is returned at once.
        if (Utils.isSeamlessDataAllowed(context)) {

            response = Utils.getJsonStringOrNull(context,providerId,AppSession.getInstance().getDeviceId(context),providerToken);

            // A null reply or the "timedout" marker skips both parsing and the follow-up fetch,
            // and is returned as is.
            if(response!=null && !response.equalsIgnoreCase("timedout")) {

                try {
                    JSONObject json = new JSONObject(response);

                    // A reply with access_token is a successful login. Storage is prepared and
                    // tokens and profile are saved, then the flow continues to the follow-up token
                    // fetch instead of returning this reply.
                    if (json.has("access_token")) {

                        // create the encrypted database first if it is missing
                        if(!context.getDatabasePath("DronaEncrypted.db").exists()) {
                            ActivityHelper.initialize();
                            ActivityHelper.init(context);
                        }else{
                            ActivityHelper.init(context);
                        }

                        // Records that the login went through a third-party provider; apply writes
                        // the preference asynchronously.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("third_party_login_key", true);
                        editor.apply();



                        String accessToken = json.optString("access_token");


                        String refreshToken=json.optString("refresh_token");

                        // optInt gives 0 when expires_in is absent, so the saved expiry is then 0.
                        Long tokenExpiry = (long) json.optInt("expires_in");

                        // GMT timestamp of this save, stored alongside the tokens.
                        String lastRefreshDate= AlarmHelper.getGmtTimestamp(context);
                        Utils.logMessage("i","Token Saved at:",tokenExpiry.toString()+lastRefreshDate);


                        try {




                            UserRegistrationDetailsVO user = new UserRegistrationDetailsVO();
                            JSONObject userJson = json.optJSONObject("user");
                            // uid and channelId stay null when the reply has no user object, and
                            // are saved as null.
                            String channelId = null;
                            if (userJson != null) {
                                user.setUserId(userJson.optString("uid"));
                                user.setName(userJson.optString("user_name"));
                                user.setEmailID(userJson.optString("user_email"));
                                user.setUser_group(userJson.optString("user_group"));
                                user.setDesignation(userJson.optString("user_desig"));
                                user.setUser_profile_image(userJson.optString("user_profile_image"));
                                user.setUser_curr_country(userJson.optString("user_curr_country"));
                                user.setUser_curr_city(userJson.optString("user_curr_city"));
                                user.setUser_about(userJson.optString("user_about"));
                                user.setChannel_id(userJson.optString("channel_id"));
                                uid = userJson.optString("uid");
                                channelId = userJson.optString("channel_id");
                            }


                            // The raw reply, provider id, channel and token values are saved
                            // together for this uid and device.
                            AppDatabase.getInstance().saveUserDetails(uid, AppSession.getInstance().getDeviceId(context), "", response, providerId, "true", channelId,accessToken,refreshToken,tokenExpiry,lastRefreshDate);


                            // Session, preferences and the user VO are marked logged in and
                            // registered only after the database save succeeds.
                            AppSession.getInstance().setUserId(uid);
                            user.setUserId(uid);
                            PreferenceHelper.setLoginFlag(context,true);
                            PreferenceHelper.setRegistered(context,true);
                            AppSession.getInstance().setLoggedIn(true);

                            // Server metadata is merged only when both the reply's app_meta and an
                            // in-memory MetaVO exist.
                            JSONObject appMetaVOJson = json.optJSONObject("app_meta");
                            if (appMetaVOJson!=null && AppSession.getInstance().getMetaVO() != null) {
                                MetaVO metaVO= AppDatabase.getInstance().getMetaVO();
                                // A modify_date that differs from the database copy's timestamp
                                // triggers a full AppVO parse. With a matching date, only
                                // cat_list_type is copied across, and only when it differs from
                                // the session value.
                                if(!appMetaVOJson.optString("modify_date").equalsIgnoreCase(metaVO.getApplicationVO().getTimestamp())) {
                                    AppVO appVO = Utils.parseAppVO(json, context, metaVO);
                                    AppSession.getInstance().getMetaVO().setApplicationVO(appVO);
                                }
                                else if(!appMetaVOJson.optString("cat_list_type").equalsIgnoreCase(AppSession.getInstance().getMetaVO().getApplicationVO().getCatListType())) {
                                    AppVO appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
                                    if(appVO!=null) {
                                        appVO.setCatListType(appMetaVOJson.optString("cat_list_type"));
                                        AppSession.getInstance().getMetaVO().setApplicationVO(appVO);
                                    }
                                }

                            }
                            // The user VO built above replaces the session's user, and the whole
                            // MetaVO is then persisted.
                            AppSession.getInstance().getMetaVO().setUserVO(user);
                            AppDatabase.getInstance().saveMetaVO(AppSession.getInstance().getMetaVO());


                            // The server config is posted only when its URL is non-empty.
                            if (!AppSession.getInstance().getServerConfig().getUrl().equals("")) {
                                ApiClient session = new ApiClient(context);
                                session.postConfig(context,AppSession.getInstance().getServerConfig());
                            }


                            Utils.syncAppData(context);


                        } catch (NumberFormatException e) {

                            // A NumberFormatException while saving ends the task with the uid,
                            // possibly null, as its result, skipping the follow-up fetch.
                            return uid;

                        }


                    } else {

                        // Replies without tokens are returned unchanged when they carry
                        // channel_invites, resp or success, so onPostExecute can interpret them.
                        // Any other shape falls through to the follow-up fetch.
                        if (json.has("channel_invites")) {

                            return response;

                        } else if(json.has("resp")){

                            json.optString("resp");

                            return response;

                        }

                        else if (json.has("success")) {

                            return response;

                        }
                    }
                } catch (Exception e) {
                    // Any other failure is reported with the uid known so far, and the flow still
                    // continues to the follow-up fetch.
                    Utils.reportError(272, "UID: " + uid, AppSession.getInstance().getDeviceId(context), context, e);
                }

                // Reached after a successful save, after a reported failure, or for an
                // unrecognised reply. Its return value replaces response and becomes the task's
                // result.
                response = Utils.fetchAccessToken(uid, AppSession.getInstance().getDeviceId(context),context,false,true);

            }


        }else{
            return "offline";
        }


        return response;
    }





    @Override
    public void onPostExecute(String result) {

        if(loadingView!=null){
            loadingView.setVisibility(View.GONE);
        }
        // Read up front because codes 0, 1, 2 and 10 append it to their message; this needs a
        // MetaVO with an ApplicationVO in the session.
        String supportEmail = AppSession.getInstance().getMetaVO().getApplicationVO().getSupportEmail();

        String resp = "";
        JSONObject json = null;
        // Parsing fails for the markers and for null, leaving json null. Every later use of json
        // either checks for null or sits behind a non-empty resp, which can only come from a
        // parsed object.
        try {
            json = new JSONObject(result);
        } catch (Exception e) {
            Utils.logException(e,"onPostExecute","RegisterViaTask");
        }

        // The offline marker gets a connectivity notice and the unsuccessful-signup broadcast; no
        // resp code is read.
        if (result != null && result.equalsIgnoreCase("offline")) {

            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.no_connectivity), 1,0,false,"");

            Utils.sendLocalBroadcast("action_signup_unsuccessfull",context,null);

        } else {

            // A null result or "activitydestroyed" shows nothing. Results without a resp field,
            // such as "timedout", leave resp empty and match no branch below.
            if (result != null && !result.equalsIgnoreCase("activitydestroyed")) {

                if (json != null && json.has("resp")) {
                    resp = json.optString("resp");
                }

                // Codes 0, 1 and 2 share a server-error message that ends with the app's support
                // email, or with the default support id when that email is empty.
                if (resp.equalsIgnoreCase("0") || resp.equalsIgnoreCase("1") || resp.equalsIgnoreCase("2")) {
                    String message = context.getResources().getString(R.string.msgbox_description_server_error);

                    if (!supportEmail.isEmpty() && !supportEmail.equals("")) {
                        message = message + supportEmail;
                    } else {
                        message = message + context.getResources().getString(R.string.default_support_id);
                    }

                    NotificationHelper.handleNotification(context, context.getResources().getString(R.string.msgbox_title_Info), message, 1,0,false,"");

                }else if(resp.equalsIgnoreCase("3") || resp.equalsIgnoreCase("4")){
                    // The whole reply goes to SelectChannelActivity as the channels extra, along
                    // with the session user's name and email. Without default_channel, codes 3 and
                    // 4 show nothing beyond the broadcast below.
                    if (json.has("default_channel")) {
                        Intent callSelectDialog = new Intent(context, SelectChannelActivity.class);
                        callSelectDialog.putExtra("channels", result);
                        callSelectDialog.putExtra("name", AppSession.getInstance().getMetaVO().getUserVO().getName());
                        callSelectDialog.putExtra("email", AppSession.getInstance().getMetaVO().getUserVO().getEmailID());
                        callSelectDialog.putExtra("type", 9034);

                        Utils.startActivityAndMaybeFinish(context,callSelectDialog,false);



                    }
                }else if (resp.equalsIgnoreCase("5")) {
                    // Code 5 shows the default_channel text itself when it is present and
                    // non-empty; otherwise it shows a generic channel message.
                    if (json.has("default_channel") && !json.optString("default_channel").equalsIgnoreCase("")) {
                        String defaultChannel = json.optString("default_channel");
                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), defaultChannel, 21,0,true,"");
                    } else {
                        String message = context.getResources().getString(R.string.channel_not_available);
                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), message, 1,0,true,"");
                    }

                } else if (resp.equalsIgnoreCase("6")) {
                    NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.invalid_credentials), 1,0,false,"");

                } else if (resp.equalsIgnoreCase("7")){


                    // optString returns an empty string when sub_code is missing, and that case is
                    // handled like the literal "null".
                    String subCode=json.optString("sub_code");

                    if(subCode==null || subCode.equalsIgnoreCase("null") || subCode.isEmpty()){
                        result=context.getResources().getString(R.string.user_account_deactivated);

                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.Deactivated), result, 18,0,false,"");
                    }
                    else if (subCode.equalsIgnoreCase("LD")){


                        // The LD case stores audit_url in global config before notifying, and uses
                        // the application context for the notification.
                        AppConfig.auditUrl=json.optString("audit_url");

                        NotificationHelper.handleNotification(context.getApplicationContext(), context.getResources().getString(R.string.Deactivated), context.getResources().getString(R.string.limited_device_message), 180,0,false,"");


                    }else if(subCode.equalsIgnoreCase("RD")){
                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.Deactivated), context.getResources().getString(R.string.rooted_device_detected), 18,0,false,"");
                    }

                    else{
                        result=context.getResources().getString(R.string.user_account_deactivated);
                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.Deactivated), result, 18,0,false,"");

                    }

                } else if (resp.equalsIgnoreCase("8")) {

                    NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.user_already_registered), 1,0,false,"");

                } else if (resp.equalsIgnoreCase("9")) {

                    NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.invalid_email), 1,0,false,"");


                } else if (resp.equalsIgnoreCase("10")) {

                    String message = context.getResources().getString(R.string.user_account_not_activated);

                    if (!supportEmail.isEmpty() && !supportEmail.equals("")) {
                        message = message + supportEmail;
                    } else {
                        message = message + context.getResources().getString(R.string.default_support_id);
                    }

                    NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), message, 1,0,false,"");

                } else if (!resp.equalsIgnoreCase("")) {
                    // Any other non-empty code signs out of Google, but only when an account is
                    // still signed in, and then reports a failed registration.
                    GoogleSignInAccount mGoogleAccount = GoogleSignIn.getLastSignedInAccount(context);
                    if (mGoogleAccount != null) {
                        signOutOfGoogle();
                    }
                    NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.user_registration_unsuccessfulll), 1,0,false,"");

                }

                // Every non-empty code, including those handled above, also sends the
                // unsuccessful-signup broadcast.
                if (!resp.equals("")) {

                    Utils.sendLocalBroadcast("action_signup_unsuccessfull",context,null);
                }
            }


        }


        // Checked apart from resp. For example {"success":"1"} reports the password as sent, while
        // {"success":"0"} or any other value reports failure.
        if (json != null && json.has("success")) {

            if(json.optString("success").equals("1")){
                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.password_sentl), 1,0,false,"");
            }else {
                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.failed), 1,0,false,"");

            }
        }


    }

    /**
     * Requests a sign-out for the default sign-in options with email. The completion listener is
     * tied to context cast to Activity, so the task must have been built with an Activity context.
     */
    public final void signOutOfGoogle(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(context, gso);
        googleSignInClient.signOut().addOnCompleteListener((Activity) context, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

            }
        });
    }
}
