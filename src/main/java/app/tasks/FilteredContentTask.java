/*
 * Fetches the first page of filtered content for the list screen on a background thread, then
 * updates that screen's views from the outcome. The session's inbox mode picks the request. One is
 * a category-content request whose items go into the activity's filterResults, the other an inbox
 * request whose items go into searchResults. doInBackground writes those lists, displayLimit and
 * totalResultCount straight onto the shared CmsListActivity, and onPostExecute reads them back on
 * the UI thread to choose a status message, set the adapter and animate the status text. The
 * String handed between the phases is the raw server reply, the marker "offline" or "timedout", a
 * built {"resp":"4"} for an empty list, or null after an exception.
 */
package app.tasks;

import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CmsListActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import org.json.JSONArray;
import org.json.JSONObject;

import app.data.AppDatabase;
import app.notification.AppSession;
import app.ui.dialog.HeightAnimation;
import pl.droidsonroids.gif.GifImageView;

/**
 * The task keeps a reference to the activity for its whole life, so every phase reads and writes
 * the activity's public fields directly; the varargs passed to execute are ignored.
 */
public class FilteredContentTask extends AsyncTask<String, Void, String> {
    public CmsListActivity activity;
    /**
     * Spinner made visible in onPreExecute and hidden once results or a failure are shown;
     * onPostExecute null-checks it before each use.
     */
    public GifImageView thumbnailProgress;
    /**
     * Holds the last reply or marker and is also what doInBackground returns, so onPostExecute
     * receives the same value.
     */
    public String response;

    public FilteredContentTask(CmsListActivity activity) {
        this.activity = activity;
        // Resolved once here, so the background phase never needs to look the view up.
        this.thumbnailProgress = activity.findViewById(R.id.thumbnailprogress);
    }

    @Override
    public String doInBackground(String... strings) {
        // deviceId and userId are stored on the activity before any request, so other code on the
        // activity can reuse them.
        activity.deviceId = AppSession.getInstance().getDeviceId(activity);
        activity.userId = AppDatabase.getInstance().getUserId(activity.deviceId);
        try {
            // Category content filter; in inbox mode the inbox is requested instead
            if (!AppSession.getInstance().isInboxMode()) {
                // The request is wrapped as {"type":"shortContentJson","data":{...}}, with the
                // inner object carrying category, user, channel, paging, filter and search fields.
                JSONObject requestDataJson = new JSONObject();
                JSONObject requestJson = new JSONObject();

                requestDataJson.put("type", "shortContentJson");
                requestJson.put("cat_id", CmsListActivity.categoryId);
                requestJson.put("uid", AppDatabase.getInstance().getUserId(activity.deviceId));
                requestJson.put("channel_id", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(activity.getApplicationContext()), activity.getApplicationContext()));
                // Always asks for the first page: from index 0, at most 10 items, both sent as
                // strings.
                requestJson.put("start_index", "0");
                requestJson.put("expected_size", "10");
                requestJson.put("filter_type", AppSession.getInstance().getFilterType());
                requestJson.put("search_text", activity.searchText);
                requestDataJson.put("data", requestJson);

                String reqData = requestDataJson.toString();

                if (Utils.isNetworkAvailable(activity)) {
                    // Blocking network call, which is allowed here because doInBackground runs off
                    // the UI thread.
                    response = activity.apiClient.postRequest(reqData, "GetCategoryContent.aspx", 276);
                    // postRequest reports failures as the plain strings "offline" and "timedout".
                    // Only other non-null values are parsed as JSON.
                    if (response != null && !response.equals("offline") && !response.equals("timedout")) {
                        JSONObject mainJson = new JSONObject(response);
                        try {
                            // A missing or non-numeric total_result_count is only logged, so
                            // processing of module_content goes on.
                            Integer.parseInt(mainJson.optString("total_result_count"));
                        } catch (NumberFormatException e) {
                            Utils.logException(e, "doInBackground", "GetFilteredContents");
                        }
                        if (mainJson.has("module_content")) {
                            JSONArray array = mainJson.optJSONArray("module_content");
                            if (array != null) {
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {

                                        JSONObject contentJson = (JSONObject) array.get(i);
                                        String uid = contentJson.optString("cid");
                                        DataVO dataVO = activity.apiClient.parseContent(AppSession.getInstance().getDataStore().getMap(), contentJson, uid, false, true, false, "", "");
                                        // contains relies on DataVO.equals; filterResults is not
                                        // cleared in this task, so items gather across runs.
                                        if (!activity.filterResults.contains(dataVO))
                                            activity.filterResults.add(dataVO);

                                    }
                                } else {
                                    // An empty array is replaced by the reply {"resp":"4"}, so
                                    // onPostExecute takes its resp branch and shows the no-content
                                    // text; the activity's totalResultCount is set to -1.
                                    response = "{\"resp\":\"4\"}";
                                    activity.totalResultCount = -1;
                                }
                            }
                        }
                        // displayLimit is the list size capped at 10: 7 items give 7, 23 give 10.
                        // The size counts items left from earlier runs too.
                        if (activity.filterResults.size() < 10) {
                            activity.displayLimit = activity.filterResults.size();
                            Utils.logMessage("d", "limit to show=", "" + activity.displayLimit);

                        } else {
                            activity.displayLimit = 10;
                        }
                    }

                } else
                    response = "offline";
            } else {
                // Inbox requests are flat, with no type/data wrapper, and ask for 15 items from
                // inbox_id "0" with empty search text.
                JSONObject requestDataJson = new JSONObject();
                String channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(activity.getApplicationContext()), activity.getApplicationContext());

