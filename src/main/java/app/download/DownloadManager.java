/*
 * Queues and runs content downloads. queueDownload either reports an item as already finished or
 * wraps it in a DownloadTask and adds both to the shared DownloadQueue. Each DownloadTask's
 * background step picks a target path, probes the URL with an HttpURLConnection, checks free space
 * and then enqueues a FileDownloader task tagged with the cid and the request. From then on, that
 * task's listener writes progress and state to AppDatabase, removes the cid from DownloadQueue
 * when it ends, pauses or fails, and sends local broadcasts so views refresh. The cid currently on
 * screen (AppConfig.getCurrentCid) also gets progress broadcasts, notifications and toasts.
 */
package app.download;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import app.notification.AppSession;
import app.notification.DownloadChecker;
import app.notification.NotificationHelper;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.ContentVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import dhq__.config.AppConfig;
import dhq__.queue.DownloadQueue;
import dhq__.listeners.DownloadListener;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import app.net.ApiClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds the Context that every task uses for ApiClient, resource strings and local broadcasts.
 * Each queued request gets its own inner DownloadTask.
 */
public class DownloadManager {
    public static String TAG = "a";
    public Context context;
    public boolean cancelled = false;

    public DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * A DownloadChecker status of -3, or a res of 100, skips the queue and reports completion at
     * once with res. For example, res 100 calls listener.onFileDownloadComplete(100, context,
     * cid). Any other case builds a request and queues it.
     */
    public void queueDownload(DownloadListener fileDownloadListener,String cid, int res, String remoteUrl,DataVO dataVO,int priority) {
        if(DownloadChecker.getDownloadStatus(cid)!=-3 && res != 100) {
            UploadRequest fileUploadRequest = new UploadRequest(cid,res,remoteUrl,fileDownloadListener,dataVO,false,null);
            // The cid currently on screen always gets priority 3, whatever priority the caller
            // passed.
            if (AppConfig.getCurrentCid() != null && AppConfig.getCurrentCid().equals(cid))
                fileUploadRequest.setPriority(3);
            else
                fileUploadRequest.setPriority(priority);
            try {
                // The task is not executed here. It is handed to DownloadQueue together with the
                // request it wraps.
                DownloadTask videoDownloadManager = new DownloadTask(fileUploadRequest);
                DownloadQueue.getInstance().add(fileUploadRequest, videoDownloadManager);
            } catch (Error e) {
                Utils.logException(null,"","");
            }
        }else{
            // With no listener, only a category zip gets the automatic post-download step, and no
            // other notice is sent.
            if(fileDownloadListener!=null)
                fileDownloadListener.onFileDownloadComplete(res,context,cid);
            else if(isCatZipFile(cid,remoteUrl)) {
                Utils.logMessage("e","DownloaderQue->addToQue","Auto Process Zip file complete");
                Utils.onZipDownloadComplete(context, 100, cid);
            }
        }
    }
    /**
     * The cid must start with "cat" and the URL must end with ".zip", both checked
     * case-sensitively. So "cat12" with ".../a.zip" gives true, and with ".../a.ZIP" gives false.
     * A null cid or null URL gives false.
     */
    public final boolean isCatZipFile(String cid,String remoteUrl){
        return cid != null && remoteUrl != null && cid.startsWith("cat") && remoteUrl.endsWith(".zip");
    }
    /**
     * Runs one request: the probe and enqueue happen in doInBackground, and the transfer itself
     * happens later in the FileDownloader listener callbacks.
     */
    public class DownloadTask extends AsyncTask<String, Integer, Integer> implements Observer {
        public ApiClient helper;
        public UploadRequest item;
        /**
         * This field shadows the outer cancelled, so inside this task and its listener the name
         * refers to this flag. Only the low-storage path in downloadFile sets it.
         */
        private volatile boolean cancelled = false;

        public DownloadTask(UploadRequest mediaFileUploader) {

            item = mediaFileUploader;

            // The ApiClient is used only in completed, to merge the finished item into the content
            // map.
            helper = new ApiClient(context);
        }

