package com.cysaro.cordova.dronahq;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.vo.CatalogueData;
import com.cysaro.dronalite.vo.CategoryVO;

import dhq__.config.AppConfig;
import dhq__.helpers.LocationHelper;
import app.notification.PreferenceHelper;
import dhq__.permission.PermissionRequester;
import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.filecompression.FileUtils;
import org.apache.cordova.thermalprinter.ThermalPrinter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin exposing native features to the web app.
 */
public class DronaHQ extends CordovaPlugin {

    private Context context;
    private CallbackContext callbackContext;
    /**
     * Callbacks queued while a GPS dialog or permission prompt is open. Each list is answered
     * together and then cleared.
     */
    private ArrayList<CallbackContext> arrCallbackContextGPS = new ArrayList<>();
    private ArrayList<CallbackContext> arrCallbackContextLocation = new ArrayList<>();
    private ArrayList<CallbackContext> arrCallbackContextLastLocation = new ArrayList<>();
    private String mTypeToOpenFilePicker = "";

    private RefreshTokenReceiver refreshTokenReceiver;

    /**
     * Static, so these flags are shared by every instance of the plugin.
     */
    public static boolean isGPSPopupInProgress = false;
    public static boolean isGetLocationInProgress = false;
    public static boolean isGetLastLocationInProgress = false;

    private ThermalPrinter printer;

