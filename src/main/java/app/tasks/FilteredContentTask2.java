/*
 * Loads the first page of ListActivity content. AppSession's inbox mode decides whether this is
 * filtered category content or the content inbox. doInBackground posts the request and turns each
 * returned item into a DataVO via apiClient.parseContent. Items go into activity.filterItems or
 * activity.searchResults, skipping ones already present. displayLimit is set to the list size
 * capped at 10, and the raw reply or a sentinel ("offline", "timedout", null, or a synthetic
 * {"resp":"4"}) is returned. onPostExecute maps that result to a filterText message, calls
 * showSearchResults, animates filterText and removes the list footer when everything fits, then
 * rebuilds the side menus. The background thread writes activity fields that the UI steps read
 * afterwards.
 */
package app.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.AppDatabase;
import app.notification.AppSession;
import app.ui.dialog.HeightAnimation;
import pl.droidsonroids.gif.GifImageView;

public class FilteredContentTask2 extends AsyncTask<String, Void, String> {

	public ListActivity activity;
	/**
	 * Holds the reply from doInBackground. onPostExecute works on its own parameter of the same
	 * name.
	 */
	public String response;
	/**
	 * Looked up once in the constructor, so the activity's layout must already be set.
	 * onPostExecute null-checks it, but onPreExecute relies on its catch.
	 */
	public GifImageView progressImage;

	public FilteredContentTask2(ListActivity activity) {
		this.activity = activity;
		this.progressImage = (GifImageView) activity
				.findViewById(R.id.thumbnailprogress);
	}

