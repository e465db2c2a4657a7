/*
 * Connects this app to an external app reached through a custom URL scheme, showing the matching
 * category's details while it checks the user's login and access token. onCreate calls bindViews,
 * which reads either a deep link carrying a "scheme" query parameter or in-app extras, fills the
 * screen and normalizes schemeUrl to end in "://". Two seconds after each resume,
 * checkLoginAndSend runs sendDataToNativeApp2, which either refreshes a token that is close to
 * expiry or moves straight on to launching the scheme. When refresh or updates are needed,
 * SplashEventReceiver and a three-second polling Runnable coordinate through static AppConfig
 * flags until openCategoryByScheme or sendSchemeIntent can run.
 */
package com.cysaro.dronalite.activities;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.net.ApiClient;
import app.ui.dialog.CustomDialog;
import app.data.AppDatabase;
import dhq__.config.AppConfig;
import app.image.ImageLoader;

import java.io.File;

public class NativeAppConnect extends AbstractAppPauseActivity implements View.OnClickListener {

	public LinearLayout authenticatingLayout;
	public ImageLoader imageLoader;
	/**
	 * Set from the intent, then given a "://" suffix in bindViews; sendSchemeIntent appends "?" or
	 * "&" to this field itself, so its value changes once a launch is built.
	 */
	public String schemeUrl="";
	/**
	 * Taken from the extras; when true, a fresh token leads directly to launching the scheme
	 * instead of waiting for grid and meta updates.
	 */
	public boolean dronaToNative=false;
	public TextView nativeAppName;
	public ImageView categoryImage;
	public TextView appNameText;
	public TextView categoryNameText;
	public TextView descriptionText;
	public TextView aboutThisAppButton;
	public TextView authenticatingText;
	public LinearLayout rotateDeviceLayout;
	public ImageView rotateDeviceImage;
	public ImageView blurBackgroundImage;
	public CategoryVO category=new CategoryVO();
	public RelativeLayout zipTopSection;
	public RelativeLayout downloadAppSection;
	public RelativeLayout pleaseWaitLayout;
	public ImageThumbLayout nativeAppLogo;
	public String userId;
	/**
	 * Runs both the delayed resume task and the polling Runnable; onDestroy clears every callback
	 * queued on it.
	 */
	public Handler handler = new Handler();
	public Runnable pollingRunnable;
	public Long tokenExpiryMinutes;
	public Long savedTokenMinutes;
	public ApiClient authManager;
	public String accountKey;
	public SplashEventReceiver splashReceiver;
	public SharedPreferences pauseResumePrefs;
	/**
	 * Cleared by each non-matching action in openCategoryByScheme and set again on a match; it
	 * decides whether the "not valid app" toast is shown.
	 */
	public boolean validApp = true;
	/**
	 * Keeps registerSplashReceiver from registering splashReceiver twice, because onResume calls
	 * it on every resume.
	 */
	private boolean splashReceiverRegistered = false;


    public final void openCategoryByScheme(){
		for (int i=0;i<AppSession.getInstance().getMetaVO().getActionarray().size();i++){
			String designation = AppSession.getInstance().getMetaVO().getActionarray().get(i).getDesignation();
			if(!designation.contains("://")){
				designation=designation+"://";
			}
			if(designation.equalsIgnoreCase(schemeUrl)){
				validApp=true;
				Utils.startContentDownloadTask(this, "categoryAccessed", "", "GetCategoryContent.aspx",
						9078, "0", AppSession.getInstance().getMetaVO().getActionarray().get(i).getCategoryId());
				AppConfig.requiresLogin =false;
				sendSchemeIntent();
				finish();
				break;
			}else{
				AppConfig.requiresLogin =false;
				validApp=false;
			}
		}
		if(!validApp){
			Toast.makeText(this, getResources().getString(R.string.not_valid_app), Toast.LENGTH_LONG).show();
			finish();
		}
    }