                requestDataJson.put("inbox_id", "0");
                requestDataJson.put("uid", AppDatabase.getInstance().getUserId(activity.deviceId));
                requestDataJson.put("channel_id", channelId);
                requestDataJson.put("inbox_count", "15");
                requestDataJson.put("filter_type", AppSession.getInstance().getFilterType());
                requestDataJson.put("search_text", "");

                String reqData = requestDataJson.toString();

                if (Utils.isNetworkAvailable(activity)) {
                    response = activity.apiClient.postRequest(reqData, "ContentInbox.aspx", 276);
                    // Same failure markers as the category branch; only other non-null replies are
                    // parsed.
                    if (response != null&&!response.equals("offline")&&!response.equals("timedout")) {
                        JSONObject mainJson = new JSONObject(response);

                        // Unlike the category branch, errors in the item loop are caught and
                        // logged here, so displayLimit below is still computed.
                        try {

                            if (mainJson.has("moduleInbox")) {
                                JSONArray array = mainJson.optJSONArray("moduleInbox");
                                if (array != null) {
                                    if (array.length() > 0) {

                                        for (int i = 0; i < array.length(); i++) {

                                            // Each inbox entry nests the content under
                                            // content_json, and that inner object is what
                                            // parseContent receives.
                                            JSONObject contentJson = ((JSONObject) array.get(i)).optJSONObject("content_json");
                                            String uid = contentJson.optString("cid");
                                            DataVO dataVO = activity.apiClient.parseContent(AppSession.getInstance().getDataStore().getMap(), contentJson, uid, false, true, false, "", "");
                                            // Duplicates are detected by cid through
                                            // Utils.containsCid rather than by object equality.
                                            if(!Utils.containsCid(activity.searchResults,dataVO.getCid())) {
                                                activity.searchResults.add(dataVO);
                                            }

                                        }
                                    } else {
                                        String message = activity.getResources().getString(R.string.no_content);
                                        response = "{\"resp\":\"4\"}";
                                        activity.totalResultCount = -1;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Utils.logException(e, "doInBackground", "GetFilteredContents");
                        }
                        // Same cap of 10 as in the category branch, applied to searchResults.
                        if (activity.searchResults.size() < 10) {
                            activity.displayLimit = activity.searchResults.size();
                            Utils.logMessage("d", "limit to show=", "" + activity.displayLimit);

                        } else {
                            activity.displayLimit = 10;
                        }
                    }
                } else
                    response = "offline";
            }

            // Returns the reply, a marker or the built resp reply; a null reply from postRequest
            // is returned as null.
            return response;

        } catch (Exception e) {
            // Any other exception, including a reply that is not valid JSON in the category
            // branch, is reported and the task yields null, which onPostExecute shows as no
            // filtered content.
            Utils.reportError(9078, "Error GetFilteredContents in ListActivity: Community.aspx" + e.toString(), AppSession.getInstance().getDeviceId(activity), activity, e);
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        JSONObject jsonObject = null;
        try {
            if (!AppSession.getInstance().isInboxMode()) {
                // The filter label is refreshed before the failure path below can reset the
                // session filter type.
                activity.updateFilterText(AppSession.getInstance().getFilterType());
                if (result == null) {
                    activity.contentStatsText.setText(activity.getResources().getString(R.string.no_filtered_content_available));
                } else {
                    if (result.equals("offline")) {
                        activity.contentStatsText.setText(activity.getResources().getString(R.string.you_are_offline));
                    } else if (result.equals("timedout")) {
                        activity.contentStatsText.setText(activity.getResources().getString(R.string.connection_timeout_exception));
                    } else {
                        try {
                            jsonObject = new JSONObject(result);
                        } catch (Exception e) {
                            Utils.logException(e, "onPostExecute", "GetFilteredContents");
                        }
                        // Replies carrying resp are status replies: "0" or "1" show server
                        // unreachable, other codes such as the built "4" show no content.
                        if (jsonObject.has("resp")) {
                            if (jsonObject.optString("resp").equals("0") || jsonObject.optString("resp").equals("1")) {
                                activity.contentStatsText.setText(activity.getResources().getString(R.string.server_unreachable));
                            } else {
                                activity.contentStatsText.setText(activity.getResources().getString(R.string.no_filtered_content_available));
                                // The adapter is still set, so the list shows whatever
                                // filterResults already holds.
                                activity.setSearchAdapter(activity.filterResults, false);
                            }
                        } else {
                            if (activity.filterResults.size() > 0) {
                                activity.filterText.setVisibility(View.VISIBLE);
                                if (thumbnailProgress != null && thumbnailProgress.getVisibility() == View.VISIBLE) {
                                    thumbnailProgress.setVisibility(View.GONE);
                                }
                                // The no-content text is hidden only when it is the message
                                // currently shown, so other status texts stay visible.
                                if (activity.contentStatsText.getVisibility() == View.VISIBLE && activity.contentStatsText.getText().equals(activity.getResources().getString(R.string.no_filtered_content_available))) {
                                    activity.contentStatsText.setVisibility(View.GONE);
                                }
                                activity.setSearchAdapter(activity.filterResults, false);
                            }
                            Utils.logMessage("d", "size of mainVo list", "=" + activity.mainList.size());
                            // Re-enables loading of further category pages now that this page has
                            // been applied.
                            ListActivity.canLoadMoreCategory = true;

                        }
                    }

                    // Every failure outcome (null, offline, timedout or a resp reply) starts a
                    // HeightAnimation on the status text from its current height, resets the
                    // session filter type to empty and shows the filter label.
                    if (result == null || (result.equals("offline") || result.equals("timedout") || (jsonObject != null && jsonObject.has("resp")))) {
                        HeightAnimation animation = new HeightAnimation(activity.contentStatsText, 1000, 0);

                        AppSession.getInstance().setFilterType("");
                        animation.setStartHeight(activity.contentStatsText.getHeight());
                        activity.contentStatsText.startAnimation(animation);
                        activity.filterText.setVisibility(View.VISIBLE);
                        if (thumbnailProgress != null && thumbnailProgress.getVisibility() == View.VISIBLE) {
                            thumbnailProgress.setVisibility(View.GONE);
                        }
                    }
                    if (result != null) {
                        // On success, when all fetched items fit within displayLimit and the
                        // status text is still visible, a HeightAnimation with 500 and 1 runs
                        // instead.
                        if (activity.filterResults.size() <= activity.displayLimit && activity.contentStatsText.getVisibility() == View.VISIBLE && !(result.equals("offline") || result.equals("timedout") || (jsonObject != null && jsonObject.has("resp")))) {
                            HeightAnimation animation = new HeightAnimation(activity.contentStatsText, 500, 1);
                            animation.setStartHeight(activity.contentStatsText.getHeight());
                            activity.contentStatsText.startAnimation(animation);
                        }
                    }
                }
            }
            else{
                // Inbox mode follows the same flow with searchResults and the search no-content
                // text; errors here are reported by their own catch, so setupMenuLayout still
                // runs.
                try {
                    if (result == null) {
                        activity.contentStatsText.setText(activity.getResources().getString(R.string.no_searchContent_available));
                    } else {
                        if (result.equals("offline")) {
                            activity.contentStatsText.setText(activity.getResources().getString(R.string.you_are_offline));
                        } else if (result.equals("timedout")) {
                            activity.contentStatsText.setText(activity.getResources().getString(R.string.connection_timeout_exception));
                        } else {
                            try {
                                jsonObject = new JSONObject(result);
                            } catch (Exception e) {
                                Utils.logException(e, "onPostExecute", "GetFilteredContents");
                            }
                            if (jsonObject.has("resp")) {
                                if (jsonObject.optString("resp").equals("0") || jsonObject.optString("resp").equals("1")) {
                                    activity.contentStatsText.setText(activity.getResources().getString(R.string.server_unreachable));
                                } else {
                                    activity.contentStatsText.setText(activity.getResources().getString(R.string.no_searchContent_available));
                                    activity.setSearchAdapter(activity.searchResults, false);
                                }
                            } else {
                                if (activity.searchResults.size() > 0) {
                                     if (thumbnailProgress != null && thumbnailProgress.getVisibility() == View.VISIBLE) {
                                        thumbnailProgress.setVisibility(View.GONE);
                                    }
                                    if (activity.contentStatsText.getVisibility() == View.VISIBLE && activity.contentStatsText.getText().equals(activity.getResources().getString(R.string.no_searchContent_available))) {
                                        activity.contentStatsText.setVisibility(View.GONE);
                                    }
                                    activity.setSearchAdapter(activity.searchResults, false);
                                }
                                Utils.logMessage("d", "size of mainVo list", "=" + activity.mainList.size());
                                ListActivity.canLoadMoreCategory = true;

                            }
                        }

                        // Differs from the category branch: filterText is hidden rather than
                        // shown, and null needs no check because this code sits inside the
                        // non-null branch.
                        if (result.equals("offline") || result.equals("timedout") || (jsonObject != null && jsonObject.has("resp"))) {
                            HeightAnimation animation = new HeightAnimation(activity.contentStatsText, 1000, 0);

                            AppSession.getInstance().setFilterType("");
                            animation.setStartHeight(activity.contentStatsText.getHeight());
                            activity.contentStatsText.startAnimation(animation);
                            activity.filterText.setVisibility(View.GONE);
                            if (thumbnailProgress != null && thumbnailProgress.getVisibility() == View.VISIBLE) {
                                thumbnailProgress.setVisibility(View.GONE);
                            }
                        }
                        if (activity.searchResults.size() <= activity.displayLimit && activity.contentStatsText.getVisibility() == View.VISIBLE && !(result.equals("offline") || result.equals("timedout") || (jsonObject != null && jsonObject.has("resp")))) {
                            HeightAnimation animation = new HeightAnimation(activity.contentStatsText, 500, 1);
                            animation.setStartHeight(activity.contentStatsText.getHeight());
                            activity.contentStatsText.startAnimation(animation);
                        }
                    }
                }
              catch (Exception e) {
                Utils.reportError(9078, "Error PostExecute SearchCategoryContentAsync in ListActivity: Community.aspx" + e.toString(), AppSession.getInstance().getDeviceId(activity), activity, e);
            }
            }

            // Runs after the status and list are settled, but is skipped when the category branch
            // throws.
            activity.setupMenuLayout();

        } catch (Exception e) {
            Utils.reportError(9078, "Error PostExecute GetFilteredContents in ListActivity: Community.aspx" + e.toString(), AppSession.getInstance().getDeviceId(activity), activity, e);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        try {
            // Hides the new-content banner with a zoom-out animation and shows the spinner before
            // the request; a failure here, such as a missing spinner view, is only logged.
            if (activity.newContentSection.getVisibility() == View.VISIBLE) {
                activity.newContentSection.setVisibility(View.GONE);
                activity.newContentSection.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.zoom_out));
            }
            thumbnailProgress.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            Utils.logException(e, "onPreExecute", "GetFilteredContents");
        }
    }
}
