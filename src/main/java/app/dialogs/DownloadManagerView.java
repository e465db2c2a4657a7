/*
 * Shows the user's offline downloads as a list screen and lets them pause, resume or cancel each
 * one. buildView inflates the layout and wires widgets, then startLoadTask reads download rows
 * from AppDatabase on a worker thread into downloaddatas, and the UI thread copies them into
 * listArray, which DownloadListAdapter draws. Row taps open a pause/resume dialog whose actions
 * come back through pauseAndRefresh, startDownload and cancelDownload. Each action updates the
 * database and calls reloadAndNotify to rebuild the list. Pausing also notifies observers, since
 * the class extends Observable.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.notification.AppSession;
import app.notification.DownloadChecker;
import app.notification.NotificationHelper;
import dhq__.listeners.DownloadListener;
import dhq__.download.DownloadNotifier;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Observable;

public class DownloadManagerView extends Observable implements OnClickListener , DownloadListener{
	/**
	 * Static, so it is shared by every instance; onPostExecute sets it to true once the first load
	 * has finished, even if that load threw.
	 */
	public static boolean loaded=false;
	/**
	 * Bumped once by each finished LoadMyDownloadsTask and by each forced reload. onPostExecute
	 * reads it to decide when the not-found text is shown.
	 */
	public int refreshCount=0;
	public View rootView;
	public Activity activity;
 	public ListView listView;
 	public TextView notFoundText;
 
	public ProgressBar progressBar;
	public ImageView backButton;
 
	public Typeface lightTypeface;
	public Typeface regularTypeface;
	public Typeface semiBoldTypeface;
	public Typeface descriptionTypeface;
	
	public SharedPreferences prefs;
	public SharedPreferences cellularPrefs;
	public SharedPreferences wifiPrefs;
	public Context context;
	/**
	 * Rows the adapter draws. It is refilled only by copyRecordsToVisible, which both of its
	 * callers run on the UI thread.
	 */
	public LinkedList<DataVO> listArray = new LinkedList<DataVO>();
	/**
	 * Worker-side buffer filled by fetchDownloadRecords. Keeping it apart from listArray means the
	 * adapter's list is not rebuilt while a background read is in progress.
	 */
	public LinkedList<DataVO> downloaddatas = new LinkedList<DataVO>();
	public LoadMyDownloadsTask mycontent = null;

	public DownloadManagerView(Activity activity,SharedPreferences prefs) {
		this.activity = activity;
		this.context=activity;
		this.prefs=prefs;
	}
	public DownloadManagerView(Activity activity, SharedPreferences prefs,
			SharedPreferences videoDownloadPreferences) {
		this.activity = activity;
		this.context=activity;
		this.prefs=prefs;
		this.cellularPrefs=videoDownloadPreferences;
		this.wifiPrefs=videoDownloadPreferences;
	}
	public void startLoadTask() {
		// Runs on the thread pool rather than AsyncTask's default serial executor, so this load is
		// not queued behind reloadAndNotify work.
		mycontent = new LoadMyDownloadsTask();
		mycontent.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Safe to call before startLoadTask, because the null check skips the cancel.
	 */
	public void cancelLoadTask() {
		if(mycontent!=null){
			mycontent.cancel(true);
		}
	}

	/**
	 * Initial load: onPreExecute shows the spinner, doInBackground fills downloaddatas, and
	 * onPostExecute moves the rows to the screen.
	 */
	public class LoadMyDownloadsTask extends AsyncTask<String, String, String> {
 
		@Override
		public String doInBackground(String... params) {
			try {
				// Any exception is logged and the empty string is still returned, so onPostExecute
				// always runs and shows whatever rows were read.
				fetchDownloadRecords();
				
			}catch (Exception e) {
				logError(e, "LoadMyDownloadsTask");
			}
			return "";	
		}		 
 
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				 
				progressBar.setVisibility(View.GONE);
				// Copies before updateEmptyState so the empty-state check sees the fresh rows.
				copyRecordsToVisible();
				updateEmptyState();
				// With false, this rereads the database only if the first read found rows;
				// otherwise it just refreshes or creates the adapter.
				reloadAndNotify(false);
			    if(listArray.size()>0)

			    	notFoundText.setVisibility(View.GONE);
				refreshCount++;
				// Shows the not-found text when nothing was loaded, or once refreshCount has
				// reached 2 or more.
				if (listArray
						.size() == 0 || refreshCount >= 2) {
					
					notFoundText.setVisibility(View.VISIBLE);
			    	progressBar.setVisibility(View.GONE);
				}
		
		    	loaded = true;
				
			}catch (Exception e) {
				logError(e, "LoadMyDownloadsTask");
				loaded = true;
			} 
		}

		@Override
		public void onPreExecute() {
			try{
				progressBar.setVisibility(View.VISIBLE);
			}catch (Exception e) {
				logError(e, "LoadMyDownloadsTask");
			}
		}
	}
	
	/**
	 * Load the download items from DB and refresh the UI
	 * @param forceFullLoad true if we have to reload full data and renotify 
	 */
	public void reloadAndNotify(final boolean forceFullLoad) {
		// AsyncTask.execute runs this Runnable on the serial executor, so queued reloads run one
		// at a time in call order.
		AsyncTask.execute(new Runnable() {
		    @Override
		    public void run() {
		        try {
					// A forced call always rereads. An unforced call rereads only when the last
					// read produced rows, so an empty list skips the database.
					final boolean reloaded = forceFullLoad ||  downloaddatas.size()>0;
					if(reloaded){
						// Resetting then incrementing leaves refreshCount at 1 after each reload.
						refreshCount = 0;
						fetchDownloadRecords();
						refreshCount++;
					}
			        
			        // Views may only be touched on the UI thread, so the copy into listArray and
			        // the adapter update are posted there.
			        activity.runOnUiThread(new Runnable(){
			            @Override
			            public void run() {
			            	try {
			            		if(reloaded){
			            			copyRecordsToVisible();
			            		}
			            		updateEmptyState();
			            		// The adapter is created on first use; after that,
			            		// notifyDataSetChanged makes it redraw from listArray.
			            		if(listView.getAdapter()==null){
			            			listView.setAdapter(new DownloadListAdapter(context));
			            		} else {
			            			((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			            		}
			            	} catch (Exception e) {
			            		Utils.logException(e, "notifyAdapter-> Run()", "DownloadManagerView");
			            	}
			            }
			         });
				} catch (Exception e) {
					Utils.logException(e, "run", "DownloadManagerView");
					if (listView.getAdapter() != null) {
						((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
					}
				}
		    }
		});
		
	}
	
	/**
	 * Fetch the offline download records from the database
	 */
	public final void fetchDownloadRecords() {
		// Rebuilds downloaddatas from scratch. It keeps a cid only if it has a row in both the
		// data table and video_downloading_table. A cid present in just one of them is skipped.
		ArrayList<String> downlaodedVideos = AppDatabase.getInstance().getDownloadedContentIds();
		//get downloaded videos and add in listView
		downloaddatas.clear();
		 
		for (int start = 0; start < downlaodedVideos.size(); start++) {
			String cid = downlaodedVideos.get(start);
			// Looked up before the existence check, so the lookup happens even for cids that are
			// later skipped.
			DataVO detailcontent = AppDatabase.getInstance().getContentData(cid);
			if (AppDatabase.getInstance().existsInTable(cid, "data", "_cid")
					&& AppDatabase.getInstance().existsInTable(cid, "video_downloading_table", "_videocid")) {
				downloaddatas.add(detailcontent);
			}
			
		}
	}
	
	/**
	 * Remove the content with the given cid from the list and refresh it
	 * @param cid
	 */
	public void removeDownloadAndRefresh(String cid) {
		try {
			// Matches cids case-insensitively. A null cid, or an empty list, skips removal, but
			// the adapter is still refreshed.
			if (listArray.size() > 0 && cid != null) {
				for (int i = 0; i < listArray.size(); i++) {
					if (listArray.get(i).getCid().equalsIgnoreCase(cid)) {
						listArray.remove(i);
					}
				}
			}
			if (listView.getAdapter() == null) {
				listView.setAdapter(new DownloadListAdapter(context));
			} else {
				((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
			}
		} catch (Exception e) {
			logError(e, "notifyAdapterAfterContentDelete");
		}
	}

	/**
	 * Reads the outer listArray directly, so it reflects whatever that list holds at each redraw.
	 */
	public class DownloadListAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public Context context;
		/**
		 * Holds the queue state of the row drawn most recently, since getView overwrites it for
		 * each row.
		 */
		public boolean queued;
		public DownloadListAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
			this.context=context;
		}

  		@Override
		public int getCount() {
			try {
 				if(listArray.size()!=0){
 				}
			} catch (Exception e) {
				logError(e, "ListAdapter");
			}
 
			return listArray.size();
		}

		@Override
		public Object getItem(int i) {
		   // Throws if i is out of range of listArray. The ListView asks only for positions below
		   // getCount.
		   return listArray.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Inflates a new row on every call instead of reusing the recycled view. The recycled view
		 * is returned only if inflation itself fails.
		 */
		public View getView(int i, View view, ViewGroup viewgroup) {
			// Falls back to the recycled view if the row could not be inflated
 			View listView = view;
			try {
				final DataVO rowData = listArray.get(i);
				// A value of -1 leaves the percentage text as the layout sets it. A value of 100
				// is drawn as a finished download.
				int progress = AppDatabase.getInstance().getDownloadProgress(rowData.getCid()); 
				listView = inflater.inflate(R.layout.videodownloadinflator, viewgroup,false);

				TextView title = (TextView) listView.findViewById(R.id.title);
				TextView hoursAgo = (TextView) listView.findViewById(R.id.hoursAgo);
				TextView type = (TextView) listView .findViewById(R.id.type);
				TextView detail = (TextView) listView.findViewById(R.id.detail);
				TextView progressPercentage = (TextView)listView.findViewById(R.id.txtProgressPercentage);
				ProgressBar progressBar1 = (ProgressBar) listView.findViewById(R.id.progressBar1);
				View verticalColorStrip=listView.findViewById(R.id.verticalColorStrip);
				RelativeLayout progressPercentSection=(RelativeLayout)listView.findViewById(R.id.progressPercentSection);
				progressBar1.setMax(100);
				progressBar1.setProgress(progress);
				  
			   	title.setText(Utils.decodeUnicodeEscapes(rowData.getTitle()));
			   	
			 
 			   	// The row type is upper-cased with Locale.ROOT before valueOf. A name not in the
 			   	// enum makes valueOf throw; the catch below logs it and returns the row filled
 			   	// only up to this point.
 			   	switch (Utils.TypeEnumaration.valueOf(rowData.getType().toUpperCase(Locale.ROOT))) {
				case S:
					type.setText(context.getResources().getString(R.string.survey) + " : ");
			  		break;
				case Q:
					type.setText(context.getResources().getString(R.string.quiz) + " : ");
			 		break;
				case AUDIO:
					type.setText(context.getResources().getString(R.string.audio) + " : ");
			 		break;
				case V:
					type.setText(context.getResources().getString(R.string.video) + " : ");
			  		break;
				case IG:
					type.setText(context.getResources().getString(R.string.image_gallery) + " : ");
			 		break;
				case P:
					type.setText(context.getResources().getString(R.string.presentation) + " : ");
			 		break;
				case PDF:
					type.setText(context.getResources().getString(R.string.pdf) + " : ");
			 		break;
				case N:
					type.setText(context.getResources().getString(R.string.newsletter) + " : ");
			 		break;
				case ARTICLE:
					type.setText(context.getResources().getString(R.string.article) + " : ");
			 		break;
				case EMBED:
					type.setText(context.getResources().getString(R.string.embed) + " : ");
			 		break;
				case FORM:
					type.setText(context.getResources().getString(R.string.form) + " : ");
			 		break;
				// Types that have no label of their own show just the separator.
				default:
					type.setText("" + " : ");
					break;
				}         			   	
			   	
			   	hoursAgo.setText(Utils.getTimeAgo(context, rowData.getContent_downloaddate()));
				// Empty, "NA" and "null" info strings leave the detail text unset.
				if (rowData.getInfo() != null && !rowData.getInfo().equals("") && !rowData.getInfo().equalsIgnoreCase("NA") && !rowData.getInfo().equalsIgnoreCase("null")) {
			   		detail.setText(Utils.decodeUnicodeEscapes(rowData.getInfo()));
					}
				
				title.setTypeface(semiBoldTypeface);
				progressPercentage.setTypeface(lightTypeface);
				type.setTypeface(regularTypeface);
				hoursAgo.setTypeface(lightTypeface);
				detail.setTypeface(lightTypeface);
				
				// Queue and pause state come from DownloadChecker, not from the database, and are
				// read again each time the row is drawn.
				queued = DownloadChecker.isQueued(rowData.getCid());
				
				boolean paused = DownloadChecker.isPaused(rowData.getCid());
			   
				if(progress!=-1){ 
					progressPercentage.setText(progress+"%");
				// A finished row clears both progress layers, switches the strip colour and hides
				// the percentage section.
				if(progress==100)
				{
					progressBar1.setProgress(0);
				   	verticalColorStrip.setBackgroundColor(Color.parseColor("#0099dd"));  
				   	progressBar1.setSecondaryProgress(0);
				    progressPercentSection.setVisibility(View.GONE);

				}
				}
				// Queued rows show progress in the primary bar. For example, progress 40 while
				// queued gives a primary bar of 40, with "40%" set above.
				if (queued || progress==100) {
		   
					if(progress!=100){
						progressBar1.setProgress(progress);
						progressBar1.setSecondaryProgress(0);
						verticalColorStrip.setBackgroundColor(context.getResources().getColor(R.color.survey_verticle_strip));
						progressPercentSection.setBackgroundColor(Color.parseColor("#fff7d2"));

					}
					
				} else if(AppDatabase.getInstance().isDownloading(rowData.getCid())) {
					if (paused)
					{
						progressBar1.setProgress(0);
						verticalColorStrip.setBackgroundColor(Color.parseColor("#df273b"));
						progressPercentSection.setBackgroundColor(Color.parseColor("#ffe8eb"));
						progressPercentage.setText(context.getResources().getString(R.string.queued));
						
					}else {
						progressBar1.setProgress(0);
						 verticalColorStrip.setBackgroundColor(Color.parseColor("#df273b"));
						progressPercentSection.setBackgroundColor(Color.parseColor("#ffe8eb"));
					 }	
					progressBar1.setSecondaryProgress(progress);
					 
				}else{
					progressBar1.setProgress(0);
			        verticalColorStrip.setBackgroundColor(Color.parseColor("#df273b"));
			        progressPercentSection.setBackgroundColor(Color.parseColor("#ffe8eb"));
					progressBar1.setSecondaryProgress(progress);

				}
				
				// Tapping the percentage area or the whole row opens the same pause/resume dialog,
				// because openDownload is called with false.
				progressPercentSection.setOnClickListener(new OnClickListener() {
					  
					@Override
					public void onClick(View arg0 ) {
					 	openDownload(rowData,false);
					}
				});
					  
 			   
 			   	listView.setBackgroundResource(R.drawable.button_pressed);					
					
				listView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						openDownload(rowData,false);
					}
				});

			} catch (Exception e) {
				logError(e, "ListAdapter");
			}
 
			// The fallback keeps the ListView from receiving a null view when neither inflation
			// nor a recycled view gave one.
			if (null != listView)
				return listView;
 
			Utils.logMessage("e", "DownloadManagerView", "getView() returning null view");
			return new View(context);
		}
		
		
	}
	
	
	/**
	 * Always hides the spinner. It then shows the not-found text only when listArray is empty.
	 */
	public final void updateEmptyState() {
		progressBar.setVisibility(View.GONE);
		if (listArray.size() > 0) {
			notFoundText.setVisibility(View.GONE);
 		} else {
			notFoundText.setVisibility(View.VISIBLE);
 		}
	}
	
	public final void copyRecordsToVisible() {
		// Clears then refills from downloaddatas, so rows removed from the database disappear at
		// the next copy.
		listArray.clear();
		listArray.addAll(downloaddatas);
	}
 
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
 
		case R.id.back_section:
			finishActivity();
			break;
		default:
			break;
		}

	}

	public View getRootView() {
		return rootView;
	}


	/**
	 * Typefaces are created before initializeViews because that method applies them to the
	 * widgets. The layout is inflated with no parent, and the caller attaches rootView.
	 */
	public void buildView(int downloadmanagerview) {
		try {
			lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Montserrat_Light.ttf");
			regularTypeface = Typeface.createFromAsset(activity.getAssets(), "Montserrat_Regular.ttf");
			semiBoldTypeface = Typeface.createFromAsset(activity.getAssets(), "Montserrat_SemiBold.ttf");
			// Uses the same font file as lightTypeface.
			descriptionTypeface = Typeface.createFromAsset(activity.getAssets(), "Montserrat_Light.ttf");
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			if (inflater != null) {
				rootView = inflater.inflate(downloadmanagerview, null);
			}
			initializeViews();
		} catch (Exception e) {
			logError(e, "Build View");
		}
	}
	
	@SuppressLint("NewApi")
	public final void initializeViews() {
		try {
			backButton = (ImageView) rootView.findViewById(R.id.back);
			listView = (ListView) rootView .findViewById(R.id.listView);
			TextView titleTextView = (TextView) rootView.findViewById(R.id.category_name);
			notFoundText = (TextView) rootView.findViewById(R.id.notfound);
			progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarDownloads);
			RelativeLayout back_section = (RelativeLayout) rootView.findViewById(R.id.back_section);
			final RelativeLayout overlayTrainingScreen=(RelativeLayout)rootView.findViewById(R.id.overlayTrainingScreen);
			RelativeLayout btnGotIt=(RelativeLayout)rootView.findViewById(R.id.btnGotIt);
			TextView txtMyDownloadDescription=(TextView)rootView.findViewById(R.id.txtMyDownloadDescription);
			TextView txtDeleteDescription=(TextView)rootView.findViewById(R.id.txtDeleteDescription);
			TextView txtCommentDescription=(TextView)rootView.findViewById(R.id.txtCommentDescription);
			TextView txtGotIt=(TextView)rootView.findViewById(R.id.txtGotIt);
			Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
			titleTextView.setText(activity.getResources().getString(R.string.download_manager));
			 progressBar.setVisibility(View.VISIBLE);
			 back_section.setBackgroundResource(R.drawable.button_pressed);
			 titleTextView.setTypeface(semiBoldTypeface);
			 notFoundText.setTypeface(lightTypeface);
			 back_section.setOnClickListener(this);
			
			AppVO videoVO=AppSession.getInstance().getMetaVO().getApplicationVO();
			// An empty or "null" header colour leaves the toolbar's layout colour. Otherwise "#"
			// is prepended, so a stored "336699" is parsed as "#336699". Dark mode uses a fixed
			// colour instead.
			if(videoVO.getHeaderColor() != null && videoVO.getHeaderColor().equals("") == false && videoVO.getHeaderColor().equalsIgnoreCase("null") == false)
			{
				if(Utils.isDarkMode(activity))
					toolbar.setBackgroundColor(Color.parseColor("#1D1D1D"));
				else
					toolbar.setBackgroundColor(Color.parseColor("#"+ videoVO.getHeaderColor()));
			}	
			// A DARK header style or system dark mode switches the back icon and title to white so
			// they stay visible on the toolbar.
			if(videoVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(activity)==true)
			{
				backButton.setImageResource(R.drawable.app_back_icon_white);
				titleTextView.setTextColor(activity.getResources().getColor(R.color.white));
			}

			// Sets an adapter right away, so later refreshes can take the notifyDataSetChanged
			// path.
			listView.setAdapter(new DownloadListAdapter(activity));
			txtMyDownloadDescription.setTypeface(descriptionTypeface);
			txtDeleteDescription.setTypeface(descriptionTypeface);
			txtCommentDescription.setTypeface(descriptionTypeface);
			txtGotIt.setTypeface(regularTypeface);

			// show the overlay screen if it is still pending
			if(AppSession.getInstance().isTrainingOverlayPending())
			{
				overlayTrainingScreen.setVisibility(View.VISIBLE);
			}
			// Returning true consumes every touch on the overlay, so the list behind it cannot be
			// tapped while it is visible.
			overlayTrainingScreen.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// If overlay screen visible then disable all touch events after that.
					return true;
				}
			});
			btnGotIt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						overlayTrainingScreen.setVisibility(View.GONE);
						Animation animationRotateLeft = AnimationUtils.loadAnimation(activity, R.anim.fade_in_stop);
						overlayTrainingScreen.setAnimation(animationRotateLeft);
						// Clearing the flag keeps the overlay hidden the next time this screen is
						// built.
						AppSession.getInstance().setTrainingOverlayPending(false);
					}catch (Exception e){
						logError(e,"initializeVariables onclick");
					}

				}
			});

		} catch (Exception e) {
			Utils.logException(e, "initializeVariables", "DownloadManagerView");
		}

	}
	
	
	public final void finishActivity() {
		activity.finish();

	}

	/**
	 * Show the pause/resume dialog for the list item, or open the content directly
	 * @param rowData data of the list item
	 * @param repotForQuiz true to open the content, false to show the pause/resume dialog
	 */
	public void openDownload(DataVO rowData,boolean repotForQuiz){
	 	try {
			// With false, only the dialog is shown. With true, the current cid and data are stored
			// in AppSession, marked as opened from downloads, and the content is opened directly.
			if(repotForQuiz == false)
			{
				showPauseResumeDialog(rowData);
			}
			else
			{
				AppSession.getInstance().setCurrentCid(rowData.getCid());
				AppSession.getInstance().setCurrentData(rowData);
				AppSession.getInstance().setOpenedFromDownloads(true);
				Utils.saveCidInfo(context, prefs, rowData.getCid(), "", -1, null);
				Utils.openContentOnClick(null,rowData,0,context,false);	
			}

		} catch (Exception e) {
			logError(e, "openContent");
		}
		
	}
	
	/**
	 * Display the Pause and Resume Dialog
	 * @param rowData data corresponds to the list position
	 */
	public final void showPauseResumeDialog(DataVO rowData)
	{
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Dialog);
		// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog's window reach the windows behind
		// it.
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				0xFF000000);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		DownloadActionDialog myDownload = new DownloadActionDialog(activity, this, dialog, rowData, null,null);
		// setupView must run before getContentView, since it builds the view that the dialog then
		// shows.
		myDownload.setupView(R.layout.videopauseresume);
		dialog.setContentView(myDownload.getContentView());
		dialog.show();
	}
	
	/**
	 * Pause the download of the given content
	 * @param cid  Content id of the video to be paused
	 */
	public void pauseDownload(String cid){
			// Observers from earlier calls are removed first, so this notice reaches only those
			// attached by addObserverByName for this cid.
			deleteObservers();
			Utils.addObserverByName(this, cid);
			// notifyObservers does nothing unless setChanged ran first. It also clears the changed
			// flag afterwards.
			setChanged();
			if (hasChanged()) {
				notifyObservers("paused");
			}			 
			
			int notificationId = AppDatabase.getInstance().getNotificationId(cid);
			// A notification id of 0 is treated as meaning no notification, so nothing is
			// cancelled.
			if (notificationId != 0) {
				DownloadNotifier.getInstance().cancelNotification(notificationId);
			}
	}
	
	
	/**
	 * Pause the download process and the refresh the download manager list
	 * @param rowData
	 */
	public void pauseAndRefresh(DataVO rowData){
		// paused state
		int paused_download = AppDatabase.getInstance().getDownloadProgress(rowData.getCid());
		// Stores the current progress together with the "false" flag. markDownloadActive stores
		// the same progress with "true", so a resumed download keeps its percentage.
		AppDatabase.getInstance().updateDownloadState(rowData.getCid(), ""+paused_download, "false");
		pauseDownload(rowData.getCid());
		reloadAndNotify(true);
		
	}
	
	
	/**
	 * Start the download if possible and refresh the list
	 * @param rowData
	 */
	public void startDownload(DataVO rowData) {
		// If seamless data is not allowed, only a toast is shown and the database is not touched.
		if (Utils.isSeamlessDataAllowed(activity)) {

			// Video and audio downloads respect the cellular setting; when it is off and Wi-Fi is
			// down, a notification is shown instead. PDF downloads ignore it. Any other type does
			// nothing.
			if (rowData.getType().equalsIgnoreCase("v")) {
				// Video reads the cellular setting from cellularPrefs and audio reads it from
				// wifiPrefs. With the three-argument constructor these are the same preferences
				// object.
				if (Utils.isDownloadOnCellularEnabled(context, cellularPrefs) == false) {
					Utils.logMessage("e",
							"Download Manager",
							"Inside don't download from Cellular");
					if (Utils.isWifiConnected(activity) == true) {
						Utils.logMessage("e", "Download Manager",
								"Inside Wifi Online");
						// online
						markDownloadActive(rowData);
						// The video URL is read from the database by cid, while audio uses
						// getContentUrl and PDF uses getAudioUrl from the row.
						Utils.queueVideoDownload(
								AppDatabase.getInstance().getVideoDownloadUrl(rowData.getCid()),
								rowData.getCid(), rowData, activity, null,
								3);
					} else
						NotificationHelper
								.handleNotification(
										activity,
										context.getResources()
												.getString(
														R.string.msgbox_title_Info),
										context.getResources()
												.getString(
														R.string.go_to_settings_message),
										179,
										0, false, "");
				} else {// download from cellular
					// In each branch, markDownloadActive writes the active state before the
					// download is queued.
					markDownloadActive(rowData);
					Utils.queueVideoDownload(
							AppDatabase.getInstance().getVideoDownloadUrl(rowData.getCid()),
							rowData.getCid(), rowData, activity, null,
							3);
				}
			} else if (rowData.getType().equalsIgnoreCase("AUDIO")) {
				if (Utils.isDownloadOnCellularEnabled(context, wifiPrefs) == false) {
					if (Utils.isWifiConnected(activity) == true) {
						markDownloadActive(rowData);
						Utils.queueVideoDownload(rowData.getContentUrl(),
								rowData.getCid(), rowData, activity, null,
								3);
					} else {
						NotificationHelper
								.handleNotification(
										activity,
										context.getResources()
												.getString(
														R.string.msgbox_title_Info),
										context.getResources()
												.getString(
														R.string.go_to_settings_message),
										179,
										0, false, "");
					}
				} else {// download from cellular
					markDownloadActive(rowData);
					Utils.queueVideoDownload(rowData.getContentUrl(),
							rowData.getCid(), rowData, activity, null,
							3);
				}
			} else if (rowData.getType().equalsIgnoreCase("pdf")) {
				try {
					Utils.logMessage("e", "Download Manager",
							"Inside download for other section");
					markDownloadActive(rowData);
					Utils.queueVideoDownload(rowData.getAudioUrl(),
							rowData.getCid(), rowData, activity, null,
							3);
				} catch (Exception e) {
					logError(e, "ListAdapter:pdf");
				}
			}
		} else {
			Toast.makeText(
					activity,
					activity.getResources().getString(
							R.string.internet_not_connected),
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Mark as active for download continue/resume
	 * @param rowData
	 */
	public final void markDownloadActive(DataVO rowData){
 		// Keeps the stored progress, so the list can show, for example, 40% right after resuming a
 		// download paused at 40.
 		int paused_percentage = AppDatabase.getInstance().getDownloadProgress(rowData.getCid());
		AppDatabase.getInstance().updateDownloadState(rowData.getCid(), ""+paused_percentage, "true");
		reloadAndNotify(true);
	}
	
	
	/**
	 * Cancel the download and remove the downloaded contents
	 * @param rowData
	 */
	public void cancelDownload(DataVO rowData) {
		try {
			// Removes the download-state row first. After that, fetchDownloadRecords no longer
			// includes this cid.
			AppDatabase.getInstance().deleteRecord(rowData.getCid(), "video_downloading_table", "_videocid");
 			
			// Files are deleted under both the external root and the app's internal files
			// directory.
			Utils.deleteContentFiles(new File(AppConfig.rootPath + "/dhq"), true, rowData.getCid());
		
			Utils.deleteContentFiles(new File(activity.getFilesDir(), "/dhq"), true, rowData.getCid());
			listArray.remove(rowData);
			// Unforced, so the database is reread only if the last read had rows.
			reloadAndNotify(false);

			
			// Notifies observers and clears the notification, then reports the deletion and
			// removes the remaining records.
			pauseDownload(rowData.getCid());
			deleteDownloadedContent(rowData);
 	   } catch (Exception e) {
			logError(e, "stopDownload");
		}
	}
	
	
	/**
	 * Cancel the download without refreshing the list, deleteFiles helps to decide whether the content
	 * files have to be removed or not
	 * @param rowData
	 * @param deleteFiles
	 */
	public void cancelDownloadQuietly(DataVO rowData,boolean deleteFiles) {
		try {
			
			// Unlike cancelDownload, this does not refresh the list, report to the server or
			// remove the data-table row. deleteFiles is passed straight to deleteContentFiles.
			AppDatabase.getInstance().deleteRecord(rowData.getCid(), "video_downloading_table", "_videocid");
 			
			Utils.deleteContentFiles(new File(AppConfig.rootPath + "/dhq"), deleteFiles, rowData.getCid());
		
			Utils.deleteContentFiles(new File(activity.getFilesDir(), "/dhq"), deleteFiles, rowData.getCid());
			listArray.remove(rowData);

			pauseDownload(rowData.getCid());
		 
			
	   } catch (Exception e) {
			logError(e, "stopDownloadWithoutUIChange");
		}
	}
	
	/**
	 * Report the deletion of the downloaded content and remove its records
	 * @param rowData
	 */
	public final void deleteDownloadedContent(DataVO rowData){
		
		// Sends the cid to the server as a delete request before the local records go. A local
		// broadcast then tells listeners to refresh the download manager.
		String deleteJson = Utils.buildDownloadContentDeleteJson(context,rowData.getCid());
		Utils.sendServiceRequest(context, "downloadContentDelete", deleteJson, "ContentDownload.aspx",276);
		AppDatabase.getInstance().removeDownload(rowData.getCid());
		AppDatabase.getInstance().deleteRecord(rowData.getCid(), "data", "_cid");
		Utils.sendLocalBroadcast("Update_DownloadMAnager", context,null);
		
	}
	
	
	/**
	 * Log an error raised in this view
	 * @param exception
	 * @param methodName
	 */
	public final void logError(Exception exception,String methodName) {
		Utils.logException(exception, methodName, "DownloadManagerView");
	}
	
	
	@Override
	public void onFileDownloadStarted() {
	}

	@Override
	public void onFileDownloadComplete(Integer notfictionId, Context context,	String rowCid) {
	}

	@Override
	public void onFileDownloadCancel() {
	}
}
