/*
 * Drives background sync for categories and for queued HTTP work. Forced-category handling clears
 * stale zip folders on disk and then queues a fresh download. Upload sync turns each stored
 * request into a JSON or multipart Volley request and deletes the stored row on a 2xx reply; once
 * every request has answered, it raises a single upload-complete event carrying the failure count.
 * Download sync fetches each URL, saves the body as a JSON file and records the fetch time, which
 * isOlderThanHours later reads to judge staleness. All network work goes through the shared
 * ApplicationController queue, so results arrive later in callbacks.
 */
package app.notification;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.cysaro.cordova.dronahq.DronaHQ;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DownloadSyncVO;
import com.cysaro.dronalite.vo.UploadSyncVo;
import com.cysaro.ijp.R;

import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.net.JsonUploadRequest;
import app.net.MultipartUploadRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadUploadSync {

    /**
     * Set lazily by getInstance. Because the field is public and non-final it can also be assigned
     * directly, and getInstance then returns whatever is stored here.
     */
    public static DownloadUploadSync instance;

    /**
     * Thin wrapper over logException, used from the request callbacks, so every entry is tagged
     * with the name DownloadUploadUtils.
     */
    public static void reportError(Exception ex, String methodName) {
        logException(ex,methodName);
    }

    /**
     * Walks every category and forces a download only when the relevant zip download type equals
     * FORCE, ignoring case. When a category carries product details, those details decide and are
     * the ones downloaded; otherwise the category itself is used. In both cases the outer category
     * id names the package folder and the suffix is empty.
     */
    public static void forceDownloadCategories(Context context, ArrayList<CategoryVO> catArray,
                                               dhq__.listeners.DownloadListener downloadHandler) {
        for (int i = 0; i < catArray.size(); i++) {
            CategoryVO categoryVO = catArray.get(i);

            String catId = categoryVO.getCategoryId();

            if(categoryVO.getProdDetailsVO() == null) {
                if (categoryVO.getZipDownloadType().equalsIgnoreCase("FORCE")) {
                    processForcedDownload(context, categoryVO, catId, "", downloadHandler);
                }
            }else if(categoryVO.getProdDetailsVO() != null && categoryVO.getProdDetailsVO().getZipDownloadType().equalsIgnoreCase("FORCE")){
                processForcedDownload(context, categoryVO.getProdDetailsVO(), catId, "", downloadHandler);
            }
        }
    }

    /**
     * Prepares disk state for a forced download and then queues it. Utils supplies three paths for
     * the same category id and suffix: the old version, the current version and an unversioned
     * base folder. A null categoryVO does nothing.
     */
    public static void processForcedDownload(Context context, CategoryVO categoryVO, String catId, String suffix, dhq__.listeners.DownloadListener downloadHandler) {
        if (categoryVO != null) {
            String oldZipVersion = categoryVO.getOldZipVersionCode();
            String oldZipLocation = Utils.getZipPackagePath(context, catId, oldZipVersion, suffix);

            String currentZipVersion = categoryVO.getZipVersionCode();
            String currentZipLocation = Utils.getZipPackagePath(context, catId, currentZipVersion, suffix);

            String baseZipLocation = Utils.getOlderZipPackagePath(context, catId, suffix);

            File oldFile = new File(oldZipLocation);
            File file = new File(currentZipLocation);
            File baseFile = new File(baseZipLocation);

            try {

                //check if current zip version is present but it is empty as well.
                if (file.exists()) {
                    // Only an empty current-version folder is removed; a populated one is left in
                    // place. If the path is a plain file, listFiles returns null, and the
                    // resulting exception is logged by the catch below, which also skips the
                    // old-folder cleanup.
                    if (file.listFiles().length == 0) {
                        Utils.deleteRecursively(file);
                        Utils.logMessage("e", "DownloadUploadUtils -> fnProcessForcedDownloadEnvSpecific", "Delete Current folder = " + file.getAbsolutePath());
                    }
                }

                // Old folders are cleared only when a new zip is wanted. The versioned old folder
                // takes priority: the base folder is removed only when no old versioned folder
                // exists, so at most one of the two is deleted per call.
                if (categoryVO.isDownloadZip()) {

                    //check if old exists than delete.
                    if (oldFile.exists()) {
                        Utils.deleteRecursively(oldFile);
                        Utils.logMessage("e", "DownloadUploadUtils -> fnProcessForcedDownloadEnvSpecific", "Delete Old folder = " + oldFile.getAbsolutePath());
                    } else if (baseFile.exists()) {
                        //if any old version directory doesn't exist but if even base directory which is without version exists than delete that as well.
                        Utils.deleteRecursively(baseFile);
                        Utils.logMessage("e", "DownloadUploadUtils -> fnProcessForcedDownloadEnvSpecific", "Delete folder = " + oldFile.getAbsolutePath());
                    }
                }

            } catch (Exception ex) {
                // Filesystem failures are logged but do not block the download step below, which
                // runs whether or not cleanup succeeded.
                Utils.logException(ex, "fnProcessForcedDownloadEnvSpecific()", context.getClass().getSimpleName());
            }

            // The download is queued only when the category wants a zip and Utils currently allows
            // data use. The task id is "cat" plus the id plus the suffix; for example, catId 12
            // with an empty suffix gives "cat12".
            if (categoryVO.isDownloadZip() && Utils.isSeamlessDataAllowed(context)) {
                Utils.queueVideoDownload(categoryVO.getDesignation(), "cat" + catId + suffix, null, context, downloadHandler, 2);
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized DownloadUploadSync getInstance(){
        if(instance == null)
        {
            instance = new DownloadUploadSync();
        }
        return instance;

    }

    public static void logException(Exception ex,String methodName) {
        Utils.logException(ex,methodName,"DownloadUploadUtils");
    }


    /**
     * Sends each stored upload request asynchronously and tracks completion with two lists shared
     * by every callback. localList starts as a copy of the input and loses an entry as each
     * request answers; failedSyncVOS gains an entry on each error. When localList empties, one
     * upload-complete event is sent with the failure count as a string. With an empty input, no
     * request is made and no event is sent.
     */
    public static void startUploadSync(final ArrayList<UploadSyncVo> uploadSyncVOS){
        try{
            final ArrayList<UploadSyncVo> failedSyncVOS = new ArrayList<>();

            final ArrayList<UploadSyncVo> localList = new ArrayList<>(uploadSyncVOS);

            for (int i=0;i<uploadSyncVOS.size();i++) {
                final UploadSyncVo uploadSyncVo = uploadSyncVOS.get(i);

                // Only PUT overrides the method; POST and any other value fall back to POST.
                int requestMethod = com.android.volley.Request.Method.POST;
                if(uploadSyncVo.getRequestMethod().equalsIgnoreCase("POST") == true){
                    // POST is already the default
                } else if(uploadSyncVo.getRequestMethod().equalsIgnoreCase("PUT") == true){
                    requestMethod = com.android.volley.Request.Method.PUT;
                }

                // The timeout starts at 120000 ms. A nonzero stored value is treated as seconds,
                // because 120000/120 is 1000, so a stored 30 becomes 30000 ms.
                int request_timeout = 120000;
                if(uploadSyncVo.getRequestTimeout() != 0){
                    request_timeout = request_timeout/120*uploadSyncVo.getRequestTimeout();
                }

                // An empty image path selects a plain JSON request; any other value sends the file
                // as multipart.
                if(uploadSyncVo.getUploadImagePath().equalsIgnoreCase("") == true) {
                    com.android.volley.Request<Integer> postRequest = new JsonUploadRequest(requestMethod, uploadSyncVo.getRemoteUrl(),
                            new Response.Listener<Integer>()
                            {
                                @Override
                                public void onResponse(Integer response) {
                                    int statusCode = response;
                                    // Only these 2xx codes count as success, and on success the
                                    // stored row is removed from the upload store. A code outside
                                    // this set leaves both lists untouched.
                                    if ((statusCode == 200) ||
                                            (statusCode == 201) ||
                                            (statusCode == 202) ||
                                            (statusCode == 203) ||
                                            (statusCode == 204) ||
                                            (statusCode == 205) ||
                                            (statusCode == 206) ||
                                            (statusCode == 207) ||
                                            (statusCode == 208) ||
                                            (statusCode == 226)) {
                                        Integer reqID = uploadSyncVo.getRequestID();
                                        Utils.logMessage("e", "Response volly:", response + " " + reqID.toString());
                                        AppDatabase.getInstance().deleteUploadRequest(uploadSyncVo.getRequestID());
                                        uploadSyncVOS.get(0);

                                        // Removal happens after the database delete, so the
                                        // completion event cannot fire before the last successful
                                        // row is deleted.
                                        localList.remove(uploadSyncVo);
                                        if (localList.isEmpty()) {
                                            new DronaHQ().sendSyncEvent("upload", "complete", failedSyncVOS.size() + "");
                                        }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Errors count as finished: the entry leaves localList and
                                    // joins failedSyncVOS. The completion event therefore still
                                    // fires, reporting "1" when, for example, one of three
                                    // requests failed.
                                    VolleyLog.e("e", "Upload Sync Error", "Error: " + error.toString());

                                            localList.remove(uploadSyncVo);
                                            failedSyncVOS.add(uploadSyncVo);
                                            if (localList.isEmpty()) {
                                                new DronaHQ().sendSyncEvent("upload", "complete", failedSyncVOS.size() + "");
                                            }
                                }
                            }) {
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            // The stored request data is sent unchanged, encoded with the platform
                            // default charset of String.getBytes.
                            return uploadSyncVo.getRequestData().getBytes();
                        }

                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            // Stored headers are a JSON array of objects, and every key/value pair
                            // of every object is added; a later duplicate key overwrites an
                            // earlier one. An empty string or "[]" means no extra headers. A parse
                            // error is reported, and the pairs already added are kept.
                            Map<String, String> params = super.getHeaders();
                            // start from a fresh map when the parent provides none
                            if (params == null || params.equals(Collections.emptyMap())) {
                                // A mutable map is needed because Volley's base getHeaders returns
                                // an immutable empty map, on which put would throw.
                                params = new HashMap<String, String>();
                            }

                            try{
                                if(!uploadSyncVo.getRequestHeader().equals("") && !uploadSyncVo.getRequestHeader().equals("[]")) {
                                    JSONArray jsonHeaderArray = new JSONArray(uploadSyncVo.getRequestHeader());
                                    for (int k = 0; k < jsonHeaderArray.length(); k++) {
                                        JSONObject jsonHeaderObject = jsonHeaderArray.getJSONObject(k);
                                        Iterator<?> keys = jsonHeaderObject.keys();
                                        while(keys.hasNext()) {
                                            String key = (String)keys.next();
                                            String value = jsonHeaderObject.getString(key);
                                            params.put(key, value);
                                        }
                                    }
                                }
                            }catch(Exception ex){
                                reportError(ex,"startUploadSync");
                            }
                            return params;
                        }

                        @Override
                        public String getBodyContentType() {
                            // Declares the body as JSON; the stored data itself is not validated
                            // here.
                            return "application/json";
                        }
                    };

                    // Each attempt waits request_timeout ms, and Volley retries up to twice with
                    // its default backoff multiplier. A failure therefore reaches the error
                    // listener only after all three attempts.
                    postRequest.setRetryPolicy(new DefaultRetryPolicy(request_timeout, 2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    ApplicationController.getInstance().addToRequestQueue(postRequest);
                } else {
                    String imageUrl = AppConfig.rootPath + "/Pictures";
                    imageUrl = imageUrl.toString();
                    // The first six characters of the stored path are dropped, and the rest is
                    // used as a filesystem path.
                    String imagePath = uploadSyncVo.getUploadImagePath().substring(6);
                    File sourceFile = new File(imagePath);
                    // The existence check only logs; a missing file is still passed to the
                    // multipart request.
                    if(sourceFile.exists() == true){
                        Utils.logMessage("e","Splash Screen :","File Exists");
                    }
                    // Multipart variant: the file and the stored request data are handed to
                    // MultipartUploadRequest, and success and error handling mirror the JSON
                    // branch.
                    final com.android.volley.Request<Integer> uploadBinaryRequest = new MultipartUploadRequest(requestMethod, uploadSyncVo.getRemoteUrl(),
                            new Response.Listener<Integer>() {
                                @Override
                                public void onResponse(Integer response) {
                                    int statusCode = response;
                                    if ((statusCode == 200) ||
                                            (statusCode == 201) ||
                                            (statusCode == 202) ||
                                            (statusCode == 203) ||
                                            (statusCode == 204) ||
                                            (statusCode == 205) ||
                                            (statusCode == 206) ||
                                            (statusCode == 207) ||
                                            (statusCode == 208) ||
                                            (statusCode == 226)) {
                                        Integer reqID = uploadSyncVo.getRequestID();
                                        Utils.logMessage("e", "Response volly:", response.toString() + " " + reqID.toString());
                                        AppDatabase.getInstance().deleteUploadRequest(uploadSyncVo.getRequestID());

                                                localList.remove(uploadSyncVo);

                                                if (localList.isEmpty()) {
                                                    new DronaHQ().sendSyncEvent("upload", "complete", failedSyncVOS.size() + "");
                                                }
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    VolleyLog.e("e", "Upload Sync Error", "Error: " + error.toString());

                                            localList.remove(uploadSyncVo);
                                            failedSyncVOS.add(uploadSyncVo);
                                            if (localList.isEmpty()) {
                                                new DronaHQ().sendSyncEvent("upload", "complete", failedSyncVOS.size() + "");
                                            }
                                }
                            },
                            sourceFile,
                            uploadSyncVo.getRequestData()) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> params = super.getHeaders();
                            // start from a fresh map when the parent provides none
                            if (params == null || params.equals(Collections.emptyMap())) {
                                params = new HashMap<String, String>();
                            }

                            try{
                                if(!uploadSyncVo.getRequestHeader().equals("") && !uploadSyncVo.getRequestHeader().equals("[]")) {
                                    JSONArray jsonHeaderArray = new JSONArray(uploadSyncVo.getRequestHeader());
                                    for (int k = 0; k < jsonHeaderArray.length(); k++) {
                                        JSONObject jsonHeaderObject = jsonHeaderArray.getJSONObject(k);
                                        Iterator<?> keys = jsonHeaderObject.keys();
                                        while(keys.hasNext()) {
                                            String key = (String)keys.next();
                                            String value = jsonHeaderObject.getString(key);
                                            params.put(key, value);
                                        }
                                    }
                                }
                                // Accept is set after the stored headers, so it overrides any
                                // stored Accept value. It is skipped if header parsing throws
                                // first.
                                params.put("Accept","application/json");
                            }catch(Exception ex){
                                reportError(ex,"startUploadSync");
                            }
                            return params;
                        }
                    };

                    // Uses the same timeout and two-retry policy as the JSON branch.
                    uploadBinaryRequest.setRetryPolicy(new DefaultRetryPolicy(request_timeout, 2,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    ApplicationController.getInstance().addToRequestQueue(uploadBinaryRequest);
                }
            }
        }catch(Exception ex){
            // Any exception while building requests ends the loop here and leaves later entries
            // unqueued. Requests already queued still run and report through their callbacks.
            logException(ex,"startUploadSync");
        }
    }

    /**
     * Returns true when no download time is stored (empty string) or when the whole hours elapsed
     * exceed the limit. Elapsed milliseconds are truncated to whole hours, so with hours 2, an
     * elapsed 10,700,000 ms (2 h 58 m) gives 2 and returns false, while 10,800,000 ms gives 3 and
     * returns true. A null string throws.
     */
    public boolean isOlderThanHours(String latestDownloadTime, int hours){
        if(latestDownloadTime.equals("")){
            return true;
        }else{
            Long differenceInTime = Utils.getElapsedSince(ApplicationController.getAppContext(), latestDownloadTime, -1L);
            long differenceInSeconds = differenceInTime/1000;
            long differenceInMinutes = differenceInSeconds / 60;
            long differenceInHours = differenceInMinutes / 60;
            if(differenceInHours > hours){
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Fetches every configured URL with a GET and, on success, saves the body to disk and stamps
     * the record's download time. Errors are only logged, so a failed fetch leaves the previous
     * file and timestamp in place, and isOlderThanHours keeps judging that record by the older
     * time.
     */
    public void startDownloadSync(ArrayList<DownloadSyncVO> downloadSyncVOList){
        try{
            for(int i=0;i<downloadSyncVOList.size();i++) {
                final DownloadSyncVO downloadSyncVO = downloadSyncVOList.get(i);

                StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET,
                        downloadSyncVO.getRemoteUrl(),
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response) {
                                Utils.logMessage("e","Response volly:",response);
                                try{
                                    // The file name taken from the local path becomes the base
                                    // name of the saved file.
                                    String fileName = Utils.getFileNameFromUrl(downloadSyncVO.getLocalPath());

                                    // Any previous file for this name is removed before the new
                                    // one is written.
                                    File oldFile = new File(ApplicationController.getAppContext().getFilesDir() + "/dhq/Downloads"
                                            + fileName + ".txt");
                                    if(oldFile.exists() == true){
                                        Utils.deleteRecursively(oldFile);
                                    }

                                    File txtFile = Utils.createFile("/dhq/Downloads",
                                            ApplicationController.getAppContext(), fileName + ".json");

                                    FileOutputStream commonFOS = new FileOutputStream(txtFile);
                                    // The stream is closed in finally so that a failed write still
                                    // releases it. The IOException then reaches the catch below,
                                    // which skips the timestamp update.
                                    try {
                                        Utils.logMessage("e","File Path:",txtFile.getPath());
                                        commonFOS.write(response.getBytes());
                                    } finally {
                                        commonFOS.close();
                                    }

                                    // The timestamp uses the app's standard_date_format in the
                                    // device's default time zone, unlike getGmtTimestamp in
                                    // AlarmHelper, which forces GMT.
                                    DateFormat df = new SimpleDateFormat(ApplicationController.getAppContext().getResources().getString(R.string.standard_date_format));
                                    Date date = new Date();
                                    String dateString = df.format(date);

                                    // Updated only after the file is fully written, so the stored
                                    // time marks the last successful save.
                                    AppDatabase.getInstance().updateDownloadTime(downloadSyncVO.getRequestID(), dateString);
                                }catch(IOException ex){
                                    reportError(ex,"startDownloadSync");
                                }
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.e("e","Download Sync Error","Error: " + error.toString());
                            }
                        });
                // Downloads use a fixed 120000 ms timeout with two retries, independent of any
                // per-request setting.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(120000, 2,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                ApplicationController.getInstance().addToRequestQueue(stringRequest);
            }

        }catch(Exception ex){
            // Only failures while building or queuing requests reach here; response failures are
            // handled inside the callbacks.
            logException(ex,"startDownloadSync");
        }
    }

}
