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
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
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

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;

import com.cysaro.dronalite.activities.AboutUsActivity_New;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.CustomHomeScreenActivity;
import com.cysaro.dronalite.activities.DownloadManagerActivity;
import com.cysaro.dronalite.activities.FavouriteAppsActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.NativeAppConnect;
import com.cysaro.dronalite.activities.SearchAppsActivity;
import com.cysaro.dronalite.activities.SettingsActivity_New;
import com.cysaro.dronalite.activities.UserDetailsActivity;
import com.cysaro.dronalite.activities.UserListActivity;
import com.cysaro.dronalite.offlinesync.OfflineSyncWorker;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.recievers.CustomTabReceiver;
import com.cysaro.dronalite.services.DownloadUploadSyncService;
import com.cysaro.dronalite.vo.AppNotificationVO;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CatalogueData;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.dronalite.vo.UploadSyncVo;

import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.DownloadUploadSync;
import app.notification.NotificationHelper;
import app.tasks.RefreshTokenTask;
import app.tasks.ValueProvider;
import dhq__.config.AppConfig;
import dhq__.helpers.LocationHelper;
import dhq__.listeners.DownloadListener;
import dhq__.livesync.LiveDbChangesManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.filecompression.FileCompression;
import org.apache.cordova.filecompression.FileUtils;
import org.apache.cordova.imageannotation.ImageAnnotationActivity;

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

    /**
     * Holds the context of the most recent execute call. Every call overwrites it before its work
     * starts. RefreshTokenReceiver keeps its own caller instead of replying through this field.
     */
    private CallbackContext callbackContext;

    /**
     * Static, so the flag is shared by every plugin instance. It is set here before the one GPS
     * prompt is shown. While it is true, further turnGPSOn calls are only queued.
     */
    public static boolean isGPSPopupInProgress = false;
    /**
     * Read before a current-location lookup starts. While it is true, new callers are only added
     * to arrCallbackContextLocation.
     */
    public static boolean isGetLocationInProgress = false;
    /**
     * Read before a current-or-last-location lookup starts. While it is true, new callers are only
     * added to arrCallbackContextLastLocation.
     */
    public static boolean isGetLastLocationInProgress = false;

    private Context context;
    /**
     * Created by initThermalPrinter. The other printer actions report "No Printer found" while
     * this is null.
     */
    private ThermalPrinter printer;
    private SessionAdapter wlAdapter;
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Set to true by icon launches that carry a payload. At the end of goToNextScreen it selects the
     * availability check and startActivityForResult instead of a plain startActivity.
     */
    private boolean isDeepingLinkingEnabled = false;

    /**
     * Callers waiting for the one outstanding GPS prompt. They are answered together and then
     * cleared.
     */
    private ArrayList<CallbackContext> arrCallbackContextGPS = new ArrayList<>();
    private ArrayList<CallbackContext> arrCallbackContextLocation = new ArrayList<>();
    private ArrayList<CallbackContext> arrCallbackContextLastLocation = new ArrayList<>();
    /**
     * The openFilePicker filter saved while storage permission is requested. It stays "" when no
     * filter was given.
     */
    private String mTypeToOpenFilePicker = "";
    private RefreshTokenReceiver refreshTokenReceiver;
    /** The instance that served the last page call: sendSyncEvent on a new DronaHQ() reaches its page. */
    private static DronaHQ lastActive;

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
		lastActive = this;
		// All actions run on Cordova's thread pool so the WebView thread is not blocked. View work
		// is posted back with runOnUiThread. An exception escaping the switch is only logged.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// The hosting activity. The Activity and FragmentActivity casts below rely on
					// it.
					context = cordova.getActivity();
					Utils.logMessage("e","DronaHQ called from Javascript:", action);
					switch (action) {
						case "exitApp": {
							// If a "Banner" fragment is found through the framework
							// FragmentManager, back is pressed on the UI thread to pop it.
							// Otherwise the activity is finished.
							if (context instanceof FragmentActivity) {
								final FragmentActivity oFragmentActivity = (FragmentActivity) context;
								final Fragment mFragment = oFragmentActivity
										.getFragmentManager().findFragmentByTag(
												"Banner");
								// The deep-link result is returned before the activity closes or
								// navigates back.
								if(context instanceof ActionButtonWebview){
									((ActionButtonWebview)cordova.getActivity()).returnDeepLinkResult();

								}
								if (mFragment != null) {
									oFragmentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											oFragmentActivity
													.onBackPressed();
										}
									});
								} else {
									cordova.getActivity().finish();
								}
							} else {
								cordova.getActivity().finish();
							}
						} break;
						// Same fragment check as exitApp, but with no deep-link result. The
						// fallback is fnProcessExitContainer instead of finish.
						case "exitContainer": {
							if (context instanceof FragmentActivity) {
								final FragmentActivity oFragmentActivity = (FragmentActivity) context;
								final Fragment mFragment = oFragmentActivity
										.getFragmentManager().findFragmentByTag(
												"Banner");
								if (mFragment != null) {
									oFragmentActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											oFragmentActivity
													.onBackPressed();
										}
									});

								} else {
									fnProcessExitContainer();
								}
							} else {
								fnProcessExitContainer();
							}

						} break;
						case "getUserProfile": {
							try {
								// A validity of 1 lets the profile be read straight away.
								// Otherwise, if a refresh is already running, the call waits for
								// its "actionRefreshTokenApiCalled" broadcast instead of starting
								// a second one. If no refresh is running, a RefreshTokenTask
								// starts and receives this callbackContext.
								if (Utils.getTokenValidity(context) == 1) {
									Utils.getUserProfile(context,
											callbackContext);
								} else {
									if (AppConfig.isRefreshTokenInProgress) {
										try {
											IntentFilter filter = new IntentFilter();
											filter.setPriority(1);
											filter.addAction("actionRefreshTokenApiCalled");
											refreshTokenReceiver = new RefreshTokenReceiver();
											refreshTokenReceiver.pendingCallbackContext = callbackContext;
											Utils.registerLocalReceiver(cordova.getActivity(),filter, refreshTokenReceiver);
										} catch (Exception e) {
											Utils.logException(e, "getUserProfile", "DronaHQ Plugin");
										}
									}else{
										new RefreshTokenTask(cordova.getActivity(),callbackContext,false,true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}

								}

							} catch (Exception e) {
								fnSendErrorCallback(1,
										"Some Error Occurred", callbackContext);
								Utils.logException(e, "getUserProfile", "DronaHQ Plugin");
							}
						} break;
						case "verifyNonce": {
							try {
								String mNonce = args.getString(0);
								// Both outcomes are success callbacks carrying the string "true"
								// or "false". Only an exception, such as a missing argument,
								// reaches error.
								if (Utils.verifyNonce(context, mNonce) == 1) {
									callbackContext.success("true");
								} else {
									callbackContext.success("false");
								}
							} catch (Exception e) {
								fnSendErrorCallback(1,
										"Some Error Occurred", callbackContext);
								Utils.logException(e, "getUserProfile", "DronaHQ Plugin");
							}
						} break;
						case "getNotification": {

							try {

								// Any failure is reported as code 1 "Invalid Notification ID".
								// That includes a missing id, a failed lookup, or stored text that
								// is not JSON.
								int notificationId = args.getInt(0);
								String notificationObtained = ActionButtonWebview
										.takeEnvOfNotification(notificationId);
								JSONObject response = new JSONObject(
										notificationObtained);
								callbackContext.success(response);
							} catch (Exception e) {
								try {
									JSONObject response = new JSONObject();
									response.put("code", 1);
									response.put("reason", "Invalid Notification ID");
									callbackContext.error(response);
									Utils.logException(e, "getNotification", "DronaHQ Plugin");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}

							}

						}break;
						// Fire-and-forget: no callback is sent, whether the entry is stored or
						// not.
						case "downloadSync": {
							try {
								final String categoryId = args.getString(0);
								final String macroId = args.getString(1);
								AppDatabase.getInstance().addDownloadSync(categoryId, macroId,"", 1);
							} catch (Exception e) {
								Utils.logException(e, "downloadSync", "DronaHQ Plugin");
							}
						} break;
						// Only the first three arguments are required. Example: ["r1", url,
						// "POST"] stores data "", image path "" and purge duration 0. No reply is
						// sent.
						case "uploadRequest": {
							try {
								String requestID = args.getString(0);
								String remoteUrl = args.getString(1);
								String requestMethod = args.getString(2);
								String requestData = args.length() > 3 ? args.getString(3) : "";
								String uploadImagePath = args.length() > 4 ? args.getString(4) : "";
								int autoPurgeDuration = args.length() > 5 ?  args.getInt(5) : 0;

								// Stored under Utils.currentCategoryKey. The count and listing actions
								// filter by the same URL, so they only see requests for it.
								AppDatabase.getInstance().addUploadRequest(requestID, remoteUrl,
										requestMethod, requestData, "", uploadImagePath, autoPurgeDuration, Utils.currentCategoryKey);
							} catch (Exception e) {
								Utils.logException(e, "UploadRequest", "DronaHQ Plugin");
							}
						} break;
						case "triggerSync": {
							try {
								if(args.length() > 0){
									String requiredService = args.getString(0);
									// Both branches use job id 11. JobIntentService needs one
									// fixed id per service class, so it must stay the same for
									// DownloadUploadSyncService. Without an argument, no
									// serviceName extra is set.
									JobIntentService.enqueueWork(context, DownloadUploadSyncService.class, 11, new Intent(cordova.getActivity(),DownloadUploadSyncService.class).putExtra("serviceName", requiredService));
								}else{
									JobIntentService.enqueueWork(context, DownloadUploadSyncService.class, 11, new Intent(cordova.getActivity(),DownloadUploadSyncService.class));
								}
							} catch (Exception e) {
								Utils.logException(e, "triggerSync", "DronaHQ Plugin");
							}
						} break;
						case "removeDownloadSync": {
							try {
								final String cateogoryId = args.getString(0);
								final String macroDocId = args.getString(1);
								AppDatabase.getInstance().removeDownloadSync(cateogoryId,macroDocId);
							} catch (Exception e) {
								Utils.logException(e, "removeDownloadSync", "DronaHQ Plugin");
							}
						} break;
						case "getPendingUploadCount": {
							try{
								int mCount = AppDatabase.getInstance().getPendingUploadCount(Utils.currentCategoryKey);
								JSONObject response = new JSONObject();
								response.put("count", mCount);
								callbackContext.success(response);
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getPendingUploadCount", "DronaHQ Plugin");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}

						} break;
						case "getPendingUploadData": {
							try{

								JSONObject mResponseObject;
								JSONArray mMainResponseArray = new JSONArray();
								ArrayList<UploadSyncVo> uploadSyncVoArrayList = AppDatabase.getInstance().getPendingUploads(Utils.currentCategoryKey);
								// An empty pending list gives an empty JSON array, not an error.
								if(uploadSyncVoArrayList.size() > 0){
									for(int i = 0; i < uploadSyncVoArrayList.size(); i++){
										mResponseObject = new JSONObject();
										UploadSyncVo uploadSyncVo = uploadSyncVoArrayList.get(i);
										mResponseObject.put("requestID", uploadSyncVo.getRequestID());
										mResponseObject.put("remoteUrl", uploadSyncVo.getRemoteUrl());
										mResponseObject.put("requestMethod", uploadSyncVo.getRequestMethod());
										mResponseObject.put("requestData", uploadSyncVo.getRequestData());
										mResponseObject.put("uploadImagePath", uploadSyncVo.getUploadImagePath());
										mMainResponseArray.put(mResponseObject);
									}
								}
								callbackContext.success(mMainResponseArray);
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getPendingUploadData", "DronaHQ plugin");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}

						} break;
						// Each entry's app data must parse as JSON. One bad entry fails the whole
						// call with error -1.
						case "getAllNotification": {
							try {
								ArrayList<AppNotificationVO> notificationArray = ActionButtonWebview.takeNotificationsForCategory();
								ArrayList<JSONObject> notificationList = new ArrayList<>();
								for (int i = 0; i < notificationArray.size(); i++) {
									JSONObject notificationDataJson = new JSONObject();
									notificationDataJson.put("noti_id", notificationArray.get(i)
											.getNotiId());
									notificationDataJson.put("noti_data",
											new JSONObject(notificationArray.get(i).getNotiAppData()));
									notificationList.add(notificationDataJson);
								}
								JSONArray notificationJsonArray = new JSONArray(
										notificationList);
								JSONObject mainNotificationObject = new JSONObject();
								mainNotificationObject.put("notifications",
										notificationJsonArray);
								callbackContext.success(mainNotificationObject);

							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getAllNotification", "DronaHQ Plugin");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}

						} break;
						case "getApplicationDetails": {
							try {
								callbackContext.success(getappMeta(cordova.getActivity()));
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getMeta", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getHomeScreenIcons": {
							try {
								callbackContext.success(getHomeScreenJson());
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getHomeScreenIcons", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");

								}
							}
						} break;
						// The first four arguments are required and navigationBar defaults to "".
						// No success callback is sent.
						case "navigation": {
							try {
								String onlineCategoryId = args.getString(0);
								String mainScreen = args.getString(1);
								String url = args.getString(2);
								String title = args.getString(3);
								String navigationBar = args.optString(4);
								goToNextScreen(cordova.getActivity(),
										onlineCategoryId, mainScreen, url, title, navigationBar);
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "navigation", "DronaHQ Plugin");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getErrorUser": {
							fnSendErrorCallback(0, "User logged out", callbackContext);
						} break;
						case "handleMedia": {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if(handleMedia(args)){
											callbackContext.success("success");
										}else{
											callbackContext.error(-1);
										}

									} catch (Exception e) {
										callbackContext.error(-1);
										Utils.logException(e, "execute", "DronaHq");
									}
								}
							});
						} break;
						case "initWLClient": {
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									wlAdapter = new SessionAdapter(cordova.getActivity(), callbackContext);
								}
							});
						} break;
						case "invokeHttpAdapterWL": {
							try {
								String inputDetails = args.getString(0);
								int timeOutToApplyToUrl = args.getInt(1);
								JSONObject JsonData = new JSONObject(inputDetails);
								String adapterName = JsonData.getString("adapter");
								String procedureName = JsonData.getString("procedure");
								JSONArray inputParameters = JsonData.getJSONArray("parameters");
								ArrayList<Object> arrInputParams = new ArrayList<>();

								// For DronaFileUploader's getUploadData and getClaimFiles, each
								// parameter must itself be a JSON array string and is passed on as
								// a JSONArray. Every other procedure gets plain strings. Example:
								// the parameter [1,2] becomes a JSONArray for getClaimFiles and
								// the string "[1,2]" elsewhere. A non-array parameter for those
								// two procedures throws and ends in error 0.
								for (int i = 0; i < inputParameters.length(); i++) {
									if(adapterName.equalsIgnoreCase("DronaFileUploader") && (procedureName.equalsIgnoreCase("getUploadData") || procedureName.equalsIgnoreCase("getClaimFiles"))){
										arrInputParams.add(new JSONArray(inputParameters.get(i).toString()));
									}else{
										arrInputParams.add(inputParameters.get(i).toString());
									}
								}
								// Before initWLClient has created wlAdapter, this throws and the
								// caller gets error 0.
								wlAdapter.invokeProcedure(adapterName, procedureName, arrInputParams.toArray(), timeOutToApplyToUrl, callbackContext);
							} catch (Exception e) {
								handleException(e, "invokeHttpAdapterWL");
								callbackContext.error(0);
							}
						} break;
						case "getInbox": {
							requestForInbox(action, args, callbackContext);

						} break;
						case "deleteInbox": {
							deleteInbox(action, args, callbackContext);
						} break;
						case "setFavouriteApps": {
							setFavouriteIcons(action, args, callbackContext);
						} break;
						case "setUserComment": {
							sendCommunityRequest("addComment", args, callbackContext);

						} break;
						case "setUserBookmark": {
							sendCommunityRequest("setBookmark", args, callbackContext);

						} break;
						case "setUserLike": {
							sendCommunityRequest("setLike", args, callbackContext);

						} break;
						case "getAllUserCommentList": {
							sendCommunityRequest("getComments", args, callbackContext);

						} break;
						case "getAllUserLikeList": {
							sendCommunityRequest("getLikes", args, callbackContext);
						} break;
						case "getAllUserBookmarks": {
							sendCommunityRequest("getMyBookmark", args, callbackContext);
						} break;
						case "setLoginViaOAuthDetails": {
							// The token arrives Base64-encoded without line wraps. The bytes are
							// turned into a String with the platform default charset. No callback
							// is sent for this action.
							String token = new String(Base64.decode(args.get(0).toString(), Base64.NO_WRAP));
							// The verification broadcast goes out before the login details are
							// parsed and the background task starts.
							Utils.sendLocalBroadcast("action_account_verified_by_third_party", context, null);
							Utils.executeBackgroundTask(context, "", Utils.buildSignInRequest(cordova.getActivity(), token));
						} break;

						case "getAppMeta": {
							callbackContext.success(AppDatabase.getInstance().getAppMeta());
						} break;
						// Clears both stored badge counters and the launcher icon badge. No reply
						// is sent.
						case "resetBadge": {
							AppDatabase.getInstance().resetBadgeCount();
							AppDatabase.getInstance().resetNotificationBadge();
							NotificationHelper.clearAppIconBadge(context);
						} break;
						case "setStatusBarColor": {
							// A non-empty first argument is read as a boolean. true hides the
							// status bar. false applies the color and then shows the bar. An empty
							// string shows and colors the bar without a success call here. A
							// missing argument throws and is only logged.
							if (!args.getString(0).isEmpty()) {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (Utils.parseBoolean(args.get(0))) {
												cordova.hideStatusBar();
											} else {
												setStatusBarColor(args, callbackContext);
												cordova.showStatusBar();
											}
											callbackContext.success();
										} catch (JSONException e) {
											handleException(e, "setStatusBarColor");
											callbackContext.error(-1);
										}
									}
								});
							}else{
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										cordova.showStatusBar();
										setStatusBarColor(args, callbackContext);
									}
								});
							}
						} break;
						case "setBottomBarColor": {
							if (!args.getString(0).isEmpty()) {
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// true paints the navigation bar with color_black and
											// replies success.
											if (Utils.parseBoolean(args.get(0))) {
												String colorCode = ActivityHelper
														.getColorCode(context, R.color.color_black,
																false);
												Utils.setNavigationBarColor2((Activity)context, colorCode);
											}else{
												setBottomBarColor(args, callbackContext);
											}
											callbackContext.success();
										} catch (JSONException e) {
											handleException(e, "setBottomBarColor");
											callbackContext.error(-1);
										}

									}
								});
							}else{
								((Activity)context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setBottomBarColor(args, callbackContext);
									}
								});

							}
						} break;
						case "resetiPhoneXColor": {
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										cordova.resetStatusBarColor();
										callbackContext.success();
									} catch (Exception e) {
										handleException(e, "resetiPhoneXColor");
										callbackContext.error(-1);
									}
								}
							});
						} break;
						// Always starts a RefreshTokenTask, even while the token is valid. Its
						// flags differ from the ones getUserProfile passes.
						case "getAccessTokenDetails": {
							new RefreshTokenTask(cordova.getActivity(),callbackContext,true,false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} break;
						case "uploadMultipleRequest": {
							try{
								String requestData = args.getString(0);
								fnProcessMultipleRequest(requestData, callbackContext, Utils.currentCategoryKey,Utils.currentEnv);
							} catch (Exception e) {
								try {
									Utils.logException(e, "uploadMultipleRequest", "DronaHQ Plugin");
									fnSendErrorCallback(1, "Some Error Occured", callbackContext);
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getOfflinePendingSyncData": {
							try{
								fnGetOfflinePendingSyncData(callbackContext, Utils.currentCategoryKey,Utils.currentEnv);
							} catch (Exception e) {
								try {
									Utils.logException(e, "getOfflinePendingSyncData", "DronaHQ Plugin");
									fnSendErrorCallback(1, "Some Error Occured", callbackContext);
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						}break;
						case "getAutoPurgeData": {
							try{
								fnGetAutoPurgeSyncData(callbackContext, Utils.currentCategoryKey,Utils.currentEnv);
							} catch (Exception e) {
								try {
									Utils.logException(e, "getAutoPurgeData", "DronaHQ Plugin");
									fnSendErrorCallback(1, "Some Error Occured", callbackContext);
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						}break;
						// Success is sent as soon as the sync is scheduled, not when it finishes.
						case "triggerOfflineSync":{
							OfflineSyncWorker.triggerSync(Utils.currentCategoryKey);
							callbackContext.success();
						}break;
						case "removeOfflineSync" : {
							try{
								String requestId = args.getString(0);
								fnRemoveOfflineSyncData(callbackContext,requestId ,Utils.currentCategoryKey,Utils.currentEnv);
							} catch (Exception e) {
								try {
									Utils.logException(e, "removeOfflineSync", "DronaHQ Plugin");
									fnSendErrorCallback(1, "Some Error Occured", callbackContext);
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						}break;
						case "getOfflineRequestDetails": {
							try{
								// The app name is optional and defaults to "".
								String appName = args.optString(0);
								fnGetOfflineSyncRequestDetails(callbackContext,appName,Utils.currentCategoryKey,Utils.currentEnv);
							} catch (Exception e) {
								try {
									Utils.logException(e, "getOfflineRequestDetails", "DronaHQ Plugin");
									fnSendErrorCallback(1, "Some Error Occured", callbackContext);
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						}break;
						case "setStatusBar": {
							// optString turns a missing argument into "", so it takes the else
							// branch instead of throwing.
							if (!args.optString(0).isEmpty()) {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											Object statusBarHide = args.opt(0);

											if (statusBarHide != null) {
												if (Utils.parseBoolean(statusBarHide)) {
													cordova.hideStatusBar();
												} else {
													cordova.showStatusBar();
													setStatusBar(args, callbackContext);
												}
												callbackContext.success();
											}else{
												callbackContext.error(-1);
											}

										} catch (Exception e) {
											handleException(e, "setStatusBar");
											callbackContext.error(-1);
										}
									}
								});
							}else{
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										cordova.showStatusBar();
										setStatusBar(args, callbackContext);
									}
								});
							}
						} break;
						case "setBottomBar": {
							if (!args.optString(0).isEmpty()) {
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											// The true branch answers success itself. The false
											// branch hands the callback to setBottomBar.
											Object notBottom = args.get(0);
											if (notBottom != null) {
												if (Utils.parseBoolean(notBottom)) {
													String colorCode = ActivityHelper
															.getColorCode(context, R.color.color_black,
																	false);
													Utils.setNavigationBarColor2((Activity) context, colorCode);
													callbackContext.success();
												} else {
													setBottomBar(args, callbackContext);
												}
											}else{
												callbackContext.error(-1);
											}

										} catch (JSONException e) {
											handleException(e, "setBottomBar");
											callbackContext.error(-1);
										}
									}
								});
							}else{
								((Activity) context).runOnUiThread(new Runnable() {
									@Override
									public void run() {
										setBottomBar(args, callbackContext);
									}
								});
							}
						} break;
						case "resetStatusBarAndBottomBar": {
							((Activity) context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										cordova.resetStatusBarColor();
										callbackContext.success();
									} catch (Exception e) {
										handleException(e, "resetStatusBarAndBottomBar");
										callbackContext.error(-1);
									}

								}
							});
						} break;
						case "getHiddenIcons": {
							try {
								callbackContext.success(getHiddenIconsJson());
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getHiddenIcons", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "exitAllApps": {
							try {
								gotoHomeScreen();
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "exitAllApps", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						// Action List to pass the deep link data on
						case "passDeepLinkDataCallback": {
							try {
								if (context instanceof AbstractAppPauseActivity) {
									((AbstractAppPauseActivity) cordova.getActivity()).passDeepLinkData(args.optString(0));
									callbackContext.success();
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "passDeepLinkDataCallback", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;

						// Action List to return the deep link data to JS
						case "getDeepLinkData": {
							try {
								// Hosts other than AbstractAppPauseActivity, or missing data, get
								// "" as a success.
								if (context instanceof AbstractAppPauseActivity) {
									String deepLinkMap = ((AbstractAppPauseActivity) cordova.getActivity()).getDeepLinkData();
									if (deepLinkMap != null) {
										callbackContext.success(deepLinkMap.toString());
									} else {
										callbackContext.success("");
									}
								} else {
									callbackContext.success("");
								}

							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getDeepLinkData", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						// Action List to enable live CouchDB changes
						case "enableLiveCouchDBChanges" : {
							try {
								if (context instanceof ActionButtonWebview) {
									Object enableChanges = args.opt(0);
									// The deadline defaults to 30 when absent or not a number.
									// Enabling saves the resume state. Disabling turns live
									// changes off at once.
									int deadline = args.optInt(1, 30);
									if (enableChanges != null) {
										boolean isEnable = Utils.parseBoolean(enableChanges);
										((ActionButtonWebview) context).setResumeState(isEnable, deadline);
										if (isEnable) {
											((ActionButtonWebview) context).saveResumeState();
										} else {
											LiveDbChangesManager
													.getInstance(context).setLiveChangesEnabled(false);
										}
										callbackContext.success();
									}
								} else {
									callbackContext.error(-1);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "enableLiveCouchDBChanges", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;

						// Action List to handle the warm up and open url
						case "warmUpCustomBrowser": {
							try {
								warmUpCustomBrowser(callbackContext);
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "warmUpCustomBrowser", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "addSessionUrlToCustomBrowser": {
							try {
								addSessionUrlToCustomBrowser(args, callbackContext);
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "addSessionUrlToCustomBrowser", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "openCustomBrowser": {
							try {
								String url = args.optString(0);
								String eventPassed = args.optString(1);
								// allowResume and pauseOnBack default to false when absent.
								boolean allowResume = args.optBoolean(2);
								boolean pauseOnBack = args.optBoolean(3);
								openCustomBrowser(url, eventPassed, allowResume, pauseOnBack);
								callbackContext.success();
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "openCustomBrowser", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "downloadMicroApps": {
							try {
								// Success is sent once downloads are started. The listener only
								// logs, so JS is not told of completion or cancel.
								ArrayList<CategoryVO> categoryVOArrayList = Utils.parseCategoryList(args);
								DownloadUploadSync.forceDownloadCategories(
										context, categoryVOArrayList, new DownloadListener() {
											@Override
											public void onFileDownloadStarted() {
												Utils.logMessage("i", "downloadMicroApps", "onFileDownloadStarted");
											}

											@Override
											public void onFileDownloadCancel() {
												Utils.logMessage("i", "downloadMicroApps", "onFileDownloadCancel");
											}

											@Override
											public void onFileDownloadComplete(Integer
													taskId, Context context, String message) {
												Utils.logMessage("i", "downloadMicroApps", "onFileDownloadComplete: " + message);
											}
										});
								callbackContext.success();
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "downloadMicroApps", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getAllInstalledMicroApps": {
							try {
								callbackContext.success(getInstalledMicroAppsJson());
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getAllInstalledMicroApps", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "uninstallMicroApp": {
							try {
								// Failure still replies with success, an array holding one status
								// entry built from "" and 4.
								callbackContext.success(Utils.uninstallMicroApps(context, args));
							} catch (Exception e) {
								try {
									Utils.logException(e, "uninstallMicroApp", "DronaHq");
									JSONArray mResponseArray = new JSONArray();
									Utils.addAppStatus(mResponseArray, "", 4);
									callbackContext.success(mResponseArray);
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "checkGPSStatus": {
							try {
								LocationHelper.checkGpsStatus(context, callbackContext);
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "checkGPSStatus", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "turnGPSOn": {
							try {
								// Registers this plugin with Cordova to receive activity results.
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								// The caller is queued before the GPS check. If GPS is already on,
								// it is answered at once and taken off the queue again, so the
								// queue only holds callers waiting on the prompt.
								arrCallbackContextGPS.add(callbackContext);
								if (!LocationHelper.isGpsEnabled(context)) {
									// only one GPS prompt at a time; queued callbacks are answered together
									if (!isGPSPopupInProgress) {
										isGPSPopupInProgress = true;
										LocationHelper gpsHelper = new LocationHelper(cordova.getActivity());
										// The single prompt answers every queued caller at once,
										// then empties the queue. Success is
										// {"isGPSEnabled":true}. Refusal is an error
										// {"error_code":2,"isGPSEnabled":false}.
										gpsHelper.requestGpsOn(new LocationHelper.GpsStatusListener() {
											@Override
											public void gpsStatus(boolean isGPSEnable) {
												JSONObject response = new JSONObject();
												try {
													if (isGPSEnable) {
														response.put("isGPSEnabled", true);
														for (int i = 0; i < arrCallbackContextGPS.size(); i++) {
															arrCallbackContextGPS.get(i).success(response);
														}
														arrCallbackContextGPS.clear();
													} else {
														response.put("error_code", 2);
														response.put("isGPSEnabled", false);
														for (int i = 0; i < arrCallbackContextGPS.size(); i++) {
															arrCallbackContextGPS.get(i).error(response);
														}
														arrCallbackContextGPS.clear();
													}
												} catch (JSONException e) {
													callbackContext.error(-1);
													e.printStackTrace();
												}
											}
										});
									}
								}else{
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("isGPSEnabled", true);
									callbackContext.success(jsonObject);
									arrCallbackContextGPS.remove(callbackContext);
								}
							} catch (Exception e) {
								try {
									// Clears the whole queue. Only the current caller receives
									// error -1.
									arrCallbackContextGPS.clear();

									callbackContext.error(-1);
									Utils.logException(e, "tunOnGPS", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getCurrentLocationOrLastLocation": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								arrCallbackContextLastLocation.add(callbackContext);
								if (!isGetLastLocationInProgress) {
									LocationHelper gpsHelper = new LocationHelper(context, callbackContext);
									gpsHelper.getCurrentOrLastLocation();
								}
							} catch (Exception e) {
								try {
									arrCallbackContextLastLocation.clear();
									callbackContext.error(-1);
									Utils.logException(e, "getCurrentLocationOrLastLocation", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getCurrentLocation": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								arrCallbackContextLocation.add(callbackContext);
								if (!isGetLocationInProgress) {
									LocationHelper gpsHelper = new LocationHelper(context, callbackContext);
									gpsHelper.getCurrentLocation();
								}
							} catch (Exception e) {
								try {
									arrCallbackContextLocation.clear();
									callbackContext.error(-1);
									Utils.logException(e, "getCurrentLocation", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "initThermalPrinter": {
							try {
								// Calling init again replaces the previous printer instance.
								printer = new ThermalPrinter(context, callbackContext);
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "initThermalPrinter", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "unPairThermalPrinter": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								if (printer != null) {
									if (printer != null) {
										printer.unPairThermalPrinter(callbackContext);
									}
								} else {
									callbackContext.error("No Printer found");
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "unPairThermalPrinter", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "scanAndConnectToThermalPrinter": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								if (printer != null) {
									printer.scanAndPair(context);
								} else {
									callbackContext.error("No Printer found, Please call init method first");
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "scanAndConnectToThermalPrinter", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "printWithThermalPrinter": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								if (printer != null) {
									printer.printWithThermalPrinter(context, args, callbackContext);
								} else {
									callbackContext.error("No Printer found, Please call init method first");
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "printWithThermalPrinter", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getImagePathFromImagePicker": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								imagePicker(context);
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getImagePathFromImagePicker", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "openImageEditor": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								String filePath = args.optString(0);
								boolean saveToGallery = false;
								// saveToGallery is read only when exactly two arguments are
								// passed. Otherwise it stays false.
								if (args.length() == 2) {
									saveToGallery = args.optBoolean(1);
								}
								// An empty path gives error -1 without opening the editor.
								if (filePath != null && !filePath.isEmpty()) {
									Intent intent = new Intent(cordova.getActivity(), ImageAnnotationActivity.class);
									intent.putExtra("filePathForAnnotation", filePath);
									intent.putExtra("saveToGallery", saveToGallery);
									cordova.getActivity().startActivityForResult(intent, AppConfig.REQUEST_CODE_IMAGE_ANNOTATION);
								} else {
									callbackContext.error(-1);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "openImageEditor", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "openFilePicker": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								if (hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
									String filterByType = args.optString(0, "");
									if (filterByType.equalsIgnoreCase("image")) {
										Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
										intent.setType("image/*");
										Intent chooser = Intent.createChooser(intent, "Choose a file");
										((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_IMAGE);
									} else if (filterByType.equalsIgnoreCase("video")) {
										Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
										intent.setType("video/*");
										Intent chooser = Intent.createChooser(intent, "Choose a file");
										((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_VIDEO);
									} else {
										Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
										intent.setType("*/*");
										Intent chooser = Intent.createChooser(intent, "Choose a file");
										((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_FILE);
									}
								} else {
									mTypeToOpenFilePicker = args.optString(0, "");
									ActivityCompat.requestPermissions(
											(Activity) context, new String[]{
													"android.permission.READ_EXTERNAL_STORAGE"}, 2007);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "openFilePicker", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getImageForCompression": {
							try {
								// Each flow has its own permission request code: 2005 here, 2006
								// for video and 2007 for the file picker. This lets their results
								// be told apart.
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								if (hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									Intent chooser = Intent.createChooser(intent, "Choose a file");
									((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_IMAGE);
								} else {
									ActivityCompat.requestPermissions(
											(Activity) context, new String[]{
													"android.permission.READ_EXTERNAL_STORAGE"}, 2005);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getImageForCompression", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "getVideoForCompression": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								if (hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("video/*");
									Intent chooser = Intent.createChooser(intent, "Choose a file");
									((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_VIDEO);
								} else {
									ActivityCompat.requestPermissions(
											(Activity) context, new String[]{
													"android.permission.READ_EXTERNAL_STORAGE"}, 2006);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "getVideoForCompression", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "compressImage": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								String filePath = args.getString(0);
								// Missing numeric options become 0 through optInt.
								int reqHeight = args.optInt(1);
								int reqWidth = args.optInt(2);
								int quality = args.optInt(3);
								int percentageToReduce = args.optInt(4);
								new FileCompression.ImageCompressionAsyncTask(
										context, callbackContext, reqHeight, reqWidth,
										quality, percentageToReduce).execute(filePath, context.getCacheDir() + "/Compressed/images");
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "compressImage", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "compressVideo": {
							try {
								try {
									if (cordova.getActivity() instanceof CordovaInterface) {
										((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
									}
									String filePath = args.getString(0);
									int minBitrate = args.optInt(1);
									int maxBitrate = args.optInt(2);
									int vFormat = args.optInt(3);
									int percentageReduction = args.optInt(4);

									// mkdirs also returns false when the folder already exists, so
									// only a path that exists as a non-directory stops here.
									final File dest = new File(context.getCacheDir() + "/Compressed/videos");
									if (!dest.mkdirs()) {
										if (!dest.isDirectory()) {
											return;
										}
									}

									FileCompression.VideoCompressAsyncTask task = new FileCompression.VideoCompressAsyncTask(
											context, callbackContext, minBitrate, maxBitrate, vFormat,
											percentageReduction);
									task.execute("false", filePath, dest.getPath());

								} catch (Exception e) {
									callbackContext.error(-1);
									Utils.logException(e, "compressVideo", "DronaHq");
								}
							} catch (Exception e) {
								Utils.logException(e, "execute() run()", "DronaHQ");
							}
						} break;
						case "compressFile": {
							try {
								if (cordova.getActivity() instanceof CordovaInterface) {
									((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
								}
								String filePath = args.getString(0);
								int reqHeight = args.optInt(1);
								int reqWidth = args.optInt(2);
								int percentageReduction = args.optInt(3);
								int quality = args.optInt(4);
								int vFormat = args.optInt(5);
								// Image and video branches read the same arguments differently.
								// Quality is index 4 and reduction is index 3, which is the
								// reverse of compressImage. For a video, reqHeight and reqWidth
								// fill the min and max bitrate slots. Example: [path, 480, 640,
								// 50, 80, 1] gives an image height 480, width 640, quality 80 and
								// reduction 50. For a video, 480 and 640 go in as minBitrate and
								// maxBitrate.
								if (Utils.isImageFile(filePath)) {
									new FileCompression.ImageCompressionAsyncTask(
											context, callbackContext, reqHeight, reqWidth,
											quality, percentageReduction).execute(filePath, context.getCacheDir() + "/Compressed/images");
								} else if (Utils.isVideoFile(filePath)) {
									// mkdirs also returns false for an existing folder. Only a
									// non-directory at this path stops the video branch.
									final File dest = new File(context.getCacheDir() + "/Compressed/videos");
									if (!dest.mkdirs()) {
										if (!dest.isDirectory()) {
											return;
										}
									}
									FileCompression.VideoCompressAsyncTask task = new FileCompression.VideoCompressAsyncTask(
											context, callbackContext, reqHeight, reqWidth, vFormat,
											percentageReduction);
									task.execute("false", filePath, dest.getPath());
								} else {
									JSONObject response = new JSONObject();
									response.put("error_code", 1);
									response.put("error_message", "Invalid file for compression");
									callbackContext.error(response);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "compressFile", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "addQuickAction": {
							try {
								String actionId = args.optString(0);
								String actionName = args.optString(1);
								String actionTitle = args.optString(3);
								String actionData = args.optString(4);
								// The shortcut id is the current category id, "_", then actionId.
								// Example: "cat9" and "scan" give "cat9_scan". The same actionId
								// in two micro apps therefore yields two separate shortcuts.
								String appId = ActionButtonWebview.lastCategoryId;
								//checking for android version
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
									ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

									List<ShortcutInfo> oldShortcuts = shortcutManager.getDynamicShortcuts();
									String mUniqueId = appId + "_" + actionId;
									boolean isProceed = oldShortcuts.stream().map(ShortcutInfo::getId).anyMatch(mUniqueId::equals);
									// The count covers every dynamic shortcut of the app across
									// all micro apps. With 4 present, a new one is refused with
									// error_code 2. A duplicate id is refused with error_code 3.
									if (oldShortcuts.size() != 4) {
										//checking for an existing one
										if (!isProceed) {
											//adding new quick action
											Intent newIntent = new Intent(context, SplashScreenActivityNew.class);
											newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											newIntent.setAction("shortcut_open_microapp");
											newIntent.putExtra("shortcut_app_id", appId);
											newIntent.putExtra("shortcut_click", true);
											newIntent.setAction(Intent.ACTION_VIEW);
											newIntent.putExtra("from", "QuickShortcuts");
											newIntent.putExtra("payload",actionData);
											// The short label is args[3] and the long label is
											// args[1]. args[4] travels as the "payload" extra.
											List<ShortcutInfo> shortcutInfo = Arrays.asList(new ShortcutInfo.Builder(context, mUniqueId)
													.setIntent(newIntent)
													.setShortLabel(actionTitle)
													.setLongLabel(actionName)
													.build());
											shortcutManager.addDynamicShortcuts(shortcutInfo);
											JSONObject response = new JSONObject();
											response.put("success", 0);
											response.put("Success", 0);
											response.put("message", "Quick action created successfully");
											callbackContext.success(response);
										} else {
											JSONObject response = new JSONObject();
											response.put("error_code", 3);
											response.put("error_message", "This quick action already exists");
											callbackContext.error(response);
										}
									} else {
										JSONObject response = new JSONObject();
										response.put("error_code", 2);
										response.put("error_message", "4 quick actions already exists");
										callbackContext.error(response);
									}
								} else {
									JSONObject response = new JSONObject();
									response.put("error_code", 1);
									response.put("error_message", "Can’t create quick action (Android version is below 7.0)");
									callbackContext.error(response);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "addQuickAction", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "removeQuickAction": {
							try {
								String actionId = args.optString(0);
								String appId = ActionButtonWebview.lastCategoryId;
								//checking for android version
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
									ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

									List<ShortcutInfo> oldShortcuts = shortcutManager.getDynamicShortcuts();
									String mUniqueId = appId + "_" + actionId;
									// Only an exact id match is removed. Otherwise error_code 1 is
									// returned.
									boolean isProceed = oldShortcuts.stream().map(ShortcutInfo::getId).anyMatch(mUniqueId::equals);
									if (isProceed) {
										shortcutManager.removeDynamicShortcuts(Arrays.asList(mUniqueId));
										JSONObject response = new JSONObject();
										response.put("success", 0);
										response.put("Success", 0);
										response.put("message", "Quick action removed successfully");
										callbackContext.success(response);
									} else {
										JSONObject response = new JSONObject();
										response.put("error_code", 1);
										response.put("error_message", "Can’t remove quick action (No quick actions found)");
										callbackContext.error(response);
									}
								} else {
									JSONObject response = new JSONObject();
									response.put("error_code", 1);
									response.put("error_message", "Can’t remove quick action (Android version is below 7.0)");
									callbackContext.error(response);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "removeQuickAction", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
						case "removeAllQuickActions": {
							try {
								String appId = ActionButtonWebview.lastCategoryId;
								//checking for android version
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
									ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);

									List<ShortcutInfo> oldShortcuts = shortcutManager.getDynamicShortcuts();
									List<ShortcutInfo> newShortcuts = new ArrayList<>();
									for (int i = 0; i < oldShortcuts.size(); i++) {
										// Shortcuts are selected by the prefix appId + "_", so
										// only this app's quick actions are removed. Example:
										// "cat9" matches "cat9_scan".
										if (oldShortcuts.get(i).getId().startsWith(appId + "_")) {
											newShortcuts.add(oldShortcuts.get(i));
										}
									}
									if (newShortcuts.size() > 0) {
										for (int i = 0; i < newShortcuts.size(); i++) {
											shortcutManager.removeDynamicShortcuts(Arrays.asList(newShortcuts.get(i).getId()));
										}
										JSONObject response = new JSONObject();
										response.put("success", 0);
										response.put("Success", 0);
										response.put("message", "Quick action removed successfully");
										callbackContext.success(response);
									} else {
										JSONObject response = new JSONObject();
										response.put("error_code", 1);
										response.put("error_message", "Can’t remove quick actions (No quick actions found)");
										callbackContext.error(response);
									}
								} else {
									JSONObject response = new JSONObject();
									response.put("error_code", 1);
									response.put("error_message", "Can’t create quick actions (Android version is below 7.0)");
									callbackContext.error(response);
								}
							} catch (Exception e) {
								try {
									callbackContext.error(-1);
									Utils.logException(e, "removeAllQuickActions", "DronaHq");
								} catch (Exception e1) {
									Utils.logException(e1, "execute() run()", "DronaHQ");
								}
							}
						} break;
					}
				} catch (Exception e) {
					Utils.logException(e, "execute() run()", "DronaHQ");
				}
			}
		});
		// Returns true for every action name. Results arrive only through the callback context.
		return true;
	}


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

            // Push a dynamic launcher shortcut that opens the micro app (replacing the earlier ones)
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(cordova.getActivity())) {
                IconCompat iconCompat = IconCompat.createWithBitmap(theBitmap);
                Intent intent = new Intent(context, SplashScreenActivityNew.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("shortcut_open_microapp");
                intent.putExtra("shortcut_app_id", vo2.getCategoryId());
                intent.putExtra("shortcut_click", true);

                // The shortcut id is the category id plus "icon". Pushing the same micro app again
                // reuses that id.
                ShortcutInfoCompat.Builder shortcutBuilder = new ShortcutInfoCompat.Builder(context, vo2.getCategoryId() + "icon");
                shortcutBuilder.setShortLabel(vo2.getName());
                shortcutBuilder.setLongLabel(vo2.getName());
                shortcutBuilder.setIcon(iconCompat);
                shortcutBuilder.setIntent(intent);

                ShortcutInfoCompat pinShortcutInfo = shortcutBuilder.build();
                ShortcutManagerCompat.removeAllDynamicShortcuts(cordova.getActivity());
                ShortcutManagerCompat.pushDynamicShortcut(cordova.getActivity(), pinShortcutInfo);
            }
        } else {
            Toast.makeText(context, "Unable to add shortcut in offline mode", Toast.LENGTH_SHORT).show();
        }
    }

    private CustomTabsClient mClient;
    private CustomTabsSession session;
    private CustomTabsServiceConnection mConnection;

    /**
     * Binding is asynchronous. The callback succeeds only once the service connects and the URLs
     * are queued, and it errors with -1 if the binding dies or disconnects. Later calls reuse the
     * connected client directly.
     */
    private void addSessionUrlToCustomBrowser(JSONArray sessionURLs, CallbackContext callbackContext) {
        if (mClient == null) {
            String packageName = Utils.getCustomTabsPackage(context);
            CustomTabsClient.bindCustomTabsService(context, packageName, mConnection = new CustomTabsServiceConnection() {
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
            callbackContext.error(-1);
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
            arrCategory.add(categoryVO.getCategoryarray().get(i));
        }
        for (int i = 0; i < categoryVO.getActionarray().size(); i++) {
            arrCategory.add(categoryVO.getActionarray().get(i));
        }
        return arrCategory;
    }

    /**
     * Error codes are 0 for no error, 2 for an entry that is neither object nor array, 3 for no
     * remote_url, 4 for no request_method, 5 for a file over 10 MB and 6 for an empty or missing
     * file. Codes 2 to 4 return at once. Codes 5 and 6 only end the file loop, and later entries
     * are still checked. A nested array's result is kept only when no error was collected so far.
     * Null or empty input gives 0.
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
                if (isErrorInRequests == 0) isErrorInRequests = fnCheckIfErrorInRequests(requests2);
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

  //Send Error Callback
  public static void fnSendErrorCallback(int code, String message, CallbackContext callbackContext)
    throws JSONException{
      JSONObject error = new JSONObject();
      error.put("code",code);
      error.put("reason",message);
      callbackContext.error(error);
  }

  /**
   * Builds {"icons":[...]}. Visible action items come first, then visible root categories. A
   * folder becomes type "FOLDER" with its own "icons": visible sub-categories first, then visible
   * action buttons. "icons" is added last, so an exception leaves the returned object empty.
   */
  private JSONObject getHomeScreenJson(){
    JSONArray icons = new JSONArray();
    //Create a parent json object
    JSONObject jsonObject = new JSONObject();

    JSONObject jsonObj = null;
    try{
      //loop all root catefories
      for (int i = 0 ; i < AppSession.getInstance().getMetaVO().getActionarray().size();i++) {
        jsonObj = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getActionarray().get(i);
        // if category is hidden don't add into json.
        if (categoryVO.getIsHidden() == 1) {
          continue;
        }
        // if parent category is folder
        if (categoryVO.getDescription().equalsIgnoreCase("folderview")) {
          //put type
          jsonObj.put("type","FOLDER");
          //populate json from categoryVo
          populateJsonFromCategoryVo(categoryVO, jsonObj);
          // create one json array, to add folder inside sub-category or action button in that
          // corresponding folderJsonArray.
          JSONArray folderJsonArray = new JSONArray();
          ArrayList<CategoryVO> subCategories =
              AppSession.getInstance().getMetaVO().getActionarray().get(i).getCategoryarray();
          // Add sub-categories into this folderJsonArray
          for (int j = 0; j < subCategories.size(); j++) {
            CategoryVO childCategory = subCategories.get(j);
            if (childCategory.getIsHidden() == 1) {
              continue;
            }
            JSONObject fjObj = new JSONObject();
            fjObj.put("type", childCategory.getType());
            populateJsonFromCategoryVo(childCategory,fjObj);
            // Only categories carry "new_content"; action buttons do not.
            fjObj.put("new_content",childCategory.isNewCatContent());
            folderJsonArray.put(fjObj);
          }
          // Add action-button into this folderJsonArray
          ArrayList<CategoryVO> actionButtons =
              AppSession.getInstance().getMetaVO().getActionarray().get(i).getActionarray();
          for (int s = 0; s < actionButtons.size(); s++) {
            CategoryVO actionButtonCategoryVO = actionButtons.get(s);
            if (actionButtonCategoryVO.getIsHidden() == 1) {
              continue;
            }
            JSONObject abjObj = new JSONObject();
            abjObj.put("type", actionButtonCategoryVO.getType());
            populateJsonFromCategoryVo(actionButtonCategoryVO,abjObj);
            folderJsonArray.put(abjObj);
          }
          //put folder into json array
          jsonObj.put("icons",folderJsonArray);
        } else {
          //put type
          jsonObj.put("type",categoryVO.getType());
          //populate json from categoryVo
          populateJsonFromCategoryVo(categoryVO, jsonObj);
        }
        // now add into array of all
        icons.put(jsonObj);
      }

      //Add a new json object and loop all root categories
      for (int i = 0 ; i < AppSession.getInstance().getMetaVO().getCategoryarray().size();i++) {
        jsonObj = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getCategoryarray().get(i);
        // if category is hidden don't add into json.
        if (categoryVO.getIsHidden() == 1) {
          continue;
        }
        // populate json
        jsonObj.put("type",categoryVO.getType());
        populateJsonFromCategoryVo(categoryVO, jsonObj);
        jsonObj.put("new_content",categoryVO.isNewCatContent());
        //add into global array
        icons.put(jsonObj);
      }
      // push it into parent json
      jsonObject.put("icons",icons);
      Utils.logMessage("e","getHomeScreenJsonReturn",jsonObject.toString());
    } catch (Exception ex) {
      Utils.logException(ex, "getHomeScreenJson", "DronaHQ");
    }
    return jsonObject;
  }

  /**
   * Walks only the action array. Entries that are hidden or have category id "0" are skipped.
   * Inside folders only "localview" children count, while at the root "internalview" also counts.
   * An app with size 0 or less is left out.
   */
  private JSONArray getInstalledMicroAppsJson() {
    JSONArray installedApps = new JSONArray();
    try {

      //get all root categories
      for (int i=0;i<AppSession.getInstance().getMetaVO().getActionarray().size();i++){
        JSONObject jsonObject = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getActionarray().get(i);

        if (categoryVO.getIsHidden() == 1 || categoryVO.getCategoryId().equals("0")) {
          continue;
        }
        // if parent category is folder
        if (categoryVO.getDescription().equalsIgnoreCase("folderview")) {

          ArrayList<CategoryVO> actionArray =
            AppSession.getInstance().getMetaVO().getActionarray().get(i).getActionarray();
          // loop through all sub- categories and add into json.
          for (int j =0 ; j < actionArray.size();j++){
            CategoryVO ca = actionArray.get(j);
            String type = ca.getDescription();
            if (type.equalsIgnoreCase("localview") && ca.getIsHidden()!=1 && Utils.freeSpaceBytes(ca)) {
              // Get size of micro-app
              double size = Utils.getCategorySize(context , ca, ca.getCategoryId(),"");
              if (size > 0) {
                jsonObject = new JSONObject();
                // populate json
                populateInstalledAppsJsonFromCategoryVo(ca , jsonObject, type , size);
                // add object into installedApps.
                installedApps.put(jsonObject);
              }
            }
          }
        } else {
          String type = categoryVO.getDescription();
          if ((type.equalsIgnoreCase("localview")||
            type.equalsIgnoreCase("internalview")) &&
              Utils.freeSpaceBytes(categoryVO)) {
            // Get size of micro-app
            double size = Utils.getCategorySize(context , categoryVO, categoryVO.getCategoryId(),
              categoryVO.getFolderCatId());

            if (size > 0) {
              // populate json
              populateInstalledAppsJsonFromCategoryVo(categoryVO, jsonObject, type, size);
              // add object into installedApps.
              installedApps.put(jsonObject);
            }
          }
        }
      }
      Utils.logMessage("e","getInstalledMicroAppsJson",installedApps.toString());
    } catch (Exception ex ) {
      Utils.logException(ex, "getInstalledMicroAppsJson", "DronaHQ");
    }
    return installedApps;
  }

  /**
   * Builds {"icons":[...]} of hidden entries only. A folder's children are scanned even when the
   * folder is visible, and each hidden child carries "folder_id" of its folder. A hidden folder
   * itself is listed as "FOLDER" without nested icons. An exception leaves the object empty.
   */
  private JSONObject getHiddenIconsJson() {
    JSONArray icons = new JSONArray();
    //Create a parent json object
    JSONObject jsonObject = new JSONObject();
    try {

      JSONObject jsonObj;
      //loop all root catefories
      for (int i = 0; i < AppSession.getInstance().getMetaVO().getActionarray().size(); i++) {
        jsonObj = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getActionarray().get(i);

        // if parent category is folder
        if (categoryVO.getDescription().equalsIgnoreCase("folderview")) {
          // if parent category is hidden add into json-array
          if (categoryVO.getIsHidden() == 1) {
            //put type
            jsonObj.put("type", "FOLDER");
            //populate json from categoryVo
            populateJsonFromCategoryVo(categoryVO, jsonObj);
            // put into array
            icons.put(jsonObj);
          }
          ArrayList<CategoryVO> subCategories = AppSession.getInstance().getMetaVO().getActionarray().get(i).getCategoryarray();
          // Add hidden sub-categories
          for (int j = 0; j < subCategories.size(); j++) {
            CategoryVO childCategory = subCategories.get(j);
            // if category is not hidden don't add into json.
            if (childCategory.getIsHidden() == 1) {
              jsonObj = new JSONObject();
              jsonObj.put("type", childCategory.getType());
              populateJsonFromCategoryVo(childCategory, jsonObj);
              jsonObj.put("new_content", childCategory.isNewCatContent());
              jsonObj.put("folder_id",categoryVO.getCategoryId());
              // now add into array of all
              icons.put(jsonObj);
            }
          }
          // Add hidden action-buttons
          ArrayList<CategoryVO> actionButtons = AppSession.getInstance().getMetaVO().getActionarray().get(i).getActionarray();
          for (int s = 0; s < actionButtons.size(); s++) {
            CategoryVO actionButtonCategoryVO = actionButtons.get(s);
            if (actionButtonCategoryVO.getIsHidden() == 1) {
              jsonObj = new JSONObject();
              jsonObj.put("type", actionButtonCategoryVO.getType());
              populateJsonFromCategoryVo(actionButtonCategoryVO, jsonObj);
              jsonObj.put("folder_id",categoryVO.getCategoryId());
              // now add into array of all
              icons.put(jsonObj);
            }
          }
        } else {
          // if category is not hidden don't add into json.
          if (categoryVO.getIsHidden() == 1) {
            //put type
            jsonObj.put("type", categoryVO.getType());
            //populate json from categoryVo
            populateJsonFromCategoryVo(categoryVO, jsonObj);
            // now add into array of all
            icons.put(jsonObj);
          }
        }
      }

      //Add a new json object and loop all root categories
      for (int i = 0; i < AppSession.getInstance().getMetaVO().getCategoryarray().size(); i++) {
        jsonObj = new JSONObject();
        CategoryVO categoryVO = AppSession.getInstance().getMetaVO().getCategoryarray().get(i);
        // if category is not hidden don't add into json.
        if (categoryVO.getIsHidden() == 1) {
          // populate json
          jsonObj.put("type", categoryVO.getType());
          populateJsonFromCategoryVo(categoryVO, jsonObj);
          jsonObj.put("new_content", categoryVO.isNewCatContent());
          //add into global array
          icons.put(jsonObj);
        }
      }
      // push it into parent json
      jsonObject.put("icons", icons);
      Utils.logMessage("e","getHiddenIconsJsonReturn",jsonObject.toString());
    } catch (Exception ex) {
      Utils.logException(ex, "getHiddenIconsJson", "DronaHQ");
    }
    return jsonObject;
  }

  /**
   * Returns app name, version, branding, inbox badge count and the app's display flags and
   * colours. The top bar text has its unicode escapes decoded. On an exception, keys already put
   * are returned as they are.
   */
  private JSONObject getappMeta(Context context) {
    JSONObject json = new JSONObject();
    try {
      json.put("app_name", context.getResources().getString(R.string.app_name));
      json.put("app_version", context.getResources().getString(R.string.version_name));
      AppVO appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
      //push branding
      JSONObject branding = new JSONObject();
      branding.put("topbar_text", Utils.decodeUnicodeEscapes(appVO.getTopBarText()));
      branding.put("topbar_logo", appVO.getTopBarIcon());
      //push banding into main
      json.put("branding", branding);
      json.put("inbox_badge", AppDatabase.getInstance().getUnreadCount());
      json.put("allow_social", appVO.isAllowSocial());
      json.put("allow_download", appVO.isAllowDownload());
      json.put("allow_profile", appVO.isAllowProfile());
      json.put("header_color",appVO.getHeaderColor());
      json.put("header_style",appVO.getHeaderStyle());
      json.put("statusbar_color",appVO.getStatusbarColor());
      json.put("statusbar_style",appVO.getStatusbarStyle());
      json.put("status_app",appVO.isShowStatusApp());
      json.put("status_app_color",appVO.getStatusAppColor());
      Utils.logMessage("e", "App Meta Json", json.toString());
    } catch (Exception e) {
      Utils.logException(e, "getMeta", "DronaHq");
    }
    return json;
  }

  /**
   * Types are dispatched ignoring case, except "recommend" and "favourite", which must match
   * exactly. Id, fromId, folderId and payload mean different things per type. For example, fromId
   * is a content type for "content" and "action" or "category" for "icon".
   */
  private void goToNextScreen(final Activity activity, String type, String id, String fromId,
                              String folderId, String payload) {
    Intent intent = new Intent();
    // Get data from params and go to next screen
    //Inbox
    if (type.equalsIgnoreCase("inbox")) {
      //to set the filter toolbar title when category selected
      AppSession.getInstance().setCategoryFilter("");
      AppSession.getInstance().setFromInbox(true);
      AppSession.getInstance().setFilterApplied(false);
      intent = new Intent(activity, ListActivity.class);
      intent.putExtra("isInbox", true);
      // The inbox badge is cleared both in the database and on the launcher icon before the list
      // opens.
      AppDatabase.getInstance().clearInboxBadge();
      AppDatabase.getInstance().refreshInbox();
      NotificationHelper.clearAppIconBadge(activity);
    }//Catalogue
    else if (type.equalsIgnoreCase("Catalogue")) {
      Utils.isRefreshing = true;
      CatalogueData.getInstance().setId(id);
      CatalogueData.getInstance().setType(fromId);
      CatalogueData.getInstance().setFolderId(folderId);

      ArrayList<CategoryVO> mainarray = AppSession.getInstance().getMetaVO()
              .getCategoryarray();
      ArrayList<CategoryVO> actionarray = AppSession
              .getInstance().getMetaVO().getActionarray();
      // A folder id other than null, "" or "0" switches the catalogue lookup to that folder's own
      // arrays. The loop has no break, so the last folder with that id wins.
      if (folderId != null && !folderId.equals("0") && !folderId.equals("")) {
        for (CategoryVO categoryVO : actionarray) {
          if (categoryVO.getCategoryId().equals(folderId)){
            mainarray = categoryVO.getCategoryarray();
            actionarray = categoryVO.getActionarray();
          }
        }
      }
      // fromId was stored as the catalogue type. "c" searches categories and "a" searches action
      // items; any other value searches nothing.
      if (CatalogueData.getInstance().getType().equalsIgnoreCase("c")) {
        checkForCatalogueId(mainarray, CatalogueData.getInstance());
      } else if (CatalogueData.getInstance().getType().equalsIgnoreCase("a")) {
        checkForCatalogueId(actionarray, CatalogueData.getInstance());
      }
      // Only the home screen can show the catalogue banner
      if (activity.getClass().getName().equals(HomePackageActivity.class.getName())) {
        // The fragment change is posted to the UI thread because this code is not assumed to run
        // on it.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromGrid", true);
            String url = "file:///android_asset/appcatalogue/index.html";
            bundle.putString("url", url);
            HomePackageActivity homePackageActivity =
              (HomePackageActivity) activity;
            homePackageActivity.showBannerFragment(bundle);
          }
        });
      }
    }
    //Bookmarks
    else if (type.equalsIgnoreCase("bookmarks")) {
      //to set the filter toolbar title when category selected
      AppSession.getInstance().setCategoryFilter("bookmarked");
      AppSession.getInstance().setFilterApplied(false);
      Bundle bundle = new Bundle();
      bundle.putString("type", "bookmarked");
      intent = new Intent(activity, ListActivity.class);
      intent.putExtra("bundle", bundle);
    }
    //Download
    else if (type.equalsIgnoreCase("downloads")) {
      Bundle bundle = new Bundle();
      bundle.putString("type", "download");
      bundle.putString("type", "download");
      intent = new Intent(activity, DownloadManagerActivity.class);
      intent.putExtra("bundle", bundle);
    }
    //Settings
    else if (type.equalsIgnoreCase("setting")) {
      intent = new Intent(activity, SettingsActivity_New.class);
    }
    //About
    else if (type.equalsIgnoreCase("about")) {
      intent = new Intent(activity, AboutUsActivity_New.class);
    }
    //Search
    else if (type.equalsIgnoreCase("search")) {
      intent = new Intent(activity, SearchAppsActivity.class);
    }
    //logout
    else if (type.equalsIgnoreCase("logout")) {
      // Logout runs on the UI thread of the Cordova activity, not the activity passed in.
      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Utils.logOutUser(activity, false);
        }
      });
    }
    //support
    else if (type.equalsIgnoreCase("support")){
      intent = new Intent(activity , ActionButtonWebview.class);
      AppVO appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
      if (appVO.getSupportUrl() != null && !appVO.getSupportUrl().isEmpty()) {
        intent.putExtra("url",appVO.getSupportUrl());
      } else {
        // Used when the configured support URL is null or empty.
        intent.putExtra("url", "https://helpdesk.example/newticket");
      }
      intent.putExtra("title", activity.getResources().getString(R.string.support));
      intent.putExtra("actionbuttonscreentype", 3);
      intent.putExtra("tnc", true);
    }
    //UserDetailsActivity
    else if (type.equalsIgnoreCase("userProfile")) {
      intent = new Intent(activity, UserDetailsActivity.class);
      intent.putExtra("openByUser", true);
    }
    //Content view
    else if (type.equalsIgnoreCase("content")){
      DataVO dataVo = new DataVO();
      dataVo.setCid(id);
      dataVo.setType(fromId);
      // Only a "text" content with a non-empty payload gets app fields. On Android, getString
      // returns a JSON null as the text "null", which is why that text is treated as absent below.
      if(fromId.equalsIgnoreCase("text")){
        if (payload!=null && !payload.isEmpty()) {
          JSONObject payloadJson;
          try {

            payloadJson = new JSONObject(payload);
            String appid = payloadJson.getString("app_id");
            if (appid != null && !appid.isEmpty() && !appid.equals("null")) {
              dataVo.setAppId(payloadJson.getString("app_id"));
              dataVo.setTextSubtype("app_noti");
              // getString throws when "noti_id" is missing. In that case the app id and the
              // "app_noti" subtype are already set but the notification id is not, and the catch
              // below keeps that partial DataVO.
              dataVo.setNotiId(payloadJson.getString("noti_id"));
            }
          } catch (JSONException exception) {
            exception.printStackTrace();
          }
        }
      }
      AppSession.getInstance().setCurrentData(dataVo);
      SharedPreferences sharedPreferences =
              activity.getSharedPreferences("cidInfoPref",
                      Context.MODE_PRIVATE);
      Utils.saveCidInfo(activity, sharedPreferences, dataVo.getCid(), "",
              0, null);
      Utils.openContentOnClick(null, dataVo, 0, activity, true);
    }
    //Recommend apps
    else if (type.equals("recommend")) {
      // This branch uses the context field, which must be an Activity for the transition cast to
      // work. The loading flag is set only after the start call.
      Intent i = new Intent(context, UserListActivity.class);
      i.putExtra("ContentId", id);
      context.startActivity(i);
      ((Activity)context).overridePendingTransition(R.anim.page_navbottomtotop, R.anim.fade_in);
      UserListActivity.isLoadingActive = true;
    } else if (type.equalsIgnoreCase("icon")) {
      // Check if type is action-button
      if (fromId.equalsIgnoreCase("action")) {
        // Go to ActionButtonWebview.class
        intent = new Intent(activity, ActionButtonWebview.class);
        // If not status-app, find the action button; otherwise open status-app screen
        if (!id.equalsIgnoreCase("openStatusApp")&&!id.equals("0")) {
          // get action-array
          ArrayList<CategoryVO> actionArray = AppSession.getInstance().getMetaVO().getActionarray();
          // find it or equals to given catId
          CategoryVO categoryVO = null;
          // The lookup runs in two passes. The first searches root action items, skipping folders.
          // The second searches only the action array of the folder whose id equals folderId.
          boolean isCategoryNotFound = true;
          // first check in root actionArray
          for (int j = 0; j < actionArray.size(); j++) {
            // If the action item is folder, exclude
            boolean isParentActionFolder =
              actionArray.get(j).getDescription().equalsIgnoreCase("folderview");
            // At the root the id is matched ignoring case, but inside a folder the match below is
            // case-sensitive.
            if (actionArray.get(j).getCategoryId().equalsIgnoreCase(id) && !isParentActionFolder) {
              isCategoryNotFound = false;
              categoryVO = actionArray.get(j);
              break;
            }
          }
          // now find into action array of the given folder.
          if (isCategoryNotFound) {
            for (int k =0 ;k < actionArray.size();k++){
              CategoryVO cVo = actionArray.get(k);
              // if category is folder, then loop into all sub-item
              if (cVo.getDescription().equalsIgnoreCase("folderview")) {
                if (cVo.getCategoryId().equals(folderId)) {
                  for (int nk =0 ; nk < cVo.getActionarray().size();nk++ ) {
                    if (cVo.getActionarray().get(nk).getCategoryId().equals(id)) {
                      categoryVO = cVo.getActionarray().get(nk);
                      break;
                    }
                  }

                }

              }
            }
          }
          // If categoryVo is no null and populate other fields.
          if (categoryVO != null) {
            if (categoryVO.getCategoryId() != null && !categoryVO.getCategoryId().isEmpty()) {
              //add to shortcut manager
              addIconToShortcuts(categoryVO);
              // The plugin callback is answered here, before the screen opens. An empty category
              // id reports error "0", but the intent is still built and started.
              callbackContext.success();
            } else {
              callbackContext.error("0");
            }
            intent.putExtra("title", Utils.decodeUnicodeEscapes(categoryVO.getName()));
            intent.putExtra("isOpenInBrowser", false);

            if (categoryVO.getDescription().equalsIgnoreCase("localview")) {
              intent.putExtra("isLocalView", true);
            } else if (categoryVO.getDescription().equalsIgnoreCase("nativeview")) {
              String packageName = categoryVO.getPackageId();
              // Check if package name is not null and not empty.
              if (packageName != null && !packageName.isEmpty()) {
                Intent launchNativeIntent =
                  context.getPackageManager().getLaunchIntentForPackage(packageName);
                // A null launch intent means the package is not installed, so setNativeIntent
                // builds the fallback. Access and time spent are reported only when the installed
                // app is launched directly.
                if (launchNativeIntent == null) {
                  intent = setNativeIntent(categoryVO, activity);
                } else {
                  intent = launchNativeIntent;
                  Utils.startContentDownloadTask(context,
                    "categoryAccessed", "",
                    "GetCategoryContent.aspx", 9078, "0", id);
                  Utils.sendTimeSpent(context, 0L, categoryVO.getCategoryId(),
                    categoryVO, "actionButton");
                }
              } else {
                intent = setNativeIntent(categoryVO, activity);
              }

            }
            // If the action-item is comes from folder-view, then set folder-id
            // Otherwise just send action id.
            if (folderId != null && !folderId.isEmpty() && !folderId.equals("0") ) {
              intent.putExtra("catId", folderId);
              intent.putExtra("folderCategoryId",id);
            } else {
              intent.putExtra("catId", id);
            }
            // Passing true marks an action item and false marks a category (see the category
            // branch).
            toggleNewTags(categoryVO,true);
          }
          // set type of micro-app
          if (payload!=null && !payload.isEmpty()) {
            isDeepingLinkingEnabled = true;
            intent.
              putExtra("actionbuttonscreentype", 4);
          } else {
            intent.
              putExtra("actionbuttonscreentype", 2);
          }
        } else {
          // status-app.
          intent .putExtra("actionbuttonscreentype", 5);
          // If deep-linking is enabled
          if ( payload!=null && !payload.isEmpty()) {
            isDeepingLinkingEnabled = true;
          }
          Utils.putCategoryExtrasByCode(intent ,"statusview",5,false);

        }
      } else if (fromId.equalsIgnoreCase("category")) {
        // category-view
        // first get MetaVO
        MetaVO metaVO = AppSession.getInstance().getMetaVO();
        //Then loop through root category array.
        ArrayList<CategoryVO> rootCategoryArray = metaVO.getCategoryarray();
        CategoryVO categoryVO = null;
        boolean isCategoryNotFound= true;
        // Root categories are matched ignoring case. If none matches, sub-categories of every
        // folder are searched case-sensitively, and folderId is not used. The inner break leaves
        // only one folder, so a match in a later folder replaces an earlier one.
        for (int i=0;i < rootCategoryArray.size();i++) {
          if (rootCategoryArray.get(i).getCategoryId().equalsIgnoreCase(id)) {
            categoryVO = rootCategoryArray.get(i);
            isCategoryNotFound = false;
            break;
          }
        }
        // if category is not found , find the id inside folder.
        if (isCategoryNotFound) {
          // get inside categorys folder
          ArrayList<CategoryVO> actionCategoryArray = metaVO.getActionarray();
          // Check its a folder
          for (int i=0 ; i < actionCategoryArray.size();i++) {
            // get it
            CategoryVO cVO = actionCategoryArray.get(i);
            if (cVO.getDescription().equalsIgnoreCase("folderview")) {
              // get the sub-categoryArray
              ArrayList<CategoryVO> categoryVOS =  cVO.getCategoryarray();
              for (int j = 0;j < categoryVOS.size();j++){
                if (categoryVOS.get(j).getCategoryId().equals(id)) {
                  categoryVO = categoryVOS.get(j);
                  break;
                }
              }
            }
          }

        }
        if (categoryVO != null) {
          addIconToShortcuts(categoryVO);
          AppSession.getInstance().setCategoryFilter(categoryVO.getName());
          intent = new Intent(activity, ListActivity.class);
          intent.putExtra("categoryname", Utils.decodeUnicodeEscapes(categoryVO.getName()));
          intent.putExtra("categoryid", categoryVO.getCategoryId());
          intent.putExtra("categorydesc", Utils.decodeUnicodeEscapes(categoryVO.getDescription()));
          toggleNewTags(categoryVO,false);
        }
      }
    } else if (type.equals("favourite")){
      intent = new Intent(activity,FavouriteAppsActivity.class);
    }
    // Content is opened by openContentOnClick above, so no activity is started for it here. Other
    // types start the intent built in their branch; a branch that builds none starts nothing.
    if (!type.equalsIgnoreCase("content") && intent.getComponent() != null) {
      if (isDeepingLinkingEnabled) {
        isDeepingLinkingEnabled = false;
        // Deep-linked launches are checked against the available micro-apps first. A match starts
        // with request code 4000 so the result comes back to this activity. Otherwise a toast is
        // shown on the UI thread.
        boolean isAppFound = isMicroAppOfSameEnvAvailable(id, intent, payload);
        if (isAppFound) {
          activity.startActivityForResult(intent, 4000, null);
        } else {
          ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(context, R.string.app_not_available, Toast.LENGTH_SHORT).show();
              Utils.logMessage("e", "Environment not found ", "No MicroApp Available");
            }
          });
        }
      } else {
        activity.startActivity(intent);
      }
    }
  }

    /**
     * context must be an Activity, because it is cast for the transition and for finish.
     */
    private void gotoHomeScreen() {
        Intent homeIntent = null;
        if (ActivityHelper.isCustomHomeScreen(context))
            homeIntent = new Intent(context, CustomHomeScreenActivity.class);
        else
            homeIntent = new Intent(context, HomePackageActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing home instance and drops every activity
        // above it instead of stacking a new one.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(homeIntent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        ((Activity) context).finish();
    }

     private void handleException(Exception e, String data) {
        Utils.logException(e, data, "DronaHQ-Cordova");
    }

    @SuppressWarnings("Since15")
    private boolean handleMedia(final org.json.JSONArray args) throws org.json.JSONException{
        try{
            final String mediaUrl = args.getString(0);
            String mediaType = args.getString(1);
            switch (mediaType) {
                case "URL":
                    final Intent intent = new android.content.Intent(Intent.ACTION_VIEW);
                    intent.setData(android.net.Uri.parse(mediaUrl));
                    if(args.length()>2) {
                        String appFilter = args.optString(2);
                        boolean appFound = false;
                        if(appFilter!=null && !appFilter.isEmpty()) {
                            // Restrict the intent to the first installed app whose package or activity matches the filter
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            PackageManager pm = context.getPackageManager();
                            List<ResolveInfo> allApps = pm.queryIntentActivities(intent, 0);
                            if (!allApps.isEmpty()) {
                                for (ResolveInfo ri : allApps) {
                                    // Package and activity names are lowercased before matching
                                    // but the filter is not, so the filter can match only in its
                                    // lowercase form.
                                    if (ri.activityInfo.packageName.toLowerCase().contains(appFilter) || ri.activityInfo.name.toLowerCase().contains(appFilter)) {
                                        intent.setPackage(ri.activityInfo.packageName);
                                        appFound = true;
                                        break;
                                    }
                                }
                            }
                            if(!appFound) {
                                // No installed app matched the filter, so nothing is launched and
                                // false goes back to the caller.
                                return false;
                            }
                        }
                    }
                    cordova.getActivity().startActivity(intent);
                    break;
            }
            // Media types other than "URL" do nothing but still return true.
            return true;
        } catch (Exception e){
            Utils.logMessage("e", "DronaHQ", "handleMedia: ");
            throw e;
        }
    }

    /**
     * Returns true when the target may open in the current environment, after putting that
     * environment and the deep-link data on the intent. For "openStatusApp" this holds only when
     * no environment is set. An unknown category id gives false.
     */
    private boolean isMicroAppOfSameEnvAvailable(String catCode, Intent nextScreenIntent, String deepLinkingData){
        String envCurrent = AppSession.getInstance().getCurrentEnvironment();
        boolean isEnvChangeRequired=false;
        if(catCode.equalsIgnoreCase("openStatusApp")){
            if (envCurrent.equalsIgnoreCase("")) {
                nextScreenIntent.putExtra("envOfAlreadyRunningMicroApp", envCurrent);
                nextScreenIntent.putExtra("deepLinkingData", deepLinkingData);
                isEnvChangeRequired = true;
            }
        }
        else{
            CategoryVO currentCat = Utils.findCategoryById(catCode);
            ArrayList<String> envList = null;
            if (currentCat != null) {
                try{
                    envList= currentCat.getEnvList();
                } catch (Exception e){
                    Utils.logException(e, "gotonextscreen","");
                }
                // && binds tighter than ||, so an empty current environment matches even when the
                // category has no environment list.
                if (envList!=null && envList.contains(envCurrent) || envCurrent.equalsIgnoreCase("")) {
                    nextScreenIntent.putExtra("envOfAlreadyRunningMicroApp",envCurrent );
                    nextScreenIntent.putExtra("deepLinkingData", deepLinkingData);
                    isEnvChangeRequired=true;
                }
            }
        }
        return isEnvChangeRequired;
    }

    @SuppressLint("ResourceAsColor")
    private void openCustomBrowser(String fullUrl, String barColor, boolean animate, boolean share){
        CustomTabsIntent.Builder builder=new CustomTabsIntent.Builder();
        // Only the "#RRGGBB" form, such as "#1A2B3C", is parsed. Any other value, including
        // "#AARRGGBB", takes the fallback.
        if (barColor != null && !TextUtils.isEmpty(barColor)&&barColor.contains("#")&&barColor.length()==7)
            builder.setToolbarColor(Color.parseColor(barColor));
        else
            builder.setToolbarColor(context.getResources().getColor(R.color.colorPrimary));
        if(animate){
            builder.setStartAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out);
            builder.setExitAnimations(context,android.R.anim.fade_in, android.R.anim.fade_out);
        }
        if(share) {
            Intent shareIntent = new Intent(context, CustomTabReceiver.class);
            shareIntent.putExtra("url_to_share", fullUrl);
            PendingIntent sharePendingIntent = PendingIntent.getBroadcast(context, 0, shareIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            builder.addMenuItem(context.getResources().getString(R.string.share), sharePendingIntent);
        }
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER,
                    Uri.parse("android-app://" + context.getPackageName()));
            // Prefer Chrome; fall back to any custom tabs provider if it is missing
            customTabsIntent.intent.setPackage("com.android.chrome");
            try {
                customTabsIntent.launchUrl(context, Uri.parse(fullUrl));
            } catch (ActivityNotFoundException e) {
                // Clearing the package lets the system pick any handler. If that launch also
                // fails, ActivityNotFoundException reaches the caller.
                customTabsIntent.intent.setPackage(null);
                customTabsIntent.launchUrl(context, Uri.parse(fullUrl));
            }
    }


    private void populateInstalledAppsJsonFromCategoryVo(CategoryVO cat, JSONObject catJson, String installType, double appSize) throws JSONException {
        catJson.put("id", cat.getCategoryId());
        catJson.put("title", cat.getName());
        catJson.put("display_order", cat.getDisplayIndex());
        catJson.put("icon_img", cat.getImageUrl());
        catJson.put("install_type", cat.getZipDownloadType());
        catJson.put("app_type", cat.getDescription());
        catJson.put("is_hidden", cat.getIsHidden());
        catJson.put("type", installType);
        catJson.put("app_size", appSize);
    }

    /**
     * is_installed is true only for "localview" apps that are installed.
     */
    private void populateJsonFromCategoryVo(CategoryVO cat, JSONObject catJson) throws JSONException {
        boolean isInstalled;
        catJson.put("id", cat.getCategoryId());
        catJson.put("title", cat.getName());
        catJson.put("dispay_order", cat.getDisplayIndex());
        catJson.put("icon_img", cat.getImageUrl());
        catJson.put("is_new", cat.isNewCategory());
        catJson.put("my_fav", cat.getMyFavorite());
        String  appType= cat.getDescription();
        if(Utils.isInstalled(cat) && appType.equalsIgnoreCase("localview")){
            isInstalled = true;
        }
        else
            isInstalled = false;
        catJson.put("app_type", appType);
        catJson.put("is_installed", isInstalled);
    }


    private void requestForInbox(String func, JSONArray args, final CallbackContext callbackContext) {
        try {
            final boolean isAvailable = Utils.isSeamlessDataAllowed(context);
            if (isAvailable) {

                // The arguments are, in order, inbox id, count, search text and filter type. A
                // missing one throws JSONException, which is logged and answered with error -1.
                String inboxId = args.get(0).toString();
                String inboxCount = args.get(1).toString();
                String searchText = args.get(2).toString();
                String filterType = args.get(3).toString();
                final JSONObject requestJson = new org.json.JSONObject();
                requestJson.put("inbox_id", inboxId);
                requestJson.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(context)));
                requestJson.put("channel_id", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(context), context));
                requestJson.put("inbox_count", inboxCount);
                requestJson.put("filter_type", filterType);
                requestJson.put("search_text", searchText);
                CategoryVO category = BannerFragment.getCategory();
                ApiRequestTask mTask = new ApiRequestTask(context, callbackContext, category, func);
                String url = "https://api.inbox-service.example/interface/v3/ContentInbox.aspx";
                mTask.execute(requestJson.toString(), url, "POST");
            } else {
                // Offline: answer with the locally stored inbox
                callbackContext.success(AppDatabase.getInstance().getOfflineInbox());
            }
        }catch (JSONException e)
        {
            Utils.logException(e, "requestForInbox", "DronaHQ");
            callbackContext.error(-1);
        }
    }

    private void sendCallbackGPSTurnedOff(JSONObject gpsStatus) {

        try {
            gpsStatus.put("error_code", 2);
            gpsStatus.put("isGPSEnabled", false);

            // Every registered GPS callback receives the same status object, with error_code 2
            // marking GPS as turned off.
            for (int i = 0; i < arrCallbackContextGPS.size(); i++) {
                arrCallbackContextGPS.get(i).error(gpsStatus);
            }

        } catch (JSONException e) {
            // A JSON error is reported to the plugin's current callback, not to the registered GPS
            // callbacks.
            callbackContext.error(-1);
            e.printStackTrace();
        }
    }

    private void sendCallbackGPSTurnedOn(JSONObject gpsStatus) {

        try {
            gpsStatus.put("isGPSEnabled", true);

            for (int i = 0; i < arrCallbackContextGPS.size(); i++) {
                arrCallbackContextGPS.get(i).success(gpsStatus);
            }

        } catch (JSONException e) {
            callbackContext.error(-1);
            e.printStackTrace();
        }
    }

    private void sendCommunityRequest(final String func, final JSONArray args, final CallbackContext callbackContext) {
               final ValueProvider ValueExecutor = new ValueProvider(func, args, context, callbackContext);
               // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
               // AsyncTask's default serial executor.
               ValueExecutor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    private void setBottomBar(JSONArray args, final CallbackContext callbackContext) {

        String color = null;
        try {
            // "FF" turns a six-digit hex color given without '#' into fully opaque ARGB, so
            // "1A2B3C" becomes "FF1A2B3C". A missing argument gives just "FF".
            color = "FF" + args.optString(1);
            if (Utils.setNavigationBarColor2((Activity) context, color))
                callbackContext.success();
            else
                callbackContext.error(-1);
        } catch (Exception e) {
            Utils.logException(e,"setBottomBarFn","DronaHQ");
            callbackContext.error(-1);
        }
    }

    @Deprecated
    private void setBottomBarColor(JSONArray args, final CallbackContext callbackContext) {

        String color = null;
        try {
            color = "FF" + args.getString(2);
            if (Utils.setNavigationBarColor2((Activity) context, color))
                callbackContext.success();
            else
                callbackContext.error(-1);
        } catch (JSONException e) {
            Utils.logException(e, "run", "DronaHQ");
            callbackContext.error(-1);
        }
    }

    private void setFavouriteIcons(final String func, final JSONArray args, final CallbackContext callbackContext) {

        String response = "";
        JSONObject favoriteJson = new org.json.JSONObject();
        try {
            favoriteJson.put("type", "setFavIcon");
            favoriteJson.put("data", args.getJSONObject(0));
        } catch (JSONException e) {
            Utils.logException(e,"setFavouriteIcons","DronaHQ");
            callbackContext.error("");
            return;
        }
        ApiClient mApiClient = new ApiClient(context);
        try {
            response = mApiClient.postRequest(favoriteJson.toString(), "AppCatalogue.aspx", 9090);
            JSONObject favReqObj = new org.json.JSONObject(response);
            // Local favourites change only when the server answers success "1". The raw response
            // is returned to JS either way.
            if (favReqObj.optString("success").equals("1") ) {
                // args[0] is read again as a string and parsed a second time to get the add and
                // remove lists.
                JSONObject favouriteData = new JSONObject(args.getString(0));
                JSONArray addIcons = favouriteData.getJSONArray("add_icons");
                JSONArray removeIcons = favouriteData.getJSONArray("remove_icons");
                Utils.updateCategoriesFromJson(addIcons, removeIcons);
            }
            callbackContext.success(response);
        } catch (JSONException e) {
            Utils.logException(e,"setFavouriteIcons","DronaHQ");
            callbackContext.error(response);
        }
    }

    private Intent setNativeIntent(final CategoryVO categoryVO, final Activity activity){
        AsyncTask.execute(new Runnable(){
            @Override
            public void run() {
                // Prefetches the app image at 300x300 off the calling thread. The intent is
                // returned without waiting for it.
                Glide.with(activity).load(categoryVO.getImage_path()).into(300,300);
            }
        });
        Intent intent = new Intent(activity, NativeAppConnect.class);
        intent.putExtra("schemeUrl", categoryVO.getDesignation());
        intent.putExtra("dronaToNative", true);
        return intent;
    }

    //setStatusBar style

    private void setStatusBar(JSONArray args, final CallbackContext callbackContext) {

        try {
            String styleColor = null;
            String styleColorBottom = null;
            styleColor = "FF" + args.optString(1);
            styleColorBottom = "FF" + args.optString(1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // args[1] is the start color and args[2] the optional end color, both six hex
                // digits without '#'. An empty args[1] removes the gradient.
                if (!args.optString(1).isEmpty()) {
                    if (!args.optString(2).isEmpty()) {
                        styleColorBottom = "FF" + args.optString(2);
                    }
                    // An invalid color leaves the current gradient in place, yet success is still
                    // reported.
                    if (ActivityHelper.isValidHexColor(styleColor) && ActivityHelper.isValidHexColor(styleColorBottom)) {
                        // Long.parseLong is needed because an opaque ARGB value such as "FF000000"
                        // is 4278190080, which is above Integer.MAX_VALUE, so Integer.parseInt
                        // would throw. The cast to int keeps the bit pattern and gives -16777216
                        // (0xFF000000).
                        int colors[] = {(int) Long.parseLong(styleColor, 16), (int) Long.parseLong(styleColorBottom, 16)};

                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                        gradientDrawable.setCornerRadius(0f);

                        cordova.setStatusBarGradient(gradientDrawable);
                    }

                } else
                    cordova.setStatusBarGradient(null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    String statusBarTextColor = null;
                    Object value=  args.opt(3);
                    if (value !=null) {
                        // A truthy args[3] gives light text and anything else gives dark. With no
                        // args[3], the text style is left unchanged.
                        statusBarTextColor = Utils.parseBoolean(value).booleanValue() ? "LIGHT" : "DARK";
                        ActivityHelper.setStatusBarTextStyle((Activity) context, statusBarTextColor);
                    }
              }
                callbackContext.success();
            }
        }catch (Exception e) {
            Utils.logException(e,"setStatusBarFn","DronaHQ");
            callbackContext.error(-1);
        }
    }


    @Deprecated
    private void setStatusBarColor(JSONArray args, final CallbackContext callbackContext) {

        String styleColor = null;
        String styleColorBottom = null;
        try {
            styleColor = "FF" + args.getString(2);
            styleColorBottom = "FF" + args.getString(2);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!args.optString(2).isEmpty()) {
                    // In this older form, args[2] is the start color and args[1] says whether
                    // args[3] supplies the end color.
                    if (!args.getString(1).isEmpty() && Utils.parseBoolean(args.get(1)))
                        styleColorBottom = "FF" + args.getString(3);

                    if (ActivityHelper.isValidHexColor(styleColor) && ActivityHelper.isValidHexColor(styleColorBottom)) {

                        int colors[] = {(int) Long.parseLong(styleColor, 16), (int) Long.parseLong(styleColorBottom, 16)};

                        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
                        gradientDrawable.setCornerRadius(0f);
                        cordova.setStatusBarGradient(gradientDrawable);
                    }
                } else
                    cordova.setStatusBarGradient(null);

                String statusBarTextColor = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    // Only pure black or pure white picks a text style. Any other color passes
                    // null.
                    if (styleColor.equalsIgnoreCase("FF000000"))
                        statusBarTextColor = "DARK";
                    else if (styleColor.equalsIgnoreCase("FFFFFFFF"))
                        statusBarTextColor = "LIGHT";
                    ActivityHelper.setStatusBarTextStyle((Activity) context, statusBarTextColor);
                }
                callbackContext.success();
            }
        } catch (JSONException e) {
            handleException(e, "setStatusBarColor");
            callbackContext.error(-1);
        }
    }


    private void toggleNewTags(CategoryVO category, boolean isAction)
    {
        try {
            // Does nothing unless the category still carries a "new" flag. Otherwise it clears
            // both flags and marks the category seen.
            if (category.isNewCategory() || category.isNewCatContent()) {
                    category.setNewCategory(false);
                    category.setNewCatContent(false);
                    category.setSeen(true);
                    ArrayList<CategoryVO> categoryVOs = null;
                    if (isAction)
                        categoryVOs = AppDatabase.getInstance().getMetaVO().getActionarray();
                     else
                        categoryVOs = AppDatabase.getInstance().getMetaVO().getCategoryarray();
                    int index = Utils.indexOfCategory(categoryVOs,category);
                    if (index != -1) {
                        // Replacing the entry at the same index keeps the category's position in
                        // the list.
                        categoryVOs.remove(index);
                        categoryVOs.add(index, category);
                        if (isAction)
                            AppSession.getInstance().getMetaVO().setActionarray(categoryVOs);
                         else
                            AppSession.getInstance().getMetaVO().setCategoryarray(categoryVOs);

                    Utils.saveMeta(context, AppSession.getInstance().getMetaVO());
                }
            }

        }catch (Exception me){

            Utils.logMessage("e", "toggleNewTags",me.getMessage());
        }

    }

    private void warmUpCustomBrowser(final CallbackContext callbackContext) {
        // Binds to the custom tabs service only once. Later calls reuse the connected client.
        if (mClient == null) {
            String packageName = Utils.getCustomTabsPackage(context);
            CustomTabsClient.bindCustomTabsService(context, packageName, mConnection = new CustomTabsServiceConnection() {
                @Override
                public void onBindingDied(ComponentName name) {
                    mClient = null;
                    callbackContext.error(-1);
                }

                @Override
                public void onCustomTabsServiceConnected (ComponentName name, CustomTabsClient client){
                mClient = client;
                if (mClient != null) {
                    // Pre-warming
                    mClient.warmup(0L);
                    callbackContext.success();
                }
            }

                @Override
                public void onServiceDisconnected (ComponentName name){
                    mClient = null;
                    callbackContext.error(-1);
                }
            });
        } else {
            mClient.warmup(0L);
            callbackContext.success();
        }
    }


    /**
     * Stops at the first category whose id equals the catalogue data id.
     */
    public void checkForCatalogueId(ArrayList<CategoryVO> catalougeList, CatalogueData mCatalogueData) {
        for (int i = 0; i < catalougeList.size(); i++) {
            if (mCatalogueData.getId().equals(catalougeList.get(i).getCategoryId())) {
                setCatalogueData(mCatalogueData, catalougeList.get(i));
                break;
            }
        }
    }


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
        if (mConnection != null)
        {
            try {
                context.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Utils.logException(e, "onDestroy", TAG);
            }
            mConnection = null;
            mClient = null;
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
                        && !ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, "android.permission.ACCESS_COARSE_LOCATION")) {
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
        final DronaHQ target = cordova != null ? this : lastActive;
        try {
            // The event is fired on the UI thread, and any exception while posting is swallowed.
            target.cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    ActionButtonWebview.fireDocumentEvent(finalString, result, target.webView);

                }
            });
        } catch (Exception ignored) {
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
                    // A nested result that is not a JSONArray, such as an Integer error code, is
                    // handed straight back and stops the walk of this array.
                    if (result instanceof JSONArray) {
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

    /**
     * Handles only the refresh-token broadcast. It unregisters itself on the first match or on any
     * exception, so it acts at most once per registration.
     */
    public class RefreshTokenReceiver extends BroadcastReceiver {

        private CallbackContext pendingCallbackContext;

        private RefreshTokenReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("actionRefreshTokenApiCalled".equals(intent.getAction())) {
                    Utils.unregisterLocalReceiver(cordova.getActivity(), this);
                    // The profile result goes to the caller that registered this receiver.
                    Utils.getUserProfile(context, pendingCallbackContext);
                }
            } catch (Exception e) {
                Utils.unregisterLocalReceiver(cordova.getActivity(), this);
            }
        }
    }
}
