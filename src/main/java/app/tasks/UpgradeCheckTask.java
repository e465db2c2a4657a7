/*
 * Checks the server for a newer app version and enforces lock and offline limits. Online, an
 * "upgrade_type" reply is stored in the session and, when newer than the installed version, saved
 * and shown as notification type 286 (FORCE) or 284 (OPTIONAL). A "resp" reply may clear those
 * notifications, lock the app or refresh the token. Offline, the upgrade info is restored from a
 * stored 286 notification, else a 284 one, and the app is blocked when that version is newer.
 * onPostExecute uses row "1" of access_interval_check_table as an offline clock.
 */
package app.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.NotificationsVO;
import com.cysaro.dronalite.vo.UpgradeVo;
import com.cysaro.ijp.R;

import org.json.JSONObject;

import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppLockHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;

public class UpgradeCheckTask extends AsyncTask<Void, Void, String> {
    public Context context;
    public ApiClient apiClient;
    /**
     * versionCode and versionName only go into the request; the newer-version checks compare
     * against the version_name string resource instead.
     */
    public int versionCode;
    public String versionName;
    public UpgradeCheckTask(Context context, int versionCode, String versionName) {
        this.context = context;
        apiClient = new ApiClient(this.context);
        this.versionCode = versionCode;
        this.versionName = versionName;
    }
    @Override
    public void onPreExecute() {
    }
    @SuppressLint("StringFormatInvalid")
    @Override
    public String doInBackground(Void... params) {
        String appName = context.getResources().getString(R.string.app_name);
        String response = null;
        if (Utils.isNetworkAvailable(context)){
            try {
                ActivityHelper.init(context);
                JSONObject jsonReq = Utils.buildUpdateCheckRequest(context, versionCode, versionName);
                response = apiClient.postRequest(jsonReq.toString(), "CheckForUpdate.aspx", 9065);
                Utils.logMessage("e", "Check for update:", response);

                // null, "offline" and "timedout" skip parsing. An exception below, including
                // malformed JSON, sets response to "offline" in the catch, so onPostExecute
                // applies the offline limit.
                if (response != null && !response.equals("offline") && !response.equals("timedout")) {
                    JSONObject respObj = new JSONObject(response);
                    // Stored lock info is cleared for every parsed reply; only a resp "3" with
                    // sub_code "AL" sets it again below.
                    AppLockHelper.clearLockInfo();
                    if (respObj.has("upgrade_type")) {
                        UpgradeVo upv = new UpgradeVo();
                        upv.setUpgrade_type(respObj.optString("upgrade_type"));
                        upv.setUpgrade_version(respObj.optString("latest_version"));
                        upv.setUpgrade_link(respObj.optString("download_link"));
                        String msg = respObj.optString("release_notes");
                        String latestVersion = respObj.optString("latest_version");
                        // optString returns "" for a missing key, so absent or empty release_notes
                        // fall back to the default message, formatted with the app name and
                        // latest_version.
                        if(msg.equals("")) msg = String.format(context.getResources().getString(R.string.app_upgrade_default_message),appName,latestVersion);
                        upv.setUpgrade_message(msg);
                        // The deadline is always empty on this path, so the fifth stored field is
                        // empty.
                        upv.setUpgrade_deadline("");
                        // upgrade fields are stored as one "%91~"-separated notification description
                        String desc_string = upv.getUpgrade_type() + "%91~" + upv.getUpgrade_version() + "%91~" + upv.getUpgrade_link() + "%91~" + upv.getUpgrade_message() + "%91~" + upv.getUpgrade_deadline();
                        // The session receives the upgrade info for every upgrade_type reply, even
                        // when the version is not newer or the type is neither FORCE nor OPTIONAL.
                        AppSession.getInstance().setUpgradeInfo(upv);

                        if (upv.getUpgrade_type().equalsIgnoreCase("FORCE") || upv.getUpgrade_type().equalsIgnoreCase("OPTIONAL")) {
                            String current_version = context.getResources().getString(R.string.version_name);
                            // A notification follows only when Utils.isNewerVersion rates the
                            // server's latest_version above the installed version_name resource.
                            if (Utils.isNewerVersion(upv.getUpgrade_version(), current_version)) {
                                try {
                                    if (upv.getUpgrade_type().equalsIgnoreCase("FORCE")) {
                                        // FORCE saves and shows a 286 notification and marks a
                                        // forced upgrade as pending. OPTIONAL does the same with
                                        // 284 but sets no pending flag.
                                        Utils.saveNotification(desc_string, 286, context.getResources().getString(R.string.upgrademessage), true, 286);
                                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.upgrademessage), upv.getUpgrade_message(), 286, 0, true, "");
                                        AppSession.getInstance().setForceUpgradePending(true);
                                    } else if (upv.getUpgrade_type().equalsIgnoreCase("OPTIONAL")) {
                                        Utils.saveNotification(desc_string, 284, context.getResources().getString(R.string.upgrademessage), true, 284);
                                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.upgrademessage), upv.getUpgrade_message(), 284, 0, true, "");
                                    }
                                } catch (Exception e) {
                                    Utils.logException(e, "doInBackground", UpgradeCheckTask.class.getSimpleName());
                                }
                            }
                        }
                    }else if (respObj.has("resp")){
                        String resp_code = respObj.optString("resp");
                        // Code "4" deletes both stored upgrade notifications, so later offline
                        // runs have nothing to restore.
                        if (resp_code.equalsIgnoreCase("4")) {
                            AppDatabase.getInstance().deleteNotificationsByType("286");
                            AppDatabase.getInstance().deleteNotificationsByType("284");
                        }
                        // Code "3" with sub_code "AL" stores the lock message, links and button
                        // text and shows the lock screen. Any other sub_code refreshes the token
                        // through a new ApiClient.
                        if (resp_code.equalsIgnoreCase("3")) {
                            if (respObj.optString("sub_code").equals("AL")) {
                                AppLockHelper.setLockInfo(respObj.optString("lock_msg"),respObj.optString("info_url"),respObj.optString("img_url"),respObj.optString("action_button_text"));

                                AppLockHelper.showLockScreen(context);
                            }else{
                                Utils.logMessage("e", "Token Expired", "Hitting Refresh Task:jsonService");
                                new ApiClient(context).refreshToken(context,false,null);
                            }
                        }
                    }

                } else {
                    if (response != null && response.equals("offline")){
                        response = "offline";
                    }else if (response != null && response.equals("timedout")){
                        response = "timedout";
                    }
                }
            } catch (Exception e) {
                Utils.logException(e, "doInBackground", UpgradeCheckTask.class.getSimpleName());
                response = "offline";
            }
        }else{
            // A stored 286 notification is checked first and wins over 284; only the first entry
            // of the list is used.
            if (AppDatabase.getInstance().getNotificationsByType("286").size() > 0) {
                NotificationsVO arrUpgradeInfo = AppDatabase.getInstance().getNotificationsByType("286").get(0);
                try {
                    // The fields are read back by position. A description with fewer than five
                    // parts throws into the catch after the earlier setters have run, and the
                    // later fields keep their previous session values.
                    String[] strArray = arrUpgradeInfo.getDesc().split("%91~");
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_type(strArray[0]);
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_version(strArray[1]);
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_link(strArray[2]);
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_message(strArray[3]);
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_deadline(strArray[4]);
                } catch (Exception e) {
                    Utils.logException(e, "doInBackground", UpgradeCheckTask.class.getSimpleName());
                }
                String latestVersion = AppSession.getInstance().getUpgradeInfo().getUpgrade_version();
                String currentVersion = context.getResources().getString(R.string.version_name);

                // A stored version of "" or "NA" never blocks. The 286 path also broadcasts
                // finish_all_activities_close_app, while the 284 path blocks and notifies without
                // that broadcast.
                if (!latestVersion.equals("") && !latestVersion.equalsIgnoreCase("NA") && Utils.isNewerVersion(latestVersion, currentVersion)) {
                        AppSession.getInstance().setAppBlocked(true);
                    NotificationHelper.handleNotification(context, context.getResources().getString(R.string.upgrademessage), AppSession.getInstance().getUpgradeInfo().getUpgrade_message(), 286, 0, true, "");
                    Utils.sendLocalBroadcast("finish_all_activities_close_app",context,null);
                }
            } else if (AppDatabase.getInstance().getNotificationsByType("284").size() > 0) {

                NotificationsVO arrUpgradeInfo = AppDatabase.getInstance().getNotificationsByType("284").get(0);
                try {

                    String[] strArray = arrUpgradeInfo.getDesc().split("%91~");
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_type(strArray[0]);
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_version(strArray[1]);
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_link(strArray[2]);
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_message(strArray[3]);
                    AppSession.getInstance().getUpgradeInfo().setUpgrade_deadline(strArray[4]);
                } catch (Exception e) {
                    Utils.logException(e, "doInBackground", UpgradeCheckTask.class.getSimpleName());
                }
                String latestVersion = AppSession.getInstance().getUpgradeInfo().getUpgrade_version();
                String currentVersion = context.getResources().getString(R.string.version_name);

                if (!latestVersion.equals("") && !latestVersion.equalsIgnoreCase("NA") && Utils.isNewerVersion(latestVersion, currentVersion)) {
                        AppSession.getInstance().setAppBlocked(true);
                    NotificationHelper.handleNotification(context, context.getResources().getString(R.string.upgrademessage), AppSession.getInstance().getUpgradeInfo().getUpgrade_message(), 284, 0, true, "");
                }
            }
            // Every offline run returns "offline", whether or not a notification was found, so
            // onPostExecute always runs the offline-limit check.
            response = "offline";
        }
        return response;
    }
    @Override
    public void onPostExecute(String result) {
        try{
            if (result!=null){
                if(result.equals("offline")){
                    // Creates row "1" through insertAccessInterval when it is absent, so the read
                    // below always has a row.
                    if(!AppDatabase.getInstance().existsInTable("1", "access_interval_check_table", "_id"))AppDatabase.getInstance().insertAccessInterval(context,1);
                    // The limit is 1000*60*60*24*7 = 604,800,000 ms, seven days, which fits in an
                    // int, so the product does not overflow.
                    long msCount = Utils.getElapsedSince(context, AppDatabase.getInstance().getAccessInterval(1), 1000 * 60 * 60 * 24 * 7);
                    if (msCount > (1000 * 60 * 60 * 24 * 7)) {
                        // Past seven days, every offline result sends the close-all broadcast. The
                        // notice and the blocked flag are set only the first time, guarded by
                        // isAppBlocked.
                        Utils.sendLocalBroadcast("finish_all_activities_close_app",context,null);
                        if (!AppSession.getInstance().isAppBlocked()){
                            Log.e("isFromCheckForUpdate", "isFromCheckForUpdate");
                            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.offlinelimitexpired), 20, 0, false, "");
                            AppSession.getInstance().setAppBlocked(true);
                        }
                    }
                    // The lock screen appears for any offline result whenever the database records
                    // a lock, regardless of elapsed time.
                    if (AppDatabase.getInstance().isAppLocked()){
                        AppLockHelper.showLockScreen(context);
                    }
                }else if(result.equals("timedout")){
                    // a timeout leaves the stored access check untouched
                }else{
                    // Any other non-null result deletes row "1", so the next offline run creates
                    // it again through insertAccessInterval.
                    AppDatabase.getInstance().deleteRecord("1", "access_interval_check_table", "_id");
                }
            }
        }catch (Exception e){
            Utils.logException(e,"onPostExecute",UpgradeCheckTask.class.getSimpleName());
        }
    }
}