    /**
     * Below API 23 permissions are granted at install time, so this is always true there.
     */
    public boolean hasPermission(String permission) {
        if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    public void imagePicker(Context ctx){
        Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) ctx).startActivityForResult(pickIntent, 1002);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The result code does not decide the answer. Both branches re-check the real GPS state,
        // so every queued GPS callback is told whether GPS is actually on, and the queue is then
        // emptied.
        if (requestCode == 1001) {

            // Cleared first so a new GPS request can start while these callbacks are answered.
            isGPSPopupInProgress = false;

            JSONObject json = new JSONObject();
            if (resultCode == Activity.RESULT_OK) {
                if (LocationHelper.isGpsEnabled(context)) {
                    sendCallbackGPSTurnedOn(json);
                } else {
                    sendCallbackGPSTurnedOff(json);
                }
                arrCallbackContextGPS.clear();
            } else {
                if (LocationHelper.isGpsEnabled(context)) {
                    sendCallbackGPSTurnedOn(json);
                } else {
                    sendCallbackGPSTurnedOff(json);
                }
                arrCallbackContextGPS.clear();
            }
        }
        // The printer is only created on success and is bound to the callback that is current at
        // that moment.
        if(requestCode == 115)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                printer = new ThermalPrinter(context, callbackContext);
            }
        }

        // Result of imagePicker; the content URI is turned into a file path.
        if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            String path = Utils.getRealPathFromUri(Uri.parse(intent.getDataString()), (Activity) context);
            callbackContext.success(path);
        }

        // Handled for every result code. Failure is reported through the "isError" extra, and a
        // null intent or an empty saved path also counts as an error.
        if (requestCode == AppConfig.REQUEST_CODE_IMAGE_ANNOTATION) {
            JSONObject json = new JSONObject();

            try {
                if (intent != null) {

                    if (intent.getBooleanExtra("isError", false)) {
                        json.put("error", intent.getStringExtra("error_msg"));
                        callbackContext.error(json);

                    } else {

                        String imgPath = "";
                        if (intent.getStringExtra("filePathForAnnotation") != null) {
                            imgPath = intent.getStringExtra("filePathForAnnotation");
                        }

                        if (imgPath.isEmpty()) {
                            json.put("error", "Failed to save Image");
                            callbackContext.error(json);
                        } else {
                            json.put("image_path", imgPath);
                            callbackContext.success(json);
                        }
                    }
                } else {
                    callbackContext.error(-1);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(-1);
            }
        }

        // The picked file is copied to <cache>/FilePicker/ under its last path segment, so
        // ".../DCIM/a.jpg" becomes "<cache>/FilePicker/a.jpg". If the copy fails, the resolved
        // source path is returned instead.
        if (resultCode == Activity.RESULT_OK && requestCode == AppConfig.REQUEST_CODE_PICK_IMAGE) {

            Uri uri = intent.getData();

            String openPath = FileUtils.getPath(context, uri);

            String[] parts = openPath.split("/");

            String fileNameCopy = parts[parts.length - 1];

            String newFilePath = context.getCacheDir() + "/FilePicker/" + fileNameCopy;
            boolean isCopied = PreferenceHelper.copyContentToFile(context, uri, newFilePath, true);

            if (isCopied) {
                openPath = newFilePath;
            }

            JSONObject json = new JSONObject();
            try {
                json.put("file_path", openPath);
                callbackContext.success(json);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(-1);
            }
        }

        // Unlike the image branch, a failed copy here falls back to the content URI string rather
        // than a file path. If the Compressed/videos folder cannot be made, no callback is
        // answered.
        if (resultCode == Activity.RESULT_OK && requestCode == AppConfig.REQUEST_CODE_PICK_VIDEO) {

            if (intent != null && intent.getData() != null) {

                File file = new File(context.getCacheDir() + "/Compressed/videos");

                // mkdirs returns false when the folder already exists, hence the isDirectory
                // check.
                if (file.mkdirs() || file.isDirectory()) {

                    Uri uri = intent.getData();

                    String openPath = uri.toString();

                    String[] parts = FileUtils.getPath(context, uri).split("/");

                    String fileNameCopy = parts[parts.length - 1];

                    String newFilePath = context.getCacheDir() + "/FilePicker/" + fileNameCopy;
                    boolean isCopied = PreferenceHelper.copyContentToFile(context, uri, newFilePath, true);

                    if (isCopied) {
                        openPath = newFilePath;
                    }

                    JSONObject json = new JSONObject();
                    try {
                        json.put("file_path", openPath);
                        callbackContext.success(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callbackContext.error(-1);
                    }
                }
            }
        }

        // Any file type: the resolved path is returned without copying.
        if (resultCode == Activity.RESULT_OK && requestCode == AppConfig.REQUEST_CODE_PICK_FILE) {
            Uri uri = intent.getData();
            String openPath = FileUtils.getPath(context, uri);

            JSONObject json = new JSONObject();
            try {
                json.put("file_path", openPath);
                callbackContext.success(json);
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(-1);
            }
        }

        // Any canceled activity, whatever its request code, fails the shared callbackContext with
        // -1.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            callbackContext.error(-1);
        }
    }

    /**
     * Release all Instance Of Object
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered and cleared so the receiver cannot fire after the plugin is destroyed.
        if (refreshTokenReceiver != null)
        {
            Utils.unregisterLocalReceiver(cordova.getActivity(), refreshTokenReceiver);
            refreshTokenReceiver = null;
        }
        if (printer != null)
        {
            printer = null;
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Both in-progress flags are cleared before replying so new location requests are not
        // blocked.
        if (requestCode == LocationHelper.LOCATION_PERMISSION_REQUEST_CODE) {
            isGetLocationInProgress = false;
            isGetLastLocationInProgress = false;

            // Only the first grant result is checked. Each queued callback gets its own
            // LocationHelper.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                for (int i = 0; i < arrCallbackContextLocation.size(); i++) {
                    new LocationHelper(context, arrCallbackContextLocation.get(i)).getCurrentLocation();
                }
                for (int i = 0; i < arrCallbackContextLastLocation.size(); i++) {
                    new LocationHelper(context, arrCallbackContextLastLocation.get(i)).getLastLocation();
                }
                arrCallbackContextLocation.clear();
                arrCallbackContextLastLocation.clear();
            } else {
                // Distinguish a permanently blocked permission popup from a plain denial
                String errorMessage;
                int errorCode;
                // error_code 0 means blocked permanently and 1 means a plain denial. Devices below
                // API 23 always get 1.
                if (Build.VERSION.SDK_INT >= 23
                        && !PermissionRequester.shouldShowRationale((Activity) context, "android.permission.ACCESS_COARSE_LOCATION")) {
                    errorMessage = "Permission denied (Popup blocked permanently)";
                    errorCode = 0;
                } else {
                    errorCode = 1;
                    errorMessage = "Permission denied";
                }

                JSONObject json = new JSONObject();
                json.put("error_code", errorCode);
                json.put("error_message", errorMessage);

                for (int i = 0; i < arrCallbackContextLocation.size(); i++) {
                    arrCallbackContextLocation.get(i).error(json);
                }
                for (int i = 0; i < arrCallbackContextLastLocation.size(); i++) {
                    arrCallbackContextLastLocation.get(i).error(json);
                }
                arrCallbackContextLocation.clear();
                arrCallbackContextLastLocation.clear();
            }
        }
    }

    /**
     * Codes 2005, 2006 and 2007 open a picker only after the permission is granted. A denial sends
     * no callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (requestCode == 2005) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Registered first so the picker result is routed back to this plugin's
                // onActivityResult.
                if (cordova.getActivity() instanceof CordovaInterface) {
                    ((CordovaInterface) cordova.getActivity()).setActivityResultCallback(this);
                }
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
                Intent chooser = Intent.createChooser(pickIntent, "Choose a file");
                ((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_IMAGE);
            }
        } else if (requestCode == 2006) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (cordova.getActivity() instanceof CordovaInterface) {
                    ((CordovaInterface) cordova.getActivity()).setActivityResultCallback(this);
                }
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("video/*");
                Intent chooser = Intent.createChooser(pickIntent, "Choose a file");
                ((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_VIDEO);
            }
        } else if (requestCode == 2007 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (cordova.getActivity() instanceof CordovaInterface) {
                ((CordovaInterface) cordova.getActivity()).setActivityResultCallback(this);
            }
            // "image" and "video" match in any case. Any other value, including the empty default,
            // opens the all-files picker.
            String type = this.mTypeToOpenFilePicker;
            if (type.equalsIgnoreCase("image")) {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("image/*");
                Intent chooser = Intent.createChooser(pickIntent, "Choose a file");
                ((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_IMAGE);
            } else if (type.equalsIgnoreCase("video")) {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("video/*");
                Intent chooser = Intent.createChooser(pickIntent, "Choose a file");
                ((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_VIDEO);
            } else {
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.setType("*/*");
                Intent chooser = Intent.createChooser(pickIntent, "Choose a file");
                ((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_FILE);
            }
        }
    }

    public void sendSyncEvent(String syncCode, String status, final String result) {
        // Prefix, sync code and status are joined with no separator, so "S1" and "done" give
        // "dronahq.sync.S1done".
        final String finalString = "dronahq.sync." + syncCode + status;
        try {
            // The event is fired on the UI thread, and any exception while posting is swallowed.
            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ActionButtonWebview.fireDocumentEvent(finalString, result, webView);

                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * One-shot receiver: it unregisters itself on the first matching broadcast or on any failure.
     * On a match it fetches the user profile into the current callback.
     */
    public class RefreshTokenReceiver extends BroadcastReceiver {
        private RefreshTokenReceiver()
        {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("actionRefreshTokenApiCalled".equals(intent.getAction()))
                {
                    Utils.unregisterLocalReceiver(cordova.getActivity(), this);
                    Utils.getUserProfile(context, callbackContext);
                }
            }
            catch (Exception ex)
            {
                Utils.unregisterLocalReceiver(cordova.getActivity(), this);
            }
        }
    }

    /**
     * Overwrites the display, rating and version fields of catalogueData with the values from
     * categoryVO.
     */
    public void setCatalogueData(CatalogueData catalogueData, CategoryVO categoryVO) {
        catalogueData.setName(categoryVO.getName());
        catalogueData.setImageUrl(categoryVO.getImageUrl());
        catalogueData.setPluginDescription(categoryVO.getPlugin_description());
        catalogueData.setDescription(categoryVO.getDescription());
        catalogueData.setWhatNew(categoryVO.getWhats_new());
        catalogueData.setZipVersionCode(categoryVO.getZipVersionCode());
        catalogueData.setOldZipVersionCode(categoryVO.getOldZipVersionCode());
        catalogueData.setSupportEmail(categoryVO.getSupportEmail());
        catalogueData.setSupportPhone(categoryVO.getSupportPhone());
        catalogueData.setTotalRating(categoryVO.getTotalRating());
        catalogueData.setAverageRating(categoryVO.getAverageRating());
        catalogueData.setMyRating(categoryVO.getMyRating());
        catalogueData.setMyFavourite(categoryVO.getMyFavorite());
        catalogueData.setMyFavourite(categoryVO.getMyFavorite());
    }

    /**
     * Returns a JSONArray of row ids on success, with nested arrays giving nested result arrays.
     * On failure it returns an Integer code instead: the nonzero value of
     * fnCheckIfErrorInRequests, 7 when a request yields row id -1, or 1 when an element is neither
     * an object nor an array.
     */
    public static Object fnProcessMultipleRequest(JSONArray requests, boolean shouldAddGroupIdForNestedParent, String scode, String authToken) {
        JSONArray arrayResults = new JSONArray();
        int error = fnCheckIfErrorInRequests(requests);
        if (error == 0) {
            String strGroupId = null;
            for (int i = 0; i < requests.length(); i++) {
                // The group id is built once, at the first element, and shared by every request in
                // this array. It stays null when the flag is false. Example: 17, 123456789 and 503
                // give "17_123456789_503".
                if (shouldAddGroupIdForNestedParent && i == 0) {
                    int randomNum1 = Utils.randomInt(1, 1000);
                    long now2 = System.currentTimeMillis();
                    int randomNum3 = Utils.randomInt(1, 1000);
                    strGroupId = randomNum1 + "_" + now2 + "_" + randomNum3;
                }
                Object request = requests.opt(i);
                if (request instanceof JSONObject) {
                    long rowid = fnProcessSingleSyncRequest((JSONObject) request, strGroupId, i, scode, authToken);
                    // A row id of -1 ends the whole batch with code 7. Rows already processed
                    // earlier in the loop are not undone here.
                    if(rowid == -1)
                        return 7;
                    arrayResults.put(rowid);
                } else if (request instanceof JSONArray) {
                    // Nested arrays always pass true, so each nested group gets its own fresh
                    // group id whatever the caller's flag was.
                    Object result = fnProcessMultipleRequest((JSONArray) request, true, scode, authToken);
                    // A nested result that is null or a String is handed straight back and stops
                    // the walk of this array.
                    if (result != null && !(result instanceof String)) {
                        arrayResults.put(result);
                    } else {
                        return result;
                    }
                } else {
                    return 1;
                }
            }
        } else {
            return error;
        }
        return arrayResults;
    }
}
