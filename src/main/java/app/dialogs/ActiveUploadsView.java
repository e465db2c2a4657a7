/*
 * Shows the uploads that are still below 100 percent in a list, and lets the user pause, resume or
 * delete them. initViews fills activeCids from AppDatabase once. ActiveUploadsAdapter then looks
 * up each row's record again by cid in getView, so activeCids only sets the count and order while
 * the database supplies the row data. Pause and stop go out as java.util.Observable notifications
 * ("paused", "stop"), and start goes through UploadManager. After each state change the stored
 * record is rewritten and the list is redrawn.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.download.UploadManager;
import app.notification.AppSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveUploadsView extends Observable implements View.OnClickListener {

	public Activity activity;
	public ArrayList<String> activeCids = new ArrayList<String>();
	public Typeface typeface;
	public ListView listView;
	public TextView notFoundView;
	public View rootView;
	public ImageView backButton;

	public ActiveUploadsView(Activity context) {
		activity = context;

	}

	public void inflate3(int layoutid) {
		// The typeface is created before initViews because initViews applies it to the header and
		// empty-state text; in the other order typeface would still be null when read.
		typeface = Typeface.createFromAsset(activity.getAssets(),
				"Montserrat_Regular.ttf");

		rootView = (RelativeLayout) ((LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
				layoutid, null);
		// initViews looks up every child in rootView, so it can only run after inflation.
		initViews();
	}

	public final void showActionDialog(UploadedVO cacheVO) {
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Dialog);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				-16777216);

		// Android requires window features to be requested before content is set, so this call
		// comes before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// DownloadActionDialog receives this view, the Dialog and the record; this caller passes
		// null for the mode that UploadManagerView supplies.
		DownloadActionDialog downloadActionDialog = new DownloadActionDialog(
				activity, this, dialog, null, cacheVO, null);
		downloadActionDialog.setupView(R.layout.videopauseresume);
		dialog.setContentView(downloadActionDialog.getContentView());

		dialog.show();

	}

	public final void close() {
		activity.finish();
	}

	public View getRootView() {
		return rootView;
	}

	public final void initViews() {
		backButton = (ImageView) rootView.findViewById(R.id.back);
		listView = (ListView) rootView.findViewById(R.id.listView);
		TextView categoryText = (TextView) rootView
				.findViewById(R.id.categoryname);
		notFoundView = (TextView) rootView.findViewById(R.id.notfound);
		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.topBar);

		backButton.setScaleType(ImageView.ScaleType.FIT_START);
		Utils.setLayoutHeightFraction(rl, activity);


		categoryText.setTypeface(typeface);
		notFoundView.setTypeface(typeface);

		categoryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getHeaderTextSize());
		notFoundView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getContentTextSize());

		backButton.setOnClickListener(this);

		notFoundView.setText(activity.getResources().getString(R.string.no_uploads));
		categoryText.setText(activity.getResources().getString(R.string.upload_manager));

		// activeCids must be filled before the adapter is set, because the adapter reads it
		// directly for its count and rows.
		loadActiveCids();

		listView.setAdapter(new ActiveUploadsAdapter(activity));

	}

	public void refreshList() {
		// Works only after initViews has set the adapter; notifyDataSetChanged makes the ListView
		// call getCount and getView again, which re-reads every record from AppDatabase.
		BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	public void pauseUpload(String cId) {
		// Observers are cleared first, so the notification reaches only what
		// Utils.addObserverByName attaches for this cid. java.util.Observable ignores
		// notifyObservers unless setChanged was called, and notifyObservers clears the flag again,
		// so the hasChanged check passes here.
		this.deleteObservers();
		Utils.addObserverByName(this, cId);
		this.setChanged();
		if (this.hasChanged()) {

			this.notifyObservers("paused");
		}

	}

	/**
	 * Reloads the stored record by cid instead of writing cacheVO, so only the uploading flag
	 * changes and every other field keeps its stored value; refreshList then redraws the rows from
	 * the database.
	 */
	public void markPaused(UploadedVO cacheVO) {
		UploadedVO uploadExisting = AppDatabase.getInstance().getUpload(
				cacheVO.getCid());
		uploadExisting.setUploading(false);
		AppDatabase.getInstance().updateUpload(uploadExisting);

		refreshList();
	}

	public void startUpload(UploadedVO upload) {

		UploadManager uploadManager;

		// The record is marked uploading and the list refreshed before submit, so the row shows
		// its new state while UploadManager starts; submit gets the cid, the stored percentage and
		// the record.
		this.markUploading(upload);

		uploadManager = new UploadManager(activity);

		if (AppDatabase.getInstance().hasEntry(
				AppSession.getInstance().getDeviceId(activity))) {
			uploadManager
					.submit(
							null,
							upload.getCid(),
							upload.getPercentage(),
							"https://api.mediaportal.example/interface/v3/interface/MultipartUpload.aspx",
							upload);
		} else {
			uploadManager
					.submit(
							null,
							upload.getCid(),
							upload.getPercentage(),
							"https://api.mediaportal.example/interface/v3/interface/MultipartUpload.aspx",
							upload);

		}

	}

	public void markUploading(UploadedVO cacheVO) {

		UploadedVO uploadExisting = AppDatabase.getInstance().getUpload(
				cacheVO.getCid());
		uploadExisting.setUploading(true);
		AppDatabase.getInstance().updateUpload(uploadExisting);

		refreshList();

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			this.close();
		}
	}

	/**
	 * Keeps the cids of records below 100 percent, including records at -1, and skips empty cids.
	 * It appends without clearing activeCids, and initViews runs it once per inflate.
	 */
	public final void loadActiveCids() {
		ArrayList<UploadedVO> allUploads = AppDatabase.getInstance()
				.getUploads();
		for (int i = 0; i < allUploads.size(); i++) {
			UploadedVO cachedVO = allUploads.get(i);
			if (cachedVO.getPercentage() < 100) {
				if (!cachedVO.getCid().equals(""))
					activeCids.add(cachedVO.getCid());
			}
		}
	}

	public void deleteUpload(UploadedVO cacheVO) {

		// Removes the row from file_uploading_table where _cid matches. It then drops the cid from
		// activeCids and installs a new adapter so the list rebuilds from the shorter list; the
		// stop notification goes out last.
		AppDatabase.getInstance().deleteRecord(
				cacheVO.getCid(), "file_uploading_table", "_cid");

		this.activeCids.remove(cacheVO.getCid());
		listView.setAdapter(new ActiveUploadsAdapter(activity));

		this.stopUpload(cacheVO.getCid());

	}

	public void stopUpload(String cId) {
		this.deleteObservers();
		Utils.addObserverByName(this, cId);
		this.setChanged();
		if (this.hasChanged()) {

			this.notifyObservers("stop");
		}

	}

	public class ActiveUploadsAdapter extends BaseAdapter {

		public LayoutInflater inflater;
		public boolean isActive;

		public ActiveUploadsAdapter(Context context) {
			super();
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// The ListView asks for the count on each layout pass, so the empty-state text is set
			// here as a side effect: shown for zero cids, hidden otherwise.
			if (activeCids.size() == 0) {
				notFoundView.setVisibility(View.VISIBLE);
			} else {
				notFoundView.setVisibility(View.GONE);
			}
			return activeCids.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {

			ProgressBar pb;
			TextView progressTitle;
			TextView title;
			String cid = activeCids.get(position);
			// Each row is rebuilt from the stored record for its cid, so it shows the latest saved
			// percentage and flags.
			final UploadedVO upload = AppDatabase.getInstance().getUpload(cid);

			int percentage = upload.getPercentage();


				// A fresh row is inflated on every call; convertView is not reused.
				convertView = inflater.inflate(R.layout.videodownloadinflator,
						parent, false);
				title = (TextView) convertView.findViewById(R.id.title);
				ImageThumbLayout image = (ImageThumbLayout) convertView
						.findViewById(R.id.imageicon);
				ImageThumbLayout movieImage = (ImageThumbLayout) convertView
						.findViewById(R.id.downloadicon);

				progressTitle = (TextView) convertView
						.findViewById(R.id.txtProgressPercentage);

				pb = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				pb.setMax(100);
				pb.setProgress(percentage);

				// A record with an empty cid is taken out of activeCids and the adapter notified,
				// so its row disappears on the next layout pass; a record at 100 percent gets the
				// same treatment further down.
				if (upload.getCid().equals("")) {
					activeCids.remove(cid);
					notifyDataSetChanged();
				}

				try {
					// The title comes from data.title in the record's stored JSON; a parse failure
					// only logs and leaves the inflated title text as it is.
					title.setText(new JSONObject(upload.getJsonObject())
							.getJSONObject("data").getString("title"));
				} catch (JSONException e) {
					Utils.logException(e, "", "");
				}

				title.setTypeface(typeface);

				isActive = AppSession.getInstance().getUploadQueue().getActiveUploads()
						.containsKey(upload.getCid());
				boolean isQueued = AppSession.getInstance().getUploadQueue().getQueuedUploads()
						.containsKey(upload.getCid());

				if (upload.getType().equalsIgnoreCase("video")) {

				} else if (upload.getType().equalsIgnoreCase("audio")) {
				}

				// A percentage of -1 skips the size text. Both sizes are divided by 1,000,000 and
				// their string form is cut two places after the point, without rounding. For
				// example, 12345678 bytes gives 12.345678 and shows as "12.34", while 1500000
				// gives "1.5" because that string is shorter than the cut. The first figure is the
				// record's byte count and the second is the file's current length on disk.
				if (percentage != -1) {
					File file = new File(upload.getFilePath());
					float bytes = upload.getBytes() / 1000000.0f;
					float attachmentBytes = file.length() / 1000000.0f;

					// sizes in MB, cut to at most two decimals
					progressTitle.setText(("" + bytes).substring(
							0,
							Math.min(("" + bytes).length(),
									("" + bytes).lastIndexOf(".") + 3))
							+ "MB/"
							+ ("" + attachmentBytes)
									.substring(
											0,
											Math.min(("" + attachmentBytes).length(),
													(""
															+ attachmentBytes)
															.lastIndexOf(".") + 3))
							+ "MB");

					// finished uploads leave the list
					if (percentage == 100) {
						activeCids.remove(upload.getCid());
						notifyDataSetChanged();
					}

				}

				// A row in the queue's active map gets the percentage as primary progress and no
				// secondary. Otherwise the secondary bar holds the percentage, and the primary is
				// one less for a record not flagged uploading (40 gives 39 over 40), one less plus
				// the queued label for a queued record, and zero for a record flagged uploading
				// that is neither active nor queued.
				if (isActive) {

					pb.setProgress(percentage);
					pb.setSecondaryProgress(0);

				} else {

					if (!upload.isUploading()) {

						pb.setProgress(percentage - 1);


					} else if (isQueued) {

						pb.setProgress(percentage - 1);
						progressTitle.setText(progressTitle.getText() + " " + activity.getResources().getString(R.string.queued) );


					} else {

						pb.setProgress(0);

					}

					pb.setSecondaryProgress(percentage);

				}

			// Tapping a row opens the action dialog for that row's record.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showActionDialog(upload);

				}
			});

			return convertView;
		}

	}
}
