/*
 * Refreshes the inbox of a ListActivity by posting a request to ContentInbox.aspx in the
 * background. On the UI thread it rebuilds the displayed list only when the newest inbox id from
 * the server differs from the first item already shown. doInBackground looks up the channel id and
 * user id for the device in AppDatabase, clears the activity's search text, and returns "offline",
 * the raw body, or null. onPostExecute works directly on the activity's public lists, adapter and
 * views, then re-enables inbox paging and stops the refresh indicator for every result.
 */
package app.tasks;

import android.os.AsyncTask;
import android.view.View;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.ijp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.category.ListItemAdapter;
import app.data.AppDatabase;
import app.notification.AppSession;
import app.ui.dialog.HeightAnimation;
import pl.droidsonroids.gif.GifImageView;

public class InboxContentTask2 extends AsyncTask<String, String, String> {
    public String response;
    /**
     * Set back to "10" in doInBackground before it is used, so a value assigned after construction
     * never reaches the request.
     */
    public String pageSize = "10";
    public GifImageView loadingView;
    public ListActivity activity;
    public AppVO appInfo;

    public InboxContentTask2(ListActivity listActivity, AppVO appInfo2) {
        this.activity = listActivity;
        this.appInfo = appInfo2;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    public String doInBackground(String... strings) {

        try {

            // The channel id is sent as the request token, and both it and the user id are looked
            // up by the session's device id.
            String token = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(activity.getApplicationContext()), activity.getApplicationContext());
            pageSize = "10";
            String uid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(activity.getApplicationContext()));
            // searchText is cleared before the network check, so it is emptied even when the task
            // then returns "offline".
            activity.searchText = "";
            JSONObject json = activity.buildInboxRequest(token, "0", pageSize, uid);
            Utils.logMessage("d", "user json", json.toString());
            // The request is built and logged before this check; with no network the task returns
            // "offline" without posting.
            if(!Utils.isNetworkAvailable(activity))return "offline";

            response =  activity.apiClient.postRequest(json.toString(), "ContentInbox.aspx", 276);
        }catch (JSONException jsonException) {
            Utils.logException(jsonException,"GetInboxContent-doInBack-JSONEx","ListActivity");
        }catch (Exception ex) {
            Utils.logException(ex,"GetInboxContent-doInBack-Ex","ListActivity");
        }
        // If an exception was caught, response keeps its earlier value, which is null on a first
        // run, and onPostExecute then skips all list work.
        return response;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);
        String message = "";
        if (result != null) {
            try {
                if (!result.equalsIgnoreCase("timedout") && !result.equalsIgnoreCase("offline") ) {
                    // Any failure in this block, such as a missing or empty moduleInbox array, is
                    // logged by the outer catch, and the method still goes on to re-enable paging.
                    JSONArray jsonArray = activity.parseJson(response).optJSONArray("moduleInbox");
                    JSONObject jsonObject1 = (JSONObject) jsonArray.get(0);
                    String inboxId = "";
                    if (jsonObject1.has("Inbox_id")) {

                        inboxId = jsonObject1.optString("Inbox_id");
                    }


                    // Example: if the list shows an item with Inbox_id "57" first and the server's
                    // first entry is also "57", nothing changes. Any other id, or an entry without
                    // Inbox_id (compared as ""), triggers the rebuild.
                    if (!activity.displayedItems.getFirst().getInbox_id().equals(inboxId)) {
                        activity.storeInboxResponse(result);
                        activity.displayedItems.clear();
                        // Copies the first loadedInboxCount entries of loadedInboxItems and skips
                        // ids already added, so a duplicate Inbox_id appears once.
                        // loadedInboxCount must not exceed the size of loadedInboxItems, or get(i)
                        // throws.
                        for (int i = 0; i < activity.loadedInboxCount; i++) {
                            if (!Utils.containsInboxId(activity.displayedItems, activity.loadedInboxItems.get(i).getInbox_id())) {
                                activity.displayedItems.add(activity.loadedInboxItems.get(i));
                            }
                        }
                        if (activity.displayedItems.size() > 0) {
                            // A new adapter is built only when at least one item survived; with an
                            // empty list the view keeps its old adapter.
                            activity.setListAdapter(new ListItemAdapter(activity, activity, 0, activity.displayedItems, appInfo));
                            if (activity.currentListAdapter() != null) {
                                activity.currentListAdapter().notifyDataSetChanged();
                                activity.mainListView.setAdapter(activity.currentListAdapter());
                            } else {
                                activity.mainListView.setAdapter(activity.currentListAdapter());
                            }
                        }
                        AppDatabase.getInstance().close();
                        // This second refresh happens only while newContentSection is not visible.
                        if (activity.currentListAdapter() != null && !(activity.newContentSection.getVisibility() == View.VISIBLE) ) {
                            activity.currentListAdapter().notifyDataSetChanged();
                        }
                        // The status message comes from the body's "resp" value: "0" or "1" give
                        // server_unreachable, "4" gives no_content, and a body without resp gives
                        // no_content. Any other code leaves the message empty.
                        try {
                            JSONObject jsonObj=new JSONObject(result);
                            if (jsonObj.has("resp")) {
                                String resp = jsonObj.optString("resp");
                                if (resp.equals("0") || resp.equals("1")) {
                                    message = activity.getResources().getString(R.string.server_unreachable);
                                } else if (resp.equals("4")) {
                                    message = activity.getResources().getString(R.string.no_content);
                                }
                            } else {
                                message = activity.getResources().getString(R.string.no_content);
                            }
                        } catch (Exception ex) {
                            Utils.logException(ex,"GetInboxContent-PostExec","ListActivity");
                        }
                    } else if (result.equalsIgnoreCase("offline")) {
                        message = activity.getResources().getString(R.string.you_are_offline);
                    } else if (result.equalsIgnoreCase("timedout")) {
                        message = activity.getResources().getString(R.string.connection_timeout_exception);
                    }
                    // The status text is set and animated only when the loading view is showing
                    // and both inboxItems and loadedInboxItems are empty. An empty message then
                    // falls back to server_unreachable.
                    if (!(loadingView == null) && loadingView.getVisibility()==View.VISIBLE) {
                        loadingView.setVisibility(View.GONE);
                        if (activity.inboxItems.size() == 0 && activity.loadedInboxItems.size() == 0) {
                            if (message.equalsIgnoreCase("")) {

                                message = activity.getResources().getString(R.string.server_unreachable);
                            }
                            activity.contentStatsText.setText(message);
                            HeightAnimation heightAnimation = new HeightAnimation(activity.contentStatsText, 1000, 0);
                            heightAnimation.setStartHeight(activity.contentStatsText.getHeight());
                            activity.contentStatsText.startAnimation(heightAnimation);
                        }
                    }
                }
            }catch (Exception ex) {
                Utils.logException(ex,"GetInboxContent-PostExec1","ListActivity");
            }
        }
            // Runs for every result, including null and failed parsing, so the paging flag is
            // always reset.
            ListActivity.canLoadMoreInbox = true;
        try{
            if (activity.currentListAdapter() != null) {
                activity.currentListAdapter().notifyDataSetChanged();
            }
            // Stopping the refresh indicator shares a try with the adapter refresh, so an
            // exception there is logged and ends the method.
            activity.swipeRefreshLayout.setRefreshing(false);
        } catch (Exception ex) {
            Utils.logException(ex,"GetInboxContent-PostExec2","ListActivity");
        }
    }
}
