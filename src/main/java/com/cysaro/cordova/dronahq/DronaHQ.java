package com.cysaro.cordova.dronahq;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.graphics.drawable.IconCompat;

import com.bumptech.glide.Glide;
import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.CategoryVOForMicroAppWidget;
import com.cysaro.dronalite.vo.OfflineSyncVO;
import com.cysaro.dronalite.widget.WidgetMicroApps;
import com.cysaro.ijp.R;
import com.google.gson.Gson;

import dhq__.worklight.SessionAdapter;
import app.data.AppDatabase;
import app.ui.BannerFragment;
import app.notification.AppSession;
import app.notification.PreferenceHelper;
import dhq__.network.ApiRequestTask;
import dhq__.preferences.PreferenceStore;
import dhq__.sync.OfflineSyncCleaner;
import dhq__.sync.OfflineSyncNotifier;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.thermalprinter.ThermalPrinter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that backs the container's native calls: micro app shortcuts and widget slots,
 * Custom Tabs warm-up, inbox deletion, back-press exit handling and the offline sync queue stored
 * in AppDatabase.
 */
public class DronaHQ extends CordovaPlugin {

    public static final String HEADERS_KEY = "headers";

    private static final int REQUEST_READ_PERMISSION_IMAGE_FOR_COMPRESSION = 2005;
    private static final int REQUEST_READ_PERMISSION_OPEN_FILE_PICKER = 2007;
    private static final int REQUEST_READ_PERMISSION_VIDEO_FOR_COMPRESSION = 2006;

    public static final String TAG = "DronaHQ";

    /**
     * These static flags are shared by every plugin instance in the process.
     */
    public static boolean isPrinting = false;

    private CallbackContext callbackContext;

    public static boolean isGPSPopupInProgress = false;
    public static boolean isGetLocationInProgress = false;
    public static boolean isGetLastLocationInProgress = false;

    private Context context;
    private ThermalPrinter printer;
    private SessionAdapter wlAdapter;
    private boolean doubleBackToExitPressedOnce = false;
    private boolean isDeepingLinkingEnabled = false;

    private ArrayList<CallbackContext> arrCallbackContextGPS = new ArrayList<>();
    private ArrayList<CallbackContext> arrCallbackContextLocation = new ArrayList<>();
    private ArrayList<CallbackContext> arrCallbackContextLastLocation = new ArrayList<>();
    private String mTypeToOpenFilePicker = "";
    private RefreshTokenReceiver refreshTokenReceiver;

