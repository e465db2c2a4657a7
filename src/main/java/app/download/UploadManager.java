/*
 * Queues file uploads in the shared AppSession upload queue and runs each one as an AsyncTask that
 * sends a file chunk by chunk, resuming from the byte count stored on its UploadedVO. submit and
 * queueTask put an UploadTask in the queued map. startNext moves the first queued key into the
 * running set if the database still marks it queued. When a task ends, handleResult writes the
 * outcome to AppDatabase and finishTask starts the next upload if the network is available.
 * Observer notifications ('paused', 'stop' or a Boolean) end the chunk loop by setting aborted.
 */
package app.download;

import dhq__.listeners.DownloadListener;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no queue of its own: all queue state lives in AppSession's upload queue, so every
 * UploadManager instance works on the same queue.
 */
public class UploadManager {

    /**
     * Used by the tasks for their ApiClient, the cached image path, string resources and local
     * broadcasts.
     */
    public Context context;
    /**
     * The task most recently started by startNext; finishTask of any task sets it back to null, so
     * with two tasks running it need not point at a running one.
     */
    public AsyncTask<String, Integer, String> currentTask;

    public UploadManager(Context context){
        this.context=context;
    }

    /**
     * A key with no active upload is queued directly. A key whose active task is not RUNNING is
     * dropped from the active map and queued again. A second submit for a key whose task is
     * RUNNING has no effect.
     */
    public void submit(DownloadListener listener, String requestKey, int progress,String strURL,UploadedVO dvo) {

        if (!(AppSession.getInstance().getUploadQueue().getActiveUploads().containsKey(requestKey))) {
            queueTask(listener, requestKey, progress,strURL,dvo);
        } else {
            if (!AppSession.getInstance().getUploadQueue().getActiveUploads().get(requestKey).getStatus().equals(AsyncTask.Status.RUNNING)) {
                AppSession.getInstance().getUploadQueue().getActiveUploads().remove(requestKey);
                queueTask(listener, requestKey, progress,strURL,dvo);
            }
        }
    }

    /**
     * At most two uploads run at once. The running count is read before the queued map is locked,
     * and the method lock only serializes callers on the same manager.
     */
    public final synchronized void startNext(){
        if( (AppSession.getInstance().getUploadQueue().getRunningCount() < 2)) {
            synchronized (AppSession.getInstance().getUploadQueue().getQueuedUploads()) {
                // Only the first pending request is considered
                Iterator<String> iterator = AppSession.getInstance().getUploadQueue().getQueuedUploads().keySet().iterator();
                if (iterator.hasNext()) {
                    String requestKey = iterator.next();
                    // If the database no longer marks the key as queued, nothing starts and the
                    // key stays in the queued map, where it is considered again on the next call.
                    if (AppDatabase.getInstance().isUploadQueued(requestKey)) {
                        // execute passes one empty-string parameter, which doInBackground ignores;
                        // the task leaves the queued map before it is registered as running.
                        currentTask = AppSession.getInstance().getUploadQueue().getQueuedUploads().remove(requestKey).execute("");
                        AppSession.getInstance().getUploadQueue().addRunningTask(requestKey, (UploadManager.UploadTask) currentTask);
                    }
                }
            }
        }
    }

    /**
     * Requests already at 100 percent or more are not uploaded; the listener is told at once that
     * they are complete. Otherwise a new UploadTask replaces any queued task under the same key.
     */
    public final void queueTask(DownloadListener listener, String requestKey, int progress,String strURL,UploadedVO cvo) {
        if (progress < 100) {
            UploadRequest uploadRequest=new UploadRequest(requestKey, progress,strURL, listener, null, false,cvo);
            // An Error thrown while building or storing the task is logged and swallowed, and the
            // code below still tries to start an upload.
            try {
                AppSession.getInstance().getUploadQueue().getQueuedUploads().put(requestKey, new UploadTask(uploadRequest));
            }catch(Error E){
                Utils.logException(null,"","");
            }

            // A new task starts at once only when nothing is running; otherwise it waits until a
            // running task reaches finishTask, which calls startNext.
            if(AppSession.getInstance().getUploadQueue().getRunningCount()<1)
                startNext();
        }
        else {
            if(listener!=null)
                listener.onFileDownloadComplete(progress, context, requestKey);
        }
    }


    /**
     * Uploads the file of one queued request and reports its progress.
     * Observes pause, stop and connectivity changes to abort the upload.
     */
    public class UploadTask extends AsyncTask<String, Integer, String> implements Observer {

