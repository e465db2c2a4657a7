/*
 * Shows the detail screen for one content item chosen by a cid. It loads that item's data from the
 * downloads table, the cache or a background task, fills the title, description, counts and
 * type-specific sections, and routes taps to like, bookmark, save, share, comment and start
 * actions. Audio is played by MediaPlayerService: the activity starts the service, binds to it
 * through serviceConnection, and polls it every 500 ms to drive a seek bar and time labels.
 * Download and like state is read from AppDatabase tables keyed by cid, and ActionReceiver turns
 * local broadcasts about progress, saves, deletes, bookmarks and playback into UI changes. Results
 * from child screens come back through onActivityResult, which can reopen content, start a
 * download or close the screen.
 */
package com.cysaro.dronalite.activities;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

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

import dhq__.config.AppConfig;
import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;
import app.download.DownloadManager;
import dhq__.encryption.EncryptTask;
import dhq__.encryption.EncryptionExecutor;
import dhq__.encryption.EncryptionHelper;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.DownloadChecker;
import dhq__.helpers.FetchRequestFactory;
import app.notification.NotificationHelper;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import dhq__.listeners.DownloadListener;
import dhq__.listeners.ScrollCallback;
import app.net.ApiClient;
import app.tasks.LongContentTask;
import dhq__.tasks.UpNextTask;
import app.dialogs.DownloadManagerView;
import app.dialogs.MediaQualityDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the OnClickListener for the buttons wired in initViews, as the DownloadListener for file
 * download callbacks, and as the dismiss listener that clears the save dialog field.
 */
