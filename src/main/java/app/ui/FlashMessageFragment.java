/*
 * Shows the session's current flash message as a dialog. onAttach keeps the context that
 * onCreateView later needs for fonts, the image loader and preferences. onCreateView reads the
 * message from AppSession, binds the views, chooses a one- or two-button layout and requests the
 * header image. Close and OK only dismiss the dialog. Open records the message as the current
 * item, saves the click and opens the content before dismissing. The loaded bitmap comes back
 * through onBitmapLoaded.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import app.image.ImageLoader;
import app.notification.AppSession;

public class FlashMessageFragment extends DialogFragment implements OnClickListener, app.image.ImageLoader.ImageLoadCallback {

	public Context context;
	public String cid, type, title, textSubtype, appIcon;
	public DataVO flashData = new DataVO();
	public TextView description, topPanelText;
	public Typeface lightTypeface, regularTypeface;
	public View rootView;
	public Button openButton, closeButton, okButton;
	public LinearLayout twoButtonLayout;
	public RelativeLayout okButtonLayout;
	public ImageThumbLayout topImage;
	/**
	 * clickIndex, canOpen and showClose are passed unchanged to Utils when Open is tapped. Nothing
	 * in this class changes them from 0, true and false.
	 */
	public int clickIndex=0;
	public boolean canOpen = true;
	public boolean showClose=false;

	public static FlashMessageFragment newInstance() {
		FlashMessageFragment fragment = new FlashMessageFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Style 0 with theme 0 selects DialogFragment's normal style with the default dialog
		// theme.
		this.setStyle(0, 0);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The context is captured here, so onCreateView depends on attach having happened first.
		context = activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try{
		// A window feature must be requested before the dialog's content is set, which is why this
		// call comes first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		rootView = inflater.inflate(R.layout.flash_message_layout, container,
				false);

		ImageLoader imageLoader = new ImageLoader(context);

		// Values are copied from the session's flash data when the view is created. A later change
		// to that data does not reach this dialog.
		flashData = AppSession.getInstance().getFlashData();
		cid = flashData.getCid();
		type = flashData.getType();
		title = flashData.getTitle();
		textSubtype = flashData.getTextSubtype();
		appIcon = flashData.getAppIcon();


		Utils.logMessage("e", "Flash Fragment", title);

		openButton = (Button) rootView.findViewById(R.id.openButton);
		closeButton = (Button) rootView.findViewById(R.id.closeButton);
		okButton = (Button) rootView.findViewById(R.id.ok_button);

		twoButtonLayout = (LinearLayout) rootView
				.findViewById(R.id.twoButtonLayout);
		okButtonLayout = (RelativeLayout) rootView
				.findViewById(R.id.ok_button_layout);

		description = (TextView) rootView.findViewById(R.id.description);
		topPanelText = (TextView) rootView
				.findViewById(R.id.topPanelTextview);
		topImage = (ImageThumbLayout) rootView
				.findViewById(R.id.topImage);
		topImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		topImage.setAdjustViewBounds(true);

		lightTypeface = Typeface.createFromAsset(context.getAssets(),
				"Montserrat_Light.ttf");
		Typeface.createFromAsset(context.getAssets(),
				"Montserrat_ExtraLight.ttf");
		regularTypeface = Typeface.createFromAsset(context.getAssets(),
				"Montserrat_Regular.ttf");

		topPanelText.setTypeface(regularTypeface);
		description.setTypeface(lightTypeface);
		openButton.setTypeface(regularTypeface);
		closeButton.setTypeface(regularTypeface);
		okButton.setTypeface(regularTypeface);

		description.setText(title);

		// Plain text messages hide the Open/Close pair and show a single OK button, unless their
		// subtype is app_noti. Both checks ignore case. Every other type keeps the layout's
		// default buttons.
		if (type.equalsIgnoreCase("text") && !textSubtype.equalsIgnoreCase("app_noti")) {
			twoButtonLayout.setVisibility(View.GONE);
			okButtonLayout.setVisibility(View.VISIBLE);
		}

		// The image is keyed by cid under the /ListImages folder, with the bell drawable given as
		// the fallback.
		imageLoader.displayImage(topImage, "lstimg_" + cid,
				appIcon, 0, 0, 0, 756, false, R.drawable.bell, false, false,
				"/ListImages");


		openButton.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		okButton.setOnClickListener(this);

		openButton.setBackgroundResource(R.drawable.button_pressed);
		closeButton.setBackgroundResource(R.drawable.button_pressed);
		okButton.setBackgroundResource(R.drawable.button_pressed);

		}
		catch(Exception ex){
			// Any failure is logged and the view built so far is returned. If inflation itself
			// failed, rootView may be null.
			Utils.logException(ex,"onCreateView","FlashMessageFragment");
		}
	
		return rootView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.closeButton:
		case R.id.ok_button:

			// Close and OK share this branch, and it only dismisses.
			getDialog().dismiss();
			break;
		case R.id.openButton:

			// The message and its cid become the session's current item, and the click is saved to
			// the cidInfoPref preferences. Both happen before the content is opened, and the
			// dialog is dismissed last.
			AppSession.getInstance().setCurrentData(flashData);
			AppSession.getInstance().setCurrentCid(cid);
			SharedPreferences cidPref = context.getSharedPreferences(
					"cidInfoPref", 0);
			Utils.saveCidInfo(context, cidPref, cid, "", clickIndex, null);
			Utils.openContentOnClick(null, flashData, clickIndex, context, canOpen, showClose);
			getDialog().dismiss();
			break;

		}

	}

	@Override
	public void onLoadStarted() {

	}

	@Override
	public void onLoadFinished() {

	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, int requestId, int taskId,
			int targetViewId, boolean shouldCache, String cacheFileName) {
		try {
			// A null bitmap leaves the view unchanged.
			if (bitmap != null)
				topImage.setImageBitmap(bitmap);
		} catch (Exception e) {
			Utils.logException(e,"","");
		}

	}

}
