/*
 * Builds and drives a settings screen whose toggles, spinner and proxy fields write each change
 * straight into AppDatabase's settings_table under the device id. createView inflates the layout
 * and calls setupProxySection, which finds the views, registers listeners, loads stored values
 * and, unless told to hide it, sets up the general section too. Button taps come back through
 * onClick, which can reset the settings, start a proxy check, mail device details and logs, or
 * close the screen. A proxy check saves the typed address and port into the stored proxy data and
 * then runs ProxyUpdateTask, whose result decides whether the proxy toggle stays on. Wifi and
 * roaming changes are also reported to Observable observers.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.net.ApiClient;
import app.ui.dialog.CustomDialog;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.SettingsActivity;
import com.cysaro.dronalite.vo.SeamlessDataVO;
import com.cysaro.ijp.R;

import java.io.File;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Acts as the click listener for the back, reset, proxy-check, send-logs and channel views, and as
 * an Observable so other objects hear about wifi or roaming changes.
 */
public class SettingsController extends Observable implements OnClickListener{

	/** Settings screen that hosts these views **/
	public SettingsActivity activity;

	/** Device ID required for databse operations **/
	public String deviceId;

	public RelativeLayout proxyLayout, portLayout, authLayout ;
	public View rootView;
	public EditText proxyAddressField,portField;
	public Button sendLogsButton,resetButton,checkProxyButton, channelButton;
	public ImageView backImage;
	public Typeface typeface;
	public ToggleButton securityToggle,proxyToggle,wifiToggle,roamingToggle, popupToggle, soundToggle, vibrateToggle, batteryToggle;
	/**
	 * Only one check runs at a time; testProxy replaces this task before each new run.
	 */
	public ProxyUpdateTask proxyTask;
	/**
	 * Set after a successful proxy check or when the proxy is stored as on; when false, leaving
	 * the screen unchecks the proxy toggle.
	 */
	public boolean proxyUpdated;
	public Spinner intervalSpinner;
	public LinearLayout generalLayout;

	public SettingsController(SettingsActivity act){
		activity = act;
	}

