/*
 * Uploads user content to the server's "UGC.aspx" endpoint on port 9091 and reports the outcome to
 * the user. onPreExecute shows a blocking progress spinner on the activity. doInBackground posts
 * the stored JSON through ApiClient, or returns "offline" when data use is not allowed.
 * onPostExecute closes the spinner, turns the reply or its error string into a system
 * notification, and records the upload as "sent" or "sent_but_failed" in AppDatabase.
 */
package app.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask extends AsyncTask<String, String, String> {

    /**
     * Supplies the JSON request body and receives the server's cid on success; the same object is
     * passed to updateUploadStatus.
     */
    public UploadedVO uploadInfo;
    public ApiClient connector;
    public Activity activity;
    public Dialog progressDialog;

    /**
     * The context is cast to Activity, so passing any other Context throws ClassCastException
     * here.
     */
    public UploadTask(Context _context, UploadedVO uploadedVO) {
        activity = (Activity) _context;
        connector = new ApiClient(_context);
        progressDialog = new Dialog(_context);
        uploadInfo = uploadedVO;
    }

    @Override
    public void onPreExecute() {
        progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                0xFF000000);
        // requestWindowFeature has to come before setContentView, which is why the title is
        // removed before the spinner is attached.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without cancel, the dialog stays up until onPostExecute dismisses it, so the user cannot
        // leave it while the upload runs.
        progressDialog.setCancelable(false);

        ProgressBar progressBar = new ProgressBar(activity);

        progressDialog.setContentView(progressBar);
        progressDialog.show();
    }

    /**
     * The execute arguments are ignored; the request body comes only from uploadInfo.
     */
    @Override
    public String doInBackground(String... values) {
        // Rebuilds the connector if the field was cleared after construction.
        if (connector == null) {
            connector = new ApiClient(activity);
        }

        String result = null;

        if (Utils.isSeamlessDataAllowed(activity)) {
            try {
                JSONObject jsonObject = new JSONObject(uploadInfo.getJsonObject());
                result = connector.postRequest(jsonObject, "UGC.aspx", 9091);
            } catch (Exception e) {
                // A failed post or unreadable stored JSON leaves result null, which onPostExecute
                // reports as no connectivity.
                Utils.logException(e, "", "");
            }
        } else {
            // The network is never contacted here; onPostExecute reads "offline" as a sentinel in
            // its JSON error branch.
            result = "offline";
        }

        return result;
    }

    @Override
    public void onPostExecute(String result) {

        // Dismissed first, so every branch below, including the error ones, closes the spinner.
        progressDialog.dismiss();

        boolean uploadsent = false;

        if (result != null) {

            String res;
            JSONObject jsonString;
            try {
                jsonString = new JSONObject(result);

                // A "cid" in the reply is the only case counted as success and the only path to
                // the "sent" status.
                if (jsonString.has("cid")) {
                    uploadInfo.setContentcid(jsonString.getString("cid"));

                    uploadsent = true;
                    NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.file_sent_succesfully), 11, 0, false, "");
                } else {
                    // A JSON reply with neither "cid" nor "resp" shows no notification but is
                    // still recorded as sent_but_failed.
                    if (jsonString.has("resp")) {
                        res = jsonString.optString("resp");

                        if (res.equalsIgnoreCase("0")) {
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.server_exception), 11, 0, false, "");
                        } else if (res.equalsIgnoreCase("2")) {
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.no_right_ugc), 11, 0, false, "");
                        } else if (res.equalsIgnoreCase("3")) {
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.ugc_title_exists), 11, 0, false, "");
                        } else if (res.equalsIgnoreCase("4")) {
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.file_extension_unsupported), 11, 0, false, "");
                        } else if (res.equalsIgnoreCase("5")) {
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.contenttype_unsupported), 11, 0, false, "");
                        } else if (res.equalsIgnoreCase("6")) {
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.conversion_failed), 11, 0, false, "");
                        } else if (res.equalsIgnoreCase("7")) {
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.ugc_upload_failed), 11, 0, false, "");
                        } else if (res.equalsIgnoreCase("9")) {
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.ugc_push_licence_expired), 11, 0, false, "");
                        } else {
                            // Unlisted codes append the raw code to the message, for example resp
                            // "8" shows the unknown_error text followed by "8".
                            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.unknown_error) + res, 11, 0, false, "");
                        }
                    }
                }
            } catch (JSONException e) {
                // Non-JSON replies land here, and known sentinel strings such as "timedout" or the
                // "offline" from doInBackground are matched in any case.
                if (result.equalsIgnoreCase("timedout")) {
                    NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.connection_timeout_exception), 11, 0, false, "");
                } else if (result.equalsIgnoreCase("wrongsettings")) {
                    // Only the wrong-settings case uses its own title and id 16 instead of the
                    // system message title and id 11.
                    NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.server_connection_error), activity.getResources().getString(R.string.wrongproxysettings), 16, 0, false, "");
                } else if (result.equalsIgnoreCase("offline")) {
                    NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.no_connectivity), 11, 0, false, "");
                } else if (result.equalsIgnoreCase("filedeleted")) {
                    NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.content_deleted_by_user), 11, 0, false, "");
                } else {
                    NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.server_exception), 11, 0, false, "");
                }

                Utils.logException(e, "", "");
            }
        } else {
            NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.no_connectivity), 11, 0, false, "");
        }

        // Every outcome except a returned cid, including null, offline and error codes, is stored
        // as sent_but_failed.
        if (uploadsent) {
            AppDatabase.getInstance().updateUploadStatus(uploadInfo, "sent");
        } else {
            AppDatabase.getInstance().updateUploadStatus(uploadInfo, "sent_but_failed");
        }
    }
}
