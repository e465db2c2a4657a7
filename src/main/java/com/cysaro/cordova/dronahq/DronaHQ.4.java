package com.cysaro.cordova.dronahq;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentActivity;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.offlinesync.OfflineSyncWorker;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.services.DownloadUploadSyncService;
import com.cysaro.dronalite.vo.AppNotificationVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.UploadSyncVo;
import com.cysaro.ijp.R;

import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.notification.ActivityHelper;
import app.notification.DownloadUploadSync;
import dhq__.helpers.LocationHelper;
import app.notification.NotificationHelper;
import dhq__.listeners.DownloadListener;
import dhq__.livesync.LiveDbChangesManager;
import dhq__.permissions.PermissionRequester;
import app.tasks.RefreshTokenTask;
import dhq__.worklight.SessionAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.filecompression.FileCompression;
import org.apache.cordova.imageannotation.ImageAnnotationActivity;
import org.apache.cordova.thermalprinter.ThermalPrinter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DronaHQ extends CordovaPlugin {

	/**
	 * Holds the context of the most recent execute call. Every call overwrites it before its work
	 * starts. RefreshTokenReceiver has no other way to reach a caller and replies through this
	 * field.
	 */
	private CallbackContext callbackContext;
	/**
	 * Static, so the flag is shared by every plugin instance. It is set here before the one GPS
	 * prompt is shown. While it is true, further turnGPSOn calls are only queued.
	 */
	public static boolean isGPSPopupInProgress;
	/**
	 * Read before a current-location lookup starts. While it is true, new callers are only added
	 * to arrCallbackContextLocation.
	 */
	public static boolean isGetLocationInProgress;
	/**
	 * Read before a current-or-last-location lookup starts. While it is true, new callers are only
	 * added to arrCallbackContextLastLocation.
	 */
	public static boolean isGetLastLocationInProgress;
	/**
	 * Callers waiting for the one outstanding GPS prompt. They are answered together and then
	 * cleared.
	 */
	private ArrayList<CallbackContext> arrCallbackContextGPS = new ArrayList<>();
	private ArrayList<CallbackContext> arrCallbackContextLocation = new ArrayList<>();
	private ArrayList<CallbackContext> arrCallbackContextLastLocation = new ArrayList<>();
	private Context context;
	private RefreshTokenReceiver refreshTokenReceiver;
	/**
	 * The openFilePicker filter saved while storage permission is requested. It stays "" when no
	 * filter was given.
	 */
	private String mTypeToOpenFilePicker = "";
	/**
	 * Created by initThermalPrinter. The other printer actions report "No Printer found" while
	 * this is null.
	 */
	private ThermalPrinter printer;

	// Answers a pending getUserProfile once the running token refresh has finished
	public class RefreshTokenReceiver extends BroadcastReceiver {
		private RefreshTokenReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// The receiver is unregistered before replying, so one refresh gives a single
				// reply even if the action is broadcast again. The action check keeps it from
				// acting on any other intent.
				if ("actionRefreshTokenApiCalled".equals(intent.getAction())) {
					Utils.unregisterLocalReceiver(cordova.getActivity(), this);
					Utils.getUserProfile(context, callbackContext);
				}

			} catch (Exception e) {
				// The receiver is unregistered on failure too, so it never stays registered. No
				// reply is sent on this path.
				Utils.unregisterLocalReceiver(cordova.getActivity(), this);
			}
		}
	}

	private SessionAdapter wlAdapter;

	@Override
	public boolean execute(String action, JSONArray args,
			final CallbackContext callbackContext) throws JSONException {
		this.callbackContext = callbackContext;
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
								if (hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
									if (cordova.getActivity() instanceof CordovaInterface) {
										((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
									}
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
									PermissionRequester.requestPermissions(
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
								if (hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
									if (cordova.getActivity() instanceof CordovaInterface) {
										((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
									}
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									Intent chooser = Intent.createChooser(intent, "Choose a file");
									((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_IMAGE);
								} else {
									PermissionRequester.requestPermissions(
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
								if (hasPermission("android.permission.READ_EXTERNAL_STORAGE")) {
									if (cordova.getActivity() instanceof CordovaInterface) {
										((CordovaInterface) cordova.getActivity()).setActivityResultCallback(DronaHQ.this);
									}
									Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
									intent.setType("video/*");
									Intent chooser = Intent.createChooser(intent, "Choose a file");
									((Activity) context).startActivityForResult(chooser, AppConfig.REQUEST_CODE_PICK_VIDEO);
								} else {
									PermissionRequester.requestPermissions(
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
										// Shortcuts are selected by substring, so any id
										// containing appId is removed. Example: "cat9" matches
										// "cat9_scan".
										if (oldShortcuts.get(i).getId().contains(appId)) {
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
}
