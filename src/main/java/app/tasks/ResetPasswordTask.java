/*
 * Submits a password change from ResetPasswordActivity and reports the outcome. The constructor
 * builds an ApiClient from the given context. doInBackground returns "offline" when seamless data
 * is not allowed, and otherwise posts activity.buildChangePasswordJson() to UserAccount.aspx.
 * onPostExecute hides the progress view and parses the reply. Offline and timeout sentinels show
 * system notifications. A resp of "0" shows a server error with the support email, and "9" flags
 * the current-password field. A separate success check confirms the change and finishes the
 * activity on "1", and otherwise reports failure.
 */
package app.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ResetPasswordActivity;
import com.cysaro.ijp.R;

import org.json.JSONObject;

import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.NotificationHelper;

public class ResetPasswordTask extends AsyncTask<Void, Void, String> {

	public ResetPasswordActivity activity;
	public String response;
	public ApiClient client;
	public Context context;

	public ResetPasswordTask(ResetPasswordActivity activity, Context context) {

		this.activity = activity;
		this.context = context;

		this.client = new ApiClient(this.context);

	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		activity.progressGif.setVisibility(View.VISIBLE);
	}

	@Override
	public String doInBackground(Void... params) {
		String param;

		try {
			if (!Utils.isSeamlessDataAllowed(context)) {
				return "offline";
			}
			// The change-password JSON is built on the background thread from the activity's
			// current state.
			param = activity.buildChangePasswordJson();
			response = this.client.postRequest(param, "UserAccount.aspx",
					9089);
		} catch (Exception exceprion) {
			// On an exception the field response keeps whatever it held, null on a first run, and
			// that is returned.
			exceprion.printStackTrace();
		}

		return response;
	}

	@Override
	public void onPostExecute(String response) {
		super.onPostExecute(response);
		String resp = "";
		Utils.logMessage("e", "Reset response", response);
		activity.progressGif.setVisibility(View.GONE);

		
		JSONObject respObject;
		try {
			// Sentinels such as "offline" and a null reply fail to parse, leaving respObject null,
			// so the success block at the end is skipped for them.
			respObject = new JSONObject(response);
		} catch (Exception e) {
			e.printStackTrace();
			respObject = null;
		}

		if (response != null
				&& response.equalsIgnoreCase("offline")) {
			NotificationHelper.handleNotification(context, activity.getResources().getString(
					R.string.systemmessage), activity.getResources()
					.getString(R.string.no_connectivity), 1, 0, false, "");

		} else if (response != null && response
				.equalsIgnoreCase("timedout")) {
			NotificationHelper.handleNotification(context, activity.getResources().getString(
					R.string.systemmessage), activity.getResources().getString(
					R.string.connection_timeout_exception),
					11, 0, false, "");

		} else if (response != null
				&& !response
						.equalsIgnoreCase("activitydestroyed")) {
			if(respObject != null && respObject.has("resp"))
			{
				resp = respObject.optString("resp");
			}
			Utils.logMessage("e", "Server Response: ", resp);
			
			// resp stays empty when the reply has no resp key, and then neither case below fires.
			if (resp.equalsIgnoreCase("0")) {

				activity.appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
				String supportId = activity.appVO.getSupportEmail();

				String serverErrorMessage = activity.getResources().getString(
						R.string.msgbox_description_server_error);
				// With no support email configured, the default support id is appended to the
				// server error text instead.
				if (supportId.isEmpty() || supportId.equals("")) {
					serverErrorMessage += activity.getResources().getString(
							R.string.default_support_id);
				} else {
					serverErrorMessage += supportId;
				}

				NotificationHelper.handleNotification(
						context,
						activity.getResources().getString(
								R.string.msgbox_title_server_error),
						serverErrorMessage, 1, 0, false, "");

			} else if (resp.equalsIgnoreCase("9")) {
				activity.showErrorDialog(activity.getCurrentPasswordField(), activity
						.getResources().getString(
								R.string.old_password_cannot_be_different));

			}
		}
		
		
		
		 // This check is independent of the chain above, so a reply carrying both resp and success
		 // keys triggers both messages. The activity finishes only when success is "1".
		 if (respObject != null && respObject.has("success")){
		 	if (respObject.optString("success").equals("1")) {

				NotificationHelper.handleNotification(context, activity.getResources().getString(
						R.string.systemmessage), activity.getResources()
						.getString(R.string.password_changed), 1, 0, false, "");
				activity.finish();

			} else {
				NotificationHelper.handleNotification(context, activity.getResources().getString(
						R.string.systemmessage), activity.getResources()
						.getString(R.string.failed), 1, 0, false, "");
			}
		}
	}

}
