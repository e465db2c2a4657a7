/*
 * Builds and runs the settings screen: it finds the layout's views, applies fonts, shows or hides
 * menu rows, and routes row taps to other screens or helper actions. Each toggle's listener writes
 * its state through Utils into a SharedPreferences file, and those preference fields are assigned
 * only in onResume. onResume reads every stored setting back into its toggle, so a stored value
 * that differs from the toggle's current state triggers that toggle's listener. The dark mode
 * toggle also switches the app-wide night mode and recreates the activity when the mode changes. A
 * local broadcast receiver, registered on resume and unregistered on destroy, finishes the screen
 * when the close-app action arrives.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import dhq__.autostart.AutoStartHelper;
import app.data.AppDatabase;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.StringUtils;

/**
 * Handles its own row clicks through onClick; the back row and the toggles use separate anonymous
 * listeners.
 */
public class SettingsActivity_New extends AbstractAppPauseActivity implements OnClickListener {

	/**
	 * Each preferences handle is null until onResume opens its named file, so the toggle listeners
	 * rely on onResume having run before any toggle changes.
	 */
	public SharedPreferences pauseResumePrefs, cellularDownloadPrefs, emailNotificationPrefs, notificationSettingPrefs, autoPushServicePrefs, darkModePrefs;
	/**
	 * Copies of the stored flags taken in onResume; the listeners write to preferences and do not
	 * update these fields.
	 */
	public boolean cellularDownloadEnabled, emailNotificationEnabled, notificationSettingEnabled, autoPushServiceEnabled, darkModeEnabled;

	public TextView categoryName, emailNotificationText, resetPasswordText, cellularDownloadText, cellularVideoText, cellularAudioText, clearCacheText, notificationText, privacyText, changePasscodeText,
			autoStartText, pushServiceText, darkModeText;
	public View resetMenuSeparator, privacyMenuSeparator, passcodeMenuSeparator,  autoStartMenuSeparator;

	public FinishAllReceiver finishReceiver;
	public RelativeLayout backSection, resetPasswordSection, clearCacheSection, customHomeSection, privacySection, changePasscodeSection , autoStartSection, darkModeSection;

	public ToggleButton audioVideoToggle, emailToggle, notificationSoundToggle, pushServiceToggle, darkModeToggle;

	public Toolbar toolbar;
	public Typeface semiBoldTypeface, mediumTypeface;

	/**
	 * Called once from onCreate after setContentView; every findViewById here depends on that
	 * layout being set first.
	 */
	public final void initViews() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		categoryName = findViewById(R.id.category_name);

		emailNotificationText = findViewById(R.id.email_notification_text);
		resetPasswordText = findViewById(R.id.resetpassword_text);
		cellularDownloadText = findViewById(R.id.cellular_download_text);
		cellularVideoText = findViewById(R.id.cellular_video_text);
		cellularAudioText = findViewById(R.id.cellular_audio_text);
		clearCacheText = findViewById(R.id.clear_cache_text);
		notificationText = findViewById(R.id.notification_text);
		privacyText = findViewById(R.id.privacy_text);
		changePasscodeText = findViewById(R.id.change_passcode_text);
		backSection = findViewById(R.id.back_section);
		resetPasswordSection = findViewById(R.id.reset_password);
		autoStartSection = findViewById(R.id.rl_auto_start);
		darkModeSection = findViewById(R.id.rl_enable_dark_mode);
		privacySection = findViewById(R.id.privacy_section);

		autoStartText = findViewById(R.id.tv_auto_start);
		pushServiceText = findViewById(R.id.tv_enable_push_service);
		darkModeText = findViewById(R.id.tv_enable_dark_mode);

