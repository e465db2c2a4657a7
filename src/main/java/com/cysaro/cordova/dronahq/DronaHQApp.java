/*
 * Connects JavaScript calls from a Cordova web view to native Android work for a catalogue of
 * micro apps: an app's details, ratings, favourites, feedback, bug reports and home-screen
 * shortcuts. execute switches on the action name. Some actions answer at once. Rating, favourite
 * and feedback actions build a JSON body in a private builder and pass it with the callback to an
 * ApiRequestTask that posts it. Those three act on the category held by BannerFragment, and
 * getAppDetails is the one method here that stores that category. The context and callback of the
 * latest call are kept in fields, which the builders use to report errors.
 */
package com.cysaro.cordova.dronahq;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.BugReportWebviewActivity;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.CatalogueData;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import dhq__.config.AppConfig;
import app.notification.AppSession;
import app.notification.PreferenceHelper;
import app.data.AppDatabase;
import app.ui.BannerFragment;
import dhq__.network.ApiRequestTask;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DronaHQApp extends CordovaPlugin {

    public static final String TAG = "DronaHQApp";
    /**
     * Set to cordova.getActivity() at the start of every execute call. The toast, shortcut and
     * bug-report code all read it.
     */
    private Context context;
    /**
     * Replaced on each execute call. getAppDetails and the request builders report caught
     * exceptions here, because they don't receive a callback parameter.
     */
    private CallbackContext _callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Utils.logMessage("e", "DronaHQApp:",action);
        context = cordova.getActivity();
        _callbackContext = callbackContext;
        switch (action) {
            case "getEnvironmentDetails":
                // Answers with a constant base address rather than reading it from configuration.
                callbackContext.success("https://api.appstore.example/interface/v3/");
                return true;
            case "getAppDetails":
                try {
                    String ctgId = args.optString(0);
                    String folderId = args.optString(1);
                    // optString returns an empty string when the first argument is missing, so a
                    // missing or empty ctgId falls back to the app held in CatalogueData, and both
                    // ids are replaced. A non-empty ctgId with an empty folderId is passed on
                    // unchanged.
                    if(ctgId.isEmpty()){
                        ctgId = CatalogueData.getInstance().getId();
                        folderId = CatalogueData.getInstance().getFolderId();
                    }
                    callbackContext.success(getAppDetails(ctgId,folderId));
                } catch (Exception ex) {
                    handleException(ex, "getAppDetails", callbackContext);
                }
                return true;
            case "setAppRating":
                try {
                    int rating = args.getInt(0);
                    CategoryVO category = BannerFragment.getCategory();
                    // The body is built from the rating argument. setMyRating then updates the
                    // cached category before the request is even sent, so the local value changes
                    // whatever the server later replies.
                    String reqStr = getRatePluginAppRequestJson(context, category, rating);
                    category.setMyRating(rating);
                    ApiRequestTask catalogueBackgroundTask = new ApiRequestTask(context, callbackContext, category, "setAppRating");
                    // The arguments are body, address and method. The task gets the callback and
                    // the action name, so the result reaches JavaScript from the task, not from
                    // this method.
                    catalogueBackgroundTask.execute(reqStr, "https://api.appstore.example/interface/v3/AppCatalogue.aspx", "POST");

                } catch (Exception ex) {
                    handleException(ex, "setAppRating", callbackContext);
                }
                return true;
            case "setAppAsFav":
                try {
                    int fav = args.getInt(0);
                    CategoryVO category = BannerFragment.getCategory();
                    // fav 1 puts the app in add_icons and fav 0 in remove_icons. Any other number
                    // sends both lists empty, but setMyFavorite still stores that number locally.
                    String reqStr = getSetFavoriteRequestJson(context, category, fav);
                    category.setMyFavorite(fav);
                    ApiRequestTask catalogueBackgroundTask = new ApiRequestTask(context, callbackContext, category, "setAppAsFav");
                    catalogueBackgroundTask.execute(reqStr, "https://api.appstore.example/interface/v3/AppCatalogue.aspx", "POST");
                } catch (Exception ex) {
                    handleException(ex, "setAppAsFav", callbackContext);
                }
                return true;

            case "getAppFeedbackList":
                try {
                    // getInt throws when an argument is missing or not numeric. The catch below
                    // then answers error "0" without sending a request.
                    int maxFbId = args.getInt(0);
                    int maxRecCount = args.getInt(1);

                    CategoryVO category = BannerFragment.getCategory();

                    String reqStr = getAppFeedbackRequestJson(context, category, maxFbId, maxRecCount);
                    ApiRequestTask catalogueBackgroundTask = new ApiRequestTask(context, callbackContext, category, "getAppFeedbackList");
                    catalogueBackgroundTask.execute(reqStr, "https://api.appstore.example/interface/v3/AppCatalogue.aspx", "POST");
                } catch (Exception ex) {
                    handleException(ex, "getAppFeedbackList", callbackContext);
                }
                return  true;
            case "setAppFeedback":
                try {
                    String fbTxt = args.getString(0);
                    int fbId = args.getInt(1);

                    CategoryVO category = BannerFragment.getCategory();
                    String reqStr = getSetAppFeedbackRequestJson(context, category, fbTxt,fbId);
                    ApiRequestTask catalogueBackgroundTask = new ApiRequestTask(context, callbackContext, category, "setAppFeedback");
                    catalogueBackgroundTask.execute(reqStr, "https://api.appstore.example/interface/v3/AppCatalogue.aspx", "POST");
                } catch (Exception ex) {
                    handleException(ex, "setAppFeedback", callbackContext);
                }
                return true;
            case "getBugFeedbackScreenDetails":
                String inputjson="";
                // Only a BugReportWebviewActivity host can supply report JSON. Any other host gets
                // an empty string as a success result.
                if (context instanceof BugReportWebviewActivity) {
                    inputjson=((BugReportWebviewActivity)context).getBugReportJson();
                }
                callbackContext.success(inputjson);
                return true;
            case "submitBugFeedbackData":
                // This case has no try block. If one of the first four arguments is missing,
                // getString throws a JSONException out of execute, and Cordova turns that into an
                // error result. Arguments four to seven use optString, so they default to empty
                // strings.
                String inputType=args.getString(0);
                String inputTitle=args.getString(1);
                String inputDescription=args.getString(2);
                String imageBase64=args.getString(3);
                String scrtype = args.optString(4);
                String scrid = args.optString(5);
                String buildtype = args.optString(6);
                String buildversion = args.optString(7);
                JSONObject submitjson=new JSONObject();
                submitjson.put("type",inputType);
                submitjson.put("title",inputTitle);
                submitjson.put("description",inputDescription);
                String deviceId = AppSession.getInstance().getDeviceId(context);
                String uid = AppDatabase.getInstance().getUserId(deviceId);
                // Sums the available internal and external storage, each converted by
                // Utils.toMegabytes, and sends the total as a string.
                String ramInfoFreeData = String.valueOf((Utils.toMegabytes(Utils.getAvailableInternalMemory()) + Utils.toMegabytes(Utils.getAvailableExternalMemory())));
                submitjson.put("device_model", Utils.getDeviceModel());
                submitjson.put("device_name", Build.DEVICE);
                submitjson.put("device_id", deviceId);
                submitjson.put("device_type", "Android");
                submitjson.put("app_name", context.getResources().getString(R.string.app_name));
                submitjson.put("app_version", context.getResources().getString(R.string.version_name));
                submitjson.put("os_version", Utils.getOsVersion());
                String model = android.os.Build.MANUFACTURER;
                submitjson.put("model", Utils.getDeviceModel() + " " + model);
                submitjson.put("free_memory", ramInfoFreeData);
                // Reports the converted size of the dhq folder under AppConfig.rootPath.
                submitjson.put("used_by_app", Utils.toMegabytes(Utils.getFolderSize(new File(AppConfig.rootPath + "/dhq"))));//Total folder size
                // Sent as 1 or 0 rather than as a boolean.
                submitjson.put("is_rooted", Utils.isDeviceRooted(context) ? 1 : 0);
                submitjson.put("image_file_ext", "png");
                submitjson.put("source_type", scrtype);
                submitjson.put("icon_id", scrid);
                submitjson.put("plugin_evn", buildtype);
                submitjson.put("plugin_version", buildversion);
                String imgPath=null;
                // A screenshot is attached only if the string has that exact PNG data-URL prefix
                // and some data after it. Any other format, or a decode failure (which is only
                // logged), leaves imageData null, and the report is sent without an image.
                if(imageBase64!=null && imageBase64.length()>0) {
                    byte[] imageData = null;
                    try {
                        // Strip the "data:image/png;base64," prefix before decoding
                        if(imageBase64.startsWith("data:image/png;base64,")&& imageBase64.length()>22) {
                            imageData = Base64.decode(imageBase64.substring(22), Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        Utils.logException(e,"submitBugFeedbackData","DronaHQApp");
                    }
                    File cacheDir = context.getCacheDir();
                    // Uses one fixed file name in the app's cache directory. The file is deleted
                    // once the upload call has returned.
                    final File finalimgpath = new File(cacheDir, "screenshot");
                    final String filepath = finalimgpath.getAbsolutePath();
                    if (imageData != null) {
                        if (PreferenceHelper.writeFile(filepath, imageData, true)) {
                            imgPath = finalimgpath.toString();
                        }
                    }
                }
                // With a screenshot, uploadFileToServer is called directly and its returned string
                // is sent as success. Without one, the request goes through ApiRequestTask, and
                // only that path adds uid and channel_id.
                if (imgPath != null) {
                    String filepath = imgPath;
                    String reqStr=Utils.uploadFileToServer("https://api.appstore.example/interface/v3/logbugfeedback.aspx",context,new File(filepath),"png","image",submitjson);
                    callbackContext.success(reqStr);
                    new File(filepath).delete();
                } else {
                    submitjson.put("uid", uid);
                    submitjson.put("channel_id", AppDatabase.getInstance().getChannelId(deviceId, context));
                    String requestData =submitjson.toString();
                    // No micro app is involved here, so the task gets an empty CategoryVO and the
                    // action name as its tag.
                    CategoryVO category=new CategoryVO();
                    ApiRequestTask catalogueBackgroundTask = new ApiRequestTask(context, callbackContext, category, action);
                    catalogueBackgroundTask.execute(requestData, "https://api.appstore.example/interface/v3/logbugfeedback.aspx", "POST");
                }
                return true;
            case "addShortcutToHomeScreen":
                String aId = args.getString(0);
                // Looks up the app id in the session's meta data. A null result, or a category
                // whose id is null or empty, is answered with error "0".
                CategoryVO category = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), aId);
                if (category != null && category.getCategoryId() != null && !category.getCategoryId().isEmpty()) {
                    // Waits on this thread until the icon has loaded and the pin request or
                    // broadcast is made. Only then is success sent.
                    addIconToHomescreen(category);
                    callbackContext.success();
                    // The confirmation toast appears only below Android O. From O on, the
                    // launcher's pin request handles confirmation.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        final String msg = "Shortcut to " + category.getName() + " added on Home screen.";
                        // execute runs on the bridge thread, so the toast is made on the UI thread.
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                } else {
                    callbackContext.error("0");
                }
                return true;
            case "openBugFeedbackScreen":
                try {
                    String scttype = "c";
                    // scrid and buildversion are the variables declared in the
                    // submitBugFeedbackData case. They are in scope because every case shares the
                    // switch's block.
                    scrid = "0";
                    buildversion = "";
                    // The defaults describe the container itself: type "c" and id "0". If the host
                    // activity reports a current micro app, the type becomes "p" and that app's id
                    // and zip version are used.
                    if (context instanceof AbstractAppPauseActivity) {
                        CategoryVO appCat = Utils.getCurrentCategory((AbstractAppPauseActivity)context);
                        if(appCat!=null){
                            scttype = "p";
                            scrid = appCat.getCategoryId();
                            buildversion = appCat.getZipVersionCode();
                        }
                    }
                    // Passes the first three JavaScript arguments, an empty fourth value and the
                    // fixed environment "prod".
                    BugReportWebviewActivity.launchBugReport(context,args.getString(0), args.getString(1), args.getString(2), "",scttype,scrid,"prod",buildversion);
                    callbackContext.success();
                } catch (Exception ex) {
                    Utils.logException(ex, "execute", "DronaHQApp");
                }
                return true;
        }
        return false;
    }

    /**
     * Stores ctgId in CatalogueData and the found category in BannerFragment before building
     * anything. Later rating, favourite and feedback calls read that stored category. folderId is
     * not used in this method.
     */
    private JSONObject getAppDetails(String ctgId,String folderId) {

        CatalogueData.getInstance().setId(ctgId);
        CategoryVO category = Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), ctgId);
        BannerFragment.setCategory(category);

        // A null category throws at the first put. The catch sends error "0" through
        // _callbackContext, and the object, possibly still empty, is returned anyway.
        JSONObject wnObj = new JSONObject();
        try {
            wnObj.put("app_name", category.getName());
            wnObj.put("app_image_url", category.getImageUrl());
            wnObj.put("app_description", category.getPlugin_description());
            wnObj.put("whats_new", category.getWhats_new());
            // These defaults come from the category itself. If a prod, beta or dev details object
            // exists, the branch below overwrites new_version, package_size and release_date.
            wnObj.put("new_version", category.getZipVersionCode());
            wnObj.put("package_size", category.getZipSize());
            wnObj.put("release_date", category.getCat_modify_date());

            // webview and nativeview apps report their own version as current. For other apps the
            // order is prod details, then beta, then dev, then the category itself, and only the
            // first non-null one is used.
            if(category.getDescription().equalsIgnoreCase("webview") || category.getDescription().equalsIgnoreCase("nativeview")){
                wnObj.put("current_version", category.getZipVersionCode());
            } else if(category.getProdDetailsVO() != null){
                // While a zip download is pending and an old version code is set, current_version
                // shows that old code and new_version shows the details' zip code. For example,
                // old "3" and zip "4" give current 3 and new 4. Otherwise both show the same code.
                if(category.getProdDetailsVO().isDownloadZip()){
                    if(category.getProdDetailsVO().getOldZipVersionCode() != null && !category.getProdDetailsVO().getOldZipVersionCode().isEmpty()){
                        wnObj.put("current_version", category.getProdDetailsVO().getOldZipVersionCode());
                    } else {
                        wnObj.put("current_version", category.getProdDetailsVO().getZipVersionCode());
                    }
                } else {
                    wnObj.put("current_version", category.getProdDetailsVO().getZipVersionCode());
                }
                wnObj.put("new_version", category.getProdDetailsVO().getZipVersionCode());
                wnObj.put("package_size", category.getProdDetailsVO().getZipSize());
                wnObj.put("release_date", category.getProdDetailsVO().getCat_modify_date());
            } else if(category.getBetaDetailsVO() != null){
                if(category.getBetaDetailsVO().isDownloadZip()){
                    if(category.getBetaDetailsVO().getOldZipVersionCode() != null && !category.getBetaDetailsVO().getOldZipVersionCode().isEmpty()){
                        wnObj.put("current_version", category.getBetaDetailsVO().getOldZipVersionCode());
                    } else {
                        wnObj.put("current_version", category.getBetaDetailsVO().getZipVersionCode());
                    }
                } else {
                    wnObj.put("current_version", category.getBetaDetailsVO().getZipVersionCode());
                }
                wnObj.put("new_version", category.getBetaDetailsVO().getZipVersionCode());
                wnObj.put("package_size", category.getBetaDetailsVO().getZipSize());
                wnObj.put("release_date", category.getBetaDetailsVO().getCat_modify_date());
            } else if(category.getDevDetailsVO() != null){
                if(category.getDevDetailsVO().isDownloadZip()){
                    if(category.getDevDetailsVO().getOldZipVersionCode() != null && !category.getDevDetailsVO().getOldZipVersionCode().isEmpty()){
                        wnObj.put("current_version", category.getDevDetailsVO().getOldZipVersionCode());
                    } else {
                        wnObj.put("current_version", category.getDevDetailsVO().getZipVersionCode());
                    }
                } else {
                    wnObj.put("current_version", category.getDevDetailsVO().getZipVersionCode());
                }
                wnObj.put("new_version", category.getDevDetailsVO().getZipVersionCode());
                wnObj.put("package_size", category.getDevDetailsVO().getZipSize());
                wnObj.put("release_date", category.getDevDetailsVO().getCat_modify_date());
            } else {
                if(category.isDownloadZip()){
                    if(category.getOldZipVersionCode() != null && !category.getOldZipVersionCode().isEmpty()){
                        wnObj.put("current_version", category.getOldZipVersionCode());
                    } else {
                        wnObj.put("current_version", category.getZipVersionCode());
                    }
                } else {
                    wnObj.put("current_version", category.getZipVersionCode());
                }
            }
            // Support contacts, ratings and the favourite flag always come from the category,
            // whichever branch chose the version fields.
            wnObj.put("support_phone", category.getSupportPhone());
            wnObj.put("support_email", category.getSupportEmail());
            wnObj.put("average_rating", category.getAverageRating());
            wnObj.put("total_rating", category.getTotalRating());
            wnObj.put("my_rating", category.getMyRating());
            wnObj.put("is_fav", category.getMyFavorite());
        } catch (Exception ex) {
            handleException(ex, "getAppDetails", _callbackContext);
        }
        return wnObj;
    }


    /**
     * Builds a setFavIcon request with one {id, type} entry in either add_icons or remove_icons.
     * The type is shortened: action_button becomes "a", category becomes "c", any other type
     * passes through, and a null type leaves the field out. On an exception, error "0" is sent and
     * whatever was built is still returned and posted.
     */
    private String getSetFavoriteRequestJson(Context context, CategoryVO category, int fav) {

        JSONObject reqObj = new JSONObject();
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context)));

            JSONArray addRecArr = new JSONArray();
            JSONArray removeRecArr = new JSONArray();

            JSONObject obj = new JSONObject();
            obj.put("id", category.getCategoryId());
            if(category.getType() != null) {
                if (category.getType().equalsIgnoreCase("action_button")) {
                    obj.put("type", "a");
                } else if (category.getType().equalsIgnoreCase("category")) {
                    obj.put("type", "c");
                } else {
                    obj.put("type", category.getType());
                }
            }
            if (fav == 1) {
                addRecArr.put(obj);
            } else if (fav == 0) {
                removeRecArr.put(obj);
            }
            dataObj.put("add_icons", addRecArr);
            dataObj.put("remove_icons", removeRecArr);
            reqObj.put("type", "setFavIcon");
            reqObj.put("data", dataObj);
            Utils.logMessage("e", "Json Onject", reqObj.toString());

        } catch (Exception ex) {
            handleException(ex, "getSetFavoriteRequestJson", _callbackContext);
        }
        return reqObj.toString();
    }

    /**
     * Unlike the other builders, this one sends uid and icon_id as integers and the rating as a
     * string. If either id is not numeric, Integer.parseInt throws before anything is added, error
     * "0" is sent, and the returned body is "{}".
     */
    private String getRatePluginAppRequestJson(Context context, CategoryVO category, int rating) {
        JSONObject reqObj = new JSONObject();
        JSONObject dataObj = new JSONObject();

        try {
            dataObj.put("uid", Integer.parseInt(AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context))));
            dataObj.put("icon_id", Integer.parseInt(category.getCategoryId()));
            if(category.getType() != null) {
                if (category.getType().equalsIgnoreCase("action_button")) {
                    dataObj.put("icon_type", "a");
                } else if (category.getType().equalsIgnoreCase("category")) {
                    dataObj.put("icon_type", "c");
                } else {
                    dataObj.put("icon_type", category.getType());
                }
            }
            // The version sent is the category's zip version code, not a version chosen by
            // getAppDetails.
            dataObj.put("app_version", category.getZipVersionCode());
            dataObj.put("rating", String.valueOf(rating));
            reqObj.put("type", "ratePluginApp");
            reqObj.put("data", dataObj);
            Utils.logMessage("e", "Json Onject", reqObj.toString());

        } catch (Exception ex) {
            handleException(ex, "getRatePluginAppRequestJson", _callbackContext);
        }
        return reqObj.toString();
    }

    /**
     * Builds a setAppFeedback request from the feedback text and the feedback_id given by
     * JavaScript. The type is shortened the same way as in the favourite builder.
     */
    private String getSetAppFeedbackRequestJson(Context context, CategoryVO category, String fbTxt, int fbId) {
        JSONObject reqObj = new JSONObject();
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context)));
            dataObj.put("icon_id", category.getCategoryId());
            if(category.getType() != null) {
                if (category.getType().equalsIgnoreCase("action_button")) {
                    dataObj.put("icon_type", "a");
                } else if (category.getType().equalsIgnoreCase("category")) {
                    dataObj.put("icon_type", "c");
                } else {
                    dataObj.put("icon_type", category.getType());
                }
            }
            dataObj.put("app_version", category.getZipVersionCode());
            dataObj.put("feedback_text", fbTxt);
            dataObj.put("feedback_id", fbId);
            reqObj.put("type", "setAppFeedback");
            reqObj.put("data", dataObj);
            Utils.logMessage("e", "Json Onject", reqObj.toString());

        } catch (Exception ex) {
            handleException(ex, "getSetAppFeedbackRequestJson", _callbackContext);
        }
        return reqObj.toString();
    }

    /**
     * Builds a getAppFeedback request. max_feedback_id and max_result_count are passed through
     * unchanged, and unlike the rating and feedback requests it has no app_version.
     */
    private String getAppFeedbackRequestJson(Context context, CategoryVO category, int maxFbId,int maxRecCount) {
        JSONObject reqObj = new JSONObject();
        JSONObject dataObj = new JSONObject();
        try {

            dataObj.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context)));
            dataObj.put("icon_id", category.getCategoryId());
            if(category.getType() != null) {
                if (category.getType().equalsIgnoreCase("action_button")) {
                    dataObj.put("icon_type", "a");
                } else if (category.getType().equalsIgnoreCase("category")) {
                    dataObj.put("icon_type", "c");
                } else {
                    dataObj.put("icon_type", category.getType());
                }
            }
            dataObj.put("max_feedback_id", maxFbId);
            dataObj.put("max_result_count", maxRecCount);
            reqObj.put("type", "getAppFeedback");
            reqObj.put("data", dataObj);
            Utils.logMessage("e", "Json Onject", reqObj.toString());

        } catch (Exception ex) {
            handleException(ex, "getAppFeedbackRequestJson", _callbackContext);
        }
        return reqObj.toString();
    }

    /**
     * Every failure reaches JavaScript as the same string "0", so callers can't tell causes apart.
     * The details go only to the log, under a tag that differs from TAG.
     */
    private void handleException(Exception ex, String funName, CallbackContext callbackContext) {
        callbackContext.error("0");
        Utils.logException(ex, funName, "DronaHQApp-Cordova");
    }
    /**
     * Glide's get() blocks the calling thread until a 100 by 100 bitmap loads or fails. That's why
     * this runs from execute on the bridge thread. Only interruption and execution failures are
     * caught here.
     */
    private void addIconToHomescreen(CategoryVO category) {
        Bitmap icon = null;
        try {

            BitmapTypeRequest<String> bitmap1 = Glide.with(context).load(category.getImageUrl()).asBitmap();
            bitmap1.placeholder(R.drawable.notification_icon);
            icon = bitmap1.into(100, 100).get();

        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Hides the progress dialog whether or not the icon loaded.
        Utils.hideProgressDialog(context);

        if (icon != null) {
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager=null;
                if(sdkVersion>=25){
                    shortcutManager = context.getSystemService(ShortcutManager.class);
                }
                // If the launcher doesn't support pin requests, nothing is pinned and no message
                // is shown.
                if(shortcutManager!=null&&shortcutManager.isRequestPinShortcutSupported()) {
                    Icon icon1 = Icon.createWithBitmap(icon);

                    // The shortcut carries the app id and a click flag under a custom action, the
                    // same values as the pre-O path below. Both paths therefore open the splash
                    // activity the same way.
                    Intent i = new Intent(context,SplashScreenActivityNew.class);

                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setAction("shortcut_open_microapp");
                    i.putExtra("shortcut_app_id", category.getCategoryId());
                    i.putExtra("shortcut_click", true);

                    // The shortcut id is the category id plus "icon", for example "42icon", so
                    // pinning the same app again reuses that id.
                    ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(context, category.getCategoryId() + "icon")
                            .setIcon(icon1)
                            .setIntent(i)
                            .setShortLabel(category.getName())
                            .build();

                    Intent pinnedShortcutCallbackIntent = shortcutManager.createShortcutResultIntent(shortcutInfo);
                    // The result intent is wrapped in a broadcast PendingIntent with request code
                    // 0, which the system can fire once the user confirms the pin. Recent Android
                    // versions require a mutability flag such as FLAG_IMMUTABLE.
                    PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent, PendingIntent.FLAG_IMMUTABLE);
                    shortcutManager.requestPinShortcut(shortcutInfo, successCallback.getIntentSender());
                }
            } else {
                Intent i = new Intent(context,SplashScreenActivityNew.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction("shortcut_open_microapp");
                i.putExtra("shortcut_app_id", category.getCategoryId());
                i.putExtra("shortcut_click", true);
                // Older launchers are reached through the INSTALL_SHORTCUT broadcast, which
                // carries the launch intent, the label and the loaded bitmap.
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, category.getName());
                if (icon != null)
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                else {
                    Intent.ShortcutIconResource resource = Intent.ShortcutIconResource.fromContext(context, R.drawable.appicon);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, resource);
                }
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(intent);
            }
        } else {
            // Any load failure, not only a missing connection, ends here with this message, made
            // on the UI thread. execute then reports success.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    android.widget.Toast.makeText(context, "Unable to add shortcut in offline mode", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Searches the action and category children of every top-level entry whose id equals grpid,
     * then the top-level list itself. For example, with grpid "5" and appcatid "9", the children
     * of entry 5 are checked for 9 first. A null appcatid throws on equals.
     */
    private CategoryVO getAppCatVo(ArrayList<CategoryVO> categoryVOList, String appcatid, String grpid) {
        if(grpid != null && !grpid.isEmpty()) {
            ArrayList<CategoryVO> voList = new ArrayList<>();
            for (int i = 0; i < categoryVOList.size(); i++) {
                if (grpid.equals(categoryVOList.get(i).getCategoryId())) {
                    voList.addAll(categoryVOList.get(i).getActionarray());
                    voList.addAll(categoryVOList.get(i).getCategoryarray());
                }
            }
            for(int i=0; i<voList.size(); i++){
                if(appcatid.equals(voList.get(i).getCategoryId())){
                    return voList.get(i);
                }
            }
        }
        // Fall back to the top-level list when not found in the group
        for (int i = 0; i < categoryVOList.size(); i++) {
            if (appcatid.equals(categoryVOList.get(i).getCategoryId())) {
                return categoryVOList.get(i);
            }
        }
        // When nothing matches, it returns an empty CategoryVO rather than null, so callers get an
        // object with no id.
        return new CategoryVO();
    }
}
