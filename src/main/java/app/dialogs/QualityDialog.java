/*
 * Shows a popup in the video player for choosing playback quality from the low, standard and high
 * URLs of a DataVO. The constructor points the content URL at the standard URL for video or the
 * audio URL for audio, and copies it into the static selectedUrl. setupView inflates the layout,
 * attaches a QualityAdapter only when a low URL exists, and sizes the bars from the screen height.
 * The adapter draws one radio button per option from buildQualities, and checking one updates
 * selectedIndex and selectedUrl. Closing re-enables audio on the player.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.VideoPlayerScreen;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import java.util.ArrayList;

public class QualityDialog implements View.OnClickListener {

	/**
	 * The Activity passed to the constructor is cast to this type, so the dialog can only be
	 * opened from the video player screen.
	 */
	public VideoPlayerScreen player;
	public Dialog dialog;
	public RelativeLayout rootView;
	public int screenHeight;
	public Typeface regularFont, lightFont;
	public Button typeButton;
	/**
	 * Static, so it is shared by all instances and keeps its value after the dialog closes. It
	 * changes only when a non-empty content URL is set or a row is checked.
	 */
	public static String selectedUrl;
	public DataVO data;
	public TextView messageView;
	public TextView titleView;

	public Button categoryButton;
	public RelativeLayout topBar;
	public RelativeLayout closeSection;
	public String message = "";
	public ListView qualityList;
	/**
	 * An index into the list built by buildQualities, not a fixed quality. Starting at 0 draws the
	 * first available row as checked.
	 */
	public int selectedIndex = 0;

	public QualityDialog(Activity context, Dialog popUp, String message,
			DataVO data) {
		this.player = (VideoPlayerScreen) context;
		this.dialog = popUp;
		this.message = message;
		lightFont = Typeface.createFromAsset(context.getAssets(),
				"Montserrat_Light.ttf");
		regularFont = Typeface.createFromAsset(context.getAssets(),
				"Montserrat_Regular.ttf");
		this.data = data;

		// Videos start at the standard quality, audio at its own URL
		if (this.data.getType().equalsIgnoreCase("v")) {
			data.setContentUrl(data.getMed_url());
		} else if (this.data.getType().equalsIgnoreCase("audio")) {
			data.setContentUrl(data.getAudioUrl());

		}

		// An empty content URL leaves the previous selectedUrl in place.
		if (this.data != null && !this.data.getContentUrl().equals("")) {
			selectedUrl = this.data.getContentUrl();
		}
	}

	public void setupView(int layoutId) {
		LayoutInflater layoutInflater = (LayoutInflater) player
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (RelativeLayout) layoutInflater.inflate(layoutId, null);
		qualityList = (ListView) rootView.findViewById(R.id.listView);

		// The list is shown only when a low URL exists, even if standard or high URLs are present.
		if (this.data != null && !this.data.getLow_url().equals("")) {
			qualityList.setAdapter(new QualityAdapter(player));
		} else {
			qualityList.setVisibility(View.GONE);
		}

		typeButton = (Button) rootView.findViewById(R.id.type);
		categoryButton = (Button) rootView.findViewById(R.id.category);
		messageView = (TextView) rootView.findViewById(R.id.message);
		titleView = (TextView) rootView.findViewById(R.id.title);

		// For video with the list shown the message is hidden; in every other case the passed
		// message is displayed.
		if (this.data.getType().equalsIgnoreCase("v")
				&& qualityList.getVisibility() == View.VISIBLE) {
			messageView.setText("");
			messageView.setVisibility(View.GONE);

		} else {
			messageView.setText(message);
		}

		screenHeight = player.getWindowManager().getDefaultDisplay()
				.getHeight();
		int screenwidth = player.getWindowManager().getDefaultDisplay()
				.getWidth();

		RelativeLayout commentsLayout = (RelativeLayout) rootView
				.findViewById(R.id.commentsLayout);
		topBar = (RelativeLayout) rootView.findViewById(R.id.topBar);
		closeSection = (RelativeLayout) rootView
				.findViewById(R.id.closeSection);

		// Each bar is 8 percent of the screen height, so on a 1920-pixel screen they are 153
		// pixels tall. The close area uses the same number as its width.
		topBar.getLayoutParams().height = (int) (screenHeight * 0.08);
		closeSection.getLayoutParams().width = (int) (screenHeight * 0.08);
		LinearLayout twoBtnLayout = (LinearLayout) rootView
				.findViewById(R.id.twobtnlayout);
		twoBtnLayout.getLayoutParams().height = (int) (screenHeight * 0.08);

		closeSection.setBackgroundResource(R.drawable.button_pressed);

		typeButton.setTypeface(lightFont);

		messageView.setTypeface(lightFont);

		titleView.setTypeface(regularFont);

		categoryButton.setTypeface(lightFont);

		closeSection.setOnClickListener(this);
	}

	public Button getCategoryButton() {
		return categoryButton;
	}

	public Button getTypeButton() {
		return typeButton;
	}

	/**
	 * Returns the inflated root view of the dialog content.
	 */
	public View getRootView() {
		return rootView;
	}

	/**
	 * Options are added in the fixed order low, standard, high, skipping any with an empty URL.
	 * Each label is the localized name, a space and the size. With only low and high present the
	 * list has two entries: index 0 is low and index 1 is high. Any exception is logged and the
	 * options added so far are returned.
	 */
	public final ArrayList<QualityOption> buildQualities() {
		ArrayList<QualityOption> qualities = new ArrayList<QualityOption>();
		try {
			QualityOption lowQOption = new QualityOption();
			if (!data.getLow_url().equals("")) {
				lowQOption.setUrl(data.getLow_url());
				String size = data.getLow_size();
				lowQOption.setLabel(player.getResources().getString(
						R.string.low)
						+ " " + size);
				qualities.add(lowQOption);
			}

			QualityOption mediumQOption = new QualityOption();
			if (!data.getMed_url().equals("")) {
				mediumQOption.setUrl(data.getMed_url());
				String size = data.getMed_size();
				mediumQOption.setLabel(player.getResources().getString(
						R.string.standard)
						+ " " + size);
				qualities.add(mediumQOption);
			}

			QualityOption hiQOption = new QualityOption();
			if (!data.getHigh_url().equals("")) {
				hiQOption.setUrl(data.getHigh_url());
				String size = data.getHigh_size();
				hiQOption.setLabel(player.getResources().getString(
						R.string.high)
						+ " " + size);
				qualities.add(hiQOption);
			}
		} catch (Exception e) {
			Utils.logException(e, "", "");
		}

		return qualities;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.closeSection:
			// Audio playback is turned back on before the dialog goes away.
			player.setPlayAudioEnabled(true);
			dialog.dismiss();
		}
	}

	/**
	 * Rows are not inside a RadioGroup. Only one looks checked because a refresh redraws every row
	 * and checks just the selected one.
	 */
	public class QualityAdapter extends BaseAdapter {

		public Context context;
		public ArrayList<QualityOption> options;

		public QualityAdapter(Context context) {
			LayoutInflater.from(context);
			this.context = context;

			// The options are built once here, so later changes to data are not reflected in the
			// list.
			options = getQualities(QualityDialog.this);
		}

		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new button is made on every call, and convertView is not reused.
			CompoundButton button = new RadioButton(context);
			button.setTextColor(Color.BLACK);
			button.setTypeface(getLightFont(QualityDialog.this));

			button.setText(options.get(position).getLabel());

			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {

					// Only checking a row changes the selection. The refresh rebuilds every row,
					// which clears the previously checked one; re-checking the selected row while
					// it is drawn asks for no refresh.
					if (isChecked) {
						// For example, with row 0 selected and row 2 tapped, changed is true, the
						// index becomes 2, selectedUrl takes option 2's URL, and the redraw
						// unchecks row 0.
						boolean changed = getSelectedIndex(QualityDialog.this) != position;
						setSelectedIndex(QualityDialog.this, position);
						selectedUrl = options
								.get(getSelectedIndex(QualityDialog.this))
								.getUrl();
						if (changed)
							((BaseAdapter) getQualityList(QualityDialog.this).getAdapter())
									.notifyDataSetChanged();
					}
				}
			});

			// The listener is attached first, so this call fires it with position equal to
			// selectedIndex. That leaves changed false, which keeps the redraw from looping.
			if (position == getSelectedIndex(QualityDialog.this))
				button.setChecked(true);

			return button;
		}

	}

	/**
	 * Both fields default to empty strings, so an option that is never filled has an empty URL and
	 * label.
	 */
	public class QualityOption {
		public String url = "";
		public String  label = "";

		public QualityOption() {
		}

		public String getLabel() {
			return label;
		}

		public String getUrl() {
			return url;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * These static accessors let the inner adapter reach the dialog's state. The raw ArrayList
	 * here is assigned to the typed options field without a check.
	 */
	public static ArrayList getQualities(QualityDialog qualityDialog) {
		return qualityDialog.buildQualities();
	}

	public static Typeface getLightFont(QualityDialog qualityDialog) {
		return qualityDialog.lightFont;
	}

	public static int getSelectedIndex(QualityDialog qualityDialog) {
		return qualityDialog.selectedIndex;
	}

	/**
	 * Returns the index it stored.
	 */
	public static int setSelectedIndex(QualityDialog qualityDialog, int index) {
		qualityDialog.selectedIndex = index;
		return index;
	}

	public static ListView getQualityList(QualityDialog qualityDialog) {
		return qualityDialog.qualityList;
	}

}