        /**
         * aborted is tested by the chunk loop; paused and stopped are set only by update and
         * decide how handleResult stores the record.
         */
        public boolean aborted, paused,stopped;
        /**
         * percentage stays -1 until a chunk is acknowledged in this run; bytesRead holds the count
         * from the latest read.
         */
        public int percentage = -1,bytesRead=0;
        public ApiClient apiClient;
        public UploadRequest request;

        public UploadTask(UploadRequest request) {
            this.request = request;
            // Each task has its own ApiClient, used only after the last chunk to post the upload's
            // JSON to UGC.aspx.
            apiClient=new ApiClient(context);
        }
        @Override
        public String doInBackground(String... params) {
            // This catch reports code 298 and logs, but unlike the OutOfMemoryError branch it does
            // not call handleResult; the result is null on every path.
            try {
                uploadFile(request);
            }catch (Exception e){
                Utils.reportError(298,"URL " + request.getUrl() + " Error:" + e.toString(), AppSession.getInstance().getDeviceId(context), context, e);
                Utils.logException(e,"","");
                return null;
            } catch (OutOfMemoryError e2){
                handleResult(null);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // The broadcast carries no data; the new percentage was already written to the
            // database before publishProgress was called.
            values[0].intValue();
            Utils.sendLocalBroadcast("Update_UploadMAnager",context,null);
            super.onProgressUpdate(values);
        }

        @TargetApi(11)
        @Override
        public void onCancelled(String cid) {
            // The listener is read through get() on each use and may be null, so every callback is
            // guarded.
            if(request.listener.get()!=null)
                request.listener.get().onFileDownloadCancel();
            handleResult(cid);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if(request.listener.get()!=null)
                request.listener.get().onFileDownloadStarted();
            Utils.sendLocalBroadcast("Update_UploadMAnager",context,null);
        }


        public final String uploadFile(UploadRequest request){
            // Spaces in the URL become %20; other characters are sent as given. The device id is
            // also the token passed to error reports.
            String strURL=request.getUrl().replace(" ", "%20");
            String csfrToken= AppSession.getInstance().getDeviceId(context);
            String cid=null;
            InputStream inputStream = null;
            try {
                UploadedVO cvo=null;
                if(this.request.getUploadedVO()!=null)
                    cvo=request.getUploadedVO();
                String filepath=null,extension=null;
                if(request.getRequestKey()!=null){
                    // A non-null request key makes the UploadedVO required: a null one throws here
                    // and the catch below reports it. The extension is the text after the last
                    // dot, so 'clip.mp4' gives 'mp4'; with no dot, lastIndexOf returns -1 and the
                    // whole path is used.
                    filepath=cvo.getFilePath();
                    extension=filepath.substring(filepath.lastIndexOf(".")+1,filepath.length()) ;
                }
                File file = null;
                // Without storage access the file stays null and opening the stream fails into the
                // catch block. A missing file returns 'filedeleted' from here with only the
                // finally block run.
                if(Utils.hasStorageAccess() && cvo!=null && filepath!=null) {
                    file=new File(filepath);
                    if(!file.exists()){
                        return "filedeleted";
                    }
                }
                inputStream = new FileInputStream(file);

                // TOTAl_BYTES starts as the count already uploaded, grows with each acknowledged
                // chunk and is sent as the offset. The buffer is the file's full length, so one
                // read can return the whole file.
                int TOTAl_BYTES=(int)cvo.getBytes();
                FileBody fb=new FileBody(file);
                int BYTE_ARRAY_SIZ = (int) fb.getContentLength();
                byte[] data = new byte[BYTE_ARRAY_SIZ];
                int totalBytes=0;
                // Bytes already uploaded are skipped; the upload stops on abort or on any response other than "1"
                while(((bytesRead = inputStream.read(data, 0, data.length)) != -1) && !(aborted)) {
                    // totalBytes counts bytes read so far. With 400 bytes stored and reads of 400
                    // then 600, the first gives 400 >= 400 and is skipped; the second gives 400 >=
                    // 1000, false, and is sent. The read runs before aborted is tested, so an
                    // abort discards one read.
                    totalBytes=totalBytes + bytesRead;
                    if(TOTAl_BYTES >= totalBytes)
                        continue;

                    // Each chunk goes to the URL on port 9091 with the request key, current
                    // offset, content type and extension.
                    String response=Utils.uploadChunk(strURL,9091,context,data,request.getRequestKey(),TOTAl_BYTES+"",cvo.getType(),extension);
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        // A JSON reply with 'success' is a profile-image reply: the image URL (or
                        // an empty string) is stored in the session, the session is saved and the
                        // user's cached .png is deleted, whatever the value of 'success'.
                        if(json.has("success"))
                        {
                            String success=json.optString("success");
                            String profileImageUrl=json.optString("profile_image_url","");
                            AppSession.getInstance().getMetaVO().getUserVO().setUser_profile_image(profileImageUrl);
                            AppDatabase.getInstance().saveSession(AppSession.getInstance().getMetaVO());

                            Utils.deleteFile(new File(context.getFilesDir() +"/dhq/Images/"+AppDatabase.getInstance().getImageFilePrefix(AppSession.getInstance().getDeviceId(context))+ AppSession.getInstance().getMetaVO().getUserVO().getName()+ ".png"));

                            if(success.equals("1")) {
                                percentage = 100;

                                Utils.sendLocalBroadcast("action_download_profile_image",context,null);

                                // handleResult(null) sees 100 percent, removes the uploading
                                // record and finishes the task; returning here keeps it from
                                // running a second time after the loop.
                                handleResult(null);
                                return null;
                            }
                        }
                    }catch(Exception jex){
                        Utils.logMessage("d","HERE I GOT EXCEPTION",jex.toString());
                        // a chunk of an ordinary upload is answered "1", not with a profile image
                        if(!response.equalsIgnoreCase("1"))
                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.failed_to_upload_profile_image),11,0,false,"");
                    }

                    // Only a plain '1' acknowledges a chunk; a JSON reply or any other text ends
                    // the loop. For example, offset 0, 250 bytes read of a 1000-byte file and
                    // reply '1' give offset 250 and percentage 25.
                    if(response.equalsIgnoreCase("1")) {
                        TOTAl_BYTES=TOTAl_BYTES + bytesRead;
                        int previousPercentage=percentage;
                        percentage= (int) ((float) TOTAl_BYTES * 100.0 / (float) BYTE_ARRAY_SIZ);
                        // The record is written and progress published only when the whole-number
                        // percentage changes.
                        if(previousPercentage!=percentage) {
                            cvo.setUploading(true);
                            cvo.setBytes(TOTAl_BYTES);
                            cvo.setPercentage(percentage);
                            AppDatabase.getInstance().updateUpload(cvo);
                            publishProgress(percentage);
                        }
                    } else {
                        break;
                    }
                }
                // Only a fully sent file is registered: the UploadedVO's JSON is posted to
                // UGC.aspx and the reply becomes cid; without network cid is 'offline'. An abort
                // or refused chunk leaves percentage below 100 and cid null.
                if(percentage==100){
                    if(Utils.isNetworkAvailable(context))
                        cid=apiClient.postRequest(cvo.getJsonObject(), "UGC.aspx",9091);
                    else
                        cid="offline";
                }
            }catch (Exception  e){
                // Any exception, including one from a null UploadedVO or file, is reported with
                // code 350; handleResult still runs with cid as it was.
                Utils.reportError(350,"URL " + strURL + " Error:" + e.toString(), csfrToken, context, e);
                Utils.logException(e, "", "");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            handleResult(cid);
            return null;
        }

