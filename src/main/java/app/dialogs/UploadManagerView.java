/*
 * Shows three switchable lists: every stored upload, sent items and failed items. Each list is
 * backed by an UploadListAdapter that holds a reference to allItems, sentItems or failedItems.
 * loadLists assigns those lists before the adapters are built, and reloadData later clears and
 * refills the same list objects, so the adapters see new data without being replaced. Tapping a
 * row opens DownloadActionDialog with a mode string, and handleItemClick and applyAction branch on
 * that string to open, retry, pause, start or delete an item. Pause and stop are sent as
 * java.util.Observable notifications.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.RecommendActivity;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.download.UploadManager;
import app.net.UploadTask;
import app.notification.AppSession;
import app.ui.dialog.CustomDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadManagerView extends Observable implements View.OnClickListener {

	public Activity activity;
	/**
	 * The adapters keep references to these three lists, so after initViews they are refilled in
	 * place by reloadData rather than reassigned.
	 */
	public ArrayList<UploadedVO> allItems = new ArrayList<UploadedVO>();
	public ArrayList<UploadedVO> sentItems = new ArrayList<UploadedVO>();
	public ArrayList<UploadedVO> failedItems = new ArrayList<UploadedVO>();
	public Typeface typeface;
	public String[] tabTitles;
	public ListView inProgressList, sentList, failedList;

	public TextView notFoundView;
	public View rootView;
	public Button inProgressButton, sentButton, failedButton;
	/**
	 * When set true before inflate2, initViews opens on the in-progress list; otherwise the
	 * layout's own visibility applies.
	 */
	public Boolean firstLoad = false;
	public UploadListAdapter inProgressAdapter, sentAdapter, failedAdapter;

	public UploadManagerView(Activity context) {
		activity = context;

	}

	public void inflate2(int layoutid) {

		rootView = (RelativeLayout) ((LayoutInflater) activity
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(
				layoutid, null);

		// initViews needs rootView and also loads the typefaces, so it runs only after inflation.
		initViews();

	}

	public final void showActionDialog(UploadedVO cacheVO, String mode) {
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Dialog);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				-16777216);

		// Android requires window features to be requested before content is set, so this call
		// comes before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The mode string set by the row's click handler travels with the record into
		// DownloadActionDialog.
		DownloadActionDialog downloadActionDialog = new DownloadActionDialog(
				activity, this, dialog, null, cacheVO, mode);
		downloadActionDialog.setupView(R.layout.videopauseresume);
		dialog.setContentView(downloadActionDialog.getContentView());

		dialog.show();

	}

	/**
	 * For sent, draft and sent_but_failed, the row is deleted from sent_draft_table by _cid and
	 * removed from the matching in-memory list; drafts have no list. For uploading, deleteUpload
	 * removes it from file_uploading_table and sends stop. Any other mode changes no storage.
	 * reloadData then rebuilds all three lists, and any exception is printed and swallowed.
	 */
	public final void applyAction(UploadedVO uploadItem, String mode) {

		try {

			if (mode.equalsIgnoreCase("sent") || mode.equalsIgnoreCase("draft")
					|| mode.equalsIgnoreCase("sent_but_failed")) {

				AppDatabase.getInstance().deleteRecord(uploadItem.getCid(),
						"sent_draft_table", "_cid");

				if (mode.equalsIgnoreCase("sent")) {
					this.sentItems.remove(uploadItem);

				} else if (mode.equalsIgnoreCase("sent_but_failed")) {
					this.failedItems.remove(uploadItem);

				}


			} else if (mode.equalsIgnoreCase("uploading")) {

				this.deleteUpload(uploadItem);

			}


			this.reloadData();

		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	public final void close() {

		activity.finish();
	}

	/**
	 * Asks before deleting: the delete_confirmation and systemmessage texts and the delete and
	 * ignore labels go to showConfirmDialog, and only its primary button reaches applyAction, with
	 * backTo as the mode.
	 */
	public void confirmDelete(UploadedVO uploadItem, String backTo) {
		showConfirmDialog(activity.getResources().getString(
						R.string.delete_confirmation),
				activity.getResources().getString(
						R.string.systemmessage),
				activity.getResources()
						.getString(R.string.delete),
				activity.getResources()
						.getString(R.string.ignore),
				uploadItem, backTo);

	}

	/**
	 * Branches on the same mode strings. sent opens RecommendActivity with the item's content cid
	 * under "cid"; draft does nothing; sent_but_failed retries through a new UploadTask. For
	 * uploading, a cid in the queue's active map is paused, a record not flagged uploading is
	 * started, and a record flagged uploading but not active is only marked paused in storage.
	 */
	public void handleItemClick(UploadedVO item, String backTo) {

		if (backTo.equalsIgnoreCase("sent")) {
			Intent intent = new Intent(activity, RecommendActivity.class);
			intent.putExtra("cid", item.getContentcid());
			activity.startActivity(intent);

		} else if (backTo.equalsIgnoreCase("draft")) {
			// drafts have no click action here
		} else if (backTo.equalsIgnoreCase("sent_but_failed")) {
			UploadTask uploadTask = new UploadTask(activity, item);
			uploadTask.execute(new String[0]);

		} else if (backTo.equalsIgnoreCase("uploading")) {

			if (AppSession.getInstance().getUploadQueue().getActiveUploads()
					.containsKey(item.getCid())) {
				this.pauseUpload(item.getCid());

			} else if (!item.isUploading()) {

				this.startUpload(item);

			} else {
				this.markPaused(item);
			}

		}
	}

	public View getRootView() {

		return rootView;
	}

	public final void initViews() {


		typeface = Typeface.createFromAsset(activity.getAssets(),
				"Montserrat_Regular.ttf");
		Typeface typeface1 = Typeface.createFromAsset(activity.getAssets(),
				"Montserrat_Bold.ttf");


		ImageView backbutton = (ImageView) rootView.findViewById(R.id.back);
		inProgressList = (ListView) rootView.findViewById(R.id.listView);
		sentList = (ListView) rootView.findViewById(R.id.listView1);
		failedList = (ListView) rootView.findViewById(R.id.listView2);
		TextView categoryText = (TextView) rootView
				.findViewById(R.id.categoryname);
		notFoundView = (TextView) rootView.findViewById(R.id.notfound);
		RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.topBar);
		RelativeLayout rl2 = (RelativeLayout) rootView.findViewById(R.id.tabRelativeLayout);
		inProgressButton = (Button) rootView.findViewById(R.id.inprogress);
		sentButton = (Button) rootView.findViewById(R.id.sent);
		failedButton = (Button) rootView.findViewById(R.id.failed);
		// The tab bar is made visible so the three tab buttons appear on this screen.
		rl2.setVisibility(View.VISIBLE);

		backbutton.setScaleType(ImageView.ScaleType.FIT_START);
		Utils.setLayoutHeightFraction(rl, activity);


		categoryText.setTypeface(typeface);
		notFoundView.setTypeface(typeface);

		inProgressButton.setTypeface(typeface);
		sentButton.setTypeface(typeface);
		failedButton.setTypeface(typeface);

		categoryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getHeaderTextSize());
		notFoundView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getContentTextSize());

		inProgressButton.setOnClickListener(this);
		sentButton.setOnClickListener(this);
		failedButton.setOnClickListener(this);
		backbutton.setOnClickListener(this);

		notFoundView.setText(activity.getResources().getString(R.string.no_uploads));
		categoryText.setText(activity.getResources().getString(R.string.my_shared_contents));

		// Order matters: loadLists assigns allItems, sentItems and failedItems, and each adapter's
		// constructor captures the list object current at that moment. Building the adapters first
		// would bind them to the empty lists from field initialization.
		loadLists();
		inProgressAdapter = new UploadListAdapter(activity, 0);

		sentAdapter = new UploadListAdapter(activity, 1);

		failedAdapter = new UploadListAdapter(activity, 2);

		inProgressList.setAdapter(inProgressAdapter);
		sentList.setAdapter(sentAdapter);
		failedList.setAdapter(failedAdapter);


		if(firstLoad){
			inProgressList.setVisibility(View.VISIBLE);
			sentList.setVisibility(View.GONE);
			failedList.setVisibility(View.GONE);
		}

	}

	public final void loadLists() {
		tabTitles = new String[]{activity.getResources().getString(R.string.upload_manager),activity.getResources().getString(R.string.sent_contents),activity.getResources().getString(R.string.upload_failed_contents)};

			// Fresh lists from AppDatabase replace the fields. This works only before the adapters
			// exist; afterwards reloadData must refill the lists in place to keep the adapters'
			// references current.
			this.allItems = AppDatabase.getInstance()
					.getUploads();


		this.sentItems = AppDatabase.getInstance()
				.getUploadsByStatus("sent", null);
		this.failedItems= AppDatabase.getInstance()
				.getUploadsByStatus("sent_but_failed", null);

	}

	public void showConfirmDialog(String head, String title, String pit, String nit,
						   final UploadedVO uploadItem, final String backTo) {
		final CustomDialog dialog = new CustomDialog(activity,
				android.R.style.Theme_Dialog);
		// confirmDelete passes the delete and ignore labels as pit and nit; the dialog is also
		// given the display's width and height.
		dialog.showDialog(pit, nit, head, title, false, activity
				.getWindowManager().getDefaultDisplay().getWidth(),
				activity.getWindowManager().getDefaultDisplay()
						.getHeight());

		// the primary button confirms the delete, the secondary one only closes the dialog
		dialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyAction(uploadItem, backTo);
				dialog.dismiss();
			}
		});
		dialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}



	@Override
	public void onClick(View v) {
		// Tabs switch by visibility only: the chosen list is shown and the other two hidden, so
		// each list keeps its adapter; back finishes the activity.
		switch (v.getId()) {
		case R.id.back:

			this.close();
			break;

		case R.id.inprogress:

			inProgressList.setVisibility(View.VISIBLE);
			sentList.setVisibility(View.GONE);
			failedList.setVisibility(View.GONE);

			break;
		case R.id.sent:

			sentList.setVisibility(View.VISIBLE);
			inProgressList.setVisibility(View.GONE);
			failedList.setVisibility(View.GONE);

			break;
		case R.id.failed:

			failedList.setVisibility(View.VISIBLE);
			inProgressList.setVisibility(View.GONE);
			sentList.setVisibility(View.GONE);

			break;

		default:
			break;
		}

	}

	public class UploadListAdapter extends BaseAdapter {

		public LayoutInflater inflater;
		public ArrayList<UploadedVO> items;
		public int mode;

		// mode 0 lists uploads in progress, 1 sent items, 2 failed items
		public UploadListAdapter(Context context, int mode) {
			super();
			inflater = LayoutInflater.from(context);
			this.mode = mode;
			switch (mode) {
				case 0:
					this.items = allItems;
					break;
				case 1:
					this.items = sentItems;
					break;
				case 2:
					this.items = failedItems;
					break;

			}

		}

		@Override
		public int getCount() {

				// All three adapters write to the one notFoundView, so its visibility follows
				// whichever list asked for its count last, even a hidden one.
				if(items.size()==0){
					notFoundView.setVisibility(View.VISIBLE);
				}else
					notFoundView.setVisibility(View.GONE);

				return items.size();


		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

				// getItem reads from the aliased list, so positions follow the order reloadData
				// refilled it in.
				final UploadedVO upload = (UploadedVO) this.getItem(position);


				ProgressBar pb;
				TextView progressTitle;
				int percentage = upload.getPercentage();

				// A new row is inflated on every call; convertView is not reused.
				convertView = inflater.inflate(R.layout.videodownloadinflator,
						parent, false);
				TextView title = (TextView) convertView.findViewById(R.id.title);
				ImageThumbLayout image = (ImageThumbLayout) convertView
						.findViewById(R.id.imageicon);
				ImageThumbLayout movieImage = (ImageThumbLayout) convertView
						.findViewById(R.id.downloadicon);

				progressTitle = (TextView) convertView
						.findViewById(R.id.txtProgressPercentage);

				pb = (ProgressBar) convertView.findViewById(R.id.progressBar1);
				pb.setMax(100);
				pb.setProgress(percentage);


				try {
					// The title comes from data.title in the stored JSON; a parse failure logs and
					// leaves the inflated title as it is.
					title.setText(new JSONObject(upload.getJsonObject())
							.getJSONObject("data").getString("title"));
				} catch (JSONException e) {
					Utils.logException(e, "", "");
				}

				title.setTypeface(typeface);

				boolean isActive = AppSession.getInstance().getUploadQueue().getActiveUploads()
						.containsKey(upload.getCid());
				boolean isQueued = AppSession.getInstance().getUploadQueue().getQueuedUploads()
						.containsKey(upload.getCid());

				if (upload.getType().equalsIgnoreCase("video")) {

				} else if (upload.getType().equalsIgnoreCase("audio")) {
				}


				// A percentage of -1 skips the size text. Otherwise byte counts become megabytes
				// cut, not rounded, two places after the point: 98765432 gives "98.76", and
				// 2500000 stays "2.5".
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


				}


				// An active upload shows the percentage as primary progress with no secondary.
				// Otherwise the secondary holds the percentage, and the primary is one less for a
				// record not flagged uploading or a queued one (queued also appends its label),
				// and zero for a record flagged uploading that is neither active nor queued.
				if (isActive) {

					pb.setProgress(percentage);
					pb.setSecondaryProgress(0);

				} else {

					if (!upload.isUploading()) {

						pb.setProgress(percentage - 1);


					} else if (isQueued) {

						pb.setProgress(percentage - 1);
						progressTitle.setText(progressTitle.getText() + " " + activity.getResources().getString(R.string.queued));


					} else {

						pb.setProgress(0);

					}

					pb.setSecondaryProgress(percentage);

					// A finished record outside the active map ends with a full primary bar: a
					// sent item at 100 that is not uploading first gets 99, then is set back to
					// 100.
					if (percentage == 100) {
						pb.setProgress(percentage);
					}

				}


			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The adapter's mode picks the string handed to the action dialog (0
					// uploading, 1 sent, 2 sent_but_failed), and these are the strings applyAction
					// and handleItemClick compare.
					switch (mode) {
						case 0:
							showActionDialog(upload, "uploading");
							break;
						case 1:
							showActionDialog(upload, "sent");
							break;
						case 2:
							showActionDialog(upload, "sent_but_failed");
							break;
						default:
							break;

					}


				}
			});

			return convertView;
		}

	}

	/**
	 * Queries all three lists first, then clears and refills the existing list objects in place,
	 * because each adapter holds a reference to one of them; reassigning the fields would leave
	 * the adapters on stale lists. The three notifications then redraw every list.
	 */
	public void reloadData() {

		ArrayList<UploadedVO> itemsInFull = AppDatabase.getInstance()
				.getUploads();

		ArrayList<UploadedVO> itemsInSent = AppDatabase.getInstance()
				.getUploadsByStatus("sent", null);


		ArrayList<UploadedVO> itemsInFailed = AppDatabase.getInstance()
				.getUploadsByStatus("sent_but_failed", null);


		allItems.clear();

		sentItems.clear();

		failedItems.clear();


			for (int i = 0; i < itemsInFull.size(); i++) {

					allItems.add(itemsInFull.get(i));

			}


		for (int i = 0; i < itemsInSent.size(); i++) {

			sentItems.add(itemsInSent.get(i));

		}

		for (int i = 0; i < itemsInFailed.size(); i++) {

			failedItems.add(itemsInFailed.get(i));

		}

		inProgressAdapter.notifyDataSetChanged();
		sentAdapter.notifyDataSetChanged();
		failedAdapter.notifyDataSetChanged();
	}

	public void pauseUpload(String cId) {
		// Observers are cleared so only what Utils.addObserverByName attaches for this cid is
		// notified. java.util.Observable sends nothing unless setChanged was called first, and
		// notifyObservers resets that flag.
		this.deleteObservers();
		Utils.addObserverByName(this, cId);
		this.setChanged();
		if (this.hasChanged()) {

			this.notifyObservers("paused");
		}

	}

	/**
	 * Rewrites only the uploading flag on the stored record, then reloads all lists so the rows
	 * pick up the flag.
	 */
	public void markPaused(UploadedVO cacheVO) {
		UploadedVO uploadExisting = AppDatabase.getInstance().getUpload(
				cacheVO.getCid());
		uploadExisting.setUploading(false);
		AppDatabase.getInstance().updateUpload(uploadExisting);

			reloadData();

	}

	public void startUpload(UploadedVO upload) {

		UploadManager uploadManager;

		// The record is marked uploading and the lists reloaded before submit; UploadManager then
		// gets the cid, the stored percentage and the record.
		this.markUploading(upload);

		uploadManager = new UploadManager(activity);

		if (AppDatabase.getInstance()
				.hasEntry(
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


		reloadData();

	}

	public void deleteUpload(UploadedVO cacheVO) {


		// Deletes the record from file_uploading_table by _cid. allItems.remove relies on
		// UploadedVO.equals, and reloadData then refills allItems from the database before the
		// stop notification goes out.
		AppDatabase.getInstance().deleteRecord(
				cacheVO.getCid(), "file_uploading_table", "_cid");

			this.allItems.remove(cacheVO);



		reloadData();
		this.stopUpload(cacheVO.getCid());

	}

	public void stopUpload(String cId) {
		// Sends "stop" to what Utils.addObserverByName attaches for this cid, using the same
		// clear, setChanged and notify order as pauseUpload.
		this.deleteObservers();
		Utils.addObserverByName(this, cId);
		this.setChanged();
		if (this.hasChanged()) {

			this.notifyObservers("stop");
		}

	}

}
