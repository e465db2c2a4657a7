/*
 * Builds and runs the action popup for one transfer entry, which is either a download (a DataVO)
 * or an upload (an UploadedVO). The constructor only stores its inputs and loads the fonts.
 * setupView must run before getContentView returns a view and before any click can arrive, because
 * it inflates the layout, sets the labels and attaches the listeners. onClick casts owner to a
 * view type that depends on which entry is set and whether status is null, then hands it the
 * entry. The cancel and resume buttons then dismiss the dialog.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.data.AppDatabase;
import app.notification.AppSession;
import app.notification.DownloadChecker;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadActionDialog  implements View.OnClickListener{
	public Activity activity;
	public Dialog dialog;
	public View rootView;

	public Typeface lightFont, semiBoldFont;

	public DataVO data;
	public UploadedVO uploadedData;

	/**
	 * Cast at click time to DownloadManagerView, ActiveUploadsView, UploadListView or
	 * UploadManagerView, so the object passed in must match the kind of entry and status given.
	 */
	public Observable owner;

	public TextView messageView, openText, resumeText, cancelText;
	public RelativeLayout cancelSection, resumeSection, openSection;
	public RelativeLayout  closeSection;

	/**
	 * Null for entries still in the active upload flow. "sent" and "sent_but_failed"
	 * (case-insensitive) change both the button labels and where clicks are routed.
	 */
	public String status;

	/**
	 * The parameter named activity is the Observable owner, while context is the real Activity
	 * used for resources and fonts.
	 */
	public DownloadActionDialog(Activity context, Observable activity,
			Dialog popUp, DataVO data, UploadedVO uploadedData, String status) {
		this.activity = context;
		this.dialog = popUp;
		this.owner = activity;
		lightFont = Typeface.createFromAsset(context.getAssets(),
				"Montserrat_Light.ttf");
		semiBoldFont = Typeface.createFromAsset(context.getAssets(),
				"Montserrat_SemiBold.ttf");
		this.data = data;
		this.uploadedData = uploadedData;
		this.status = status;

	}

	public void setupView(int layoutId) {
		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = (RelativeLayout) layoutInflater.inflate(layoutId, null);
		RelativeLayout topBar = (RelativeLayout) rootView
				.findViewById(R.id.topBar);

		RelativeLayout likeSection = (RelativeLayout) rootView
				.findViewById(R.id.likeSection);
		closeSection = (RelativeLayout) rootView
				.findViewById(R.id.close_Section);

		int screenHeight = activity.getWindowManager()
				.getDefaultDisplay().getHeight();
		int screenwidth = activity.getWindowManager()
				.getDefaultDisplay().getWidth();

		messageView = (TextView) rootView.findViewById(R.id.message);
		openText = (TextView) rootView.findViewById(R.id.openText);
		resumeText = (TextView) rootView.findViewById(R.id.resumeText);
		cancelText = (TextView) rootView.findViewById(R.id.cancelText);

		resumeSection = (RelativeLayout) rootView.findViewById(R.id.resume);
		cancelSection = (RelativeLayout) rootView.findViewById(R.id.cancel);
		openSection = (RelativeLayout) rootView.findViewById(R.id.open);

		closeSection.setBackgroundResource(R.drawable.button_pressed);

		// For a download this holds whether the database reports it downloading, and for an upload
		// the entry's own flag. It decides whether the resume button reads Pause or Resume.
		boolean isUploading = false;
		if (data != null) {

			messageView.setText(Utils.decodeUnicodeEscapes(data.getTitle()));
			isUploading = AppDatabase.getInstance().isDownloading(
					data.getCid());
		} else if (uploadedData != null) {
			// The title comes from the "title" field inside the "data" object of the stored JSON.
			// If parsing fails the exception is logged and the message keeps whatever text the
			// layout gave it.
			try {
				JSONObject obj = new JSONObject(uploadedData.getJsonObject());
				JSONObject dataJson = obj.getJSONObject("data");

				messageView.setText(dataJson.getString("title"));
			} catch (JSONException e) {
				Utils.logException(e, "", "");
			}

			isUploading = uploadedData.isUploading();

			// The label is padded with two spaces on each side, matching the other cancel labels.
			cancelText.setText("  "
					+ activity.getResources().getString(R.string.cancel_upload)
					+ "  ");
		}

		if (isUploading) {
			resumeText
					.setText(activity.getResources().getString(R.string.pause));
		} else {
			resumeText
					.setText(activity.getResources().getString(R.string.resume));
		}

		// Applied after the pause/resume choice, so a sent status always overrides that label.
		if (status != null) {
			if (status.equalsIgnoreCase("sent")) {
				resumeText.setText(activity.getResources().getString(
						R.string.forward));

				cancelText.setText("  "
						+ activity.getResources().getString(R.string.delete)
						+ "  ");
			} else if (status.equalsIgnoreCase("sent_but_failed")) {
				resumeText.setText(activity.getResources().getString(
						R.string.retry));
				cancelText.setText("  "
						+ activity.getResources().getString(R.string.delete)
						+ "  ");
			}
		}
		messageView.setTypeface(semiBoldFont);
		resumeText.setTypeface(lightFont);
		cancelText.setTypeface(lightFont);
		openText.setTypeface(lightFont);

		resumeSection.setOnClickListener(this);
		cancelSection.setOnClickListener(this);
		openSection.setOnClickListener(this);
		closeSection.setOnClickListener(this);

		// Upload entries carry no DataVO, so the download progress only applies to downloads
		if (data != null) {
			int progress = AppDatabase.getInstance().getDownloadProgress(
					data.getCid());
			// Resume is made visible only for "v", "audio" or "pdf" entries under 100 percent. For
			// example a pdf at 40 shows it, while one at 100 keeps the layout's own visibility.
			if ((data.getType().equalsIgnoreCase("v") || data.getType()
					.equalsIgnoreCase("audio") || data.getType().equalsIgnoreCase(
					"pdf")) && progress < 100) {
				resumeSection.setVisibility(View.VISIBLE);
			}
		}
	}

	public View getContentView() {
		return rootView;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel:
			if (data != null) {
				// Without allowed data a toast is shown instead of cancelling, but the dialog is
				// still dismissed below.
				if (Utils.isSeamlessDataAllowed(activity)) {
					((DownloadManagerView) owner)
							.cancelDownload(data);

				} else {
					Toast.makeText(
							activity,
							activity.getResources().getString(
									R.string.internet_not_connected),
							Toast.LENGTH_SHORT).show();
				}
			} else if (uploadedData != null) {

				// Active uploads are deleted at once, while sent entries go through the owner's
				// confirm step, which gets the status only in the manager view.
				if (status == null) {
					((ActiveUploadsView) owner)
							.deleteUpload((uploadedData));
				} else {

					if (owner instanceof UploadListView) {
						((UploadListView) owner).confirmDelete((uploadedData));
					} else if (owner instanceof UploadManagerView) {
						((UploadManagerView) owner).confirmDelete((uploadedData), status);
					}

				}

			}
			dialog.dismiss();
			break;

		case R.id.resume:
			if (data != null) {

				// The download counts as running if either the checker or the database says so,
				// and it is then paused; otherwise it is started.
				if (DownloadChecker.isActive(data.getCid())
						|| AppDatabase.getInstance().isDownloading(
								data.getCid())) {
					((DownloadManagerView) owner).pauseAndRefresh(data);

				} else {
					((DownloadManagerView) owner).startDownload(data);
				}

			} else if (uploadedData != null) {

				if (status == null) {

					// A queued upload is paused by its cid. One flagged as uploading but missing
					// from the queue is only marked paused, and anything else is started.
					if (AppSession.getInstance().getUploadQueue().getActiveUploads()
							.containsKey(uploadedData.getCid())) {
						((ActiveUploadsView) owner)
								.pauseUpload((uploadedData.getCid()));
					} else if (uploadedData.isUploading()) {
						((ActiveUploadsView) owner)
								.markPaused((uploadedData));
					} else {
						((ActiveUploadsView) owner)
								.startUpload((uploadedData));
					}
				} else {

					// For sent entries the resume button is labelled Forward or Retry and opens or
					// handles the item instead.
					if (owner instanceof UploadListView) {
						((UploadListView) owner).openUpload((uploadedData));
					} else if (owner instanceof UploadManagerView) {
						((UploadManagerView) owner).handleItemClick((uploadedData), status);
					}

				}

			}
			dialog.dismiss();
			break;

		case R.id.open:
			// Only downloads can be opened, so for uploads this tap leaves the dialog showing.
			if (data != null) {
				((DownloadManagerView) owner)
						.openDownload(data, true);
				dialog.dismiss();
			}
			
			break;

		case R.id.close_Section:
			dialog.dismiss();
			break;
		}
	}
	
	
}