		findViewById(R.id.email_menuSeperator);
		resetMenuSeparator = findViewById(R.id.reset_menuSeperator);
		privacyMenuSeparator = findViewById(R.id.privacy_menuSeperator);
		passcodeMenuSeparator = findViewById(R.id.passcode_menuSeperator);
		findViewById(R.id.cellular_menuSeperator);
		findViewById(R.id.clear_cache_menuSeperator);
		findViewById(R.id.custom_home_menuSeperator);
		findViewById(R.id.cellular_video_menuSeperator);
		findViewById(R.id.cellular_audio_menuSeperator);
		autoStartMenuSeparator = findViewById(R.id.auto_start_menuSeperator);
		findViewById(R.id.dark_mode_menuSeperator);
		findViewById(R.id.push_service_menuSeperator);

		privacySection.setVisibility(View.VISIBLE);
		privacyMenuSeparator.setVisibility(View.VISIBLE);

		changePasscodeSection = findViewById(R.id.change_passcode_section);
		findViewById(R.id.topBar);
		findViewById(R.id.back);
		clearCacheSection = findViewById(R.id.clear_cache_section);
		customHomeSection = findViewById(R.id.custom_home_screen_section);
		emailToggle = findViewById(R.id.email_togglebutton);
		audioVideoToggle = findViewById(R.id.audio_video_togglebutton);
		notificationSoundToggle = findViewById(R.id.notification_sound_togglebutton);

		pushServiceToggle = findViewById(R.id.tb_enable_push_service);
		darkModeToggle = findViewById(R.id.tb_enable_dark_mode);

		// Runs here so the passcode row is right on first draw, and again in onResume to reflect a
		// passcode set or removed on another screen.
		updatePasscodeVisibility();

		categoryName.setText(getResources().getString(R.string.settings));

		finishReceiver = new FinishAllReceiver();
		Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
		semiBoldTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
		Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
		mediumTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");

		categoryName.setTypeface(semiBoldTypeface);
		emailNotificationText.setTypeface(mediumTypeface);
		privacyText.setTypeface(mediumTypeface);
		changePasscodeText.setTypeface(mediumTypeface);
		resetPasswordText.setTypeface(mediumTypeface);
		cellularDownloadText.setTypeface(mediumTypeface);
		cellularVideoText.setTypeface(mediumTypeface);
		cellularAudioText.setTypeface(mediumTypeface);
		clearCacheText.setTypeface(mediumTypeface);
		notificationText.setTypeface(mediumTypeface);

		autoStartText.setTypeface(mediumTypeface);
		pushServiceText.setTypeface(mediumTypeface);
		darkModeText.setTypeface(mediumTypeface);

		darkModeSection.setVisibility(View.VISIBLE);

		cellularDownloadEnabled = false;
		emailNotificationEnabled = false;
		
		// The back row only finishes this activity and bypasses onClick.
		backSection.setBackgroundResource(R.drawable.button_pressed);
		backSection.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		resetPasswordSection.setOnClickListener(this);
		autoStartSection.setOnClickListener(this);

		clearCacheSection.setOnClickListener(this);
		privacySection.setOnClickListener(this);
		changePasscodeSection.setOnClickListener(this);
		customHomeSection.setOnClickListener(this);

