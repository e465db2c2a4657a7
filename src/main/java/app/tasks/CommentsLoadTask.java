/*
 * Sends one community request for the dialog's channel and applies the JSON reply to
 * CommentsDialogThemeActivity. The request can load comments, load likes, add a comment or set a
 * like status. doInBackground builds {"type": params[1], "data": {channel_id, uid, cid, optional
 * payload}} and posts it, or returns "offline" when seamless data is not allowed. onPostExecute
 * checks which key the reply carries. A comment list is appended to activity.comments, a likes
 * list goes to populateLikes, and a success reply hides the first-comment hint. The progress bar
 * is set in onPreExecute and always hidden in onPostExecute. All results go into the activity's
 * public fields.
 */
package app.tasks;

import android.os.AsyncTask;
import android.view.View;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CommentsDialogThemeActivity;
import com.cysaro.dronalite.vo.LikesCommentsVO;
import com.cysaro.ijp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppDatabase;
import app.notification.AppSession;

public class CommentsLoadTask extends AsyncTask<String, String, String> {

	public CommentsDialogThemeActivity activity;
	/**
	 * Defaults to false. onPreExecute makes the progress bar visible only while this flag is
	 * false.
	 */
	public boolean showProgress = false;

	public CommentsLoadTask(CommentsDialogThemeActivity activty) {
		super();
		this.activity = activty;
	}

	public CommentsLoadTask(CommentsDialogThemeActivity activty,
			boolean showProgress) {
		super();
		this.activity = activty;
		this.showProgress = showProgress;

	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if (!this.showProgress)
			activity.progressBar.setVisibility(View.VISIBLE);

	}

	// params[0] -- comment cid, params[1]type
	@Override
	public String doInBackground(String... params) {

		JSONObject jsonObject = null;
		String request = null;
		String response = null;

		try {

			jsonObject = new JSONObject();
			JSONObject dataJSON = new JSONObject();

			// params must hold at least the cid and the type. Fewer throws an index exception,
			// which the JSONException catch below does not handle.
			jsonObject.put("type", params[1]);
			dataJSON.put("channel_id",
					activity.channelId);

			dataJSON.put(
					"uid",
					AppDatabase.getInstance().getUserId(
							AppSession.getInstance().getDeviceId(
									activity.getApplicationContext())));

			dataJSON.put("cid", params[0]);

			// A third param is the payload. For "addComment" (any case) it is the comment text,
			// and for every other type it is sent as like_status. With only two params no payload
			// key is written.
			if (params.length == 3) {
				if (params[1].equalsIgnoreCase("addComment")) {
					dataJSON.put("user_comment", params[2]);
				} else {
					dataJSON.put("like_status", params[2]);
				}
			}
			jsonObject.put("data", dataJSON);
			request = jsonObject.toString();

			Utils.logMessage("d", "comments request", "" + jsonObject.toString());

		} catch (JSONException e) {
			Utils.logException(e, "", "");
		}

		// request stays null only when building the JSON failed, and then null is returned.
		if (request != null) {
			try {
				if (Utils.isSeamlessDataAllowed(activity)) {
					response = activity.apiClient
							.postRequest(request,
									"Community.aspx",
									276);
					// A null reply from postRequest is not returned here and reaches the final
					// return as null.
					if (response != null) {
						Utils.logMessage("d", "response:", "" + response);
						return response;
					}
				} else {
					// "offline" is the sentinel that onPostExecute checks for to skip all dialog
					// updates.
					response = "offline";
					return response;
				}
			} catch (Exception e) {
				// If postRequest throws, response is still null, so the caller gets null after
				// this report.
				Utils.reportError(9079, "Error in "
						+ "GetLikesandCommentsTask" + " "
						+ "CommentsDialogThemeActivity: "
						+ "Community.aspx" + "  "
						+ e.toString(), AppSession.getInstance().getDeviceId(activity), activity, e);
				Utils.logException(e, "", "");
			}

		}

		return response;
	}

	@Override
	public void onPostExecute(String response) {
		super.onPostExecute(response);

		activity.progressBar.setVisibility(View.GONE);
		JSONObject respObject;

		// Null and "offline" only hide the progress bar and change nothing else.
		if (response == null || response.equalsIgnoreCase("offline")) {

		} else {
			try {
				respObject = new JSONObject(response);

				// The keys are tested in the order comment_list, likes_list, success, and only the
				// first one present is handled.
				if (respObject.has("comment_list")) {
					JSONArray commentsArray = respObject
							.getJSONArray("comment_list");

					if (commentsArray != null) {
						LikesCommentsVO commentsVO;

						for (int index = 0; index < commentsArray.length(); index++) {

							JSONObject commentsObject = commentsArray
									.getJSONObject(index);

							commentsVO = new LikesCommentsVO();
							commentsVO.setComment_id(commentsObject
									.optString("comment_id"));
							commentsVO
									.setComment_by_user(commentsObject.optString("user_name"));
							commentsVO.setUser_comment(commentsObject
									.optString("user_comment"));
							commentsVO.setUser_id(commentsObject.optString("uid"));
							commentsVO.setUser_profile_url(commentsObject
									.optString("user_profile_url"));
							commentsVO
									.setComment_date(commentsObject.optString("comment_date"));
							// Items are appended, not replaced, so a second load adds to the
							// entries already in activity.comments.
							activity.comments.add(commentsVO);
						}
						
						activity.commentsListView.setAdapter(activity.commentsAdapter);
						// Selecting the index equal to the list size scrolls the list to its last
						// row.
						activity.commentsListView.setSelection(activity.comments.size());

						// commentsCount is kept as a string. The header is raised only when the
						// list outgrows it, so with "3" stored and 5 items the header becomes "5"
						// plus the suffix and the count becomes "5". A non-numeric count throws
						// into the catch below and skips the hint step.
						if(activity.comments.size() > Integer.parseInt(activity.commentsCount)){
							activity.topBarCommentsCount.setText(activity.comments.size()
									+activity.getResources().getString(R.string.CommentsDialog_comments));
							activity.commentsCount = Integer.toString(activity.comments.size());

						}

						// hides view
						if (commentsArray.length() > 0)
							activity.firstCommentHint.setVisibility(View.GONE);

					}

				} else if (respObject.has("likes_list")) {

					JSONArray likesArray = respObject.getJSONArray("likes_list");

					if (likesArray != null) {

						activity.populateLikes(likesArray);

					}

				} else if (respObject.has("success")) {

					if (activity.firstCommentHint.getVisibility() == View.VISIBLE) {
						activity.firstCommentHint.setVisibility(View.GONE);

					}
				}
			} catch (Exception e) {
				// Any parse or UI failure is only logged, and comments added before the failure
				// stay in the list.
				Utils.logException(e, "", "");

			}
		}

	}
}