	/**
	 * Uses the same matching as openCategoryByScheme but has no side effects, returns false for a
	 * null url and skips null designations; the dronaToNative paths use it to decide between
	 * launching and showing the download section.
	 */
	private boolean isConfiguredScheme(String url){
		if(url==null){
			return false;
		}
		for (int i=0;i<AppSession.getInstance().getMetaVO().getActionarray().size();i++){
			String designation = AppSession.getInstance().getMetaVO().getActionarray().get(i).getDesignation();
			if(designation==null){
				continue;
			}
			if(!designation.contains("://")){
				designation=designation+"://";
			}
			if(designation.equalsIgnoreCase(url)){
				return true;
			}
		}
		return false;
	}

	public final void logError(Exception e, String functionName){
		Utils.logException(e, functionName, "NativeAppConnect");
	}
	/**
	 * Must run before anything reads schemeUrl or category, because it fills both from the intent
	 * and also resets the shared readiness flags.
	 */
	public final void bindViews(){
		downloadAppSection=(RelativeLayout)findViewById(R.id.download_app_section);
		pleaseWaitLayout=(RelativeLayout)findViewById(R.id.pleaseWaitLayout);
		categoryNameText=(TextView)findViewById(R.id.txtCategoryName);
		descriptionText=(TextView)findViewById(R.id.zipDownloadDesciption);
		blurBackgroundImage=  (ImageView)findViewById(R.id.blurCategoryBackgroundImage);
		categoryImage=(ImageView)findViewById(R.id.categoryImage);
		aboutThisAppButton=(TextView)findViewById(R.id.aboutThisAppButton);
		appNameText=(TextView)findViewById(R.id.appNameText);
		nativeAppName=(TextView)findViewById(R.id.nativeAppNameText);
		authenticatingText=(TextView)findViewById(R.id.authenticatingText);
		ImageThumbLayout appLogo=(ImageThumbLayout)findViewById(R.id.appLogo);
		nativeAppLogo=(ImageThumbLayout)findViewById(R.id.nativeappLogo);
		authenticatingLayout=(LinearLayout)findViewById(R.id.authenticatingLayout);
		zipTopSection=(RelativeLayout)findViewById(R.id.zipTopSection);
		rotateDeviceImage=(ImageView)findViewById(R.id.rotate_device_image);
		rotateDeviceLayout=(LinearLayout)findViewById(R.id.rotate_device_layout);
		imageLoader=new ImageLoader(this);

		Typeface typeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
		Typeface typeface1 = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");

		appNameText.setTypeface(typeface);
		nativeAppName.setTypeface(typeface);
		authenticatingText.setTypeface(typeface);

		aboutThisAppButton.setOnClickListener(this);
		// Resetting these static flags means the polling in waitForSplashUpdates proceeds only
		// after they are set again during this screen's life.
		AppConfig.isRefreshTokenInProgress=false;
		AppConfig.gridReady=false;
		AppConfig.isMetaReady=false;
		categoryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		appLogo.setAdjustViewBounds(true);
		appLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		nativeAppLogo.setAdjustViewBounds(true);
		nativeAppLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(AppSession.getInstance().getMetaVO().getApplicationVO() != null)
		{
			// The top bar text replaces the app name only when it is non-empty and not "NA" (in
			// any case).
			if(!AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equals("") && !AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equalsIgnoreCase("NA")){
				appNameText.setText(Utils.decodeUnicodeEscapes(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText()));
			}
		}

		if(AppSession.getInstance().getMetaVO().getApplicationVO() != null){
		// The splash icon is read from a cached PNG under the files directory, named after the
		// file part of its URL, and is shown only when that file exists and decodes.
		String bitmap_path= this.getFilesDir()+"/dhq/Images/" + Utils.getFileNameFromUrl(AppSession.getInstance().getMetaVO().getApplicationVO().getSplashAppIconUrl()) + ".png";
		File file = new File(bitmap_path);
		Bitmap bmt = Utils.decodeBitmapFile(file);
        if(file.exists() && bmt!=null) {
            appLogo.setImageBitmap(bmt);
        }
		}
		accountKey= AppSession.getInstance().getDeviceId(this);
		// An empty or null user id means nobody is logged in; checkLoginAndSend relies on this to
		// choose the login screen.
		userId= AppDatabase.getInstance().getUserId(accountKey);
		authManager=new ApiClient(this);
		String categoryFolderId=null;
		splashReceiver=new SplashEventReceiver();
		if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
			Uri data = getIntent().getData();
			String scheme = data.getQueryParameter("scheme");
			schemeUrl= scheme;
			if(schemeUrl ==null){
				Toast.makeText(this, getResources().getString(R.string.not_valid_app), Toast.LENGTH_LONG).show();
				finish();
			}else{
				Utils.logMessage("e", "Scheme:", schemeUrl);
				AppConfig.requiresLogin =true;
			}
		}
		else if(getIntent()!=null&&getIntent().getExtras()!=null){
			schemeUrl= getIntent().getExtras().getString("schemeUrl");
			dronaToNative=getIntent().getExtras().getBoolean("dronaToNative");
			pleaseWaitLayout.setVisibility(View.VISIBLE);
			String catId=getIntent().getExtras().getString("catId");
			if(getIntent().getExtras().getString("folderCategoryId")!=null&&!getIntent().getExtras().getString("folderCategoryId").equals("")){
				categoryFolderId=getIntent().getExtras().getString("folderCategoryId");
			}
			if(categoryFolderId!=null&&categoryFolderId.length()>0){
				category= Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), categoryFolderId);
			}else{
				category= Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), catId);
			}
			categoryNameText.setText(category.getName());
			if(category.getImage_path()!=null){
				File categoryImageFile=new File(category.getImage_path());
				Bitmap placeholderImageIcon=BitmapFactory.decodeResource(getResources(), R.drawable.categoryimage);
				if(categoryImageFile.exists()){
					// If a stored file fails to decode, the placeholder drawable is used so the
					// scaling below still has a bitmap.
					Bitmap bmp=Utils.decodeBitmapFile(categoryImageFile);
					if(bmp==null) bmp=placeholderImageIcon;
					// Scales the image by 1.2, e.g. 200x100 becomes 240x120; the blurred
					// background is built from the unscaled bitmap.
					int width = (int) (bmp.getWidth() * 1.2);
					int height = (int) (bmp.getHeight() * 1.2);
					Bitmap finalcategoryimage= Utils.scaleBitmap(bmp, width, height);
					Bitmap bmap= Utils.blurBitmap(getApplicationContext(), bmp);
					blurBackgroundImage.setImageBitmap(bmap);
					categoryImage.setImageBitmap(finalcategoryimage);
				}else{
					// When no local file exists, Glide loads the image URL into the view with
					// source caching on disk and the same placeholder shown meanwhile.
					DrawableTypeRequest<String> imageRequestBuilder = Glide.with(this).load(category.getImageUrl());
					imageRequestBuilder.diskCacheStrategy(DiskCacheStrategy.SOURCE);
					imageRequestBuilder.placeholder(R.drawable.categoryimage);
					imageRequestBuilder.into(categoryImage);
				}
			}
			// A new version prefers its what's-new text and falls back to the plugin description;
			// the literal string "null" counts as empty in both.
			if(category.isNewVersion()){
				if(!category.getWhats_new().equals("")&&!category.getWhats_new().equals("null")&&!category.getWhats_new().isEmpty()){
					descriptionText.setText(category.getWhats_new());
				}else if(!category.getPlugin_description().equals("")&&!category.getPlugin_description().equals("null")&&!category.getPlugin_description().isEmpty()){
					descriptionText.setText(category.getPlugin_description());
				}
			}else{
				if(!category.getPlugin_description().equals("")&&!category.getPlugin_description().equals("null")&&!category.getPlugin_description().isEmpty()){
					descriptionText.setText(category.getPlugin_description());
				}
			}
		}
		updateLayoutForOrientation();
		// Normalizing here lets every comparison with designations, which receive the same suffix,
		// work whether or not the link included "://".
		if(!schemeUrl.contains("://")){
			schemeUrl=schemeUrl+"://";
		}
	}

	/**
	 * Orientation 1 is portrait and 2 is landscape. A plugin category whose flag for the current
	 * orientation is 0 gets a rotate prompt and no resizing; otherwise the prompt is hidden and
	 * the top section and image are sized.
	 */
	public final void updateLayoutForOrientation(){
		if(getResources().getBoolean(R.bool.isTablet)){
			if(getResources().getConfiguration().orientation==1 && category.getIsTabletPortrait()==0&& category.getSubType().equalsIgnoreCase("plugin")){
				rotateDeviceImage.setImageResource(R.drawable.rotate_landscape);
				rotateDeviceLayout.setVisibility(View.VISIBLE);

			}else if(getResources().getConfiguration().orientation==2 && category.getIsTabletLandscape()==0&& category.getSubType().equalsIgnoreCase("plugin")){
				rotateDeviceImage.setImageResource(R.drawable.rotate_potrait);
				rotateDeviceLayout.setVisibility(View.VISIBLE);
			}
			else{
				rotateDeviceLayout.setVisibility(View.GONE);
				float scale = getResources().getDisplayMetrics().density;
				// Tablet sizing: top section at 60% of display height and a 128dp image, e.g. 256
				// pixels at density 2.0.
				zipTopSection.getLayoutParams().height= (int)(this.getWindowManager().getDefaultDisplay().getHeight()*0.6);
				categoryImage.getLayoutParams().width=(int) (scale*128);
				categoryImage.getLayoutParams().height=(int) (scale*128);
			}
		}else{
			if(getResources().getConfiguration().orientation==1){
				if(category.getIsPhonePortrait()==0&& category.getSubType().equalsIgnoreCase("plugin")){
					rotateDeviceImage.setImageResource(R.drawable.rotate_landscape);
					rotateDeviceLayout.setVisibility(View.VISIBLE);
				}else{
					rotateDeviceLayout.setVisibility(View.GONE);
					// Phone portrait sizing uses the display width: for a width of 1080 the top
					// section becomes 972 pixels tall and the image 356 pixels square.
					zipTopSection.getLayoutParams().height= (int)(this.getWindowManager().getDefaultDisplay().getWidth()*0.9);
					categoryImage.getLayoutParams().width=(int)(0.33*this.getWindowManager().getDefaultDisplay().getWidth());
					categoryImage.getLayoutParams().height=(int)(0.33*this.getWindowManager().getDefaultDisplay().getWidth());
				}
			}else if (getResources().getConfiguration().orientation==2){
				if(category.getIsPhoneLandscape()==0&& category.getSubType().equalsIgnoreCase("plugin")){
					rotateDeviceImage.setImageResource(R.drawable.rotate_potrait);
					rotateDeviceLayout.setVisibility(View.VISIBLE);
				}else{
					rotateDeviceLayout.setVisibility(View.GONE);
					float scale = getResources().getDisplayMetrics().density;
					// Phone landscape sizing: top section at 60% of display height and a 64dp
					// image; any orientation other than 1 or 2 leaves the layout unchanged.
					zipTopSection.getLayoutParams().height= (int)(this.getWindowManager().getDefaultDisplay().getHeight()*0.6);
					categoryImage.getLayoutParams().width=(int) (scale*64);
					categoryImage.getLayoutParams().height=(int) (scale*64);
				}
			}
		}
	}

	/**
	 * Builds a VIEW intent marked DEFAULT and BROWSABLE, so any app that registered the scheme can
	 * receive it. When no app handles it, startActivity throws ActivityNotFoundException, which
	 * the dronaToNative callers catch to show the download section.
	 */
	public void sendSchemeIntent() {
		String token="";
		token= AppDatabase.getInstance().getNonce(accountKey);
		userId= AppDatabase.getInstance().getUserId(accountKey);
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.addCategory(Intent.CATEGORY_BROWSABLE);
		if(schemeUrl.contains("?")){
			schemeUrl=schemeUrl+"&";
		}else{
			schemeUrl=schemeUrl+"?";
		}
		String queryString="nonce="+token.substring(0, 10)+"&uid="+userId;
		i.setData(Uri.parse(schemeUrl+queryString));
		startActivity(i);
	}

	/**
	 * Deep links need a stored user id before sending. The login screen opened otherwise leads
	 * back to onResume, which calls this method again.
	 */
	public final void checkLoginAndSend(){
		if(AppConfig.requiresLogin){
			userId= AppDatabase.getInstance().getUserId(accountKey);
			if(userId!=null&&userId.length()>0){
				sendDataToNativeApp2();
			}else{
				Intent loginIntent=new Intent(NativeAppConnect.this, DronaLoginActivity.class);
				startActivity(loginIntent);
			}
		}else{
			sendDataToNativeApp2();
		}
	}

	/**
	 * Registers for the close, token-refresh, grid-update, meta and mpin broadcasts that drive the
	 * rest of the flow; the flag is set first so repeated resumes skip registration.
	 */
	public final void registerSplashReceiver(){
		if(splashReceiverRegistered){
			return;
		}
		splashReceiverRegistered = true;
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1);
		filter.addAction("finish_all_activities_close_app");
		filter.addAction("action_refreshing_access_token_done");
		filter.addAction("action_download_images");
		filter.addAction("action_knowledge_base_finished");
		filter.addAction("action_offline");
		filter.addAction("action_timedout");
		filter.addAction("action_update_finished");
		filter.addAction("action_app_meta_finished");
		filter.addAction("action_mpin_authentication_done");
		Utils.registerLocalReceiver(this, filter, splashReceiver);
	}
	public final void sendDataToNativeApp2() {
		try {
			authenticatingLayout.setVisibility(View.VISIBLE);
			// Fills the authenticating view with the name and logo of the first action whose
			// normalized designation matches schemeUrl.
			for(int i=0;i<AppSession.getInstance().getMetaVO().getActionarray().size();i++){
				String designation=AppSession.getInstance().getMetaVO().getActionarray().get(i).getDesignation();
				//Append "://" if it is not available.
				if(!designation.contains("://")){
					designation=designation+"://";
				}
				if(designation.equalsIgnoreCase(schemeUrl)){
					CategoryVO category=AppSession.getInstance().getMetaVO().getActionarray().get(i);
					nativeAppName.setText(Utils.decodeUnicodeEscapes(category.getName()));
					imageLoader.load(nativeAppLogo, Utils.getFileNameFromUrl(category.getImageUrl()), category.getImageUrl(), 0, 0, 0, 292, true, R.drawable.categoryimage, true);
					break;
				}
			}
			String token = AppDatabase.getInstance().getAccessToken(accountKey);
			tokenExpiryMinutes = (AppDatabase.getInstance().getTokenExpiry(accountKey))/60L;
			// With no stored access token the method returns and leaves the authenticating layout
			// visible.
			if(token == null || token.equals("")){
				return;
			}
			String savedToken=AppDatabase.getInstance().getAccessToken(accountKey);
			// Token age is the elapsed milliseconds divided by 1000 and then by 60, giving
			// minutes.
			savedTokenMinutes= (Utils.getElapsedSince(getApplicationContext(),savedToken ,-1L) / 1000L) /60L;

			Utils.logMessage("e", "Token Saved in Database", savedTokenMinutes.toString());

			// Refreshes when 15 minutes or fewer remain: an expiry of 3600 gives 60, and an age of
			// 50 leaves 10, so a refresh starts. The receiver continues the flow once the
			// refresh-done broadcast arrives.
			if(tokenExpiryMinutes-savedTokenMinutes <=  15L){
				boolean refreshAccessToken = Utils.isSeamlessDataAllowed(this);
				if(refreshAccessToken){
					Utils.logMessage("e", "Inside Splash Screen", "Refreshing Access Token");
					AppConfig.isRefreshTokenInProgress = true;
					authManager.refreshToken(getApplicationContext(),true,null);
				}else{
					String title = getResources().getString(R.string.msgbox_title_Info);
					String positiveButton = getResources().getString(R.string.retry);
					String negativeButton = getResources().getString(R.string.cancel);
					String text = getResources().getString(R.string.no_connectivity);
					showConnectivityDialog(text, title, positiveButton, negativeButton);
				}
			}else{
				if(dronaToNative){
					try{
						// Launches only a non-empty scheme other than a bare "://" that appears in
						// the action array; anything else shows the download section.
						if(schemeUrl==null||schemeUrl.equalsIgnoreCase("://")||schemeUrl.length()==0||!isConfiguredScheme(schemeUrl)){
							downloadAppSection.setVisibility(View.VISIBLE);
							Utils.logMessage("e", "Scheme not found", "NativeAppConnect: sendDataToNativeApp()");
						}else{
							sendSchemeIntent();
							finish();}
						}catch(ActivityNotFoundException e){
							downloadAppSection.setVisibility(View.VISIBLE);
						}
					}else if(AppConfig.requiresLogin){
						// With seamless data allowed, it waits for grid and meta updates before
						// opening the category; otherwise it opens the category at once.
						boolean allowSeamlessData = Utils.isSeamlessDataAllowed(this);
						if(allowSeamlessData){
							waitForSplashUpdates();
						}else{
							openCategoryByScheme();
						}
					}
			}
		} catch (Exception e) {
			logError(e,"sendDataToNativeApp");
		}
	}


	/**
	 * Retry asks for another token refresh and closes the dialog; cancel closes the dialog and
	 * finishes the activity.
	 */
	public void showConnectivityDialog(String text, String title, String positiveButton, String negativeButton) {
		final CustomDialog dialog = new CustomDialog(this,android.R.style.Theme_Dialog);
		dialog.showDialog(positiveButton, negativeButton, text, title, false, getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());
		dialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				authManager.refreshToken(getApplicationContext(),true,null);
				dialog.dismiss();
			}
		});
		dialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
	}
	public void waitForSplashUpdates(){

		// Removing the previous Runnable first keeps repeated calls from starting parallel polling
		// chains.
		handler.removeCallbacks(pollingRunnable);
		// The assignment runs before postDelayed receives the Runnable, so the Runnable's own
		// re-post of pollingRunnable refers to itself. It checks every three seconds until no
		// refresh is in progress and both grid and meta are ready.
		handler.postDelayed(pollingRunnable = new Runnable() {
			public void run() {
				if(!AppConfig.isRefreshTokenInProgress && AppConfig.gridReady &&  AppConfig.isMetaReady) {
					openCategoryByScheme();
				}
				else
				{
					handler.postDelayed(pollingRunnable, 3000L);
				}
			}
		}, 3000L);

		// The session's current state can mark these flags ready at once, before any broadcast
		// arrives.
		if(AppSession.getInstance().isMetaLoaded()){
			AppConfig.isMetaReady=true;
		}
		if(!AppSession.getInstance().isGridLoaded()){
			AppConfig.gridReady=true;
		}
		// Starts the background polling and update fetch whose broadcasts reach
		// SplashEventReceiver and set the readiness flags.
		authManager.startPolling(this);
		authManager.fetchUpdates(this, false);
	}



	@Override
	public void onBackPressed() {
		// Stops polling so that openCategoryByScheme cannot fire after the user has left.
		handler.removeCallbacks(pollingRunnable);
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.aboutThisAppButton){
			// Opens the category's native download URL with whatever app handles VIEW for it.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(category.getNativeDownloadURL())));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-runs sizing so the rotate prompt and dimensions follow the new orientation when the
		// change is delivered here.
		updateLayoutForOrientation();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_native_app_connect);
			AppSession.getInstance().getMetaVO().getApplicationVO();
			ActivityHelper.setupActivity(this);
			bindViews();
			// category stays an empty CategoryVO unless the extras path found one, so analytics
			// are sent only for a resolved category id.
			if(category != null && category.getCategoryId() != null && !TextUtils.isEmpty(category.getCategoryId())){
				Utils.startContentDownloadTask(this, "categoryAccessed", "", "GetCategoryContent.aspx", 9078, "0", category.getCategoryId());
				Utils.sendTimeSpent(this, 0L, category.getCategoryId(), category, "actionButton");
			}
		} catch (Exception e) {
			logError(e, "onCreate");
		}
	}
	@Override
	public void onDestroy() {
		Utils.unregisterLocalReceiver(this, splashReceiver);
		// Passing null removes every pending callback, both the delayed resume task and any
		// polling chain.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	public void onPause() {
		Utils.reportTimeSpentOnScreenSleep(this);
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The two-second delay runs before the receiver is registered and the login check starts,
		// and the whole check repeats on every resume.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Utils.refreshAppState();
					registerSplashReceiver();
					// Pause/resume tracking is updated only for a logged-in user.
					if (userId != null && userId.length() > 0){
						pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE);
						Utils.onAppResumed(NativeAppConnect.this, pauseResumePrefs);
					}
					checkLoginAndSend();
				} catch (Exception e) {
					logError(e, "onResume");
				}
			}
		}, 2000L);
	}
	/**
	 * Turns background broadcasts into progress for this screen by updating the shared AppConfig
	 * flags and resuming the send flow.
	 */
	public class SplashEventReceiver extends BroadcastReceiver{
		public SplashEventReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.logMessage("e", "Received Action Splash:", intent.getAction());
			if (intent.getAction().equals("finish_all_activities_close_app")) {
				finish();
			}
			// After a refresh completes, the in-progress flag is cleared and the same choice as
			// the fresh-token branch of sendDataToNativeApp2 follows: launch the scheme, show the
			// download section, wait for updates or open the category.
			if(intent.getAction().equals("action_refreshing_access_token_done")){
				AppConfig.isRefreshTokenInProgress = false;
				if(dronaToNative){
					try{
						if(isConfiguredScheme(schemeUrl)){
							sendSchemeIntent();
							finish();
						}else{
							downloadAppSection.setVisibility(View.VISIBLE);
						}
					}catch(ActivityNotFoundException e){
						downloadAppSection.setVisibility(View.VISIBLE);
					}
				}else if(AppConfig.requiresLogin){
					boolean allowSeamlessData = Utils.isSeamlessDataAllowed(NativeAppConnect.this);
					if(allowSeamlessData){
						waitForSplashUpdates();
					}else{
                        openCategoryByScheme();
					}
				}
			}
			if(intent.getAction().equals("action_mpin_authentication_done")){
				// A finished mpin authentication restarts the full send flow, including the token
				// check.
				sendDataToNativeApp2();
			}
			// Each of these five actions counts as grid completion, so offline or timed-out
			// updates also let the polling proceed.
			if(intent.getAction().equals("action_update_finished") || intent.getAction().equals("action_download_images") || intent.getAction().equals("action_offline") || intent.getAction().equals("action_timedout") || intent.getAction().equals("action_knowledge_base_finished")){
				Utils.logMessage("e", "Inside Splash Screen", "Grid Update finished");
				AppConfig.gridReady = true;
			}
			if(intent.getAction().equals("action_app_meta_finished")){
				Utils.logMessage("e", "Inside Splash Screen", "Meta Update finished");
				AppConfig.isMetaReady = true;
			}

		}

	}
}