		// The auto-start entry is shown only on these brands
		String deviceBrand = Build.BRAND.toLowerCase();
		// Build.BRAND is lowercased first, so a brand reported in mixed case still matches one of
		// the seven lowercase names; any other brand hides both the row and its separator.
		if(deviceBrand.equals("asus") || deviceBrand.equals("xiaomi") || deviceBrand.equals("letv") || deviceBrand.equals("honor") || deviceBrand.equals("oppo") || deviceBrand.equals("vivo") || deviceBrand.equals("nokia")){
			autoStartSection.setVisibility(View.VISIBLE);
			autoStartMenuSeparator.setVisibility(View.VISIBLE);
		}else{
			autoStartSection.setVisibility(View.GONE);
			autoStartMenuSeparator.setVisibility(View.GONE);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		 boolean isThirdPartyLogin = prefs.getBoolean("third_party_login_key", false);
		 
		 // Accounts flagged as third-party logins in the default preferences lose the reset
		 // password row and its separator; otherwise the layout's own visibility stays.
		 if (isThirdPartyLogin){
			 
			 resetPasswordSection.setVisibility(View.GONE);
			 resetMenuSeparator.setVisibility(View.GONE);
		 }
		 
		// The listener reads the toggle through the static getter rather than isChecked, which
		// gives the same state; it fires on user taps and also when onResume calls setChecked with
		// a value different from the current one.
		emailToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (getEmailToggle(SettingsActivity_New.this).isChecked()) {
					Utils.setEmailNotificationEnabled(getApplicationContext(), emailNotificationPrefs, true);
				} else {
					Utils.setEmailNotificationEnabled(getApplicationContext(), emailNotificationPrefs, false);
				}
			}
		});
		audioVideoToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (getAudioVideoToggle(SettingsActivity_New.this).isChecked()) {
					Utils.setDownloadOnCellularEnabled(getApplicationContext(), cellularDownloadPrefs, true);
				} else {
					Utils.setDownloadOnCellularEnabled(getApplicationContext(), cellularDownloadPrefs, false);
				}
			}
		});
		notificationSoundToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (getNotificationSoundToggle(SettingsActivity_New.this).isChecked()) {
					Utils.setNotificationSoundEnabled(notificationSettingPrefs, true);
				} else {
					Utils.setNotificationSoundEnabled(notificationSettingPrefs, false);
				}
			}
		});

		
		// Besides storing the flag, turning this on starts the push service and turning it off
		// stops it, so a resume that flips the toggle from its layout default also starts or stops
		// the service.
		pushServiceToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (getPushServiceToggle(SettingsActivity_New.this).isChecked()) {
					Utils.setAutoPushServiceEnabled(autoPushServicePrefs, true);
					Utils.startPushService(SettingsActivity_New.this);
				} else {
					Utils.setAutoPushServiceEnabled(autoPushServicePrefs, false);
					Utils.stopPushService();
				}
			}
		});
		
		
		// Stores the flag and then applies night mode; applyNightMode recreates the activity only
		// when the mode actually changes, which keeps the recreate-resume-setChecked cycle from
		// looping.
		darkModeToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (getDarkModeToggle(SettingsActivity_New.this).isChecked()) {
					Utils.setDarkModeEnabled(darkModePrefs, true);
					toggleNightMode(SettingsActivity_New.this, true);
				} else {
					Utils.setDarkModeEnabled(darkModePrefs, false);
					toggleNightMode(SettingsActivity_New.this, false);
				}
			}
		});
	}

	/**
	 * Sets the shared Utils.isDeviceOnlyFlag to true before opening the passcode screen in change
	 * mode; onCreate of this screen sets it back to false.
	 */
	public final void openChangePasscode() {
		Intent i = new Intent(SettingsActivity_New.this, MPinActivityNew.class);
		i.putExtra("change_passcode_key", true);
		Utils.isDeviceOnlyFlag = true;
		startActivity(i);
	}

	/**
	 * Opens the web view screen with a URL, the terms and conditions title, screen type 1 and the
	 * tnc flag, then plays the bottom-to-top entry animation.
	 */
	public final void openPrivacyPolicy() {

		Intent i = new Intent(SettingsActivity_New.this, ActionButtonWebview.class);

		boolean useBcPrivacy = !TextUtils.isEmpty("DRONA5_Team3476");

		i.putExtra("url", useBcPrivacy ? "https://build.vendor.example/privacy?chan_name=DRONA5_Team3476" : "https://build.vendor.example/privacy");
		i.putExtra("title", getResources().getString(R.string.terms_and_conditions));
		i.putExtra("actionbuttonscreentype", 1);
		i.putExtra("tnc", true);
		startActivity(i);
		overridePendingTransition(R.anim.page_navbottomtotop, R.anim.fade_in);
	}


	/**
	 * The layout must be set before initViews looks up views; the device-only flag is cleared on
	 * each creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity_new);
		AppSession.getInstance().getMetaVO().getApplicationVO();
		ActivityHelper.setupActivity(SettingsActivity_New.this);
		Utils.isDeviceOnlyFlag = false;
		// Phones are locked to portrait; layouts where the isTablet resource is true keep free
		// rotation.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		this.initViews();

	}

	/**
	 * Unregisters the receiver that onResume registered, before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		
		Utils.unregisterLocalReceiver(this, finishReceiver);
		super.onDestroy();
	}

	/**
	 * Reports screen time and marks the app as background; onResume sets the flag back to true.
	 */
	@Override
	public void onPause() {
		Utils.reportTimeSpentOnScreenSleep(this);
		AppSession.getInstance().setAppInForeground(false);
		super.onPause();

	}

	/**
	 * With passcode support enabled and a non-empty stored passcode for this device id, the row
	 * and separator are shown; with support disabled both are hidden; with support enabled but no
	 * stored passcode, visibility is left as it was.
	 */
	public void updatePasscodeVisibility ()
	{
		if (AppSession.getInstance().getMetaVO().getApplicationVO().isMpinEnabled())
		{
			AppDatabase db = AppDatabase.getInstance();

			String passcode = db.getMpin(AppSession.getInstance().getDeviceId(this));
			if (passcode != null && !StringUtils.isEmpty(passcode))
			{
				if (!StringUtils.isEmpty(AppDatabase.getInstance().getMpin(AppSession.getInstance().getDeviceId(this))))
				{
					changePasscodeSection.setVisibility(View.VISIBLE);
				}
				passcodeMenuSeparator.setVisibility(View.VISIBLE);
			}
		} else {
			changePasscodeSection.setVisibility(View.GONE);
			passcodeMenuSeparator.setVisibility(View.GONE);
		}
	}

	/**
	 * Dispatches on the clicked view id; ids not listed, including the back row, fall to default
	 * and do nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_auto_start:
			AutoStartHelper.getInstance().requestAutoStart(this);
			break;
		case R.id.reset_password:
			Intent resetPasswordIntent = new Intent(SettingsActivity_New.this, ResetPasswordActivity.class);
			startActivity(resetPasswordIntent);
			overridePendingTransition(R.anim.page_navbottomtotop, R.anim.fade_in);
			break;

		case R.id.clear_cache_section:
			// Clearing the cache happens in place, with no navigation and no confirmation.
			Utils.clearCache(this);

			break;
		case R.id.custom_home_screen_section:
			Intent intent = new Intent(SettingsActivity_New.this, CustomHomeScreenActivity.class);
			Utils.startActivityAndMaybeFinish(this, intent, false);

			break;
		case R.id.privacy_section:
			openPrivacyPolicy();
			break;

		case R.id.change_passcode_section:
			openChangePasscode();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Static entry point used by the dark mode listener; it only forwards to the instance method.
	 */
	public static void toggleNightMode(SettingsActivity_New settingsActivity_New,
			  boolean enable) {
			  settingsActivity_New.applyNightMode(enable);
			 }
	
	/**
	 * Compares against the process-wide default night mode; for example, enabling while the
	 * default is already MODE_NIGHT_YES does nothing, and disabling from any mode other than
	 * MODE_NIGHT_YES also does nothing.
	 */
	private void applyNightMode(boolean enable) {
		 final int nightMode = AppCompatDelegate.getDefaultNightMode();

		 if (enable) {
			  if (nightMode != AppCompatDelegate.MODE_NIGHT_YES) {
			   AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

			   // recreate rebuilds this activity so the new theme applies, which runs onResume
			   // again and reloads every toggle from preferences.
			   recreate();
			  }
		 } else {
			  if (nightMode == AppCompatDelegate.MODE_NIGHT_YES) {
			   AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

			   recreate();
			  }
		 }
		}

	/**
	 * Inner non-static class so onReceive can call the enclosing activity's finish.
	 */
	public class FinishAllReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any exception, including one from a broadcast with a null action, is swallowed and
			// leaves the screen open.
			try {
				if (intent.getAction().equals("finish_all_activities_close_app")) {
					finish();
				}
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Registers on every resume with a filter for the close-app action at priority 1; any failure
	 * during registration is ignored.
	 */
	private void registerFinishReceiver() {

		try {
			IntentFilter finishallintent = new IntentFilter();
			finishallintent.setPriority(1);
			finishallintent.addAction("finish_all_activities_close_app");
			Utils.registerLocalReceiver(this, finishallintent, finishReceiver);

		} catch (Exception e) {
		}
	}

	/**
	 * Preferences are opened here rather than in onCreate, so each resume rereads the current
	 * stored values.
	 */
	@Override
	public void onResume() {
		AppSession.getInstance().setAppInForeground(true);
		updatePasscodeVisibility();
		Utils.refreshAppState();
		// Registration comes before the toggles are set, so a close-app broadcast can already
		// finish the screen while settings load.
		registerFinishReceiver();

		pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE);
		Utils.onAppResumed(this, pauseResumePrefs);
		cellularDownloadPrefs = getSharedPreferences("download_on_cellular_info_pref", MODE_PRIVATE);
		// The chained assignment stores the value in both the field and the local before the
		// toggle is set; setChecked fires the listener only when this differs from the toggle's
		// current state, and then writes the same value back.
		boolean isDownloadOnCellularenabled = cellularDownloadEnabled = Utils.isDownloadOnCellularEnabled(this, cellularDownloadPrefs);
		audioVideoToggle.setChecked(isDownloadOnCellularenabled);
		emailNotificationPrefs = getSharedPreferences("email_notification_info_pref", MODE_PRIVATE);
		boolean isEmailEnabled = emailNotificationEnabled = Utils.isEmailNotificationEnabled(this, emailNotificationPrefs);
		emailToggle.setChecked(isEmailEnabled);
		notificationSettingPrefs = getSharedPreferences("notification_setting_info_pref", MODE_PRIVATE);
		boolean isNotificationSoundEnabled = notificationSettingEnabled = Utils.isNotificationSoundEnabled(notificationSettingPrefs);
		notificationSoundToggle.setChecked(isNotificationSoundEnabled);

		autoPushServicePrefs = getSharedPreferences("enable_auto_push_service_check_pref", MODE_PRIVATE);
		boolean isPushServiceEnabled = autoPushServiceEnabled = Utils.isAutoPushServiceEnabled(autoPushServicePrefs);
		pushServiceToggle.setChecked(isPushServiceEnabled);

		darkModePrefs = getSharedPreferences("enable_dark_mode_pref", MODE_PRIVATE);
		// If stored dark mode differs from the toggle, setChecked runs the dark mode listener,
		// which may recreate the activity while it is still resuming.
		boolean isDarkModeEnabled = darkModeEnabled = Utils.isDarkModeEnabled(darkModePrefs);
		darkModeToggle.setChecked(isDarkModeEnabled);

		// The base class onResume is called last, after every setting has been loaded.
		super.onResume();
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	/**
	 * These static getters return the toggle fields as they are; each listener calls one of them
	 * to read its own toggle's checked state.
	 */
	public static ToggleButton getEmailToggle(SettingsActivity_New settingsActivity_New) {
		return settingsActivity_New.emailToggle;
	}

	public static ToggleButton getAudioVideoToggle(SettingsActivity_New settingsActivity_New) {
		return settingsActivity_New.audioVideoToggle;
	}

	public static ToggleButton getNotificationSoundToggle(SettingsActivity_New settingsActivity_New) {
		return settingsActivity_New.notificationSoundToggle;
	}

	public static ToggleButton getPushServiceToggle(SettingsActivity_New settingsActivity_New) {
		return settingsActivity_New.pushServiceToggle;
	}
	
	
	public static ToggleButton getDarkModeToggle(SettingsActivity_New settingsActivity_New) {
		return settingsActivity_New.darkModeToggle;
	}

	@Override
	public void onStop() {

		super.onStop();
	}
}
