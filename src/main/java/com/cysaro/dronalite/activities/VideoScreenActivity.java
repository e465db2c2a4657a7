/*
 * Shows one content item of a type such as "v", "audio", "article", "embed", "n", "s", "form",
 * "q", "p", "pdf", "wu" or "ig", and runs its audio playback, download, save, delete, like,
 * bookmark, share and comment actions. onCreate restores the content id from the cidInfoPref
 * preferences and then from the launch intent, binds the layout through initViews, and then either
 * reads stored data through loadDataFromDb or starts a LongContentTask2. Once data is in,
 * applyLoadedData and populateViews fill the views from currentData. Audio runs in a bound
 * MediaPlayerService whose connection callback syncs the seekbar and play icon. A local
 * DownloadEventReceiver, registered in onCreate and unregistered in onDestroy, turns download,
 * save, delete, bookmark and playback broadcasts into database and view updates, while AppSession,
 * AppDatabase and several SharedPreferences files carry state between this screen and the rest of
 * the app.
 */
package com.cysaro.dronalite.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.custom.PagerContainer;
import com.cysaro.dronalite.custom.ParallaxScrollView;
import com.cysaro.dronalite.custom.TapAwareRelativeLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.services.MediaPlayerService;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.LongJsonVO;
import com.cysaro.dronalite.vo.LongJsonVODownloadsDb;
import com.cysaro.dronalite.vo.SlidesVO;
import com.cysaro.ijp.R;

import dhq__.listeners.DownloadListener;
import dhq__.listeners.ScrollCallback;
import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;
import app.download.DownloadManager;
import dhq__.encryption.EncryptionExecutor;
import dhq__.encryption.EncryptionHelper;
import dhq__.encryption.EncryptTask;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import dhq__.helpers.FetchRequestFactory;
import app.notification.DownloadChecker;
import app.notification.NotificationHelper;
import dhq__.media.DownloadStateHelper;
import app.dialogs.MediaQualityDialog;
import app.net.ApiClient;
import app.tasks.LongContentTask2;
import dhq__.tasks.UpNextTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the click listener for every button wired in initViews, as the DownloadListener handed
 * to DownloadManager.queueDownload, and as the dismiss listener of the save dialog so saveDialog
 * is cleared when that dialog closes.
 */