        /**
         * 99 and 100 both count as finished: the uploading record is deleted and cid, the server
         * reply or a marker string, picks the notification. Lower values are stored for a later
         * resume, unless the task is stopped or no chunk was acknowledged.
         */
        public final void handleResult(String cid){
            boolean boolSavetoDB=false;
            if(percentage>=99 && percentage<=100){
                percentage=100;
                AppDatabase.getInstance().deleteRecord(request.getRequestKey(),"file_uploading_table","_cid");
                if (cid != null) {
                    JSONObject json;
                    try {
                        json = new JSONObject(cid);
                        if (json.has("cid")) {
                            // A 'cid' reply means the content was registered; its id goes on the
                            // UploadedVO and the status becomes 'sent'.
                            request.getUploadedVO().setContentcid(json.getString("cid"));
                            boolSavetoDB=true;
                            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.file_sent_succesfully),11,0,false,"");
                        } else if (json.has("resp")) {

                            // A 'resp' reply carries an error code with one message per listed
                            // code; an unlisted code such as '8' shows the unknown-error text
                            // followed by the code.
                            String serverStatus = json.optString("resp");
                            if (serverStatus.equalsIgnoreCase("0"))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.server_exception),11,0,false,"");
                            else if (serverStatus.equalsIgnoreCase("2"))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.no_right_ugc),11,0,false,"");
                            else if (serverStatus.equalsIgnoreCase("3"))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.ugc_title_exists),11,0,false,"");
                            else if (serverStatus.equalsIgnoreCase("4"))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.file_extension_unsupported),11,0,false,"");
                            else if (serverStatus.equalsIgnoreCase("5"))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.contenttype_unsupported),11,0,false,"");
                            else if (serverStatus.equalsIgnoreCase("6"))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.conversion_failed),11,0,false,"");
                            else if (serverStatus.equalsIgnoreCase("7"))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.ugc_upload_failed),11,0,false,"");
                            else if (serverStatus.equalsIgnoreCase("9"))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.ugc_push_licence_expired),11,0,false,"");
                            else
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.unknown_error)+serverStatus,11,0,false,"");
                        }
                    } catch (JSONException e) {
                        // A reply that is not JSON, such as 'offline' or the empty string from
                        // onCancelled, saves the UGC.aspx request through saveFailedRequest. The
                        // message is picked by marker, and any other text gets the
                        // server-exception message.
                        Utils.saveFailedRequest(request.getUploadedVO().getJsonObject(),"UGC.aspx",context);
                        if(cid.equalsIgnoreCase("timedout"))
                            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.connection_timeout_exception),11,0,false,"");
                        else if(cid.equalsIgnoreCase("wrongsettings")) {
                            // Proxy errors use their own title and notification id 16 instead of
                            // 11.
                            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.server_connection_error), context.getResources().getString(R.string.wrongproxysettings), 16,0,false,"");
                        } else if(cid.equalsIgnoreCase("offline"))
                            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.no_connectivity),11,0,false,"");
                        else if (cid.equalsIgnoreCase("filedeleted"))
                            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.content_deleted_by_user),11,0,false,"");
                        else
                            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.systemmessage), context.getResources().getString(R.string.server_exception),11,0,false,"");
                        Utils.logException(e, "", "");
                    }
                }
                // an upload the server refused or never got is kept as failed (not one cancelled), to be sent again
                if(boolSavetoDB || !stopped)
                    AppDatabase.getInstance().updateUploadStatus(request.getUploadedVO(), boolSavetoDB ? "sent" : "sent_but_failed");
            }
            else if(paused){
                // A paused upload keeps its percentage with uploading false.
                request.getUploadedVO().setPercentage(percentage);
                request.getUploadedVO().setUploading(false);
                AppDatabase.getInstance().updateUpload(request.getUploadedVO());
            } else {
                // Otherwise, for example after a Boolean abort or a refused chunk, the record
                // keeps its percentage with uploading true.
                request.getUploadedVO().setPercentage(percentage);
                request.getUploadedVO().setUploading(true);
                AppDatabase.getInstance().updateUpload(request.getUploadedVO());
            }
            // A run that acknowledged no chunk still has percentage -1, so its record is deleted
            // just as a stopped one is.
            if(percentage==-1 || stopped){
                AppDatabase.getInstance().deleteRecord(request.getRequestKey(), "file_uploading_table", "_cid");
            }

            finishTask();
        }

        public final void finishTask() {
            // Clears the shared currentTask and drops this key from the running set before the
            // listener is told. With no listener, Stop_Download is broadcast instead. The next
            // upload starts only while the network is available; otherwise queued tasks wait for
            // another startNext call.
            currentTask=null;
            AppSession.getInstance().getUploadQueue().removeRunningTask(request.getRequestKey());
            if(request.listener.get()!=null)
                request.listener.get().onFileDownloadComplete(percentage, context, request.getRequestKey());
            else
                Utils.sendLocalBroadcast("Stop_Download",context,null);

            Utils.sendLocalBroadcast("Update_UploadMAnager",context,null);
            if(Utils.isNetworkAvailable(context)){
                startNext();
            }
        }

        public void setAborted(boolean aborted) {
            this.aborted = aborted;
        }

        @Override
        public void update(Observable arg0, Object arg1) {

            // 'paused' and 'stop' both set paused and aborted; only 'stop' sets stopped, which
            // makes handleResult delete the record. Any other value is cast to Boolean, so arg1
            // must be a non-null Boolean: true aborts the loop and false changes nothing.
            if (arg1.equals("paused")) {
                paused = true;
                setAborted(true);
            } else if (arg1.equals("stop")) {
                paused = true;
                stopped=true;
                setAborted(true);
            } else {
                boolean isConnected = (Boolean) arg1;
                if (isConnected)
                    setAborted(true);

            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            if(request.listener.get()!=null)
                request.listener.get().onFileDownloadCancel();
            // An empty cid is not JSON, so when percentage is 99 or more handleResult saves the
            // request as failed and shows the server-exception message.
            handleResult("");
        }

    }           //// End of Upload-Task Class

}
