/*
 * Refreshes the activity's inbox list from the server on a background thread, rebuilding it only
 * when the newest inbox item differs from the first item already shown. doInBackground builds the
 * first-page request through the activity and returns the raw reply or "offline". onPostExecute
 * compares the first Inbox_id, hands the reply to the activity, copies up to inboxLimit entries
 * from moduleInboxList into mainList, sets a new CmsListAdapter and picks a status message. It
 * then re-enables inbox paging and stops the swipe-refresh indicator.
 */
package app.tasks;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CmsListActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.ijp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.category.CmsListAdapter;
import app.data.AppDatabase;
import app.notification.AppSession;
import app.ui.dialog.HeightAnimation;
import pl.droidsonroids.gif.GifImageView;

public class InboxContentTask extends AsyncTask<String, String, String> {

    /**
     * Never assigned in this class, so the status-message block in onPostExecute runs only if the
     * caller sets it.
     */
    public GifImageView progressImage;
    public AppVO app;
    public String result;
    public CmsListActivity activity;
    /**
     * Page size sent with the request, set again to "10" on every run.
     */
    public String pageSize = "10";

    public InboxContentTask(CmsListActivity activity,AppVO app) {
        this.activity=activity;
        this.app=app;
    }

    @Override
    public String doInBackground(String... strings) {

        try {
            String channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(activity.getApplicationContext()), activity.getApplicationContext());

            pageSize = "10";
            String userId = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(activity.getApplicationContext()));
            // Clears the activity's search text before the inbox request is built.
            activity.searchText="";
            // The request starts from inbox id "0" with the page size above.
            JSONObject requestjson = activity.buildInboxJson(channelId,"0", pageSize, userId);
            Utils.logMessage("d","user json",requestjson.toString());
            if (Utils.isNetworkAvailable(activity)) {
                result = activity.apiClient.postRequest(requestjson.toString(),"ContentInbox.aspx", 276);
            } else {
                result = "offline";
            }
        }catch (JSONException e) {
            Utils.logException(e, "GetInboxContent-doInBack-JSONEx", "ListActivity");
        } catch (Exception e) {
        Utils.logException(e, "GetInboxContent-doInBack-Ex", "ListActivity");
    }
        // result stays null if an exception happened before the request finished; onPostExecute
        // then only resets paging and the refresh indicator.
        return result;
    }

    @Override
    public void onPostExecute(String detail) {

        super.onPostExecute(detail);
        String message="";

        if (detail != null) {
            try {
                if (!detail.equalsIgnoreCase("timedout") && !detail.equalsIgnoreCase("offline")) {
                    // result holds the same reply as detail, since doInBackground returned it.
                    JSONObject mainJson = activity.parseJson(result);
                    JSONArray dataArray=mainJson.optJSONArray("moduleInbox");
                    JSONObject oneInboxJson=(JSONObject)dataArray.get(0);
                    String inboxId="";
                    if(oneInboxJson.has("Inbox_id"))
                        inboxId=oneInboxJson.optString("Inbox_id");
                    // Rebuild the list only when the newest inbox item has changed
                    if(!activity.mainList.getFirst().getInbox_id().equals(inboxId)) {
                        // The reply goes to the activity before mainList is rebuilt from
                        // moduleInboxList.
                        activity.handleInboxResponse(detail);

                        activity.mainList.clear();
                        // Copies the first inboxLimit entries and skips repeated Inbox_id values:
                        // with inboxLimit 10 and two entries sharing an id, mainList gets 9 items.
                        for(int i=0;i<activity.inboxLimit;i++){
                            if(!Utils.containsInboxId(activity.mainList,activity.moduleInboxList.get(i).getInbox_id())){
                                activity.mainList.add(activity.moduleInboxList.get(i));
                            }
                        }
                        if (activity.mainList.size() > 0) {
                            // A new CmsListAdapter over mainList replaces the old one and is
                            // attached to the recycler view.
                            activity.setAdapter(new CmsListAdapter(activity, activity, 0, activity.mainList, app));
                            if (activity.getAdapter() != null) {
                                activity.getAdapter().notifyDataSetChanged();
                                activity.contentRecyclerView.setAdapter(activity.getAdapter());
                            } else
                                activity.contentRecyclerView.setAdapter(activity.getAdapter());


                        }
                        AppDatabase.getInstance().close();
                        if (activity.getAdapter() != null&&activity.newContentSection.getVisibility()!=View.VISIBLE) {
                            activity.getAdapter().notifyDataSetChanged();
                        }

                        try {
                            JSONObject obj=new JSONObject(detail);
                            // resp "0" or "1" maps to server unreachable, resp "4" or no resp to
                            // no content; the message is shown only by the block further down.
                            if (obj.has("resp")) {
                                String resp = obj.optString("resp");
                                if (resp.equals("0") || resp.equals("1")) {
                                    Resources rs = activity.getResources();
                                    message = rs.getString(R.string.server_unreachable);
                                } else if(resp.equals("4")){
                                    Resources rs=activity.getResources();
                                    message=rs.getString(R.string.no_content);
                                }
                            } else {
                                Resources rs = activity.getResources();
                                message = rs.getString(R.string.no_content);
                            }
                        }
                            catch (Exception e){
                                Utils.logException(e, "GetInboxContent-PostExec", "ListActivity");
                            }
                    }
                }
                else if(detail.equalsIgnoreCase("offline")){
                        Resources rs=activity.getResources();
                       message=rs.getString(R.string.you_are_offline);
                    }
                    else if(detail.equalsIgnoreCase("timedout")){
                        Resources rs=activity.getResources();
                        message=rs.getString(R.string.connection_timeout_exception);
                    }
                    // The message appears only while the progress image is visible and both inbox
                    // lists are empty; an empty message falls back to server unreachable.
                    if(progressImage!=null&&progressImage.getVisibility()==View.VISIBLE){
                        progressImage.setVisibility(View.GONE);
                        if(activity.inboxList.size()==0&& activity.moduleInboxList.size()==0){
                            String text=
                                    (message.equalsIgnoreCase(""))?activity.getResources().getString(R.string.server_unreachable):message;
                            activity.contentStatsText.setText(text);
                            HeightAnimation animation = new HeightAnimation(activity.contentStatsText, 1000, 0);
                            animation.setStartHeight( activity.contentStatsText.getHeight());
                            activity. contentStatsText.startAnimation(animation);
                        }
                    }

            } catch (Exception e) {
                Utils.logException(e, "GetInboxContent-PostExec1", "ListActivity");
            }
        }
        // Runs for every outcome, including a null result, so inbox paging is re-enabled after
        // this task.
        ListActivity.canLoadMoreInbox = true;
        try {

            if (activity.getAdapter() != null) {
                activity.getAdapter().notifyDataSetChanged();
            }

            activity.swipeContainer.setRefreshing(false);

        } catch (Exception e) {
            Utils.logException(e, "GetInboxContent-PostExec2", "ListActivity");
        }
    }

    @Override
    public void onPreExecute() {

        super.onPreExecute();
    }
}