public class VideoScreenActivity extends AbstractAppPauseActivity implements OnClickListener,
		DownloadListener, OnDismissListener {

	/**
	 * View references, all assigned in initViews after setContentView; they stay null when
	 * onCreate finishes early because no content id was found.
	 */
	public RelativeLayout playButtonSection, playAudioSection, stopAudioSection, videoLayout,
			surveySection, startSurveySection, audioLayout, videoImageLayout, downloadImage2,
			openInWebSection, srcUrlSection, topbarCommentSection, overlayTrainingScreen, gotItSection,
			bookmarkSection, worthItSection, shareSection, viewOnWebSection, topBar, topBarSection,
			progressDotsLayout, progressLayout, backSection, bottomBarButtonSection, youMightSection,
			hoursAgoSection, recommendSection, submittingOverlay, youMightBackground, scrollViewItem,
			contentLayout;

	public TapAwareRelativeLayout tapAwareLayout;

	/**
	 * Slide list of a "p" item, taken from currentData in applyLoadedData; its size picks the
	 * singular or plural slide label.
	 */
	public ArrayList<SlidesVO> slides = new ArrayList<SlidesVO>();

	public TextView perishInfoText, questionText, slideCountText, recommendText, viewOnWebText,
			categoryText, durationText, descriptionText, commentsText, progressPercentText, hoursAgoText,
			srcUrlText, youMightText, youMightTitleText, audioDurationText, progressText, bufferingText,
			downloadDescriptionText, gotItText, topbarProgressText, minsText, typeText, statusInfoText,
			attemptNoText;

	public ImageView bookmarkImage, likeImage, downloadImage, openInWebImage, descriptionEndPointImage,
			youMightCloseImage, playAudioImage, playImage;

	public GifImageView thumbnailProgressGif;

	public ProgressBar contentProgressBar;

	public WebView descriptionWebView;

	public View paddingView;

	public EditText titleEdit;

	public ImageView middleVerticalStrip, bottomVerticalStrip, topVerticalStrip, backImage,
			topBarCommentBackground;

	public Dialog saveDialog;

	public ProgressBar progressBar;

	public ParallaxScrollView parallaxScrollView;

	public ImageThumbLayout videoImageThumb, logoThumb;

	public SeekBar audioSeekBar;

	public ViewPager imagePager;

	public PagerContainer pagerContainer;

	/**
	 * Item shown on screen. It starts as an empty DataVO and is replaced by applyLoadedData, while
	 * onStop, onDestroy and onConfigurationChanged read its type and thumbnail whether or not
	 * loading finished.
	 */
	public DataVO currentData = new DataVO();

	/**
	 * Suggested item for the "you might" section; setYouMightContent reads it, and a tap on that
	 * section makes it the session's current item and opens it.
	 */
	public DataVO youMightData = new DataVO();

	/**
	 * Row from the downloads store for currentCid, or null when the item was never saved;
	 * loadDataFromDb and onCreate both compare its stored cid with currentCid before using it.
	 */
	public LongJsonVODownloadsDb downloadedContent;

	/**
	 * Item read from the downloads store or the general cache; applyLoadedData copies it into
	 * currentData.
	 */
	public DataVO cachedData;

	public ApiClient contentHelper;

	/**
	 * Local receiver created and registered in onCreate and unregistered in onDestroy, so
	 * broadcasts reach this screen only while it exists.
	 */
	public DownloadEventReceiver downloadReceiver;

	public MediaPlayerService playerService;

	/**
	 * Latest seekbar refresh posted by startProgressTimer; each run posts a new one while the
	 * service is playing.
	 */
	public Runnable seekUpdateTask;

	/**
	 * Created on the thread that constructs the activity, which is the main thread, so every
	 * Runnable posted to it runs on the UI thread.
	 */
	public Handler handler = new Handler();

	public LongContentTask2 dataLoadTask;

	/**
	 * Position of the item in the list that opened this screen, -1 when unknown; it goes back in
	 * results and broadcasts so that list can refresh the matching row.
	 */
	public int itemPosition = -1;

	public int downloadProgress;

	public int barHeight;

	/**
	 * Position of the suggested item; always -1 here because setYouMightContent resets it.
	 */
	public int youMightPosition = -1;

	/**
	 * Becomes 1 once the item's URL has been opened in the in-app web view; sendBackResult passes
	 * it to FetchRequestFactory with the visit record.
	 */
	public int openInAppFlag = 0;

	/**
	 * Number of pending form responses shown in the pending-submissions dialog; it stays 1 unless
	 * the first pending request holds a form_response_bunch array, whose length replaces it.
	 */
	public int formResponseCount = 1;

	/**
	 * Position and total handed to saveDownloadProgress; set to 0 and 1 each time a save
	 * completes.
	 */
	public long playbackPosition = 0;

	public long playbackTotal = 0;

	public String currentCid;

	public String userId;

	/**
	 * Extra line of item info read from the intent or preferences; populateViews shows it only
	 * when it is not empty.
	 */
	public String perishInfo = "";

	/**
	 * Restored from preferences; COMMENT_KF or LIKE_KF makes onCreate open the comments dialog
	 * straight away.
	 */
	public String notificationType = "";

	/**
	 * Empty until the like button is used, then "incremented" or "decremented"; any non-empty
	 * value makes sendBackResult set RESULT_OK for the caller.
	 */
	public String likeAction = "";

	public String audioPath = null;

	public String channelId;

	/**
	 * Records where the last download-state change came from ("switchedFromDownloads" or
	 * "switchedFromDelete"); onContentSaved turns it into the callFromSavedDownloads flag.
	 */
	public String switchSource = "";

	public String youMightCid;

	public String youMightTitle;

	/**
	 * True between a successful bind and unbindPlayerService; guards unbindService, which throws
	 * for a connection that is not bound.
	 */
	public boolean serviceBound = false;

	public boolean searchEnabled;

	public boolean cascadeQuiz;

	/**
	 * True when the item was found in the downloads store or the general cache instead of being
	 * fetched; passed on to the gallery screen.
	 */
	public boolean loadedFromCache = false;

	/**
	 * True when the item sits in the downloads store. It makes the download button act on the
	 * existing download (resume, pause or delete) instead of starting a new save, and keeps
	 * setThumbnail from resetting the download icon.
	 */
	public boolean callFromSavedDownloads = false;

	/**
	 * Set when a save is posted straight from the download button; onContentSaved then shows a
	 * saved notification, and the save-successful broadcast clears it.
	 */
	public boolean pendingSaveToDb = false;

	/**
	 * Result of the cellular-download setting, read each time an "audio" item's download button is
	 * tapped.
	 */
	public boolean audioDownloadAllowed;

	public boolean canEmail = false;

	public CustomDialog pendingSubmissionsDialog;

	/**
	 * Loaded in onResume: pause/resume info, the cellular-download setting and the per-item
	 * encryption status.
	 */
	public SharedPreferences pauseResumePrefs, cellularDownloadPrefs, encryptionStatusPrefs;

	/**
	 * Stored requests for this item that are still waiting to be sent; filled in onCreate for "s"
	 * and "form" items and posted one by one from the pending-submissions dialog.
	 */
	public ArrayList<String> pendingResponses;

	/**
	 * Single toast reused by showSingleToast so repeated messages replace each other instead of
	 * queueing.
	 */
	public Toast toast;

	public AppVO appVO;

	/**
	 * Remaining quiz attempts from AppDatabase. -1 and -2 hide the counter and still let
	 * openContentScreen open the quiz, while 0 blocks it.
	 */
	public int quizAttempts = -1;

	/**
	 * Time the screen was created, in epoch milliseconds; sendBackResult passes it with the visit
	 * record.
	 */
	public long openedAtMillis = 0;

	public ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name,
		                               IBinder s) {
			MediaPlayerService.PlayerBinder binder = (MediaPlayerService.PlayerBinder) s;
			playerService = binder.getService();
			serviceBound = true;
			// When the service is playing or has moved past position 0 on this same item, attach
			// the seekbar and progress timer to it.
			if (playerService.isPlaying()
					|| playerService.getCurrentPosition() > 0) {
				if (playerService.getCid().equalsIgnoreCase(currentCid)) {
					setupAudioControls();
				}
			}
			// The service holds another item. If the session says audio is playing, this binding
			// is dropped and playAudio starts this item, stopping the other one first.
			if (!playerService.getCid()
					.equalsIgnoreCase(currentCid)) {
				if (AppSession.getInstance().isAudioPlaying()) {
					unbindPlayerService();
					if (AppSession.getInstance().isAudioPlaying()) {
						playAudioImage.setImageResource(R.drawable.audiopause);
					}
					playAudio();
				}
			} else {
				// Same item, but the service is paused while the session expects playback, so it
				// is resumed.
				if (!playerService.isPlaying()
						&& AppSession.getInstance().isAudioPlaying()) {
					toggleAudioPlayback();
				}
			}
			// Auto-start is cleared after every connection, whichever branch ran.
			AppSession.getInstance().setAudioAutoStart(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the service is lost unexpectedly, not after
			// unbindService, which is why unbindPlayerService clears the flag itself.
			serviceBound = false;
		}
	};

	/**
	 * Called with the type of the loaded content. For a "pdf" that matches the current item it
	 * shows the loading dots and opens the PDF screen at once; any other type is ignored, and
	 * errors are only logged.
	 */
	public void processLongJsonResponse(String type) {
		try {
			if (type != null && type.equalsIgnoreCase("pdf")
					&& currentData.getType().equalsIgnoreCase(type)) {
				progressDotsLayout.setVisibility(View.VISIBLE);
				openContentScreen();
			}
		} catch (Exception e) {
			Utils.logException(e, "fnProcessOnLongJsonResponse", "VideoScreenActivity");
		}
	}

	/**
	 * Unbinds only when serviceBound says a binding exists, and clears the flag because
	 * onServiceDisconnected is not called for a normal unbind.
	 */
	public final void unbindPlayerService() {
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
		}
	}

	/**
	 * Shows the loading dots and content spinner and blocks the recommend button while the content
	 * task runs.
	 */
	public final void showLoadingState() {
		progressDotsLayout.setVisibility(View.VISIBLE);
		thumbnailProgressGif.setVisibility(View.GONE);
		contentProgressBar.setVisibility(View.VISIBLE);
		recommendSection.setClickable(false);
	}

	/**
	 * Runs after the server confirms a delete. It removes the download row and the stored data
	 * row, tells the download manager screen through a local broadcast, and resets the download
	 * icon on the UI thread. For "v", "audio" and "pdf" items it also clears the saved download
	 * state, hides the progress views and stops the player if that player holds the deleted item.
	 */
	public final void deleteDownloadedContentById(String cidToDelete) {
		AppDatabase.getInstance().removeDownload(cidToDelete);
		AppDatabase.getInstance().deleteRecord(cidToDelete, "data", "_cid");
		Bundle bundle = new Bundle();
		bundle.putString("cidToDelete", cidToDelete);
		Utils.sendLocalBroadcast("Update_DownloadMAnager_after_delete_content", VideoScreenActivity.this, bundle);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
						|| Utils.isDarkMode(VideoScreenActivity.this)) {
					downloadImage
							.setImageResource(R.drawable.download_white);
				} else {
					downloadImage.setImageResource(R.drawable.downloads);
				}
			}
		});
		// With this value set just before the check, callFromSavedDownloads ends false, so the
		// next tap on the download button offers a fresh save.
		switchSource = "switchedFromDelete";
		if (switchSource.equalsIgnoreCase("switchedFromDelete")) {
			callFromSavedDownloads = false;
		} else {
			callFromSavedDownloads = true;
		}
		if (currentData.getType().equalsIgnoreCase("v")
				|| currentData.getType().equalsIgnoreCase("audio")
				|| currentData.getType().equalsIgnoreCase("pdf")) {
			SharedPreferences cidInfoPref = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
			// Stores a not-downloaded state for the item in the cidInfoPref preferences through
			// DownloadStateHelper.
			new DownloadStateHelper(this, cidInfoPref).saveDownloadState(currentData, false);
			progressLayout.setVisibility(View.GONE);
			topbarProgressText.setVisibility(View.GONE);
			downloadImage.setVisibility(View.VISIBLE);
			try {
				// Stop the player if it is playing the deleted content.
				if (playerService != null
						&& playerService.getCid().equalsIgnoreCase(cidToDelete)) {
					if (playerService.isPlaying()) {
						stopAudioPlayback();
					}
					unbindPlayerService();
					stopPlayerService();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fills the identity fields only while no content id is known. A cid restored from preferences
	 * by restoreCidInfoFromPrefs therefore takes precedence over the intent. Defaults are position
	 * -1, search true and cascade quiz false.
	 */
	public final void readIntentExtras(Intent intent) {
		if (this.currentCid == null && intent != null) {
			this.currentCid = intent.getStringExtra("cid");
			this.itemPosition = intent.getIntExtra("position", -1);
			this.userId = intent.getStringExtra("uid");
			this.searchEnabled = intent.getBooleanExtra("search", true);
			cascadeQuiz = intent.getBooleanExtra("isCascadeQuiz", false);
			perishInfo = intent.getStringExtra("perishInfo");
			AppSession.getInstance().setCurrentCid(currentCid);
		}
	}

	/**
	 * Opens the PDF through an online document viewer page in a browser, with the PDF URL appended
	 * to the viewer query. When no app can handle the intent, nothing happens.
	 */
	public final void openPdfInViewer(Uri pdfURL) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + pdfURL),
					"text/html");
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Reads the last opened item from the cidInfoPref preferences; uid falls back to the user id
	 * stored for this device. onCreate and onResume call it before readIntentExtras, and failures
	 * are reported without stopping the screen.
	 */
	public final void restoreCidInfoFromPrefs() {
		try {
			SharedPreferences prefs = getSharedPreferences("cidInfoPref",
					Context.MODE_PRIVATE);
			currentCid = prefs.getString("cid", null);
			itemPosition = prefs.getInt("position", -1);
			userId = prefs.getString(
					"uid",
					AppDatabase.getInstance().getUserId(
							AppSession.getInstance().getDeviceId(
									getApplicationContext())));
			searchEnabled = prefs.getBoolean("search", true);
			cascadeQuiz = prefs.getBoolean("isCascadeQuiz", false);
			perishInfo = prefs.getString("perishInfo", "");
			notificationType = prefs.getString("notificationType", "");
			AppSession.getInstance().setCurrentCid(currentCid);
		} catch (Exception e) {
			Utils.reportError(9087,
					"Error in getCidInfoFromPreferences() VideoScreenActivity_New :"
							+ e.toString(), AppSession.getInstance()
							.getDeviceId(VideoScreenActivity.this),
					VideoScreenActivity.this, e);
		}
	}

	/**
	 * Builds the intent for the in-app web view with the current item attached as "datavo";
	 * callers add extras such as isOpenInBrowser and catId before starting it.
	 */
	public final Intent buildActionWebviewIntent(Context context, String actionurl, String actiontitle) {
		Intent actionWebviewIntent = new Intent(context, ActionButtonWebview.class);
		actionWebviewIntent.putExtra("url", actionurl);
		actionWebviewIntent.putExtra("title", actiontitle);
		actionWebviewIntent.putExtra("is_opening_content", true);
		actionWebviewIntent.putExtra("actionbuttonscreentype", 1);
		actionWebviewIntent.putExtra("datavo", currentData);
		return actionWebviewIntent;
	}


	/**
	 * Reads the per-item status keyed by currentCid from file_encryption_decryption_status_pref,
	 * returning 0 when nothing is stored; setEncryptionStatusPref writes the same key.
	 */
	public int getEncryptionStatus() {
		encryptionStatusPrefs =
				this.getSharedPreferences("file_encryption_decryption_status_pref",
						Context.MODE_PRIVATE);

		int result = encryptionStatusPrefs.getInt(currentCid, 0);
		return result;
	}

	/**
	 * Counts stored downloads whose progress lies between 0 and 99; -1 and 100 are skipped. For
	 * example, progress values 40, 100, -1 and 0 give 2. updateDownloadProgressView compares the
	 * count with 3.
	 */
	public final int countActiveDownloads() {
		ArrayList<String> queuedDownloads =
				AppDatabase.getInstance().getDownloadedContentIds();

		int activeDownloads = 0;

		for (int i = 0; i < queuedDownloads.size(); i++) {

			String cid = queuedDownloads.get(i);
			int percentDownloaded =
					AppDatabase.getInstance().getDownloadProgress(cid);
			if (percentDownloaded >= 0 && percentDownloaded < 100) {
				activeDownloads += 1;
			}
		}
		return activeDownloads;
	}

	/**
	 * Rereads the stored progress for currentCid and caches it in downloadProgress. A value of -1
	 * is shown as initializing or queued, and 100 as complete.
	 */
	public int getDownloadProgress() {
		// check current progress
		downloadProgress =
				AppDatabase.getInstance().getDownloadProgress(currentCid);
		return downloadProgress;
	}

	/**
	 * Shows a progress value pushed by the download broadcast on the bar and on both labels; -1
	 * moves the bar but leaves the labels as they were.
	 */
	public final void applyDownloadProgress(int newProgress) {
		downloadProgress = newProgress;

		progressBar.setProgress(downloadProgress);
		progressBar.setSecondaryProgress(0);

		if (downloadProgress != -1) {
			progressPercentText.setText(downloadProgress + "%");
			topbarProgressText.setText(downloadProgress + "%");
		}

		// At 100, updateDownloadState rereads the stored value and hides the progress views. The
		// icon turns to delete if the item is in saveToDownloads, and both labels go back to 0%
		// for any later download.
		if (downloadProgress == 100) {

			updateDownloadState();

			if (AppDatabase.getInstance().existsInTable(currentCid,
					"saveToDownloads", "_cid")) {
				if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
					downloadImage.setImageResource(R.drawable.delete_white);
				} else {
					downloadImage.setImageResource(R.drawable.delete);
				}
			}
			progressPercentText.setText("0%");
			topbarProgressText.setText("0%");

		}
	}

	/**
	 * Shows or hides the top bar and bottom buttons together, using the top bar's visibility as
	 * the state. Hiding makes the top bar INVISIBLE and the bottom section GONE. The scroll
	 * callback, the tap listeners and ScrollBarTouchListener all rely on this same visibility
	 * check.
	 */
	public final void toggleBottomBar() {
		if (topBar.getVisibility() != View.INVISIBLE) {
			topBar.setVisibility(View.INVISIBLE);
			topBar.setAnimation(AnimationUtils.loadAnimation(VideoScreenActivity.this,
					R.anim.slide_bottom_to_top));

			bottomBarButtonSection.setVisibility(View.GONE);
			bottomBarButtonSection
					.setAnimation(AnimationUtils.loadAnimation(VideoScreenActivity.this,
							R.anim.shrink_to_bottom));
		} else {
			if (topBar.getVisibility() != View.VISIBLE) {
				topBar.setVisibility(View.VISIBLE);
				topBar.setAnimation(AnimationUtils.loadAnimation(VideoScreenActivity.this,
						R.anim.slide_top_to_bottom));

				bottomBarButtonSection.setAnimation(AnimationUtils.loadAnimation(
						VideoScreenActivity.this, R.anim.grow_from_bottom));
				bottomBarButtonSection.setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * For "article", "embed" and "n" items it starts a fetch task carrying openInAppFlag and
	 * openedAtMillis. When the like state changed on this screen, it also sets RESULT_OK with the
	 * list position and like count.
	 */
	public final void sendBackResult() {
		if (currentData != null && currentData.getType().equalsIgnoreCase("article")
				|| currentData.getType().equalsIgnoreCase("embed")
				|| currentData.getType().equalsIgnoreCase("n")) {
			String postData = FetchRequestFactory.getInstance().buildRequest(currentCid,
					currentData, openInAppFlag, this, openedAtMillis);
			Utils.startFetchTask(this, postData);
		}

		if (!likeAction.equalsIgnoreCase("")) {
			setResultWithIntent(Activity.RESULT_OK);

		}
	}


	/**
	 * Starts an UpNextTask on the shared thread pool for the item's up-next id when that id is
	 * non-empty; any error is ignored.
	 */
	public void loadUpNextContent(DataVO item) {
		try {
			if (!item.getUpNextCid().equalsIgnoreCase(null)
					&& !item.getUpNextCid().equals("")) {
				new UpNextTask(this, this, item.getUpNextCid()).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Sizes the seekbar to the track duration in milliseconds and sets the play or pause icon; the
	 * session's playing flag overrides the service state and forces the pause icon.
	 */
	public final void setupAudioSeekBar() {
		audioSeekBar.setMax(playerService.getDuration());
		if (playerService.isPlaying()) {
			playAudioImage.setImageResource(R.drawable.audiopause);
		} else {
			playAudioImage.setImageResource(R.drawable.inside_play);
		}
		if (AppSession.getInstance().isAudioPlaying()) {
			playAudioImage.setImageResource(R.drawable.audiopause);
		}
		// Update seekbar when user seeks
		audioSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
			                              boolean fromUser) {
				// Only user drags seek the player. Updates made by startProgressTimer also arrive
				// here, but they only refresh the time labels.
				if (fromUser) {
					playerService.seekTo(progress);
				}
				// Progress is in milliseconds: 125000 gives seconds 5 and minutes 2, shown as
				// "2:05". Minutes wrap at 60, so a position of 61 minutes reads "1:00".
				int seconds = (progress / 1000) % 60;
				int minutes = (progress / (1000 * 60)) % 60;
				String timerText;
				// The total-duration label is written only when the seconds part of the position
				// is non-zero, so at exactly 60000 ms it is skipped. Writing it also hides the
				// buffering text.
				if (seconds > 0) {

					bufferingText.setVisibility(View.GONE);
					int durationInSeconds =
							(playerService.getDuration() / 1000) % 60;
					int durationInMinutes =
							((playerService.getDuration() / (1000 * 60)) % 60);
					String finalTimerText = "";

					// Seconds under 10 get a leading zero: a 187 s track shows "3:07", not "3:7".
					if (durationInSeconds < 10) {
						finalTimerText =
								durationInMinutes + ":0" + durationInSeconds;
					} else {
						finalTimerText =
								durationInMinutes + ":" + durationInSeconds;
					}
					audioDurationText.setText(finalTimerText);

				}
				if (seconds < 10) {
					timerText = minutes + ":0" + seconds;
				} else {
					timerText = minutes + ":" + seconds;
				}

				progressText.setText(timerText);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Binds every view, applies fonts, header colours and bar sizes, and wires all listeners. It
	 * must run after setContentView and after appVO is set, because it reads the header style and
	 * the social and download flags from appVO.
	 */
	public final void initViews() {
		// Initialize fonts to apply on different text views.

		Typeface tfBold = Typeface.createFromAsset(getAssets(),
				"Montserrat_SemiBold.ttf");
		Typeface tfLight = Typeface.createFromAsset(getAssets(),
				"Montserrat_Light.ttf");
		Typeface tfNormal = Typeface.createFromAsset(getAssets(),
				"Montserrat_Regular.ttf");

		categoryText = (TextView) findViewById(R.id.categoryname);
		titleEdit = (EditText) findViewById(R.id.title);
		durationText = (TextView) findViewById(R.id.duration);
		descriptionText = (TextView) findViewById(R.id.description);

		descriptionWebView = (WebView) findViewById(R.id.descriptionWebview);

		playImage = (ImageView) findViewById(R.id.play);

		hoursAgoText = (TextView) findViewById(R.id.hoursAgo);
		commentsText = (TextView) findViewById(R.id.txtComments);
		videoImageThumb = (ImageThumbLayout) findViewById(R.id.videoimage);
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		progressPercentText = (TextView) findViewById(R.id.txtProgressPercentage);
		topbarProgressText =
				(TextView) findViewById(R.id.txtTopbarProgressPercentage);
		progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);
		backSection = (RelativeLayout) findViewById(R.id.backSection);
		RelativeLayout categoryNameSection = (RelativeLayout) findViewById(R.id.categoryNameSection);
		openInWebSection = (RelativeLayout) findViewById(R.id.open_in_web_section);
		topbarCommentSection = (RelativeLayout) findViewById(R.id.topbarCommentSection);
		overlayTrainingScreen = (RelativeLayout) findViewById(R.id.overlayTrainingScreen);
		gotItSection = (RelativeLayout) findViewById(R.id.btnGotIt);
		srcUrlSection = (RelativeLayout) findViewById(R.id.srcUrlSection);
		downloadImage =
				(ImageView) findViewById(R.id.inside_download);
		topBar = (RelativeLayout) findViewById(R.id.topBar);
		topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);
		audioSeekBar = (SeekBar) findViewById(R.id.audioSeekbar);
		srcUrlText = (TextView) findViewById(R.id.srcUrl);
		youMightTitleText = (TextView) findViewById(R.id.txtYouMightLikeTitle);
		youMightText = (TextView) findViewById(R.id.txtYouMightLikeText);
		audioDurationText = (TextView) findViewById(R.id.audioDuration);
		progressText = (TextView) findViewById(R.id.progressText);
		bufferingText = (TextView) findViewById(R.id.buffering);
		recommendText = (TextView) findViewById(R.id.recommend);
		typeText = (TextView) findViewById(R.id.txtType);
		minsText = (TextView) findViewById(R.id.txtMins);
		statusInfoText = (TextView) findViewById(R.id.statusInfo);
		bottomBarButtonSection = (RelativeLayout) findViewById(R.id.bottomBarButtonSection);
		recommendSection = (RelativeLayout) findViewById(R.id.bottomRecommendSection);
		youMightSection = (RelativeLayout) findViewById(R.id.youMightBeInterestedSection);
		hoursAgoSection = (RelativeLayout) findViewById(R.id.hoursAgoSection);
		submittingOverlay =
				(RelativeLayout) findViewById(R.id.submittingFormOverlayout);
		tapAwareLayout = (TapAwareRelativeLayout) findViewById(R.id.tabAwareRelativeLayout);
		youMightBackground =
				(RelativeLayout) findViewById(R.id.youMightBackground);
		scrollViewItem = (RelativeLayout) findViewById(R.id.scrollViewItem);
		contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
		parallaxScrollView = (ParallaxScrollView) findViewById(R.id.scv);
		perishInfoText = (TextView) findViewById(R.id.perishInfo);
		playButtonSection =
				(RelativeLayout) findViewById(R.id.playButtonSection);
		playAudioSection = (RelativeLayout) findViewById(R.id.playAudioButtonSection);
		stopAudioSection = (RelativeLayout) findViewById(R.id.stopAudioButtonSection);
		videoLayout = (RelativeLayout) findViewById(R.id.videolayout);
		videoImageLayout =
				(RelativeLayout) findViewById(R.id.videoimageLayout);
		downloadImage2 =
				(RelativeLayout) findViewById(R.id.inside_downloadSection);
		shareSection = (RelativeLayout) findViewById(R.id.share_downloadSection);
		viewOnWebSection =
				(RelativeLayout) findViewById(R.id.viewOnWebSection);
		worthItSection = (RelativeLayout) findViewById(R.id.worth_itSection);
		bookmarkSection = (RelativeLayout) findViewById(R.id.btn_Inside_BookmarkSection);
		audioLayout = (RelativeLayout) findViewById(R.id.audiolayout);
		surveySection = (RelativeLayout) findViewById(R.id.surveySection);
		startSurveySection =
				(RelativeLayout) findViewById(R.id.startSurveySection);
		questionText = (TextView) findViewById(R.id.question);
		slideCountText = (TextView) findViewById(R.id.topbarSlideCount);
		viewOnWebText = (TextView) findViewById(R.id.txt_view_on_web);
		attemptNoText = (TextView) findViewById(R.id.attempt_no);
		topVerticalStrip = (ImageView) findViewById(R.id.topVertical);
		middleVerticalStrip = (ImageView) findViewById(R.id.middleVertical);
		bottomVerticalStrip = (ImageView) findViewById(R.id.bottomVertical);
		backImage = (ImageView) findViewById(R.id.back);
		topBarCommentBackground = (ImageView) findViewById(R.id.topBarCommentBackground);
		pagerContainer =
				(PagerContainer) findViewById(R.id.viewpagerContainer);
		imagePager = pagerContainer.getViewPager();
		openInWebImage = (ImageView) findViewById(R.id.open_in_web_iv);
		bookmarkImage = (ImageView) findViewById(R.id.imgBookmark);
		likeImage = (ImageView) findViewById(R.id.imgLike);
		descriptionEndPointImage = (ImageView) findViewById(R.id.descriptionEndPoint);
		youMightCloseImage = (ImageView) findViewById(R.id.imgYouMightClose);
		thumbnailProgressGif = (GifImageView) findViewById(R.id.vsn_thumbnailprogress);
		progressDotsLayout = (RelativeLayout) findViewById(R.id.vsn_progressDots_lay);
		contentProgressBar = (ProgressBar) findViewById(R.id.progressBarContent);
		logoThumb = (ImageThumbLayout) findViewById(R.id.logo);
		playAudioImage = (ImageView) findViewById(R.id.newPlayAudio);
		downloadDescriptionText = (TextView) findViewById(R.id.txtMyDownloadDescription);
		gotItText = (TextView) findViewById(R.id.txtGotIt);
		paddingView = findViewById(R.id.paddingView);

		downloadDescriptionText.setTypeface(tfLight);
		topbarProgressText.setTypeface(tfBold);
		gotItText.setTypeface(tfNormal);
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation") int height = display.getHeight();

		// The training overlay is shown only when the session asks for it; it is hidden again by
		// the got-it button.
		if (AppSession.getInstance().shouldShowTraining()) {
			overlayTrainingScreen.setVisibility(View.VISIBLE);
		}

		overlayTrainingScreen.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consume touches so items under the training overlay
				// are not clicked while it is visible.
				return true;
			}
		});

		gotItSection.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				try {
					overlayTrainingScreen.setVisibility(View.GONE);
					Animation animFadeOut =
							AnimationUtils.loadAnimation(VideoScreenActivity.this,
									R.anim.fade_in_stop);
					overlayTrainingScreen.setAnimation(animFadeOut);
					AppSession.getInstance().setTrainingShown(false);
				} catch (Exception e) {
				}
			}
		});

		// The header colour is a hex string without '#'. Null, empty or "null" keep the layout
		// colour, and dark mode replaces any value with a fixed dark grey.
		if (appVO.getHeaderColor() != null
				&& !appVO.getHeaderColor().equals("")
				&& !appVO.getHeaderColor().equalsIgnoreCase("null")) {
			if (Utils.isDarkMode(this)) {
				topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));

			} else {
				topBar.setBackgroundColor(Color.parseColor("#"
						+ appVO.getHeaderColor()));
			}
		}

		// The dark header style or system dark mode switches every top-bar icon and label to the
		// white variants; the other branch only sets the progress label colour.
		if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
			backImage.setImageResource(R.drawable.app_back_icon_white);
			topBarCommentBackground.setImageResource(R.drawable.comment_white);
			likeImage.setImageResource(R.drawable.like_white);
			bookmarkImage.setImageResource(R.drawable.bookmark_white);
			downloadImage.setImageResource(R.drawable.download_white);

			openInWebImage.setImageResource(R.drawable.open_in_web_white);
			commentsText.setTextColor(getResources().getColor(
					R.color.white));
			hoursAgoText.setTextColor(getResources().getColor(
					R.color.white));
			topbarProgressText.setTextColor(getResources().getColor(
					R.color.white));
		} else {
			topbarProgressText.setTextColor(getResources().getColor(
					R.color.dgray));
		}
		// Each top-bar button becomes a square as wide as the top bar section is high, and the
		// bottom bar is two bars high. A 56 px bar gives 56×56 buttons and a 112 px bottom
		// section.
		barHeight = topBarSection.getLayoutParams().height;
		backSection.setBackgroundResource(R.drawable.button_pressed);
		downloadImage2.getLayoutParams().width = barHeight;
		downloadImage2.setBackgroundResource(R.drawable.button_pressed);
		shareSection.getLayoutParams().width = barHeight;
		shareSection.setBackgroundResource(R.drawable.button_pressed);
		viewOnWebSection.getLayoutParams().height = barHeight;
		viewOnWebSection.setBackgroundResource(R.drawable.view_on_web_pressed);
		openInWebSection.getLayoutParams().width = barHeight;
		openInWebSection.setBackgroundResource(R.drawable.button_pressed);
		topbarCommentSection.getLayoutParams().width = barHeight;
		topbarCommentSection.setBackgroundResource(R.drawable.button_pressed);

		if (appVO.isAllowSocial() == true) {
			hoursAgoSection.setBackgroundResource(R.drawable.button_pressed);
			hoursAgoSection.setOnClickListener((OnClickListener) this);
		}

		worthItSection.getLayoutParams().width = barHeight;
		worthItSection.setBackgroundResource(R.drawable.button_pressed);
		bookmarkSection.getLayoutParams().width = barHeight;
		bookmarkSection.setBackgroundResource(R.drawable.button_pressed);
		bottomBarButtonSection.getLayoutParams().height = barHeight * 2;
		recommendSection.getLayoutParams().height = barHeight;
		youMightSection.getLayoutParams().height = barHeight;
		youMightBackground.getLayoutParams().width = barHeight;
		paddingView.getLayoutParams().height = barHeight;
		// Top padding equals the bar height, and bottom padding is 150 dp converted to pixels.
		scrollViewItem.setPadding(0, barHeight, 0, Utils.dpToPx(this, 150));

		// The survey section is 15% of the display height: 1920 px gives 288 px.
		surveySection.getLayoutParams().height = (int) (height * 0.15);

		// Category and duration sizes come from the session in raw pixels, not scaled units.
		categoryText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getTextSize());
		durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getTextSize());

		categoryText.setTypeface(tfLight);
		titleEdit.setTypeface(tfBold);
		durationText.setTypeface(tfLight);
		descriptionText.setTypeface(tfLight);
		commentsText.setTypeface(tfLight);
		hoursAgoText.setTypeface(tfLight);
		recommendText.setTypeface(tfBold);
		questionText.setTypeface(tfNormal);
		attemptNoText.setTypeface(tfLight);
		attemptNoText.setVisibility(View.GONE);
		slideCountText.setTypeface(tfLight);
		viewOnWebText.setTypeface(tfLight);
		srcUrlText.setTypeface(tfLight);
		youMightText.setTypeface(tfBold);
		youMightTitleText.setTypeface(tfBold);
		typeText.setTypeface(tfBold);
		minsText.setTypeface(tfNormal);
		statusInfoText.setTypeface(tfLight);

		audioDurationText.setTypeface(tfNormal);
		bufferingText.setTypeface(tfLight);

		playButtonSection.setOnClickListener(this);
		playAudioSection.setOnClickListener(this);
		stopAudioSection.setOnClickListener(this);
		backSection.setOnClickListener(this);
		startSurveySection.setOnClickListener(this);
		downloadImage2.setOnClickListener(this);
		shareSection.setOnClickListener(this);
		viewOnWebSection.setOnClickListener(this);
		bookmarkSection.setOnClickListener(this);
		worthItSection.setOnClickListener(this);
		openInWebSection.setOnClickListener(this);
		topbarCommentSection.setOnClickListener(this);
		recommendSection.setOnClickListener(this);
		youMightCloseImage.setOnClickListener(this);
		youMightSection.setOnClickListener(this);

		// Landscape narrows the content to 70% of the width through setLandscapeLayout; portrait
		// fills the parent. onConfigurationChanged repeats the same choice.
		int cOrientation = getResources().getConfiguration().orientation;
		if (cOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeLayout();
		} else if (cOrientation == Configuration.ORIENTATION_PORTRAIT) {
			contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		// The scroll view's touch listener hides the bars when the finger moves up and shows them
		// when it moves down.
		ScrollBarTouchListener scrollBarTouchListener =
				new ScrollBarTouchListener(VideoScreenActivity.this);
		parallaxScrollView.setOnTouchListener(scrollBarTouchListener);

		// The download and social buttons follow the app-level flags in appVO, whatever the item's
		// type.
		if (appVO.isAllowDownload() == true) {
			downloadImage2.setVisibility(View.VISIBLE);
		} else
			downloadImage2.setVisibility(View.GONE);

		if (appVO.isAllowSocial() == false) {
			topbarCommentSection.setVisibility(View.GONE);
			worthItSection.setVisibility(View.GONE);
			recommendSection.setVisibility(View.GONE);
		} else {
			topbarCommentSection.setVisibility(View.VISIBLE);
			worthItSection.setVisibility(View.VISIBLE);
			recommendSection.setVisibility(View.VISIBLE);
		}

		titleEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleBottomBar();

			}
		});

		descriptionText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBottomBar();
			}
		});

		tapAwareLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleBottomBar();
			}
		});

		// While the bars are hidden, scrolling brings them back when the description end marker
		// comes into view, or when the title is visible and the scroll moved up (t smaller than
		// oldt).
		ScrollCallback sc2 = new ScrollCallback() {

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				Rect scrollBounds = new Rect();
				if (topBar.getVisibility() != View.VISIBLE) {
					if (descriptionEndPointImage.getLocalVisibleRect(scrollBounds)) {
						toggleBottomBar();
					}
					if (titleEdit.getLocalVisibleRect(scrollBounds) && t < oldt) {
						toggleBottomBar();
					}
				}

			}

		};

		parallaxScrollView.setScrollCallback(sc2);

		// Loads the app's top-bar icon URL into the logo with Glide, showing the bundled logo
		// until it arrives.
		DrawableTypeRequest<String> logoUrl =
				Glide.with(this).load(AppSession.getInstance()
						.getMetaVO().getApplicationVO().getTopBarIcon());

		logoUrl.placeholder(R.drawable.topbar_logo);
		logoUrl.into(logoThumb);

		// Opens the zoom screen only when the large thumbnail cached in the files directory for
		// this cid decodes to a bitmap and the file exists; otherwise the tap does nothing.
		videoImageLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String thumbnailPath =
							getApplicationContext()
									.getFilesDir()
									+ "/dhq/Images/ListImages/"
									+ currentData.getCid() + "big.png";
					if (Utils.decodeBitmapFile(new File(thumbnailPath)) != null) {
						videoImageThumb.setImagePath(thumbnailPath);

						File f = new File(videoImageThumb.getImagePath());
						if (f.exists()) {

							Intent i = new Intent(VideoScreenActivity.this,
									ImageZoomActivity.class);
							i.putExtra("path", videoImageThumb.getImagePath());
							startActivity(i);
						}
					}
				} catch (Exception e) {
					Utils.reportError(9087,
							"Error in videoimageLayout Click (ImageZoomActivity) VideoScreenActivity_New :"
									+ e.toString(), AppSession.getInstance()
									.getDeviceId(VideoScreenActivity.this),
							VideoScreenActivity.this, e);
				}
			}
		});
		// Uses the session's current content because currentData is not loaded yet when initViews
		// runs.
		if (AppSession.getInstance().getCurrentContent().getType()
				.equalsIgnoreCase("article")
				|| AppSession.getInstance().getCurrentContent().getType()
				.equalsIgnoreCase("embed")) {
			openInWebSection.setVisibility(View.VISIBLE);
		}

		// Consumes all touches while a form submission is in progress, so nothing underneath can
		// be tapped.
		submittingOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

	}


	/**
	 * Queues a download of the given URL for currentCid, passing its stored progress, only when
	 * the network is up; offline it does nothing.
	 */
	public void showDownloadDialogFor(String urlToDownload) {
		if (Utils.isNetworkAvailable(this)) {
			DownloadManager downloadManager = new DownloadManager(this);
			downloadManager.queueDownload(VideoScreenActivity.this,
					currentCid, AppDatabase.getInstance()
							.getDownloadProgress(currentCid), urlToDownload,
					currentData, 2);
		}
	}

	/**
	 * True when the database flags this item as downloading.
	 */
	public boolean isDownloadActive() {
		return AppDatabase
				.getInstance()
				.isDownloading(currentCid);
	}

	/**
	 * True when the database flags this item's download as resumable.
	 */
	public boolean isDownloadPaused() {
		return AppDatabase
				.getInstance()
				.isDownloadResumable(currentCid);
	}

	/**
	 * Looks in the downloads store first and then in the general cache, and on a hit shows that
	 * item through applyLoadedData. It returns true only when one of them held currentCid; a miss
	 * or an exception returns false, which makes onCreate fetch the item instead.
	 */
	public boolean loadDataFromDb() {
		boolean dataExistsInDB = false;
		try {
			downloadedContent =
					AppDatabase.getInstance()
							.getDownloadedContent(currentCid);
			if (downloadedContent != null
					&& downloadedContent.getCidFromDB().equalsIgnoreCase(
					currentCid)) {
				loadedFromCache = true;
				callFromSavedDownloads = true;
				cachedData = downloadedContent.fnGetDataVO();
				Utils.logMessage("d", "old item",
						"showing from downloads table");
				applyLoadedData();

				// A row in the downloading table means the item was saved, so the button turns
				// into delete.
				if (AppDatabase.getInstance().existsInTable(
						currentData.getCid(),
						"video_downloading_table",
						"_videocid")) {
					if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
							|| Utils.isDarkMode(this)) {
						downloadImage.setImageResource(R.drawable.delete_white);
					} else {
						downloadImage.setImageResource(R.drawable.delete);
					}
				}
			} else {
				// The cache path marks loadedFromCache but leaves callFromSavedDownloads false, so
				// the download button still offers a save.
				LongJsonVO cachedContent =
						AppDatabase.getInstance()
								.getCachedContent(currentCid);
				if (cachedContent == null
						|| !cachedContent.getCidFromDB().equalsIgnoreCase(
						currentCid)) {
					return dataExistsInDB;
				}
				loadedFromCache = true;
				cachedData = cachedContent.fnGetDataVO();

				Utils.logMessage("d", "article image url=",
						"" + cachedData.getThumburl());
				Utils.logMessage("d", "old item",
						"showing from cached data");
				applyLoadedData();
			}
			dataExistsInDB = true;
		} catch (Exception e) {
			Utils.logException(e, "loadDataFromDB", "VideoScreenActivity");
		}
		return dataExistsInDB;
	}

	/**
	 * Content takes 70% of the display width at full height: a 1920 px wide display gives 1344 px.
	 */
	public final void setLandscapeLayout() {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation") int width = display.getWidth();

		int contentWidth = (int) (width * 0.7);

		android.widget.RelativeLayout.LayoutParams layoutParams =
				new RelativeLayout.LayoutParams(contentWidth,
						LayoutParams.MATCH_PARENT);
		contentLayout.setLayoutParams(layoutParams);
	}

	/**
	 * Opens the comments screen with request code 20; onActivityResult handles result 11 from it
	 * by refreshing the comment count. It falls back to the session cid when the loaded item has
	 * an empty cid, and only COMMENT_KF or LIKE_KF pass through as notification type.
	 */
	public final void openCommentsDialog(boolean badgeClicked, String notificationType) {
		try {
			Intent i = new Intent(this, CommentsDialogThemeActivity.class);
			userId =
					AppDatabase.getInstance().getUserId(
							AppSession.getInstance()
									.getDeviceId(VideoScreenActivity.this));
			i.putExtra("uid", userId);
			if (!currentData.getCid().equals("")) {
				i.putExtra("cid", currentData.getCid());
			} else {
				i.putExtra("cid", AppSession.getInstance().getCurrentCid());
			}
			i.putExtra("channel_id", channelId);
			i.putExtra("likesCount", "" + currentData.getLikes());
			i.putExtra("commentsCount", "" + currentData.getComments());
			i.putExtra("listItemPosition", "" + itemPosition);
			if (badgeClicked) {
				i.putExtra("fromNotifications", true);
			} else {
				i.putExtra("fromNotifications", false);
			}
			if (notificationType.equals("COMMENT_KF")) {
				i.putExtra("notificationType", "COMMENT_KF");
			} else if (notificationType.equals("LIKE_KF")) {
				i.putExtra("notificationType", "LIKE_KF");
			} else {
				i.putExtra("notificationType", "");
			}
			startActivityForResult(i, 20);
		} catch (Exception e) {
			Utils.reportError(9087,
					"Error in openCommentsDialog VideoScreenActivity_New :" + e.toString(),
					AppSession.getInstance()
							.getDeviceId(VideoScreenActivity.this),
					VideoScreenActivity.this, e);

		}
	}

	/**
	 * Returns an empty DataVO for a null object; otherwise parses the object through contentHelper
	 * against the session's data store map.
	 */
	public DataVO parseDataVO(JSONObject o) throws JSONException {
		DataVO parsedData = new DataVO();
		if (o != null) {
			String cid = o.optString("cid");
			parsedData =
					contentHelper.parseContent(
							AppSession.getInstance().getDataStore().getMap(), o,
							cid, false, true, false, "", "");
		}
		return parsedData;
	}

	/**
	 * Plays audio from a local path or a URL. If the player service is not running yet, it is
	 * started and bound; if it is already running, playback is toggled.
	 */
	public final void playAudioFromPath(String audioPath) {
		try {
			this.audioPath = audioPath;
			if (!Utils.isServiceRunning(VideoScreenActivity.this,
					MediaPlayerService.class.getName())) {
				if (Utils.isNetworkAvailable(this)) {
					// Remote sources show the buffering text, which the seekbar listener hides
					// once time starts to advance.
					if (this.audioPath.contains("http://")
							|| this.audioPath.contains("https://")) {
						bufferingText.setVisibility(View.VISIBLE);
					}

					startPlayerService(audioPath, "action.PLAY");
					bindPlayerService();

				} else {
					// Offline, only files under the app's files directory are played; anything
					// else shows the no-connection toast.
					if (this.audioPath.contains(getFilesDir().toString())) {
						startPlayerService(audioPath, "action.PLAY");
						bindPlayerService();
					} else {
						Toast.makeText(
								VideoScreenActivity.this,
								getResources().getString(
										R.string.internet_not_connected),
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				toggleAudioPlayback();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Picks the audio source in order: a saved file under AppConfig.rootPath, then one under the
	 * app's files directory, then the session item's audio URL, then currentData's audio URL. "",
	 * "NA" and "null" count as no URL. Local plays also report the access to the server.
	 */
	public final void playAudioContent() {
		try {
			if (Utils.isExternalStorageAvailable()) {
				String cidPath =
						AppConfig.rootPath + "/dhq/Audios/"
								+ currentCid + ".mp3";
				File configFilePath = new File(cidPath);
				if (configFilePath.exists()) {
					prepareAudioPlayback();
					playAudioFromPath(configFilePath.getAbsolutePath());
					String offlineUrl =
							contentHelper.buildParams(userId, currentCid,
									"uid", "cid").toString();
					contentHelper.sendAsync(VideoScreenActivity.this, offlineUrl,
							"VideoAccessed.aspx", true,
							276);
				} else {
					String cidPath2 =
							getFilesDir() + "/dhq/Audios/"
									+ currentCid + ".mp3";
					File configFilePath2 = new File(cidPath2);
					if (configFilePath2.exists()) {
						prepareAudioPlayback();
						playAudioFromPath(configFilePath2.getAbsolutePath());
						String offlineUrl =
								contentHelper.buildParams(userId, currentCid,
										"uid", "cid").toString();
						contentHelper.sendAsync(VideoScreenActivity.this,
								offlineUrl, "VideoAccessed.aspx", true,
								276);
					} else {
						// No saved file exists in either place, so the stale download record is
						// removed before falling back to streaming, and the missing path is
						// reported.
						AppDatabase.getInstance().deleteRecord(
								currentCid,
								"video_downloading_table",
								"_videocid");
						try {
							if (!AppSession.getInstance().getCurrentContent()
									.getAudioUrl().equals("")
									&& !AppSession.getInstance().getCurrentContent()
									.getAudioUrl().equalsIgnoreCase("NA")
									&& !AppSession.getInstance().getCurrentContent()
									.getAudioUrl().equalsIgnoreCase("null")) {
								playAudioFromPath(AppSession.getInstance()
										.getCurrentContent().getAudioUrl());
							} else if (!currentData.getAudioUrl().equals("")
									&& !currentData.getAudioUrl().equalsIgnoreCase(
									"NA")
									&& !currentData.getAudioUrl()
									.equalsIgnoreCase("null")) {
								playAudioFromPath(currentData.getAudioUrl());
							} else {
								Toast.makeText(
										VideoScreenActivity.this,
										getResources()
												.getString(
														R.string.audio_not_available),
										Toast.LENGTH_SHORT).show();
							}
							Utils.reportError(175,
									"URL " + cidPath2 + " Error:" + cidPath2,
									AppSession.getInstance().getDeviceId(
											VideoScreenActivity.this),
									VideoScreenActivity.this, null);
						} catch (Exception e) {
							Utils.logException(e, "", "");
						}
					}
				}
			} else {
				// Without external storage, only the two remote URLs are tried, in the same order.
				if (!AppSession.getInstance().getCurrentContent().getAudioUrl()
						.equals("")
						&& !AppSession.getInstance().getCurrentContent()
						.getAudioUrl().equalsIgnoreCase("NA")
						&& !AppSession.getInstance().getCurrentContent()
						.getAudioUrl().equalsIgnoreCase("null")) {
					playAudioFromPath(AppSession.getInstance().getCurrentContent()
							.getAudioUrl());
				} else if (!currentData.getAudioUrl().equals("")
						&& !currentData.getAudioUrl().equalsIgnoreCase("NA")
						&& !currentData.getAudioUrl().equalsIgnoreCase("null")) {
					playAudioFromPath(currentData.getAudioUrl());
				} else {
					Toast.makeText(
							VideoScreenActivity.this,
							getResources().getString(
									R.string.audio_not_available),
							Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Pauses or resumes the bound service. Pausing drops the foreground notification; resuming
	 * shows it only if play() really started, then reattaches the seekbar and timer. It needs
	 * playerService to be bound; otherwise the exception is swallowed and nothing changes.
	 */
	public final void toggleAudioPlayback() {
		try {
			if (playerService.isPlaying()) {

				playAudioImage.setImageResource(R.drawable.inside_play);
				stopAudioForeground();
				playerService.pause();

			} else {
				prepareAudioPlayback();
				if (audioPath != null
						&& (audioPath.contains("http://") || audioPath
						.contains("https://"))) {
					bufferingText.setVisibility(View.VISIBLE);
				}

				playAudioImage.setImageResource(R.drawable.audiopause);
				playerService.play();
				if (playerService.isPlaying()) {
					showAudioNotification(currentCid,
							"audio", AppSession
									.getInstance()
									.getCurrentContent().getTitle(),
							getResources().getString(
									R.string.mediaplaying), 1, false, false);
				}
				setupAudioControls();

			}

		} catch (Exception e) {
		}

	}

	public final void prepareAudioPlayback() {
	}


	/**
	 * Makes cachedData the current item, publishes it to the session, fills the views and then
	 * applies the layout for its type. "ig" items are handed to the gallery screen and this screen
	 * finishes. The method ends by refreshing downloadProgress from the database.
	 */
	public void applyLoadedData() {
		currentData = cachedData;
		AppSession.getInstance().setCurrentData(currentData);
		Utils.logMessage("d", "title of datavo ", "=" + currentData.getTitle());
		if (currentData != null) {
			currentCid = currentData.getCid();
			populateViews();

			if (currentData.getType().equalsIgnoreCase("article")
					|| currentData.getType().equalsIgnoreCase("embed")) {
				if (currentData.getType().equalsIgnoreCase("article")) {
					setThumbnail(currentData.getThumburl(),
							currentData.getType());
					setLayoutForType(1);
				} else if (currentData.getType().equalsIgnoreCase("embed")) {

					setThumbnail(currentData.getThumburl(),
							currentData.getType());

				}
			} else if (currentData.getType().equalsIgnoreCase("v")) {


				setThumbnail(currentData.getThumburl(), currentData.getType());

			} else if (currentData.getType().equalsIgnoreCase("n")) {
				setThumbnail(currentData.getThumburl(), currentData.getType());
				setLayoutForType(1);
			} else if (currentData.getType().equalsIgnoreCase("s")
					|| currentData.getType().equalsIgnoreCase("form")) {
				// Survey, form, quiz, "p" and "pdf" items get no header image, only the start
				// section.
				setThumbnail("", currentData.getType());
				surveySection.setVisibility(View.VISIBLE);
			} else if (currentData.getType().equalsIgnoreCase("q")) {
				setThumbnail("", currentData.getType());
				surveySection.setVisibility(View.VISIBLE);
			} else if (currentData.getType().equalsIgnoreCase("p")) {
				setThumbnail("", currentData.getType());
				surveySection.setVisibility(View.VISIBLE);
				// Three slides give "3 slides "; an empty list leaves the duration text unchanged.
				slides = currentData.get_slideList();
				if (slides.size() > 1) {
					durationText.setText(slides.size() + " "
							+ getResources().getString(R.string.slides) + " ");
				} else if (slides.size() == 1) {
					durationText.setText(slides.size() + " "
							+ getResources().getString(R.string.slide) + " ");
				}
			} else if (currentData.getType().equalsIgnoreCase("pdf")) {
				setThumbnail("", currentData.getType());
				surveySection.setVisibility(View.VISIBLE);

			} else if (currentData.getType().equalsIgnoreCase("wu")) {
				// "wu" items are laid out by sub type: a "video" sub type gets a thumbnail, and an
				// "article" sub type also gets the article layout.
				if (currentData.getSubType().equalsIgnoreCase("video")) {
					setThumbnail(currentData.getThumburl(),
							currentData.getType());
				} else if (currentData.getSubType().equalsIgnoreCase("article")) {
					setThumbnail(currentData.getThumburl(),
							currentData.getType());
					setLayoutForType(1);
				}
			} else if (currentData.getType().equalsIgnoreCase("audio")) {
				setThumbnail("", currentData.getType());
			} else if (currentData.getType().equalsIgnoreCase("ig")) {
				// Image galleries are shown in their own screen.
				setLayoutForType(1);
				// The gallery screen gets the same identity and source flags this screen holds,
				// with search off and no perish info.
				Intent openGallery =
						new Intent(VideoScreenActivity.this,
								ImageGalleryActivity.class);
				AppSession.getInstance().setCurrentData(currentData);
				openGallery.putExtra("position", itemPosition);
				openGallery.putExtra("uid", userId);
				openGallery.putExtra("search", false);
				openGallery.putExtra("isCascadeQuiz", cascadeQuiz);
				openGallery.putExtra("perishInfo", "");
				openGallery.putExtra("cid", currentCid);
				openGallery.putExtra("callFromSavedDownloads",
						callFromSavedDownloads);
				openGallery.putExtra("callFromCache", loadedFromCache);
				startActivity(openGallery);
				VideoScreenActivity.this.finish();
			} else {
				// Any other type only hides the thumbnail spinner.
				hideThumbnailProgress(currentData.getThumburl());

			}

			downloadProgress = getDownloadProgress();

		}
	}

	/**
	 * Registers the receiver through Utils.registerLocalReceiver, with priority 1, for download,
	 * save, delete, bookmark, playback, like, refresh and app-close actions.
	 */
	public final void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1);
		filter.addAction("Start_Download");
		filter.addAction("Stop_Download");
		filter.addAction("action_update_likes_views_on_list");
		filter.addAction("action_progress_update");
		filter.addAction("action.PLAY");
		filter.addAction("action.STOP");
		filter.addAction("action_delete_content");
		filter.addAction("action_no_delete_content");
		filter.addAction("Update_DownloadMAnager");
		filter.addAction("Refresh_Update_Also_Seen_Count");
		filter.addAction("finish_all_activities_close_app");
		filter.addAction("action_bookmark_successful");
		filter.addAction("action_bookmark_unsuccessful");
		filter.addAction("action_save_successfull");
		filter.addAction("action_save_unsuccessfull");
		filter.addAction("action_Delete_successfull");
		filter.addAction("action_Delete_unsuccessfull");
		filter.addAction("action_Pending_Submission_Successfull");
		filter.addAction("action_Pending_Submission_UnSuccessfull");

		Utils.registerLocalReceiver(this, filter, downloadReceiver);

	}

	/**
	 * Shows the progress views for a download in progress or paused. The bar, the percentage label
	 * and the top-bar label are set from the stored progress and from the queue state in
	 * AppDatabase and DownloadChecker.
	 */
	public final void updateDownloadProgressView(boolean pausedInsteadOfRunning) {
		try {

			// True when the database no longer flags the item as downloading; such items are
			// labelled as paused.
			boolean notInQueue = !AppDatabase.getInstance().isDownloading(currentCid);

			progressLayout.setVisibility(View.VISIBLE);
			topbarProgressText.setVisibility(View.VISIBLE);
			downloadImage.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(100);

			// check current progress
			downloadProgress = getDownloadProgress();
			// Paused view: the stored value becomes the secondary progress. The primary progress
			// trails it by one (40 gives 39 over 40) when the item is no longer flagged as
			// downloading, or is 0 when it still is.
			if (pausedInsteadOfRunning) {
				progressBar.setSecondaryProgress(downloadProgress);
				if (notInQueue) {
					progressBar.setProgress(downloadProgress - 1);
				} else {
					progressBar.setProgress(0);
				}
			} else {
				progressBar.setProgress(downloadProgress);
				progressBar.setSecondaryProgress(0);
			}

			if (downloadProgress != -1) {

				// Check for whether download is paused or not.
				if (notInQueue) {
					progressPercentText.setText(downloadProgress + "% "
							+ "paused");
					topbarProgressText.setText(downloadProgress + "%");

				} else if (!DownloadChecker
						.isQueued(currentCid)
						&& !DownloadChecker
						.isActive(currentCid)) {
					progressPercentText.setText(downloadProgress
							+ "% "
							+ getResources().getString(
							R.string.queued));

				} else {
					progressPercentText.setText(downloadProgress + "%");
					topbarProgressText.setText(downloadProgress + "%");
				}

			} else {
				// No progress stored yet: with 3 or more downloads between 0 and 99 % the item is
				// shown as queued, otherwise as initializing.
				int activeDownloads = countActiveDownloads();
				if (activeDownloads >= 3) {
					progressPercentText.setText(getResources().getString(
							R.string.queued));
				} else {
					progressPercentText.setText(getResources().getString(
							R.string.initializing_download));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * For an item in the downloading table but not yet in saveToDownloads, and only when access is
	 * allowed, it turns the button to delete, marks the screen as showing a saved item and stores
	 * progress at position 0 of total 1.
	 */
	public void markDownloadComplete() {
		if (AppDatabase.getInstance().existsInTable(currentData.getCid(),
				"video_downloading_table", "_videocid")) {
			if (!AppDatabase.getInstance().existsInTable(
					currentData.getCid(),
					"saveToDownloads", "_cid")) {
				if (AppSession.getInstance().isAccessAllowed()) {
					playbackPosition = 0;
					playbackTotal = 1;
					if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
							|| Utils.isDarkMode(this)) {
						downloadImage.setImageResource(R.drawable.delete_white);
					} else {
						downloadImage.setImageResource(R.drawable.delete);
					}
					switchSource = "switchedFromDownloads";
					callFromSavedDownloads = true;
					AppDatabase.getInstance().saveDownloadProgress(
							currentData.getCid(), currentData,
							playbackPosition, playbackTotal);
				}
			}
		}
	}

	// Stores the saved content and, if missing, its download record.
	public final void saveDownloadRecord(long position, long total) {
		// Saves the time of saving, formatted yyyy-MM-dd HH:mm:ss, on the item before writing it.
		currentData.setContent_downloaddate(Utils.formatDate(new Date(),
				"yyyy-MM-dd HH:mm:ss"));
		AppDatabase.getInstance().saveDownloadProgress(
				AppSession.getInstance().getCurrentCid(), currentData,
				position, total);
		if (!AppDatabase.getInstance().existsInTable(currentCid,
				"video_downloading_table",
				"_videocid")) {
			// A new record starts at -1 with downloading set to true for "audio", "v" or "pdf"
			// items that have a URL. Items of other types, and "pdf" items without a URL, are
			// stored as complete at 100 with no URL. An "audio" or "v" item without a URL gets no
			// record.
			if (!currentData.getContentUrl().equals("")
					&& !currentData.getContentUrl().equalsIgnoreCase("NA")
					&& (currentData.getType().equalsIgnoreCase("audio")
					|| currentData.getType().equalsIgnoreCase("v") || currentData
					.getType().equalsIgnoreCase("pdf"))) {
				AppDatabase.getInstance().updateDownloadState(
						currentData.getCid(), "-1", "true",
						currentData.getContentUrl());
			} else {
				if (!currentData.getType().equalsIgnoreCase("audio")
						&& !currentData.getType().equalsIgnoreCase("v")) {
					AppDatabase.getInstance().updateDownloadState(
							currentData.getCid(), "100", "false", "");
				}
			}
			AppDatabase.getInstance().saveContent(currentData);
		}
	}

	/**
	 * Runs on the likes/views broadcast. It reads the database like state and moves the session
	 * item's like count one step that way, then sets the fav flag and posts the matching icon to
	 * the UI thread. Errors are ignored.
	 */
	public final void toggleLikeStatus() {
		try {
			if (AppDatabase.getInstance().isLiked(
					currentData.getCid())) {
				AppSession.getInstance().getCurrentContent()
						.setLikes(AppSession.getInstance().getCurrentContent().getLikes() + 1);
				currentData.setFav(true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						likeImage.setImageResource(R.drawable.like_filled_red);
					}
				});
			} else if (!AppDatabase.getInstance().isLiked(
					currentData.getCid())) {
				AppSession.getInstance().getCurrentContent()
						.setLikes(AppSession.getInstance().getCurrentContent().getLikes() - 1);
				currentData.setFav(false);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
								|| Utils.isDarkMode(VideoScreenActivity.this)) {
							likeImage.setImageResource(R.drawable.like_white);
						} else {
							likeImage.setImageResource(R.drawable.detail_likes);
						}
					}
				});

			}
		} catch (Exception e) {

		}
	}

	/**
	 * Called from onStop; writes position, uid and the search flag to the default shared
	 * preferences with apply.
	 */
	public final void saveCidInfoToPrefs() {
		SharedPreferences.Editor cidInfoPref = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		cidInfoPref.putInt("position", itemPosition);
		cidInfoPref.putString("uid", userId);
		cidInfoPref.putBoolean("search", searchEnabled);
		cidInfoPref.apply();
	}

	/**
	 * Reuses the launching intent as the result and adds the list position and current like count,
	 * both as strings.
	 */
	public final void setResultWithIntent(int resultCode) {
		Intent intent = this.getIntent();
		intent.putExtra("listItemPos", "" + itemPosition);
		intent.putExtra("likesCount", "" + AppSession.getInstance().getCurrentContent().getLikes());
		setResult(resultCode, intent);
	}

	/**
	 * apply updates the in-memory preferences at once and writes to disk later, so
	 * getEncryptionStatus sees the new value immediately.
	 */
	public final void setEncryptionStatusPref(int status) {
		try {
			SharedPreferences fileEncryptionStatusPref =
					this.getSharedPreferences(
							"file_encryption_decryption_status_pref",
							Context.MODE_PRIVATE);

			SharedPreferences.Editor prefsEditor =
					fileEncryptionStatusPref.edit();

			prefsEditor.putInt(currentCid, status);
			prefsEditor.apply();
		} catch (Exception e) {
			Utils.logException(e, "setFileEncryptionStatusInSharedPrefs",
					EncryptionHelper.class.getSimpleName());
		}
	}

	/**
	 * Sizes and loads the header thumbnail and colours the three side strips by type. Phones and
	 * portrait tablets use a 16:9 box, so 1080 px wide gives 607 px high; landscape tablets use
	 * 16:4, so 1920 gives 480. Any error leaves the views as they were.
	 */
	public final void setThumbnail(String thumbUrl, String type) {
		try {

			ProgressBar progressBar =
					(ProgressBar) findViewById(R.id.thumbnailprogress);
			progressBar.setVisibility(View.GONE);
			Display display = getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation") int width = display.getWidth();
			@SuppressWarnings("deprecation") int height = display.getHeight();
			if (getResources().getBoolean(R.bool.isTablet)) {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					height = (width * 4) / 16;
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					height = (width * 9) / 16;
				}
			} else {
				height = (width * 9) / 16;
			}

			// Strip colour by type: "s" and "form" share one colour, and "q", "p" and "pdf" each
			// have their own; other types keep the layout colour.
			if (type.equals("s") || currentData.getType().equalsIgnoreCase("form")) {

				middleVerticalStrip.setBackgroundColor(getResources()
						.getColor(R.color.survey_verticle_strip));
				bottomVerticalStrip.setBackgroundColor(getResources()
						.getColor(R.color.survey_verticle_strip));
				topVerticalStrip.setBackgroundColor(getResources().getColor(
						R.color.survey_verticle_strip));

			} else if (type.equals("q")) {

				middleVerticalStrip.setBackgroundColor(getResources()
						.getColor(R.color.quiz_verticle_strip));
				bottomVerticalStrip.setBackgroundColor(getResources()
						.getColor(R.color.quiz_verticle_strip));
				topVerticalStrip.setBackgroundColor(getResources().getColor(
						R.color.quiz_verticle_strip));

			} else if (type.equals("p")) {

				middleVerticalStrip.setBackgroundColor(getResources()
						.getColor(R.color.slide_deck_verticle_strip));
				bottomVerticalStrip.setBackgroundColor(getResources()
						.getColor(R.color.slide_deck_verticle_strip));
				topVerticalStrip.setBackgroundColor(getResources().getColor(
						R.color.slide_deck_verticle_strip));
			} else if (type.equals("pdf")) {

				middleVerticalStrip.setBackgroundColor(getResources()
						.getColor(R.color.pdf_verticle_strip));
				bottomVerticalStrip.setBackgroundColor(getResources()
						.getColor(R.color.pdf_verticle_strip));
				topVerticalStrip.setBackgroundColor(getResources().getColor(
						R.color.pdf_verticle_strip));
			}

			if (currentData.getType().equalsIgnoreCase("wu")
					|| currentData.getType().equalsIgnoreCase("article")
					|| currentData.getType().equalsIgnoreCase("embed")) {
				Utils.logMessage("d", "inside set image",
						"type=" + currentData.getType());

				// The download icon is reset only for items not opened from saved downloads, so a
				// saved item keeps its delete icon.
				if (!callFromSavedDownloads) {
					if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
							|| Utils.isDarkMode(this)) {
						downloadImage.setImageResource(R.drawable.download_white);
					} else {
						downloadImage.setImageResource(R.drawable.downloads);
					}
				}

			}

			// "", "NA", "null" and "0" all count as no thumbnail, and the whole video area is
			// hidden.
			if (!thumbUrl.equals("")
					&& !thumbUrl.equalsIgnoreCase("NA")
					&& !thumbUrl.equalsIgnoreCase("null")
					&& !thumbUrl.equals("0")) {

				videoLayout.setVisibility(View.VISIBLE);

				videoImageLayout.getLayoutParams().height = height;
				videoImageLayout.getLayoutParams().width = width;

				DrawableTypeRequest<String> videoImage = Glide.with(this).load(thumbUrl);
				videoImage
						.placeholder(R.drawable.list_video_image_notloaded);

				videoImage.into(videoImageThumb);
				videoImageThumb.setAdjustViewBounds(true);
				videoImageThumb.setScaleType(ScaleType.CENTER_CROP);
			} else {
				videoLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Moves the seekbar to the current position, then posts itself again every 500 ms while the
	 * service plays. Once playback stops the chain ends, and setupAudioControls must be called to
	 * start it again.
	 */
	public final void startProgressTimer() {
		audioSeekBar.setProgress(playerService.getCurrentPosition());
		// Keep refreshing the seekbar while audio is playing.
		seekUpdateTask = new Runnable() {
			@Override
			public void run() {
				if (playerService.isPlaying()) {
					startProgressTimer();
				}
			}
		};
		handler.postDelayed(seekUpdateTask, 500);
	}

	/**
	 * Only flag 1 changes anything: it hides the play button and shows the image pager for "ig"
	 * items or hides it for all others.
	 */
	public final void setLayoutForType(int flag) {

		if (flag == 1) {
			if (currentData.getType().equalsIgnoreCase("ig")) {
				pagerContainer.setVisibility(View.VISIBLE);
				videoLayout.setVisibility(View.VISIBLE);
				imagePager.setVisibility(View.VISIBLE);
				videoImageThumb.setVisibility(View.GONE);
				viewOnWebSection.setVisibility(View.GONE);
				bottomBarButtonSection.getLayoutParams().height = barHeight;
				youMightSection.setVisibility(View.GONE);
			} else {
				imagePager.setVisibility(View.GONE);
			}
			playButtonSection.setVisibility(View.GONE);
		}

	}

	public final void stopPlayerService() {
		Intent serviceIntent =
				new Intent(VideoScreenActivity.this, MediaPlayerService.class);
		stopService(serviceIntent);
	}

	/**
	 * The play button is disabled while the save dialog is open and enabled again by that dialog's
	 * cancel button.
	 */
	public void setPlayEnabled(boolean val) {
		playImage.setEnabled(val);
	}

	/**
	 * Fills the suggestion section from youMightData when its cid is neither "null" nor empty;
	 * otherwise it clears the suggestion fields. The type is matched by its upper-cased name
	 * against Utils.TypeEnumaration. A type with no constant throws, and the catch leaves the
	 * label and colour unset, while a constant with no case hides the coloured block.
	 */
	public void setYouMightContent() {
		try {
			if (!(youMightData.getCid()).equalsIgnoreCase("null")
					&& !(youMightData.getCid()).equalsIgnoreCase("")) {
				youMightCid = youMightData.getCid();
				youMightTitle = youMightData.getTitle();
				youMightData.getThumburl();

				youMightPosition = -1;
				AppSession.getInstance().getMetaVO().getUserVO().getName();
				youMightTitleText.setText(youMightTitle);
				if (youMightCid != null) {
					youMightSection.setVisibility(View.VISIBLE);
				}

				switch (Utils.TypeEnumaration.valueOf(youMightData.getType()
						.toUpperCase(Locale.ROOT))) {
					case S:
					case FORM:
						typeText.setText(getResources().getString(R.string.srv));
						if (youMightData.getTime() != null
								&& !youMightData.getTime().equals("")
								&& !youMightData.getTime().equalsIgnoreCase(
								"null")) {
							minsText.setText(youMightData.getTime()
									+ getResources().getString(R.string.Qs));
						}
						youMightBackground.setBackgroundColor(getResources()
								.getColor(
										R.color.survey_verticle_strip));
						break;
					case Q:
						typeText.setText(getResources().getString(R.string.quz));
						if (youMightData.getTime() != null
								&& !youMightData.getTime().equals("")
								&& !youMightData.getTime().equalsIgnoreCase(
								"null")) {
							minsText.setText(youMightData.getTime()
									+ getResources().getString(R.string.Qs));
						}
						youMightBackground.setBackgroundColor(getResources()
								.getColor(R.color.quiz_verticle_strip));
						break;
					case AUDIO:
						typeText.setText(getResources().getString(R.string.aud));
						if (youMightData.getTime() != null
								&& !youMightData.getTime().equals("")
								&& !youMightData.getTime().equalsIgnoreCase(
								"null")) {
							minsText.setText(youMightData.getTime() + " "
									+ getResources().getString(R.string.mins));
						}
						youMightBackground.setBackgroundColor(getResources()
								.getColor(R.color.audio_verticle_strip));
						break;
					case V:
						typeText.setText(getResources().getString(R.string.vid));
						if (youMightData.getTime() != null
								&& !youMightData.getTime().equals("")
								&& !youMightData.getTime().equalsIgnoreCase(
								"null")) {
							minsText.setText(youMightData.getTime() + " "
									+ getResources().getString(R.string.mins));
						}
						youMightBackground.setBackgroundColor(getResources()
								.getColor(R.color.video_verticle_strip));
						break;
					case IG:
						typeText.setText(getResources().getString(R.string.Img));
						if (youMightData.getTime() != null
								&& !youMightData.getTime().equals("")
								&& !youMightData.getTime().equalsIgnoreCase(
								"null")) {
							minsText.setText(youMightData.getTime()
									+ getResources().getString(R.string.Imgs));
						}
						youMightBackground.setBackgroundColor(getResources()
								.getColor(
										R.color.image_gallery_verticle_strip));
						break;
					case P:
						typeText.setText(getResources().getString(R.string.sld));
						if (youMightData.getTime() != null
								&& !youMightData.getTime().equals("")
								&& !youMightData.getTime().equalsIgnoreCase(
								"null")) {
							minsText.setText(youMightData.getTime()
									+ getResources().getString(R.string.slds));
						}
						youMightBackground.setBackgroundColor(getResources()
								.getColor(
										R.color.slide_deck_verticle_strip));
						break;
					case PDF:
						typeText.setText(getResources()
								.getString(R.string.Pdf));
						// "pdf" suggestions show their size instead of a time.
						minsText.setText(youMightData.getAudio_size());
						youMightBackground.setBackgroundColor(getResources()
								.getColor(R.color.pdf_verticle_strip));
						break;


					case N:
						typeText.setText(getResources().getString(R.string.art));
						if (youMightData.getTime() != null
								&& !youMightData.getTime().equals("")
								&& !youMightData.getTime().equalsIgnoreCase(
								"null")) {
							minsText.setText(youMightData.getTime() + " "
									+ getResources().getString(R.string.mins));
						}
						youMightBackground.setBackgroundColor(getResources()
								.getColor(R.color.article_verticle_strip));
						break;
					case ARTICLE:
						typeText.setText(getResources().getString(R.string.Url));
						if (youMightData.getTime() != null
								&& !youMightData.getTime().equals("")
								&& !youMightData.getTime().equalsIgnoreCase(
								"null")) {
							minsText.setText(youMightData.getTime() + " "
									+ getResources().getString(R.string.mins));
						}
						youMightBackground.setBackgroundColor(getResources()
								.getColor(R.color.article_verticle_strip));
						break;
					case EMBED:
						typeText.setText(getResources().getString(R.string.Url));
						minsText.setText("");
						youMightBackground.setBackgroundColor(getResources()
								.getColor(R.color.article_verticle_strip));
						break;

					default:
						youMightBackground.setVisibility(View.GONE);
						break;
				}

			} else {
				youMightTitle = null;
				youMightCid = null;
				youMightPosition = -1;
			}

			if (!youMightTitle.equalsIgnoreCase("null")) {
				youMightTitle.equals("");
			}
		} catch (Exception e) {
		}
	}

	// Displays the content information.
	public final void populateViews() {
		// Needs currentData loaded and the views bound; applyLoadedData calls it first. It writes
		// title, duration, time-ago, description (plain or HTML), source, category, per-type start
		// text, quiz attempts, comment count and recommend visibility.
		Utils.logMessage("d", "inside set values", "values setting start");

		setLikeAndBookmarkState();

		// Titles can hold escaped unicode sequences, which are decoded before display.
		String title = Utils.decodeUnicodeEscapes(currentData.getTitle());
		titleEdit.setText(title);

		if (currentData.getType().equalsIgnoreCase("v")
				|| currentData.getType().equalsIgnoreCase("audio")) {
			playButtonSection.setVisibility(View.VISIBLE);
			durationText.setText(currentData.getTime() + " "
					+ getResources().getString(R.string.mins));

		}

		// Both branches set the time-ago text the same way. "wu", "article" and "embed" items also
		// get a minutes label and the open-in-web button.
		if (!currentData.getType().equalsIgnoreCase("wu")
				&& !currentData.getType().equalsIgnoreCase("article")
				&& !currentData.getType().equalsIgnoreCase("embed")) {

			// The session's precomputed time-ago text wins; when it is empty, the text is computed
			// from the item's modify date.
			if (AppSession.getInstance().getCurrentContent().getTimeAgo()
					.equals("")) {
				hoursAgoText
						.setText(Utils
								.getTimeAgo(this,
										currentData
												.getModify_date()));
			} else {
				hoursAgoText.setText(AppSession.getInstance().getCurrentContent()
						.getTimeAgo());
			}
		} else {

			if (AppSession.getInstance().getCurrentContent().getTimeAgo()
					.equals("")) {
				hoursAgoText
						.setText(Utils
								.getTimeAgo(this,
										currentData
												.getModify_date()));
			} else {
				hoursAgoText.setText(AppSession.getInstance().getCurrentContent()
						.getTimeAgo());
			}

			Utils.logMessage("d", "inside set values", "setting speaker");

			if (!currentData.getTime().equalsIgnoreCase("null")) {
				durationText.setText(currentData.getTime() + " "
						+ getResources().getString(R.string.mins));
			} else {
				durationText.setText("");
			}

			if (currentData.getType().equalsIgnoreCase("article")) {
				playImage.setVisibility(View.GONE);
			} else if (currentData.getType().equalsIgnoreCase("embed")) {
				playButtonSection.setVisibility(View.VISIBLE);
				playImage.setVisibility(View.VISIBLE);
			}

			openInWebSection.setVisibility(View.VISIBLE);
		}

		String info = Utils.decodeUnicodeEscapes(currentData.getInfo());

		boolean showDescriptionEndPoint = false;

		// "NA", "" and "null" all count as no description, which lets the view-on-web button show
		// for articles.
		if (info != null && !info.equalsIgnoreCase("NA") && !info.equalsIgnoreCase("") && !info.equalsIgnoreCase("null")) {
			descriptionText.setText(info);
			showDescriptionEndPoint = false;
		} else {
			descriptionText.setText("");
			showDescriptionEndPoint = true;
		}

		// An HTML description replaces the plain text in a web view and also counts as a
		// description, so the view-on-web button stays hidden for articles.
		if (currentData.getHtml_text() != null
				&& !currentData.getHtml_text().equals("null")
				&& !currentData.getHtml_text().equals("")
				&& !currentData.getHtml_text().equalsIgnoreCase("NA")) {
			descriptionText.setVisibility(View.GONE);
			descriptionWebView.setVisibility(View.VISIBLE);
			descriptionWebView.setWebViewClient(new ArticleWebViewClient());
			String webViewContent =
					"<html>"
							+ "<body>"
							+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/roboto_font_for_webview.css\" />"
							+ currentData.getHtml_text() + "</body></html>";

			String fontPath = "<head><style>@font-face {font-family: 'verdana';"
					+ "src: url('file:///" + getFilesDir().getAbsolutePath()
					+ "/Montserrat_Light.ttf');}" + "body {font-family: 'verdana';"
					+ "}</style></head>";

			// Italic tags become bold before the HTML is loaded.
			final String embeddedHtml = webViewContent.replaceAll("<em>",
					"<b>").replaceAll("</em>", "</b>");

			descriptionWebView.getSettings().setJavaScriptEnabled(true);
			descriptionWebView.getSettings().setLayoutAlgorithm(
					LayoutAlgorithm.SINGLE_COLUMN);
			descriptionWebView.getSettings().setUseWideViewPort(false);
			descriptionWebView.getSettings().setSupportZoom(false);
			descriptionWebView.loadDataWithBaseURL("http://nada", embeddedHtml,
					"text/html", "utf-8", "");
			showDescriptionEndPoint = false;
		}

		// "embed" items never show view-on-web; "article" items show it only when they have no
		// description of either kind.
		if ((showDescriptionEndPoint == false
				&& currentData.getType().equalsIgnoreCase("article")) || currentData.getType().equalsIgnoreCase("embed")) {
			viewOnWebSection.setVisibility(View.GONE);
		} else if (currentData.getType().equalsIgnoreCase("article") || currentData.getType().equalsIgnoreCase("embed")) {
			viewOnWebSection.setVisibility(View.VISIBLE);
		}

		if (currentData.getType().equalsIgnoreCase("audio")) {
			videoLayout.setVisibility(View.GONE);
			audioLayout.setVisibility(View.VISIBLE);
		}

		if (!currentData.getArticle_source().equals("")) {
			srcUrlText.setText(currentData.getArticle_source());
			srcUrlSection.setVisibility(View.VISIBLE);
		} else
			srcUrlSection.setVisibility(View.GONE);

		categoryText.setText(currentData.getCategory());

		if (!perishInfo.equals("")) {
			perishInfoText.setText(perishInfo);
		}


		if (currentData.getType().equalsIgnoreCase("s")) {
			// The start text joins the item's time value, the question label and a per-type start
			// label: for example, 10 with the survey labels reads "10 <questions> - <start
			// survey>".
			questionText.setText(currentData.getTime()
					+ " "
					+ getResources().getString(R.string.no_of_question) + " "
					+ "-" + " "
					+ getResources().getString(R.string.start_survey));

		} else if (currentData.getType().equalsIgnoreCase("form")) {
			questionText.setText(currentData.getTime()
					+ " "
					+ getResources().getString(R.string.no_of_question) + " "
					+ "-" + " "
					+ getResources().getString(R.string.start));

		} else if (currentData.getType().equalsIgnoreCase("q")) {
			questionText.setText(currentData.getTime()
					+ " "
					+ getResources().getString(R.string.no_of_question) + " "
					+ "-" + " "
					+ getResources().getString(R.string.start_quiz));
			attemptNoText.setVisibility(View.VISIBLE);
			// -1 and -2 hide the attempt counter; above 1 the plural text is used, and 0 or 1 use
			// the singular text. onResume repeats this check after returning from a quiz.
			quizAttempts = AppDatabase.getInstance().getQuizAttempts(currentData.getCid());
			if (quizAttempts == -1 || quizAttempts == -2) {
				attemptNoText.setVisibility(View.GONE);
			} else if (quizAttempts > 1) {
				attemptNoText
						.setText(String
								.format(getResources().getString(
										R.string.quiz_attempts_remaining), ""
										+ quizAttempts));
			} else {
				attemptNoText.setText(String.format(getResources().getString(
						R.string.quiz_attempt_remaining), "" + quizAttempts));
			}
		} else if (currentData.getType().equalsIgnoreCase("p")) {

			if (currentData.get_slideList().size() == 1) {
				questionText.setText(currentData.get_slideList().size()
						+ " "
						+ getResources().getString(R.string.slide) + " "
						+ "-" + " "
						+ getResources().getString(R.string.start_slideck));
			} else {
				questionText.setText(currentData.get_slideList().size()
						+ " "
						+ getResources().getString(R.string.slides) + " "
						+ "-" + " "
						+ getResources().getString(R.string.start_slideck));
			}
		} else if (currentData.getType().equalsIgnoreCase("pdf")) {
			questionText.setText(getResources()
					.getString(R.string.start_pdf));

		}
		try {

			if (!currentData.getContentUrl().equals("")
					&& !currentData.getContentUrl().equalsIgnoreCase("NA")) {

				// The extension is taken from the last dot of the URL; a URL with no dot throws
				// and the catch leaves the view-on-web text unchanged.
				String ext =
						currentData.getContentUrl().substring(
								currentData.getContentUrl().lastIndexOf("."),
								currentData.getContentUrl().length());

				if (ext.equalsIgnoreCase(".pdf")) {
					viewOnWebText.setText(getResources().getString(
							R.string.View_pdf_compatible));
				}
			}
		} catch (Exception ex) {
		}

		if (appVO.isAllowSocial() == true) {

			// One comment uses the singular label and more than one the plural; 0 leaves the text
			// as it was.
			if (currentData.getComments() == 1) {
				commentsText.setText(currentData.getComments() + " "
						+ getResources()
						.getString(R.string.CommentDialog_comment));
			} else if (currentData.getComments() > 0) {
				commentsText.setText(currentData.getComments() + " "
						+ getResources()
						.getString(R.string.CommentsDialog_comments));
			}
		}

		// Items that cannot be recommended lose the recommend button; recommendable items keep the
		// visibility initViews gave it.
		if (currentData.isCan_recommend()) {
		} else {
			recommendSection.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the playback notification on channel "112" and makes the player service a foreground
	 * service with id 24. launchMode 1 with a cid adds activitytolaunch, which onCreate treats as
	 * a launch from the notification. It needs playerService bound, and errors are only logged.
	 */
	public final void showAudioNotification(String cid, String contentType, String title, String message,
	                                        int launchMode, boolean ongoing, boolean silent) {
		try {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "112");
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setAutoCancel(true);
			builder.setTicker(getResources().getString(R.string.mediaplaying_alert) + " "
					+ getResources().getString(R.string.app_name));
			builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
			// SDK 23 and later use the notification icon; older versions use the black-and-white
			// icon.
			if (Utils.getSdkVersion() >= 23) {
				builder.setSmallIcon(R.drawable.notification_icon);
			} else {
				builder.setSmallIcon(R.drawable.iconbw);
			}
			Intent notificationIntent = new Intent(this, VideoScreenActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			if (cid != null && launchMode == 1) {
				notificationIntent.putExtra("activitytolaunch", cid);
				notificationIntent.putExtra("content_type", contentType);
			}
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(VideoScreenActivity.class);
			stackBuilder.addNextIntent(notificationIntent);
			// FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT
			builder.setContentIntent(stackBuilder.getPendingIntent(24, 201326592));
			playerService.startForeground(24, builder.build());
		} catch (Exception e) {
			Utils.logException(e, "showAudioNotification", "VideoScreenActivity");
		}
	}

	/**
	 * Called after a save succeeds. It shows the delete icon and marks the source as downloads,
	 * which sets callFromSavedDownloads to true. For types other than "v" and "audio", a save
	 * started from the download button also shows a saved notification.
	 */
	public final void onContentSaved() {

		if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
			downloadImage.setImageResource(R.drawable.delete_white);
		} else {
			downloadImage.setImageResource(R.drawable.delete);
		}

		switchSource = "switchedFromDownloads";
		if (currentData.getType().equals("v")
				|| currentData.getType().equals("audio")) {

		} else {
			if (pendingSaveToDb) {
				Utils.logMessage("e", "PDF Testing", "Check for sync");
				NotificationHelper
						.handleNotification(
								this,
								getResources().getString(
										R.string.saved_title),
								getResources().getString(
										R.string.saved_message), 11, 0, false,
								"");
			}

		}

		if (switchSource.equalsIgnoreCase("switchedFromDelete")) {
			callFromSavedDownloads = false;
		} else {
			callFromSavedDownloads = true;
		}

	}

	/**
	 * Returns null when the response is not valid JSON; callers have to check for it.
	 */
	public JSONObject parseJsonObject(String response) {

		JSONObject jo = null;
		try {
			jo = new JSONObject(response);

		} catch (JSONException e) {
			Utils.logException(e, "", "");
		}

		return jo;
	}

	/**
	 * Redraws the running download view and then reapplies the stored progress.
	 */
	public void refreshDownloadStatus() {
		updateDownloadProgressView(false);
		applyDownloadProgress(getDownloadProgress());
	}

	/**
	 * Starts the media service with an action, the source path and the current cid;
	 * bindPlayerService is called separately to get the binder.
	 */
	public final void startPlayerService(String path, String action) {
		Intent serviceIntent = new Intent(this, MediaPlayerService.class);
		serviceIntent.setAction(action);
		serviceIntent.putExtra("path", path);
		serviceIntent.putExtra("cid", currentCid);
		startService(serviceIntent);
	}

	/**
	 * Starts a LongContentTask2 for the item on the shared thread pool with the current uid and
	 * channel id, then shows the loading indicators.
	 */
	public final void loadContentData(String urlType) {

		dataLoadTask =
				new LongContentTask2(this, urlType, userId,
						channelId);
		dataLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		showLoadingState();
	}

	/**
	 * The seekbar has to be sized before the timer starts moving it.
	 */
	public final void setupAudioControls() {
		setupAudioSeekBar();
		startProgressTimer();
	}


	/**
	 * The database is the source of truth: the like and bookmark icons and the item's fav and
	 * bookmarked flags are all set from it, with dark-style icons for the off state.
	 */
	public final void setLikeAndBookmarkState() {


		if (AppDatabase.getInstance().isLiked(currentData.getCid())) {
			Utils.logMessage("d", "inside set values", "is data vo fav="
					+ currentData.isFav());
			likeImage.setImageResource(R.drawable.like_filled_red);
			currentData.setFav(true);
		} else {
			Utils.logMessage("d", "inside set values", "is data vo fav="
					+ currentData.isFav());
			if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
				likeImage.setImageResource(R.drawable.like_white);
			} else {
				likeImage.setImageResource(R.drawable.detail_likes);
			}
			currentData.setFav(false);
		}

		if (AppDatabase.getInstance().isBookmarked(currentData.getCid())) {
			bookmarkImage.setImageResource(R.drawable.bookmark_filled_blue);
			currentData.setBookMarked(true);
		} else {

			if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
				bookmarkImage.setImageResource(R.drawable.bookmark_white);
			} else {
				bookmarkImage.setImageResource(R.drawable.list_bookmark);
			}
			currentData.setBookMarked(false);
		}
	}


	/**
	 * Only hides the thumbnail spinner.
	 */
	public final void hideThumbnailProgress(String thumbUrl) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.thumbnailprogress);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * If this screen already played a path and the service runs, playback is toggled. Otherwise a
	 * service holding another item is stopped first, and this item is started through
	 * playAudioContent.
	 */
	public final void playAudio() {
		try {
			if (audioPath != null
					&& Utils.isServiceRunning(VideoScreenActivity.this,
					MediaPlayerService.class.getName())) {
				toggleAudioPlayback();
			} else {
				if (Utils.isServiceRunning(VideoScreenActivity.this,
						MediaPlayerService.class.getName())) {
					// Another content is loaded in the player, so stop it first.
					if (playerService != null
							&& !playerService.getCid().equalsIgnoreCase(
							currentCid)) {
						if (playerService.isPlaying()) {
							stopAudioPlayback();
						}
						unbindPlayerService();
						stopPlayerService();
					}
				}
				playAudioContent();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if needed; serviceConnection is called back later on
	 * the main thread once the binding is set up.
	 */
	public final void bindPlayerService() {
		bindService(new Intent(VideoScreenActivity.this, MediaPlayerService.class),
				serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * When no toast exists yet, the call on it throws and the catch builds a new one; later calls
	 * reuse it and only change its text.
	 */
	public final void showSingleToast(String toastMessage) {
		try {
			toast.getView().isShown();
			toast.setText(toastMessage);
		} catch (Exception e) {
			toast = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
		}
		toast.show();

	}

	// Common method to be called when the save option is chosen.
	public final void offerContentSave() {
		// Does nothing while the item is downloading. Only "v", "audio" and "pdf" get the save
		// dialog, each with its own message.
		if (!AppDatabase.getInstance().isDownloading(
				currentCid)) {
			if (currentData.getType().equalsIgnoreCase("v")
					|| currentData.getType().equalsIgnoreCase("audio")) {
				showDownloadDialog(getResources().getString(
						R.string.notification_message_content));
			} else {
				if (currentData.getType().equalsIgnoreCase("pdf")) {
					showDownloadDialog(getResources().getString(
							R.string.notification_message_content_pdf));
				}
			}
		}
	}

	/**
	 * Opens a page-based viewer with request code 200 and marks the item as opened.
	 * onActivityResult closes this screen when that viewer returns result 200 or 201.
	 */
	public final void openPagesActivity(Class<?> activity) {
		Intent pagesActivityIntent =
				new Intent(VideoScreenActivity.this, activity);
		pagesActivityIntent.putExtra("position", itemPosition);
		pagesActivityIntent.putExtra("uid", userId);
		pagesActivityIntent.putExtra("isCascadeQuiz", cascadeQuiz);
		overridePendingTransition(R.anim.page_navbottomtotop, R.anim.fade_in);
		AppSession.getInstance().setCurrentData(currentData);

		startActivityForResult(pagesActivityIntent, 200);
		AppDatabase.getInstance().markContentOpened(currentCid, currentData);

		Utils.sendLocalBroadcast("refresh_view", VideoScreenActivity.this, null);
	}

	/**
	 * Leaves the screen: it tells the list to refresh the also-seen count for this position, sets
	 * the result, optionally opens the home screen and finishes. Errors in the first part are
	 * reported, and the screen still finishes.
	 */
	public final void closeActivity() {
		try {
			Bundle b = new Bundle();
			b.putInt("itemPosition", itemPosition);
			b.putBoolean("addMeToList", true);
			Utils.sendLocalBroadcast("Refresh_Update_Also_Seen_Count", VideoScreenActivity.this, b);
			sendBackResult();
		} catch (Exception e) {
			Utils.reportError(9087,
					"Error in closeActivity VideoScreenActivity_New :"
							+ e.toString(), AppSession.getInstance()
							.getDeviceId(VideoScreenActivity.this),
					VideoScreenActivity.this, e);

		}

		// openHomeOnClose is a one-shot flag, cleared once the home screen is started.
		if (Utils.openHomeOnClose) {
			Intent i = new Intent(VideoScreenActivity.this, HomePackageActivity.class);
			startActivity(i);
			Utils.openHomeOnClose = false;
		}
		VideoScreenActivity.this.finish();
	}

	/**
	 * Online, it creates a -1 download record if none exists, queues the URL and shows the
	 * progress view; offline, it only shows a no-connectivity notification.
	 */
	public void saveDownloadedUrl(String urlToDownload) {

		if (Utils.isNetworkAvailable(this)) {

			if (!AppDatabase.getInstance().existsInTable(currentCid,
					"video_downloading_table",
					"_videocid")) {
				AppDatabase.getInstance().updateDownloadState(
						currentCid, "-1", "true", urlToDownload);
			}
			showDownloadDialogFor(urlToDownload);
			updateDownloadProgressView(false);
		} else {
			NotificationHelper
					.handleNotification(
							this,
							getResources().getString(
									R.string.systemmessage),
							getResources()
									.getString(
											R.string.no_connectivity),
							11, 0, false, "");
		}

	}

	@Override
	public void onBackPressed() {
		// Back follows the same path as the back button.
		closeActivity();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.backSection:
				closeActivity();
				break;
			case R.id.bottomRecommendSection:
				// Recommending needs the network and an item that allows it; the user list screen
				// opens with a slide-up animation.
				if (Utils.isNetworkAvailable(this)) {
					if (currentData.isCan_recommend()) {
						Intent userListIntent =
								new Intent(VideoScreenActivity.this,
										UserListActivity.class);
						userListIntent
								.putExtra("ContentId", currentData.getCid());
						startActivity(userListIntent);
						overridePendingTransition(R.anim.page_navbottomtotop,
								R.anim.fade_in);
						// Tells onResume to play the slide-down exit animation when the user list
						// screen closes.
						UserListActivity.isLoadingActive = true;
					} else {
						Toast.makeText(
								VideoScreenActivity.this,
								getResources()
										.getString(
												R.string.content_not_recommendable),
								Toast.LENGTH_SHORT).show();
					}
				} else {

					NotificationHelper
							.handleNotification(
									VideoScreenActivity.this,
									getResources().getString(
											R.string.systemmessage),
									getResources()
											.getString(
													R.string.no_connectivity),
									11, 0, false, "");
				}
				break;
			case R.id.btn_Inside_BookmarkSection:
				// The icon, the flag and the database are updated before the request is sent; a
				// failed-request broadcast reverts them in DownloadEventReceiver.
				if (currentData.isBookMarked()) {
					if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
						bookmarkImage.setImageResource(R.drawable.bookmark_white);
					} else {
						bookmarkImage.setImageResource(R.drawable.list_bookmark);
					}
					currentData.setBookMarked(false);
					AppDatabase.getInstance().setBookmarkState(
							currentData.getCid(), 0);
					String postData = "";
					try {
						JSONObject mainObj = new JSONObject();
						mainObj.put("type", "setBookmark");
						JSONObject dataObj = new JSONObject();
						dataObj.put("channel_id", channelId);
						dataObj.put("uid", userId);
						dataObj.put("cid", currentCid);
						dataObj.put("bookmark_status", "0");
						mainObj.put("data", dataObj);
						postData = mainObj.toString();
						Utils.logMessage("d", "request json", "==" + postData);
					} catch (Exception e) {
						Utils.logException(e, "onClick",
								"VideoScreenActivity");
					}
					Utils.startDataDownloadTask(currentData,
							VideoScreenActivity.this, postData,
							"Community.aspx", 276, -1);

				} else {
					bookmarkImage.setImageResource(R.drawable.bookmark_filled_blue);
					currentData.setBookMarked(true);
					AppDatabase.getInstance().setBookmarkState(
							currentData.getCid(), 1);
					String postData = "";
					try {
						JSONObject mainObj = new JSONObject();
						mainObj.put("type", "setBookmark");
						JSONObject dataObj = new JSONObject();
						dataObj.put("channel_id", channelId);
						dataObj.put("uid", userId);
						dataObj.put("cid", currentCid);
						dataObj.put("bookmark_status", "1");
						mainObj.put("data", dataObj);
						postData = mainObj.toString();
						Utils.logMessage("d", "request json", "==" + postData);
					} catch (Exception e) {
						Utils.logException(e, "onClick",
								"VideoScreenActivity");
					}

					Utils.startDataDownloadTask(currentData,
							VideoScreenActivity.this, postData,
							"Community.aspx", 276, -1);
				}
				break;

			// The time-ago section, when social is allowed, and the comment button both open the
			// comments screen.
			case R.id.hoursAgoSection:
			case R.id.topbarCommentSection:
				openCommentsDialog(false, "");
				break;
			case R.id.imgYouMightClose:
				youMightSection.setVisibility(View.GONE);
				break;

			// Makes the suggestion the session's current item and saves its cid info, then opens
			// it. The last flag is false when a row for it exists in the local data table and true
			// otherwise.
			case R.id.youMightBeInterestedSection:

				try {
					AppSession.getInstance().setCurrentCid(youMightCid);
					AppSession.getInstance().setCurrentData(youMightData);
					Utils.saveCidInfo(VideoScreenActivity.this,
							getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE),
							youMightCid, "", youMightPosition,
							AppSession.getInstance().getOrigin());

					if (AppDatabase.getInstance().existsInTable(
							youMightCid, "data",
							"_cid")) {
						Utils.openContentOnClick(v, youMightData,
								youMightPosition, VideoScreenActivity.this, false);
					} else {
						Utils.logMessage("d", "opening content of ", "else statement");
						Utils.openContentOnClick(v, youMightData,
								youMightPosition, VideoScreenActivity.this, true);
					}

				} catch (Exception e) {

					Utils.reportError(9087,
							"Error in youMightBeInterestedSection click VideoScreenActivity_New :"
									+ e.toString(), AppSession.getInstance()
									.getDeviceId(VideoScreenActivity.this),
							VideoScreenActivity.this, e);

				}
				break;
			case R.id.inside_downloadSection:
				if (Utils.isNetworkAvailable(this)) {
					// For a saved item, the button asks to resume a resumable download, to pause a
					// running one, or otherwise to delete it, each through a notification dialog.
					if (callFromSavedDownloads) {
						if (AppDatabase.getInstance().isDownloadResumable(
								currentCid) == true) {
							NotificationHelper
									.handleNotification(
											getApplicationContext(),
											getResources().getString(
													R.string.download),
											getResources()
													.getString(
															R.string.downloading_resume_message),
											182,
											0, false, currentCid);
						} else if (AppDatabase.getInstance()
								.isDownloading(
										currentCid) == true) {
							NotificationHelper
									.handleNotification(
											getApplicationContext(),
											getResources().getString(
													R.string.download),
											getResources()
													.getString(
															R.string.downloading_pause_message),
											181,
											0, false, currentCid);
						} else {
							NotificationHelper
									.handleNotification(
											getApplicationContext(),
											getResources().getString(
													R.string.delete_title),
											getResources().getString(
													R.string.delete_message),
											177, 0, false,
											currentCid);

						}
					} else {
						try {
							// "audio" saves need the cellular-download setting or a Wi-Fi
							// connection; without either, the user is pointed to settings.
							if (currentData.getType().equals("audio")) {
								audioDownloadAllowed = Utils.isDownloadOnCellularEnabled(getApplicationContext(), cellularDownloadPrefs);
								if (audioDownloadAllowed) {
									offerContentSave();
								} else {

									if (Utils.isWifiConnected(this)) {
										try {
											offerContentSave();
										} catch (Exception e) {
											Toast.makeText(
													this,
													getResources()
															.getString(
																	R.string.error_while_saving),
													Toast.LENGTH_LONG).show();
										}
									} else {
										NotificationHelper
												.handleNotification(
														this,
														getResources()
																.getString(
																		R.string.msgbox_title_Info),
														getResources()
																.getString(
																		R.string.go_to_settings_message),
														179,
														0, false, "");

									}
								}
							} else {
								// "pdf" items get the save dialog. Other types are posted to the
								// server at once, and pendingSaveToDb marks that save for
								// onContentSaved.
								if (currentData.getType().equals("pdf")) {
									offerContentSave();
								} else if (!currentData.getType()
										.equals("audio")
										&& !currentData.getType()
										.equals("pdf")) {
									pendingSaveToDb = true;
									Utils.postToServer(
											VideoScreenActivity.this,
											"saveToDb",
											Utils.buildDownloadJson(
													VideoScreenActivity.this, currentCid, "KB"),
											"ContentDownload.aspx", 276, "");
								}
							}

						} catch (Exception e) {
							Toast.makeText(
									this,
									getResources().getString(
											R.string.error_while_saving),
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.internet_not_connected),
							Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.share_downloadSection:
				// Shares the title and content URL as one text; a missing URL shows a not-found
				// toast.
				if (!currentData.getContentUrl().equals("")
						&& !currentData.getContentUrl().equalsIgnoreCase("NA")) {
					try {
						String link =
								currentData.getTitle() + "\n\n"
										+ currentData.getContentUrl();
						Intent shareIntent =
								Utils.createShareIntent(this, getPackageName(), link);
						startActivity(shareIntent);
					} catch (Exception e) {
						Toast.makeText(
								VideoScreenActivity.this,
								getResources().getString(
										R.string.went_wrong_try_again),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							VideoScreenActivity.this,
							getResources().getString(
									R.string.source_not_found),
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.playAudioButtonSection:
				playAudio();
				break;
			case R.id.stopAudioButtonSection:
				stopAudioPlayback();
				break;
			case R.id.viewOnWebSection:
			case R.id.open_in_web_section:
				openInBrowser();
				break;

			case R.id.playButtonSection:
				// Only "embed" items react to the play button here: their URL opens in the in-app
				// web view, and the visit is flagged as opened in-app.
				if (currentData.getType().equalsIgnoreCase("embed")) {
					if (currentData.getContentUrl().length() > 0
							&& !currentData.getContentUrl()
							.equalsIgnoreCase("")) {
						openInAppFlag = 1;

						Intent actionWebviewIntent = buildActionWebviewIntent(VideoScreenActivity.this, currentData.getContentUrl(), Utils.decodeUnicodeEscapes(currentData.getTitle()));
						actionWebviewIntent.putExtra("isOpenInBrowser", false);
						actionWebviewIntent.putExtra("catId", currentData.getCid());
						startActivity(actionWebviewIntent);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources().getString(
										R.string.source_not_found),
								Toast.LENGTH_SHORT).show();
					}

				}
				break;
			case R.id.startSurveySection:

				openContentScreen();
				break;

			case R.id.worth_itSection:

				// The channel id is reread before each like request. The database like state
				// decides whether this tap removes or adds the like, and likeAction records the
				// direction for sendBackResult.
				channelId =
						AppDatabase
								.getInstance()
								.getChannelId(
										AppSession
												.getInstance()
												.getDeviceId(
														getApplicationContext()),
										getApplicationContext());
				Utils.logMessage("d", "is fav==", "==" + currentData.isFav());

				if (AppDatabase.getInstance().isLiked(currentCid)) {
					if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(VideoScreenActivity.this)) {
						likeImage.setImageResource(R.drawable.like_white);
					} else {
						likeImage.setImageResource(R.drawable.detail_likes);
					}
					currentData.setFav(false);
					likeAction = "decremented";
					// The stored like count is updated with the item's current count and the new
					// state (0 or 1) before the server request is sent.
					AppDatabase.getInstance().updateLikeCount(
							currentData.getCid(), 0,
							(int) currentData.getLikes());
					Utils.sendLikeRequest(VideoScreenActivity.this,
							currentData.getCid(), userId, channelId,
							"0", "setLike");
				} else {
					likeImage.setImageResource(R.drawable.like_filled_red);
					currentData.setFav(true);
					likeAction = "incremented";
					AppDatabase.getInstance().updateLikeCount(
							currentData.getCid(), 1,
							(int) currentData.getLikes());
					Utils.sendLikeRequest(VideoScreenActivity.this,
							currentData.getCid(), userId, channelId,
							"1", "setLike");
				}

				break;
			default:
				break;
		}

	}

	/**
	 * On rotation the progress bar is set to the display width divided by 2.1, so 1080 px gives
	 * 514 px, and the thumbnail is resized before the content width is chosen for the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation") int width = display.getWidth();
		int w = (int) (width / 2.1);

		progressBar.getLayoutParams().width = w;
		setThumbnail(currentData.getThumburl(), currentData.getType());
		super.onConfigurationChanged(newConfig);

		int orientation = newConfig.orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeLayout();
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The intent is read before super.onCreate and used both for the notification check and
		// readIntentExtras.
		Intent i = getIntent();
		super.onCreate(savedInstanceState);
		appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
		ActivityHelper.setupActivity(this);

		// Phones are locked to portrait; tablets may rotate.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		openedAtMillis = System.currentTimeMillis();

		Utils.fillMetaVoIfEmpty();

		// Register download receiver with intent filters for corresponding
		// actions related to downloads.

		downloadReceiver = new DownloadEventReceiver();

		// The receiver is registered before any content loads, so download and save broadcasts are
		// caught from the start.
		registerDownloadReceiver();

		try {

			contentHelper = new ApiClient(this);

			// If activity was started from the audio notification.

			if (i != null && i.getExtras() != null && i.hasExtra("activitytolaunch")) {
				String cid = i.getExtras().getString("activitytolaunch");
				AppSession.getInstance().setCurrentCid(cid);
				Utils.saveCidInfo(this, getSharedPreferences("cidInfoPref",
						Context.MODE_PRIVATE), cid, "", itemPosition, null);
				Intent mPinScreenIntent =
						new Intent(VideoScreenActivity.this,
								MPinActivityNew.class);
				Utils.startActivityAndMaybeFinish(this, mPinScreenIntent, false);
			}

			// Preferences are read first; readIntentExtras then fills the fields only when no cid
			// was restored.
			restoreCidInfoFromPrefs();

			readIntentExtras(i);
			// The type comes from the session item because currentData is still empty at this
			// point.
			DataVO currentDataEntry = AppSession.getInstance().getCurrentContent();
			String contentType = currentDataEntry.getType();

			if (currentCid != null) {
				// Gallery items get a theme with no visible window, set before setContentView as
				// Android requires, because applyLoadedData forwards them to the gallery screen.
				if (contentType.equalsIgnoreCase("ig")) {
					setTheme(R.style.NoDisplayTheme);
				}
				setContentView(R.layout.videoscreen_new);

				initViews();

				// Direct-link "article" or "embed" items open their URL in the in-app web view
				// right away and hide this screen's content; onActivityResult closes this screen
				// when request 102 returns.
				if (currentDataEntry.isIs_direct_link()
						&& (contentType.equalsIgnoreCase("article")
						|| contentType.equalsIgnoreCase("embed"))) {

					String url = currentDataEntry.getContentUrl();

					if (url.length() > 0 && !url.equalsIgnoreCase("")
							&& !url.equalsIgnoreCase("NA")) {

						Intent articleWebviewIntent =
								buildActionWebviewIntent(
										VideoScreenActivity.this, url, currentDataEntry.getTitle());

						startActivityForResult(articleWebviewIntent,
								102);

						openInAppFlag = 1;

						parallaxScrollView.setVisibility(View.GONE);
						topBar.setVisibility(View.GONE);
						bottomBarButtonSection.setVisibility(View.GONE);

					} else {
						Toast.makeText(
								getApplicationContext(),
								getResources()
										.getString(
												R.string.source_not_found),
								Toast.LENGTH_SHORT).show();
					}
				}

				progressLayout.setVisibility(View.GONE);
				topbarProgressText.setVisibility(View.GONE);

				channelId =
						AppDatabase
								.getInstance()
								.getChannelId(
										AppSession
												.getInstance()
												.getDeviceId(
														getApplicationContext()),
										getApplicationContext());
				Utils.logMessage("d", "channelId =", "==" + channelId);
				Utils.logMessage("d", "saved cid =", "==" + currentCid);

				// The download icon becomes delete only for a saved item whose download has
				// reached 100.
				cachedData = new DataVO();
				downloadedContent = AppDatabase.getInstance().getDownloadedContent(currentCid);
				if (downloadedContent != null
						&& downloadedContent.getCidFromDB().equalsIgnoreCase(currentCid)) {

					Utils.logMessage("d", "old item",
							"showing from downloads table");
					loadedFromCache = true;
					callFromSavedDownloads = true;

					if (AppDatabase.getInstance().existsInTable(currentCid,
							"video_downloading_table",
							"_videocid")) {

						if (AppDatabase.getInstance().getDownloadProgress(
								currentCid) >= 100) {
							if (appVO.getHeaderStyle().equalsIgnoreCase(
									"DARK")
									|| Utils.isDarkMode(this)) {
								downloadImage
										.setImageResource(R.drawable.delete_white);
							} else {
								downloadImage
										.setImageResource(R.drawable.delete);
							}
						}
					}
				} else {
					LongJsonVO cachedContent = AppDatabase
							.getInstance().getCachedContent(currentCid);
					if (cachedContent.getCidFromDB().equalsIgnoreCase(currentCid)) {
						Utils.logMessage("d", "old item",
								"showing from cached data");
						loadedFromCache = true;
					}
				}

				// Pdf content saved locally is opened directly, everything
				// else is loaded through the content task.

				if (contentType.equals("pdf")) {
					// "pdf" items found in the local stores open straight away; when they are
					// missing, they are fetched like every other type.
					if (loadDataFromDb()) {
						openContentScreen();
					} else {
						loadContentData(contentType);
					}
				} else {
					loadContentData(contentType);
				}

				// A launch from a comment or like notification opens the comments screen with that
				// notification type.
				if (notificationType.equalsIgnoreCase("COMMENT_KF")) {
					openCommentsDialog(true, "COMMENT_KF");
				} else if (notificationType.equalsIgnoreCase("LIKE_KF")) {
					openCommentsDialog(true, "LIKE_KF");
				}

			} else {
				// Without a cid the list is asked to load the item at this position, if one is
				// known, and the screen closes with an error toast.
				if (itemPosition != -1) {
					Bundle b = new Bundle();
					b.putInt("itemPosition", itemPosition);
					Utils.sendLocalBroadcast("load_specific_cid",
							VideoScreenActivity.this, b);
				}
				Toast.makeText(
						this,
						getResources().getString(
								R.string.went_wrong_try_again),
						Toast.LENGTH_LONG).show();
				finish();
			}
			// If audio for this item was playing, the screen reattaches to a running service or
			// starts playback again.
			if (contentType.equalsIgnoreCase("audio")
					&& AppSession.getInstance().isAudioPlaying()) {
				if (Utils
						.isServiceRunning(
								VideoScreenActivity.this,
								MediaPlayerService.class
										.getName())) {
					bindPlayerService();
				} else {
					playAudio();
				}
			}

			// For "s" and "form" items, unsent responses stored for ContentAccessed.aspx are
			// offered for submission; the count comes from the first response's
			// form_response_bunch when present.
			if (contentType.equalsIgnoreCase("s")
					|| contentType.equalsIgnoreCase("form")) {
				pendingResponses =
						AppDatabase.getInstance().getPendingRequests(
								AppSession.getInstance().getCurrentCid(),
								"ContentAccessed.aspx");
				if (pendingResponses.size() > 0) {
					try {
						JSONObject responseJson =
								new JSONObject(pendingResponses.get(0));
						if (responseJson.has("data")) {
							JSONObject data =
									responseJson.optJSONObject("data");
							if (data.has("form_response_bunch")) {
								formResponseCount =
										data.optJSONArray(
												"form_response_bunch").length();
							}
						}
					} catch (Exception e) {
						Utils.logException(e, "onCreate",
								"VideoScreenActivity");
					}

					showPendingSubmissionsDialog(
							getResources()
									.getString(
											R.string.msgbox_title_pendingsubmissions),
							getResources().getString(R.string.youhave)
									+ formResponseCount
									+ " "
									+ getResources()
									.getString(
											R.string.msgbox_description_pendingsubmissions));
				}
			}
			// The user list flag is cleared so that only a later return from that screen triggers
			// the exit animation in onResume.
			UserListActivity.isLoadingActive = false;
		} catch (Exception e) {
			Utils.logException(e, "", "");

			Toast.makeText(this,
					getResources().getString(R.string.went_wrong_try_again),
					Toast.LENGTH_LONG).show();

			Utils.reportError(9087,
					"Error in VideoScreenActivity_New :"
							+ e.toString(), AppSession.getInstance()
							.getDeviceId(VideoScreenActivity.this),
					VideoScreenActivity.this, e);

			finish();
		}

	}

	/**
	 * Handles links tapped inside the HTML description web view.
	 */
	public class ArticleWebViewClient extends WebViewClient {

		public ArticleWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Phone links open the dialer with the number filled in.
			if (url.startsWith("tel:")) {
				Intent intent =
						new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
				return true;
			}
			// Only "http:" links open in the in-app web view under an "Article Link" title;
			// "https:" and other schemes return false and load inside this web view.
			if (url.startsWith("http:")) {

				Intent articleWebviewIntent =
						buildActionWebviewIntent(
								VideoScreenActivity.this, url, "Article Link");

				startActivity(articleWebviewIntent);

				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Hides or shows the bars from raw finger movement on the scroll view and passes every event
	 * on to a GestureDetector.
	 */
	public class ScrollBarTouchListener extends SimpleOnGestureListener
			implements OnTouchListener {
		/**
		 * currentY is the latest raw Y of the finger; previousY is the one before, with -1 meaning
		 * no earlier sample in this gesture.
		 */
		public float currentY;
		public float previousY = -1;
		public GestureDetector gestureDetector;

		public ScrollBarTouchListener(Context context) {
			this(context, null);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		/**
		 * ACTION_UP resets previousY, so the next gesture starts with no direction. ACTION_MOVE
		 * compares raw Y positions while the description end marker is off screen.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					previousY = -1;
					break;
				case MotionEvent.ACTION_MOVE:
					try {
						// Hide or show the bars only once the description end
						// point has scrolled out of view.
						Rect scrollBounds = new Rect();
						if (!descriptionEndPointImage
								.getLocalVisibleRect(scrollBounds)) {

							currentY = event.getRawY();
							if (previousY != -1) {
								// Movement needs more than 1 px: from 500 to 498 the finger went
								// up and the bars hide; from 500 to 499.5 nothing changes.
								if (previousY > (currentY + 1)) {
									// if up, make the bar invisible
									if (topBar.getVisibility() != View.INVISIBLE) {
										topBar.setVisibility(View.INVISIBLE);
										topBar.setAnimation(AnimationUtils
												.loadAnimation(
														VideoScreenActivity.this,
														R.anim.slide_bottom_to_top));

										bottomBarButtonSection
												.setVisibility(View.GONE);
										bottomBarButtonSection
												.setAnimation(AnimationUtils
														.loadAnimation(
																VideoScreenActivity.this,
																R.anim.shrink_to_bottom));
									}

								} else if ((previousY + 1) < currentY) {
									// if down make it visible
									if (topBar.getVisibility() != View.VISIBLE) {
										topBar.setVisibility(View.VISIBLE);
										topBar.setAnimation(AnimationUtils
												.loadAnimation(
														VideoScreenActivity.this,
														R.anim.slide_top_to_bottom));

										bottomBarButtonSection
												.setAnimation(AnimationUtils
														.loadAnimation(
																VideoScreenActivity.this,
																R.anim.grow_from_bottom));
										bottomBarButtonSection
												.setVisibility(View.VISIBLE);
									}
								}
							}
							// Stored only while the end marker is off screen, so moves made with
							// the marker visible are not compared.
							previousY = currentY;
						}

					} catch (Exception e) {
					}
					break;
			}

			// Delegate event to the gesture detector
			return gestureDetector.onTouchEvent(event);
		}

		/**
		 * With no detector given, one is built with this listener, which is how the one-argument
		 * constructor gets its detector.
		 */
		public ScrollBarTouchListener(Context context, GestureDetector gd) {
			gestureDetector = gd == null ? new GestureDetector(context, this) : gd;
		}

		/**
		 * Flings are not consumed.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
		                       float velocityX, float velocityY) {
			return false;
		}

		/**
		 * Scrolls are not consumed, so the scroll view still receives them.
		 */
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
		                        float distanceX, float distanceY) {
			return false;
		}
	}

	/**
	 * Maps each local action to a screen update; the action strings must match those registered in
	 * registerDownloadReceiver. Any exception is swallowed so one bad broadcast cannot close the
	 * screen.
	 */
	public class DownloadEventReceiver extends BroadcastReceiver {

		public DownloadEventReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (intent
						.getAction()
						.equals("Start_Download")) {
					refreshDownloadStatus();
				} else {
					if (intent.getAction().equals(
							"action_progress_update")) {
						// The value sits in a nested bundle named "bundle" under the key
						// action_progress_update, and is applied on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Bundle b = intent.getExtras();
								b = b.getBundle("bundle");
								applyDownloadProgress(b
										.getInt("action_progress_update"));
							}
						});
					} else if (intent
							.getAction()
							.equals("Stop_Download")) {
						updateDownloadState();
					} else if (intent.getAction().equals(
							"action_update_likes_views_on_list")) {
						toggleLikeStatus();
					} else if (intent.getAction().equals(
							"action.PLAY")) {
						toggleAudioPlayback();
					} else if (intent.getAction().equals(
							"action.STOP")) {
						stopAudioPlayback();
					} else if (intent.getAction().equals(
							"action_delete_content")) {
						// Runs only when VideoPlayerScreen.deleteContentAllowed is set. It resets
						// the encryption status, asks the server to delete the download and clears
						// the flag, so each permission covers one request.
						if (VideoPlayerScreen.deleteContentAllowed) {
							setEncryptionStatusPref(0);
							String downloadContentDeleteStringJsonObject =
									Utils.buildDownloadContentDeleteJson(
											VideoScreenActivity.this, currentCid);

							Utils.sendServiceRequest(
									VideoScreenActivity.this,
									"downloadContentDelete",
									downloadContentDeleteStringJsonObject,
									"ContentDownload.aspx",
									276);
							VideoPlayerScreen.deleteContentAllowed = false;
						}
					} else if (intent.getAction().equals(
							"action_no_delete_content")) {
						// A cancelled delete keeps the delete icon.
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (appVO.getHeaderStyle()
										.equalsIgnoreCase("DARK")
										|| Utils.isDarkMode(VideoScreenActivity.this)) {
									downloadImage
											.setImageResource(R.drawable.delete_white);
								} else {
									downloadImage
											.setImageResource(R.drawable.delete);
								}
							}
						});
					} else if (intent.getAction().equals(
							"action_Delete_successfull")) {
						// The server confirmed the delete of the cid in the nested bundle, so the
						// local data and views are cleared for it.
						Bundle b = intent.getExtras();
						b = b.getBundle("bundle");
						String cidToDelete = b.getString("cidToDelete");
						deleteDownloadedContentById(cidToDelete);
					} else if (intent.getAction().equals(
							"action_Delete_unsuccessfull")) {
						showSingleToast(getResources().getString(
								R.string.Message_Content_not_deleted));
					} else if (!intent
							.getAction()
							.equals("action_delete_content")
							&& intent.getAction().equals(
									"action_save_successfull")) {

						// Save order: the record is written, the screen is marked as saved, the
						// download count is raised, and then "audio" and "pdf" items with a URL
						// other than "" or " " are queued for download.
						playbackPosition = 0;
						playbackTotal = 1;
						Bundle b = intent.getExtras();
						b = b.getBundle("bundle");
						String urlToDownload =
								b.getString("urlToDownload");
						b.getString("cidToDelete");

						saveDownloadRecord(playbackPosition,
								playbackTotal);

						onContentSaved();

						AppDatabase.getInstance().updateDownloadCount(
								AppSession.getInstance()
										.getCurrentCid(), 1);

						if ((currentData.getType().equalsIgnoreCase(
								"audio")
								|| currentData.getType()
								.equalsIgnoreCase("pdf"))
								&& urlToDownload != null
								&& !urlToDownload.equals("")
								&& !urlToDownload.equals(" ")) {
							saveDownloadedUrl(urlToDownload);
						}
						pendingSaveToDb = false;
					} else if (intent.getAction().equals(
							"action_save_unsuccessfull")) {
						showSingleToast(getResources().getString(
								R.string.Message_content_not_saved));
					} else if (intent
							.getAction()
							.equals("action_Pending_Submission_Successfull")) {

						// Pending submissions were accepted: the overlay is removed and a
						// thank-you message is shown, using the default title and text when the
						// item's own are "" or "null".
						Bundle b = intent.getExtras();
						b = b.getBundle("bundle");
						b.getString("cidToDelete");
						b.getString("urlToDownload");

						handler.post(new Runnable() {
							@Override
							public void run() {
								submittingOverlay
										.setVisibility(View.GONE);
								String title =
										!AppSession
												.getInstance()
												.getCurrentContent()
												.getThankYouContentVo()
												.getTitle()
												.equals("")
												&& !AppSession
												.getInstance()
												.getCurrentContent()
												.getThankYouContentVo()
												.getTitle()
												.equals("null") ? Utils.decodeUnicodeEscapes(AppSession
												.getInstance()
												.getCurrentContent()
												.getThankYouContentVo()
												.getTitle())
												: getResources()
												.getString(
														R.string.systemmessage);

								String text =
										!AppSession
												.getInstance()
												.getCurrentContent()
												.getThankYouContentVo()
												.getText()
												.equals("")
												&& !AppSession
												.getInstance()
												.getCurrentContent()
												.getThankYouContentVo()
												.getText()
												.equals("null") ? Utils.decodeUnicodeEscapes(AppSession
												.getInstance()
												.getCurrentContent()
												.getThankYouContentVo()
												.getText())
												: getResources()
												.getString(
														R.string.thankyou_page_text);

								NotificationHelper
										.handleNotification(
												VideoScreenActivity.this,
												title,
												text,
												11, 0,
												false, "");
							}
						});

					} else if (intent
							.getAction()
							.equals("action_Pending_Submission_UnSuccessfull")) {
						// A failed submission only removes the overlay; the responses stay stored.
						handler.post(new Runnable() {
							@Override
							public void run() {
								submittingOverlay
										.setVisibility(View.GONE);
							}
						});
					} else if (intent
							.getAction()
							.equals("finish_all_activities_close_app")) {
						finish();
					}
				}
				// Checked after the chain above. A failed bookmark request whose bundle position
				// is -1 reverses the stored bookmark state and its icon on the UI thread.
				if (intent.getAction().equals("action_bookmark_unsuccessful")
						&& intent.getExtras().getBundle("bundle").getInt("itemPosition") == -1) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// Revert the bookmark state after a failed request.
							if (AppDatabase
									.getInstance()
									.isBookmarked(currentCid)) {
								AppDatabase
										.getInstance()
										.setBookmarkState(
												currentCid, 0);
								if (appVO.getHeaderStyle()
										.equalsIgnoreCase("DARK")
										|| Utils.isDarkMode(VideoScreenActivity.this)) {
									bookmarkImage
											.setImageResource(R.drawable.bookmark_white);
								} else {
									bookmarkImage
											.setImageResource(R.drawable.list_bookmark);
								}
								currentData.setBookMarked(false);
							} else {
								AppDatabase
										.getInstance()
										.setBookmarkState(
												currentCid, 1);
								bookmarkImage
										.setImageResource(R.drawable.bookmark_filled_blue);
								currentData.setBookMarked(true);
							}
						}
					});
				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Unregisters the receiver and unbinds, then stops the service only if it is prepared and
	 * playing; a paused service keeps running.
	 */
	@Override
	public void onDestroy() {
		Utils.unregisterLocalReceiver(VideoScreenActivity.this, downloadReceiver);
		unbindPlayerService();

		if (playerService != null && playerService.isPrepared()
				&& playerService.isPlaying()) {
			playerService.stopPlayback();
			stopPlayerService();
		}

		// "pdf" items keep the active cid set through onStop, so it is cleared here instead.
		if (currentData.getType().equalsIgnoreCase("pdf")) {
			AppConfig.setActiveCid(null);
		}
		AppSession.getInstance().setSessionActive(false);
		super.onDestroy();
		// The web view is destroyed after super.onDestroy, and only when it was bound.
		if (descriptionWebView != null) {
			descriptionWebView.destroy();
		}

	}


	/**
	 * A new intent closes this instance and starts a fresh one with it, since readIntentExtras
	 * ignores intents once a cid is set.
	 */
	@Override
	public void onNewIntent(Intent intent) {

		Utils.clearBackStack(VideoScreenActivity.this);
		finish();
		startActivity(intent);

		super.onNewIntent(intent);
	}

	/**
	 * pauseTimers pauses JavaScript timers for every WebView in the process; onResume resumes
	 * them.
	 */
	@Override
	public void onPause() {
		Utils.reportTimeSpentOnScreenSleep(this);
		super.onPause();
		if (descriptionWebView != null) {
			descriptionWebView.pauseTimers();
		}
	}

	/**
	 * Result 5 finishes the screen. Result 11 from the comments screen (request 20) updates the
	 * comment count. Result 15 offers a save, 16 opens the item's viewer, and 200 or 201 close the
	 * screen. Any result of request 102, the direct-link web view, also closes it.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
			case 5:
				finish();
				break;
			case 11: {
				if (requestCode == 20 && data != null) {
					final int commentsCount = data.getExtras().getInt("commentsCount");
					data.getExtras().getInt("likesCount");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (appVO.isAllowSocial() == true) {
								currentData.setComments(commentsCount);

								if (commentsCount == 1) {
									commentsText
											.setText(commentsCount
													+ " "
													+ VideoScreenActivity.this
													.getResources()
													.getString(
															R.string.CommentDialog_comment));
								} else if (commentsCount > 0) {
									commentsText.setText(commentsCount + " "
											+ VideoScreenActivity.this
											.getResources().getString(
													R.string.CommentsDialog_comments));
								}
							}
						}
					});
				}
				break;
			}

			case 15:
				offerContentSave();
				break;
			case 16:
				openContentScreen();
				break;
			case 200:
				closeActivity();
				break;

			case 201:
				closeActivity();
				break;
		}
		if (requestCode == 102) {

			closeActivity();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		// The identity is restored again on every resume and published as the active cid, which
		// onStop or onDestroy clears later.
		restoreCidInfoFromPrefs();
		readIntentExtras(getIntent());
		AppConfig.setActiveCid(currentCid);
		Utils.refreshAppState();

		pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref",
				Context.MODE_PRIVATE);
		Utils.onAppResumed(this, pauseResumePrefs);
		cellularDownloadPrefs = getSharedPreferences("download_on_cellular_info_pref", Context.MODE_PRIVATE);
		super.onResume();
		// Redraws any running or paused download of this item.
		if (currentData != null) {
			checkDownloadStatus();
		}
		// Returning from the user list screen plays its slide-down exit animation once.
		if (UserListActivity.isLoadingActive == true) {
			overridePendingTransition(0, R.anim.page_navtoptobottom);
			UserListActivity.isLoadingActive = false;
		}
		if (descriptionWebView != null) {
			descriptionWebView.resumeTimers();
		}
		// Attempts may have changed after returning from the quiz screen, so the counter is
		// recomputed with the same rules as populateViews.
		if (currentData != null && currentData.getType().equalsIgnoreCase("q")) {
			attemptNoText.setVisibility(View.VISIBLE);
			quizAttempts = AppDatabase.getInstance().getQuizAttempts(currentData.getCid());
			if (quizAttempts == -1 || quizAttempts == -2) {
				attemptNoText.setVisibility(View.GONE);
			} else if (quizAttempts > 1) {
				attemptNoText
						.setText(String
								.format(getResources().getString(
										R.string.quiz_attempts_remaining), ""
										+ quizAttempts));
			} else {
				attemptNoText.setText(String.format(getResources().getString(
						R.string.quiz_attempt_remaining), "" + quizAttempts));
			}
		}

	}


	/**
	 * Audio items reattach to a running player service before the screen becomes visible.
	 */
	@Override
	public void onStart() {
		if (AppSession.getInstance().getCurrentContent().getType()
				.equalsIgnoreCase("audio")) {
			if (Utils
					.isServiceRunning(VideoScreenActivity.this,
							MediaPlayerService.class
									.getName())) {
				bindPlayerService();
			}
		}
		super.onStart();
	}

	/**
	 * Non-pdf items clear the active cid here. The list position, uid and search flag are saved,
	 * and audio items unbind when the whole app goes to the background.
	 */
	@Override
	public void onStop() {
		if (!currentData.getType().equalsIgnoreCase("pdf")) {
			AppConfig.setActiveCid(null);
		}

		saveCidInfoToPrefs();
		if (!AppSession.getInstance().isAppInForeground()) {
			if (AppSession.getInstance().getCurrentContent().getType()
					.equalsIgnoreCase("audio")) {
				unbindPlayerService();
			}
		}

		super.onStop();
	}


	/**
	 * stopForeground(true) also removes the playback notification.
	 */
	public final void stopAudioForeground() {
		playerService.stopForeground(true);

	}

	/**
	 * Shows a two-button dialog sized to the display. Submit posts every pending response with the
	 * response count and shows the blocking overlay; skip and close only dismiss the dialog.
	 * Errors are ignored.
	 */
	public final void showPendingSubmissionsDialog(String msgTitle,
	                                               String msgDescription) {
		try {

			pendingSubmissionsDialog =
					new CustomDialog(VideoScreenActivity.this,
							android.R.style.Theme_Dialog);

			@SuppressWarnings("deprecation") int width =
					getWindowManager().getDefaultDisplay().getWidth();

			@SuppressWarnings("deprecation") int height =
					getWindowManager().getDefaultDisplay().getHeight();

			pendingSubmissionsDialog
					.showDialog(getResources().getString(
							R.string.submit), getResources().getString(
							R.string.skip_text), msgDescription, msgTitle,
							false, width, height);

			pendingSubmissionsDialog.getPrimaryButton().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							try {

								// The overlay stays until a pending-submission success or failure
								// broadcast hides it.
								for (int i = 0; i < pendingResponses.size(); i++) {
									submittingOverlay
											.setVisibility(View.VISIBLE);
									Utils.postToServer(
											VideoScreenActivity.this,
											"submitPendingResponses",
											pendingResponses.get(i),
											"ContentAccessed.aspx",
											276,
											"" + formResponseCount);
								}
								pendingSubmissionsDialog.dismiss();
							} catch (Exception e) {
								Utils.logException(e, "onClick",
										"VideoScreenActivity");
							}
						}
					});

			pendingSubmissionsDialog.getSecondaryButton().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							pendingSubmissionsDialog.dismiss();

						}
					});

			pendingSubmissionsDialog.getCloseLayout().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							pendingSubmissionsDialog.dismiss();

						}
					});

		} catch (Exception e) {

		}

	}

	/**
	 * Picks the download view for an item that has a download record and is below 100. When online
	 * and flagged as downloading, an item queued or active in DownloadChecker gets the live view;
	 * otherwise it gets the running view, or the paused view when offline or not flagged. Items
	 * with no record or at 100 show the plain download icon.
	 */
	public final void checkDownloadStatus() {
		try {
			boolean inAppQueue = false;
			int downloaded = AppDatabase.getInstance().getDownloadProgress(currentCid);

			if (AppDatabase.getInstance().existsInTable(currentCid, "video_downloading_table", "_videocid") && downloaded != 100) {
				if (Utils.isNetworkAvailable(VideoScreenActivity.this) && AppDatabase.getInstance().isDownloading(currentCid)) {
					if (DownloadChecker.isQueued(currentCid) || DownloadChecker.isActive(currentCid)) {
						inAppQueue = true;
					}
					if (inAppQueue) {
						refreshDownloadStatus();
					} else {
						updateDownloadProgressView(false);
					}
				} else {
					updateDownloadProgressView(true);
				}

				// A download flagged as running with progress 0 or -1 still shows 0% instead of
				// the icon.
				if (progressLayout != null && (downloaded == 0 || downloaded == -1) && AppDatabase.getInstance().isDownloading(currentCid)) {
					progressLayout.setVisibility(View.VISIBLE);
					topbarProgressText.setVisibility(View.VISIBLE);
					topbarProgressText.setText("0%");
					downloadImage.setVisibility(View.GONE);
				}
			} else {
				if (progressLayout != null) {
					progressLayout.setVisibility(View.GONE);
					topbarProgressText.setVisibility(View.GONE);
					downloadImage.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			Utils.logException(e, "checkCurrentDownloadingStatus", "VideoScreenActivity");
		}
	}


	/**
	 * Stops playback and the foreground notification if a service is bound; the icon and seekbar
	 * resets are posted through the views' own handlers so they run on the UI thread.
	 */
	public final void stopAudioPlayback() {
		if (playerService != null) {
			playerService.stopPlayback();
			stopAudioForeground();
		}
		playAudioImage.getHandler().post(new Runnable() {
			@Override
			public void run() {
				playAudioImage.setImageResource(R.drawable.inside_play);
			}
		});
		audioSeekBar.getHandler().post(new Runnable() {
			@Override
			public void run() {
				audioSeekBar.setProgress(0);
			}
		});
	}

	/**
	 * Opens the viewer that matches the item's type: "s" and "q" use the quiz pages, "p" the slide
	 * deck, "form" the form builder and "pdf" the PDF screen. A "q" item with 0 attempts left does
	 * nothing, and other types are ignored.
	 */
	public final void openContentScreen() {
		try {
			if (currentData.getType().equalsIgnoreCase("s")) {
				openPagesActivity(QuizPagesActivity.class);
			} else if (currentData.getType().equalsIgnoreCase("p")) {
				openPagesActivity(SlideDeckPagesActivity.class);
			} else if (currentData.getType().equalsIgnoreCase("form")) {
				openPagesActivity(FormBuilderPagesActivity.class);
			} else if (currentData.getType().equalsIgnoreCase("pdf")) {
				openPagesActivity(PdfViewerScreen.class);
			} else if (currentData.getType().equalsIgnoreCase("q")) {
				if (quizAttempts > 0 || quizAttempts == -1
						|| quizAttempts == -2) {
					openPagesActivity(QuizPagesActivity.class);
				}
			}
		} catch (Exception e) {
		}
	}


	/**
	 * Rereads the stored progress: 0–99 is shown as secondary progress with the primary at 0, and
	 * any other value (-1 or 100) hides the progress views and shows the download icon.
	 */
	public void updateDownloadState() {
		downloadProgress =
				AppDatabase.getInstance().getDownloadProgress(currentCid);

		if (downloadProgress >= 0 && downloadProgress < 100) {
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(downloadProgress);
		} else {
			progressLayout.setVisibility(View.GONE);
			topbarProgressText.setVisibility(View.GONE);
			downloadImage.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * URLs ending in ".pdf" go to the online document viewer, and other URLs to the in-app web
	 * view; an empty URL shows a not-found toast. A URL with no dot makes the extension lookup
	 * throw, and the error is only logged.
	 */
	public final void openInBrowser() {
		try {
			if (currentData != null) {
				if (currentData.getContentUrl().length() > 0
						&& !currentData.getContentUrl().equalsIgnoreCase("")) {

					String ext =
							currentData.getContentUrl().substring(
									currentData.getContentUrl().lastIndexOf("."),
									currentData.getContentUrl().length());

					if (ext.equalsIgnoreCase(".pdf")) {
						openPdfInViewer(Uri.parse(currentData.getContentUrl()));
					} else {

						Intent articleWebviewIntent =
								buildActionWebviewIntent(
										VideoScreenActivity.this,
										currentData.getContentUrl(), Utils.decodeUnicodeEscapes(currentData.getTitle()));
						articleWebviewIntent.putExtra("isOpenInBrowser", false);
						articleWebviewIntent.putExtra("catId", currentData.getCid());
						startActivity(articleWebviewIntent);
						overridePendingTransition(R.anim.slide_in_left,
								R.anim.slide_out_left);
					}

				} else {
					Toast.makeText(
							getApplicationContext(),
							getResources()
									.getString(R.string.source_not_found),
							Toast.LENGTH_SHORT).show();
				}
			}

		} catch (Exception e) {
			Utils.logException(e, "fnOpenInBrowser",
					"VideoScreenActivity");
		}

	}


	/**
	 * Clears the dialog reference whenever the save dialog closes, by either button.
	 */
	@Override
	public void onDismiss(DialogInterface downloadDialog) {
		saveDialog = null;
	}


	@Override
	public void onFileDownloadCancel() {
	}


	/**
	 * Resets the encryption status to 0, then encrypts a finished "pdf" on the shared executor,
	 * but only while this screen is the top activity; the status passed on is the 0 just stored.
	 */
	@Override
	public void onFileDownloadComplete(Integer result, Context context, String localFilePath) {
		updateDownloadState();
		setEncryptionStatusPref(0);

		if (currentData.getType().equalsIgnoreCase("pdf") && Utils.getTopActivityName(getApplicationContext()).equals(getClass().getName())) {
			canEmail = currentData.isCan_email();
			Utils.logMessage("e", "PDF", "Doing encrption");
			EncryptTask encryptionTask =
					new EncryptTask(
							canEmail, localFilePath,
							currentData,
							VideoScreenActivity.this,
							getEncryptionStatus(), "bi");
			EncryptionExecutor.getInstance().getExecutor()
					.execute(encryptionTask);
		}
	}


	/**
	 * A started download redraws the progress view from the stored values.
	 */
	@Override
	public void onFileDownloadStarted() {
		refreshDownloadStatus();
	}

	/**
	 * Shows the save dialog only for items not already in saveToDownloads, and disables play while
	 * it is open. The save button posts saveToDb with the URL chosen in MediaQualityDialog, and
	 * the cancel button enables play again. Errors are ignored.
	 */
	public final void showDownloadDialog(String notificationMessage) {
		try {
			setPlayEnabled(false);
			if (!AppDatabase.getInstance().existsInTable(
					currentData.getCid(),
					"saveToDownloads", "_cid")) {

				saveDialog =
						new Dialog(VideoScreenActivity.this,
								android.R.style.Theme_Dialog);
				saveDialog.setCancelable(false);
				saveDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, -16777216);
				saveDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				MediaQualityDialog dialogObj =
						new MediaQualityDialog(VideoScreenActivity.this, saveDialog,
								notificationMessage, currentData);

				dialogObj.inflateView(R.layout.videofilter);

				saveDialog.setContentView(dialogObj.getRootView());
				saveDialog.setTitle("Hey there");
				saveDialog.show();
				saveDialog.setOnDismissListener(this);

				// Save option for audio and pdf content.
				dialogObj.getTypeButton().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final String size =
								Utils.buildDownloadJson(
										VideoScreenActivity.this, currentCid, "KB");

						Utils.postToServer(VideoScreenActivity.this,
								"saveToDb",
								size, "ContentDownload.aspx", 276,
								MediaQualityDialog.contentUrl);
						saveDialog.dismiss();
					}
				});
				// cancel button
				dialogObj.getCategoryButton().setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								setPlayEnabled(true);

								saveDialog.dismiss();
							}
						});
			}
		} catch (Exception e) {
		}
	}

	public final void stopPlayerServiceIfNeeded() {
	}

}