        @Override
        public Integer doInBackground(String... params) {
            // The result starts at 0, so an exception or OutOfMemoryError returns 0, and
            // onPostExecute then removes the cid from the queue.
            Integer result = 0;

            try {
                result = downloadFile(item);
            } catch (Exception e) {
                Utils.reportError(287, "URL " + item.getUrl() + " Error:" + e.toString(), AppSession.getInstance().getDeviceId(context), context, e);
                Utils.logException(e,"","");
            } catch (OutOfMemoryError e) {
                Utils.logMessage("e", DownloadManager.class.getName(), "OutOfMemoryError, Cid:" + item.getCid() + " Error:" + e.toString());
            }

            return result;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onCancelled(Integer result) {
            super.onCancelled(result);
            Utils.logMessage("e", DownloadManager.class.getName(), "VideoDownloadManager Cancelled,Result:" + result + " Cid:" + item.getCid());

            // A cancelled task gives up its queue slot under its cid, the same way the no-argument
            // onCancelled does.
            DownloadQueue.getInstance().remove(item.getCid());
        }

        /**
         * Called from completed with 100. When the request's listener reference yields null, a
         * category zip is auto-processed and Stop_Download is broadcast instead.
         * Update_DownloadMAnager is sent in both cases, unless this task's flag was set.
         */
        public final void notifyTaskComplete(int result, UploadRequest all) {
            if (!cancelled) {
                if (all.getListener().get() != null)
                    all.getListener().get().onFileDownloadComplete(result, context, all.getCid());
                else {
                    if(isCatZipFile(all.getCid(),all.getUrl())) {
                        Utils.logMessage("e", "DownloaderQue->onTaskComplete", "Auto Process Zip file complete");
                        Utils.onZipDownloadComplete(context, result,all.getCid());
                    }
                    Utils.sendLocalBroadcast("Stop_Download", context, null);
                }
                Utils.sendLocalBroadcast("Update_DownloadMAnager", context, null);
            }
        }

        

        @Override
        public void onPostExecute(final Integer result) {
            super.onPostExecute(result);

            // A non-zero result is the probe's HTTP status, meaning FileDownloader now owns the
            // transfer. Its completed, paused or error callback removes the cid later. Only a 0
            // result, from an early stop, is removed here.
            if (result == 0) {
                DownloadQueue.getInstance().remove(item.getCid());
            }
        }

        
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // This runs before doInBackground. A present listener is told the download started;
            // otherwise Start_Download is broadcast.
            if (item.getListener().get() != null)
                item.getListener().get().onFileDownloadStarted();
            else {
                Utils.sendLocalBroadcast("Start_Download", context, null);
            }

            Utils.sendLocalBroadcast("refresh_view", context, null);
            Utils.sendLocalBroadcast("Update_DownloadMAnager", context, null);

        }

        @Override
        public void update(Observable observable, Object data) {
            // Either the string "paused" or Boolean true pauses the transfer. Boolean false leaves
            // it running.
            if (data.equals("paused")) {
                setPausedState(true);

            } else if ((Boolean) data) {
                setPausedState(true);
            }
        }

        /**
         * Passing false does nothing. Pausing by listener stops every FileDownloader task bound to
         * this task's listener instance.
         */
        public void setPausedState(boolean paused) {
            // a paused download stops its transfer
            if (paused)
                FileDownloader.getImpl().pause(listener);
        }
        
        @Override
        public void onCancelled() {
            super.onCancelled();

            Utils.logMessage("e", DownloadManager.class.getName(), "VideoDownloadManager Cancelled, Cid:" + item.getCid());

            DownloadQueue.getInstance().remove(item.getCid());
        }