public class CMSDetailAudioActivity extends AbstractAppPauseActivity
        implements View.OnClickListener, DownloadListener,
        DialogInterface.OnDismissListener {

    public RelativeLayout playButtonSection;
    public RelativeLayout playAudioButtonSection;
    public RelativeLayout stopAudioButtonSection;
    public RelativeLayout videoLayout;
    public RelativeLayout startVideoSection;
    public RelativeLayout surveySection;
    public RelativeLayout startSurveySection;
    public RelativeLayout audioLayout;
    public RelativeLayout videoImageLayout;
    public RelativeLayout insideDownloadSection;
    public RelativeLayout openInWebSection;
    public RelativeLayout srcUrlSection;
    public RelativeLayout commentSection;
    public RelativeLayout topbarCommentSection;
    public RelativeLayout overlayTrainingLayout;
    public RelativeLayout btnGotItLayout;
    public RelativeLayout bookmarkSection;
    public RelativeLayout worthItSection;
    public RelativeLayout shareDownloadSection;
    public RelativeLayout viewOnWebSection;
    public RelativeLayout topBar;
    public RelativeLayout likeCountSection;
    public RelativeLayout commentCountSection;
    public RelativeLayout topBarSection;
    public RelativeLayout progressDotsLayout;
    public RelativeLayout progressLayout;
    public RelativeLayout backSection;
    public RelativeLayout bottomBarButtonSection;
    public RelativeLayout youMightBeInterestedSection;
    public RelativeLayout hoursAgoSection;
    public RelativeLayout bottomRecommendSection;
    public RelativeLayout submittingOverlay;
    public RelativeLayout youMightBackground;
    public RelativeLayout scrollViewItem;
    public RelativeLayout contentLayout;
    public TapAwareRelativeLayout tapAwareLayout;
    /**
     * Filled from contentData's slide list in applyContentData for type p; its size picks the
     * singular or plural slide wording.
     */
    public ArrayList<SlidesVO> slides = new ArrayList<SlidesVO>();
    public TextView perishInfo;
    public TextView startButtonText;
    public TextView topbarSlideCount;
    public TextView recommendText;
    public TextView viewOnWebText;
    public TextView categoryName;
    public TextView categoryNameLabel;
    public TextView duration;
    public TextView description;
    public TextView likesCount;
    public TextView commentsCount;
    public TextView downloadPercent;
    public TextView categoryInfo;
    public TextView hoursAgo;
    public TextView sourceUrl;
    public TextView youMightLikeText;
    public TextView youMightLikeTitle;
    public TextView audioDuration;
    public TextView progressText;
    public TextView bufferingText;
    public TextView downloadDescription;
    public TextView gotItText;
    public TextView topbarProgressPercent;
    public TextView minsText;
    public TextView type;
    public TextView statusInfo;
    public TextView attemptCount;
    public ImageView bookmarkIcon;
    public ImageView likeIcon;
    public ImageView downloadIcon;
    public ImageView openInWebIcon;
    public ImageView descriptionEndPoint;
    public ImageView closeYouMightIcon;
    public ImageView playAudioIcon;
    public ImageView playIcon;
    public GifImageView thumbnailProgressGif;
    public ProgressBar contentProgressBar;
    public WebView descriptionWebView;
    public View paddingView;
    public EditText titleEditText;
    public ImageView middleStrip;
    public ImageView bottomStrip;
    public ImageView topStrip;
    public ImageView topBarCommentBackground;
    public Dialog dialog;
    public ProgressBar downloadProgressBar;
    public ParallaxScrollView scrollView;
    public ImageThumbLayout thumbnailImage;
    public ImageThumbLayout logoImage;
    public SeekBar audioSeekBar;
    public ViewPager viewPager;
    public PagerContainer pagerContainer;
    /**
     * The content being shown. applyContentData replaces this initial empty object with loadedData
     * and mirrors it into AppSession, so most getters called before loading finishes read the
     * empty object.
     */
    public DataVO contentData = new DataVO();
    /**
     * Source for the suggestion row: bindUpNextDetails reads its cid, title, type and time, and a
     * tap on the row hands it to AppSession and Utils.openContentOnClick.
     */
    public DataVO upNextData = new DataVO();
    /**
     * Row from the downloads table that matches the current cid, looked up in onCreate and again
     * in loadDataFromDb; null when the content was never saved.
     */
    public LongJsonVODownloadsDb downloadsDbItem;
    /**
     * Staging value that applyContentData copies into contentData; loadDataFromDb fills it from
     * the downloads table or the cache.
     */
    public DataVO loadedData;
    public ApiClient contentParser;
    public ActionReceiver actionReceiver;
    /**
     * Set in onServiceConnected and never cleared, so after an unbind it still points at the last
     * service instance; callers that may run before any bind check it for null.
     */
    public MediaPlayerService mediaService;
    /**
     * The most recent progress poll posted by scheduleProgressUpdate; each call replaces it with a
     * new runnable.
     */
    public Runnable progressRunnable;
    /**
     * Created with the activity on the main thread, so runnables posted through it update views on
     * that thread.
     */
    public Handler handler = new Handler();
    public LongContentTask detailsTask;
    /**
     * List index of the item, -1 when none is known. It goes back to callers in results,
     * broadcasts and extras so the list can refresh the right row.
     */
    public int position = -1;
    /**
     * Cached percent from AppDatabase; -1 is the value the progress methods treat as "no percent
     * yet".
     */
    public int downloadProgress;
    /**
     * Height of the top bar section, read in initViews and reused for the recommend row, the
     * suggestion row, its color strip and the top padding of the scroll content.
     */
    public int headerHeight;
    /**
     * Index passed with the suggestion to Utils.saveCidInfo and Utils.openContentOnClick;
     * bindUpNextDetails sets it to -1 in both of its branches.
     */
    public int youMightPosition = -1;
    /**
     * 0 until a web view for embed or direct-link content is opened from here, then 1;
     * sendCloseResult passes it into the fetch request built on close.
     */
    public int launchedState = 0;
    /**
     * Number of pending responses shown in the submit dialog and sent with each submission. It
     * starts at 1 and is replaced by the length of the form_response_bunch array of the first
     * pending request when that array exists.
     */
    public int pendingCount = 1;
    /**
     * Byte counts written to AppDatabase as 0 of 1 when a save succeeds or a cached download is
     * detected, before any real download progress exists.
     */
    public long downloadedBytes = 0L;
    public long totalBytes = 0L;
    public String cid;
    public String uid;
    public String perishInfoText = "";
    public String notificationType = "";
    public String likeAction = "";
    public String audioPath = null;
    public String channelId;
    /**
     * Set to "switchedFromDelete" after a delete and "switchedFromDownloads" after a save; the
     * code after each assignment derives savedInDownloads from it.
     */
    public String downloadAction = "";
    public String youMightCid;
    public String youMightTitle;
    /**
     * True from onServiceConnected until unbindMediaService or onServiceDisconnected;
     * unbindMediaService checks it before calling unbindService.
     */
    public boolean serviceBound = false;
    public boolean search;
    public boolean cascadeQuiz;
    public boolean loadedFromCache = false; // data was loaded from the downloads table or the cache
    /**
     * True when the cid was found in the downloads table or a save succeeded. The download button
     * then offers resume, pause or delete instead of starting a new save, and setThumbnail keeps
     * the saved icon.
     */
    public boolean savedInDownloads = false;
    /**
     * Raised when a save for a type other than audio and pdf is posted from the download button
     * and lowered when the save-success broadcast arrives; onDownloadSaved shows the "saved"
     * notification only while it is raised.
     */
    public boolean saveInProgress = false;
    /**
     * Result of Utils.isDownloadOnCellularEnabled for the current tap; when false, audio saves
     * need a Wi-Fi connection.
     */
    public boolean cellularAllowed;
    /**
     * Copied from contentData.isCan_email() just before a downloaded pdf is handed to EncryptTask.
     */
    public boolean emailEnabled = false;
    public CustomDialog pendingDialog;
    public SharedPreferences pauseResumePrefs;
    public SharedPreferences cellularPrefs;
    public SharedPreferences encryptionPrefs;
    /**
     * Stored request bodies for ContentAccessed.aspx for the current cid; the submit button of the
     * pending dialog posts each one in order.
     */
    public ArrayList<String> pendingResponses;
    /**
     * Reused by showToast so a new message replaces the text of the current toast.
     */
    public Toast toast;
    public AppVO appVo;
    /**
     * Remaining attempts from AppDatabase.getQuizAttempts, or -1 before any lookup. -1 and -2 hide
     * the attempts label and still let openContentScreen launch the quiz screen; any other value
     * must be above 0 to launch it.
     */
    public int quizAttempts = -1;
    /**
     * Wall-clock time in ms when onCreate ran; passed into the fetch request that sendCloseResult
     * sends when the screen closes.
     */
    public long startTime = 0L;

    /**
     * Receives the MediaPlayerService binder. On connect it decides whether to resume this cid's
     * playback UI, restart playback for this cid, or resume a paused player.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // bound to MediaPlayerService, get reference to the service
            MediaPlayerService.PlayerBinder binder = (MediaPlayerService.PlayerBinder) service;
            // getService returns the service object itself, and every later play, pause, seek and
            // notification call goes through this reference.
            mediaService = binder.getService();
            serviceBound = true;
            // The service already holds this cid with playback running or a nonzero position, so
            // the seek bar and the polling loop attach to that state instead of restarting
            // playback. The cid match ignores case.
            if ((mediaService.isPlaying()
                    || mediaService.getCurrentPosition() > 0)
                    && mediaService.getCid().equalsIgnoreCase(cid)) {
                startPlaybackUi();
            }
            // The service still holds another cid while the session says audio is playing. The
            // binding is released and playAudioFromUi stops that service and resolves this cid's
            // audio source from scratch.
            if (!mediaService.getCid().equalsIgnoreCase(cid)
                    && AppSession.getInstance().isAudioPlaying()) {
                unbindMediaService();
                if (AppSession.getInstance().isAudioPlaying()) {
                    playAudioIcon
                            .setImageResource(R.drawable.ic_pause_gray_24);
                }
                // At this point serviceBound is false but mediaService still points at the old
                // service, which lets playAudioFromUi take its "different cid" branch.
                playAudioFromUi();

            } else if (!mediaService.isPlaying()
                    && AppSession.getInstance().isAudioPlaying()) {
                togglePlayPause();
            }

            // The rebind flag is cleared only after the branches above have run.
            AppSession.getInstance().setRebindRequired(false);
        }

        // The system calls this when the service's process is lost, not when this screen unbinds.
        // Only serviceBound changes; mediaService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Touch listener for the scroll view. Once the end-of-description marker is out of sight, it
     * hides the top bar while the finger moves up and shows it while the finger moves down, then
     * passes every event to a GestureDetector.
     */
    public class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        public float currentY;
        /**
         * Raw Y of the previous move event; -1 means no sample since the last ACTION_UP, so the
         * next move only records a position.
         */
        public float previousY = -1.0F;
        public GestureDetector gestureDetector;

        public ScrollDirectionListener(Context ctx, GestureDetector gestureDetector) {
            // When no detector is supplied, one is built around this listener, so the gesture
            // callbacks below receive the same events.
            this.gestureDetector = gestureDetector == null ? new GestureDetector(ctx, this) : gestureDetector;
        }

        public ScrollDirectionListener(Context ctx) {
            this(ctx, null);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return super.onSingleTapUp(e);

        }

        /**
         * Returning false reports the fling as not handled by this listener.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        /**
         * Returning false leaves scroll gestures unhandled here; the direction logic in onTouch
         * works from raw move events instead.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            int action = event.getAction();

            switch (action) {

                case MotionEvent.ACTION_MOVE:

                    try {
                        // getLocalVisibleRect returns false while the marker view is scrolled
                        // fully out of the visible area; only then does the finger direction drive
                        // the bar.
                        Rect descriptionEndPointRect = new Rect();
                        // hide or show the top bar depending on the scroll direction
                        if (!descriptionEndPoint.getLocalVisibleRect(descriptionEndPointRect)) {
                            currentY = event.getRawY();
                            // The first move after a touch-down has no earlier sample to compare
                            // with, so it only stores its Y.
                            if (previousY != -1) {
                                // The finger must move more than one pixel between samples to
                                // count. Example: previous 300, current 298 gives 300 > 299, so
                                // the finger moved up and the bar hides; current 300.5 matches
                                // neither test and the bar stays as it is.
                                if (previousY > currentY + 1) {
                                    // Checking visibility first keeps the slide animation from
                                    // restarting on every move event in the same direction.
                                    if (topBar.getVisibility() != View.INVISIBLE) {
                                        topBar.setVisibility(View.INVISIBLE);
                                        Animation animation = AnimationUtils.loadAnimation(CMSDetailAudioActivity.this, R.anim.slide_bottom_to_top);
                                        topBar.setAnimation(animation);
                                    }
                                } else if (previousY + 1 < currentY) {
                                    if (topBar.getVisibility() != View.VISIBLE) {
                                        topBar.setVisibility(View.VISIBLE);
                                        Animation animation = AnimationUtils.loadAnimation(CMSDetailAudioActivity.this, R.anim.slide_top_to_bottom);
                                        topBar.setAnimation(animation);
                                    }
                                }
                            }
                            previousY = currentY;
                        }
                    } catch (Exception e) {

                    }

                    break;
                // Lifting the finger clears the previous sample, so a new gesture never compares
                // against a position from the old one.
                case MotionEvent.ACTION_UP:
                    previousY = -1;
                    break;
            }

            // The move handling never consumes events itself; the return value is whatever the
            // detector reports, so the scroll view still scrolls when the detector leaves an event
            // unhandled.
            return gestureDetector.onTouchEvent(event);

        }
    }

    /**
     * Runs on every return to the screen. It reloads the cid, refreshes app state and download
     * status, replays the recommend-screen exit animation when needed, resumes WebView timers and
     * refreshes the quiz attempt label.
     */
    @Override
    public void onResume() {
        // The cid is read again from cidInfoPref on each resume. readIntentExtras only fills
        // fields while cid is still null, so the stored preferences take priority over the
        // launching intent.
        restoreCidInfo();
        readIntentExtras(getIntent());
        // Marks this cid as active in AppConfig; onStop clears it for every type except pdf, and
        // onDestroy clears it for pdf.
        AppConfig.setActiveCid(cid);

        Utils.refreshAppState();

        // The pause/resume preferences are stored in a field here, inside the argument, before
        // Utils.onAppResumed receives them.
        Utils.onAppResumed(CMSDetailAudioActivity.this, pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE));
        cellularPrefs = getSharedPreferences("download_on_cellular_info_pref",
                MODE_PRIVATE);

        super.onResume();

        if (contentData != null) {
            // Downloads can move on while the screen is away, so the progress row is rebuilt from
            // the database on each resume.
            checkDownloadingStatus();
        }

        // onClick raises this flag right after opening UserListActivity from the recommend button.
        // The first resume after that plays the closing animation once and lowers the flag.
        if (UserListActivity.isLoadingActive) {
            overridePendingTransition(0,
                    R.anim.page_navtoptobottom);
            UserListActivity.isLoadingActive = false;
        }
        if (descriptionWebView != null) {
            // Undoes the pauseTimers call made in onPause.
            descriptionWebView.resumeTimers();
        }

        // Re-reads quiz attempts on each resume so attempts used in the quiz screen show on
        // return. -1 and -2 hide the label, a value above 1 uses the plural string (3 gives
        // quiz_attempts_remaining filled with "3"), and any other value, 0 included, fills the
        // singular string.
        if (contentData != null && contentData.getType().equalsIgnoreCase("q")) {
            attemptCount.setVisibility(View.VISIBLE);
            quizAttempts = AppDatabase.getInstance().getQuizAttempts(contentData.getCid());

            if (quizAttempts != -1 && quizAttempts != -2) {
                if (quizAttempts > 1)
                    attemptCount
                            .setText(String.format(getResources().getString(R.string.quiz_attempts_remaining),
                                    "" + quizAttempts));

                else
                    attemptCount
                            .setText(String.format(getResources().getString(R.string.quiz_attempt_remaining),
                                    "" + quizAttempts));
            } else
                attemptCount.setVisibility(View.GONE);

        }
    }

    /**
     * Writes position, uid and search to the app's default preferences file, which is a different
     * file from the cidInfoPref file that restoreCidInfo reads; apply() writes in the background.
     */
    public final void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(this).edit();
        editor.putInt("position", position);
        editor.putString("uid", uid);
        editor.putBoolean("search", search);

        editor.apply();
    }

    /**
     * Before the base class starts, re-attaches to an audio service that is already running when
     * the session's current content is audio. New playback instead starts through
     * startAudioPlayback.
     */
    @Override
    public void onStart() {
        // connect to the audio service if it is already running
        if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("audio")
                && Utils.isServiceRunning(CMSDetailAudioActivity.this,
                MediaPlayerService.class.getName())) {
            bindMediaService();
        }

        super.onStart();
    }

    /**
     * Rather than reusing this instance, the screen tells Utils, finishes itself and starts a
     * fresh copy with the new intent, so onCreate repeats the whole load for the new content.
     */
    @Override
    public void onNewIntent(Intent intent) {

        Utils.handleNewIntent(CMSDetailAudioActivity.this);
        CMSDetailAudioActivity.this.finish();
        startActivity(intent);
        super.onNewIntent(intent);

    }

    /**
     * Reads the cid and its launch details from the cidInfoPref file. A missing cid stays null,
     * uid falls back to the database user id for this device, search defaults to true, and the cid
     * is published to AppSession. An exception is reported with code 9087; fields assigned before
     * the failure keep their new values.
     */
    public final void restoreCidInfo() {

        try {
            SharedPreferences data = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
            cid = data.getString("cid", null);
            position = data.getInt("position", -1);
            uid = data.getString(
                    "uid",
                    AppDatabase.getInstance().getUserId(
                            AppSession.getInstance().getDeviceId(getApplicationContext())));
            search = data.getBoolean("search", true);
            cascadeQuiz = data.getBoolean("isCascadeQuiz", false);
            perishInfoText = data.getString("perishInfo", "");
            notificationType = data.getString(
                    "notificationType", "");
            AppSession.getInstance().setCurrentCid(cid);

        } catch (Exception e) {
            Utils.reportError(9087, "Error in getCidInfoFromPreferences() CMSDetailAudioActivity_New :" + e.toString(), AppSession
                    .getInstance().getDeviceId(this), this, e);
        }

    }

    /**
     * Leaves the active cid set for pdf content, saves position, uid and search, and drops the
     * audio service binding when the session's current content is audio and AppSession does not
     * report the app as being in the background.
     */
    @Override
    public void onStop() {

        // For pdf content the active cid stays set past onStop; onDestroy clears it instead.
        if (!contentData.getType().equalsIgnoreCase("pdf")) {
            AppConfig.setActiveCid(null);
        }

        savePreferences();

        // The service was started with startService, so unbinding only drops this screen's link;
        // playback keeps running in the service.
        if (!AppSession.getInstance().isInBackground()
                && AppSession.getInstance().getCurrentContent().getType()
                        .equalsIgnoreCase("audio")) {

            // disconnect from audio service
            unbindMediaService();
        }

        super.onStop();
    }

    /**
     * Opens contentData's URL: pdf links go to openPdfViewer, anything else to the in-app web
     * view, and an empty URL shows the source_not_found toast. Exceptions are logged under
     * fnOpenInBrowser.
     */
    public final void openInBrowser() {

        try {

            if (contentData != null) {

                if (contentData.getContentUrl().length() > 0
                        && !contentData.getContentUrl()
                                .equalsIgnoreCase("")) {

                    // The extension runs from the last dot to the end. Example: "/files/guide.PDF"
                    // gives ".PDF", which matches ".pdf" because the compare ignores case. A URL
                    // with no dot makes lastIndexOf return -1, substring throws, and the catch
                    // logs it.
                    String extension = contentData
                            .getContentUrl()
                            .substring(
                                    contentData
                                            .getContentUrl()
                                            .lastIndexOf("."),
                                    contentData.getContentUrl().length());

                    if (extension.equalsIgnoreCase(".pdf")) {
                        openPdfViewer(Uri.parse(contentData
                                .getContentUrl()));
                    } else {
                        // Title escapes are decoded before display. The extras added below tell
                        // the web view not to open in a browser and carry the content id.
                        Intent intent = createWebviewIntent(this,
                                contentData.getContentUrl(),
                                Utils.decodeUnicodeEscapes(contentData.getTitle()));
                        intent.putExtra("isOpenInBrowser", false);
                        intent.putExtra("catId", contentData.getCid());
                        startActivity(intent);
                        // Slide animation for the move into the web view.
                        overridePendingTransition(
                                R.anim.slide_in_left,
                                R.anim.slide_out_left);
                    }
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(
                                    R.string.source_not_found),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "fnOpenInBrowser",
                    "CMSDetailAudioActivity");
        }
    }

    /**
     * Sends a stop request to the service. Callers unbind first, because a service that is still
     * bound stays alive after stopService.
     */
    public final void stopMediaService() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        stopService(intent);
    }

    /**
     * Reacts only to type pdf. When the content on screen is also pdf, it shows the loading dots
     * and opens the viewer screen; any other type, and null, does nothing.
     */
    public void processLongJsonResponse(String type) {

        try {
            if (type != null && type.equalsIgnoreCase("pdf")) {

                if (contentData.getType().equalsIgnoreCase(type)) {
                    progressDotsLayout.setVisibility(View.VISIBLE);
                    openContentScreen();
                }
            }

        } catch (Exception e) {
            Utils.logException(e, "fnProcessOnLongJsonResponse",
                    "CMSDetailAudioActivity");
        }

    }

    /**
     * The serviceBound guard matters because unbindService throws IllegalArgumentException for a
     * connection that is not bound. The flag is lowered at once, since unbinding does not call
     * onServiceDisconnected.
     */
    public final void unbindMediaService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Shows the loading dots and content progress bar, hides the thumbnail gif, and stops the
     * recommend row from taking taps while data loads.
     */
    public final void showLoadingState() {
        progressDotsLayout.setVisibility(View.VISIBLE);
        thumbnailProgressGif.setVisibility(View.GONE);
        contentProgressBar.setVisibility(View.VISIBLE);
        bottomRecommendSection.setClickable(false);
    }

    /**
     * Runs after the server confirms a delete. It removes the content from the database, tells the
     * download manager list, restores the save icon, marks the item as not saved, and for v, audio
     * and pdf cancels the file download and stops playback of the deleted cid.
     */
    public final void onContentDeleted(final String cidToDelete) {

        // Deletes the stored content, then its row in the data table, keyed by _cid.
        AppDatabase.getInstance().deleteContent(cidToDelete);

        AppDatabase.getInstance().deleteRecord(cidToDelete,
                "data", "_cid");

        // The download manager screen listens for this broadcast and uses cidToDelete to drop its
        // row.
        Bundle dataBundle = new Bundle();
        dataBundle.putString("cidToDelete", cidToDelete);
        Utils.sendLocalBroadcast("Update_DownloadMAnager_after_delete_content", CMSDetailAudioActivity.this,
                dataBundle);

        // The icon change goes through handler. The gray save icon is for a header style other
        // than DARK with dark mode off; every other case gets the light icon.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!appVo.getHeaderStyle()
                        .equalsIgnoreCase("DARK") && !Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                    downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
                } else {
                    downloadIcon.setImageResource(R.drawable.ic_save_cms);
                }
            }
        });
        downloadAction = "switchedFromDelete";

        if (downloadAction.equalsIgnoreCase("switchedFromDelete")) {
            savedInDownloads = false;
        } else {
            savedInDownloads = true;
        }

        // Only these three types can have a file download, so only they cancel it through a new
        // DownloadManagerView and switch the progress row back to the download icon.
        if (contentData.getType().equalsIgnoreCase("v")
                || contentData.getType().equalsIgnoreCase("audio")
                || contentData.getType().equalsIgnoreCase("pdf")) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                    "cidInfoPref", Context.MODE_PRIVATE);
            DownloadManagerView dmv = new DownloadManagerView(this,
                    sharedPreferences);
            dmv.cancelDownloadQuietly(contentData, false);
            progressLayout.setVisibility(View.GONE);
            topbarProgressPercent.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
            try {
                // When the service holds the deleted cid, playback is stopped, the binding dropped
                // and then the service stopped, in that order. Errors in this block are ignored.
                if (mediaService != null
                        && mediaService.getCid().equalsIgnoreCase(
                                cidToDelete)) {
                    if (mediaService.isPlaying()) {
                        stopAudioPlayback();
                    }
                    unbindMediaService();

                    stopMediaService();
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Fills the fields only while cid is still null, which means restoreCidInfo found no stored
     * cid; otherwise the intent is ignored. Missing number and flag extras get the defaults -1,
     * true and false.
     */
    public final void readIntentExtras(Intent intent) {

        // from list item bundle contains cid
        // from notification bundle contains activitytolaunch

        if (this.cid == null && intent != null) {
            this.cid = intent.getStringExtra("cid");
            this.position = intent.getIntExtra("position", -1);
            this.uid = intent.getStringExtra("uid");
            this.search = intent.getBooleanExtra("search", true);
            this.cascadeQuiz = intent.getBooleanExtra("isCascadeQuiz", false);
            this.perishInfoText = intent.getStringExtra("perishInfo");
            AppSession.getInstance().setCurrentCid(this.cid);
        }
    }

    /**
     * Wraps the document URL in an external viewer page and opens it with ACTION_VIEW as
     * text/html. When no app can handle the intent, the ActivityNotFoundException is caught and
     * nothing happens.
     */
    public final void openPdfViewer(Uri path) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + path), "text/html");
            startActivity(intent);

        } catch (ActivityNotFoundException e) {

        }
    }

    /**
     * Builds the intent for ActionButtonWebview with the URL, title, an "opening content" flag,
     * screen type 1 and the whole contentData. Callers add their own extras before starting it.
     */
    public final Intent createWebviewIntent(Context context, String path, String title) {

        Intent intent = new Intent(context, ActionButtonWebview.class);
        intent.putExtra("url", path);
        intent.putExtra("title", title);
        intent.putExtra("is_opening_content", true);
        intent.putExtra("actionbuttonscreentype", 1);
        intent.putExtra("datavo", contentData);
        return intent;
    }

    /**
     * Reads the encryption status stored under this cid, 0 when none is stored.
     * setEncryptionStatus writes the same file and key.
     */
    public int getEncryptionStatus() {

        encryptionPrefs = getSharedPreferences(
                "file_encryption_decryption_status_pref", MODE_PRIVATE);
        int status = encryptionPrefs.getInt(cid, 0);
        return status;
    }

    /**
     * Counts the ids that AppDatabase lists whose stored percent is from 0 to 99, that is,
     * downloads not yet finished. Example: percents [100, 40, -1, 0] give 2.
     * updateDownloadStatusUi compares this count with 3.
     */
    public final int countCompletedDownloads() {
        int result = 0;

        ArrayList<String> downloadingCids = AppDatabase
                .getInstance().getDownloadedContentIds();

        for (int i = 0; i < downloadingCids.size(); i++) {
            String savedCid = downloadingCids.get(i);
            int percent = AppDatabase.getInstance()
                    .getDownloadProgress(savedCid);
            if (percent >= 0 && percent < 100) {
                result++;
            }
        }

        return result;
    }

    /**
     * Reads the percent for this cid and also caches it in downloadProgress.
     */
    public int getDownloadProgress() {

        downloadProgress = AppDatabase.getInstance()
                .getDownloadProgress(cid);

        return downloadProgress;
    }

    /**
     * Draws a live percent from a progress broadcast or a refresh. -1 moves the bar but leaves
     * both percent labels as they are; 100 hands off to the database check and resets the labels.
     */
    public final void setDownloadProgressUi(int progress) {

        downloadProgress = progress;
        downloadProgressBar.setProgress(progress);
        // Clears the secondary bar, which the paused drawing uses, so only the primary bar shows
        // live progress.
        downloadProgressBar.setSecondaryProgress(0);

        if (progress != -1) {
            downloadPercent.setText(progress + "%");
            topbarProgressPercent.setText(progress + "%");
        }

        // At 100, updateDownloadProgressFromDb hides the progress row if the database also reads
        // 100 or more. The icon switches to completed only when the cid is in saveToDownloads, and
        // both labels go back to "0%" for any later download.
        if (progress == 100) {

            updateDownloadProgressFromDb();

            if (AppDatabase.getInstance()
                    .existsInTable(cid, "saveToDownloads", "_cid")) {
                if (appVo.getHeaderStyle()
                        .equalsIgnoreCase("DARK") || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                    downloadIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_download_completed_24dp));
                } else {
                    downloadIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_download_completed_24dp));
                }
            }

            downloadPercent.setText("0%");
            topbarProgressPercent.setText("0%");

        }
    }

    /**
     * Toggles the top bar with a slide animation. A visible bar becomes invisible; an invisible
     * one becomes visible. A bar set to GONE, as onCreate does for direct links, becomes INVISIBLE
     * on the first toggle and only shows on the second.
     */
    public final void toggleTopBar() {

        if (topBar.getVisibility() != View.INVISIBLE) {
            topBar.setVisibility(View.INVISIBLE);

            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_bottom_to_top);
            topBar.setAnimation(animation);
        } else if (topBar.getVisibility() != View.VISIBLE) {
            topBar.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this,
                    R.anim.slide_top_to_bottom);
            topBar.setAnimation(animation);
        }
    }

    @Override
    public void onBackPressed() {

        closeActivity();
    }

    @Override
    public void onDestroy() {

        // The receiver is unregistered first, so no broadcast can reach views during teardown.
        Utils.unregisterLocalReceiver(CMSDetailAudioActivity.this, actionReceiver);

        // The binding is dropped before the checks below, which still use the mediaService
        // reference.
        unbindMediaService();

        // Audio still playing when the screen is destroyed is stopped, and the service stopped
        // with it.
        if (mediaService != null
                && mediaService.isPrepared()
                && mediaService.isPlaying()) {

            mediaService.stopPlayback();
            stopMediaService();
        }

        // Clears the active cid that onStop kept set for pdf content.
        if (contentData.getType().equalsIgnoreCase("pdf")) {
            AppConfig.setActiveCid(null);
        }

        AppSession.getInstance().setAppInForeground(false);

        super.onDestroy();

        // The description WebView is destroyed only after super.onDestroy has run.
        if (descriptionWebView != null)
            descriptionWebView.destroy();
    }

    /**
     * On close, sends the fetch request built from cid, contentData, launchedState and startTime
     * for the types tested here. If the user liked or unliked on this screen, it also sets
     * RESULT_OK with the list position and like count.
     */
    public final void sendCloseResult() {

        if (contentData != null
                && contentData.getType().equalsIgnoreCase("article")
                || contentData.getType().equalsIgnoreCase(
                        "embed")
                || contentData.getType().equalsIgnoreCase("n")) {
            Utils.startFetchTask(this, FetchRequestFactory
                    .getInstance().buildRequest(cid, contentData,
                            launchedState, this, startTime));
        }

        // likeAction is "" until the like button is tapped, so an untouched like state leaves the
        // result unset.
        if (!likeAction.equalsIgnoreCase("")) {
            setActivityResult(RESULT_OK);
        }
    }

    /**
     * Fetches the up-next item when the given DataVO names one. The task runs on the thread-pool
     * executor, so it does not wait behind other AsyncTasks. An empty up-next cid skips the fetch;
     * exceptions are ignored.
     */
    public void loadUpNextContent(DataVO nextCntVo) {

        try {
            if (!nextCntVo.getUpNextCid().equalsIgnoreCase(null)
                    && !nextCntVo.getUpNextCid().equals("")) {

                UpNextTask nextContentTask = new UpNextTask(this,
                        CMSDetailAudioActivity.this, nextCntVo.getUpNextCid());
                nextContentTask
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Plays the given path. With no service running, a new service is started and bound if the
     * device is online or the file is under the app's files directory; otherwise a no-internet
     * toast appears. With a service already running, the existing player is paused or resumed
     * instead.
     */
    public final void startAudioPlayback(String audioPath) {

        try {
            this.audioPath = audioPath;

            if (!Utils.isServiceRunning(this,
                    MediaPlayerService.class.getName())) {

                // When online, any path plays. Remote http or https paths first show the buffering
                // label, which the seek listener hides once the position passes a whole second.
                if (Utils.isNetworkAvailable(this)) {
                    if (this.audioPath.contains("http://")
                            || this.audioPath.contains("https://")) {
                        bufferingText.setVisibility(View.VISIBLE);
                    }

                    // The service is started before it is bound, so playback survives this screen
                    // unbinding; the bind then gives serviceConnection a reference to the service.
                    startMediaService(audioPath, "action.PLAY");
                    bindMediaService();
                } else if (this.audioPath.contains(getFilesDir().toString())) {
                    startMediaService(audioPath, "action.PLAY");
                    bindMediaService();
                } else {
                    Toast.makeText(
                            this,
                            getResources().getString(
                                    R.string.internet_not_connected),
                            Toast.LENGTH_LONG).show();
                }

            } else {

                // Pauses or resumes the service that is already running, whatever path was passed
                // in.
                togglePlayPause();
            }
        } catch (Exception e) {
        }

    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; serviceConnection receives the
     * instance once the bind completes.
     */
    public final void bindMediaService() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public final void resetAudioState() {

    }

    /**
     * Source order: the mp3 under AppConfig.rootPath, then the mp3 under the app's files dir, then
     * the session's audio URL, then contentData's. "", "NA" and "null" count as no URL. Both local
     * hits also send the VideoAccessed request.
     */
    public final void resolveAudioSource() {
        // A failure anywhere in source resolution is swallowed, and no toast appears in that case.
        try {
            // The two local mp3 paths are tried only when external storage is available; otherwise
            // only the session URL and then contentData's URL are considered.
            if (Utils.isExternalStorageAvailable()) {
                // Example: cid "123" gives rootPath + "/dhq/Audios/123.mp3".
                String preloadedAudio = AppConfig.rootPath + "/dhq/Audios/"
                        + cid + ".mp3";

                File preloadedAudioFile = new File(preloadedAudio);
                if (preloadedAudioFile.exists()) {
                    resetAudioState();
                    startAudioPlayback(preloadedAudioFile.getAbsolutePath());
                    // After a local file starts, a VideoAccessed.aspx request built from uid and
                    // cid is sent asynchronously; the flag and 276 are passed through unchanged.
                    String jsonRequest = contentParser.buildParams(uid,
                            cid, "uid", "cid")
                            .toString();
                    contentParser.sendAsync(this, jsonRequest,
                            "VideoAccessed.aspx", true, 276);
                } else {
                    String preloadedAudioPath = getFilesDir() + "/dhq/Audios/"
                            + cid + ".mp3";

                    File preLoadedAudioFileInsideAppData = new File(
                            preloadedAudioPath);
                    if (preLoadedAudioFileInsideAppData.exists()) {
                        resetAudioState();
                        startAudioPlayback(preLoadedAudioFileInsideAppData
                                .getAbsolutePath());
                        String jsonRequest = contentParser.buildParams(uid,
                                cid, "uid", "cid")
                                .toString();
                        contentParser.sendAsync(this, jsonRequest,
                                "VideoAccessed.aspx", true, 276);
                    } else {

                        // With neither local file present, any video_downloading_table row for
                        // this cid is deleted before streaming, so the download state no longer
                        // lists this cid.
                        AppDatabase.getInstance().deleteRecord(
                                cid,
                                "video_downloading_table",
                                "_videocid");

                        try {

                            if (!AppSession.getInstance().getCurrentContent()
                                    .getAudioUrl().equals("")
                                    && !AppSession.getInstance().getCurrentContent()
                                            .getAudioUrl()
                                            .equalsIgnoreCase("NA")
                                    && !AppSession.getInstance().getCurrentContent()
                                            .getAudioUrl()
                                            .equalsIgnoreCase("null")) {
                                startAudioPlayback(AppSession.getInstance().getCurrentContent().getAudioUrl());
                            } else if (!contentData.getAudioUrl().equals("")
                                    && !contentData.getAudioUrl()
                                            .equalsIgnoreCase("NA")
                                    && !contentData.getAudioUrl()
                                            .equalsIgnoreCase("null")) {
                                startAudioPlayback(contentData.getAudioUrl());
                            } else {
                                Toast.makeText(
                                        CMSDetailAudioActivity.this,
                                        getResources().getString(
                                                R.string.audio_not_available),
                                        Toast.LENGTH_SHORT).show();
                            }

                            // Error 175 is reported with the files-directory path whether or not a
                            // URL was found to stream.
                            Utils.reportError(175,
                                    "URL " + preloadedAudioPath + " Error:" + preloadedAudioPath,
                                    AppSession.getInstance()
                                            .getDeviceId(CMSDetailAudioActivity.this),
                                    CMSDetailAudioActivity.this, null);
                        } catch (Exception e) {
                            Utils.logException(e, "", "");
                        }
                    }
                }

            } else {
                // Same URL order as the branch above: the session's current content first, then
                // contentData, each rejected when "", "NA" or "null".
                if (!AppSession.getInstance().getCurrentContent().getAudioUrl()
                        .equals("")
                        && !AppSession.getInstance().getCurrentContent()
                                .getAudioUrl().equalsIgnoreCase("NA")
                        && !AppSession.getInstance().getCurrentContent()
                                .getAudioUrl().equalsIgnoreCase("null")) {
                    startAudioPlayback(AppSession.getInstance().getCurrentContent().getAudioUrl());
                } else if (!contentData.getAudioUrl().equals("")
                        && !contentData.getAudioUrl().equalsIgnoreCase("NA")
                        && !contentData.getAudioUrl().equalsIgnoreCase("null")) {
                    startAudioPlayback(contentData.getAudioUrl());
                } else {
                    Toast.makeText(CMSDetailAudioActivity.this,
                            getResources().getString(R.string.audio_not_available),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true once data from the downloads table or the cache has been applied, and false
     * when neither has a row for this cid or loading throws. The downloads table is checked first;
     * only a hit there sets savedInDownloads. A row whose stored cid differs, ignoring case,
     * counts as a miss.
     */
    public boolean loadDataFromDb() {
        boolean result = false;
        try {
            // Check if id is present on download table or cached table

            downloadsDbItem = AppDatabase.getInstance()
                    .getDownloadedContent(cid);

            if (downloadsDbItem != null
                    && downloadsDbItem.getCidFromDB().equalsIgnoreCase(
                    cid)) {
                loadedFromCache = true;
                savedInDownloads = true;
                loadedData = downloadsDbItem.fnGetDataVO();

                Utils.logMessage("d", "old item",
                        "showing from downloads table");
                // applyContentData copies loadedData into contentData and binds it, so the
                // database checks after it use the loaded cid.
                applyContentData();

                // A video_downloading_table row for this content means a file download exists, so
                // the icon shows completed.
                if (AppDatabase.getInstance().existsInTable(
                        contentData.getCid(),
                        "video_downloading_table",
                        "_videocid")) {

                    if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                            || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                        downloadIcon.setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_download_completed_24dp));
                    } else {
                        downloadIcon.setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_download_completed_24dp));
                    }

                }
            } else {
                // Cache lookup, reached only when the downloads table has no match.
                LongJsonVO cachedCid = AppDatabase.getInstance()
                        .getCachedContent(cid);

                if (cachedCid == null
                        || !cachedCid.getCidFromDB().equalsIgnoreCase(
                        cid)) {
                    // Returns false before applying anything, so the caller fetches the content
                    // instead.
                    return result;
                }
                loadedFromCache = true;
                loadedData = cachedCid.fnGetDataVO();
                Utils.logMessage("d", "article image url=", ""
                        + loadedData.getThumburl());
                Utils.logMessage("d", "old item",
                        "showing from cached data");
                applyContentData();
            }
            result = true;
        } catch (Exception e) {
            Utils.logException(e, "loadDataFromDB",
                    "CMSDetailAudioActivity");
        }
        return result;
    }

    /**
     * Enables or disables the play icon; showSaveDialog disables it while the save dialog is open.
     */
    public void setPlayEnabled(boolean enabled) {
        playIcon.setEnabled(enabled);
    }

    /**
     * Gives the content column 70% of the display width at full height. Example: width 1920 gives
     * 1344.
     */
    public final void setLandscapeWidth() {

        int w = (int) (CMSDetailAudioActivity.this.getWindowManager().getDefaultDisplay().getWidth() * 0.7);

        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(w, RelativeLayout.LayoutParams.MATCH_PARENT));

    }

    /**
     * Opens CommentsDialogThemeActivity for request code 20, passing ids, counts, the list
     * position and the notification type. Errors are reported with code 9087.
     */
    public final void openCommentsDialog(boolean fromNotification,
            String notificationType) {

        try {
            Intent intent = new Intent(CMSDetailAudioActivity.this,
                    CommentsDialogThemeActivity.class);

            // uid is read again from the database on each open and kept in the field.
            uid = AppDatabase.getInstance().getUserId(
                    AppSession.getInstance().getDeviceId(this));
            intent.putExtra("uid", uid);

            // An empty content cid falls back to the session's current cid, for example when
            // contentData has not been loaded yet.
            if (!contentData.getCid().equals("")) {
                intent.putExtra("cid", contentData.getCid());
            } else {
                intent.putExtra("cid", AppSession.getInstance().getCurrentCid());
            }

            intent.putExtra("channel_id", channelId);
            intent.putExtra("likesCount", "" + contentData.getLikes());
            intent.putExtra("commentsCount", "" + contentData.getComments());
            intent.putExtra("listItemPosition", "" + position);
            if (fromNotification) {
                intent.putExtra("fromNotifications", true);
            } else {
                intent.putExtra("fromNotifications", false);
            }
            // Only COMMENT_KF and LIKE_KF are passed on; any other type is sent as "".
            if (notificationType.equals("COMMENT_KF")) {
                intent.putExtra("notificationType", "COMMENT_KF");
            } else if (notificationType.equals("LIKE_KF")) {
                intent.putExtra("notificationType", "LIKE_KF");
            } else {
                intent.putExtra("notificationType", "");
            }
            // onActivityResult reads the updated counts back only for request code 20 with result
            // code 11.
            startActivityForResult(intent, 20);
        } catch (Exception e) {
            Utils.reportError(9087, "Error in openCommentsDialog CMSDetailAudioActivity_New :" + e.toString(),
                    AppSession.getInstance().getDeviceId(this), this, e);
        }

    }

    /**
     * Turns a related-content JSON object into a DataVO. null gives a new empty DataVO. Otherwise
     * ApiClient.parseContent does the work with the session data-store map and the object's cid,
     * which optString returns as "" when absent.
     */
    public DataVO parseDataVo(JSONObject json) throws JSONException {
        DataVO relatedData = new DataVO();

        if (json != null) {
            String generatedCid = json.optString("cid");
            return contentParser.parseContent(AppSession.getInstance().getDataStore().getMap(), json, generatedCid, false, true, false, "", "");
        }
        return relatedData;

    }

    /**
     * Fills the "you might be interested" row from upNextData: title, type label, time text and a
     * color strip chosen by the type enum. Any exception, including from an unknown type, is
     * swallowed.
     */
    public void bindUpNextDetails() {

        try {

            // A cid of "null" or "" counts as no suggestion, and the fields are cleared instead.
            if (!upNextData.getCid().equalsIgnoreCase("null")
                    && !upNextData.getCid().equalsIgnoreCase("")) {
                youMightCid = upNextData.getCid();
                youMightTitle = upNextData.getTitle();
                upNextData.getThumburl();
                youMightPosition = -1;
                AppSession.getInstance().getMetaVO()
                        .getUserVO().getName();
                youMightLikeTitle.setText(youMightTitle);

                // The row is made visible only when a suggestion cid exists.
                if (youMightCid != null) {
                    youMightBeInterestedSection.setVisibility(View.VISIBLE);
                }

                // Locale.ROOT upper-cases the type the same way on every device locale. A type
                // with no enum constant makes valueOf throw, and the catch leaves the labels as
                // they were.
                Utils.TypeEnumaration enumeration = Utils.TypeEnumaration.valueOf(upNextData.getType()
                        .toUpperCase(Locale.ROOT));
                switch (enumeration) {
                    case ARTICLE:
                        // Time-based cases append " " plus the mins string, so time "5" shows "5
                        // mins". Count-based cases append their suffix with no space, such as "5"
                        // directly followed by the slides or questions string.
                        type.setText(getResources().getString(R.string.Url));
                        if (upNextData.getTime() != null
                                && !upNextData.getTime().equals("")
                                && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.mins));
                        }
                        youMightBackground
                                .setBackgroundColor(getResources().getColor(
                                        R.color.article_verticle_strip));
                        break;

                    // This case always clears the time text rather than showing one.
                    case EMBED:
                        type.setText(getResources().getString(R.string.Url));

                        minsText.setText("");

                        youMightBackground
                                .setBackgroundColor(getResources().getColor(
                                        R.color.article_verticle_strip));
                        break;
                    case AUDIO:
                        type.setText(getResources().getString(R.string.aud));
                        if (upNextData.getTime() != null
                                && !upNextData.getTime().equals("")
                                && !upNextData.getTime().equalsIgnoreCase("null")) {

                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.mins));
                        }
                        youMightBackground
                                .setBackgroundColor(getResources().getColor(
                                        R.color.audio_verticle_strip));
                        break;
                    case V:
                        type.setText(getResources().getString(R.string.vid));

                        if (upNextData.getTime() != null
                                && !upNextData.getTime().equals("")
                                && !upNextData.getTime().equalsIgnoreCase("null")) {

                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.mins));
                        }
                        youMightBackground
                                .setBackgroundColor(getResources().getColor(
                                        R.color.video_verticle_strip));
                        break;
                    case P:
                        type.setText(getResources().getString(R.string.sld));

                        if (upNextData.getTime() != null
                                && !upNextData.getTime().equals("")
                                && !upNextData.getTime().equalsIgnoreCase("null")) {

                            String timeText = upNextData.getTime();
                            minsText.setText(timeText + getResources().getString(R.string.slds));
                        }

                        youMightBackground
                                .setBackgroundColor(getResources().getColor(
                                        R.color.slide_deck_verticle_strip));

                        break;
                    case PDF:
                        type.setText(getResources().getString(R.string.Pdf));

                        // This case shows the item's size field as the label instead of a time.
                        minsText.setText(upNextData.getAudio_size());

                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.pdf_verticle_strip));
                        break;
                    case IG:
                        type.setText(getResources().getString(R.string.Img));

                        if (upNextData.getTime() != null
                                && !upNextData.getTime().equals("")
                                && !upNextData.getTime().equalsIgnoreCase("null")) {

                            String timeText = upNextData.getTime();
                            minsText.setText(timeText + getResources().getString(R.string.Imgs));
                        }
                        youMightBackground
                                .setBackgroundColor(getResources().getColor(
                                        R.color.image_gallery_verticle_strip));
                        break;
                    case Q:
                        type.setText(getResources().getString(R.string.quz));

                        if (upNextData.getTime() != null
                                && !upNextData.getTime().equals("")
                                && !upNextData.getTime().equalsIgnoreCase("null")) {

                            minsText.setText(upNextData.getTime() + getResources().getString(R.string.Qs));
                        }

                        youMightBackground
                                .setBackgroundColor(getResources().getColor(
                                        R.color.quiz_verticle_strip));
                        break;
                    case FORM:
                    case S:
                        type.setText(getResources().getString(R.string.srv));
                        if (upNextData.getTime() != null
                                && !upNextData.getTime().equals("")
                                && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + getResources().getString(R.string.Qs));
                        }

                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.survey_verticle_strip));
                        break;
                    case N:

                        type.setText(getResources().getString(R.string.art));
                        if (upNextData.getTime() != null
                                && !upNextData.getTime().equals("")
                                && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.mins));
                        }

                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.article_verticle_strip));

                        break;
                    default:
                        // Unknown enum values hide the color strip.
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

    /**
     * Opens only when the content is not already in saveToDownloads. The play button stays
     * disabled while the dialog is open; either button enables it again.
     */
    public final void showSaveDialog(String msgbExplanation) {
        try {
            if (!AppDatabase.getInstance().existsInTable(contentData.getCid(), "saveToDownloads", "_cid")) {
                setPlayEnabled(false);
                dialog = new Dialog(this, android.R.style.Theme_Dialog);
                // The dialog cannot be cancelled, so only its buttons close it;
                // setOnDismissListener later clears the dialog field.
                dialog.setCancelable(false);

                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, -16777216);
                // requestWindowFeature must run before setContentView, which follows.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                MediaQualityDialog mediaQuality = new MediaQualityDialog(
                        this, dialog, msgbExplanation, contentData);
                mediaQuality.inflateView(R.layout.videofilter);
                dialog.setContentView(mediaQuality.getRootView());
                dialog.setTitle("Hey there");
                dialog.show();

                // Set after show(), so the dismiss handler clears the field however the dialog
                // closes.
                dialog.setOnDismissListener(this);

                mediaQuality.getTypeButton().setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                // The save button posts "saveToDb" with the download JSON for this
                                // cid in KB to ContentDownload.aspx, passing the URL held in
                                // MediaQualityDialog.contentUrl. The save-success broadcast later
                                // starts the file download.
                                String totalSize = Utils.buildDownloadJson(
                                        CMSDetailAudioActivity.this,
                                        cid, "KB");
                                Utils.postToServer(CMSDetailAudioActivity.this,
                                        "saveToDb", totalSize,
                                        "ContentDownload.aspx", 276,
                                        MediaQualityDialog.contentUrl);
                                dialog.dismiss();
                            }
                        });

                mediaQuality.getCategoryButton().setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // This button enables play again and closes the dialog.
                                setPlayEnabled(true);

                                dialog.dismiss();
                            }
                        });
            }
        } catch (Exception e) {
            Utils.logException(e, "", "");
        }
    }

    /**
     * Pauses a playing service, or resumes and shows the now-playing notification. Any exception,
     * including a null mediaService, is swallowed.
     */
    public final void togglePlayPause() {
        try {

            if (mediaService.isPlaying()) {
                playAudioIcon
                        .setImageResource(R.drawable.ic_play_arrow_gray_24);
                // stopForeground(true) also removes the playback notification before the player
                // pauses.
                stopForegroundService();

                mediaService.pause();
            } else {
                resetAudioState();

                // A remote path shows the buffering label again while the stream refills.
                if (this.audioPath != null) {
                    if (this.audioPath.contains("http://")
                            || this.audioPath.contains("https://")) {
                        bufferingText.setVisibility(View.VISIBLE);
                    }
                }

                playAudioIcon.setImageResource(R.drawable.ic_pause_gray_24);

                // The notification is posted only if the service reports playing right after
                // play(); launch flag 1 puts this cid into the notification's intent.
                mediaService.play();
                if (mediaService.isPlaying()) {
                    showAudioNotification(cid, "audio", AppSession.getInstance().getCurrentContent().getTitle(), getResources().getString(R.string.mediaplaying),
                            1, false, false);
                }

                // Restarts the polling loop, which stops on its own whenever playback is not
                // running.
                startPlaybackUi();
            }
        } catch (Exception e) {

        }
    }

    /**
     * The seek bar's maximum comes from the service duration before the first progress poll.
     */
    public final void startPlaybackUi() {
        initSeekBar();
        scheduleProgressUpdate();
    }

    /**
     * Each call moves the bar to the current position and posts one check 500 ms later. The check
     * calls this method again only while playing, so the loop ends after a pause or the end of the
     * track; resuming must call startPlaybackUi to begin it again.
     */
    public final void scheduleProgressUpdate() {
        audioSeekBar.setProgress(mediaService.getCurrentPosition());

        progressRunnable = new Runnable() {

            @Override
            public void run() {
                if (mediaService.isPlaying()) {
                    // recursively schedule progress updates
                    scheduleProgressUpdate();
                }
            }
        };

        handler.postDelayed(progressRunnable, 500L);
    }

    /**
     * Sets the bar range and the play or pause icon, then installs the listener that seeks on
     * drags and formats the time labels.
     */
    public final void initSeekBar() {

        audioSeekBar.setMax(mediaService.getDuration());

        if (mediaService.isPlaying()) {
            playAudioIcon.setImageResource(R.drawable.ic_pause_gray_24);
        } else {
            playAudioIcon.setImageResource(R.drawable.ic_play_arrow_gray_24);
        }

        // The session's playing flag wins over the service state and forces the pause icon.
        if (AppSession.getInstance().isAudioPlaying()) {
            playAudioIcon.setImageResource(R.drawable.ic_pause_gray_24);
        }

        audioSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progressPos, boolean fromUser) {

                        // Only drags by the user seek. The polling loop's setProgress calls come
                        // through here with fromUser false and only refresh the labels.
                        if (fromUser) {
                            mediaService.seekTo(progressPos);
                        }

                        // Milliseconds become minutes and seconds. Example: 125000 gives 2 minutes
                        // and 5 seconds, shown as "2:05". Minutes wrap at 60, so 3725000 also
                        // shows "2:05".
                        int seconds = progressPos / 1000 % 60;
                        int minutes = progressPos / 60000 % 60;

                        // Once a whole second has played, the buffering label hides and the total
                        // length is written. Example: duration 61000 gives "1:01".
                        if (seconds > 0) {
                            bufferingText.setVisibility(View.INVISIBLE);

                            int secondsD = mediaService.getDuration() / 1000 % 60;
                            int minutesDuration = mediaService.getDuration() / 60000 % 60;

                            String duration;

                            // Seconds below 10 get a leading zero, so 7 shows as ":07".
                            if (secondsD < 10) {
                                duration = minutesDuration + ":0" + secondsD;
                            } else {
                                duration = minutesDuration + ":" + secondsD;
                            }

                            audioDuration.setText(duration);
                        }

                        String progressValue;
                        if (seconds < 10) {
                            progressValue = minutes + ":0" + seconds;
                        } else {
                            progressValue = minutes + ":" + seconds;
                        }

                        progressText.setText(progressValue);
                    }
                });
    }

    /**
     * Queues the file download for this cid through DownloadManager with the stored percent, the
     * given path, contentData and mode 2. When offline, nothing is queued.
     */
    public void sendAccessRecord(String path) {

        if (Utils.isNetworkAvailable(this)) {
            DownloadManager manager = new DownloadManager(this);
            manager.queueDownload(this, cid,
                    AppDatabase.getInstance().getDownloadProgress(cid),
                    path,
                    contentData, 2);
        }

    }

    /**
     * Reads the database's downloading flag for this cid.
     */
    public boolean isDownloadInProgress() {
        return AppDatabase.getInstance().isDownloading(cid);
    }

    /**
     * Reads whether the database marks this cid's download as resumable; the download button
     * offers resume first when it does.
     */
    public boolean isDownloadResumable() {
        return AppDatabase.getInstance()
                .isDownloadResumable(cid);
    }

    /**
     * Rebuilds the progress row from the database. It shows paused or live progress for an
     * unfinished download row, forces a 0% row for a download that has just started, and shows the
     * plain download icon when there is no row or the download is complete.
     */
    public final void checkDownloadingStatus() {

        try {

            int progress = AppDatabase.getInstance().getDownloadProgress(
                    cid);

            // Only an existing download row below 100 percent shows the progress row.
            if (AppDatabase.getInstance()
                    .existsInTable(cid, "video_downloading_table",
                            "_videocid")
                    && progress != 100) {

                // When offline, the unfinished download is drawn as paused.
                if (!Utils.isNetworkAvailable(CMSDetailAudioActivity.this)) {
                    updateDownloadStatusUi(true);
                } else {
                    if (AppDatabase.getInstance().isDownloading(
                            cid)) {

                        // The database says downloading; if DownloadChecker reports it active or
                        // queued, the live refresh runs, and otherwise the row is drawn without
                        // the paused look.
                        if (DownloadChecker.isActive(cid)
                                || DownloadChecker.isQueued(cid)) {
                            refreshDownloadUi();
                        }

                        else {
                            updateDownloadStatusUi(false);
                        }
                    } else {
                        // Not marked downloading in the database, so it is drawn as paused.
                        updateDownloadStatusUi(true);
                    }
                }

                // A download marked running at 0 or -1 percent shows the row at "0%" in place of
                // the icon.
                if (progressLayout != null && (progress == 0 || progress == -1)
                        && AppDatabase.getInstance().isDownloading(cid)) {

                    progressLayout.setVisibility(View.VISIBLE);
                    topbarProgressPercent.setVisibility(View.VISIBLE);
                    topbarProgressPercent.setText("0%");
                    downloadIcon.setVisibility(View.GONE);
                }
            } else {

                // No download row, or a finished one: the row is hidden and the icon is shown.
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.GONE);
                    topbarProgressPercent.setVisibility(View.GONE);

                    downloadIcon.setVisibility(View.VISIBLE);

                }
            }
        } catch (Exception e) {
            Utils.logException(e, "checkCurrentDownloadingStatus",
                    "CMSDetailAudioActivity");
        }
    }

    /**
     * Draws the progress row. The argument only chooses how the bar is drawn; the text wording
     * depends on whether the database reports the download as running.
     */
    public final void updateDownloadStatusUi(boolean isPaused) {
        try {

            boolean isPausedFlag = true;

            // isPausedFlag is the inverse of isDownloadInProgress: true when the database does not
            // mark the cid as downloading.
            if (!(isPausedFlag = isDownloadInProgress())) {
                isPausedFlag = true;
            } else {
                isPausedFlag = false;
            }

            progressLayout.setVisibility(View.VISIBLE);
            topbarProgressPercent.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);
            downloadProgressBar.setMax(100);

            downloadProgress = getDownloadProgress();

            // Paused drawing puts the percent on the secondary bar and one less on the primary bar
            // when not downloading. Example: 40 gives secondary 40 and primary 39; if the download
            // is still running, the primary bar is 0.
            if (isPaused) {

                downloadProgressBar.setSecondaryProgress(downloadProgress);

                if (isPausedFlag) {
                    downloadProgressBar.setProgress(downloadProgress - 1);
                } else {
                    downloadProgressBar.setProgress(0);
                }

            } else {
                // Live drawing shows the percent on the primary bar only.
                downloadProgressBar.setProgress(downloadProgress);
                downloadProgressBar.setSecondaryProgress(0);
            }

            if (downloadProgress != -1) {
                // Example at 40: not downloading gives "40% paused"; downloading and active or
                // queued in DownloadChecker gives "40%"; downloading but tracked by neither gives
                // "40% " followed by the queued string.
                if (isPausedFlag) {
                    downloadPercent.setText(downloadProgress + "% paused");

                    topbarProgressPercent.setText(downloadProgress + "%");

                }

                else {
                    if (DownloadChecker.isActive(cid)
                            || DownloadChecker.isQueued(cid)) {
                        downloadPercent.setText(downloadProgress + "%");

                        topbarProgressPercent.setText(downloadProgress + "%");

                    } else {
                        downloadPercent.setText(downloadProgress + "% "
                                + getResources().getString(R.string.queued));

                    }

                }
            }

            else {
                // With no percent yet, three or more unfinished downloads show the queued text,
                // and fewer show initializing_download.
                int completedDownloads = countCompletedDownloads();

                if (completedDownloads >= 3) {
                    downloadPercent.setText(getResources().getString(R.string.queued));
                } else {
                    downloadPercent.setText(getResources().getString(R.string.initializing_download));
                }

            }
        } catch (Exception e) {

        }

    }

    /**
     * When online, starts the file download for a saved item. A download row at "-1" is created
     * only if none exists, so an existing row's progress is kept; then the download is queued and
     * the row drawn live. When offline, a system notification says there is no connection.
     */
    public void saveAndDownloadAudio(String path) {

        if (Utils.isNetworkAvailable(this)) {

            if (!AppDatabase.getInstance().existsInTable(cid, "video_downloading_table",
                    "_videocid")) {
                AppDatabase.getInstance().updateDownloadState(cid,
                        "-1", "true", path);
            }

            sendAccessRecord(path);

            updateDownloadStatusUi(false);

        } else {
            NotificationHelper.handleNotification(
                    this,
                    getResources().getString(R.string.systemmessage),
                    getResources().getString(R.string.no_connectivity),
                    11, 0, false,
                    "");
        }
    }

    /**
     * Fetches full content details on the thread-pool executor with the type, uid and channelId,
     * and shows the loading state at once.
     */
    public final void loadContentDetails(String type) {

        detailsTask = new LongContentTask(this, type,
                uid, channelId);
        detailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        showLoadingState();
    }

    /**
     * Refreshes the bar from the stored percent. 0 to 99 is drawn as paused on the secondary bar;
     * -1, 100 and anything else hide the row and bring back the icon.
     */
    public void updateDownloadProgressFromDb() {

        int percent = AppDatabase.getInstance()
                .getDownloadProgress(
                        cid);

        downloadProgress = percent;

        if (downloadProgress >= 0 && downloadProgress < 100) {
            downloadProgressBar.setProgress(0);
            downloadProgressBar.setSecondaryProgress(downloadProgress);

        } else {
            progressLayout.setVisibility(View.GONE);
            topbarProgressPercent.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Runs when a file download finishes. It refreshes the row and resets this cid's encryption
     * status to 0; for pdf content, and only while this screen is the top activity, it queues an
     * EncryptTask on the shared executor with that status and the "bi" argument.
     */
    @Override
    public void onFileDownloadComplete(Integer result, Context context,
            String dataveObject) {

        updateDownloadProgressFromDb();
        setEncryptionStatus(0);

        if (contentData.getType().equalsIgnoreCase("pdf")
                && Utils.getTopActivityName(getApplicationContext()).equals(
                CMSDetailAudioActivity.this.getClass().getName())) {

            emailEnabled = contentData.isCan_email();

            Utils.logMessage("e", "PDF", "Doing encrption");

            EncryptTask task = new EncryptTask(emailEnabled, dataveObject,
                    contentData, CMSDetailAudioActivity.this,
                    getEncryptionStatus(), "bi");
            EncryptionExecutor.getInstance().getExecutor()
                    .execute(task);
        }
    }

    @Override
    public void onFileDownloadStarted() {
        // A started download is drawn live from the database percent.
        refreshDownloadUi();

    }

    @Override
    public void onFileDownloadCancel() {

    }

    /**
     * Marks the content as saved after the save-success broadcast. The icon changes to completed,
     * and savedInDownloads becomes true because downloadAction was just set to
     * switchedFromDownloads.
     */
    public final void onDownloadSaved() {

        if (appVo.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
            downloadIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_download_completed_24dp));
        } else {
            downloadIcon.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_download_completed_24dp));
        }
        downloadAction = "switchedFromDownloads";

        // The "saved" notification appears only for types other than v and audio, compared
        // case-sensitively, and only while a save posted from the download button is pending.
        if (!contentData.getType().equals("v")
                && !contentData.getType().equals("audio") && saveInProgress) {

            Utils.logMessage("e", "PDF Testing", "Check for sync");

            NotificationHelper.handleNotification(
                    this,
                    getResources().getString(R.string.saved_title),
                    getResources().getString(R.string.saved_message),
                    11, 0, false,
                    "");

        }

        if (downloadAction.equalsIgnoreCase("switchedFromDelete")) {
            savedInDownloads = false;
        } else {
            savedInDownloads = true;
        }
    }

    /**
     * The first call finds toast null, getView throws, and the catch creates the toast; later
     * calls reuse it, so quick messages replace each other's text instead of stacking.
     */
    public final void showToast(String message) {
        try {
            toast.getView().isShown();
            toast.setText(message);
        } catch (Exception e) {
            toast = Toast.makeText(CMSDetailAudioActivity.this, message,
                    Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Returns the parsed object, or null after logging when the string is not valid JSON.
     */
    public JSONObject parseJsonObject(String strResult) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(strResult);
        } catch (JSONException e) {
            Utils.logException(e, "", "");
            jsonObject = null;
        }

        return jsonObject;
    }

    /**
     * Does nothing while the database marks a download as running. v and audio open the save
     * dialog with the content message, pdf with the pdf message, and other types get no dialog.
     */
    public final void startDownloadOrPrompt() {

        if (!isDownloadInProgress()) {

            if (contentData.getType()
                    .equalsIgnoreCase("v")
                    || contentData.getType().equalsIgnoreCase(
                    "audio")) {
                showSaveDialog(getResources().getString(R.string.notification_message_content));
            } else if (contentData.getType().equalsIgnoreCase("pdf")) {
                showSaveDialog(getResources().getString(R.string.notification_message_content_pdf));
            }

        }

    }

    /**
     * Draws the live row, then applies the database percent through setDownloadProgressUi, which
     * also handles the 100 case.
     */
    public void refreshDownloadUi() {
        updateDownloadStatusUi(false);
        setDownloadProgressUi(getDownloadProgress());

    }

    /**
     * Builds the now-playing notification and makes the service a foreground service with id 24,
     * the same number used as the pending intent's request code. Tapping it reopens this screen on
     * top of its parent stack.
     */
    public final void showAudioNotification(String cid, String type, String title,
            String message, int launchActivity, boolean subjectasmessage,
            boolean cancelnotification) {
        try {

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    this, "112");
            mBuilder.setContentTitle(title);
            mBuilder.setContentText(message);
            mBuilder.setAutoCancel(true);

            mBuilder.setTicker(getResources().getString(
                    R.string.mediaplaying_alert)
                    + " "
                    + getResources().getString(R.string.app_name));

            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),
                    R.drawable.icon));

            // SDK 23 and above use notification_icon as the small icon, older versions use iconbw.
            if (Utils.getSdkVersion() >= 23) {
                mBuilder.setSmallIcon(R.drawable.notification_icon);
            } else {
                mBuilder.setSmallIcon(R.drawable.iconbw);
            }

            Intent resultIntent = new Intent(this, CMSDetailAudioActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

            // With launch flag 1, the intent carries activitytolaunch, which onCreate handles by
            // saving the cid and starting MPinActivityNew.
            if (cid != null && launchActivity == 1) {
                resultIntent.putExtra("activitytolaunch", cid);
                resultIntent.putExtra("content_type", type);
            }
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(CMSDetailAudioActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // FLAG_IMMUTABLE keeps the PendingIntent valid on Android versions that require a
            // mutability flag; FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with
            // the same request code.
            mBuilder.setContentIntent(stackBuilder.getPendingIntent(24, PendingIntent.FLAG_UPDATE_CURRENT
                    | PendingIntent.FLAG_IMMUTABLE));

            // Throws if mediaService is null; the catch logs it under showAudioNotification.
            mediaService.startForeground(24, mBuilder.build());

        } catch (Exception e) {
            Utils.logException(e, "showAudioNotification",
                    "CMSDetailAudioActivity");
        }

    }

    /**
     * Stores the encryption status for this cid; apply() writes in the background, and
     * getEncryptionStatus reads the same key.
     */
    public final void setEncryptionStatus(int status) {
        try {
            SharedPreferences preferences = getSharedPreferences(
                    "file_encryption_decryption_status_pref", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // cid as key and encryption status as value
            editor.putInt(cid, status);
            editor.apply();
        } catch (Exception e) {

            Utils.logException(e, "setFileEncryptionStatusInSharedPrefs",
                    EncryptionHelper.class.getSimpleName());
        }
    }

    /**
     * Handles every view that initViews routes to this activity, switching on the view id.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.backSection: {

                closeActivity();

            }
            break;
            // Every save, resume, pause or delete action here needs a network connection; without
            // one a long toast appears.
            case R.id.inside_downloadSection: {

                if (Utils.isNetworkAvailable(CMSDetailAudioActivity.this)) {

                    // if content is already saved, offer resume, pause or delete

                    if (savedInDownloads) {

                        // For saved content the prompt order is resume if resumable, pause if
                        // running, and delete otherwise. Each prompt id goes to NotificationHelper
                        // unchanged, with the cid.
                        if (isDownloadResumable()) {

                            NotificationHelper.handleNotification(
                                    getApplicationContext(),
                                    getResources()
                                            .getString(
                                                    R.string.download),
                                    getResources()
                                            .getString(
                                                    R.string.downloading_resume_message),
                                    182, 0, false,
                                    cid);

                        } else if (isDownloadInProgress()) {

                            NotificationHelper.handleNotification(
                                    getApplicationContext(),
                                    getResources()
                                            .getString(
                                                    R.string.download),
                                    getResources()
                                            .getString(
                                                    R.string.downloading_pause_message),
                                    181, 0, false,
                                    cid);
                        } else {
                            NotificationHelper.handleNotification(
                                    getApplicationContext(),
                                    getResources().getString(
                                            R.string.delete_title),
                                    getResources().getString(
                                            R.string.delete_message),
                                    177, 0,
                                    false, cid);
                        }
                    }

                    else {

                        try {
                            // Audio checks the cellular setting. If cellular saves are off and
                            // Wi-Fi is not connected, a prompt sends the user to settings;
                            // otherwise the save dialog flow starts.
                            if (contentData.getType().equals(
                                    "audio")) {

                                cellularAllowed = Utils.isDownloadOnCellularEnabled(getApplicationContext(),
                                        cellularPrefs);
                                if (cellularAllowed) {
                                    startDownloadOrPrompt();
                                } else {

                                    if (!Utils.isWifiConnected(this)) {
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
                                                        0, false,
                                                        "");
                                    } else {
                                        try {

                                            startDownloadOrPrompt();

                                        } catch (Exception e) {
                                            Toast.makeText(
                                                    this,
                                                    getResources()
                                                            .getString(
                                                                    R.string.error_while_saving),
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }

                                    }
                                }
                            }

                            else if (contentData.getType()
                                    .equals("pdf")) {
                                // pdf goes to the save dialog with no check of the network type.
                                startDownloadOrPrompt();
                            } else if ((!contentData.getType()
                                    .equals("audio") && !contentData
                                    .getType().equals("pdf"))) {

                                // Other types are saved directly with no file to download.
                                // saveInProgress lets onDownloadSaved show the "saved"
                                // notification, and the URL is passed as "".
                                saveInProgress = true;

                                String totalSize = Utils.buildDownloadJson(
                                        CMSDetailAudioActivity.this,
                                        cid, "KB");
                                Utils.postToServer(CMSDetailAudioActivity.this,
                                        "saveToDb", totalSize,
                                        "ContentDownload.aspx", 276, "");

                            }
                        } catch (Exception e) {

                            // Inform that an error occurred while saving
                            Toast.makeText(
                                    CMSDetailAudioActivity.this,
                                    getResources().getString(
                                            R.string.error_while_saving),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                } else {
                    Toast.makeText(
                            CMSDetailAudioActivity.this,
                            getResources().getString(
                                    R.string.internet_not_connected),
                            Toast.LENGTH_LONG).show();
                }

            }
            break;
            case R.id.share_downloadSection: {

                // Sharing needs a content URL other than "" or "NA". The text is the title, a
                // blank line, then the URL.
                if (!contentData.getContentUrl()
                        .equals("")
                        && !contentData.getContentUrl()
                                .equalsIgnoreCase("NA")) {

                    try {
                        Intent shareIntent = Utils.createShareIntent(
                                this, getPackageName(),
                                contentData.getTitle()
                                        + "\n\n"
                                        + contentData
                                                .getContentUrl());

                        startActivity(shareIntent);
                    } catch (Exception e) {
                        Toast.makeText(
                                CMSDetailAudioActivity.this,
                                getResources()
                                        .getString(
                                                R.string.went_wrong_try_again),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(CMSDetailAudioActivity.this, getResources().getString(R.string.source_not_found), Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.viewOnWebSection:
            case R.id.open_in_web_section:
                openInBrowser();
                break;
            case R.id.worth_itSection: {

                // The channel id is read again before each like request.
                channelId = AppDatabase
                        .getInstance()
                        .getChannelId(AppSession.getInstance().getDeviceId(getApplicationContext()),
                                getApplicationContext());

                Utils.logMessage("d", "is fav==", "==" + contentData.isFav());

                // The database like state decides the direction. When already liked, the count
                // label is lowered by one and never below 0; a label that does not parse stays as
                // it is. Example: "5 " trims to 5 and becomes "4".
                if (AppDatabase.getInstance().isLiked(cid)) {

                    try {
                        int currentLikes = Integer.parseInt(likesCount
                                .getText().toString().trim());

                        if (currentLikes > 0) {
                            likesCount.setText("" + (currentLikes - 1));
                        }
                    } catch (Exception e) {
                    }

                    if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                            || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                        likeIcon.setImageResource(R.drawable.ic_like_outline);
                    } else {
                        likeIcon.setImageResource(R.drawable.ic_like_outline);
                    }

                    contentData.setFav(false);
                    likeAction = "decremented";

                    // The database is updated and the request sent with state "0"; the like count
                    // stored in contentData is passed as it is.
                    AppDatabase.getInstance().updateLikeCount(
                            contentData.getCid(), 0, (int) contentData.getLikes());
                    Utils.sendLikeRequest(CMSDetailAudioActivity.this, contentData
                            .getCid(), uid, channelId, "0",
                            "setLike");

                }
                else {

                    try {
                        // A new like shows contentData's count plus one, not the label's value.
                        // Example: likes 5 shows "6".
                        long updatedLikes = (int) contentData.getLikes() + 1;
                        likesCount.setText("" + updatedLikes);
                    } catch (Exception e) {
                    }

                    likeIcon.setImageResource(R.drawable.ic_like_filled);

                    contentData.setFav(true);
                    // sendCloseResult sets RESULT_OK when likeAction is not "", so the list can
                    // refresh the count.
                    likeAction = "incremented";

                    AppDatabase.getInstance().updateLikeCount(
                            contentData.getCid(), 1, (int) contentData.getLikes());
                    Utils.sendLikeRequest(CMSDetailAudioActivity.this, contentData
                            .getCid(), uid, channelId, "1",
                            "setLike");
                }

            }
            break;
            case R.id.btn_Inside_BookmarkSection: {

                String json = "";

                // The bookmark state is flipped in the UI and the database before the request is
                // sent. An action_bookmark_unsuccessful broadcast with itemPosition -1 flips it
                // back.
                if (contentData.isBookMarked()) {

                    if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                            || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                        bookmarkIcon
                                .setImageResource(R.drawable.ic_bookmark_outline_new);
                    } else {
                        bookmarkIcon
                                .setImageResource(R.drawable.ic_bookmark_outline_new);
                    }
                    contentData.setBookMarked(false);
                    AppDatabase.getInstance().setBookmarkState(contentData.getCid(), 0); //set bookmark state locally
                    try {
                        // channel_id, uid, cid and bookmark status 0 or 1

                        JSONObject mainObject = new JSONObject();
                        // Payload shape: {"type":"setBookmark","data":{channel_id, uid, cid,
                        // bookmark_status}}, with the status sent as the string "0" or "1".
                        mainObject.put("type", "setBookmark");
                        JSONObject nestedObject = new JSONObject();

                        nestedObject.put("channel_id", channelId);
                        nestedObject
                                .put("uid", uid);
                        nestedObject.put("cid",
                                cid);
                        nestedObject.put("bookmark_status", "0");

                        mainObject.put("data", nestedObject);

                        json = mainObject.toString();

                        Utils.logMessage("d", "request json", "==" + json);
                    } catch (Exception e) {
                        Utils.logException(e, "onClick", "CMSDetailAudioActivity");
                    }

                    Utils.startDataDownloadTask(contentData,
                            CMSDetailAudioActivity.this, json,
                            "Community.aspx", 276, -1);

                } else {

                    bookmarkIcon
                            .setImageResource(R.drawable.ic_bookmark_filled_new);
                    contentData.setBookMarked(true);
                    AppDatabase.getInstance().setBookmarkState(contentData.getCid(), 1);

                    try {
                        // channel_id, uid, cid and bookmark status 0 or 1

                        JSONObject mainObject = new JSONObject();
                        mainObject.put("type", "setBookmark");
                        JSONObject nestedObject = new JSONObject();

                        nestedObject.put("channel_id", channelId);
                        nestedObject
                                .put("uid", uid);
                        nestedObject.put("cid",
                                cid);
                        nestedObject.put("bookmark_status", "1");

                        mainObject.put("data", nestedObject);

                        json = mainObject.toString();

                        Utils.logMessage("d", "request json", "==" + json);
                    } catch (Exception e) {
                        Utils.logException(e, "onClick", "CMSDetailAudioActivity");
                    }

                    Utils.startDataDownloadTask(contentData,
                            CMSDetailAudioActivity.this, json,
                            "Community.aspx", 276, -1);
                }

            }
            break;
            case R.id.playButtonSection:
            case R.id.startVideoSection: {
                // Only embed content reacts to this tap by opening its URL in the web view and
                // setting launchedState to 1; other types do nothing here.
                if (contentData.getType()
                        .equalsIgnoreCase("embed")) {

                    String contentUrl = contentData.getContentUrl();

                    if (contentUrl.length() > 0
                            && !contentUrl.equalsIgnoreCase("")) {
                        launchedState = 1;
                        Intent intent = createWebviewIntent(
                                CMSDetailAudioActivity.this, contentUrl, Utils.decodeUnicodeEscapes(contentData.getTitle()));
                        intent.putExtra("isOpenInBrowser", false);
                        intent.putExtra("catId", contentData.getCid());
                        startActivity(intent);
                        overridePendingTransition(
                                R.anim.slide_in_left,
                                R.anim.slide_out_left);
                    } else {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(
                                        R.string.source_not_found),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            }
            break;
            case R.id.startSurveySection: {
                // Start button for types that open a separate screen; openContentScreen picks the
                // screen by type.
                openContentScreen();
            }
            break;
            case R.id.playAudioButtonSection: {

                playAudioFromUi();
            }
            break;
            case R.id.stopAudioButtonSection: {

                stopAudioPlayback();
            }
            break;
            case R.id.rl_likes:
                // The likes count opens the comments screen in its likes mode; the comment count,
                // the top bar comment button and the time-ago row open it with no type.
                openCommentsDialog(false, "LIKE_KF");
                break;
            case R.id.rl_comments:
            case R.id.topbarCommentSection:
            case R.id.hoursAgoSection:
                openCommentsDialog(false, "");
                break;
            // Recommending needs a connection and content that allows it. isLoadingActive is set
            // after opening UserListActivity so onResume plays the closing animation when this
            // screen returns.
            case R.id.bottomRecommendSection:
                // Show recommend screen

                if (!Utils.isNetworkAvailable(CMSDetailAudioActivity.this)) {
                    NotificationHelper.handleNotification(
                            this,
                            getResources()
                                    .getString(
                                            R.string.systemmessage),
                            getResources()
                                    .getString(
                                            R.string.no_connectivity),
                            11, 0, false,
                            "");

                } else if (contentData.isCan_recommend()) {
                    Intent intent = new Intent(
                            CMSDetailAudioActivity.this,
                            UserListActivity.class);
                    intent.putExtra("ContentId", contentData.getCid());
                    CMSDetailAudioActivity.this.startActivity(intent);
                    overridePendingTransition(
                            R.anim.page_navbottomtotop,
                            R.anim.fade_in);
                    UserListActivity.isLoadingActive = true;
                } else {
                    Toast.makeText(
                            CMSDetailAudioActivity.this,
                            getResources()
                                    .getString(
                                            R.string.content_not_recommendable),
                            Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.imgYouMightClose:
                youMightBeInterestedSection.setVisibility(View.GONE);
                break;
            // Before opening the suggestion, the session's current cid and data are switched and
            // the cid is saved to cidInfoPref, so the next detail screen's restoreCidInfo finds
            // it. The last argument depends on whether the cid is in the data table.
            case R.id.youMightBeInterestedSection:

                try {
                    AppSession.getInstance().setCurrentCid(youMightCid);
                    AppSession.getInstance().setCurrentData(upNextData);
                    SharedPreferences data = getSharedPreferences(
                            "cidInfoPref", Context.MODE_PRIVATE);
                    Utils.saveCidInfo(CMSDetailAudioActivity.this, data,
                            youMightCid, "",
                            youMightPosition, AppSession.getInstance().getSessionToken());
                    if (AppDatabase.getInstance().existsInTable(youMightCid,
                            "data",
                            "_cid")) {
                        Utils.openContentOnClick(
                                view, upNextData,
                                youMightPosition,
                                CMSDetailAudioActivity.this, false);
                    } else {

                        Utils.logMessage("d", "opening content of ", "else statement");
                        Utils.openContentOnClick(
                                view, upNextData,
                                youMightPosition,
                                CMSDetailAudioActivity.this, true);
                    }

                } catch (Exception e) {
                    Utils.reportError(9087, "Error in youMightBeInterestedSection click CMSDetailAudioActivity_New :" + e.toString(),
                            AppSession.getInstance()
                                    .getDeviceId(CMSDetailAudioActivity.this),
                            CMSDetailAudioActivity.this, e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the launching intent with the list position and the session's like count added as
     * strings.
     */
    public final void setActivityResult(int activityresult) {
        Intent intent = getIntent();
        intent.putExtra("listItemPos", "" + position);
        intent.putExtra("likesCount",
                "" + AppSession.getInstance().getCurrentContent().getLikes());

        setResult(activityresult, intent);

    }

    /**
     * Makes loadedData the shown content, binds its values, then arranges the layout by type. Type
     * ig instead hands off to ImageGalleryActivity and finishes this screen.
     */
    public void applyContentData() {

        contentData = loadedData;
        // The session mirror is set before binding, so code reading AppSession's current content
        // sees the same object.
        AppSession.getInstance().setCurrentData(contentData);
        Utils.logMessage("d", "title of datavo ", "=" + contentData.getTitle());

        if (contentData != null) {
            // cid is taken from the loaded data from here on.
            cid = this.contentData.getCid();
            bindContentValues();

            // Types with a picture pass the thumbnail URL; the others pass "" so setThumbnail
            // hides the picture area and only colors the strips.
            if (contentData.getType().equalsIgnoreCase("article")) {
                setThumbnail(contentData.getThumburl(), contentData.getType());
                updateLayoutForType(1);

            } else if (contentData.getType().equalsIgnoreCase("embed")) {
                setThumbnail(contentData.getThumburl(), contentData.getType());

            } else if (contentData.getType().equalsIgnoreCase("v")) {
                setThumbnail(contentData.getThumburl(), contentData.getType());
                startVideoSection.setVisibility(View.VISIBLE);

            } else if (contentData.getType().equalsIgnoreCase("n")) {
                setThumbnail(contentData.getThumburl(), contentData.getType());
                updateLayoutForType(1);

            } else if (contentData.getType().equalsIgnoreCase("s")
                    || contentData.getType().equalsIgnoreCase("form")) {

                // These types show the start section; openContentScreen decides which screen the
                // start button opens.
                setThumbnail("", contentData.getType());
                surveySection.setVisibility(View.VISIBLE);

            } else if (contentData.getType().equalsIgnoreCase("q")) {
                setThumbnail("", contentData.getType());
                surveySection.setVisibility(View.VISIBLE);

            } else if (contentData.getType().equalsIgnoreCase("p")) {
                setThumbnail("", contentData.getType());
                surveySection.setVisibility(View.VISIBLE);

                // The slide label is plural above one and singular at exactly one. Example: 4
                // slides gives "4 " plus the slides string. An empty list leaves the text alone.
                if ((slides = contentData.get_slideList()).size() > 1) {
                    duration.setText(slides.size() + " "
                            + getResources().getString(R.string.slides) + " ");

                } else if (slides.size() == 1) {
                    duration.setText(slides.size() + " " + getResources().getString(R.string.slide) + " ");
                }

            } else if (contentData.getType().equalsIgnoreCase("pdf")) {
                setThumbnail("", contentData.getType());

                surveySection.setVisibility(View.VISIBLE);

            } else if (contentData.getType().equalsIgnoreCase("wu")) {

                // For wu, only the video and article subtypes get a thumbnail; article also runs
                // the layout step.
                if (contentData.getSubType().equalsIgnoreCase("video")) {
                    setThumbnail(contentData.getThumburl(),
                            contentData.getType());

                } else if (contentData.getSubType().equalsIgnoreCase(
                        "article")) {
                    setThumbnail(contentData.getThumburl(),
                            contentData.getType());

                    updateLayoutForType(1);
                }

            } else if (contentData.getType().equalsIgnoreCase("audio")) {

                setThumbnail("", contentData.getType());

            } else if (contentData.getType().equalsIgnoreCase("ig")) {

                // NoDisplayTheme was set in onCreate for this type, so the detail screen never
                // shows before the gallery opens with the same ids and flags.
                updateLayoutForType(1);
                Intent intent = new Intent(CMSDetailAudioActivity.this,
                        ImageGalleryActivity.class);
                AppSession.getInstance().setCurrentData(contentData);
                intent.putExtra("position", position);
                intent.putExtra("uid", uid);
                intent.putExtra("search", false);
                intent.putExtra("isCascadeQuiz", cascadeQuiz);
                intent.putExtra("perishInfo", "");
                intent.putExtra("cid", cid);
                intent.putExtra("callFromSavedDownloads", savedInDownloads);
                intent.putExtra("callFromCache", loadedFromCache);
                startActivity(intent);
                finish();
            } else {

                // Other types only hide the thumbnail spinner.
                hideThumbnailProgress(contentData.getThumburl());

            }

            // Caches the stored download percent for this cid.
            downloadProgress = getDownloadProgress();
        }
    }

    /**
     * Copies contentData into the views: like and bookmark icons, title, duration, time-ago,
     * description or HTML body, source, category, per-type start text and info line, the pdf
     * label, and social counts.
     */
    public final void bindContentValues() {

        Utils.logMessage("d", "inside set values", "values setting start");
        updateFavoriteAndBookmark();

        // Escaped unicode sequences in the title are decoded before display.
        String title = Utils.decodeUnicodeEscapes(contentData.getTitle());

        titleEditText.setText(title);

        // v and audio show the play section and "time mins" in the duration label.
        if (contentData.getType().equalsIgnoreCase("v")
                || contentData.getType().equalsIgnoreCase("audio")) {
            playButtonSection.setVisibility(View.VISIBLE);
            duration.setText(contentData.getTime() + " " + getResources().getString(R.string.mins));
        }

        if (!contentData.getType().equalsIgnoreCase("wu")
                && !contentData.getType().equalsIgnoreCase("article")
                && !contentData.getType().equalsIgnoreCase("embed")) {

            // The session's precomputed time-ago text is used when present; otherwise it is
            // computed from the modify date. Both branches follow the same rule.
            if (AppSession.getInstance().getCurrentContent().getTimeAgo()
                    .equals("")) {
                hoursAgo.setText(Utils.getTimeAgo(this,
                        contentData.getModify_date()));
            } else {
                hoursAgo.setText(AppSession.getInstance().getCurrentContent().getTimeAgo());
            }
        } else {

            if (AppSession.getInstance().getCurrentContent().getTimeAgo()
                    .equals("")) {
                hoursAgo.setText(Utils.getTimeAgo(this,
                        contentData.getModify_date()));
            } else {
                hoursAgo.setText(AppSession.getInstance().getCurrentContent().getTimeAgo());
            }

            Utils.logMessage("d", "inside set values", "setting speaker");
            // A time of "null" clears the duration label.
            if (!contentData.getTime().equalsIgnoreCase("null")) {
                duration.setText(contentData.getTime() + " " + getResources().getString(R.string.mins));
            } else {
                duration.setText("");
            }

            if (contentData.getType().equalsIgnoreCase("article")) {
                playIcon.setVisibility(View.GONE);

            } else if (contentData.getType().equalsIgnoreCase("embed")) {
                playButtonSection.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.VISIBLE);

            }

            openInWebSection.setVisibility(View.VISIBLE);
        }

        String info = Utils.decodeUnicodeEscapes(contentData.getInfo());

        boolean htmlTextDisplayed;

        // "NA", "" and "null" count as no plain description.
        if (info != null && !info.equalsIgnoreCase("NA")
                && !info.equalsIgnoreCase("")
                && !info.equalsIgnoreCase("null")) {
            description.setText(info);

            if (Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                description.setTextColor(getResources().getColor(R.color.dgray));
            }
            htmlTextDisplayed = false;

        } else {
            description.setText("");

            htmlTextDisplayed = true;
        }

        // HTML text replaces the plain description with the WebView; "null", "" and "NA" count as
        // none.
        if (contentData.getHtml_text() != null
                && !contentData.getHtml_text().equals("null")
                && !contentData.getHtml_text().equals("")
                && !contentData.getHtml_text().equalsIgnoreCase("NA")) {

            description.setVisibility(View.GONE);
            descriptionWebView.setVisibility(View.VISIBLE);
            descriptionWebView.setWebViewClient(new ContentWebViewClient());
            // Color 0 makes the WebView background transparent.
            descriptionWebView.setBackgroundColor(0);

            // The body is wrapped with a stylesheet link from the app's assets.
            String htmlStringFinal = "<html><body><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/roboto_font_for_webview.css\" />"
                    + contentData.getHtml_text() + "</body></html>";
            String headerText = "<head><style>@font-face {font-family: 'verdana';src: url('file:///"
                    + getFilesDir().getAbsolutePath()
                    + "/Montserrat_Light.ttf');}body {font-family: 'verdana';}</style></head>";

            // Every <em> tag becomes <b>, so emphasis renders as bold.
            String html = htmlStringFinal.replaceAll("<em>", "<b>")
                    .replaceAll("</em>", "</b>");

            // JavaScript is needed because ContentWebViewClient sets the body text color through
            // javascript: URLs after the page loads.
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            descriptionWebView.getSettings().setUseWideViewPort(false);
            descriptionWebView.getSettings().setSupportZoom(false);

            descriptionWebView.loadDataWithBaseURL("http://nada", html,
                    "text/html", "utf-8", "");

            htmlTextDisplayed = false;

        }

        if (!htmlTextDisplayed
                && contentData.getType().equalsIgnoreCase("article")
                || contentData.getType().equalsIgnoreCase("embed")) {
            viewOnWebSection.setVisibility(View.GONE);

        } else if (contentData.getType().equalsIgnoreCase("article")
                || contentData.getType().equalsIgnoreCase("embed")) {

            viewOnWebSection.setVisibility(View.VISIBLE);

        }

        // Audio content swaps the video area for the audio player.
        if (contentData.getType().equalsIgnoreCase("audio")) {

            videoLayout.setVisibility(View.GONE);
            audioLayout.setVisibility(View.VISIBLE);

        }

        // An empty article source hides the source row.
        if (!contentData.getArticle_source().equals("")) {
            sourceUrl.setText(contentData.getArticle_source());
            srcUrlSection.setVisibility(View.VISIBLE);
        } else {
            srcUrlSection.setVisibility(View.GONE);
        }

        categoryName.setText(contentData.getCategory());

        // Perish text from preferences or the intent is shown only when not "".
        if (!perishInfoText.equals("")) {
            perishInfo.setText(perishInfoText);
        }

        if (contentData.getType().equalsIgnoreCase("s")) {
            categoryInfo.setText(contentData.getTime() + " "
                    + getResources().getString(R.string.no_of_question));
            startButtonText.setText(getResources().getString(R.string.start_survey));
        } else if (contentData.getType().equalsIgnoreCase("form")) {
            categoryInfo.setText(contentData.getTime() + " "
                    + getResources().getString(R.string.no_of_question));
            startButtonText.setText(getResources().getString(R.string.start));
        } else if (contentData.getType().equalsIgnoreCase("q")) {
            // Same attempt rules as onResume: -1 and -2 hide the label, above 1 is plural,
            // anything else singular.
            categoryInfo.setText(contentData.getTime() + " "
                    + getResources().getString(R.string.no_of_question));
            startButtonText.setText(getResources().getString(R.string.start_quiz));

            attemptCount.setVisibility(View.VISIBLE);

            quizAttempts = AppDatabase.getInstance()
                    .getQuizAttempts(contentData.getCid());

            if (quizAttempts != -1 && quizAttempts != -2) {
                if (quizAttempts > 1)
                    attemptCount
                            .setText(String.format(
                                    getResources()
                                            .getString(
                                                    R.string.quiz_attempts_remaining),
                                    "" + quizAttempts));
                else
                    attemptCount
                            .setText(String.format(
                                    getResources()
                                            .getString(
                                                    R.string.quiz_attempt_remaining),
                                    "" + quizAttempts));
            } else
                attemptCount.setVisibility(View.GONE);

        } else if (contentData.getType().equalsIgnoreCase("p")) {

            if (contentData.get_slideList().size() == 1) {
                startButtonText.setText(getResources().getString(R.string.start_slideck));
                categoryInfo.setText(contentData.get_slideList().size() + " "
                        + getResources().getString(R.string.slide));
            } else {
                startButtonText.setText(getResources().getString(R.string.start_slideck));
                categoryInfo.setText(contentData.get_slideList().size() + " "
                        + getResources().getString(R.string.slides));
            }
        } else if (contentData.getType().equalsIgnoreCase("pdf")) {
            startButtonText.setText(getResources().getString(R.string.start_pdf));
        } else if (contentData != null
                && contentData.getType().equalsIgnoreCase("article")
                || contentData.getType().equalsIgnoreCase("embed")
                || contentData.getType().equalsIgnoreCase("n")) {
            // Read time is parsed as a number: above 1 uses min_read1, exactly 1 uses min_read, 0
            // or below gives "". Example: "7" gives "7" followed by min_read1. Text that does not
            // parse shows as the raw value plus " mins read".
            if (contentData.getTime() != null
                    && !contentData.getTime().equals("")
                    && !contentData.getTime().equalsIgnoreCase("null")) {
                String mins;

                try {
                    int readTime = Integer.parseInt(contentData.getTime());
                    if (readTime > 1) {
                        mins = readTime + getResources().getString(R.string.min_read1);
                    } else if (readTime == 1) {
                        mins = readTime + getResources().getString(R.string.min_read);
                    } else {
                        mins = "";
                    }
                } catch (NumberFormatException e) {
                    mins = contentData.getTime() + " mins read";
                }
                categoryInfo.setText(mins);

            }

        } else if (contentData.getType().equalsIgnoreCase("audio")) {

            if (contentData.getTime() != null
                    && !contentData.getTime().equals("")
                    && !contentData.getTime().equalsIgnoreCase("null")) {
                // Example: "12" gives "12 mins" and "1" gives "1 min"; "0" leaves the info line as
                // it was. A value such as "3:30" fails to parse and shows "3:30 mins".
                try {
                    int audioTime = Integer.parseInt(contentData.getTime());
                    audioDuration.setText(contentData.getTime());
                    if (audioTime > 1) {
                        categoryInfo.setText(audioTime + " mins");
                    } else if (audioTime == 1) {
                        categoryInfo.setText(audioTime + " min");
                    }
                } catch (NumberFormatException e) {
                    audioDuration.setText(contentData.getTime());
                    categoryInfo.setText(contentData.getTime() + " mins");
                }

            } else {
                categoryInfo.setVisibility(View.GONE);
            }

        } else if (contentData.getType().equalsIgnoreCase("v")) {

            // Same parsing as audio, but every numeric case uses the mins string.
            if (contentData.getTime() != null
                    && !contentData.getTime().equals("")
                    && !contentData.getTime().equalsIgnoreCase("null")) {
                try {
                    int videoTime = Integer.parseInt(contentData.getTime());
                    audioDuration.setText(contentData.getTime());
                    if (videoTime > 1) {
                        categoryInfo.setText(videoTime + " " + getResources().getString(R.string.mins));
                    } else if (videoTime == 1) {
                        categoryInfo.setText(videoTime + " " + getResources().getString(R.string.mins));
                    }
                } catch (NumberFormatException e) {
                    audioDuration.setText(contentData.getTime());
                    categoryInfo.setText(contentData.getTime() + " " + getResources().getString(R.string.mins));
                }

            } else {
                categoryInfo.setVisibility(View.GONE);
            }

        }

        // A pdf URL switches the view-on-web label to the pdf text; a URL with no dot throws and
        // is ignored.
        try {
            if (!contentData.getContentUrl().equals("")
                    && !contentData.getContentUrl().equalsIgnoreCase("NA")
                    && contentData.getContentUrl().substring(contentData.getContentUrl().lastIndexOf("."),
                    contentData.getContentUrl().length()).equalsIgnoreCase(".pdf")) {
                viewOnWebText
                        .setText(getResources().getString(R.string.View_pdf_compatible));
            }

        } catch (Exception e) {

        }

        // With social features on, the comment count shows only above 0, while the like count
        // always shows; both get a trailing space.
        if (appVo.isAllowSocial()) {

            if (contentData.getComments() == 1L) {
                commentsCount.setText(contentData.getComments() + " ");
            } else if (contentData.getComments() > 0L) {
                commentsCount.setText(contentData.getComments() + " ");
            }
            likesCount.setText(contentData.getLikes() + " ");
        }

        if (!contentData.isCan_recommend()) {
            bottomRecommendSection.setVisibility(View.GONE);
        }

    }

    /**
     * Takes like and bookmark state from the database, sets the icons, and overwrites
     * contentData's flags to match.
     */
    public final void updateFavoriteAndBookmark() {

        // For updating like and bookmark information
        if (AppDatabase.getInstance().isLiked(
                contentData.getCid())) {
            Utils.logMessage("d", "inside set values",
                    "is data vo fav=" + contentData.isFav());

            likeIcon.setImageResource(R.drawable.ic_like_filled);

            contentData.setFav(true);
        } else {
            Utils.logMessage("d", "inside set values",
                    "is data vo fav=" + contentData.isFav());
            if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                    || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                likeIcon.setImageResource(R.drawable.ic_like_outline);
            } else {
                likeIcon.setImageResource(R.drawable.ic_like_outline);
            }
            contentData.setFav(false);
        }

        if (AppDatabase.getInstance().isBookmarked(
                contentData.getCid())) {

            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_filled_new);

            contentData.setBookMarked(true);
        } else {
            if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                    || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                bookmarkIcon
                        .setImageResource(R.drawable.ic_bookmark_outline_new);
            } else {
                bookmarkIcon
                        .setImageResource(R.drawable.ic_bookmark_outline_new);
            }
            contentData.setBookMarked(false);
        }
    }

    /**
     * Treats content as saved when it has a file download row, no saveToDownloads row, and the
     * session allows access. The icon shows completed, the saved flags are set, and progress is
     * written as 0 of 1 bytes.
     */
    public void updateDownloadIconLoadedFromCache() {

        if (AppDatabase.getInstance().existsInTable(contentData.getCid(),
                "video_downloading_table",
                "_videocid")
                && !AppDatabase.getInstance().existsInTable(contentData.getCid(),
                "saveToDownloads", "_cid")
                && AppSession.getInstance().isAccessAllowed()) {

            downloadedBytes = 0L;
            totalBytes = 1L;
            if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                    || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                downloadIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_download_completed_24dp));
            } else {
                downloadIcon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_download_completed_24dp));
            }
            downloadAction = "switchedFromDownloads";
            savedInDownloads = true;

            AppDatabase.getInstance().saveDownloadProgress(contentData.getCid(),
                    contentData, downloadedBytes, totalBytes);
        }
    }

    /**
     * Records a save: stamps the download date, writes progress under the session's current cid,
     * and when no download row exists creates one. File types with a URL get "-1"/"true"/URL;
     * types other than audio and v get "100"/"false"/"". The content is then saved.
     */
    public final void saveDownloadProgress(long downloaded, long size) {

        contentData.setContent_downloaddate(Utils.formatDate(
                new Date(), "yyyy-MM-dd HH:mm:ss"));

        AppDatabase.getInstance().saveDownloadProgress(
                AppSession.getInstance().getCurrentCid(),
                contentData, downloaded, size);

        if (!AppDatabase.getInstance().existsInTable(cid,
                "video_downloading_table",
                "_videocid")) {

            if (!contentData.getContentUrl().equals("")
                    && !contentData.getContentUrl()
                            .equalsIgnoreCase("NA")
                    && (contentData.getType().equalsIgnoreCase("audio")
                    || contentData.getType().equalsIgnoreCase("v")
                    || contentData.getType().equalsIgnoreCase("pdf"))) {

                // Example: an audio item with a URL gets a pending row that saveAndDownloadAudio
                // can then start. A v or audio item with no URL gets no row.
                AppDatabase.getInstance().updateDownloadState(
                        contentData.getCid(), "-1", "true",
                        contentData.getContentUrl());

            } else if (!contentData.getType().equalsIgnoreCase("audio")
                    && !contentData.getType().equalsIgnoreCase("v")) {

                AppDatabase.getInstance().updateDownloadState(
                        contentData.getCid(), "100", "false", "");
            }

            AppDatabase.getInstance().saveContent(contentData);

        }
    }

    /**
     * Opens a content screen with request code 200, then stores contentData under cid and
     * broadcasts refresh_view so lists update.
     */
    public final void launchActivityForResult(Class<?> classActivity) {

        Intent intent = new Intent(this, classActivity);

        intent.putExtra("position", position);
        intent.putExtra("uid", uid);
        intent.putExtra("isCascadeQuiz", cascadeQuiz);
        overridePendingTransition(R.anim.page_navbottomtotop, R.anim.fade_in);
        AppSession.getInstance().setCurrentData(contentData);
        startActivityForResult(intent, 200);

        AppDatabase.getInstance().saveContentData(cid, contentData);
        Utils.sendLocalBroadcast("refresh_view", this, null);

    }

    /**
     * Reports time spent before the base pause runs. pauseTimers pauses timers for every WebView
     * in the process, and onResume resumes them.
     */
    @Override
    public void onPause() {

        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
        if (descriptionWebView != null)
            descriptionWebView.pauseTimers();

    }

    /**
     * Tells the list to refresh the item's seen count, sends the close result, and opens the home
     * screen once if Utils' isNetworkAvailable field is set, lowering it. Errors before that are
     * reported with 9087, and the screen finishes in every case.
     */
    public final void closeActivity() {

        try {

            Bundle dataBundle = new Bundle();
            dataBundle.putInt("itemPosition", position);
            dataBundle.putBoolean("addMeToList", true);
            Utils.sendLocalBroadcast("Refresh_Update_Also_Seen_Count",
                    CMSDetailAudioActivity.this, dataBundle);

            sendCloseResult();

        } catch (Exception e) {
            Utils.reportError(9087, "Error in closeActivity CMSDetailAudioActivity_New :" + e.toString(),
                    AppSession.getInstance().getDeviceId(this), this, e);
        }

        if (Utils.isNetworkAvailable) {
            startActivity(new Intent(this, HomePackageActivity.class));
            Utils.isNetworkAvailable = false;
        }
        finish();
    }

    /**
     * Chooses the screen by content type. For q, the quiz opens only with attempts above 0 or the
     * -1 and -2 values; 0 attempts opens nothing. Exceptions are swallowed.
     */
    public final void openContentScreen() {

        try {
            if (contentData.getType().equalsIgnoreCase("s")) {
                launchActivityForResult(QuizPagesActivity.class);

            } else if (contentData.getType().equalsIgnoreCase("p")) {
                launchActivityForResult(SlideDeckPagesActivity.class);

            } else if (contentData.getType().equalsIgnoreCase("form")) {
                launchActivityForResult(FormBuilderPagesActivity.class);

            } else if (contentData.getType().equalsIgnoreCase("pdf")) {
                launchActivityForResult(PdfViewerScreen.class);
            } else if (contentData.getType().equalsIgnoreCase("q")) {

                if (quizAttempts > 0 || quizAttempts == -1
                        || quizAttempts == -2) {
                    launchActivityForResult(QuizPagesActivity.class);
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Stops the player and its foreground notification when a service reference exists. The icon
     * and bar resets are posted through the views' own handlers.
     */
    public final void stopAudioPlayback() {

        if (mediaService != null) {
            mediaService.stopPlayback();
            stopForegroundService();
        }

        playAudioIcon.getHandler().post(new Runnable() {

            @Override
            public void run() {
                playAudioIcon.setImageResource(R.drawable.ic_play_arrow_gray_24);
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
     * Sizes and loads the thumbnail, colors the type strips, and sets the save icon for web types.
     * A path of "", "NA", "null" or "0" hides the picture area.
     */
    public final void setThumbnail(String path, String type) {

        try {

            ProgressBar thumbnailProgress = (ProgressBar) findViewById(R.id.thumbnailprogress);
            thumbnailProgress.setVisibility(View.GONE);
            Display display = this.getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            // Height follows width: 9/16 on phones and tablets in portrait, 4/16 on tablets in
            // landscape. Example: width 1080 gives 607 after integer division; width 2560 in
            // landscape gives 640.
            if (getResources().getBoolean(R.bool.isTablet)) {

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    height = width * 4 / 16;
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    height = width * 9 / 16;
                }
            } else {
                height = width * 9 / 16;
            }

            // Strip colors come from the passed type, except that form is read from contentData.
            if (type.equals("s") || contentData.getType().equalsIgnoreCase("form")) {
                middleStrip
                        .setBackgroundColor(getResources()
                                .getColor(
                                        R.color.survey_verticle_strip));
                bottomStrip
                        .setBackgroundColor(getResources()
                                .getColor(
                                        R.color.survey_verticle_strip));
                topStrip.setBackgroundColor(getResources().getColor(
                        R.color.survey_verticle_strip));
            } else if (type.equals("q")) {
                middleStrip.setBackgroundColor(getResources().getColor(
                        R.color.quiz_verticle_strip));
                bottomStrip.setBackgroundColor(getResources().getColor(
                        R.color.quiz_verticle_strip));
                topStrip.setBackgroundColor(getResources().getColor(
                        R.color.quiz_verticle_strip));
            } else if (type.equals("p")) {
                middleStrip.setBackgroundColor(getResources().getColor(
                        R.color.slide_deck_verticle_strip));
                bottomStrip.setBackgroundColor(getResources()
                        .getColor(R.color.slide_deck_verticle_strip));
                topStrip.setBackgroundColor(getResources()
                        .getColor(R.color.slide_deck_verticle_strip));
            } else if (type.equals("pdf")) {
                middleStrip.setBackgroundColor(getResources()
                        .getColor(R.color.pdf_verticle_strip));
                bottomStrip.setBackgroundColor(getResources()
                        .getColor(R.color.pdf_verticle_strip));
                topStrip.setBackgroundColor(getResources().getColor(
                        R.color.pdf_verticle_strip));
            }

            // Web-style types that are not saved show the gray save icon under a light header with
            // dark mode off, and the light icon otherwise.
            if (contentData.getType().equalsIgnoreCase("wu")
                    || contentData.getType().equalsIgnoreCase("article")
                    || contentData.getType().equalsIgnoreCase("embed")) {
                Utils.logMessage("d", "inside set image", "type="
                        + contentData.getType());
                if (!savedInDownloads) {

                    if (!appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                            && !Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                        downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
                    } else {
                        downloadIcon.setImageResource(R.drawable.ic_save_cms);
                    }
                }

            }

            if (path.equals("") || path.equalsIgnoreCase("NA")
                    || path.equalsIgnoreCase("null")
                    || path.equals("0")) {

                videoLayout.setVisibility(View.GONE);
            } else {
                videoLayout.setVisibility(View.VISIBLE);

                videoImageLayout.getLayoutParams().height = height;
                videoImageLayout.getLayoutParams().width = width;

                // The image loads with a placeholder and is center-cropped into the sized layout.
                DrawableTypeRequest<String> request = Glide.with(
                        CMSDetailAudioActivity.this).load(path);

                request.placeholder(R.drawable.list_video_image_notloaded);

                request.into(thumbnailImage);

                thumbnailImage.setAdjustViewBounds(true);
                thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            }

        } catch (Exception e) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The switch is on the result code, not the request code.
        switch (resultCode) {

            case 11:

                // Only the comments screen, request code 20, returns counts; they are applied on
                // the UI thread when social features are on.
                if (requestCode == 20 && data != null) {

                    final int responseCommentsCount = data.getExtras()
                            .getInt("commentsCount");
                    final int responseLikesCount = data.getExtras().getInt(
                            "likesCount");

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (appVo.isAllowSocial()) {

                                contentData.setLikes(responseLikesCount);
                                contentData.setComments(responseCommentsCount);

                                if (responseCommentsCount == 1) {
                                    commentsCount.setText(responseCommentsCount
                                            + " ");
                                } else if (responseCommentsCount > 0) {
                                    commentsCount.setText(responseCommentsCount
                                            + " ");
                                }

                                likesCount.setText(responseLikesCount + " ");
                            }
                        }
                    });
                }

                break;

            // Result 16 reopens content, 200 and 201 close through closeActivity, 5 finishes
            // without closeActivity's broadcast, and 15 starts the download flow.
            case 16:
                openContentScreen();
                break;

            case 200:
                closeActivity();

                break;
            case 201:
                closeActivity();

                break;

            case 5:
                finish();
                break;
            case 15:

                // Start download or display prompt

                startDownloadOrPrompt();

                break;
        }

        // Request 102 is the direct-link web view opened from onCreate, which hid the detail
        // views, so any result closes this screen.
        if (requestCode == 102) {
            closeActivity();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the dialog field once the save dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface arg0) {
        dialog = null;
    }

    /**
     * Hides the thumbnail spinner; the path argument is not read.
     */
    public final void hideThumbnailProgress(String path) {

        ProgressBar thumbnailprogress = (ProgressBar) findViewById(R.id.thumbnailprogress);
        thumbnailprogress.setVisibility(View.GONE);

    }

    /**
     * Resizes after rotation. The progress bar takes display width / 2.1 (1080 gives 514), the
     * thumbnail is recomputed, and the content column takes 70% of the width in landscape or the
     * full width in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int progressBarWidth = (int) (CMSDetailAudioActivity.this.getWindowManager()
                .getDefaultDisplay().getWidth() / 2.1);

        downloadProgressBar.getLayoutParams().width = progressBarWidth;

        setThumbnail(contentData.getThumburl(), contentData.getType());

        super.onConfigurationChanged(newConfig);

        // for layout change from landscape to portrait
        // width will be set to match parent
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeWidth();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Called from the play button. It toggles a service already playing a known path, replaces a
     * service that holds another cid, or resolves the audio source and starts playback. Exceptions
     * are swallowed.
     */
    public final void playAudioFromUi() {
        try {
            // audioPath is set only after a startAudioPlayback from this screen, so this branch
            // covers a second tap on audio this screen started.
            if (audioPath != null && Utils.isServiceRunning(
                    CMSDetailAudioActivity.this,
                    MediaPlayerService.class.getName())) {

                togglePlayPause();
            }

            else if (Utils.isServiceRunning(
                    CMSDetailAudioActivity.this,
                    MediaPlayerService.class.getName())
                    && mediaService != null
                    && !mediaService.getCid().equalsIgnoreCase(cid)) {

                // The old service's playback is stopped, the binding dropped and the service
                // stopped before this cid's source is resolved.
                if (mediaService.isPlaying()) {
                    stopAudioPlayback();
                }
                unbindMediaService();

                stopMediaService();
                resolveAudioSource();

            } else {
                resolveAudioSource();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the service with an action plus path and cid extras; serviceConnection later compares
     * the service's cid with this.cid.
     */
    public final void startMediaService(String path, String action) {
        Intent intent = new Intent(this, MediaPlayerService.class);
        intent.setAction(action);
        intent.putExtra("path", path);
        intent.putExtra("cid", this.cid);
        startService(intent);
    }

    /**
     * true removes the notification along with the foreground state.
     */
    public final void stopForegroundService() {

        mediaService.stopForeground(true);

    }

    /**
     * Sets up the screen for the cid from a notification, preferences or intent. It loads or
     * fetches the content, handles direct links, notification comment types, audio reconnect and
     * pending form responses, and finishes when no cid is found or anything throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intentForNotification = getIntent();
        String fromNotification = "";
        super.onCreate(savedInstanceState);
        appVo = AppSession.getInstance().getMetaVO()
                .getApplicationVO();

        ActivityHelper.setupActivity(this);

        // Phones are locked to portrait; tablets may rotate.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The start time sent in the close request.
        startTime = System.currentTimeMillis();

        Utils.prepareActivity();

        // The receiver is registered before any loading, so broadcasts sent during the load are
        // caught.
        actionReceiver = new ActionReceiver();
        registerActionReceiver();

        try {
            this.contentParser = new ApiClient(
                    CMSDetailAudioActivity.this);

            // A notification launch carries the cid in activitytolaunch. It is saved to the
            // session and to cidInfoPref, then MPinActivityNew starts; restoreCidInfo just below
            // reads that saved cid back.
            if (intentForNotification != null
                    && intentForNotification.getExtras() != null
                    && intentForNotification.hasExtra("activitytolaunch")) {
                fromNotification = intentForNotification.getExtras().getString(
                        "activitytolaunch");

                AppSession.getInstance().setCurrentCid(fromNotification);

                SharedPreferences sharedPreferences = getSharedPreferences(
                        "cidInfoPref", Context.MODE_PRIVATE);
                Utils.saveCidInfo(CMSDetailAudioActivity.this,
                        sharedPreferences, fromNotification,
                        "", position, null);

                Intent mpinScreen = new Intent(CMSDetailAudioActivity.this, MPinActivityNew.class);

                Utils.startActivityAndMaybeFinish(this, mpinScreen, false);

            }

            // Stored preferences first, then the intent only if no cid was stored.
            restoreCidInfo();

            readIntentExtras(intentForNotification);

            DataVO datavo = AppSession.getInstance().getCurrentContent();

            // The type comes from the session's current content, since contentData is still empty
            // here.
            String contentType = datavo.getType();
            if (this.cid != null) {

                if (contentType.equalsIgnoreCase("ig")) {
                    // setTheme has to run before setContentView to take effect; ig uses a theme
                    // that shows nothing because applyContentData hands off to the gallery.
                    setTheme(R.style.NoDisplayTheme);
                }

                setContentView(R.layout.activity_cms_detail_audio);
                initViews();

                // A direct-link article or embed goes straight to the web view for request 102 and
                // hides the scroll view and both bars; onActivityResult closes this screen when
                // that view returns.
                if (datavo.isIs_direct_link()
                        && ((contentType.equalsIgnoreCase("article") || contentType
                                .equalsIgnoreCase("embed")))) {

                    String contentUrl = datavo.getContentUrl();

                    if (contentUrl.length() > 0
                            && !contentUrl.equalsIgnoreCase("")
                            && !contentUrl.equalsIgnoreCase("NA")) {

                        Intent intent = createWebviewIntent(this, contentUrl, datavo.getTitle());
                        startActivityForResult(intent, 102);
                        launchedState = 1;
                        scrollView.setVisibility(View.GONE);
                        topBar.setVisibility(View.GONE);
                        bottomBarButtonSection.setVisibility(View.GONE);

                    }
                    else
                    {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(
                                        R.string.source_not_found),
                                Toast.LENGTH_SHORT).show();
                    }

                }

                progressLayout.setVisibility(View.GONE);
                topbarProgressPercent.setVisibility(View.GONE);

                // The channel id for this device, used by the content task and by like and
                // bookmark requests.
                channelId = AppDatabase
                        .getInstance()
                        .getChannelId(
                                AppSession.getInstance().getDeviceId(getApplicationContext()),
                                getApplicationContext());

                Utils.logMessage("d", "channelId =", "==" + channelId);
                Utils.logMessage("d", "saved cid =", "==" + cid);

                loadedData = new DataVO();

                // Check if its from download manager
                downloadsDbItem = AppDatabase.getInstance()
                        .getDownloadedContent(cid);
                LongJsonVO cachedItem;

                // These checks only set flags and the download icon; the data itself comes from
                // loadDataFromDb or the details task.
                if (downloadsDbItem != null
                        && downloadsDbItem.getCidFromDB().equalsIgnoreCase(cid)) {

                    Utils.logMessage("d", "old item", "showing from downloads table");
                    loadedFromCache = true;
                    savedInDownloads = true;

                    if (AppDatabase.getInstance().existsInTable(cid, "video_downloading_table",
                            "_videocid")) {

                        int percentage = AppDatabase.getInstance()
                                .getDownloadProgress(cid);

                        // A download at 100 percent or more shows the completed icon.
                        if (percentage >= 100) {

                            if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                                    || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                                downloadIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_download_completed_24dp));
                            } else {
                                downloadIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_download_completed_24dp));
                            }

                        }

                    }
                }

                else if ((cachedItem = AppDatabase.getInstance().getCachedContent(cid)) != null
                        && cachedItem.getCidFromDB().equalsIgnoreCase(cid)) {
                    Utils.logMessage("d", "old item", "showing from cached data");
                    loadedFromCache = true;
                }

                // pdf content found locally opens the viewer at once; every other case, and pdf
                // with no local data, is fetched through LongContentTask.
                if (contentType.equals("pdf")) {

                    if (loadDataFromDb()) {
                        openContentScreen();
                    } else {
                        loadContentDetails(contentType);
                    }
                } else {
                    loadContentDetails(contentType);
                }

                // A comment or like notification opens the comments screen right after loading
                // starts.
                if (notificationType.equalsIgnoreCase("COMMENT_KF")) {
                    openCommentsDialog(true, "COMMENT_KF");
                } else if (notificationType
                        .equalsIgnoreCase("LIKE_KF")) {
                    openCommentsDialog(true, "LIKE_KF");
                }

            } else {
                // With no cid, the list is asked to load the cid for this position, an error toast
                // appears and the screen finishes.
                if (position != -1) {
                    // cid not found for this position
                    Bundle dataBundle = new Bundle();
                    dataBundle.putInt("itemPosition", position);
                    Utils.sendLocalBroadcast("load_specific_cid", this,
                            dataBundle);
                }

                Toast.makeText(this, getResources().getString(R.string.went_wrong_try_again), Toast.LENGTH_LONG).show();

                finish();
            }

            // Audio reopened while the session is playing re-binds to a running service, or starts
            // playback again when the service is gone.
            if (contentType.equalsIgnoreCase("audio")
                    && AppSession.getInstance().isAudioPlaying()) {
                if (Utils.isServiceRunning(CMSDetailAudioActivity.this, MediaPlayerService.class.getName())) {
                    bindMediaService();
                } else {
                    playAudioFromUi();
                }
            }

            // For s and form, pending submissions stored for this cid trigger a dialog.
            if (contentType.equalsIgnoreCase("s") ||
                    contentType.equalsIgnoreCase("form")) {
                pendingResponses = AppDatabase.getInstance().getPendingRequests(AppSession.getInstance().getCurrentCid(), "ContentAccessed.aspx");

                if (pendingResponses.size() > 0) {
                    // a dialog offers to submit the pending responses now or skip
                    JSONObject pendingResponseJson;
                    try {
                        // Only the first pending entry's form_response_bunch is counted; an array
                        // of 4 makes the message read "4" responses, and a missing array leaves
                        // pendingCount at 1.
                        pendingResponseJson = new JSONObject(pendingResponses.get(0));
                        if (pendingResponseJson.has("data")) {
                            JSONObject data = pendingResponseJson.optJSONObject("data");
                            if (data.has("form_response_bunch")) {

                                JSONArray responseArray = data.optJSONArray("form_response_bunch");
                                pendingCount = responseArray.length();

                            }
                        }

                    } catch (Exception e) {
                        Utils.logException(e, "onCreate", "CMSDetailAudioActivity");
                    }

                    showPendingSubmissionDialog(
                            getResources().getString(
                                    R.string.msgbox_title_pendingsubmissions),
                            getResources().getString(R.string.youhave)
                                    + pendingCount + " "
                                    + getResources().getString(
                                    R.string.msgbox_description_pendingsubmissions));
                }

            }

            // Clears the recommend-screen flag in case it was left raised.
            UserListActivity.isLoadingActive = false;

        } catch (Exception e) {
            Utils.logException(e, "", "");
            Toast.makeText(this, getResources().getString(R.string.went_wrong_try_again), Toast.LENGTH_LONG).show();

            Utils.reportError(9087, "Error in CMSDetailAudioActivity_New :" + e.toString(), AppSession.getInstance()
                    .getDeviceId(CMSDetailAudioActivity.this),
                    CMSDetailAudioActivity.this
                    , e);

            finish();
        }
    }

    /**
     * Shows the pending-submissions dialog sized to the display. Submit posts every stored
     * response with pendingCount and shows the blocking overlay; skip and close only dismiss.
     * Errors are ignored.
     */
    public final void showPendingSubmissionDialog(String title, String message) {
        try {
            pendingDialog = new CustomDialog(CMSDetailAudioActivity.this, android.R.style.Theme_Dialog);

            int deviceWidth = CMSDetailAudioActivity.this.getWindowManager()
                    .getDefaultDisplay().getWidth();
            int deviceHeight = CMSDetailAudioActivity.this.getWindowManager()
                    .getDefaultDisplay().getHeight();

            pendingDialog.showDialog(getResources().getString(R.string.submit), getResources().getString(R.string.skip_text),
                    message,
                    title, false, deviceWidth, deviceHeight);

            pendingDialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        for (int i = 0; i < pendingResponses.size(); i++) {

                            // The overlay stays until a Pending_Submission broadcast hides it; its
                            // touch listener keeps taps from reaching the screen meanwhile.
                            submittingOverlay.setVisibility(View.VISIBLE);

                            Utils.postToServer(
                                    CMSDetailAudioActivity.this,
                                    "submitPendingResponses",
                                    pendingResponses.get(i),
                                    "ContentAccessed.aspx",
                                    276,
                                    "" + pendingCount);
                        }

                        pendingDialog.dismiss();
                    } catch (Exception e) {
                        Utils.logException(e, "onClick", "CMSDetailAudioActivity");
                    }

                }
            });

            pendingDialog.getSecondaryButton().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            pendingDialog.dismiss();
                        }
                    });

            pendingDialog.getCloseLayout().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            pendingDialog.dismiss();

                        }
                    });

        } catch (Exception e) {
        }
    }

    /**
     * Finds every view, applies fonts, colors, sizes, click routing and scroll handlers, and sets
     * visibility from the app config. It must run after setContentView and before any method that
     * touches these fields.
     */
    public final void initViews() {

        // Fonts are loaded from the app's assets.
        final Typeface tfSemiBold = Typeface.createFromAsset(
                getAssets(), "Montserrat_SemiBold.ttf");

        final Typeface tfLight = Typeface.createFromAsset(
                getAssets(), "Montserrat_Light.ttf");

        final Typeface tfRegular = Typeface.createFromAsset(
                getAssets(), "Montserrat_Regular.ttf");

        Typeface.createFromAsset(
                getAssets(), "Montserrat_Medium.ttf");

        categoryName = (TextView) findViewById(R.id.categoryname);

        categoryNameLabel = (TextView) findViewById(R.id.category_name);

        titleEditText = (EditText) findViewById(R.id.title);

        duration = (TextView) findViewById(R.id.duration);

        description = (TextView) findViewById(R.id.description);

        descriptionWebView = (WebView) findViewById(R.id.descriptionWebview);

        playIcon = (ImageView) findViewById(R.id.play);

        categoryInfo = (TextView) findViewById(R.id.category_info);

        hoursAgo = (TextView) findViewById(R.id.hoursAgo);

        likesCount = (TextView) findViewById(R.id.txtLikes);

        commentsCount = (TextView) findViewById(R.id.txtComments);

        thumbnailImage = (ImageThumbLayout) findViewById(R.id.videoimage);

        downloadProgressBar = (ProgressBar) findViewById(R.id.progressBar1);

        downloadPercent = (TextView) findViewById(R.id.txtProgressPercentage);

        topbarProgressPercent = (TextView) findViewById(R.id.txtTopbarProgressPercentage);

        progressLayout = (RelativeLayout) findViewById(R.id.progressLayout);

        backSection = (RelativeLayout) findViewById(R.id.backSection);

        RelativeLayout categoryNameSection = (RelativeLayout) findViewById(R.id.categoryNameSection);

        openInWebSection = (RelativeLayout) findViewById(R.id.open_in_web_section);

        commentSection = (RelativeLayout) findViewById(R.id.commentSection);

        topbarCommentSection = (RelativeLayout) findViewById(R.id.topbarCommentSection);

        overlayTrainingLayout = (RelativeLayout) findViewById(R.id.overlayTrainingScreen);
        btnGotItLayout = (RelativeLayout) findViewById(R.id.btnGotIt);

        srcUrlSection = (RelativeLayout) findViewById(R.id.srcUrlSection);

        downloadIcon = (ImageView) findViewById(R.id.inside_download);

        topBar = (RelativeLayout) findViewById(R.id.topBar);
        topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);

        audioSeekBar = (SeekBar) findViewById(R.id.audioSeekbar);

        sourceUrl = (TextView) findViewById(R.id.srcUrl);

        youMightLikeTitle = (TextView) findViewById(R.id.txtYouMightLikeTitle);
        youMightLikeText = (TextView) findViewById(R.id.txtYouMightLikeText);

        audioDuration = (TextView) findViewById(R.id.audioDuration);
        progressText = (TextView) findViewById(R.id.progressText);
        bufferingText = (TextView) findViewById(R.id.buffering);

        recommendText = (TextView) findViewById(R.id.recommend);

        type = (TextView) findViewById(R.id.txtType);

        minsText = (TextView) findViewById(R.id.txtMins);

        statusInfo = (TextView) findViewById(R.id.statusInfo);
        bottomBarButtonSection = (RelativeLayout) findViewById(R.id.bottomBarButtonSection);

        bottomRecommendSection = (RelativeLayout) findViewById(R.id.bottomRecommendSection);

        youMightBeInterestedSection = (RelativeLayout) findViewById(R.id.youMightBeInterestedSection);

        hoursAgoSection = (RelativeLayout) findViewById(R.id.hoursAgoSection);

        submittingOverlay = (RelativeLayout) findViewById(R.id.submittingFormOverlayout);

        tapAwareLayout = (TapAwareRelativeLayout) findViewById(R.id.tabAwareRelativeLayout);

        youMightBackground = (RelativeLayout) findViewById(R.id.youMightBackground);

        scrollViewItem = (RelativeLayout) findViewById(R.id.scrollViewItem);

        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);

        scrollView = (ParallaxScrollView) findViewById(R.id.scv);

        perishInfo = (TextView) findViewById(R.id.perishInfo);

        playButtonSection = (RelativeLayout) findViewById(R.id.playButtonSection);
        playAudioButtonSection = (RelativeLayout) findViewById(R.id.playAudioButtonSection);
        stopAudioButtonSection = (RelativeLayout) findViewById(R.id.stopAudioButtonSection);
        videoLayout = (RelativeLayout) findViewById(R.id.videolayout);
        videoImageLayout = (RelativeLayout) findViewById(R.id.videoimageLayout);
        insideDownloadSection = (RelativeLayout) findViewById(R.id.inside_downloadSection);
        shareDownloadSection = (RelativeLayout) findViewById(R.id.share_downloadSection);
        viewOnWebSection = (RelativeLayout) findViewById(R.id.viewOnWebSection);
        worthItSection = (RelativeLayout) findViewById(R.id.worth_itSection);
        bookmarkSection = (RelativeLayout) findViewById(R.id.btn_Inside_BookmarkSection);
        audioLayout = (RelativeLayout) findViewById(R.id.audiolayout);
        surveySection = (RelativeLayout) findViewById(R.id.surveySection);
        startVideoSection = (RelativeLayout) findViewById(R.id.startVideoSection);
        startSurveySection = (RelativeLayout) findViewById(R.id.startSurveySection);
        startButtonText = (TextView) findViewById(R.id.question);
        topbarSlideCount = (TextView) findViewById(R.id.topbarSlideCount);
        viewOnWebText = (TextView) findViewById(R.id.txt_view_on_web);
        attemptCount = (TextView) findViewById(R.id.attempt_no);
        topStrip = (ImageView) findViewById(R.id.topVertical);
        middleStrip = (ImageView) findViewById(R.id.middleVertical);
        bottomStrip = (ImageView) findViewById(R.id.bottomVertical);
        ImageView backButton = (ImageView) findViewById(R.id.back);
        topBarCommentBackground = (ImageView) findViewById(R.id.topBarCommentBackground);
        pagerContainer = (PagerContainer) findViewById(R.id.viewpagerContainer);
        viewPager = pagerContainer.getViewPager();
        openInWebIcon = (ImageView) findViewById(R.id.open_in_web_iv);
        bookmarkIcon = (ImageView) findViewById(R.id.imgBookmark);
        likeIcon = (ImageView) findViewById(R.id.imgLike);
        descriptionEndPoint = (ImageView) findViewById(R.id.descriptionEndPoint);
        closeYouMightIcon = (ImageView) findViewById(R.id.imgYouMightClose);
        thumbnailProgressGif = (GifImageView) findViewById(R.id.vsn_thumbnailprogress);
        progressDotsLayout = (RelativeLayout) findViewById(R.id.vsn_progressDots_lay);
        contentProgressBar = (ProgressBar) findViewById(R.id.progressBarContent);
        logoImage = (ImageThumbLayout) findViewById(R.id.logo);
        playAudioIcon = (ImageView) findViewById(R.id.newPlayAudio);

        downloadDescription = (TextView) findViewById(R.id.txtMyDownloadDescription);

        gotItText = (TextView) findViewById(R.id.txtGotIt);

        paddingView = findViewById(R.id.paddingView);

        likeCountSection = (RelativeLayout) findViewById(R.id.rl_likes);
        commentCountSection = (RelativeLayout) findViewById(R.id.rl_comments);

        downloadDescription.setTypeface(tfLight);
        topbarProgressPercent.setTypeface(tfSemiBold);
        gotItText.setTypeface(tfRegular);

        int deviceHeight = this.getWindowManager().getDefaultDisplay().getHeight();

        // The training overlay shows when the session asks for it; its touch listener returning
        // true blocks the screen beneath until "got it" is tapped.
        if (AppSession.getInstance().shouldShowTraining()) {
            overlayTrainingLayout.setVisibility(View.VISIBLE);

        }

        overlayTrainingLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        btnGotItLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    overlayTrainingLayout.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(CMSDetailAudioActivity.this, R.anim.fade_in_stop);
                    overlayTrainingLayout.setAnimation(animation);
                    // Dismissing the overlay lowers the session flag, so the training is not shown
                    // again.
                    AppSession.getInstance().setTrainingShown(false);
                } catch (Exception e) {
                }
            }
        });

        // A configured header color is used in light mode as "#" plus the stored hex; dark mode
        // always uses a fixed dark color.
        if (appVo.getHeaderColor() != null && !appVo.getHeaderColor().equals("") && !appVo.getHeaderColor().equalsIgnoreCase("null")) {
            if (Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
            } else {
                topBar.setBackgroundColor(Color.parseColor("#" + appVo.getHeaderColor()));
            }
        }

        // A light header gets gray progress text; a DARK header style or dark mode gets the light
        // icon set and white text.
        if (!appVo.getHeaderStyle().equalsIgnoreCase("DARK") && !Utils.isDarkMode(CMSDetailAudioActivity.this)) {

            topbarProgressPercent.setTextColor(getResources().getColor(R.color.dgray));
        } else {

            topBarCommentBackground.setImageResource(R.drawable.ic_comments_new);
            likeIcon.setImageResource(R.drawable.ic_like_outline);
            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_new);

            downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
            openInWebIcon.setImageResource(R.drawable.ic_open_in_browser_24);

            topbarProgressPercent.setTextColor(getResources().getColor(R.color.white));
        }

        // Height from the layout parameters, reused to size the bottom rows and the top padding.
        headerHeight = topBarSection.getLayoutParams().height;

        backSection.setBackgroundResource(R.drawable.button_pressed);

        insideDownloadSection
                .setBackgroundResource(R.drawable.button_pressed);

        shareDownloadSection
                .setBackgroundResource(R.drawable.button_pressed);
        viewOnWebSection
                .setBackgroundResource(R.drawable.view_on_web_pressed);
        openInWebSection
                .setBackgroundResource(R.drawable.button_pressed);
        topbarCommentSection
                .setBackgroundResource(R.drawable.button_pressed);

        if (appVo.isAllowSocial()) {
            hoursAgoSection
                    .setBackgroundResource(R.drawable.button_pressed);

            hoursAgoSection.setOnClickListener(this);
        }

        worthItSection
                .setBackgroundResource(R.drawable.button_pressed);

        bookmarkSection
                .setBackgroundResource(R.drawable.button_pressed);

        bottomRecommendSection.getLayoutParams().height = headerHeight;
        youMightBeInterestedSection.getLayoutParams().height = headerHeight;
        youMightBackground.getLayoutParams().width = headerHeight;

        // The padding view and the scroll content's top padding match the header height; the
        // bottom padding is 150 dp.
        int headerPadding = paddingView.getLayoutParams().height = headerHeight;

        scrollViewItem.setPadding(0, headerPadding, 0, Utils.dpToPx(CMSDetailAudioActivity.this, 150));

        // The start section takes 15% of the display height; for example, 1920 gives 288.
        surveySection.getLayoutParams().height = (int) (deviceHeight * 0.15);

        // Unit 0 is pixels, so the session's text size is applied as raw pixels.
        categoryName.setTextSize(0, AppSession.getInstance().getTextSize());
        duration.setTextSize(0, AppSession.getInstance().getTextSize());

        categoryName.setTypeface(tfRegular);
        titleEditText.setTypeface(tfSemiBold);
        categoryNameLabel.setTypeface(tfSemiBold);

        duration.setTypeface(tfRegular);

        description.setTypeface(tfRegular);

        likesCount.setTypeface(tfRegular);
        commentsCount.setTypeface(tfRegular);

        categoryInfo.setTypeface(tfRegular);
        hoursAgo.setTypeface(tfRegular);
        recommendText.setTypeface(tfRegular);
        startButtonText.setTypeface(tfRegular);
        attemptCount.setTypeface(tfLight);
        attemptCount.setVisibility(View.GONE);

        topbarSlideCount.setTypeface(tfLight);

        viewOnWebText.setTypeface(tfLight);

        sourceUrl.setTypeface(tfLight);
        youMightLikeText.setTypeface(tfSemiBold);
        youMightLikeTitle.setTypeface(tfSemiBold);

        type.setTypeface(tfSemiBold);

        minsText.setTypeface(tfRegular);

        statusInfo.setTypeface(tfLight);

        audioDuration.setTypeface(tfRegular);

        bufferingText.setTypeface(tfLight);

        // These views all send taps to onClick, which switches on their ids.
        startVideoSection.setOnClickListener(this);

        playButtonSection.setOnClickListener(this);

        playAudioButtonSection.setOnClickListener(this);
        stopAudioButtonSection.setOnClickListener(this);

        backSection.setOnClickListener(this);
        startSurveySection.setOnClickListener(this);
        insideDownloadSection.setOnClickListener(this);
        shareDownloadSection.setOnClickListener(this);
        viewOnWebSection.setOnClickListener(this);
        bookmarkSection.setOnClickListener(this);
        worthItSection.setOnClickListener(this);

        openInWebSection.setOnClickListener(this);
        topbarCommentSection.setOnClickListener(this);

        bottomRecommendSection.setOnClickListener(this);
        likeCountSection.setOnClickListener(this);
        commentCountSection.setOnClickListener(this);
        bottomRecommendSection.setOnClickListener(this);
        closeYouMightIcon.setOnClickListener(this);
        youMightBeInterestedSection.setOnClickListener(this);

        // Same width rule as onConfigurationChanged, applied for the starting orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeWidth();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        ScrollDirectionListener listener = new ScrollDirectionListener(this);
        scrollView.setOnTouchListener(listener);

        // The download button follows the app's allow-download setting, and comments, likes and
        // recommend follow allow-social.
        if (appVo.isAllowDownload()) {

            insideDownloadSection.setVisibility(View.VISIBLE);

        } else {
            insideDownloadSection.setVisibility(View.GONE);
        }

        if (!appVo.isAllowSocial()) {
            commentSection.setVisibility(View.GONE);
            worthItSection.setVisibility(View.GONE);
            bottomRecommendSection.setVisibility(View.GONE);
        } else {
            commentSection.setVisibility(View.VISIBLE);
            worthItSection.setVisibility(View.VISIBLE);
            bottomRecommendSection.setVisibility(View.VISIBLE);
        }

        // Tapping the title, the description or the tap-aware layout toggles the top bar.
        titleEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleTopBar();
            }
        });
        description.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleTopBar();
            }
        });
        tapAwareLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleTopBar();
            }
        });

        ScrollCallback scrollCallback = new ScrollCallback() {

            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                // The title check also needs y < oldY, so the bar comes back on reaching the title
                // only while the content is scrolling back toward the top.
                Rect visibleRect = new Rect();
                // show the top bar again when the end of the description or the title comes into view
                if (topBar.getVisibility() != View.VISIBLE) {
                    if (descriptionEndPoint
                            .getLocalVisibleRect(visibleRect)) {
                        toggleTopBar();
                    }
                    if (titleEditText
                            .getLocalVisibleRect(visibleRect) && y < oldY) {
                        toggleTopBar();
                    }
                }
            }
        };
        scrollView.setScrollCallback(scrollCallback);

        // The top bar logo loads from the app config URL with a bundled placeholder.
        DrawableTypeRequest<String> request = Glide
                .with(CMSDetailAudioActivity.this)
                .load(AppSession.getInstance().getMetaVO()
                        .getApplicationVO().getTopBarIcon());

        request.placeholder(R.drawable.topbar_logo);

        request.into(logoImage);

        // Tapping the picture opens the zoom screen only when the cached "<cid>big.png" image
        // decodes and the file exists; errors are reported with 9087.
        videoImageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String path = getApplicationContext().getFilesDir()
                            + "/dhq/Images/ListImages/"
                            + contentData.getCid() + "big.png";

                    if (Utils.decodeBitmapFile(new File(path)) != null) {
                        thumbnailImage.setImagePath(path);

                        if (new File(thumbnailImage
                                .getImagePath()).exists()) {
                            Intent intent = new Intent(
                                    CMSDetailAudioActivity.this,
                                    ImageZoomActivity.class);

                            intent.putExtra(
                                    "path",
                                    thumbnailImage
                                            .getImagePath());

                            startActivity(intent);
                        }

                    }

                } catch (Exception e) {
                    Utils.reportError(9087, "Error in videoimageLayout Click (ImageZoomActivity) CMSDetailAudioActivity_New :" + e.toString(),
                            AppSession.getInstance()
                                    .getDeviceId(CMSDetailAudioActivity.this),
                            CMSDetailAudioActivity.this
                            , e);
                }

            }

        });

        // Web types always show the open-in-web button.
        if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("article") ||
                AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("embed")) {
            openInWebSection.setVisibility(View.VISIBLE);
        }

        // While the submit overlay shows, it takes every touch.
        submittingOverlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

    }

    /**
     * Reacts to a like broadcast after the database has changed. It adjusts the session's like
     * count by one in the direction the database now reports and updates the icon. Example: 10
     * becomes 11 when the database says liked.
     */
    public final void toggleLike() {

        try {
            if (AppDatabase.getInstance().isLiked(contentData.getCid())) {

                long currentCount = AppSession.getInstance().getCurrentContent().getLikes();
                currentCount = currentCount + 1L;
                AppSession.getInstance().getCurrentContent()
                        .setLikes(currentCount);
                contentData.setFav(true);

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        likeIcon.setImageResource(R.drawable.ic_like_filled);
                    }
                });
            } else if (!AppDatabase.getInstance().isLiked(
                    contentData.getCid())) {
                long currentCount = AppSession.getInstance().getCurrentContent().getLikes();
                currentCount = currentCount - 1L;
                AppSession.getInstance().getCurrentContent()
                        .setLikes(currentCount);

                contentData.setFav(false);

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                                || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                            likeIcon.setImageResource(R.drawable.ic_like_outline);
                        } else {
                            likeIcon.setImageResource(R.drawable.ic_like_outline);
                        }
                    }
                });

            }
        } catch (Exception e) {
        }
    }

    /**
     * Lists every action ActionReceiver can receive; registration goes through Utils, and
     * onDestroy unregisters the same receiver.
     */
    public final void registerActionReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(1);
        intentFilter.addAction("Start_Download");
        intentFilter.addAction("Stop_Download");
        intentFilter.addAction("action_update_likes_views_on_list");
        intentFilter.addAction("action_progress_update");
        intentFilter.addAction("action.PLAY");
        intentFilter.addAction("action.STOP");
        intentFilter.addAction("action_delete_content");
        intentFilter.addAction("action_no_delete_content");
        intentFilter.addAction("Update_DownloadMAnager");
        intentFilter.addAction("Refresh_Update_Also_Seen_Count");

        intentFilter.addAction("finish_all_activities_close_app");

        intentFilter.addAction("action_bookmark_successful");
        intentFilter.addAction("action_bookmark_unsuccessful");

        intentFilter.addAction("action_save_successfull");
        intentFilter.addAction("action_save_unsuccessfull");
        intentFilter.addAction("action_Delete_successfull");
        intentFilter.addAction("action_Delete_unsuccessfull");
        intentFilter.addAction("action_Pending_Submission_Successfull");
        intentFilter.addAction("action_Pending_Submission_UnSuccessfull");

        Utils.registerLocalReceiver(this, intentFilter, actionReceiver);
    }

    /**
     * Only the value 1 changes the layout. ig shows the pager and hides the thumbnail, web button
     * and suggestion row; other types hide the pager; both hide the play section.
     */
    public final void updateLayoutForType(int slidePagerNo) {
        if (slidePagerNo == 1) {
            if (contentData.getType().equalsIgnoreCase("ig")) {
                pagerContainer.setVisibility(View.VISIBLE);
                videoLayout.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.VISIBLE);
                thumbnailImage.setVisibility(View.GONE);
                viewOnWebSection.setVisibility(View.GONE);
                youMightBeInterestedSection.setVisibility(View.GONE);
            } else {
                viewPager.setVisibility(View.GONE);
            }
            playButtonSection.setVisibility(View.GONE);
        }
    }

    /**
     * Turns local broadcasts into screen updates. Each action matches at most one branch of the
     * main chain; the bookmark revert is checked separately afterwards. Any exception is
     * swallowed.
     */
    public class ActionReceiver extends BroadcastReceiver {

        public ActionReceiver() {
        }

        @Override
        public void onReceive(Context context, final Intent intent) {

            try {
                if (intent.getAction().equals("Start_Download")) {
                    refreshDownloadUi();
                } else if (intent.getAction().equals("action_progress_update")) {

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // The percent is read from the nested "bundle" extra under the
                            // action_progress_update key and applied on the UI thread.
                            setDownloadProgressUi(intent.getExtras().getBundle("bundle").getInt(
                                    "action_progress_update"));

                        }
                    });
                } else if (intent.getAction().equals("Stop_Download")) {
                    updateDownloadProgressFromDb();
                } else if (intent
                        .getAction()
                        .equals("action_update_likes_views_on_list")) {

                    toggleLike();

                } else if (intent.getAction().equals("action.PLAY")) {
                    togglePlayPause();
                } else if (intent.getAction().equals("action.STOP")) {
                    stopAudioPlayback();
                } else if (intent.getAction().equals("action_delete_content")) {
                    // The delete request is sent only while VideoPlayerScreen's flag is set. The
                    // flag is cleared after sending, so a repeated broadcast sends nothing until
                    // it is set again.
                    if (VideoPlayerScreen.deleteContentAllowed) {

                        setEncryptionStatus(0);
                        String jsonData = Utils.buildDownloadContentDeleteJson(CMSDetailAudioActivity.this, cid);
                        Utils.sendServiceRequest(CMSDetailAudioActivity.this,
                                "downloadContentDelete", jsonData,
                                "ContentDownload.aspx", 276);

                        VideoPlayerScreen.deleteContentAllowed = false;

                    }
                } else if (intent.getAction().equals("action_no_delete_content")) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                                    || Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                                downloadIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_download_completed_24dp));
                            } else {
                                downloadIcon.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_download_completed_24dp));
                            }
                        }
                    });

                } else if (intent.getAction().equals("action_Delete_successfull")) {
                    // The deleted cid comes from the nested bundle; onContentDeleted removes local
                    // data and playback for it.
                    String deletedCid = intent.getExtras().getBundle("bundle").getString("cidToDelete");
                    onContentDeleted(deletedCid);
                } else if (intent.getAction().equals("action_Delete_unsuccessfull")) {
                    showToast(getResources().getString(R.string.Message_Content_not_deleted));
                } else if (intent.getAction().equals("action_save_successfull")) {

                    // A successful save writes 0 of 1 bytes, marks the content saved and adds one
                    // to the download count. Audio and pdf with a usable URL, not "" or " ", then
                    // start the file download.
                    downloadedBytes = 0L;
                    totalBytes = 1L;
                    Bundle nData = intent.getExtras().getBundle("bundle");
                    final String URL = nData.getString("urlToDownload");
                    nData.getString("cidToDelete");

                    saveDownloadProgress(downloadedBytes, totalBytes);
                    onDownloadSaved();

                    AppDatabase.getInstance()
                            .updateDownloadCount(AppSession.getInstance().getCurrentCid(), 1L);
                    if ((contentData.getType().equalsIgnoreCase("audio") || contentData.getType().equalsIgnoreCase("pdf"))
                            && URL != null && !URL.equals("") && !URL.equals(" ")) {
                        saveAndDownloadAudio(URL);
                    }
                    saveInProgress = false;
                } else if (intent.getAction().equals("action_save_unsuccessfull")) {
                    showToast(getResources().getString(R.string.Message_content_not_saved));
                } else if (intent.getAction().equals("action_Pending_Submission_Successfull")) {
                    // The thank-you title and text from the content replace the default system
                    // message when they are not "" or "null".
                    Bundle nData = intent.getExtras().getBundle("bundle");
                    nData.getString("cidToDelete");
                    nData.getString("urlToDownload");

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            submittingOverlay.setVisibility(View.GONE);
                            String titleText = getResources().getString(R.string.systemmessage);
                            String messageText = getResources().getString(R.string.thankyou_page_text);

                            if (!AppSession.getInstance().getCurrentContent().getThankYouContentVo().getTitle().equals("")
                                    && !AppSession.getInstance().getCurrentContent().getThankYouContentVo().getTitle().equals("null")) {
                                titleText = Utils.decodeUnicodeEscapes(AppSession.getInstance().getCurrentContent().getThankYouContentVo().getTitle());
                            }

                            if (!AppSession.getInstance().getCurrentContent().getThankYouContentVo().getText().equals("")
                                    && !AppSession.getInstance().getCurrentContent().getThankYouContentVo().getText().equals("null")) {
                                messageText = Utils.decodeUnicodeEscapes(AppSession.getInstance().getCurrentContent().getThankYouContentVo().getText());
                            }

                            NotificationHelper.handleNotification(CMSDetailAudioActivity.this,
                                    titleText,
                                    messageText,
                                    11, 0, false,
                                    "");
                        }
                    });
                } else if (intent.getAction().equals("action_Pending_Submission_UnSuccessfull")) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            submittingOverlay.setVisibility(View.GONE);
                        }
                    });
                } else if (intent.getAction().equals(
                        "finish_all_activities_close_app")) {
                    // Broadcast used to close every open screen.
                    finish();
                }

                // A failed bookmark with itemPosition -1 flips the stored state back, undoing the
                // change the bookmark button made before sending.
                if (intent.getAction()
                        .equals("action_bookmark_unsuccessful")
                        && intent.getExtras().getBundle("bundle").getInt("itemPosition") == -1) {

                    // revert the local bookmark state
                    CMSDetailAudioActivity.this
                            .runOnUiThread(new Runnable() {

                                @Override
                                public void run() {

                                    if (AppDatabase
                                            .getInstance()
                                            .isBookmarked(
                                                    cid)) {

                                        AppDatabase.getInstance()
                                                .setBookmarkState(
                                                        cid, 0);

                                        if (!appVo.getHeaderStyle().equalsIgnoreCase("DARK")
                                                && !Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                                            bookmarkIcon.setImageResource(
                                                    R.drawable.ic_bookmark_outline_new);
                                        } else {
                                            bookmarkIcon.setImageResource(
                                                    R.drawable.ic_bookmark_outline_new);
                                        }

                                        contentData.setBookMarked(false);
                                    } else {
                                        AppDatabase.getInstance()
                                                .setBookmarkState(
                                                        cid, 1);

                                        bookmarkIcon
                                                .setImageResource(R.drawable.ic_bookmark_filled_new);

                                        contentData.setBookMarked(true);
                                    }

                                }
                            });
                }
            } catch (Exception e) {
            }
        }

    }

    // Opens phone links in the dialer and http links in the in-app web view
    public class ContentWebViewClient extends WebViewClient {

        public ContentWebViewClient() {
        }

        /**
         * Sets the body text color after each page load: a light gray in dark mode and a darker
         * gray otherwise. This works because bindContentValues enables JavaScript.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            if (Utils.isDarkMode(CMSDetailAudioActivity.this)) {
                view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"#CFCFCF\");");
            } else {
                view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"#747885\");");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true stops the WebView from loading a tel: link after the dialer opens.
            if (url.startsWith("tel:")) {

                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                return true;

            } else if (url.startsWith("http:")) {
                Intent intent = createWebviewIntent(
                        CMSDetailAudioActivity.this, url, "Article Link");
                startActivity(intent);
                return true;
            } else {
                return false;
            }
        }
    }
}