    private void addIconToShortcuts(CategoryVO vo2) {
        Bitmap theBitmap = null;
        try {
            // get() blocks until Glide has loaded and scaled the image to 100x100, so this method
            // must run off the main thread. An interrupted or failed load falls back to the
            // bundled notification icon.
            theBitmap = Glide.
                    with(context).
                    load(vo2.getImageUrl()).
                    asBitmap().
                    placeholder(R.drawable.notification_icon).
                    into(100, 100).get(); // Width and height

        } catch (InterruptedException | ExecutionException e) {
            theBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.notification_icon);
            e.printStackTrace();
        }
        Utils.prepareShortcutContext(context);
        if (theBitmap != null) {
            String imageString = convertBitmapToByteArray(theBitmap);
            CategoryVOForMicroAppWidget categoryVOForMicroAppWidget = new CategoryVOForMicroAppWidget(vo2.getName(), vo2.getCategoryId(), imageString);
            // Keep the three most recent micro apps for the widget, newest first
            if (PreferenceStore.getString("micro_app_obj_pref_1", null) == null) {
                PreferenceStore.putString("micro_app_obj_pref_1", new Gson().toJson(categoryVOForMicroAppWidget));
            } else if (PreferenceStore.getString("micro_app_obj_pref_2", null) == null) {
                if (!(new Gson().fromJson(PreferenceStore.getString("micro_app_obj_pref_1", null), CategoryVOForMicroAppWidget.class)).getCategoryId().equalsIgnoreCase(categoryVOForMicroAppWidget.getCategoryId())) {
                    PreferenceStore.putString("micro_app_obj_pref_2", PreferenceStore.getString("micro_app_obj_pref_1", null));
                    PreferenceStore.putString("micro_app_obj_pref_1", new Gson().toJson(categoryVOForMicroAppWidget));
                }
            } else if (PreferenceStore.getString("micro_app_obj_pref_3", null) == null) {
                if (!(new Gson().fromJson(PreferenceStore.getString("micro_app_obj_pref_1", null), CategoryVOForMicroAppWidget.class)).getCategoryId().equalsIgnoreCase(categoryVOForMicroAppWidget.getCategoryId()) &&
                        !(new Gson().fromJson(PreferenceStore.getString("micro_app_obj_pref_2", null), CategoryVOForMicroAppWidget.class)).getCategoryId().equalsIgnoreCase(categoryVOForMicroAppWidget.getCategoryId())) {
                    PreferenceStore.putString("micro_app_obj_pref_3", PreferenceStore.getString("micro_app_obj_pref_2", null));
                    PreferenceStore.putString("micro_app_obj_pref_2", PreferenceStore.getString("micro_app_obj_pref_1", null));
                    PreferenceStore.putString("micro_app_obj_pref_1", new Gson().toJson(categoryVOForMicroAppWidget));
                }
            } else {
                if (!(new Gson().fromJson(PreferenceStore.getString("micro_app_obj_pref_1", null), CategoryVOForMicroAppWidget.class)).getCategoryId().equalsIgnoreCase(categoryVOForMicroAppWidget.getCategoryId()) &&
                        !(new Gson().fromJson(PreferenceStore.getString("micro_app_obj_pref_2", null), CategoryVOForMicroAppWidget.class)).getCategoryId().equalsIgnoreCase(categoryVOForMicroAppWidget.getCategoryId()) &&
                        !(new Gson().fromJson(PreferenceStore.getString("micro_app_obj_pref_3", null), CategoryVOForMicroAppWidget.class)).getCategoryId().equalsIgnoreCase(categoryVOForMicroAppWidget.getCategoryId())) {
                    PreferenceStore.putString("micro_app_obj_pref_3", PreferenceStore.getString("micro_app_obj_pref_2", null));
                    PreferenceStore.putString("micro_app_obj_pref_2", PreferenceStore.getString("micro_app_obj_pref_1", null));
                    PreferenceStore.putString("micro_app_obj_pref_1", new Gson().toJson(categoryVOForMicroAppWidget));
                }
            }
            // The update broadcast carries every placed WidgetMicroApps id, so all instances
            // redraw from the slots written above.
            Intent intentBroadcastMicroAppShortcut = new Intent(cordova.getActivity(), WidgetMicroApps.class);
            intentBroadcastMicroAppShortcut.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(cordova.getActivity()).getAppWidgetIds(new ComponentName(cordova.getActivity(), WidgetMicroApps.class));
            intentBroadcastMicroAppShortcut.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            cordova.getActivity().sendBroadcast(intentBroadcastMicroAppShortcut);

            // Pin a launcher shortcut that opens the micro app
            if (dhq__.l0.d.f(cordova.getActivity())) {
                IconCompat iconCompat = IconCompat.c(theBitmap);
                Intent intent = new Intent(context, SplashScreenActivityNew.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("shortcut_open_microapp");
                intent.putExtra("shortcut_app_id", vo2.getCategoryId());
                intent.putExtra("shortcut_click", true);

                // The shortcut id is the category id plus "icon". Pinning the same micro app again
                // reuses that id.
                dhq__.l0.b.a shortcutBuilder = new dhq__.l0.b.a(context, vo2.getCategoryId() + "icon");
                shortcutBuilder.f(vo2.getName());
                shortcutBuilder.e(vo2.getName());
                shortcutBuilder.b(iconCompat);
                shortcutBuilder.c(intent);

                dhq__.l0.b pinShortcutInfo = shortcutBuilder.a();
                dhq__.l0.d.h(cordova.getActivity());
                dhq__.l0.d.g(cordova.getActivity(), pinShortcutInfo);
            }
        } else {
            Toast.makeText(context, "Unable to add shortcut in offline mode", Toast.LENGTH_SHORT).show();
        }
    }

