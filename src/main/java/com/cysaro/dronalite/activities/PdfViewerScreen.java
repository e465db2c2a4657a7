/*
 * Shows one downloaded PDF item, taken from the session's current content, and manages its
 * download, decryption, display and social actions. On creation it looks for the file under
 * AppConfig.rootPath and then the internal files directory. If neither holds it, or the stored
 * progress is below 100, it starts a download. Otherwise it runs a background decrypt task, after
 * which onPdfDecrypted renders the file in the embedded PDFView or hands it to an external viewer.
 * Download progress and server replies arrive as local broadcasts handled by ActionReceiver and
 * through DownloadListener callbacks. A per-cid encryption status in the preference file
 * "file_encryption_decryption_status_pref" links playPdf, onPdfDecrypted and onDestroy, which
 * decide whether the file is encrypted again.
 */
package com.cysaro.dronalite.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import app.ui.dialog.HeightAnimation;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.DownloadChecker;
import dhq__.helpers.FetchRequestFactory;
import app.notification.NotificationHelper;
import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.download.DownloadManager;
import app.dialogs.DownloadManagerView;
import dhq__.listeners.DownloadListener;
import dhq__.tasks.DecryptTask;
import dhq__.encryption.EncryptTask;
import dhq__.encryption.EncryptionExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as the DownloadListener that download code calls back through onFileDownloadStarted and
 * onFileDownloadComplete. It is also the single click listener for every top bar section wired in
 * setClickListeners, and the dialog dismiss listener, which does nothing.
 */
public class PdfViewerScreen extends AbstractAppPauseActivity implements DownloadListener , DialogInterface.OnDismissListener, View.OnClickListener{
	
	/**
	 * Embedded renderer that loadPdfView configures; on OS versions starting with 2.2 or 2.3 it is
	 * hidden in favour of the view-on-web section.
	 */
	public PDFView pdfView;
	public TextView pageCountView,contentStatsView;
	public RelativeLayout progressLayout,backSection,commentSection,
		topbarCommentSection,bookmarkSection,sharePdfSection,
	    downloadSection, recommendSection ,topBarSection,worthItSection, 
	    viewOnWebSection,contentLayout;
	public ProgressBar progressBar,encryptProgressBar;
	public TextView progressPercentageView,topbarProgressText;
	public DataVO dataVo;
	/**
	 * Set by playPdf to whichever of the two candidate paths exists. onPdfDecrypted renders it,
	 * sharing attaches it, and onDestroy re-encrypts only while it is non-null.
	 */
	public File pdfFile;
	/**
	 * cid is the key for every database lookup and for the encryption status preference. It is
	 * taken from dataVo in onCreate, which overrides the value read from default preferences.
	 */
	public String cid,uid,channelId; 
	public Toast toast;	
	/**
	 * Last percentage read from the database; -1 means no progress has been recorded yet, which
	 * updateDownloadStatus shows as queued or initializing.
	 */
	public int downloadProgress;
	/**
	 * Bound to the main looper so receiver and database code can post view changes onto the UI
	 * thread.
	 */
	public Handler handler=new Handler(Looper.getMainLooper());
	public ActionReceiver actionReceiver;
	public AppVO appVo;
	/**
	 * Stays empty until the like button is pressed; closeActivity then returns result code -1
	 * instead of 201 so the caller knows the like count changed.
	 */
	public   String actionState="";
	/**
	 * List position of the item in the calling screen, sent back in the result and in the close
	 * broadcast; -1 when unknown.
	 */
	public int position=-1;
	public TextView viewOnWebText,likeCountView,commentCountView;
	public ImageView likeImage,bookmarkImage,downloadImage;
	public SharedPreferences prefs;
	/**
	 * Set in onStart and passed to the fetch requests, so the request measures from the time the
	 * screen became visible.
	 */
	public long startTime=0L;
	/**
	 * Guards the open_pdf broadcast so only the first one opens the document; the view-on-web
	 * click resets it.
	 */
	public boolean pdfOpened=false;
	/**
	 * True when the cid is in the saveToDownloads table or after a save succeeds. It decides
	 * whether the download button asks to delete or to save, and stops the saved notification
	 * repeating.
	 */
	public  boolean contentDownloaded=false;
	public boolean canEmail=false;
	/**
	 * Set only after a decrypted file has been handed to a viewer; sharing by email is refused
	 * until then.
	 */
	public boolean pdfReady= false;
	public SharedPreferences encryptionStatusPrefs;
	
	
	/**
	 * Treats the database as the source of truth. The like and bookmark icons and the matching
	 * dataVo flags are reset from isLiked and isBookmarked, whatever dataVo held before.
	 */
	public final void updateFavoriteIcons() {
	    DataVO currentData = dataVo;
	    String currentCid = currentData.getCid();
	    
	    if (AppDatabase.getInstance().isLiked(currentCid)) {
	        Utils.logMessage("d","inside set values", "is data vo fav="+currentData.isFav());
	        likeImage.setImageResource(R.drawable.ic_like_filled);
	        currentData.setFav(true);
	    } else {
	        Utils.logMessage("d","inside set values", "is data vo fav="+currentData.isFav());
	        likeImage.setImageResource(R.drawable.ic_like_outline);
	        currentData.setFav(false);
	    }
	    
	    if (AppDatabase.getInstance().isBookmarked(currentCid)) {
	        bookmarkImage.setImageResource(R.drawable.ic_bookmark_filled_new);
	        currentData.setBookMarked(true);
	    }else{
	    	bookmarkImage.setImageResource(R.drawable.ic_bookmark_outline_new);
	        currentData.setBookMarked(false);
	    }
	}
	
	/**
	 * Announces the position so the list can refresh its counts. It returns -1, which equals
	 * Activity.RESULT_OK, when a like was toggled and 201 otherwise, then finishes. Any failure is
	 * logged and the screen stays open.
	 */
	public final void closeActivity() {
		try{
			Bundle bundle=new Bundle();
			bundle.putInt("itemPosition",position);
			bundle.putBoolean("addMeToList",true);
			Utils.sendLocalBroadcast("Refresh_Update_Also_Seen_Count", this, bundle);
			if(!actionState.equalsIgnoreCase(""))					
				setResultWithPosition(-1);
			else
				setResultWithPosition(201);
			finish();
		}catch(Exception e){
			logError(e, "closeActivity");
		   }
		}

	public void logError(Exception e, String methodName) {
		Utils.logException(e, methodName, "PdfViewerScreen");
	}
	