	/**
	 * Shows a confirmation dialog; "about" opens the given url, anything else resets the settings to their defaults
	 */
	public final void showConfirmDialog(String msg, String title, final String url, String type) {
		// Both branches use the same dialog and the screen's full size; only the button labels and
		// what the primary button does differ.
		final CustomDialog objCustomInfoDialog = new CustomDialog(activity, android.R.style.Theme_Dialog);
		// Any type other than "about" gives the reset dialog, so the reset button passes a null
		// url, which is only read on the "about" path.
		if (type.equalsIgnoreCase("about")) {
			int height = activity.getWindowManager().getDefaultDisplay().getHeight();
			int width = activity.getWindowManager().getDefaultDisplay().getWidth();
			objCustomInfoDialog.showDialog(activity.getResources().getString(R.string.website), activity.getResources().getString(R.string.no_thanks), msg, title, false, width, height);
			objCustomInfoDialog.getPrimaryButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(i);
					objCustomInfoDialog.dismiss();
				}
			});

			objCustomInfoDialog.getSecondaryButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					objCustomInfoDialog.dismiss();
				}
			});
		} else {
			int height = activity.getWindowManager().getDefaultDisplay().getHeight();
			int width = activity.getWindowManager().getDefaultDisplay().getWidth();
			objCustomInfoDialog.showDialog(activity.getResources().getString(R.string.yes), activity.getResources().getString(R.string.no_thanks), msg, title, false, width, height);
			objCustomInfoDialog.getPrimaryButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unchecking the toggles below fires their listeners, which write false back
					// to the database and hide the proxy fields, after resetSettings has already
					// run.
					objCustomInfoDialog.dismiss();
					AppDatabase.getInstance().resetSettings();
					proxyAddressField.setText("");
					portField.setText("");
					securityToggle.setChecked(false);
					proxyToggle.setChecked(false);
					wifiToggle.setChecked(false);
					// popupToggle is null when the general section was hidden, and then none of
					// the general views exist either; this one check guards all five calls.
					if (popupToggle != null) {
						popupToggle.setChecked(true);
						soundToggle.setChecked(true);
						vibrateToggle.setChecked(true);
						// Uses the same interval position 3 that createView passes as "3" when it
						// inserts the default row.
						intervalSpinner.setSelection(3);
						batteryToggle.setChecked(true);
					}
					NotificationHelper.handleNotification(activity, activity.getResources()
							.getString(R.string.systemmessage), activity.getResources().getString(
							R.string.default_settings_reset),
							11, 0, true,"");
				}
			});
			objCustomInfoDialog.getSecondaryButton().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					objCustomInfoDialog.dismiss();
				}
			});
		}
	
	}

	@Override
	public void onClick(View v) {
		// Views are told apart by id, so each view registered with this listener needs a case here
		// or it falls through to default and does nothing.
		switch (v.getId()) {
			case R.id.back:
				// Result 5 tells the caller the activity flagged that content must be refreshed,
				// and 11 that it need not; either way the proxy toggle is checked first.
				if (activity.needsRefresh) {
					finishWithResult(5);
				} else {
					finishWithResult(11);
				}
			break;
			
			case R.id.resetFactory:
				showConfirmDialog(activity.getResources().getString(R.string.reset_factory_confirmation), activity.getResources().getString(R.string.systemmessage), null ,activity.getResources().getString(R.string.reset));
			break;

			case R.id.checkproxy:
				testProxy(false);
			break;
			
			case R.id.sendlogs:
				// Collect the device information for the log mail
				String infoStr = "App Name: "+activity.getResources().getString(R.string.app_name)+"\n"+
						"App Version: v"+activity.getResources().getString(R.string.version_name)+"\n"+
						"Android Version: "+android.os.Build.VERSION.SDK_INT+"\n"+
						"OS Name: "+Utils.getOsName()+"\n"+
						"OS Version: "+Utils.getOsVersion()+"\n"+
						"Device Model: "+Utils.getDeviceModel()+"\n"+
						"Available Memory: "+(String.valueOf(Utils.toMegabytes(Utils.getAvailableMemory())))+"\n"+
						"Battery Status: "+Utils.getBatteryLevel(activity)+"%"+"\n"+
						"Is Proxy On:"+AppDatabase.getInstance().isProxyOn(deviceId)+"\n"+
						"Is Security On:"+AppDatabase.getInstance().isSecurityOn(deviceId)+"\n"+
						"Is Wifi On:"+AppDatabase.getInstance().isWifiOn(deviceId)+"\n"+
						"Is Roaming On:"+AppDatabase.getInstance().isRoamingOn(deviceId)+"\n"+
						"Is DataBaseVersion:30";

				// Mail goes to a fixed support address with the device summary as body and the log
				// file, if one is found, as an attachment.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
						"support@company.example"
				});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Send Logs");
				emailIntent.putExtra(Intent.EXTRA_TEXT, infoStr);
				Uri uri = null;
				// The export folder is tried first and the app's own files folder second; if
				// neither has dhq/logs.txt the mail is sent without a file.
				File file = new File(AppConfig.exportLogsDirectory + "/dhq", "logs.txt");
				if (file.exists()) {
					uri = FileProvider.getUriForFile(activity, "com.cysaro.ijp.fileprovider", new File(AppConfig.exportLogsDirectory+"/dhq", "logs.txt"));
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				} else {
					File fileDir = new File(activity.getFilesDir()+"/dhq", "logs.txt");
					if (fileDir.exists()) {
						uri = FileProvider.getUriForFile(activity, "com.cysaro.ijp.fileprovider", new File(activity.getFilesDir() + "/dhq", "logs.txt"));
						emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					}
				}

				emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
				emailIntent.setType("message/rfc822");
				// The mail app reads the log through the app's FileProvider.
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				// Request code 100 is what the activity receives back when the chooser returns.
				activity.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 100);
			break;

			default:
			break;
		}
	}

	/**
	 * Call this before getRootView or any other method, since they all rely on the views and
	 * device id set here.
	 */
	public void createView(int layout, boolean setGeneralVisibility) {
        	// The typeface must exist before setupProxySection runs, because that method applies
        	// it to every label and button it finds.
        	typeface = Typeface.createFromAsset(activity.getAssets(), "Montserrat_Regular.ttf");
		LayoutInflater inflate = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (RelativeLayout)inflate.inflate(layout, null);
		// deviceId is needed before setupProxySection, whose listeners and initial reads all key
		// on it.
		deviceId = AppSession.getInstance().getDeviceId(activity);
		setupProxySection(setGeneralVisibility);
		new ApiClient(activity);
		// Writes a default settings row after the views have loaded their state from the database;
		// whether an existing row is kept is up to insertSettings.
		AppDatabase.getInstance().insertSettings(deviceId, "false", "false", "false", "true", "true", "true", "3", "true", "true");
	}

	/**
	 * Performs proxy validation
	 */
	public final void testProxy(boolean silentProxySending) {
		// Address is checked before port, so with both empty the user only sees the empty-address
		// message.
		if (proxyAddressField.getText().toString().equals("") || portField.getText().toString().equals("")) {
			if (proxyAddressField.getText().toString().equals("")) {
				NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage),
						activity.getResources().getString(R.string.proxy_cannot_b_empty), 11, 0, true,"");
			} else if(portField.getText().toString().equals("")) {
				NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage),
						activity.getResources().getString(R.string.port_cannot_b_empty), 11, 0, true,"");
			}
		}else {
			// Recreates the default row if it is missing, so the task's column updates have a row
			// to write to.
			if (!AppDatabase.getInstance().existsInTable(deviceId,"settings_table","device_id")) {
				AppDatabase.getInstance().insertSettings(deviceId, "false", "false", "false", "true", "true", "true", "3", "true", "true");
			}
			if (proxyTask == null) {
				proxyTask = new ProxyUpdateTask(activity, silentProxySending);
			}
			// A second tap while a check is still running does nothing.
			if (!proxyTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
				SeamlessDataVO proxy = AppDatabase.getInstance().getSeamlessData(AppSession.getInstance().getSeamlessDataKey());
				// With no stored proxy data under the session key, nothing is saved and no check
				// is started, and the user gets no message.
				if (proxy != null) {
					String portProxy = portField.getText().toString();
					proxy.setPortNO(portProxy);
					String proxyAddrs = proxyAddressField.getText().toString();
					proxy.setProxyAddress(proxyAddrs);
					// The address and port are stored before the task starts so the request it
					// sends can use the values just typed.
					AppDatabase.getInstance().updateSeamlessData(AppSession.getInstance().getSeamlessDataKey(), proxy);
					proxyTask = new ProxyUpdateTask(activity, silentProxySending);
					proxyTask.execute(deviceId);
				}
			}
		}
	}

	/**
	 * If the user did not enter a valid information in proxy we uncheck the toggle button
	 */
	public void uncheckProxyIfFailed() {
		// proxyUpdated is set by a successful check or by a proxy stored as on, and nothing here
		// sets it back to false.
		// After one success, leaving the screen keeps the toggle as it is.
		if (!proxyUpdated) {
			proxyToggle.setChecked(false);
		}
	}

	/**
	 * Finishes the settings screen with the given result code
	 * @param resultIntnet
	 */
	public void finishWithResult (int resultIntnet) {
		// Runs before the result is set so a proxy left unconfirmed is switched off, and its
		// listener stores false, before the screen closes.
		uncheckProxyIfFailed();
		activity.setResult(resultIntnet);
		activity.finish();
	}

	public View getRootView()  {
		return rootView;
	}

	/**
	 * Only called from setupProxySection when the general section is shown, after typeface and
	 * deviceId are set.
	 */
	public final void setupGeneralSection() {
		generalLayout.setVisibility(View.VISIBLE);
		sendLogsButton = (Button)rootView.findViewById(R.id.sendlogs);
		soundToggle = (ToggleButton)rootView.findViewById(R.id.togglesound);
		popupToggle = (ToggleButton)rootView.findViewById(R.id.togglepopup);
		vibrateToggle = (ToggleButton)rootView.findViewById(R.id.togglevibrate);
		TextView general = (TextView)rootView.findViewById(R.id.general);
		TextView popup = (TextView)rootView.findViewById(R.id.popupon);
		TextView sound = (TextView)rootView.findViewById(R.id.sound);
		TextView vibrate = (TextView)rootView.findViewById(R.id.vibrate);
		TextView interval = (TextView)rootView.findViewById(R.id.interval);
		TextView battery = (TextView)rootView.findViewById(R.id.batterystats);
		intervalSpinner = (Spinner)rootView.findViewById(R.id.spinner);
		batteryToggle = (ToggleButton)rootView.findViewById(R.id.spinnerBattery);

		sendLogsButton.setTypeface(typeface);
		general.setTypeface(typeface);
		popup.setTypeface(typeface);
		sound.setTypeface(typeface);
		vibrate.setTypeface(typeface);
		interval.setTypeface(typeface);
		battery.setTypeface(typeface);

		// Set Channel UI only if supported
		if (AppSession.getInstance().getMetaVO().getApplicationVO().isSwitchChannelVisible()) {
			channelButton = (Button)rootView.findViewById(R.id.channel);
			TextView channel = (TextView)rootView.findViewById(R.id.channnel);
			channel.setVisibility(View.VISIBLE);
			RelativeLayout channelLayout = (RelativeLayout)rootView.findViewById(R.id.channelLayout);
			channelLayout.setVisibility(View.VISIBLE);
			channelButton.setTypeface(typeface);
			channel.setTypeface(typeface);
			// This class's onClick has no case for the channel id, so a tap on this button falls
			// through to default there.
			channelButton.setOnClickListener(SettingsController.this);
			updateChannelText();
		}

		/** Add the on click listeners **/
		sendLogsButton.setOnClickListener(SettingsController.this);
		soundToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppDatabase.getInstance().updateColumn(deviceId, "" + isChecked, "settings_table","sound_settings", "device_id");
			}
		});
		batteryToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppDatabase.getInstance().updateColumn(deviceId, "" + isChecked, "settings_table", "battery_percent_settings", "device_id");
			}
		});

		popupToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppDatabase.getInstance().updateColumn(deviceId, "" + isChecked, "settings_table","popup_settings", "device_id");
			}
		});
		vibrateToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppDatabase.getInstance().updateColumn(deviceId, "" + isChecked, "settings_table","vibrate_settings", "device_id");
			}
		});
		intervalSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Compares with the stored position so selecting the same entry again, as the
				// initial setSelection below does, makes no write.
				int position1 = AppDatabase.getInstance().getIntValue("getcontent_time_settings", "settings_table", deviceId);
				if (position1 != position) {
					AppDatabase.getInstance().updateColumn(deviceId, "" + position, "settings_table","getcontent_time_settings", "device_id");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// The listeners are already set, so each setChecked here writes the loaded value back; a
		// toggle is only ever turned on here and keeps its layout state when the stored value is
		// false.
		if (AppDatabase.getInstance().getBooleanSetting(deviceId, "settings_table", "popup_settings",true)) {
			popupToggle.setChecked(true);
		}
		if (AppDatabase.getInstance().getBooleanSetting(deviceId, "settings_table", "sound_settings",true)) {
			soundToggle.setChecked(true);
		}
		if (AppDatabase.getInstance().getBooleanSetting(deviceId, "settings_table", "vibrate_settings",true)) {
			vibrateToggle.setChecked(true);
		}
		if (AppDatabase.getInstance().getBooleanSetting(deviceId, "settings_table", "battery_percent_settings", true)) {
			batteryToggle.setChecked(true);
		}
		int getContentInterval = AppDatabase.getInstance().getIntValue("getcontent_time_settings", "settings_table", deviceId);
		// The stored value is used directly as a spinner position, so it must lie within the
		// spinner's entries.
		intervalSpinner.setSelection(getContentInterval);
	}

	/**
	 * Passing true hides the general section and leaves its views null; false builds it through
	 * setupGeneralSection.
	 */
	public final void setupProxySection(boolean setGeneralVisibility) {
		generalLayout = (LinearLayout)rootView.findViewById(R.id.generalLayout);
		// Security
		TextView security = (TextView)rootView.findViewById(R.id.securitysettings);
		TextView proxy = (TextView)rootView.findViewById(R.id.proxy);
		TextView wifi = (TextView)rootView.findViewById(R.id.wifi);
		TextView roaming = (TextView)rootView.findViewById(R.id.roaming);
		proxyToggle = (ToggleButton)rootView.findViewById(R.id.toggleproxy);
		securityToggle = (ToggleButton)rootView.findViewById(R.id.toggleSecurity);
		wifiToggle = (ToggleButton)rootView.findViewById(R.id.togglewifi);
		roamingToggle = (ToggleButton)rootView.findViewById(R.id.toggleroaming);
		proxyLayout = (RelativeLayout)rootView.findViewById(R.id.layout3);
		portLayout = (RelativeLayout)rootView.findViewById(R.id.layout4);
		authLayout = (RelativeLayout)rootView.findViewById(R.id.layout5);
		backImage = (ImageView)rootView.findViewById(R.id.back);
		checkProxyButton = (Button)rootView.findViewById(R.id.checkproxy);
		resetButton = (Button)rootView.findViewById(R.id.resetFactory);
		proxyAddressField = (EditText)rootView.findViewById(R.id.proxydata);
		portField = (EditText)rootView.findViewById(R.id.portno);
		RelativeLayout topBar = (RelativeLayout)rootView.findViewById(R.id.topBar);
		TextView categoryname = (TextView)rootView.findViewById(R.id.categoryname);
		TextView network = (TextView)rootView.findViewById(R.id.network);
		backImage.setScaleType(ImageView.ScaleType.FIT_START);
		activity.getWindowManager().getDefaultDisplay().getWidth();
		Utils.setLayoutHeightFraction(topBar, activity);
		security.setTypeface(typeface);
		proxy.setTypeface(typeface);
		wifi.setTypeface(typeface);
		roaming.setTypeface(typeface);
		resetButton.setTypeface(typeface);
		checkProxyButton.setTypeface(typeface);
		categoryname.setTypeface(typeface);
		network.setTypeface(typeface);
		/** Add the on click listeners **/
		backImage.setOnClickListener(SettingsController.this);
		checkProxyButton.setOnClickListener(SettingsController.this);
		resetButton.setOnClickListener(SettingsController.this);

		if (setGeneralVisibility) {
			generalLayout.setVisibility(View.GONE);
		} else {
			setupGeneralSection();
		}
		// Checking the proxy toggle stores the flag and shows the address, port and auth rows;
		// unchecking stores false and hides them.
		proxyToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppDatabase.getInstance().updateColumn(deviceId, "" + isChecked, "settings_table","proxy_settings", "device_id");
				if (isChecked) {
					proxyLayout.setVisibility(View.VISIBLE);
					portLayout.setVisibility(View.VISIBLE);
					authLayout.setVisibility(View.VISIBLE);
				} else {
					proxyLayout.setVisibility(View.GONE);
					portLayout.setVisibility(View.GONE);
					authLayout.setVisibility(View.GONE);
				}
			}
		});
		securityToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppDatabase.getInstance().updateColumn(deviceId, "" + isChecked, "settings_table","security_settings", "device_id");
			}
		});
		wifiToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// setChanged makes hasChanged true, so observers are told with true whenever a
				// toggle change leaves seamless data not allowed; notifyObservers then clears the
				// changed flag.
				AppDatabase.getInstance().updateColumn(deviceId, "" + isChecked, "settings_table","wifi_settings", "device_id");
				setChanged();
				if (hasChanged()) {
					if (!Utils.isSeamlessDataAllowed(activity)) {
						notifyObservers(true);
					}
				}
			}
		});
		roamingToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Same pattern as wifi: the value is stored first, then observers are told if
				// seamless data is now not allowed.
				AppDatabase.getInstance().updateColumn(deviceId, "" + isChecked, "settings_table","roaming_settings", "device_id");
				setChanged();
				if (hasChanged()) {
					if (!Utils.isSeamlessDataAllowed(activity)) {
						notifyObservers(true);
					}
				}
			}
		});

		// Listeners are already attached, so restoring a stored on value rewrites it and, for the
		// proxy, shows its input rows.
		if (AppDatabase.getInstance().isWifiOn(deviceId)) {
			wifiToggle.setChecked(true);
		}
		if (AppDatabase.getInstance().isSecurityOn(deviceId)) {
			securityToggle.setChecked(true);
		}
		if (AppDatabase.getInstance().isProxyOn(deviceId)) {
			proxyToggle.setChecked(true);
			// A proxy stored as on counts as confirmed, so leaving the screen without a new check
			// keeps the toggle on.
			proxyUpdated = true;
		}
		if (AppDatabase.getInstance().isRoamingOn(deviceId)) {
			roamingToggle.setChecked(true);
		}

		SeamlessDataVO pro = AppDatabase.getInstance().getSeamlessData(AppSession.getInstance().getSeamlessDataKey());
		if (pro != null) {
			String proxyAddress = pro.getProxyAddress();
			String port = pro.getPortNO();
			// Fields are only filled when the device id and the stored value are both non-empty,
			// so empty stored values leave the layout's text in place.
			if (!deviceId.equals("")
					&& !proxyAddress.equals("")) {
				proxyAddressField.setText(proxyAddress);
			}
			if (!deviceId.equals("") && !port.equals("")) {
				portField.setText(port);
			}
		}
	}

	/**
	 * Button text is "<channel label> : <channel name>" for this device; does nothing when the
	 * channel UI was not set up.
	 */
	public void updateChannelText() {
		if (channelButton != null) {
			channelButton.setText(activity.getResources().getString(R.string.channel) +" : "+ AppDatabase.getInstance().getChannelName(deviceId, activity));
		}
	}

	/**
	 * Sends the device id, channel name, app version and app name through Utils.getUserId and
	 * turns the result into a final proxy on or off state.
	 */
	public class ProxyUpdateTask extends AsyncTask<String, String, String> {
		/**
		 * This field hides the outer activity field; the task casts it to SettingsActivity in
		 * onPostExecute, so it must be given one.
		 */
		public Activity activity;
		/** Progress dialog shown while the proxy is checked **/
        public Dialog progressDialog; 
        /** Flag to hide proxy notifications **/
		public boolean silent;
    	
		public ProxyUpdateTask(Context cntxt, boolean proxySilent) {
			activity = (Activity)cntxt;
			new ApiClient(cntxt);
			silent = proxySilent;
		}

		@Override
		public void onPreExecute() {
			// The proxy flag is stored as on before the request, so the request runs with the
			// proxy enabled; a failed result later unchecks the toggle, whose listener stores
			// false.
			AppDatabase.getInstance().updateColumn(deviceId, "true", "settings_table","proxy_settings", "device_id");
			// A silent check shows no dialog, so progressDialog stays null and onPostExecute skips
			// the dismiss.
			if (!silent) {
				progressDialog = new Dialog(SettingsController.this.activity, android.R.style.Theme_Dialog);
				progressDialog.getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, 0xFF000000);
				progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// The dialog cannot be cancelled, so it stays up until onPostExecute closes it.
				progressDialog.setCancelable(false);
				ProgressBar bar = new ProgressBar(SettingsController.this.activity);
				progressDialog.setContentView(bar);
				progressDialog.show();
			}
		}

		@Override
		public void onProgressUpdate(String... values) {
		}

		@Override
		public String doInBackground(final String... params) {
			String response = null;
			String chname = AppDatabase.getInstance().getChannelName(deviceId, activity);
			// Any failure building or sending the request is logged and leaves response null,
			// which onPostExecute treats as a failure.
			try {
				JSONObject json = new JSONObject().put("did",deviceId
						).put("channame", chname)
						.put("appversion",activity.getResources().getString(R.string.version_name))
						.put("appname",activity.getResources().getString(R.string.app_name));
				response = Utils.getUserId(json.toString(), SettingsController.this.activity, true);
			}catch (Exception e) {
				Utils.logException(e, "", "");
			}

			return response;
		}

		@Override
		public void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			final String status = result;
			// Status strings are compared ignoring case; these three are known failures, each with
			// its own message.
			if (status != null && (status.equalsIgnoreCase("offline") || status.equalsIgnoreCase("timedout") ||
					status.equalsIgnoreCase("wrongsettings"))) {
				// Messages are skipped for a silent check or when the activity reports that its
				// settings changed, but the toggle is still unchecked.
				if (!((SettingsActivity)activity).getSettingsChanged() && !silent) {
					if (status.equalsIgnoreCase("offline")) {
						NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage),
								activity.getResources().getString(R.string.no_connectivity), 11, 0, false,"");
					} else if (status.equalsIgnoreCase("timedout")) {
						NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage),
								activity.getResources().getString(R.string.connection_timeout_exception), 11, 0, false,"");
					} else if (status.equalsIgnoreCase("wrongsettings")) {
						NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.server_connection_error),
								activity.getResources().getString(R.string.wrongproxysettings), 11, 0, false,"");
					}
				}
				// Unchecking fires the proxy listener, which stores false and hides the address,
				// port and auth rows.
				proxyToggle.setChecked(false);
			} else {
				// Any other non-null status except "activitydestroyed" counts as success, for
				// example a normal reply from the server.
				if (status != null && !status.equalsIgnoreCase("activitydestroyed")) {
					// Success keeps the toggle on and stops finishWithResult from unchecking it.
					proxyUpdated = true;
					AppDatabase.getInstance().updateColumn(deviceId, "true", "settings_table","proxy_settings", "device_id");
					if (!((SettingsActivity)activity).getSettingsChanged() && !silent) {
						NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage),
								activity.getResources().getString(R.string.proxy_update_successfull), 11, 0, false,"");

						// After a shown success the input rows are hidden while the toggle stays
						// checked; a silent success leaves them visible.
						proxyLayout.setVisibility(View.GONE);
						portLayout.setVisibility(View.GONE);
						authLayout.setVisibility(View.GONE);
					}
				} else {
					// A null result, from an exception or no reply, or "activitydestroyed" turns
					// the proxy off without any message.
					proxyToggle.setChecked(false);
				}
			}
		}
	}
}