    private CustomTabsClient mClient;
    private CustomTabsSession session;

    /**
     * Binding is asynchronous. The callback succeeds only once the service connects and the URLs
     * are queued, and it errors with -1 if the binding dies or disconnects. Later calls reuse the
     * connected client directly.
     */
    private void addSessionUrlToCustomBrowser(JSONArray sessionURLs, CallbackContext callbackContext) {
        if (mClient == null) {
            String packageName = Utils.getCustomTabsPackage(context);
            CustomTabsClient.bindCustomTabsService(context, packageName, new CustomTabsServiceConnection() {
                @Override
                public void onBindingDied(ComponentName name) {
                    mClient = null;
                    callbackContext.error(-1);
                }

                @Override
                public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient
                        customTabsClient) {
                    mClient = customTabsClient;
                    if (mClient != null) {
                        mClient.warmup(0);
                        addUrlInSession(sessionURLs);
                        callbackContext.success();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    mClient = null;
                    callbackContext.error(-1);
                }
            });
        } else {
            addUrlInSession(sessionURLs);
            callbackContext.success();
        }
    }

    /**
     * One session is created lazily and reused for all later URLs. mayLaunchUrl lets the browser
     * preload each URL. A null or empty array does nothing.
     */
    private void addUrlInSession(JSONArray sessionURLs) {
        if (sessionURLs != null && sessionURLs.length() > 0) {
            if (session != null) {
                for (int i = 0; i < sessionURLs.length(); i++) {
                    String url = sessionURLs.optString(i);
                    session.mayLaunchUrl(Uri.parse(url), null, null);
                }
            } else {
                session = mClient.newSession(new CustomTabsCallback());
                for (int i = 0; i < sessionURLs.length(); i++) {
                    String url = sessionURLs.optString(i);
                    session.mayLaunchUrl(Uri.parse(url), null, null);
                }
            }
        }
    }

