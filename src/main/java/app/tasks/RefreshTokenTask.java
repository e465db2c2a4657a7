/*
 * Refreshes the stored access token on a background thread and sends the outcome to one of three
 * consumers: a local session wipe, a Cordova callback that receives token JSON, or a user-profile
 * fetch on that callback. doInBackground either answers from the stored token or posts the refresh
 * request, saves any new tokens through AppDatabase, and returns JSON text or one of the marker
 * strings "offline" and "timedout". onPostExecute parses that string and lowers the shared
 * in-progress flag. It then picks a branch by whether the result carries "resp" or "access_token",
 * or is a marker. The booleans set by the two constructors decide which consumer each branch
 * serves.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.ijp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;

public class RefreshTokenTask extends AsyncTask<Void, Void, String> {


    /**
     * Client that builds the request body; the first constructor creates one when given null, so
     * it is set once construction ends.
     */
    public ApiClient session;
    public Context context;
    /**
     * When clearOnDone is set, the access_token, offline, timedout, final-else and catch branches
     * of onPostExecute wipe the session instead of answering the callback. notifyCallback asks for
     * a user-profile fetch on the callback instead of a direct reply.
     */
    public boolean clearOnDone, notifyCallback;
    /**
     * respondToCaller makes onPostExecute hand a JSON string to callback.success. In the resp
     * branch it and notifyCallback can both act; the other branches prefer respondToCaller.
     */
    public boolean respondToCaller;
    /**
     * Stays null for tasks built by the first constructor, so every callback branch is skipped for
     * them.
     */
    public CallbackContext callback=null;


    /**
     * Used for refreshes that end in a session wipe; notifyCallback and callback keep their
     * defaults of false and null.
     */
    public RefreshTokenTask(ApiClient session, Context context, boolean clearOnDone) {

        if (session == null) {
            this.session = new ApiClient(context);
        } else {
            this.session = session;
        }

        this.context = context;
        this.clearOnDone = clearOnDone;
        this.respondToCaller = false;
        // Both constructors raise the shared isRefreshTokenInProgress flag. Only onPostExecute lowers it,
        // on its normal path and in its catch block, so a task that is built but never executed
        // leaves it raised.
        AppConfig.isRefreshTokenInProgress=true;
    }


    /**
     * Used by callers awaiting a result; clearOnDone is forced off, so outcomes reach the callback
     * instead of wiping the session.
     */
    public RefreshTokenTask(Context context, CallbackContext callback, boolean respondToOkhttpWrapper, boolean notifyCallback) {
        this.context = context;
        this.session = new ApiClient(this.context);
        this.clearOnDone = false;
        this.respondToCaller = respondToOkhttpWrapper;
        this.callback=callback;
        this.notifyCallback=notifyCallback;
        AppConfig.isRefreshTokenInProgress=true;
    }


    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    public String doInBackground(Void... params) {
        Utils.logMessage("e","Refresh Token:","Do In Background");

        // The device id keys both the stored tokens and the refresh request.
        String device_id = AppSession.getInstance().getDeviceId(this.context);


        // a caller waiting on the result gets the stored token when the data usage status is 1
        if ((notifyCallback||respondToCaller) && callback!=null) {

            if(Utils.getTokenValidity(context)==1){
                try {
                    return buildRefreshJson(device_id);

                } catch (JSONException e) {

                    // When the stored-token JSON cannot be built, the method falls through to a
                    // network refresh instead of returning.
                    Utils.logException(e, "doInBackground", "HitRefreshTokenTask");

                }
            }
        }



        // NO_WRAP keeps the Base64 text on a single line, because the default flags append a line
        // break that a header value cannot hold.
        String client_secret = "Basic " + Base64.encodeToString(
                ("YOUR_CLIENT_ID" + ":" + "YOUR_CLIENT_SECRET").getBytes(), Base64.NO_WRAP);



        // Stays null, and is returned as null, when the request throws before assigning it.
        String response = null;
        final int requestType = 9065;

        // Without permission no request is sent, and the "offline" marker becomes the result.
        if (Utils.isSeamlessDataAllowed(context)) {
            try {

                // Besides a JSON body, this can yield the plain strings "offline" or "timedout".
                // They pass through untouched for onPostExecute to handle.
                response = Utils.requestRefreshToken(session.getRequestBody(context).toString(),
                        "https://api.appservice.example/interface/v3/refreshtoken.aspx",
                        requestType,
                        context,
                        device_id,
                        client_secret);

                if(response!=null) {

                    if(!response.equals("offline") && !response.equals("timedout")){

                        JSONObject json = new JSONObject(response);

                        // A JSON reply without access_token, such as one carrying only resp, is
                        // returned exactly as received.
                        if(json.has("access_token")) {
                            String accessToken = json.optString("access_token");

                            String refreshToken = json.optString("refresh_token");

                            // optInt yields 0 when expires_in is missing or not numeric, and that
                            // 0 is stored.
                            long tokenExpiry = json.optInt("expires_in");

                            // The refresh time is formatted in GMT with the app's standard
                            // pattern, so it does not depend on the device time zone.
                            DateFormat dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.standard_date_format));
                            dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
                            String lastRefreshDate = dateFormat.format(new Date());

                            // Tokens are saved whatever the flags are, so later stored-token reads
                            // see the new pair.
                            AppDatabase.getInstance().saveTokens(device_id,accessToken,refreshToken,tokenExpiry,lastRefreshDate);

                            if (respondToCaller) {
                                // The caller's reply is rebuilt from the parsed values. This drops
                                // the refresh token and adds the device id under key; otherwise
                                // the raw server text is returned.
                                response = buildTokenJson(device_id, accessToken,tokenExpiry,lastRefreshDate);
                            }
                        }

                    }
                }


            } catch (Exception e) {
                // Any failure, including unparseable JSON, is reported, and the method returns
                // whatever response already held. onPostExecute may therefore receive non-JSON
                // text and end in its catch block.
                Utils.reportError(9077, "Error in Hit App Meta SplashScreen: GetAppMeta.aspx  " + e.toString(), AppSession.getInstance().getDeviceId(context), context, e);
            }
        }else{
            response="offline";
        }


        return response;
    }


    /**
     * Produces {"access_token":…,"expires_in":…,"last_refresh_date":…,"key":{"device_id":…}}, the
     * shape callers receive for both fresh and stored tokens.
     */
    public final String buildTokenJson(String deviceId, String accessToken, long tokenExpiry, String lastRefreshDate) throws JSONException {
        JSONObject respJson = new JSONObject();
        respJson.put("access_token", accessToken);

        respJson.put("expires_in",tokenExpiry);

        respJson.put("last_refresh_date",lastRefreshDate);

        JSONObject keysJson = new JSONObject();
        keysJson.put("device_id", deviceId);

        respJson.put("key", keysJson);

        return respJson.toString();
    }

    /**
     * Reads the three stored values for the device and passes them to buildTokenJson, so a cached
     * answer has the same shape as a fresh one.
     */
    public final String buildRefreshJson(String deviceId) throws JSONException{
        String previousAccessToken = AppDatabase.getInstance().getAccessToken(deviceId);
        long previousExpiresIn = AppDatabase.getInstance().getTokenExpiry(deviceId);
        String previousLastRefreshDate=AppDatabase.getInstance().getLastRefreshDate(deviceId);
        return buildTokenJson(deviceId,previousAccessToken,previousExpiresIn,previousLastRefreshDate);
    }


    /**
     * Wraps a status code as JSON; for example "1001" becomes {"resp":"1001"}. Returns null only
     * if building the object throws.
     */
    public final String buildRespJson(String resp){
        try {

            JSONObject respJson = new JSONObject();
            respJson.put("resp", resp);
            return respJson.toString();
        } catch (Exception e) {

            Utils.logException(e, "doInBackground", "HitRefreshTokenTask");

        }


        return null;
    }


    @Override
    public void onPostExecute(String result) {

        try {

            // The broadcast and the flag reset run before any branching, so every later branch
            // runs with the flag already lowered.
            Utils.sendLocalBroadcast("actionRefreshTokenApiCalled",context,null);
            AppConfig.isRefreshTokenInProgress=false;

            // Results that contain a token are masked in the log instead of printed.
            Utils.logMessage("e","Refresh Token:","On Post Result:"+(result!=null && result.contains("access_token") ? "[token response]" : result));

            // The two markers map to an empty object, so neither the resp test nor the
            // access_token test matches, and they reach their own string branches. Other non-JSON
            // text throws here and lands in catch.
            JSONObject json = (result!=null && (result.equals("offline") || result.equals("timedout"))) ? new JSONObject() : new JSONObject(result);
            // A resp reply is first forwarded to whichever callback modes are enabled, possibly
            // both, before its code is examined.
            if(json.has("resp")) {
                String resp = json.optString("resp");
                Utils.logMessage("e", "Refresh Token Value", resp);

                if(notifyCallback && callback!=null){
                    Utils.getUserProfile(context,callback);
                }

                if(respondToCaller && callback!=null){
                    replyWith(result);
                }

                // Codes 0 and 1 lead to a wipe only for clearOnDone tasks; callback tasks were
                // already answered above.
                if (resp.equalsIgnoreCase("0")) {


                    if (clearOnDone) {
                        clearLocalSession();

                        Utils.sendLocalBroadcast("action_refreshing_access_token_done",context,null);
                    }

                } else if (resp.equalsIgnoreCase("1")) {


                    if (clearOnDone) {
                        clearLocalSession();

                        Utils.sendLocalBroadcast("action_refreshing_access_token_done",context,null);
                    }



                } else if (resp.equalsIgnoreCase("100") || resp.equalsIgnoreCase("200")||resp.equalsIgnoreCase("3")) {

                    // Codes 100, 200 and 3 log the user out regardless of the flags, after marking
                    // the global session inactive and the stored session invalid.
                    AppConfig.sessionActive=false;

                    AppSession session=AppSession.getInstance();
                    session.setSessionInvalid(true);



                    Utils.logOutUser(context,true);


                }




            }
            else if(json.has("access_token")){

                // clearOnDone takes priority, so a fresh token from a wipe task is saved but never
                // delivered.
                if(clearOnDone){

                    clearLocalSession();

                    Utils.sendLocalBroadcast("action_refreshing_access_token_done",context,null);

                } else {
                    if(respondToCaller) {
                        if(callback!=null) {
                            replyWith(result);
                        }
                    }else if(notifyCallback){
                        if(callback!=null) {
                            Utils.getUserProfile(context, callback);
                        }
                    }
                }

            }

            else if(result!=null && result.equals("offline")){



                if(clearOnDone){

                    clearLocalSession();

                    Utils.sendLocalBroadcast("action_refreshing_access_token_done",context,null);

                }else{

                    if(respondToCaller && callback!=null){

                        // Callers tell outcomes apart by code: "1000" here and for other failures,
                        // "1001" for the timedout marker.
                        replyWith(buildRespJson("1000"));


                    }else if(notifyCallback){
                        if(callback!=null) {
                            Utils.getUserProfile(context, callback);
                        }
                    }



                }



            }else if(result!=null && result.equals("timedout")){

                if(clearOnDone){

                    clearLocalSession();

                    Utils.sendLocalBroadcast("action_refreshing_access_token_done",context,null);

                } else{
                    if(respondToCaller && callback!=null){

                        replyWith(buildRespJson("1001"));


                    }else if(notifyCallback){
                        if(callback!=null) {
                            Utils.getUserProfile(context, callback);
                        }
                    }
                }



            }else if(result!=null && !result.equalsIgnoreCase("null")){

                if(respondToCaller && callback!=null){
                    replyWith(buildRespJson("1000"));
                }else if(notifyCallback){
                    if(callback!=null) {
                        Utils.getUserProfile(context, callback);
                    }
                }
            }
            else {

                if(clearOnDone){

                    clearLocalSession();

                    Utils.sendLocalBroadcast("action_refreshing_access_token_done",context,null);

                }else{

                    if(respondToCaller && callback!=null){

                        replyWith(buildRespJson("1000"));


                    }else if(notifyCallback){
                        if(callback!=null) {
                            Utils.getUserProfile(context, callback);
                        }
                    }



                }



            }

            }catch(Exception e){

                // The flag is lowered here too, so a parsing failure cannot leave it raised. The
                // API-called broadcast is sent again, so its listeners may see it twice for one
                // task.
                Utils.sendLocalBroadcast("actionRefreshTokenApiCalled",context,null);
                AppConfig.isRefreshTokenInProgress=false;

                if(clearOnDone){
                    Utils.logException(e,"RefreshTokenOnPost","JsonServices");

                    clearLocalSession();

                    Utils.sendLocalBroadcast("action_refreshing_access_token_done",context,null);

                }else{

                    if(respondToCaller && callback!=null){

                        replyWith(buildRespJson("1000"));


                    }else if(notifyCallback){
                        if(callback!=null) {
                            Utils.getUserProfile(context, callback);
                        }
                    }



                }




            }





    }

    /**
     * Every call site checks callback for null before calling this.
     */
    public final void replyWith(String msg){

        callback.success(msg);
    }

    /**
     * Marks the global session inactive, then clears the stored tokens before logging out, using a
     * new ApiClient rather than the session field.
     */
    public final void clearLocalSession(){
        AppConfig.sessionActive=false;

        ApiClient session = new ApiClient(context);

        session.clearTokens(context);

        session.logout(context,false);
    }
}