        /**
         * Works out the target path, opens a probe connection, checks free space and then hands
         * the transfer to a FileDownloader task. It returns the probe's HTTP status, or 0 when
         * it stops early; the bytes are written later through the listener callbacks.
         */
        public final int downloadFile(UploadRequest item) {

            // progress is never raised here, so the probe's Range header is always "bytes=0-",
            // which asks for the whole file.
            int progress = 0;
            // Only spaces are encoded. For example, ".../a b.mp4" becomes ".../a%20b.mp4", and
            // other characters pass through unchanged.
            String fileUrl = item.getUrl().replace(" ", "%20");
            HttpURLConnection connection = null;
            DataVO dataVO = null;
            String optionalName = "";
            String cid = item.getCid();
            if(item.getDataVO()!=null){
                dataVO = item.getDataVO();
                // The display name gets a trailing space so it can prefix error text. For example,
                // "Intro" gives "Intro " followed by the low-storage message.
                optionalName=dataVO.getOptionalName()+" ";
            }
            String filePath = "";

            URL url = null;
            try {
                // Types are compared ignoring case, so "V" gives /dhq/Videos/<cid>.mp4. Zips are
                // chosen only when no earlier type matches and the cid merely contains "cat",
                // which is looser than isCatZipFile.
                if(dataVO!=null && dataVO.getType().equalsIgnoreCase("v")) {
                    filePath = Utils.getMemoryFilePath("/dhq/Videos", context, cid + ".mp4");
                }else if(dataVO!=null && dataVO.getType().equalsIgnoreCase("audio")) {
                    filePath = Utils.getMemoryFilePath("/dhq/Audios", context, cid + ".mp3");
                }else if(dataVO!=null && dataVO.getType().equalsIgnoreCase("pdf")) {
                    filePath = Utils.getMemoryFilePath("/dhq/PDF", context, cid + ".pdf");
                }else if (cid.contains("cat")) {
                    filePath = Utils.getMemoryFilePath("/dhq/ZIPS", context, cid + ".zip");
                }


                url = new URL(fileUrl);
            } catch (MalformedURLException e) {
                // The notification is shown only for the cid on screen with a known type: video
                // and audio pass 22, and other types pass 23.
                if(AppConfig.getCurrentCid()!=null && AppConfig.getCurrentCid().equalsIgnoreCase(cid) && dataVO!=null){
                    if(dataVO.getType().equalsIgnoreCase("v") || dataVO.getType().equalsIgnoreCase("audio"))
                        NotificationHelper.handleNotification(context,context.getResources().getString(R.string.wrong_url_error),cid,22,0,true,"");
                    else
                        NotificationHelper.handleNotification(context,context.getResources().getString(R.string.wrong_url_error),cid,23,0,true,"");
                }
                // Returning 0 makes onPostExecute drop the cid from the queue.
                Utils.reportError(288, "URL " + fileUrl + " Error:" + e.toString(), AppSession.getInstance().getDeviceId(context), context, e);
                Utils.logException(e, "", "");
                return 0;
            }

            try {
                connection = (HttpURLConnection) url.openConnection();
                File f =null;
                // A file already at the path is deleted when the stored progress for the cid is
                // -1, so the download starts from an empty file.
                if (new File(filePath).exists() && AppDatabase.getInstance().getDownloadProgress(cid) == -1) {
                    f = new File(filePath);
                    Utils.logMessage("e","Zip Available but progress is -1","Deleting, Path - "+f.getAbsolutePath());
                    f.delete();
                }
                connection.setRequestProperty("Range", "bytes=" + progress + "-");
                connection.setDoInput(true);
                // The connect timeout is 120000 ms, which is two minutes.
                connection.setConnectTimeout(120000);

            } catch (Exception e) {
                if(AppConfig.getCurrentCid()!=null && AppConfig.getCurrentCid().equalsIgnoreCase(cid) && dataVO!=null){
                    if(dataVO.getType().equalsIgnoreCase("v") || dataVO.getType().equalsIgnoreCase("audio"))
                        NotificationHelper.handleNotification(context,context.getResources().getString(R.string.wrong_url_error),cid,22,0,true,"");
                    else
                        NotificationHelper.handleNotification(context,context.getResources().getString(R.string.wrong_url_error),cid,23,0,true,"");
                }
                Utils.reportError(112, "URL " + fileUrl + " Error:" + e.toString(), AppSession.getInstance().getDeviceId(context), context, e);
                Utils.logException(e, "", "");
                return 0;
            }
            int statuscode = 0;
            try {
                connection.connect();
                // This is the size the server announces for the probe. For example, with 100 MB
                // free and an 85 MB file, 100 - 20 = 80 is less than 85, so the download stops
                // with 9008. Only paths starting with /data are checked.
                long contentLength = connection.getContentLength();
                // Not enough internal storage left for this download
                if (filePath.startsWith("/data") && Utils.toMegabytes(Utils.getAvailableMemory()) - 20L < Utils.toMegabytes(contentLength)) {
                    // This sets the task's own flag, so notifyTaskComplete stays silent for this
                    // task only.
                    cancelled = true;
                    // The on-screen notification covers only video, audio and pdf types; any other
                    // type reaches this branch without one.
                    if (dataVO != null) {
                        if (dataVO.getType().equalsIgnoreCase("v") || dataVO.getType().equalsIgnoreCase("audio")) {
                            if (AppConfig.getCurrentCid() != null && AppConfig.getCurrentCid().equalsIgnoreCase(cid))
                                NotificationHelper.handleNotification(context, context.getResources().getString(R.string.msgbox_title_Info), cid, 22, 9008, true, "");
                        } else if (dataVO.getType().equalsIgnoreCase("pdf") && AppConfig.getCurrentCid() != null
                                && AppConfig.getCurrentCid().equalsIgnoreCase(cid)) {
                            NotificationHelper.handleNotification(context, context.getResources().getString(R.string.msgbox_title_Info), cid, 23, 9008, true, "");
                        }
                    }
                    // Category cids get no error-message entry. For other cids, the last argument
                    // is false when a 9008 entry already exists and true when it does not.
                    if (!cid.contains("cat")) {
                        if (AppDatabase.getInstance().hasErrorEntry("9008", cid))
                            Utils.addErrorMessage(cid, 9008, optionalName + context.getResources().getString(R.string.sdcardabsent_lowcache), false, 0);
                        else
                            Utils.addErrorMessage(cid, 9008, optionalName + context.getResources().getString(R.string.sdcardabsent_lowcache), true, 0);
                    }
                    Utils.reportError(9008, "Low cache Memory for content download :" + filePath, AppSession.getInstance().getDeviceId(context), context, null);
                    return 0;
                }
                // The response code is read only after the space check passes. It becomes
                // downloadFile's return value.
                statuscode = connection.getResponseCode();
            } catch (IOException e) {
                if (AppConfig.getCurrentCid() != null && AppConfig.getCurrentCid().equalsIgnoreCase(cid) && dataVO != null) {
                    if (dataVO.getType().equalsIgnoreCase("v") || dataVO.getType().equalsIgnoreCase("audio"))
                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.server_connection_error), cid, 22, 0, true, "");
                    else
                        NotificationHelper.handleNotification(context, context.getResources().getString(R.string.server_connection_error), cid, 23, 0, true, "");
                }
                Utils.reportError(112, "URL " + fileUrl + " Error:" + e.toString(), AppSession.getInstance().getDeviceId(context), context, e);
                Utils.logException(e, "", "");