	/**
	 * Shows the progress area in place of the download icon and fills both texts from the stored
	 * percentage. With decryptionInProgress the percentage goes into the secondary bar. The
	 * primary bar then shows one less when paused, for example 40 paused gives secondary 40 and
	 * primary 39, and 0 otherwise. Without it the primary bar carries the percentage. Every call
	 * in this class passes false.
	 */
	public final void updateDownloadStatus(boolean decryptionInProgress){
	
		boolean downloadPaused = AppDatabase.getInstance().isDownloadPaused(cid);
		progressLayout.setVisibility(View.VISIBLE);
	    topbarProgressText.setVisibility(View.VISIBLE);
	    downloadImage.setVisibility(View.GONE);
	    progressBar.setMax(100);
	    downloadProgress = readDownloadProgress();
	    if (decryptionInProgress) {
	    	progressBar.setSecondaryProgress(downloadProgress);
			if (downloadPaused){
				progressBar.setProgress(downloadProgress-1);
			} else {
				progressBar.setProgress(0);
			}
	    } else {
	    	progressBar.setProgress(downloadProgress);
			progressBar.setSecondaryProgress(0);
	    }
	    
		if (downloadProgress != -1) {
			if (downloadPaused) {
				progressPercentageView.setText(downloadProgress + "% paused");
				topbarProgressText.setText(downloadProgress + "%");
			} else {
				// When not paused and not queued or active in DownloadChecker, only the lower text
				// gets the queued suffix; the top bar text keeps its previous value.
				if (DownloadChecker.isQueued(cid)
						|| DownloadChecker.isActive(cid)) {
					progressPercentageView.setText(downloadProgress + "%");
					topbarProgressText.setText(downloadProgress + "%");
				} else {
					progressPercentageView.setText(downloadProgress + "% "
							+ getResources().getString(R.string.queued));
				}
			}
		} else {
			// too many downloads are already running
			if (countQueuedDownloads() >= 3) {
				progressPercentageView.setText(getResources().getString(
						R.string.queued));
			} else {
				progressPercentageView.setText(getResources().getString(
						R.string.initializing_download));
			}
		}		    
	}
	