    /**
     * Despite the name, this returns Base64 text of a PNG. PNG is lossless, so the quality value
     * 100 has no effect. Base64.DEFAULT inserts line breaks into the text.
     */
    private String convertBitmapToByteArray(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Only the first element of arr is sent as the inbox id.
     */
    private void deleteInbox(String userId, JSONArray arr, CallbackContext callbackContext) {
        try {
            JSONObject dataJson = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("type", "deleteInboxContent");
            dataJson.put("inbox_id", arr.get(0).toString());
            dataJson.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context)));
            json.put("data", dataJson);
            CategoryVO categoryVO = BannerFragment.getCategory();
            ApiRequestTask apiRequestTask = new ApiRequestTask(context, callbackContext, categoryVO, userId);
            apiRequestTask.execute(json.toString(), "https://api.service.example/interface/v3/contentaction.aspx", "POST");
        } catch (JSONException e) {
            Utils.logException(e, "deleteInbox", TAG);
        }
    }

    /**
     * Returns the children of the matching category, sub-categories first and then actions.
     * arrCategory is cleared and refilled in place, so the caller's list is changed too.
     */
    private ArrayList<CategoryVO> fillCategoryList(ArrayList<CategoryVO> arrTempCategory, ArrayList<CategoryVO> arrCategory, String CategoryId) {
        CategoryVO categoryVO = new CategoryVO();
        for (int i = 0; i < arrTempCategory.size(); i++) {
            if (arrTempCategory.get(i).getCategoryId().equalsIgnoreCase(CategoryId)) {
                categoryVO = arrTempCategory.get(i);
                break;
            }
        }
        arrCategory.clear();
        for (int i = 0; i < categoryVO.getCategoryarray().size(); i++) {
            arrCategory.add((CategoryVO) categoryVO.getCategoryarray().get(i));
        }
        for (int i = 0; i < categoryVO.getActionarray().size(); i++) {
            arrCategory.add((CategoryVO) categoryVO.getActionarray().get(i));
        }
        return arrCategory;
    }

    /**
     * Error codes are 0 for no error, 2 for an entry that is neither object nor array, 3 for no
     * remote_url, 4 for no request_method, 5 for a file over 10 MB and 6 for an empty or missing
     * file. Codes 2 to 4 return at once. Codes 5 and 6 only end the file loop, and later entries
     * are still checked. A nested array's result replaces the value collected so far. Null or
     * empty input gives 0.
     */
    private static int fnCheckIfErrorInRequests(JSONArray requests) {
        int isErrorInRequests = 0; // No Error Found
        if (requests == null || requests.length() <= 0) return isErrorInRequests;
        for (int iRequest = 0; iRequest < requests.length(); iRequest++) {
            Object object = requests.opt(iRequest);
            if (object instanceof JSONObject) {
                JSONObject request = (JSONObject) object;
                if (request == null) return 2; // Invalid request
                if (!request.has("remote_url")) return 3; // Remote Url not Present
                if (!request.has("request_method")) return 4; // Request Method not Present
                if (request.has("file_path")) {
                    JSONArray array = request.optJSONArray("file_path");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            String filePath = array.optString(i);
                            if (filePath != null && filePath.length() > 0) {
                                double fileSizeInBytes = PreferenceHelper.getSizeInBytes(PreferenceHelper.getFile(filePath));
                                // 10485760 bytes is 10 × 1024 × 1024, the 10 MB upload limit per
                                // file.
                                if (fileSizeInBytes > 10485760) {
                                    isErrorInRequests = 5; // File Size Exceeds 10MB
                                    break;
                                }
                                if (fileSizeInBytes == 0) {
                                    isErrorInRequests = 6; // File Size 0 or File Does not exists in local storage
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (object instanceof JSONArray) {
                JSONArray requests2 = (JSONArray) object;
                isErrorInRequests = fnCheckIfErrorInRequests(requests2);
            } else {
                return 2;
            }
        }
        return isErrorInRequests;
    }

    /**
     * path is a JSON array of file paths. Each file is copied under
     * filesDir/dhq/OfflineSync/upload as microAppId_time_index_name, for example "m1_1700_0_a.jpg"
     * for "/x/a.jpg". The shared timestamp and the index keep names distinct within one call. A
     * failed copy keeps the original path, and empty entries are dropped. If path does not parse
     * as JSON, it comes back unchanged.
     */
    private static String fnCopyFileToInAppLocation(String path, String microAppId) {
        if (path == null || path.length() <= 0) return path;
        try {
            JSONArray array = new JSONArray(path);
            JSONArray resultArray = new JSONArray();
            Utils.ensureDirectory(ApplicationController.getInstance(), "/dhq/OfflineSync");
            Utils.ensureDirectory(ApplicationController.getInstance(), "/dhq/OfflineSync/upload");
            long timeStamp = System.currentTimeMillis();
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String file = array.optString(i);
                    if (file != null && file.length() > 0) {
                        int lastIndex = file.lastIndexOf("/");
                        if (lastIndex != -1 && lastIndex < file.length()) {
                            String newFileName = microAppId + "_" + timeStamp + "_" + i + "_" + file.substring(lastIndex + 1);
                            String newFilePath = ApplicationController.getInstance().getFilesDir() + "/dhq/OfflineSync/upload/" + newFileName;
                            boolean result = PreferenceHelper.copyFile(file, newFilePath, true);
                            if (result) {
                                resultArray.put(newFilePath);
                            } else {
                                resultArray.put(file);
                            }
                        } else {
                            resultArray.put(file);
                        }
                    }
                }
            }
            path = resultArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Auto-purged rows are those marked deleted, whether or not they completed.
     */
    private void fnGetAutoPurgeSyncData(CallbackContext callbackContext, String microAppId, String environmentType) {
        String selection = "micro_app_id = ? AND is_delete = ? AND env_type = ?";
        String[] args = new String[]{microAppId, "1", environmentType};
        ArrayList<OfflineSyncVO> offlineSyncVOS = AppDatabase.getInstance().queryOfflineSync(selection, args);
        JSONArray resultArray = new JSONArray();
        for (int i = 0; i < offlineSyncVOS.size(); i++) {
            JSONObject request = fnGetFormattedSyncRequest(offlineSyncVOS.get(i));
            resultArray.put(request);
        }
        callbackContext.success(resultArray);
    }

    /**
     * The response file is read only for completed rows with a non-empty response path; otherwise
     * "response" is "". A JSONException stops filling, and the partly built object is still
     * returned.
     */
    private JSONObject fnGetFormattedSyncRequest(OfflineSyncVO offlineSyncVO) {
        JSONObject request = new JSONObject();
        try {
            request.put("data", offlineSyncVO.getRequestData());
            request.put("remote_url", offlineSyncVO.getRemoteUrl());
            request.put("request_method", offlineSyncVO.getRequestMethod());
            request.put("file_path", offlineSyncVO.getUploadImagePath());
            if (offlineSyncVO.getRequestHeaders() != null && offlineSyncVO.getRequestHeaders().length() > 0) {
                request.putOpt("request_header", new JSONObject(offlineSyncVO.getRequestHeaders()));
            }
            request.put("time_out", offlineSyncVO.getRequestTimeout());
            request.put("ttl", offlineSyncVO.getTimeToLive());
            request.put("id", offlineSyncVO.getRequestID());
            request.put("is_completed", offlineSyncVO.isComplete());
            request.put("is_delete", offlineSyncVO.isDelete());
            request.put("is_corrupted", offlineSyncVO.isCorrupted());
            // new String uses the platform default charset to decode the stored response bytes.
            request.put("response", offlineSyncVO.isComplete() && offlineSyncVO.getResponsePath() != null && offlineSyncVO.getResponsePath().length() > 0 ? new String(PreferenceHelper.readFileBytes(offlineSyncVO.getResponsePath())) : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    /**
     * Pending means not complete and not deleted, scoped to this micro app and environment.
     */
    private void fnGetOfflinePendingSyncData(CallbackContext callbackContext, String microAppId, String environmentType) {
        String selection = "micro_app_id = ? AND is_complete = ? AND is_delete = ? AND env_type = ?";
        String[] args = new String[]{microAppId, "0", "0", environmentType};
        ArrayList<OfflineSyncVO> offlineSyncVOS = AppDatabase.getInstance().queryOfflineSync(selection, args);
        JSONArray resultArray = new JSONArray();
        for (int i = 0; i < offlineSyncVOS.size(); i++) {
            JSONObject request = fnGetFormattedSyncRequest(offlineSyncVOS.get(i));
            resultArray.put(request);
        }
        callbackContext.success(resultArray);
    }

    public static ArrayList<OfflineSyncVO> fnGetOfflineSyncRequest(String requestId, String microAppId, String environmentType) {
        String selection = "id = ? AND micro_app_id = ? AND env_type = ?";
        String[] args = new String[]{requestId, microAppId, environmentType};
        ArrayList<OfflineSyncVO> offlineSyncVOS = AppDatabase.getInstance().queryOfflineSync(selection, args);
        if (offlineSyncVOS != null) offlineSyncVOS.size();
        return offlineSyncVOS;
    }

    /**
     * A blank id, a missing row or any failure still succeeds, with an empty object. Only the
     * first matching row is returned.
     */
    private void fnGetOfflineSyncRequestDetails(CallbackContext callbackContext, String requestId, String microAppId, String environmentType) {
        JSONObject request = new JSONObject();
        try {
            if (requestId != null && requestId.length() > 0) {
                // Query using the Request Id
                String selection = "id = ? AND micro_app_id = ? AND env_type = ?";
                String[] args = new String[]{requestId, microAppId, environmentType};
                ArrayList<OfflineSyncVO> offlineSyncVOS = AppDatabase.getInstance().queryOfflineSync(selection, args);
                if (offlineSyncVOS != null && offlineSyncVOS.size() > 0)
                    request = fnGetFormattedSyncRequest(offlineSyncVOS.get(0));
            }
        } catch (Exception e) {
            Utils.logException(e, "fnGetOfflineSyncRequestDetails", TAG);
        }

        callbackContext.success(request);
    }

    /**
     * A second press within 2000 ms of the first performs the real back press. The first press
     * only shows a hint and arms the flag, and a delayed reset disarms it.
     */
    private void fnProcessExitContainer() {
        if (doubleBackToExitPressedOnce) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((Activity) context).onBackPressed();
                }
            });
        } else {
            this.doubleBackToExitPressedOnce = true;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getResources().getString(R.string.click_again_to_exit), Toast.LENGTH_SHORT).show();
                }
            });
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * An Integer result is passed on as the error code, and a String result becomes the message
     * with code 2. Any other result or exception gives code 2 with a generic message.
     */
    private void fnProcessMultipleRequest(String request, CallbackContext callbackContext, String microAppId, String envType) throws JSONException {
        try {
            JSONArray array = new JSONArray(request);
            Object response = fnProcessMultipleRequest(array, false, microAppId, envType);
            if (response instanceof JSONArray) {
                callbackContext.success((JSONArray) response);
            } else if (response instanceof Integer) {
                fnSendErrorCallback((Integer) response, "Some Error Occured", callbackContext);
            } else if (response instanceof String) {
                fnSendErrorCallback(2, (String) response, callbackContext);
            } else {
                fnSendErrorCallback(2, "Some Error Occured", callbackContext);
            }
        } catch (Exception e) {
            fnSendErrorCallback(2, "Some Error Occured", callbackContext);
        }
    }

    /**
     * Stores one request in the offline queue and returns the row id from the insert. Missing
     * time_out or ttl become 0 through optLong. Group and order index are written only when a
     * non-empty groupId is given.
     */
    private static long fnProcessSingleSyncRequest(JSONObject req, String groupId, int orderIndex, String microAppId, String envType) {
        String requestData = req.optString("data");
        String remoteUrl = req.optString("remote_url");
        String requestMethod = req.optString("request_method");
        String filePath = req.optString("file_path");
        JSONObject headers = req.optJSONObject("request_header");
        long requestTimeout = req.optLong("time_out");
        long ttl = req.optLong("ttl");

        // Move the request file to app private directory
        String uploadImagePath = fnCopyFileToInAppLocation(filePath, microAppId);
        OfflineSyncVO offlineSyncVO = new OfflineSyncVO();
        offlineSyncVO.setRemoteUrl(remoteUrl);
        offlineSyncVO.setRequestMethod(requestMethod);
        offlineSyncVO.setRequestData(requestData);
        offlineSyncVO.setUploadImagePath(uploadImagePath);
        if (headers != null) offlineSyncVO.setRequestHeaders(headers.toString());
        offlineSyncVO.setRequestTimeout(requestTimeout);
        if (groupId != null && groupId.length() > 0) {
            offlineSyncVO.setGroupId(groupId);
            offlineSyncVO.setOrderIndex(orderIndex);
        }
        offlineSyncVO.setTimeToLive(ttl);
        offlineSyncVO.setRequestTime(System.currentTimeMillis());
        offlineSyncVO.setMicroAppId(microAppId);
        offlineSyncVO.setEnvironmentType(envType);
        long id = AppDatabase.getInstance().insert(offlineSyncVO);
        return id;
    }

    /**
     * Returns 1 when the row is newly marked deleted, 2 when no id or no row is found, 3 when it
     * was already deleted, 4 when it belongs to another micro app or environment and 0 on an
     * exception. Rows are only flagged here, not removed.
     */
    private int fnRemoveIndividualSyncData(String id, String microAppId, String environmentType) {
        int isDeleted = 2; // Request not found
        try {
            if (id != null && id.length() > 0) {
                String selection = "id = ?";
                String[] args = new String[]{id};
                ArrayList<OfflineSyncVO> offlineSyncVOS = AppDatabase.getInstance().queryOfflineSync(selection, args);
                if (offlineSyncVOS != null && offlineSyncVOS.size() > 0) {
                    OfflineSyncVO offlineSyncVO = offlineSyncVOS.get(0);
                    String requestMicroAppId = offlineSyncVO.getMicroAppId();
                    String requestEnvironmentType = offlineSyncVO.getEnvironmentType();
                    if (requestMicroAppId != null && microAppId != null && microAppId.equalsIgnoreCase(requestMicroAppId) &&
                            requestEnvironmentType.equalsIgnoreCase(environmentType)) {
                        if (offlineSyncVO.isDelete()) {
                            isDeleted = 3; // Request is already marked as deleted
                        } else {
                            offlineSyncVO.setDelete(true);
                            AppDatabase.getInstance().update(offlineSyncVO);
                            OfflineSyncNotifier.notifyDeleted(offlineSyncVO);
                            isDeleted = 1; // Individual Deleted
                        }
                    } else {
                        isDeleted = 4; // Request belongs to another micro app or environment
                    }
                }
            }
        } catch (Exception e) {
            isDeleted = 0; // Error while deleting sync request
            Utils.logException(e, "fnRemoveIndividualSyncData", TAG);
        }
        return isDeleted;
    }

    /**
     * The result array holds one status code per id, in input order. If parsing fails part way,
     * the codes gathered so far are returned. The cleaner runs for the micro app even when no id
     * was processed.
     */
    private void fnRemoveOfflineSyncData(CallbackContext callbackContext, String reqIds, String microAppId, String environmentType) {
        JSONArray result = new JSONArray();
        try {
            if (reqIds != null && reqIds.length() > 0) {
                JSONArray arrReqIds = new JSONArray(reqIds);
                for (int iReq = 0; iReq < arrReqIds.length(); iReq++) {
                    String reqID = arrReqIds.optString(iReq);
                    int isDeleted = fnRemoveIndividualSyncData(reqID, microAppId, environmentType);
                    result.put(isDeleted);
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "fnRemoveOfflineSyncData", TAG);
        }
        // Cleanup runs after all flags are set, so it sees every row deleted in this call.
        OfflineSyncCleaner.getInstance().clean(context, microAppId);
        callbackContext.success(result);
    }

    /**
     * Handles only the refresh-token broadcast. It unregisters itself on the first match or on any
     * exception, so it acts at most once per registration.
     */
    public class RefreshTokenReceiver extends BroadcastReceiver {

        private RefreshTokenReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("actionRefreshTokenApiCalled".equals(intent.getAction())) {
                    Utils.unregisterLocalReceiver(cordova.getActivity(), this);
                    // The profile result goes to the plugin's stored callbackContext, the one set
                    // by the most recent call that stored it.
                    Utils.getUserProfile(context, callbackContext);
                }
            } catch (Exception e) {
                Utils.unregisterLocalReceiver(cordova.getActivity(), this);
            }
        }
    }
}