                return 0;
            } finally {
                // The probe connection is always closed; FileDownloader opens its own connection
                // for the transfer.
                connection.disconnect();
            }

            // Only start the download while the cid is still in the downloading table
            if(AppDatabase.getInstance().existsInTable(cid,"video_downloading_table", "_videocid")){
                // Reaching this point means the cid is still listed, so the real transfer is
                // created against the same encoded URL and target path.
                Utils.logMessage("e","Actual Downloading Start/Resume","cid->"+cid);
                BaseDownloadTask task = FileDownloader.getImpl().create(fileUrl);

                task.setListener(listener);
                task.setPath(filePath);
                // Both tags let each listener callback recover the cid and the request from the
                // BaseDownloadTask alone.
                task.setTag(AppConfig.BDT_KEY_CID, cid);
                task.setTag(AppConfig.BDT_KEY_OBJ, item);

                // enqueue adds the task to FileDownloader's queue under this listener and returns
                // the task id stored below. start(listener, false) then runs that queue in
                // parallel rather than serially.
                final int id = task.asInQueueTask()
                        .enqueue();

                FileDownloader.getImpl().start(listener,false);

                // Store the task id and file path for this cid
                AppDatabase.getInstance().saveDownloadTask(cid,id,filePath,item.getUrl());
            }else {
                // The cid was removed from the downloading table after the probe started, so
                // nothing is enqueued and the 0 result lets onPostExecute clear the queue entry.
                Utils.logMessage("e","Unable to start Downloading as it is Deleted from Downloading table","cid->"+cid);
                statuscode = 0;
            }
            return  statuscode;
        }

        /**
         * Each DownloadTask owns one listener instance. pause, enqueue and start all key on it, so
         * each request's FileDownloader work is grouped by this object.
         */
        public final FileDownloadListener listener = new FileDownloadListener() {

            @Override
            public void warn(BaseDownloadTask task) {
                UploadRequest item = (UploadRequest) task.getTag(AppConfig.BDT_KEY_OBJ);
                Utils.logMessage("e", DownloadManager.class.getName(), "FileDownloadListener warn, Cid:" + item.getCid() );
            }

            @Override
            public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // The float math gives a whole percentage. For example, 512 of 2048 bytes gives
                // 25, and a total of 0 or less, meaning the size is unknown, gives 0.
                int progress = totalBytes > 0 ? (int) (((float)soFarBytes/(float)totalBytes)*100) : 0;
                UploadRequest item = (UploadRequest) task.getTag(AppConfig.BDT_KEY_OBJ);
                Utils.sendLocalBroadcast("Update_DownloadMAnager", context, null);

                // Only the on-screen cid gets the detailed broadcast, carrying the cid and the
                // percentage in the Bundle.
                if(item.getCid().equalsIgnoreCase(AppConfig.getCurrentCid())){
                    Bundle info = new Bundle();
                    info.putString("downloadContentCid",item.getCid());
                    info.putInt("action_progress_update",progress);
                    Utils.sendLocalBroadcast("action_progress_update", context, info);
                }

                // While running, the state is stored with "true". The paused, error and completed
                // callbacks store "false".
                AppDatabase.getInstance().updateDownloadState(item.getCid(),progress+"","true");

                // The percentage also goes through AsyncTask's progress channel.
                publishProgress(progress);
            }

            @Override
            public void completed(BaseDownloadTask task) {
                UploadRequest item = (UploadRequest) task.getTag(AppConfig.BDT_KEY_OBJ);
                // The cid leaves the queue before the database write, and 100 is stored with
                // "false".
                DownloadQueue.getInstance().remove(item.getCid());

                String cid =item.getCid();

                AppDatabase.getInstance().updateDownloadState(cid,"100","false");

                publishProgress(100);
                Utils.logMessage("e", "DownloaderQue->completed()", "Download Complete ->" + cid);

                if(cid.equalsIgnoreCase(AppConfig.getCurrentCid())){
                    Bundle info = new Bundle();
                    info.putString("downloadContentCid",cid);
                    info.putInt("action_progress_update",100);
                    Utils.sendLocalBroadcast("action_progress_update", context, info);
                }

                DataVO dataVO = item.getDataVO();
                // Update the content map with the downloaded item
                if(dataVO!=null) {
                    // A video is kept encrypted; VideoPlayerDialog decrypts it to play.
                    if (dataVO.getType().equalsIgnoreCase("v"))
                        Utils.encryptOrDecryptFile(new File(task.getPath()), true, true, true);
                    // The shared data store's map is updated in place by ApiClient, set back on
                    // the store, and the item is saved to AppDatabase.
                    ContentVO contentVO = AppSession.getInstance().getDataStore();
                    LinkedList<DataVO> map = contentVO.getMap();
                    helper.updateContentMap(dataVO,map,false);
                    contentVO.setMap(map);
                    AppDatabase.getInstance().saveContentData(cid,dataVO);
                }

                Utils.sendLocalBroadcast("refresh_view", context, null);
                // For the on-screen cid, open_pdf is sent only when the type is neither v nor
                // audio.
                if(dataVO!=null && AppConfig.getCurrentCid() != null && AppConfig.getCurrentCid().equalsIgnoreCase(cid)) {
                    String type = dataVO.getType();
                    if(type.equalsIgnoreCase("v") || type.equalsIgnoreCase("audio")){
                        if (type.equalsIgnoreCase("pdf")) {
                            Utils.sendLocalBroadcast("open_pdf", context, null);
                        }
                    }else
                        Utils.sendLocalBroadcast("open_pdf", context, null);
                }

                // Listeners are told last, after the file, the map and the database have been
                // updated.
                notifyTaskComplete(100, item);
            }

            @Override
            public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // The same percentage math as progress applies here. The state is stored with
                // "false" and the queue slot is freed.
                int progress = totalBytes > 0 ? (int) (((float)soFarBytes/(float)totalBytes)*100) : 0;

                AppDatabase.getInstance().updateDownloadState(item.getCid(),progress+"","false");

                DownloadQueue.getInstance().remove(item.getCid());
                setPausedState(true);
            }

            @Override
            public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            public void error(BaseDownloadTask task, Throwable e) {
                UploadRequest item = (UploadRequest) task.getTag(AppConfig.BDT_KEY_OBJ);
                Utils.logMessage("i", DownloadManager.class.getName(), "Task Cancelled");

                // When the listener reference yields null, the call throws; the exception is
                // caught and logged so the cleanup below still runs.
                try {
                    item.listener.get().onFileDownloadCancel();
                } catch (Exception e1) {
                    Utils.logException(e1,"error",getClass().getSimpleName());
                }

                DownloadQueue.getInstance().remove(item.getCid());

                // A failed download resets its stored progress to "0" with "false".
                AppDatabase.getInstance().updateDownloadState(item.getCid(),"0","false");

                // Only the on-screen cid with a DataVO gets a toast, prefixed with the item's
                // display name.
                if(AppConfig.getCurrentCid()!=null && AppConfig.getCurrentCid().equalsIgnoreCase(item.getCid())){
                    if(item.getDataVO()!=null){
                        if(item.getDataVO().getType().equalsIgnoreCase("v") || item.getDataVO().getType().equalsIgnoreCase("audio"))
                            Toast.makeText(context,item.getDataVO().getOptionalName()+context.getResources().getString(R.string.video_download_error),Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(context,item.getDataVO().getOptionalName()+context.getResources().getString(R.string.video_download_error),Toast.LENGTH_LONG).show();
                    }
                }

                Utils.logException((Exception) e,"error", TAG);

            }
        };

    }
}