	/**
	 * Counts stored download ids whose progress lies in 0 to 99. Finished (100) and unstarted (-1)
	 * entries are skipped, so progresses 20, 100, -1 and 0 give a count of 2.
	 */
	public final int countQueuedDownloads(){
		ArrayList<String> queued = AppDatabase.getInstance().getDownloadedContentIds();
		int count = 0;
		for(int i =0;i<queued.size();i++){
			String queuedCID = queued.get(i);
			int queuedDP  = AppDatabase.getInstance().getDownloadProgress(queuedCID);
			if( queuedDP>=0 && queuedDP <100){
			   ++count;
			} 
		}
		return count;
	}
	
	
	
	
	/**
	 * Stamps dataVo with the current date and stores progress under the session's current cid. If
	 * the screen's cid has no row in video_downloading_table, it saves the content, first
	 * inserting a download record with progress "-1" when the audio URL is set, not "NA", and the
	 * type is pdf. Otherwise it marks the existing row as 100 and not downloading.
	 */
	public final void saveDownloadState(long downloadEnd,long totalFileSize){
		dataVo.setContent_downloaddate(Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
		AppDatabase.getInstance().saveDownloadProgress(AppSession.getInstance().getCurrentCid(),
			dataVo, downloadEnd,totalFileSize);
	    //IF CONTENT IS NOT DOWNLOADED PREVIOUSLY SAVE IN DOWNLOADED CONTENT TABLE
		if(!AppDatabase.getInstance().existsInTable(cid,"video_downloading_table", "_videocid")){
			if (!dataVo.getAudioUrl().equals("")
					&& !dataVo.getAudioUrl().equalsIgnoreCase("NA")
					&& dataVo.getType().equalsIgnoreCase("pdf")) {
				AppDatabase.getInstance().insertDownloadRecord(dataVo.getCid(),
					 "-1", "true", dataVo.getContentUrl());
			}
			AppDatabase.getInstance().saveContent(dataVo);
		 }else{//IF CONTENT EXISTS UPDATE STATUS
			// Formats the date and parses it back, so the stored timestamp has the same
			// whole-second precision as the yyyy-MM-dd HH:mm:ss string.
			long lastdownloaddate = Utils.parseTimestamp(Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
			AppDatabase.getInstance().updateDownloadState(cid,"100","false","",lastdownloaddate);
		 }
	    
	}

	
	/**
	 * Inner class, so it reads and changes the activity's fields directly. The first if-chain
	 * handles download and open actions and the second chain everything else. Each action string
	 * appears in one chain only, so at most one branch runs. Any exception, such as a missing
	 * "bundle" extra, is caught and logged.
	 */
	public class ActionReceiver extends BroadcastReceiver {

		public ActionReceiver() {
		}

		@Override
		public void onReceive(Context context, final Intent intent) {
			try{
				if (intent.getAction().equals("Start_Download")){
					 refreshDownloadUi();
				}else if (intent.getAction().equals("action_progress_update")) {
					// The percentage sits in a nested Bundle under "bundle", keyed by the action
					// name itself, and is applied on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							  setDownloadProgress(intent.getExtras().getBundle("bundle")
									  .getInt("action_progress_update"));
						}
					});						
				}else if (intent.getAction().equals("Stop_Download")){
					 refreshProgress();
				}else if (intent.getAction().equals("open_pdf")) {
					// Opens only while this screen or the comments dialog is on top. Status 1 is
					// stored before playPdf so the file is known to be in the encrypted state
					// while the decrypt task runs.
					String currentActivity = Utils.getTopActivityName(PdfViewerScreen.this);
					if (currentActivity.equalsIgnoreCase(PdfViewerScreen.class.getName()) 
							|| currentActivity.equalsIgnoreCase(CommentsDialogThemeActivity.class.getName())) {
						if(!pdfOpened){
							if (!Utils.getOsVersion().startsWith("2.3")
					    			&& !Utils.getOsVersion().startsWith("2.2")) {
								pdfOpened = true;
								setEncryptionStatus(1);
								playPdf(false);
					    	} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										viewOnWebSection.setVisibility(View.VISIBLE);
										pdfView.setVisibility(View.GONE);
									}
								});

							}
						}
					}

				}
				
				// Second chain: evaluated for every action, but none of its actions overlap with
				// the first chain.
				if (intent.getAction().equals("action_update_likes_views_on_list")){
					updateLikesData();
				}else if (intent.getAction().equals("finish_all_activities_close_app")){
					finish();
				}else if (intent.getAction().equals("action_bookmark_unsuccessful")){
					// Bookmark has not saved. Reset button
					int itemPosition= intent.getExtras().getBundle("bundle").getInt("itemPosition");
					if(itemPosition==-1){
							runOnUiThread(new Runnable() {
									@Override
									public void run() {
											if(AppDatabase.getInstance().isBookmarked(cid)){
												AppDatabase.getInstance().setBookmarkState(cid,0);
												bookmarkImage.setImageResource(R.drawable.ic_bookmark_outline_new);
												dataVo.setBookMarked(false);														
											}else{
												AppDatabase.getInstance().setBookmarkState(cid,1);
												bookmarkImage.setImageResource(R.drawable.ic_bookmark_filled_new);
												dataVo.setBookMarked(true);
											}
										}
									});
						}
				}else if (intent.getAction().equals("action_delete_content")){
					// The static flag is consumed: it is cleared after one delete request is sent,
					// so a repeated broadcast does not send a second request.
					if (VideoPlayerScreen.deleteContentAllowed){
						setEncryptionStatus(0);
						final String body = Utils.buildDownloadContentDeleteJson(PdfViewerScreen.this,cid);
						Utils.sendServiceRequest(PdfViewerScreen.this,
								"downloadContentDelete",body, "ContentDownload.aspx",276);
						VideoPlayerScreen.deleteContentAllowed=false;
					}
				} else if (intent.getAction().equals("action_no_delete_content")) {
						handler.post(new Runnable() {
						@Override
						public void run() {
							if (!appVo.getHeaderStyle().equalsIgnoreCase("DARK") && (!Utils.isDarkMode(PdfViewerScreen.this))) {
								downloadImage.setImageResource(R.drawable.ic_download_completed_24dp);
							} else {
								downloadImage.setImageResource(R.drawable.ic_download_completed_24dp);
							}
						}
					});
	
				}
				else if (intent.getAction().equals("action_Delete_successfull")){
					// delcid stays null when the broadcast carries no bundle, and is passed to
					// deleteContent as it is.
					String delcid = null;
					Bundle bundle = intent.getExtras().getBundle("bundle");
					if(bundle != null){
						delcid = bundle.getString("cidToDelete");
					}
					deleteContent(delcid);
				}else if (intent.getAction().equals("action_Delete_unsuccessfull")){
					showSingleToast(getResources().getString(R.string.Message_Content_not_deleted));
					
				}else if (intent.getAction().equals("action_save_successfull")){
					// Records the save with an end of 0 and a total size of 1, shows the completed
					// icon and raises the saved notification only once, using contentDownloaded.
					// It then adds one to the stored download count.
					intent.getExtras().getBundle("bundle");
					saveDownloadState(0L,1L);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!appVo.getHeaderStyle().equalsIgnoreCase("DARK") && (!Utils.isDarkMode(PdfViewerScreen.this))) {
								downloadImage.setImageResource(R.drawable.ic_download_completed_24dp);
							} else {
								downloadImage.setImageResource(R.drawable.ic_download_completed_24dp);
							}
							if(!contentDownloaded){
								NotificationHelper.handleNotification(PdfViewerScreen.this, getResources().getString(R.string.saved_title),
									getResources().getString(R.string.saved_message), 11, 0, false,"");
								contentDownloaded = true;
							}
						}
					});
					AppDatabase.getInstance().updateDownloadCount(AppSession.getInstance().getCurrentCid(), 1L);
				}else if (intent.getAction().equals("action_save_unsuccessfull")){
					showSingleToast(getResources().getString(R.string.Message_content_not_saved));
				}
			}catch(Exception e){
				logError(e, "onReceive");
			}
		
	}
			
	}
	
	/**
	 * Reads the status stored under the cid key, 0 when nothing has been stored; the preferences
	 * are reopened on each call.
	 */
	public int getEncryptionStatus(){
		
		encryptionStatusPrefs=getSharedPreferences("file_encryption_decryption_status_pref", Context.MODE_PRIVATE);
		int status = encryptionStatusPrefs.getInt(cid,0);
		return status;
	}
		
	
	// decrypts the stored pdf in the background before it is shown
	public void startDecryptTask(File f, String filePath, String fileCid,
			boolean fromDecryptUI) {
		// Both progress views are made visible before the task is handed to the shared executor,
		// so they show while decryption runs; onPdfDecrypted hides them again.
		encryptProgressBar.setVisibility(View.VISIBLE);
		contentStatsView.setVisibility(View.VISIBLE);
		DecryptTask task = new DecryptTask(f, filePath, fileCid, fromDecryptUI,
				PdfViewerScreen.this, canEmail, dataVo.getAudioUrl());
		EncryptionExecutor.getInstance().getExecutor().execute(task);
	}
	
	// encrypts the stored pdf again in the background
	public void runEncryptTask(String uiCode ) {
		EncryptTask task = new EncryptTask(canEmail, cid, dataVo,
				PdfViewerScreen.this, getEncryptionStatus(), uiCode);
		EncryptionExecutor.getInstance().getExecutor().execute(task);
	}
	/**
	 * commit writes synchronously before returning, so a getEncryptionStatus right after sees the
	 * new value; failures are only logged.
	 */
	public void setEncryptionStatus(int status){
		try{			
			encryptionStatusPrefs = getSharedPreferences("file_encryption_decryption_status_pref",Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = encryptionStatusPrefs.edit();
			editor.putInt(cid,status);
			editor.commit();
		}catch(Exception e){
			logError(e, "setFileEncryptionStatusInSharedPrefs");
		   }
	}


	/**
	 * Also refreshes the downloadProgress field as a side effect.
	 */
	public int readDownloadProgress() {
		downloadProgress = AppDatabase.getInstance().getDownloadProgress(cid);
		return downloadProgress;
	}
	
		/**
		 * Puts the value into the primary bar and clears the secondary one. -1 leaves both texts
		 * unchanged. At 100, refreshProgress finds the value outside 0 to 99 and swaps the
		 * progress area for the download icon.
		 */
		public final void setDownloadProgress(final int p) {
			downloadProgress = p ;
			progressBar.setProgress(p);
			progressBar.setSecondaryProgress(0);
			if (p != -1){
				progressPercentageView.setText(p + "%");	
				topbarProgressText.setText(p + "%");
			} 
			if (p == 100) {
				refreshProgress();
				contentStatsView.setVisibility(View.VISIBLE);
			}
			
		}

	
	/**
	 * Needs appVo and dataVo already set, because header colours, social sections, counts and the
	 * recommend flag are read from them. If dataVo is null the dataVo calls throw, and onCreate's
	 * catch then finishes the screen.
	 */
	public final void bindViews() {		
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		encryptProgressBar = (ProgressBar) findViewById(R.id.encryptDecryptProgressBar);
		progressPercentageView = (TextView) findViewById(R.id.txtProgressPercentage);
		topbarProgressText = (TextView) findViewById(R.id.txtTopbarProgressPercentage);
		contentStatsView=(TextView)findViewById(R.id.contentStats);
		viewOnWebText=(TextView)findViewById(R.id.txt_view_on_web);
		progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		pdfView = (PDFView) findViewById(R.id.pdfview);
	
		
		ImageThumbLayout logoImage = (ImageThumbLayout)findViewById(R.id.logo);
		backSection = (RelativeLayout)findViewById(R.id.backSection);
		viewOnWebSection = (RelativeLayout)findViewById(R.id.viewOnWebSection);
		topbarCommentSection = (RelativeLayout)findViewById(R.id.topbarCommentSection);
		commentSection = (RelativeLayout)findViewById(R.id.commentSection);
		worthItSection= (RelativeLayout)findViewById(R.id.worth_itSection);
		bookmarkSection = (RelativeLayout)findViewById(R.id.btn_Inside_BookmarkSection);
		sharePdfSection = (RelativeLayout)findViewById(R.id.sharePDFSection);
		downloadSection= (RelativeLayout)findViewById(R.id.downloadSection);
		recommendSection = (RelativeLayout)findViewById(R.id.bottomRecommendSection);
		likeImage=(ImageView)findViewById(R.id.imgLike);
		bookmarkImage=(ImageView)findViewById(R.id.imgBookmark);
		downloadImage=(ImageView)findViewById(R.id.btnDownload);
		ImageView download=(ImageView) findViewById(R.id.inside_download);
		ImageView back_image=(ImageView) findViewById(R.id.back);
		pageCountView=(TextView)findViewById(R.id.topbarPageCount);
		likeCountView=(TextView)findViewById(R.id.txtLikes);
		commentCountView=(TextView)findViewById(R.id.txtComments);
		RelativeLayout topBar = (RelativeLayout)findViewById(R.id.topBar);
		contentLayout = (RelativeLayout)findViewById(R.id.content_layout);
		topBarSection=(RelativeLayout)findViewById(R.id.topBarSection);
		
		// In landscape the content takes the screen width, in portrait it matches the parent
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeLayout();
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		}
		// A header colour is applied only when it is non-empty and not the text "null". It is
		// prefixed with "#" and parsed, and dark mode replaces it with a fixed dark grey.
		if (appVo.getHeaderColor() != null && !appVo.getHeaderColor().equals("") && !appVo.getHeaderColor().equalsIgnoreCase("null")){
			if (Utils.isDarkMode(PdfViewerScreen.this)) {
				topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
			} else {
				topBar.setBackgroundColor(Color.parseColor("#" + appVo.getHeaderColor()));
			}
		}
		
		if (appVo.getHeaderStyle().equalsIgnoreCase("DARK") || (Utils.isDarkMode(PdfViewerScreen.this))) {
			back_image.setImageResource(R.drawable.close_white);
			topbarProgressText.setTextColor(getResources().getColor(R.color.white));
			pageCountView.setTextColor(getResources().getColor(R.color.white));
			downloadImage.setImageResource(R.drawable.ic_save_cms);
			download.setImageResource(R.drawable.ic_share_cms_24_new);
			pageCountView.setTextColor(getResources().getColor(R.color.white));
		} else {
			topbarProgressText.setTextColor(getResources().getColor(R.color.dgray));

		}		
		
		if (!appVo.isAllowSocial()) {
			topbarCommentSection.setVisibility(View.GONE);
			commentSection.setVisibility(View.GONE);
			worthItSection.setVisibility(View.GONE);
			recommendSection.setVisibility(View.GONE);
		} else {
			topbarCommentSection.setVisibility(View.VISIBLE);
			commentSection.setVisibility(View.VISIBLE);
			worthItSection.setVisibility(View.VISIBLE);
			recommendSection.setVisibility(View.VISIBLE);			
		}
		
		// The comment count is written only when above zero, so zero leaves the layout's default
		// text; both positive branches write the same text.
		if (appVo.isAllowSocial()) {
			if (dataVo.getComments() == 1L)
				commentCountView.setText(dataVo.getComments() + " ");
			else if (dataVo.getComments() > 0L)
				commentCountView.setText(dataVo.getComments() + " ");
			likeCountView.setText(dataVo.getLikes() + " ");
		}
		
		/* Check If the content can be recommended */
		if (dataVo.isCan_recommend()) {
			recommendSection.setVisibility(View.VISIBLE);
		} else {
			recommendSection.setVisibility(View.GONE);
		}
		
		applyTypefaces();		
		setClickListeners();
	//aligning Width and height of all Layout individually
		alignTopBarWidths();
		
		// Glide loads the application's top bar icon into the logo, showing the bundled logo until
		// the load finishes.
		DrawableTypeRequest<String> arb = Glide.
       		    with(this).
       		    load(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon());
        
		arb.placeholder(R.drawable.topbar_logo);
		
		arb.into(logoImage);
		
		updateFavoriteIcons();
		
	}
	
	///////////////////notify server download status/////////////////////////
	public void  notifyServerDownload(String audioUrl){
		if (Utils.isSeamlessDataAllowed(this)){
	    	DownloadManager downloadManager = new DownloadManager(this);
	    	downloadManager.queueDownload(this, cid, AppDatabase.getInstance().getDownloadProgress(cid), audioUrl, dataVo, 3);
		}
	}

	/**
	 * Builds a content URI through the FileProvider authority so the mail app can read the file. A
	 * subject that is null or the text "null" becomes empty. The HTML signature with the user's
	 * name and email is flattened to plain text. Request code 20 is ignored by onActivityResult,
	 * and any failure is only logged.
	 */
	public void invokeEmailClient(Context context, String subject, String info, File file) {
		try {
			Uri fileUri = FileProvider.getUriForFile(context, "com.cysaro.ijp.fileprovider", file);
			SpannableString signature = new SpannableString(Html.fromHtml("<br/><br/>Thanks and Regards<br/><br/>"
					+ AppSession.getInstance().getMetaVO().getUserVO().getName() + "<br/>"
					+ AppSession.getInstance().getMetaVO().getUserVO().getEmailID()));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			if (subject != null && !subject.equalsIgnoreCase("null")) {
				intent.putExtra(Intent.EXTRA_SUBJECT, Utils.decodeUnicodeEscapes(subject));
			} else {
				intent.putExtra(Intent.EXTRA_SUBJECT, "");
			}
			intent.putExtra(Intent.EXTRA_TEXT, Utils.decodeUnicodeEscapes(signature.toString()));
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
			startActivityForResult(intent, 20);
		} catch (Exception e) {
			Utils.logException(e, "invokeEmailClient", "PDFViewer");
		}
	}
	
	
	// Pass parameter true to open the document in an external viewer
	// and false to show it inside this screen
	public final void playPdf(boolean fromReceiver) {
		// The pdf is looked for first under AppConfig.rootPath, then in the internal files dir.
		// Either status leads to the decrypt task, which shows the progress views itself.
		try {
			// Without external storage the user gets a notification and no decryption starts.
			if (Utils.isExternalStorageAvailable()) {
				// check if pdf file already exists in sd card
				String filePath = AppConfig.rootPath + "/dhq/PDF/" + cid + ".pdf";
				pdfFile = new File(filePath);
				if(pdfFile.exists()){
					if(getEncryptionStatus()==1){
						encryptProgressBar.setVisibility(View.VISIBLE);
						contentStatsView.setVisibility(View.VISIBLE);	
						startDecryptTask(pdfFile, filePath,cid, fromReceiver);
					}else
						startDecryptTask(pdfFile, filePath,cid, fromReceiver);
				}else{
					// otherwise look for the pdf in the internal files directory
					String baseFilePath = (getFilesDir() + "/dhq/PDF/" + cid + ".pdf");
					pdfFile = new File(baseFilePath);
					if(pdfFile.exists()){
						if(getEncryptionStatus()==1){
							encryptProgressBar.setVisibility(View.VISIBLE);
							contentStatsView.setVisibility(View.VISIBLE);						
							startDecryptTask(pdfFile, baseFilePath,cid, fromReceiver);
						}else
							startDecryptTask(pdfFile, baseFilePath,cid, fromReceiver);
					}else{
						//cannot open message
						AppDatabase.getInstance().deleteRecord(cid,"video_downloading_table", "_videocid");
						NotificationHelper.handleNotification(this, getResources().getString(R.string.content_cannot_open),
						getResources().getString(R.string.content_deleted_by_user), 175, 0, false,"");
						Utils.reportError(175, "URL "+baseFilePath + " Error:"+baseFilePath,AppSession.getInstance().getDeviceId(this), this,null);
					}
				}
			} else {
				NotificationHelper.handleNotification(this,getResources().getString(R.string.video_playing_error),
						getResources().getString(R.string.sdcard_removed), 175, 0, false,"");
			}
		} catch (Exception e) {
			logError(e, "playPDFButtonPressed");
		}
	}

	/**
	 * Renders only while this screen or the comments dialog is on top. A true flag, which the
	 * view-on-web click passes through playPdf, opens an external viewer; false renders in place.
	 * The status update and the hiding of progress views sit outside the try, so they run even
	 * when rendering fails.
	 */
	public void onPdfDecrypted(boolean fromReceiver){
		try{	
		String currentActivity = Utils.getTopActivityName(PdfViewerScreen.this);
		if (currentActivity.equalsIgnoreCase(PdfViewerScreen.class.getName()) 
				|| currentActivity.equalsIgnoreCase(CommentsDialogThemeActivity.class.getName())) {
			if (fromReceiver)
				openPdfViewer(FileProvider.getUriForFile(this, "com.cysaro.ijp.fileprovider", pdfFile));
			else{
				loadPdfView(pdfFile);
			}
			pdfReady = true;
			}
			
			if(contentStatsView.getVisibility()==View.VISIBLE){
				HeightAnimation heightAnim = new HeightAnimation(contentStatsView,700, 1);
				heightAnim.setStartHeight(contentStatsView.getHeight());
				contentStatsView.startAnimation(heightAnim);
			}
			
		}catch(Exception e){
			logError(e, "DecryptPDFTask:onPost");
		   }
		// Status 3 is set by onDestroy when it finds 2; here it becomes 1 and the file is
		// encrypted again at once. Any other status is reset to 0.
		if(getEncryptionStatus()==3){
			setEncryptionStatus(1);
			runEncryptTask("bi");
		}else
			setEncryptionStatus(0);
		encryptProgressBar.setVisibility(View.GONE);
		contentStatsView.setVisibility(View.GONE);
	}
	

		
	/**
	 * The action list must match the strings compared in onReceive, since unlisted actions never
	 * reach the receiver.
	 */
	public final void registerActionReceiver() {
		    IntentFilter intentFilter = new IntentFilter();
		    intentFilter.setPriority(1);
			intentFilter.addAction("Start_Download");
			intentFilter.addAction("Stop_Download");
			intentFilter.addAction("action_progress_update");
			intentFilter.addAction("open_pdf");
			intentFilter.addAction("action_update_likes_views_on_list");
			intentFilter.addAction("finish_all_activities_close_app");
			intentFilter.addAction("action_bookmark_unsuccessful");
			intentFilter.addAction("action_delete_content");
			intentFilter.addAction("action_no_delete_content");
			intentFilter.addAction("action_save_successfull");
			intentFilter.addAction("action_save_unsuccessfull");
			intentFilter.addAction("action_Delete_successfull");
			intentFilter.addAction("action_Delete_unsuccessfull");
			// Registered once in onCreate and unregistered in onDestroy.
			Utils.registerLocalReceiver(this, intentFilter, actionReceiver);

	}
	
	
	/**
	 * Reuses the launching intent as the result and adds the list position and the session's
	 * current like count, both as strings.
	 */
	public final void setResultWithPosition(int resultcodefavorite){
		
		Intent returnIntent=getIntent();
		returnIntent.putExtra("listItemPos", ""+position);
		returnIntent.putExtra("likesCount", ""+AppSession.getInstance().getCurrentContent().getLikes());
		setResult(resultcodefavorite,returnIntent);
	}

	/**
	 * Makes each top bar button square. Every section's width is set to the top bar section's
	 * layout height, so a height of 56 px gives each section a width of 56 px.
	 */
	public void alignTopBarWidths(){
		int height = getWindowManager().getDefaultDisplay().getHeight(); 
		int width = getWindowManager().getDefaultDisplay().getWidth(); 
		height = topBarSection.getLayoutParams().height;

		worthItSection.getLayoutParams().width=height;
		bookmarkSection.getLayoutParams().width=height;
		sharePdfSection.getLayoutParams().width=height;
		topbarCommentSection.getLayoutParams().width=height;
		downloadSection.getLayoutParams().width=height;
		
	}
	
		
	/**
	 * Moves the session's like count by one in the direction of the stored like state: +1 when the
	 * database says liked, -1 otherwise. The icon change is posted to the main thread because the
	 * receiver calls this.
	 */
	public final void updateLikesData(){
		try{
				if(AppDatabase.getInstance().isLiked(dataVo.getCid())){
					AppSession.getInstance().getCurrentContent().setLikes(
							AppSession.getInstance().getCurrentContent().getLikes()+1L);
					dataVo.setFav(true);					
						handler.post(new Runnable() {
						@Override
						public void run() {
							likeImage.setImageResource(R.drawable.ic_like_filled);
						}
					});
				}else if(!AppDatabase.getInstance().isLiked(dataVo.getCid())){
					AppSession.getInstance().getCurrentContent().setLikes(
							AppSession.getInstance().getCurrentContent().getLikes()-1L);
					dataVo.setFav(false);
						handler.post(new Runnable() {
						@Override
						public void run() {
							likeImage.setImageResource(R.drawable.ic_like_outline);
						}
					});
				}			
			}catch(Exception e){
				logError(e, "setLikesData");
			}
	}
	
		
	
	public void setClickListeners(){
		bookmarkSection.setOnClickListener(this);
		worthItSection.setOnClickListener(this);
		sharePdfSection.setOnClickListener(this);
		commentSection.setOnClickListener(this);
		topbarCommentSection.setOnClickListener(this);
		backSection.setOnClickListener(this);
		viewOnWebSection.setOnClickListener(this);
		downloadSection.setOnClickListener(this);
		recommendSection.setOnClickListener(this);
	}

	
	/**
	 * Loads the three fonts from assets on every call and applies them to the text views bound in
	 * bindViews.
	 */
	public void applyTypefaces() {
		
		Typeface font_regular = Typeface.createFromAsset(getAssets(),
				"Montserrat_Regular.ttf");
		Typeface font_light = Typeface.createFromAsset(getAssets(),
				"Montserrat_Light.ttf");
		Typeface font_semibold = Typeface.createFromAsset(getAssets(),
				"Montserrat_SemiBold.ttf");
		
		progressPercentageView.setTypeface(font_light);
		topbarProgressText.setTypeface(font_semibold);
		pageCountView.setTypeface(font_light);
		viewOnWebText.setTypeface(font_light);
		contentStatsView.setTypeface(font_light);
		likeCountView.setTypeface(font_regular);
		commentCountView.setTypeface(font_regular);
	}
	
	
	/**
	 * Keeps one Toast so repeated messages replace the text instead of stacking. On the first call
	 * toast is null, the call throws, and the catch creates the toast and logs the exception.
	 */
	public final void showSingleToast(String message) {
		try {
			// throws while the toast has not been created yet
			toast.getView().isShown();
			toast.setText(message);
		} catch (Exception e) {
			// toast has not been initialized
			toast = Toast.makeText(PdfViewerScreen.this, message,
					Toast.LENGTH_SHORT);
			logError(e, "showSingleToast");
		}
		toast.show();
	}
	
	/**
	 * Runs only with data allowed. A first download saves the content and a row with progress "-1"
	 * and downloading "true". The timestamp comes from the date string just set on dataVo. Then
	 * the download is queued and the progress area is shown.
	 */
	public void startDownload(String audioUrl) {
		try{
		if (Utils.isSeamlessDataAllowed(PdfViewerScreen.this)) {
			
			if(!AppDatabase.getInstance().existsInTable(cid, "video_downloading_table", "_videocid")){
				long lastdownloaddate;
				AppDatabase.getInstance().saveContent(dataVo);
				dataVo.setContent_downloaddate(Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));			
				lastdownloaddate = Utils.parseTimestamp(dataVo.getContent_downloaddate());
				AppDatabase.getInstance().updateDownloadState(cid, "-1", "true", audioUrl,lastdownloaddate);				
			}
			notifyServerDownload(audioUrl);			
			updateDownloadStatus(false);			
		} else {
			NotificationHelper.handleNotification(PdfViewerScreen.this,getResources().getString(R.string.systemmessage),
					getResources().getString(R.string.no_connectivity), 11, 0, false,"");
		}
		}catch(Exception e){
			logError(e, "startDownload");
		   }
	}
	
	 /**
	  * Updates texts and visibility first, then the bar from a fresh database read.
	  */
	 public void refreshDownloadUi() {
		    updateDownloadStatus(false);
			setDownloadProgress(readDownloadProgress());
		 }
