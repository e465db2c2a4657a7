/*
 * Fetches the latest content for this device from the server on a background thread, stores what
 * it finds and tells the Cordova web view about it. doInBackground builds a JSON request from the
 * device id, channel id, user id and app name and version, then passes the raw reply to
 * parseContent. parseContent reads only the first "module" entry into a DataVO, records any
 * notification in AppDatabase and hands the DataVO to AppSession. Back on the UI thread,
 * onPostExecute calls handleResponse unless the run was silent or produced no usable reply.
 * handleResponse fires the badge and flash events and sends a local broadcast.
 */
package app.net;

import android.content.Context;
import android.os.AsyncTask;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.notification.AppSession;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentFetchTask extends AsyncTask<Boolean, String, String> {
    /**
     * Taken from the first execute argument on each network run; if set, onPostExecute skips all
     * web view events.
     */
    public boolean silent;
    /**
     * Holds the last raw server reply and starts as "", so a run that skips the fetch returns ""
     * and onPostExecute does nothing.
     */
    public String result = "";
    public Context context;
    public final CordovaWebView webView;

    public ContentFetchTask(Context _context, CordovaWebView webView) {
        context = _context;
        new ApiClient(context);
        this.webView = webView;
    }

    @Override
    public void onPreExecute() {
    }


    @Override
    public String doInBackground(Boolean... strings) {
        try {
            // A one-shot skip: the flag is cleared here, so only this run skips the network and
            // the next one fetches again.
            if (AppSession.getInstance().shouldSkipContentFetch()) {
                //don't make network call
                AppSession.getInstance().setSkipContentFetch(false);
            } else {
                // The same Boolean is also passed to fetchContentFromServer below, so execute must
                // be given at least one argument or the index throws and the catch returns null.
                silent = strings[0];
                String cid = AppSession.getInstance().getDeviceId(context);
                String channelId = AppDatabase.getInstance().getChannelId(cid, context);
                String uid;
                String tempUid = AppDatabase.getInstance().getUserId(cid);
                // A user id missing from the database is sent as an empty "uid" rather than left
                // out of the request.
                if (tempUid == null) {
                    uid = "";
                } else {
                    uid = tempUid;
                }
                JSONObject params = new JSONObject()
                        .put("uid", uid)
                        .put("channel_id", channelId)
                        .put("app_name", context.getResources().getString(R.string.app_name))
                        .put("app_version", context.getResources().getString(R.string.version_name));
                String jsonString = params.toString();
                Utils.logMessage("e", "GetContentTask", "Called");
                // parseContent runs here on the background thread, so the database insert and the
                // session update happen before onPostExecute sees the reply.
                result = Utils.fetchContentFromServer(jsonString, context, strings[0]);
                parseContent(result);
            }
            return result;
        } catch (Exception e) {
            System.out.println(e.toString());
            // A null result makes onPostExecute skip handleResponse.
            return null;
        }
    }

    public final void parseContent(String result) {
        DataVO dataVO = new DataVO();
        try {
            // "offline" is the sentinel fetchContentFromServer can return instead of JSON, and any
            // case of it is ignored.
            if (result != null && !result.equalsIgnoreCase("offline")) {
                JSONObject obj = new JSONObject(result);

                if (obj.has("module")) {
                    JSONArray arrayList = obj.getJSONArray("module");

                    if (arrayList.length() != 0) {
                        // Only the first module is parsed; any further entries affect only the
                        // badge count in handleResponse.
                        JSONObject jsonPObj = arrayList.getJSONObject(0);
                        if (jsonPObj.has("content_json")) {
                            obj = jsonPObj.optJSONObject("content_json");

                            if (obj.has("cid")) {

                                // A cid of "", "NA" or "null" (the last two in any case) is
                                // treated as no file, so none of the file fields are set.
                                if ((!obj.optString("cid").equals("")) && (!obj.optString("cid").equalsIgnoreCase("NA")) && (!obj.optString("cid").equalsIgnoreCase("null"))) { // It will consider as file

                                    dataVO.setCid(obj.optString("cid"));
                                    dataVO.setType(obj.optString("type"));
                                    dataVO.setTitle(obj.optString("title"));
                                    if (obj.has("source_url")) {
                                        dataVO.setContentUrl(obj.optString("source_url"));
                                    }
                                    if (obj.has("is_direct_link")) {
                                        // Only "0" and "1" change the direct-link flag; any other
                                        // value leaves the DataVO default.
                                        if (obj.optString("is_direct_link").equals("0")) {
                                            dataVO.setIs_direct_link(false);
                                        } else if (obj.optString("is_direct_link").equals("1")) {
                                            dataVO.setIs_direct_link(true);
                                        }
                                    }
                                }
                                // This block runs even when the cid check failed, so a single
                                // entry can carry both file fields and a message.
                                if (obj.has("sub_type")) { // It will consider as message
                                    dataVO.setTextSubtype(obj.optString("sub_type"));

                                    if (!dataVO.getTextSubtype().equals("null") && !dataVO.getTextSubtype().equals("")) {
                                        JSONObject data_object = obj.optJSONObject("noti_data");
                                        // A noti_id that is not a number, or missing noti_data or
                                        // app_icon objects, throws to the empty catch, which also
                                        // skips setLatestContent at the end.
                                        Integer notiId = Integer.parseInt(data_object.optString("noti_id"));


                                        dataVO.setNotiId(data_object.optString("noti_id"));
                                        dataVO.setAppId(data_object.optString("app_id"));
                                        dataVO.setNotiTimeStamp(data_object.optString("noti_time_stamp"));
                                        dataVO.setNotiAppData(data_object.optString("app_data"));
                                        dataVO.setAppNotiTitle(data_object.optString("app_title"));


                                        AppDatabase.getInstance().insertNotification(notiId, data_object.optString("app_id"), data_object.optString("app_data"), data_object.optString("noti_time_stamp"));

                                        JSONObject jsonIconObject = data_object.optJSONObject("app_icon");
                                        // Picks the icon URL for the session's screen density; any
                                        // density other than ldpi, mdpi or hdpi (for example
                                        // "xxhdpi") falls back to the xhdpi icon.
                                        if (AppSession.getInstance().getScreenDensity().equalsIgnoreCase("ldpi")) {
                                            dataVO.setAppIcon(jsonIconObject.optString("ldpi"));
                                        } else if (AppSession.getInstance().getScreenDensity().equalsIgnoreCase("mdpi")) {
                                            dataVO.setAppIcon(jsonIconObject.optString("mdpi"));
                                        } else if (AppSession.getInstance().getScreenDensity().equalsIgnoreCase("hdpi")) {
                                            dataVO.setAppIcon(jsonIconObject.optString("hdpi"));
                                        } else {
                                            dataVO.setAppIcon(jsonIconObject.optString("xhdpi"));
                                        }

                                    }
                                }
                            }
                        }
                        // Runs whenever the module array is non-empty, even with no content_json,
                        // so the session can receive a DataVO with no fields set.
                        AppSession.getInstance().setLatestContent(dataVO);
                    }
                }
            }
        } catch (Exception je) {

        }
    }

    @Override
    public void onPostExecute(String result) {
        // Runs on the UI thread; a silent run, a null or empty result, or "offline" sends no
        // events and no broadcast.
        if (!silent && result != null && !result.equalsIgnoreCase("") && !result.equalsIgnoreCase("offline")) {
            handleResponse(result);

        }
    }

    @Override
    public void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    public final void handleResponse(String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (object.has("module")) {
                JSONArray moduleArray = object.getJSONArray("module");
                // The badge count is the stored unread count plus the number of modules in the
                // reply, for example 3 unread plus 2 modules gives "5".
                int count = AppDatabase.getInstance().getUnreadCount();
                count = moduleArray.length() + count;
                if (moduleArray.length() != 0) {
                    ActionButtonWebview.fireDocumentEvent("dronahq.app.getbadge", count + "", webView);
                    // The flash event carries only the first module's JSON text.
                    ActionButtonWebview.fireDocumentEvent("dronahq.app.showflash", moduleArray.get(0).toString(), webView);
                    Utils.sendLocalBroadcast("action_get_content_finished", context, null);
                } else {
                    ActionButtonWebview.fireDocumentEvent("dronahq.app.getbadge", count + "", webView);
                    Utils.sendLocalBroadcast("action_get_content_finished", context, null);
                }
            }
        } catch (Exception e) {
            // A reply without "module" sends nothing, and bad JSON is only logged, so listeners
            // waiting for action_get_content_finished get no broadcast in either case.
            Utils.logMessage("e", "Error in get content", e.toString());
        }
    }
}