	@Override
	public String doInBackground(String... params) {
		// deviceId and userUid are stored on the activity before any request and reused for the
		// uid fields below.
		activity.deviceId = AppSession.getInstance().getDeviceId(activity);
		activity.userUid = AppDatabase.getInstance().getUserId(activity.deviceId);
		try {

			// The inbox mode picks the endpoint, the request shape and which activity list
			// receives the items.
			if (!AppSession.getInstance().isInboxMode()) {
				JSONObject jsonObject = new JSONObject();
				JSONObject dataJSON = new JSONObject();

				jsonObject.put("type", "shortContentJson");

				dataJSON.put("cat_id", ListActivity.categoryId);

				dataJSON.put("uid", AppDatabase.getInstance().getUserId(activity.deviceId));

				String channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(activity.getApplicationContext()),
						activity.getApplicationContext());
				dataJSON.put("channel_id", channelId);

				// Always the first page: start index 0 and ten items.
				dataJSON.put("start_index", "0");

				dataJSON.put("expected_size", "10");
				dataJSON.put("filter_type", AppSession.getInstance().getFilterType());

				dataJSON.put("search_text", activity.searchText);

				jsonObject.put("data", dataJSON);

				String reqData = jsonObject.toString();

				if (Utils.isSeamlessDataAllowed(activity)) {

					response = activity.apiClient.postRequest(reqData,
							"GetCategoryContent.aspx", 276);
					// "offline" and "timedout" from postRequest skip parsing and are returned
					// unchanged as sentinels.
					if (response != null
							&& !response
									.equals("offline")
							&& !response
									.equals("timedout")) {

						JSONObject result = new JSONObject(response);

					
						try {
							Integer.parseInt(result
									.optString("total_result_count"));
						} catch (NumberFormatException e) {
							Utils.logException(e, "doInBackground",
									"GetFilteredContents");
						}

						// If module_content is absent, the list and the reply are left as they
						// are, and the reply is shown as a normal success.
						if (result.has("module_content")) {
							JSONArray module_array = result
									.optJSONArray("module_content");

							if (module_array != null) {
								if (module_array.length() <= 0) {
									// An empty array is replaced by a synthetic reply with resp
									// "4". onPostExecute shows any resp other than "0" or "1" as
									// the no-content message.
									response = "{\"resp\":\"4\"}";
									activity.totalResultCount = -1;
								} else {

									for (int contentIndex = 0; contentIndex < module_array
											.length(); contentIndex++) {

										JSONObject cidJson = (JSONObject) module_array
												.get(contentIndex);
										String cidToParse = cidJson
												.optString("cid");

										DataVO dataVO = activity.apiClient.parseContent(
												AppSession.getInstance().getDataStore().getMap(),
												cidJson, cidToParse, false,
												true, false, "", "");

										// Duplicates are skipped through DataVO's equals. The
										// inbox branch below compares cids through
										// Utils.containsCid instead.
										if (!activity.filterItems
												.contains(dataVO)) {
											activity.filterItems.add(dataVO);
										}

									}

								}
							}
						}
						// displayLimit is the list size capped at 10, so 7 items give 7 and 25
						// give 10. The size includes items kept from earlier runs because the list
						// is not cleared here.
						if (activity.filterItems.size() < 10) {
							activity.displayLimit = activity.filterItems
									.size();
							Utils.logMessage("d", "limit to show=",
									activity.displayLimit + "");
						} else
							activity.displayLimit = 10;

					}
				} else {
					response = "offline";
				}
				return response;
			}

			else {
				JSONObject jsonObject = new JSONObject();

				String channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(activity.getApplicationContext()),
						activity.getApplicationContext());

				// The inbox request is a flat object with no type/data wrapper. It starts at
				// inbox_id 0 and asks for 15 entries.
				jsonObject.put("inbox_id", "0");
				jsonObject.put("uid", AppDatabase.getInstance().getUserId(activity.deviceId));
				jsonObject.put("channel_id", channelId);
				jsonObject.put("inbox_count", "15");
				jsonObject.put("filter_type", AppSession.getInstance().getFilterType());
				jsonObject.put("search_text", "");

				String reqData = jsonObject.toString();

				if (Utils.isSeamlessDataAllowed(activity)) {

					response = activity.apiClient.postRequest(reqData, "ContentInbox.aspx",
							276);
					if (response != null
							&& !response
									.equals("offline")
							&& !response
									.equals("timedout")) {

						JSONObject result = new JSONObject(response);

						if (result.has("moduleInbox")) {
							try {

								JSONArray module_array = result
										.optJSONArray("moduleInbox");

								if (module_array != null) {
									if (module_array.length() <= 0) {
										activity.getResources()
												.getString(R.string.no_content);
										response = "{\"resp\":\"4\"}";
										activity.totalResultCount = -1;
									} else

									{
										for (int contentIndex = 0; contentIndex < module_array
												.length(); contentIndex++) {

											JSONObject moduleObject = (JSONObject) module_array
													.get(contentIndex);
											// Each inbox entry wraps its content in content_json.
											// An entry without it fails on the next line, and the
											// catch below ends the loop for the remaining entries.
											JSONObject contentObject = moduleObject
													.optJSONObject("content_json");
											String cidToParse = contentObject
													.optString("cid");

											DataVO dataVO = activity.apiClient.parseContent(
													AppSession.getInstance().getDataStore()
															.getMap(),
													contentObject, cidToParse,
													false, true, false, "", "");

											if (!Utils
													.containsCid(activity.searchResults,
															dataVO.getCid())) {
												activity.searchResults
														.add(dataVO);
											}
										}
									}
								}
							} catch (Exception e) {
								// Entries added before a failure stay in searchResults, and
								// displayLimit is still computed from them below.
								Utils.logException(e, "doInBackground",
										"GetFilteredContents");
							}
						}
						if (activity.searchResults.size() < 10) {
							activity.displayLimit = activity.searchResults
									.size();
							Utils.logMessage("d", "limit to show=",
									activity.displayLimit + "");
						} else
							activity.displayLimit = 10;
						return response;
					} else {
						return response;
					}

				} else {
					response = "offline";
					return response;
				}
			}

		} catch (Exception e) {
			// Any other failure is reported, and null is returned, which onPostExecute shows as
			// the no-content message.
			Utils.reportError(9078, "Error "
							+ "GetFilteredContents"
							+ " in ListActivity: " + "Community.aspx"
							+ e.toString(), AppSession.getInstance().getDeviceId(activity),
					activity, e);
		}
		return null;
	}

	@Override
	public void onPostExecute(final String response) {
		super.onPostExecute(response);

		// Both branches follow the same steps. They differ in which list is shown, which message
		// strings are used, and whether mainListView stays visible after an error.
		if (!AppSession.getInstance().isInboxMode()) {
			try {
				// Update Filter label
				activity.showFilterLabel(AppSession.getInstance().getFilterType());

				JSONObject result = null;
				// A null result covers both a failed request and the exception path in
				// doInBackground.
				if (response == null) {
					activity.filterText.setText(activity.getResources()
							.getString(R.string.no_filtered_content_available));
				} else if (response.equals("offline")) {
					activity.filterText.setText(activity.getResources()
							.getString(R.string.you_are_offline));
				} else if (response.equals("timedout")) {
					activity.filterText.setText(activity.getResources()
							.getString(R.string.connection_timeout_exception));
				} else {

					try {
						result = new JSONObject(response);
					} catch (Exception e) {
						Utils.logException(e, "onPostExecute",
								"GetFilteredContents");
					}
					// A resp key marks a non-content reply. "0" or "1" means the server was
					// unreachable. Any other value, including the synthetic "4", shows the
					// no-content text and still renders filterItems.
					if (result.has("resp")) {
						if (result.optString("resp").equals("0")
								|| result.optString("resp").equals("1")) {
							activity.filterText.setText(activity.getResources()
									.getString(R.string.server_unreachable));
						} else {
							activity.filterText
									.setText(activity
											.getResources()
											.getString(
													R.string.no_filtered_content_available));
							activity.showSearchResults(activity.filterItems,
									false);

						}
					} else {

						// fill ListView
						if (activity.filterItems.size() > 0) {

							// This runs only when the reply had no resp key and at least one item
							// is loaded.
							activity.mainListView.setVisibility(View.VISIBLE);

							if (progressImage != null
									&& progressImage.getVisibility() == View.VISIBLE)
								progressImage.setVisibility(View.GONE);

							// filterText is hidden only while it shows the no-content text, so
							// offline or timeout messages from earlier runs stay visible.
							if (activity.filterText.getVisibility() == View.VISIBLE
									&& activity.filterText.getText().equals(
											activity.getResources().getString(
													R.string.no_filtered_content_available)))
								activity.filterText.setVisibility(View.GONE);

							activity.showSearchResults(activity.filterItems,
									false);

						}

						Utils.logMessage("d", "size of mainVo list",
								"=" + activity.displayedItems.size());

						// Only a reply without a resp key re-enables loading more category
						// content.
						ListActivity.canLoadMoreCategory = true;
					}
				}
				// Offline, timeout and resp replies animate filterText from its current height and
				// clear the filter type, so the next request is sent unfiltered. The list is kept
				// visible.
				if (response != null
						&& (response.equals("offline")
						|| response.equals("timedout")
						|| (result != null && result.has("resp")))) {
					final HeightAnimation animation = new HeightAnimation(
							activity.filterText, 1000,
							0);
					AppSession.getInstance().setFilterType("");
					animation.setStartHeight(activity.filterText.getHeight());
					activity.filterText.startAnimation(animation);
					activity.mainListView.setVisibility(View.VISIBLE);

					if (progressImage != null
							&& progressImage.getVisibility() == View.VISIBLE)
						progressImage.setVisibility(View.GONE);

				}

				// When every loaded item fits within displayLimit the footer view is removed. That
				// holds whenever doInBackground set the limit to the list size, e.g. 7 of 7, or
				// exactly 10. With 11 or more items the footer stays.
				if (response != null
						&& activity.filterItems.size() <= activity.displayLimit) {

					// The second animation runs only for a content reply while filterText is still
					// visible.
					if (activity.filterText.getVisibility() == View.VISIBLE
							&& !response
									.equals("offline")
							&& !response
									.equals("timedout")
							&& result != null && !result.has("resp")) {
						final HeightAnimation animation = new HeightAnimation(
								activity.filterText, 500,
								1);
						animation.setStartHeight(activity.filterText.getHeight());
						activity.filterText.startAnimation(animation);

					}
					activity.mainListView.removeFooterView(activity.footerView);
				}

				// Here setupSideMenus shares the try with the display steps, so an exception above
				// skips it.
				activity.setupSideMenus();
			} catch (final Exception e) {
				Utils.reportError(9078, "Error "
								+ "PostExecute GetFilteredContents"
								+ " in ListActivity: "
								+ "Community.aspx" + e.toString(),
						AppSession.getInstance().getDeviceId(activity), activity, e);

			}
		} else {
			try {

				JSONObject result = null;
				if (response == null) {
					// The inbox branch uses the search-content strings in place of the
					// filtered-content ones.
					activity.filterText.setText(activity.getResources()
							.getString(R.string.no_searchContent_available));
				} else if (response.equals("offline")) {
					activity.filterText.setText(activity.getResources()
							.getString(R.string.you_are_offline));
				} else if (response.equals("timedout")) {
					activity.filterText.setText(activity.getResources()
							.getString(R.string.connection_timeout_exception));
				} else {

					try {
						result = new JSONObject(response);
					} catch (Exception e) {
						Utils.logException(e, "onPostExecute",
								"GetFilteredContents");
					}
					if (result.has("resp")) {
						// The same resp rules as the filter branch apply, but searchResults is the
						// list shown.
						if (result.optString("resp").equals("0")
								|| result.optString("resp").equals("1")) {
							activity.filterText.setText(activity.getResources()
									.getString(R.string.server_unreachable));
						} else {
							activity.filterText
									.setText(activity.getResources()
											.getString(
													R.string.no_searchContent_available));
							activity.showSearchResults(activity.searchResults,
									false);

						}
					} else {

						// fill ListView
						if (activity.searchResults.size() > 0) {

							if (progressImage != null
									&& progressImage.getVisibility() == View.VISIBLE)
								progressImage.setVisibility(View.GONE);

							if (activity.filterText.getVisibility() == View.VISIBLE
									&& activity.filterText.getText().equals(
											activity.getResources().getString(
													R.string.no_searchContent_available)))
								activity.filterText.setVisibility(View.GONE);

							activity.showSearchResults(activity.searchResults,
									false);

						}

						Utils.logMessage("d", "size of mainVo list",
								"=" + activity.displayedItems.size());

						// The flag is set only on a reply without a resp key, as in the filter
						// branch.
						ListActivity.canLoadMoreCategory = true;
					}
				}
				if (response != null
						&& (response.equals("offline")
						|| response.equals("timedout")
						|| (result != null && result.has("resp")))) {
					final HeightAnimation animation = new HeightAnimation(
							activity.filterText, 1000,
							0);
					AppSession.getInstance().setFilterType("");
					animation.setStartHeight(activity.filterText.getHeight());
					activity.filterText.startAnimation(animation);
					// Unlike the filter branch, an error reply here hides mainListView.
					activity.mainListView.setVisibility(View.GONE);
					if (progressImage != null
							&& progressImage.getVisibility() == View.VISIBLE)
						progressImage.setVisibility(View.GONE);

				}
				// The footer is removed once all search results fit within displayLimit, as in the
				// filter branch.
				if (response != null
						&& activity.searchResults.size() <= activity.displayLimit) {

					if (activity.filterText.getVisibility() == View.VISIBLE
							&& !response
									.equals("offline")
							&& !response
									.equals("timedout")
							&& result != null && !result.has("resp")) {
						final HeightAnimation animation = new HeightAnimation(
								activity.filterText, 500,
								1);
						animation.setStartHeight(activity.filterText.getHeight());
						activity.filterText.startAnimation(animation);

					}
					activity.mainListView.removeFooterView(activity.footerView);
				}

			} catch (final Exception e) {
				Utils.reportError(9078, "Error "
						+ "PostExecute SearchCategoryContentAsync"
						+ " in ListActivity: " + "Community.aspx"
						+ e.toString(), AppSession.getInstance().getDeviceId(activity), activity,
						e);

			}

			// setupSideMenus runs in its own try, so a failure in the display steps above does not
			// skip it.
			try {
				activity.setupSideMenus();
			} catch (Exception e) {
				Utils.reportError(9078, "Error "
						+ "PostExecute GetFilteredContents" + " in ListActivity: "
						+ "Community.aspx" + e.toString(),
						AppSession.getInstance().getDeviceId(activity), activity, e);

			}

		}

	}

	/**
	 * Runs on the UI thread before the request: it hides the new-content banner with a zoom-out
	 * animation and shows progressImage.
	 */
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		try {

			if (activity.newContentSection.getVisibility() == View.VISIBLE) {
				activity.newContentSection.setVisibility(View.GONE);
				activity.newContentSection.startAnimation(AnimationUtils.loadAnimation(
						activity, R.anim.zoom_out));
			}

			progressImage.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			// A missing progressImage or banner throws here and is only logged, and the task still
			// runs.
			Utils.logException(e, "onPreExecute", "GetFilteredContents");
		}

	}

}