/////////////////////////////////OnDownloadListener overrides//////////////////////////
	 @Override
	public void onFileDownloadCancel() {
	}
	 
	 @Override
	 public void onFileDownloadStarted() {
		 refreshDownloadUi();
	 }
	 
	 /**
	  * A finished download hides the progress area once the stored progress is 100 and starts
	  * encryption with code "bi".
	  */
	 @Override
	 public void onFileDownloadComplete(Integer tag, Context context, String filepath) {
		 refreshProgress();
		 runEncryptTask("bi");
	 }
	/////////////////////////////////self overrides//////////////////////////
	@Override
	public void onBackPressed() {
		// closeActivity sets the result and finishes before the default back handling runs.
		closeActivity();
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 103 belongs to the external viewer; on OS versions starting with 2.2 or 2.3 this
		// screen cannot render the file, so it closes when the viewer returns.
		if (requestCode == 103
				&& (Utils.getOsVersion().startsWith("2.3")
					|| Utils.getOsVersion().startsWith("2.2"))){
			finish();
		}
	}

	/**
	 * The receiver is registered before anything can throw, so onDestroy can always unregister it.
	 * A missing or non-numeric "position" extra throws into the catch, which finishes only when
	 * dataVo is still null. Without extras, cid and position come from default preferences, and
	 * cid is later replaced by dataVo's cid.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_viewer_screen);
		appVo = AppSession.getInstance().getMetaVO().getApplicationVO();
		ActivityHelper.setupActivity(this);
		app.data.ActivityHelper.init(this);
		Utils.onScreenCreated();
		try {
			actionReceiver = new ActionReceiver();
			registerActionReceiver();
			pdfOpened = false;
			if (intent.getExtras() != null) {
				position = Integer.parseInt(intent.getExtras().get("position").toString());
				if ((uid = intent.getExtras().get("uid").toString()) == null) {
					uid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext()));
				}
				intent.getExtras().getBoolean("search");
			} else {
				SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				cid = defaultPrefs.getString("cid", "n/a");
				position = defaultPrefs.getInt("position", -1);
				defaultPrefs.getBoolean("search", false);
			}
			dataVo = AppSession.getInstance().getCurrentContent();
			channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(this), this);
			bindViews();
			if (dataVo != null) {
				AppConfig.setActiveCid(cid = dataVo.getCid());
				canEmail = dataVo.isCan_email();
				if (AppDatabase.getInstance().existsInTable(cid, "saveToDownloads", "_cid")) {
					contentDownloaded = true;
					if (!appVo.getHeaderStyle().equalsIgnoreCase("DARK") && !Utils.isDarkMode(this)) {
						downloadImage.setImageResource(R.drawable.ic_download_completed_24dp);
					} else {
						downloadImage.setImageResource(R.drawable.ic_download_completed_24dp);
					}
				}
				String filePath = AppConfig.rootPath + "/dhq/PDF/" + cid + ".pdf";
				File file = new File(filePath);
				String internalFilePath = getFilesDir() + "/dhq/PDF/" + cid + ".pdf";
				File internalFile = new File(internalFilePath);
				// Neither path holds the file: any stale download row is removed, the download
				// starts and the encryption status is reset to 0.
				if (!file.exists() && !internalFile.exists()) {
					AppDatabase.getInstance().deleteRecord(cid, "video_downloading_table", "_videocid");
					startDownload(dataVo.getAudioUrl());
					updateDownloadStatus(false);
					setEncryptionStatus(0);
				} else if ((downloadProgress = AppDatabase.getInstance().getDownloadProgress(cid)) == 100) {
					progressLayout.setVisibility(View.GONE);
					if (!Utils.getOsVersion().startsWith("2.3")
							&& !Utils.getOsVersion().startsWith("2.2")) {
						playPdf(false);
					} else {
						viewOnWebSection.setVisibility(View.VISIBLE);
						pdfView.setVisibility(View.GONE);
					}
				} else {
					startDownload(dataVo.getAudioUrl());
					updateDownloadStatus(false);
				}
				if (canEmail) {
					sharePdfSection.setVisibility(View.VISIBLE);
				}
				pdfReady = false;
			}
		} catch (Exception e) {
			logError(e, "onCreate");
			if (dataVo == null) {
				finish();
			}
		}
	}
	
	/**
	 * Restores this screen's cid as the active one before the resume logic runs.
	 */
	@Override
	public void onResume(){
		//set the content id to fetch the correct data for resume.
			AppConfig.setActiveCid(cid);
			Utils.refreshAppState();
			prefs = getSharedPreferences("pause_resume_info_Pref",Context.MODE_PRIVATE);
			Utils.onAppResumed(PdfViewerScreen.this, prefs);
			super.onResume();
	}
	
	@Override
	public void onPause(){	
		Utils.reportTimeSpentOnScreenSleep(this);
		super.onPause();
	}
	
	/**
	 * If a file was located and the status is not 2, it is encrypted again now. Status 2 is turned
	 * into 3 instead, and onPdfDecrypted re-encrypts later when it sees 3. The receiver is then
	 * unregistered.
	 */
	@Override
	public void onDestroy(){
		
		if(pdfFile!=null && getEncryptionStatus()!=2)
			runEncryptTask("");
		else if(getEncryptionStatus()==2){
			setEncryptionStatus(3);
		}
		Utils.unregisterLocalReceiver(this, actionReceiver);
		super.onDestroy();
	}
	
	/**
	 * Only the content width changes: in landscape the screen width, in portrait the full parent.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	setLandscapeLayout();
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
	    }

	}

	/**
	 * Uses the display width in pixels as a fixed content width.
	 */
	public final void setLandscapeLayout() {
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(screenWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Passes the item's ids and counts as strings. The cid falls back to the session's current cid
	 * when dataVo's cid is empty. Notification types other than COMMENT_KF and LIKE_KF are sent as
	 * empty. NEW_TASK is added when shouldUseNewTask returns false, and MULTIPLE_TASK when
	 * shouldUseNoHistory returns false.
	 */
	public final void openCommentsDialog(boolean startFromNotifications, String notificationType) {
		try {
			Intent intent = new Intent(this, CommentsDialogThemeActivity.class);
			uid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this));
			intent.putExtra("uid", uid);
			if (!dataVo.getCid().equals("")){
				intent.putExtra("cid", dataVo.getCid());
			} else {
				intent.putExtra("cid", AppSession.getInstance().getCurrentCid());
			}
			intent.putExtra("channel_id", channelId);
			intent.putExtra("likesCount", "" + dataVo.getLikes());
			intent.putExtra("commentsCount", "" + dataVo.getComments());
			intent.putExtra("listItemPosition", "" + position);
			if (startFromNotifications) {
				intent.putExtra("fromNotifications", true);
			} else {
				intent.putExtra("fromNotifications", false);
			}
			
			if (notificationType.equals("COMMENT_KF")) {
				intent.putExtra("notificationType", "COMMENT_KF");
			} else if (notificationType.equals("LIKE_KF")) {
				intent.putExtra("notificationType", "LIKE_KF");
			} else {
				intent.putExtra("notificationType", "");
			}

			if (!AppSession.getInstance().shouldUseNewTask()) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (!AppSession.getInstance().shouldUseNoHistory()) {
				intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			}			
			startActivityForResult(intent, 20);
		} catch (Exception e) {
			logError(e, "openCommnetsDialog");
		}

	}
	

    @Override
	public void onClick(View view) {
		 String arguments = "";
		 switch (view.getId()) {
		// Toggles the bookmark optimistically: the icon, dataVo and the stored state change first,
		// then a setBookmark request goes to Community.aspx. A failure broadcast tagged -1 flips
		// them back.
		case R.id.btn_Inside_BookmarkSection:
				if (dataVo.isBookMarked()){
					bookmarkImage.setImageResource(R.drawable.ic_bookmark_outline_new);
					dataVo.setBookMarked(false);
					channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(PdfViewerScreen.this),this);
					AppDatabase.getInstance().setBookmarkState(dataVo.getCid(), 0);
					JSONObject outerObject;
					try {
						outerObject = new JSONObject();
						outerObject.put("type", "setBookmark");
						JSONObject innerObject = new JSONObject();
						innerObject.put("channel_id", channelId);
						innerObject.put("uid", uid);
						innerObject.put("cid", cid);
						innerObject.put("bookmark_status", "0");
						outerObject.put("data", innerObject);
						arguments = outerObject.toString();
						Utils.logMessage("d", "request json","==" + arguments);
					} catch (Exception e1) {
						logError(e1, "btn_Inside_BookmarkSection");
					}
					Utils.startDataDownloadTask(dataVo,PdfViewerScreen.this,arguments,"Community.aspx", 276,-1);

				}else{
					bookmarkImage.setImageResource(R.drawable.ic_bookmark_filled_new);
					dataVo.setBookMarked(true);
					AppDatabase.getInstance().setBookmarkState(dataVo.getCid(), 1);
					JSONObject outerObject;
					try {
						outerObject = new JSONObject();
						outerObject.put("type", "setBookmark");
						JSONObject innerObject = new JSONObject();
						innerObject.put("channel_id", channelId);
						innerObject.put("uid", uid);
						innerObject.put("cid", cid);
						innerObject.put("bookmark_status", "1");
						outerObject.put("data", innerObject);
						arguments = outerObject.toString();
						Utils.logMessage("d", "request json","==" + arguments);
					} catch (Exception e1) {
						logError(e1, "btn_Inside_BookmarkSection");
					}
					Utils.startDataDownloadTask(dataVo,PdfViewerScreen.this,arguments,"Community.aspx", 276,-1);
				}
		break;
		// Opens the user list only with data allowed and a recommendable item; the static loading
		// flag on UserListActivity is set after the activity is started.
		case R.id.bottomRecommendSection:
				if (Utils.isSeamlessDataAllowed(PdfViewerScreen.this)) {
					if (dataVo.isCan_recommend()) {
						Intent intent = new Intent(PdfViewerScreen.this,
								UserListActivity.class);
						intent.putExtra("ContentId", dataVo.getCid());
						startActivity(intent);
						overridePendingTransition(R.anim.page_navbottomtotop,
								R.anim.fade_in);
						UserListActivity.isLoadingActive = true;
					} else {
						Toast.makeText(
								PdfViewerScreen.this,
								getResources().getString(
										R.string.content_not_recommendable),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					NotificationHelper.handleNotification(
							PdfViewerScreen.this,
							getResources()
									.getString(R.string.systemmessage),
							getResources()
									.getString(R.string.no_connectivity),
							11, 0, false,"");
				}
			break;
		// Clearing pdfOpened and passing true makes the decrypted file open in an external viewer.
		case R.id.viewOnWebSection:
				pdfOpened = false;
				playPdf(true);
			break;

		case R.id.commentSection:
		case R.id.topbarCommentSection:
			openCommentsDialog(false, "");
			break;

		// Saved content triggers a notification: resume (182) while downloading, pause (181) when
		// paused, otherwise a delete confirmation (177). Unsaved content is posted to saveToDb,
		// and the save is recorded when action_save_successfull arrives.
		case R.id.downloadSection:
			try {
				if (Utils.isSeamlessDataAllowed(PdfViewerScreen.this)) {
					if (contentDownloaded) {
						if (isDownloadInProgress()) {
							NotificationHelper.handleNotification(
									getApplicationContext(),
									getResources().getString(
											R.string.download),
									getResources()
											.getString(
													R.string.downloading_resume_message),
									182,
									0, false, cid);
						} else if (isDownloadPaused()) {
							NotificationHelper.handleNotification(
									getApplicationContext(),
									getResources().getString(
											R.string.download),
									getResources()
											.getString(
													R.string.downloading_pause_message),
									181,
									0, false, cid);
						} else {
							NotificationHelper
									.handleNotification(
											getApplicationContext(),
											getResources().getString(
													R.string.delete_title),
											getResources()
													.getString(
															R.string.delete_message),
											177,
											0, false, cid);
						}
					} else {
						final String body = Utils.buildDownloadJson(
								PdfViewerScreen.this, cid, "KB");
						Utils.postToServer(PdfViewerScreen.this,"saveToDb", body,"ContentDownload.aspx",276,"");
					}
				} else {
					Toast.makeText(
							PdfViewerScreen.this,
							getResources().getString(
									R.string.internet_not_connected),
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				logError(e, "downloadSection");
			}

			break;

		// Sharing needs pdfReady and an existing file. When pdfFile is set but missing, no message
		// is shown.
		case R.id.sharePDFSection:
			try{
				if(pdfReady){
					
				if (pdfFile != null && pdfFile.exists() && pdfFile.isFile()) {
					invokeEmailClient(this,dataVo.getTitle(), dataVo.getInfo(),pdfFile);
					} else {
						if (pdfFile == null)
							Toast.makeText(this,getResources().getString(R.string.pdf_not_fullyLoaded_wait),Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this,getResources().getString(R.string.pdf_not_fullyLoaded_wait),Toast.LENGTH_SHORT).show();
				}
			}catch(Exception e){
				logError(e, "sharePDFSection");
			   }
			break;
			
	
		case R.id.backSection:
			closeActivity();
			break;

		// A liked item loses one from the number shown in the text, trimmed of the trailing space
		// bindViews adds, so "5 " becomes 4. An unliked item shows dataVo's likes plus one. Failed
		// parsing leaves the text as it is. actionState records the change for closeActivity, and
		// the database and server get 0 or 1.
		case R.id.worth_itSection:
			channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(PdfViewerScreen.this),this);
			Utils.logMessage("d","is fav==", "==" + dataVo.isFav());
			if (AppDatabase.getInstance().isLiked(cid)) {
				int currentLikes = 0;
				try {
					currentLikes = Integer.parseInt(likeCountView.getText()
							.toString().trim());
					if (currentLikes > 0)
						likeCountView.setText("" + (currentLikes - 1));
				} catch (Exception e) {

				}
				likeImage.setImageResource(R.drawable.ic_like_outline);
				dataVo.setFav(false);
				actionState = "decremented";

				AppDatabase.getInstance().updateLikeCount(dataVo.getCid(), 0,(int) dataVo.getLikes());
				Utils.sendLikeRequest(PdfViewerScreen.this,dataVo.getCid(), uid, channelId, "0",	"setLike");

			} else {
				int currentLikes = 0;
				try {
					currentLikes = (int) dataVo.getLikes() + 1;
					likeCountView.setText("" + currentLikes);
					
				} catch (Exception e) {
					
				}
				likeImage.setImageResource(R.drawable.ic_like_filled);
				dataVo.setFav(true);
				actionState = "incremented";
				AppDatabase.getInstance().updateLikeCount(dataVo.getCid(), 1,(int) dataVo.getLikes());
				Utils.sendLikeRequest(PdfViewerScreen.this,dataVo.getCid(), uid, channelId, "1","setLike");

			}

			break;
		}
		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	}
			
	@Override
	public void onStart() {
		super.onStart();
		startTime =  System.currentTimeMillis();
	}
	
	/**
	 * The active cid is cleared only for content whose type is not pdf.
	 */
	@Override
	public void onStop() {
		if(!dataVo.getType().equalsIgnoreCase("pdf"))
			AppConfig.setActiveCid(null);
		super.onStop();
	}

	/**
	 * A progress of 0 to 99 is shown in the secondary bar with the primary at 0. Anything else,
	 * finished (100) or unstarted (-1), hides the progress area and shows the download icon.
	 */
	public void refreshProgress(){
		final int progress =  AppDatabase.getInstance().getDownloadProgress(cid);
		downloadProgress = progress;
		if(downloadProgress >= 0 && downloadProgress<100){
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(downloadProgress);
		} else {
				progressLayout.setVisibility(View.GONE);
				topbarProgressText.setVisibility(View.GONE);
				downloadImage.setVisibility(View.VISIBLE);
			}
	}
	
	public boolean isDownloadPaused() {
		return AppDatabase.getInstance().isDownloadPaused(cid);
	}
	
	public boolean isDownloadInProgress(){
		return AppDatabase.getInstance().isDownloading(cid);
	}
	
	/**
	 * The parameter shadows the cid field, so the rows removed and the broadcast use the
	 * broadcast's value, which can be null. For PDF items any running download is cancelled
	 * quietly and the progress area is replaced by the icon.
	 */
	public final void deleteContent(String cid){
		contentDownloaded = false;
		AppDatabase.getInstance().deleteContent(cid);
		AppDatabase.getInstance().deleteRecord(cid, "data", "_cid");
		final Bundle bundle = new Bundle();
	    bundle.putString("cidToDelete", cid);
	    Utils.sendLocalBroadcast("Update_DownloadMAnager_after_delete_content", this, bundle);
		handler.post(new Runnable() {
		@Override
		public void run() {
			if (!appVo.getHeaderStyle().equalsIgnoreCase("DARK") && (!Utils.isDarkMode(PdfViewerScreen.this))) {
				downloadImage.setImageResource(R.drawable.ic_save_cms_gray);
			} else {
				downloadImage.setImageResource(R.drawable.ic_save_cms);
			}
		}

	});
		
		if(dataVo.getType().equalsIgnoreCase("PDF")){
			final DownloadManagerView downloadManager = new DownloadManagerView(PdfViewerScreen.this,
					 getSharedPreferences("cidInfoPref", MODE_PRIVATE));
			downloadManager.cancelDownloadQuietly(dataVo,true);
			progressLayout.setVisibility(View.GONE);
			topbarProgressText.setVisibility(View.GONE);
			downloadImage.setVisibility(View.VISIBLE);
		}
		
	}
		
		/**
		 * Renders the file from page 0 with 10 dp spacing, a scroll handle, vertical swiping and
		 * double-tap zoom. Loading reports "1/N" and starts a fetch request, and page changes show
		 * the zero-based page plus one. Memory errors and open failures are shown as toasts.
		 * markContentOpened runs even when the file is missing.
		 */
		public final void loadPdfView(File f) {
			try {
						if (f.exists() && f.isFile()) {
							try {
								pdfView.setBackgroundColor(getResources().getColor(R.color.gray_view_on_web));
									com.github.barteksc.pdfviewer.PDFView.Configurator configurator =
										pdfView.fromFile(f);
									configurator.defaultPage(0);					
									configurator.spacing(10); // in dp
									configurator.scrollHandle(new DefaultScrollHandle(PdfViewerScreen.this));
									configurator.enableSwipe(true);
									configurator.swipeHorizontal(false);
									configurator.enableDoubletap(true);
								configurator
										.onLoad(new OnLoadCompleteListener() {
											@Override
											public void loadComplete(int nbPages) {
												pageCountView.setText("1/" + nbPages);
												Utils.startFetchTask(PdfViewerScreen.this, FetchRequestFactory.getInstance().buildRequest(
														cid, dataVo, 0,PdfViewerScreen.this, startTime));
											}
										});

								configurator.onPageChange(new OnPageChangeListener() {

									@Override
									public void onPageChanged(int page,int pageCount) {
										pageCountView.setText((page + 1) + "/"+ pageCount);

									}
								});
								// A read error drops the download row and downloads again, using
								// content data reloaded from the database rather than the field.
								configurator.onError(new OnErrorListener() {
									
									@Override
									public void onError(Throwable t) {
										// the file cannot be read, so it is downloaded again
										AppDatabase.getInstance().deleteRecord(cid,"video_downloading_table", "_videocid");
										DataVO dataVo = AppDatabase.getInstance().getContentData(cid);
										startDownload(dataVo.getAudioUrl());
									}
								});
								configurator.load();
				        } catch (OutOfMemoryError e) {
			                Toast.makeText(PdfViewerScreen.this, getResources().getString(R.string.error_outOf_memory)+e.toString(),Toast.LENGTH_LONG).show();
	        		    } catch (NoSuchFieldError e) {
			                Toast.makeText(PdfViewerScreen.this,getResources().getString(R.string.opening_file_problem)+ e.toString(), Toast.LENGTH_LONG).show();
	        		    } catch (Exception e) {
			                Toast.makeText(PdfViewerScreen.this, getResources().getString(R.string.opening_file_problem)+ e.toString(), Toast.LENGTH_LONG).show();
	        			}
	        		
	        }else {
	        	   Toast.makeText(PdfViewerScreen.this,getResources().getString(R.string.file_not_available), Toast.LENGTH_SHORT).show();
	        }
			AppDatabase.getInstance().markContentOpened(cid, dataVo);
			}catch(Exception ex){
				logError(ex, "viewPdf");
			}
			
}
	
		// opens the pdf in an external viewer app
		public final void openPdfViewer(final Uri filepath)  {
			Intent target = new Intent(Intent.ACTION_VIEW);
			 target.setDataAndType(filepath,"application/pdf");
			 target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    try{
			    	startActivityForResult(target, 103);
			    	AppDatabase.getInstance().markContentOpened(cid, dataVo);
			    	Utils.startFetchTask(this, FetchRequestFactory.getInstance().buildRequest(
			    			cid, dataVo,0,PdfViewerScreen.this,startTime));
			    } catch (ActivityNotFoundException e) {
			    	// instruct the user to install a PDF reader
			    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(PdfViewerScreen.this);
					 alertDialog.setTitle(getResources().getString(R.string.no_pdfreader_found));
				        // Setting Dialog Message
					 alertDialog.setMessage(getResources().getString(R.string.download_market));
			   

				        // Setting OK Button
				        alertDialog.setPositiveButton(getResources().getString(R.string.yes),
				        		new DialogInterface.OnClickListener() {
				        			@Override
				        			public void onClick(DialogInterface dialog, int which) {
				        				Intent myIntent = new Intent(Intent.ACTION_VIEW);
				        				try{
				        					myIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
				        					startActivity(myIntent);              
				        				}catch(Exception e){
				        					 myIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.adobe.reader"));
				        					 startActivity(myIntent);	
				        				}
				        				PdfViewerScreen.this.finish();
				        			}
				        		});
			      
				        // Setting Cancel Button
				        alertDialog.setNegativeButton(getResources().getString(R.string.no_thanks),
				        		new DialogInterface.OnClickListener() {
				        			@Override
				        			public void onClick(DialogInterface dialog, int which) {
				        				PdfViewerScreen.this.finish();
				        			}
				        		});
				        AlertDialog opaline = alertDialog.create();
				        opaline.show();


			    	
			    	logError(e, "viewPdf");
			    }
		}
			
}
