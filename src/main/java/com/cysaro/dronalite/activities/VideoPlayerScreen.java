/*
 * Shows one content item (video, audio, article, embed, PDF or quiz) and runs its playback,
 * download, like, bookmark, comment and up-next actions. onCreate reads the cid from the
 * "cidInfoPref" preferences, binds views in findViews and starts CategoryContentTask. Its result
 * is copied by applyLoadedData into contentData, the state every later action reads, and
 * loadDataFromDb is the offline fallback. Video streams via StreamUrlTask into a fullscreen
 * CustomVideoView, audio plays through a bound MediaPlayerService, and download, save, delete and
 * bookmark results return as local broadcasts to ActionReceiver. The AppSession playback-active
 * flag decides whether playback starts by itself once content or the service is ready.
 */
package com.cysaro.dronalite.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.TypedValue;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.CustomVideoView;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.custom.ParallaxScrollView;
import com.cysaro.dronalite.custom.TapAwareRelativeLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.services.MediaPlayerService;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.LongJsonVO;
import com.cysaro.dronalite.vo.LongJsonVODownloadsDb;
import com.cysaro.ijp.R;

import dhq__.config.AppConfig;
import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.dialogs.DownloadManagerView;
import app.dialogs.QualityDialog;
import app.download.DownloadManager;
import app.notification.AppSession;
import app.notification.DownloadChecker;
import app.notification.NotificationHelper;
import app.notification.WindowFlagHelper;
import dhq__.listeners.DownloadListener;
import dhq__.listeners.ScrollCallback;
import app.net.ApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity for a single content item. It is the click listener for every section wired in
 * findViews, receives DownloadListener callbacks from the download code, and drops filterDialog
 * when that dialog is dismissed.
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")

public class VideoPlayerScreen extends AbstractAppPauseActivity implements View.OnClickListener, DownloadListener,
        DialogInterface.OnDismissListener {

    /**
     * Static, so every instance shares it. onCreate sets it true, and ActionReceiver sets it false
     * after sending one delete request, so repeated "action_delete_content" broadcasts send only
     * one request until the next onCreate.
     */
    public static boolean deleteContentAllowed = true;
    public boolean searchFlag;
    public ImageThumbLayout logoImage;
    public WebView descriptionWebView;
    /**
     * contentCid starts empty, but loadCidInfoFromPrefs can set it to null when no cid was stored,
     * and onCreate then closes the screen. audioUrl stays null until playAudioFromPath runs.
     * likeAction stays empty until the like button is pressed, which is what
     * maybeRefreshListResult tests.
     */
    public String contentCid = "", userUid, channelId, upNextCid, upNextTitle, audioUrl = null, likeAction = "";
    public SeekBar audioSeekBar;
    public MediaController mediaController;
    public MediaPlayerService playerService;
    public boolean serviceBound = false;
    public ImageView playPauseButton, playAudioIcon, fullScreenButton, likeIcon, bookmarkIcon, downloadIcon, playIcon,
            topBarCommentIcon, youMightCloseButton;
    public TextView audioBufferingText, audioProgressText, audioDurationText, backgroundAudioText, questionText,
            downloadPercentText, topbarPercentText, viewOnWebText, sourceUrlText;
    public TextView hoursAgoText, categoryInfoText, playAudioText, durationText, likesCountText, commentsCountText,
            typeText, minsText;
    /**
     * itemPosition is the list position read from preferences, -1 when unknown. downloadPercent
     * caches the last progress read from AppDatabase; -1 is the value written for a pending
     * download and is shown as queued or initializing.
     */
    public int itemPosition = -1, listItemPosition = -1, downloadPercent;
    public RelativeLayout topBarSection, bottomBarSection, audioLayout, videoLayout, videoImageLayout, recommendSection,
            youMightSection, backSection, downloadSection, shareSection, openInWebSection, bookmarkSection, likeSection,
            topbarCommentSection, commentSection, sourceUrlSection, downloadProgressSection, playAudioSection,
            stopAudioSection, videoContainer;
    public RelativeLayout likesSection, commentsSection, playButtonSection, youMightBackground, viewOnWebSection,
            gotItSection, hoursAgoSection;
    public RelativeLayout trainingOverlay, startVideoSection, contentLayout;
    public ProgressBar contentProgressBar, downloadProgressBar;
    public TextView bufferingText;
    public TextView titleText;
    public TextView descriptionText, youMightTitleText;
    public TextView youMightTextView;
    public TextView recommendText;
    public TextView categoryNameText, likesLabelText, commentsLabelText;
    public TextView gotItText, downloadDescriptionText;
    public ImageThumbLayout videoThumbnail;
    public CustomVideoView videoView;
    public ParallaxScrollView scrollListView;
    public GifImageView thumbnailProgressGif;
    public RelativeLayout progressDotsLayout;
    public LinearLayout playAudioLayout;
    public ActionReceiver downloadReceiver;
    public String notificationType = "";
    /**
     * Stream URL returned by StreamUrlTask. Once it is non-empty, startStreamingPlayback plays it
     * directly instead of asking the server again.
     */
    public String pendingStreamUrl = "";
    public Dialog filterDialog;
    public int toolbarHeight;
    /**
     * Passed to saveDownloadProgress; both save paths reset them to 0 and 1 before saving.
     */
    public long audioPositionMs = 0L, audioDurationMs = 0L;
    public LongJsonVODownloadsDb downloadedContentDb;
    public ApiClient apiClient;
    /**
     * Holds "switchedFromDownloads" after a save or completed download, or "switchedFromDelete"
     * after a delete. markDownloadSaved and deleteDownloadedContent derive savedLocally from it.
     */
    public String switchSource = "";
    /**
     * True when the item was found in the downloads or cache table. Server failures then show no
     * error notification, and the screen can fall back to loadDataFromDb.
     */
    public boolean offlineAvailable = false;
    /**
     * True when the item is in the downloads table or has just been saved. The download button
     * then offers resume, pause or delete instead of a new save.
     */
    public boolean savedLocally = false;
    /**
     * Key in the default SharedPreferences for the video position in milliseconds;
     * savePlaybackPosition writes it and onResume reads it.
     */
    public String positionPrefKey = "currpos";
    public Toast toast;
    /**
     * Created during construction on the main thread, so runnables posted here update views on
     * that thread even when posted from a broadcast or callback.
     */
    public Handler uiHandler = new Handler();
    /**
     * Set by the content loaders when the session asks for playback. playOrStartVideo uses it to
     * stream once and afterwards only bind the running service; button taps clear it first.
     */
    public boolean playPending = false;
    public boolean downloadPermissionGranted;
    public boolean isCascadeQuiz;
    public DataVO downloadedData;
    /**
     * Both start as empty objects so getters called before the server answers do not hit null.
     * applyLoadedData replaces contentData, and UpNextContentTask replaces upNextData.
     */
    public DataVO upNextData = new DataVO();
    public DataVO contentData = new DataVO();
    /**
     * Latest self-rescheduling poll created by updateAudioProgress.
     */
    public Runnable pendingRunnable;
    public SharedPreferences pauseResumePrefs;
    /**
     * Loaded in onResume and passed to Utils.isDownloadOnCellularEnabled when the download button
     * is tapped, so onResume must have run before that click.
     */
    public SharedPreferences cellularDownloadPrefs;
    public AppVO appVO;
    public CategoryContentTask contentTask;
    /**
     * lastPosition holds the video position captured on back press, and stopPlaybackAndSave resets
     * it to 0. savedPosition is the position captured by pausePlayback, which positionPoller
     * compares against.
     */
    public int lastPosition = 0;
    public int savedPosition = 0;
    public TapAwareRelativeLayout tapAwareLayout;

    // Syncs the audio controls with the running media service once it is bound
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for the binder returned by MediaPlayerService; playerService
            // stays usable while the binding lasts.
            MediaPlayerService.PlayerBinder localBinder = (MediaPlayerService.PlayerBinder) binder;
            playerService = localBinder.getService();
            // The audio controls are refreshed only when the service holds this screen's cid and
            // is either playing or already past the start.
            if ((playerService.isPlaying() || playerService.getCurrentPosition() > 0)
                    && playerService.getCid().equalsIgnoreCase(contentCid)) {
                refreshAudioUi();
            }
            // If the service holds another item while the session asks for playback, the screen
            // unbinds and streams its own video instead. The early return skips the flag reset
            // below, and serviceBound stays false.
            if (!playerService.getCid().equalsIgnoreCase(contentCid) && AppSession.getInstance().isPlaybackActive()) {
                unbindService(serviceConnection);
                serviceBound = false;
                startStreamingPlayback();
                return;
            } else if (!playerService.isPlaying()) {
                if (AppSession.getInstance().isPlaybackActive()) {
                    toggleAudioPlayback();
                }
            } else if (!playerService.getCid().equalsIgnoreCase(contentCid) && playerService.isPlaying()
                    && playPending) {
                startAudioPlayback();
            }
            // Replaces the play button with the audio bar whenever the service's item is the one
            // on screen.
            if (playerService.getCid().equalsIgnoreCase(contentCid)) {
                audioLayout.setVisibility(View.VISIBLE);
                playButtonSection.setVisibility(View.GONE);
            }
            // The session request is consumed here so a later bind does not start playback again.
            AppSession.getInstance().setPlaybackActive(false);
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Builds the request body for GetCategoryContent.aspx:
     * {"type":"longContentJson","data":{"uid","channel_id","cid"}}. A JSONException is logged, and
     * the envelope is returned with whatever was put before the failure.
     */
    public JSONObject buildContentJson(String channelId, String cid, String uid) {
        JSONObject json = new JSONObject();
        JSONObject contentRequest = new JSONObject();
        try {
            json.put("uid", uid);
            json.put("channel_id", channelId);
            json.put("cid", cid);
            contentRequest.put("type", "longContentJson");
            contentRequest.put("data", json);
        } catch (JSONException e) {
            Utils.logException(e, "", "");
        }
        return contentRequest;
    }

    /**
     * Builds the watched-time report sent by stopPlaybackAndSave. It carries type "videoWatched",
     * the uid and channel id looked up from the device id, the current cid, the seconds as a
     * string (42 becomes "42") and "App" as the source. Any exception is ignored and the partly
     * built object is returned.
     */
    public final String buildVideoWatchedJson(int seconds) {
        JSONObject json = new JSONObject();
        JSONObject requestJson = new JSONObject();
        try {
            json.put("type", "videoWatched");
            requestJson.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this)));
            requestJson.put("channelid", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(this), this));
            requestJson.put("cid", contentCid);
            requestJson.put("time_spent", seconds + "");
            requestJson.put("watch_from", "App");
            json.put("data", requestJson);
        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * Registers downloadReceiver for every action ActionReceiver handles. onResume unregisters it
     * before calling this, so the receiver is never registered twice.
     */
    public final void registerActionReceiver() {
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
        Utils.registerLocalReceiver(this, filter, downloadReceiver);
    }

    public final void updateDownloadProgressUi(boolean hasProgress) {
        try {
            // downloadStatus is 0 while AppDatabase reports the cid as downloading and 1
            // otherwise. The branches below treat 1 as paused.
            int downloadStatus = 0;
            if (!AppDatabase.getInstance().isDownloading(contentCid)) {
                downloadStatus = 1;
            }

            // The progress views replace the download icon for as long as this method shows any
            // state.
            downloadProgressSection.setVisibility(View.VISIBLE);
            topbarPercentText.setVisibility(View.VISIBLE);
            downloadIcon.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);

            downloadProgressBar.setMax(100);
            // The stored percentage is read fresh from the database instead of using the cached
            // field.
            downloadPercent = getDownloadPercent();

            // With hasProgress, the bar shows the stored value as secondary progress, and the
            // primary bar one step behind it when not downloading: 40 gives secondary 40 and
            // primary 39. Without hasProgress, the primary bar shows the value and secondary is
            // cleared.
            if (hasProgress) {
                downloadProgressBar.setSecondaryProgress(downloadPercent);
                if (downloadStatus != 0) {
                    downloadProgressBar.setProgress(downloadPercent - 1);
                } else {
                    downloadProgressBar.setProgress(0);
                }
            } else {
                downloadProgressBar.setProgress(downloadPercent);
                downloadProgressBar.setSecondaryProgress(0);
            }

            // -1 has no percentage, so only a queued or initializing label is used. Any other
            // value is printed with a paused, queued or plain suffix.
            if (downloadPercent != -1) {
                if (downloadStatus != 0) {
                    downloadPercentText.setText(downloadPercent + "% " + getResources().getString(R.string.paused));
                    topbarPercentText.setText(downloadPercent + "%");
                } else {
                    // Downloading but not known to DownloadChecker as queued or active is labelled
                    // queued, and the top bar text is left as it was.
                    if (!DownloadChecker.isQueued(contentCid) && !DownloadChecker.isActive(contentCid)) {
                        downloadPercentText.setText(downloadPercent + "% " + getResources().getString(R.string.queued));
                    } else {
                        downloadPercentText.setText(downloadPercent + "%");
                        topbarPercentText.setText(downloadPercent + "%");
                    }
                }
            } else {
                // Three or more downloads between 0 and 99 percent give the queued label; fewer
                // give the initializing label.
                if (countQueuedDownloads() >= 3) {
                    downloadPercentText.setText(getResources().getString(R.string.queued));
                } else {
                    downloadPercentText.setText(getResources().getString(R.string.initializing_download));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Called after the server copy is applied. When the cid has a row in video_downloading_table
     * but none in saveToDownloads, it records the item as saved locally with progress 0 of 1 and
     * shows the completed icon.
     */
    public final void markDownloadCompleted() {
        boolean existsInVideoTable = AppDatabase.getInstance().existsInTable(contentData.getCid(), "video_downloading_table", "_videocid");
        if (existsInVideoTable && !AppDatabase.getInstance().existsInTable(contentData.getCid(), "saveToDownloads", "_cid")) {
            audioPositionMs = 0L;
            audioDurationMs = 1L;
            if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
            } else {
                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
            }
            // Marks the item as coming from downloads, so the download button offers resume, pause
            // or delete.
            switchSource = "switchedFromDownloads";
            savedLocally = true;
            AppDatabase.getInstance().saveDownloadProgress(contentData.getCid(), contentData, audioPositionMs, audioDurationMs);
        }
    }

    /**
     * Records a save: stamps the download date as "yyyy-MM-dd HH:mm:ss" and stores the progress
     * pair under the session's current cid. Only for a cid not yet in video_downloading_table does
     * it also write a download state and insert a download record.
     */
    public final void saveDownloadProgress(long elapsedMs, long totalMs) {
        contentData.setContent_downloaddate(Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));
        AppDatabase.getInstance().saveDownloadProgress(AppSession.getInstance().getCurrentCid(), contentData, elapsedMs, totalMs);
        boolean isInVideoTable = AppDatabase.getInstance().existsInTable(contentCid, "video_downloading_table", "_videocid");
        if (!isInVideoTable) {
            // Audio, video ("v") and PDF items with a real URL are registered as pending with
            // state "-1" and that URL. Types other than audio and "v", including a PDF without a
            // URL, are written as complete at "100" with no URL. Audio or video without a URL gets
            // no state row.
            boolean hasValidUrl = !contentData.getContentUrl().equals("") && !contentData.getContentUrl().equalsIgnoreCase("NA");
            if (hasValidUrl && (contentData.getType().equalsIgnoreCase("audio") || contentData.getType().equalsIgnoreCase("v")
                    || contentData.getType().equalsIgnoreCase("pdf"))) {
                AppDatabase.getInstance().updateDownloadState(contentData.getCid(), "-1", "true", contentData.getContentUrl());
            } else if (!contentData.getType().equalsIgnoreCase("audio") && !contentData.getType().equalsIgnoreCase("v")) {
                AppDatabase.getInstance().updateDownloadState(contentData.getCid(), "100", "false", "");
            }
            AppDatabase.getInstance().insertDownloadRecord(contentData);
        }
    }

    /**
     * Stores the video position in the default preferences; apply() writes asynchronously.
     * onCreate stores 0 so a position from an earlier item is not resumed.
     */
    public final void savePlaybackPosition(int position) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(positionPrefKey, position);
        editor.apply();
    }

    /**
     * Called from onStop. It writes position, uid and search into the default preferences, not
     * into "cidInfoPref", where loadCidInfoFromPrefs reads them.
     */
    public final void savePlaybackState() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("position", itemPosition);
        editor.putString("uid", userUid);
        editor.putBoolean("search", searchFlag);
        editor.apply();
    }

    /**
     * Returns the launching intent with the list position and the session content's like count,
     * both as strings, so the list that opened this screen can update that row.
     */
    public final void setResultWithPosition(int resultCode) {
        Intent resultIntent = getIntent();
        resultIntent.putExtra("listItemPos", "" + itemPosition);
        String likesCountStr = "" + AppSession.getInstance().getCurrentContent().getLikes();
        resultIntent.putExtra("likesCount", likesCountStr);
        setResult(resultCode, resultIntent);
    }

    /**
     * Builds the media notification on channel "112" and makes playerService a foreground service
     * with id 24. playerService must be bound; otherwise the exception is logged and no
     * notification appears.
     */
    public final void showPlaybackNotification(String cidToLaunch, String contentType, String title, String subText, int priority, boolean ongoing,
                                               boolean vibrate) {
        try {
            Intent launchIntent = new Intent(this, VideoPlayerScreen.class);
            launchIntent.setFlags(PendingIntent.FLAG_UPDATE_CURRENT);
            // The launch extras are attached only for priority 1 with a non-null cid, which is how
            // toggleAudioPlayback calls it. onCreate reads "activitytolaunch" back to reopen this
            // item.
            if (cidToLaunch != null && priority == 1) {
                launchIntent.putExtra("activitytolaunch", cidToLaunch);
                launchIntent.putExtra("content_type", contentType);
            }
            // Request code 24 with FLAG_UPDATE_CURRENT makes each call replace the extras of the
            // same pending intent instead of creating another. FLAG_IMMUTABLE stops the sender's
            // receiver from filling them in.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 24, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String mediaLabel = getResources().getString(R.string.mediaplaying_alert) + " " + getResources().getString(R.string.app_name);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "112");
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(title);
            builder.setContentText(mediaLabel);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setPriority(priority);
            builder.setSubText(subText);

            // Picks the small icon by SDK level: notification_icon from 23 on, iconbw below.
            if (Utils.getSdkVersion() >= 23) {
                builder.setSmallIcon(R.drawable.notification_icon);
            } else {
                builder.setSmallIcon(R.drawable.iconbw);
            }
            Notification notification = builder.build();
            playerService.startForeground(24, notification);
        } catch (Exception e) {
            Utils.logException(e, "sendNotificationAbove", "VideoPlayerScreen");
        }
    }

    /**
     * Sizes the thumbnail and video areas from the display width and a derived height, then loads
     * the thumbnail. Any exception is swallowed.
     */
    public final void updateVideoThumbnail(String thumbUrl, String contentType) {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            @SuppressWarnings("deprecation") int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();

            // Height is width*9/16 on phones and portrait tablets and width*5/16 on landscape
            // tablets. A 1080 pixel wide phone gives 607 (9720/16 in integer division); a 1920
            // pixel wide landscape tablet gives 600.
            if (getResources().getBoolean(R.bool.isTablet)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    displayHeight = (displayWidth * 5) / 16;
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    displayHeight = (displayWidth * 9) / 16;
                }
            } else {
                displayHeight = (displayWidth * 9) / 16;
            }

            videoImageLayout.getLayoutParams().height = displayHeight;
            videoImageLayout.getLayoutParams().width = displayWidth;
            videoLayout.getLayoutParams().height = displayHeight;
            videoLayout.getLayoutParams().width = displayWidth;

            displayHeight = getWindowManager().getDefaultDisplay().getHeight();
            // Web, article and embed items that are not saved locally show the save icon in both
            // header styles.
            if (contentData.getType().equalsIgnoreCase("wu") || contentData.getType().equalsIgnoreCase("article") || contentData.getType().equalsIgnoreCase("embed")) {
                Utils.logMessage("d", "inside set image", "type=" + contentData.getType());
                if (!savedLocally) {
                    if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                        downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
                    } else {
                        downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
                    }
                }
            }

            // Empty, "NA" and "0" all mean no thumbnail, which hides the whole video area.
            // Otherwise Glide loads the image with a placeholder and the view is center-cropped.
            if (!thumbUrl.equals("") && !thumbUrl.equals("NA") && !thumbUrl.equals("0")) {
                videoLayout.setVisibility(View.VISIBLE);
                DrawableTypeRequest<String> imgb = Glide.with(this).load(thumbUrl);
                imgb.placeholder(R.drawable.list_video_image_notloaded);
                imgb.into(videoThumbnail);
                videoThumbnail.setAdjustViewBounds(true);
                videoThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                videoLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the "action_update_likes_views_on_list" broadcast. The like state already stored in
     * AppDatabase decides whether the session's like count goes up or down by one. The icon change
     * is posted to uiHandler so it happens on the main thread.
     */
    public final void toggleLike() {
        try {
            if (AppDatabase.getInstance().isLiked(contentData.getCid())) {
                AppSession.getInstance().getCurrentContent().setLikes(AppSession.getInstance().getCurrentContent().getLikes() + 1L);
                contentData.setFav(true);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        likeIcon.setImageResource(R.drawable.ic_like_filled);
                    }
                });
            } else {
                if (!AppDatabase.getInstance().isLiked(contentData.getCid())) {
                    AppSession.getInstance().getCurrentContent().setLikes(AppSession.getInstance().getCurrentContent().getLikes() - 1L);
                    contentData.setFav(false);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(VideoPlayerScreen.this)) {
                                likeIcon.setImageResource(R.drawable.ic_like_outline);
                            } else {
                                likeIcon.setImageResource(R.drawable.ic_like_outline);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "setLikesData", VideoPlayerScreen.class.getSimpleName());
        }
    }

    /**
     * Copies the service position into the seek bar, then reschedules itself every 500 ms. The
     * chain ends at the first tick where the service is no longer playing. playerService must be
     * bound.
     */
    public final void updateAudioProgress() {
        int currentAudioPosition = playerService.getCurrentPosition();
        audioSeekBar.setProgress(currentAudioPosition);
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                if (playerService.isPlaying()) {
                    updateAudioProgress();
                }
            }
        };
        uiHandler.postDelayed(pendingRunnable, 500L);
    }

    /**
     * Disabled while the download quality dialog is open and re-enabled by its cancel button.
     */
    public void setPlayAudioEnabled(boolean isEnabled) {
        playIcon.setEnabled(isEnabled);
    }

    public void populateUpNext() {
        try {
            // A cid of "null" or empty clears the up-next fields and leaves the section's
            // visibility as it was.
            if (upNextData.getCid().equalsIgnoreCase("null") || upNextData.getCid().equalsIgnoreCase("")) {
                upNextTitle = null;
                upNextCid = null;
                listItemPosition = -1;
            } else {
                upNextCid = upNextData.getCid();
                upNextTitle = upNextData.getTitle();
                final String upNextContent = upNextData.getThumburl();
                // listItemPosition is -1 in both branches, so the up-next click opens the item
                // without a list position.
                listItemPosition = -1;
                final String userName = AppSession.getInstance().getMetaVO().getUserVO().getName();
                youMightTitleText.setText(upNextTitle);
                if (upNextCid != null) {
                    youMightSection.setVisibility(View.VISIBLE);
                }
                // The type is upper-cased with Locale.ROOT and mapped to Utils.TypeEnumaration. A
                // type with no matching constant makes valueOf throw; the outer catch logs it and
                // leaves the type label unchanged.
                Utils.TypeEnumaration typeEnum = Utils.TypeEnumaration.valueOf(upNextData.getType().toUpperCase(Locale.ROOT));
                switch (typeEnum) {
                    // Each case sets the label, a length suffix and the colour strip; the suffix
                    // is appended only when time is not null, empty or "null". Audio with time "5"
                    // shows "5 " plus the mins string. Quiz and survey append the question string
                    // with no space.
                    case Q:
                        typeText.setText(getResources().getString(R.string.quz));
                        if (upNextData.getTime() != null && !upNextData.getTime().equals("") && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + getResources().getString(R.string.Qs));
                        }
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.quiz_verticle_strip));
                        break;
                    case S:
                    case FORM:
                        typeText.setText(getResources().getString(R.string.srv));
                        if (upNextData.getTime() != null && !upNextData.getTime().equals("") && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + getResources().getString(R.string.Qs));
                        }
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.survey_verticle_strip));
                        break;
                    case AUDIO:
                        typeText.setText(getResources().getString(R.string.aud));
                        if (upNextData.getTime() != null && !upNextData.getTime().equals("") && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.mins));
                        }
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.audio_verticle_strip));
                        break;
                    case V:
                        typeText.setText(getResources().getString(R.string.vid));
                        if (upNextData.getTime() != null && !upNextData.getTime().equals("") && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.mins));
                        }
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.video_verticle_strip));
                        break;
                    case P:
                        typeText.setText(getResources().getString(R.string.sld));
                        if (upNextData.getTime() != null && !upNextData.getTime().equals("") && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + getResources().getString(R.string.slds));
                        }
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.slide_deck_verticle_strip));
                        break;
                    case IG:
                        typeText.setText(getResources().getString(R.string.Img));
                        if (upNextData.getTime() != null && !upNextData.getTime().equals("") && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.Imgs));
                        }
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.image_gallery_verticle_strip));
                        break;
                    // PDF shows the item's size field instead of a time.
                    case PDF:
                        typeText.setText(getResources().getString(R.string.Pdf));
                        minsText.setText(upNextData.getAudio_size());
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.pdf_verticle_strip));
                        break;
                    case N:
                        typeText.setText(getResources().getString(R.string.art));
                        if (upNextData.getTime() != null && !upNextData.getTime().equals("") && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.mins));
                        }
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.article_verticle_strip));
                        break;
                    case ARTICLE:
                        typeText.setText(getResources().getString(R.string.Url));
                        if (upNextData.getTime() != null && !upNextData.getTime().equals("") && !upNextData.getTime().equalsIgnoreCase("null")) {
                            minsText.setText(upNextData.getTime() + " " + getResources().getString(R.string.mins));
                        }
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.article_verticle_strip));
                        break;
                    case EMBED:
                        typeText.setText(getResources().getString(R.string.Url));
                        minsText.setText("");
                        youMightBackground.setBackgroundColor(getResources().getColor(R.color.article_verticle_strip));
                        break;
                    // Enum constants without a case hide the colour strip.
                    default:
                        youMightBackground.setVisibility(View.GONE);
                        break;
                }

            }
            try {
                String forUpnextYouTube = upNextTitle;
                if (!forUpnextYouTube.equalsIgnoreCase("null")) {
                    forUpnextYouTube.equals("");
                }
            } catch (Exception localException1) {
                Utils.logException(localException1, "setUpNextItem", "VideoPlayerScreen");
            }
        } catch (Exception localException2) {
            Utils.logException(localException2, "setUpNextItem", "VideoPlayerScreen");
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
     * serviceConnection.
     */
    public final void bindPlaybackService() {
        bindService(new Intent(this, MediaPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Fills the static views from contentData. It must run after findViews and after contentData
     * holds the loaded item, which applyLoadedData ensures.
     */
    public final void populateContentValues() {
        Utils.logMessage("d", "inside set values", "values setting start");
        updateLikeBookmarkIcons();
        String decodedTitle = Utils.decodeUnicodeEscapes(contentData.getTitle());
        titleText.setText(decodedTitle);
        // Video and audio show the play button and a minutes label; the category line is hidden
        // when time is null, empty or "null".
        if (contentData.getType().equalsIgnoreCase("v") || contentData.getType().equalsIgnoreCase("audio")) {
            playButtonSection.setVisibility(View.VISIBLE);
            durationText.setText(contentData.getTime() + " " + getResources().getString(R.string.mins) + " ");
            if (contentData.getTime() == null || contentData.getTime().equals("") || contentData.getTime().equalsIgnoreCase("null")) {
                categoryInfoText.setVisibility(View.GONE);
            } else {
                // A numeric time of 1 or more becomes "N mins", and 0 or below leaves the category
                // text unchanged. A non-numeric time such as "3.5" is shown as given with the same
                // suffix.
                try {
                    int durationValue = Integer.parseInt(contentData.getTime());
                    audioDurationText.setText(contentData.getTime());
                    if (durationValue > 1) {
                        categoryInfoText.setText(durationValue + " " + getResources().getString(R.string.mins));
                    } else if (durationValue == 1) {
                        categoryInfoText.setText(durationValue + " " + getResources().getString(R.string.mins));
                    }
                } catch (NumberFormatException e) {
                    audioDurationText.setText(contentData.getTime());
                    categoryInfoText.setText(contentData.getTime() + " " + getResources().getString(R.string.mins));
                }
            }
        }
        // Web, article and embed items show the session's time-ago string, or one computed from
        // the modify date when that string is empty. They also show a minutes label unless time is
        // "null".
        if (contentData.getType().equalsIgnoreCase("wu") || contentData.getType().equalsIgnoreCase("article") || contentData.getType().equalsIgnoreCase("embed")) {
            if (AppSession.getInstance().getCurrentContent().getTimeAgo().equals("")) {
                hoursAgoText.setText(Utils.getTimeAgo(this, contentData.getModify_date()));
            } else {
                hoursAgoText.setText(AppSession.getInstance().getCurrentContent().getTimeAgo());
            }
            if (!contentData.getTime().equalsIgnoreCase("null")) {
                durationText.setText(contentData.getTime() + " " + getResources().getString(R.string.mins) + " ");
            } else {
                durationText.setText("");
            }
            // Articles hide the play icon; embeds show both the play button and the icon.
            if (contentData.getType().equalsIgnoreCase("article")) {
                playIcon.setVisibility(View.GONE);
            } else if (contentData.getType().equalsIgnoreCase("embed")) {
                playButtonSection.setVisibility(View.VISIBLE);
                playIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (AppSession.getInstance().getCurrentContent().getTimeAgo().equals("")) {
                hoursAgoText.setText(Utils.getTimeAgo(this, contentData.getModify_date()));
            } else {
                hoursAgoText.setText(AppSession.getInstance().getCurrentContent().getTimeAgo());
            }
        }
        String infoText = contentData.getInfo();
        infoText = Utils.decodeUnicodeEscapes(infoText);
        // Null, "NA", empty and "null" descriptions all clear the text.
        if (infoText == null || infoText.equalsIgnoreCase("NA") || infoText.equalsIgnoreCase("") || infoText.equalsIgnoreCase("null")) {
            descriptionText.setText("");
        } else {
            descriptionText.setText(infoText);
        }
        // Non-empty HTML replaces the plain description with the WebView. <em> tags become <b>,
        // the page links a bundled stylesheet, and it loads with a fixed base URL and JavaScript
        // enabled.
        if (contentData.getHtml_text() != null && !contentData.getHtml_text().equals("null") && !contentData.getHtml_text().equals("") && !contentData.getHtml_text().equalsIgnoreCase("NA")) {
            descriptionText.setVisibility(View.GONE);
            descriptionWebView.setVisibility(View.VISIBLE);
            String commentHTML = "<html><body><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/roboto_font_for_webview.css\" />" + contentData.getHtml_text() + "</body></html>";
            String temp = "<head><style>@font-face {font-family: 'verdana';src: url('file:///" + this.getFilesDir().getAbsolutePath() + "/Montserrat_Light.ttf');}body {font-family: 'verdana';}</style></head>";
            commentHTML = commentHTML.replaceAll("<em>", "<b>");
            commentHTML = commentHTML.replaceAll("</em>", "</b>");
            descriptionWebView.getSettings().setJavaScriptEnabled(true);
            descriptionWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            descriptionWebView.getSettings().setUseWideViewPort(false);
            descriptionWebView.getSettings().setSupportZoom(false);
            descriptionWebView.loadDataWithBaseURL("http://nada", commentHTML, "text/html", "utf-8", "");
        }
        // The source section is shown only for a non-empty article source.
        if (!contentData.getArticle_source().equals("")) {
            sourceUrlText.setText(contentData.getArticle_source());
            sourceUrlSection.setVisibility(View.VISIBLE);
        } else {
            sourceUrlSection.setVisibility(View.GONE);
        }
        try {
            // The extension is the text from the last "." to the end. A URL with no "." makes
            // substring throw; that is logged and the view-on-web label keeps its text. A URL
            // ending in ".pdf" switches the label to the PDF text.
            if (!contentData.getContentUrl().equals("") && !contentData.getContentUrl().equalsIgnoreCase("NA")) {
                String ext = contentData.getContentUrl().substring(contentData.getContentUrl().lastIndexOf("."), contentData.getContentUrl().length());
                if (ext.equalsIgnoreCase(".pdf")) {
                    viewOnWebText.setText(getResources().getString(R.string.View_pdf_compatible));
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "setValues", VideoPlayerScreen.class.getSimpleName());
        }
        // Counts appear only when social features are allowed. A comment count of 0 leaves the
        // comment text unchanged.
        if (appVO.isAllowSocial()) {
            if (contentData.getComments() == 1L) {
                commentsCountText.setText(contentData.getComments() + " ");
            } else if (contentData.getComments() > 0L) {
                commentsCountText.setText(contentData.getComments() + " ");
            }
            likesCountText.setText(contentData.getLikes() + " ");
        }
        // This step only hides; findViews set the starting visibility from the social setting.
        if (!contentData.isCan_recommend()) {
            recommendSection.setVisibility(View.GONE);
        }

    }

    /**
     * Returns from the video container to the thumbnail and shows a long toast. A video view as
     * tall as the display counts as fullscreen and is first exited through exitFullscreenVideo.
     */
    public final void showStreamUnavailable() {
        int videoHeight = videoView.getLayoutParams().height;
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        if (videoHeight == screenHeight) {
            videoContainer.setVisibility(View.GONE);
            exitFullscreenVideo();
            videoContainer.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            recommendSection.setVisibility(View.VISIBLE);
        } else {
            videoContainer.setVisibility(View.GONE);
            videoLayout.setVisibility(View.VISIBLE);
            recommendSection.setVisibility(View.VISIBLE);
        }
        Toast.makeText(this, getResources().getString(R.string.streamable_video_not_available), Toast.LENGTH_LONG).show();
    }

    /**
     * Allows rotation and swaps the content views for the video container; exitFullscreenVideo
     * reverses each step.
     */
    public final void enterFullscreenVideo() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        topBarSection.setVisibility(View.GONE);
        videoLayout.setVisibility(View.GONE);
        scrollListView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);
    }

    /**
     * stopForeground(true) also removes the notification; playerService must be non-null.
     */
    public final void stopForegroundService() {
        playerService.stopForeground(true);
    }

    /**
     * mediaController must be non-null on entry. Otherwise the first call throws and the catch
     * leaves the layout as it was.
     */
    public final void exitFullscreenVideo() {
        try {
            if (mediaController.getVisibility() == View.VISIBLE) {
                mediaController.hide();
            }
            if (videoView.isPlaying())
                videoView.stopPlayback();
            // Set to null because startVideoPlayback creates a new controller for each stream.
            mediaController = null;
            // Phones go back to locked portrait; tablets keep their orientation and only resize
            // the content layout for it.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (getResources().getBoolean(R.bool.isTablet)) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        setLandscapeLayout();
                    } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    }
                }
            }
            // FLAG_FULLSCREEN is cleared before the regular views are shown again.
            videoContainer.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            videoView.setVisibility(View.GONE);
            topBarSection.setVisibility(View.VISIBLE);
            bottomBarSection.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
            scrollListView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Checks whether the current content is still downloading and updates the
     * download progress views accordingly
     */
    public final void checkDownloadStatus() {
        try {
            // Progress comes from AppDatabase. Only a cid with a video_downloading_table row below
            // 100 shows progress views; anything else restores the download icon.
            int progressPercent = AppDatabase.getInstance().getDownloadProgress(contentCid);
            boolean isInVideoTable = AppDatabase.getInstance().existsInTable(contentCid, "video_downloading_table", "_videocid");

            if (isInVideoTable && progressPercent != 100) {
                // Online and still marked downloading: an item not yet queued or active gets the
                // static view, and one already queued or active gets the live percentage through
                // restoreDownloadState. Offline or no longer downloading shows the view with
                // secondary progress.
                if (Utils.isSeamlessDataAllowed(this) && AppDatabase.getInstance().isDownloading(contentCid)) {
                    if (!DownloadChecker.isQueued(contentCid) && !DownloadChecker.isActive(contentCid)) {
                        updateDownloadProgressUi(false);
                    } else {
                        restoreDownloadState();
                    }
                } else {
                    updateDownloadProgressUi(true);
                }
                // 0 and -1 both show "0%" in the top bar.
                if (downloadProgressSection != null && (progressPercent == 0 || progressPercent == -1)) {
                    downloadProgressSection.setVisibility(View.VISIBLE);
                    topbarPercentText.setVisibility(View.VISIBLE);

                    topbarPercentText.setText("0%");
                    downloadIcon.setVisibility(View.GONE);
                }
            } else {
                // The null check skips this branch when the views are not bound yet.
                if (downloadProgressSection != null) {
                    downloadProgressSection.setVisibility(View.GONE);
                    topbarPercentText.setVisibility(View.GONE);
                    downloadIcon.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "checkCurrentDownloadingStatus", VideoPlayerScreen.class.getSimpleName());
        }
    }

    /**
     * Swaps the play row for the audio bar. A running service is reused by binding; otherwise
     * startAudioPlayback prepares playback from a file or URL.
     */
    public final void showAudioPlayer() {
        playAudioLayout.setVisibility(View.GONE);
        audioLayout.setVisibility(View.VISIBLE);
        playButtonSection.setVisibility(View.GONE);
        if (Utils.isServiceRunning(this, MediaPlayerService.class.getName())) {
            bindPlaybackService();
        } else {
            startAudioPlayback();
        }
    }

    /**
     * AppDatabase is the source for both states: the icons and contentData's fav and bookmark
     * flags are overwritten from it.
     */
    public final void updateLikeBookmarkIcons() {
        boolean isFavorite = false;
        if (AppDatabase.getInstance().isLiked(contentData.getCid())) {
            isFavorite = true;
        } else {
            isFavorite = false;
        }
        if (isFavorite) {
            Utils.logMessage("d", "inside set values", "is data vo fav=" + contentData.isFav());
            likeIcon.setImageResource(R.drawable.ic_like_filled);
            contentData.setFav(true);
        } else {
            Utils.logMessage("d", "inside set values", "is data vo fav=" + contentData.isFav());
            if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(VideoPlayerScreen.this)) {
                likeIcon.setImageResource(R.drawable.ic_like_outline);
            } else {
                likeIcon.setImageResource(R.drawable.ic_like_outline);
            }
            contentData.setFav(false);
        }
        boolean isBookMarked = false;
        if (AppDatabase.getInstance().isBookmarked(contentData.getCid())) {
            isBookMarked = true;
        } else {
            isBookMarked = false;
        }
        if (isBookMarked) {
            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_filled_new);
            contentData.setBookMarked(true);
        } else {
            if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {

                bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_new);
            } else {

                bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_new);
            }
            contentData.setBookMarked(false);
        }
    }

    /**
     * Shows the message for 5 seconds. The Handler is bound to the calling thread's looper, so
     * callers must be on a looper thread such as the main thread.
     */
    public final void showBackgroundMessage(String message) {
        try {
            backgroundAudioText.setText(message);
            backgroundAudioText.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backgroundAudioText.setVisibility(View.GONE);
                }
            }, 5000L);
        } catch (Exception localException) {
        }
    }

    /**
     * A known audio URL with a running service only toggles play and pause. A running service
     * holding another cid is stopped, unbound and shut down before preparing. In every other case
     * playback is prepared from a local file or URL.
     */
    public final void startAudioPlayback() {
        try {
            if (audioUrl != null && Utils.isServiceRunning(this, MediaPlayerService.class.getName())) {
                toggleAudioPlayback();
            } else {
                if (Utils.isServiceRunning(this, MediaPlayerService.class.getName())) {
                    // A service holding this screen's cid but no audioUrl yet is kept.
                    // prepareAudioPlayback reaches playAudioFromPath, which toggles it because the
                    // service is running.
                    if (playerService != null && !playerService.getCid().equalsIgnoreCase(contentCid)) {
                        if (playerService.isPlaying()) {
                            stopAudioPlayback();
                        }
                        unbindMediaService();
                        stopMediaService();
                    }
                }
                prepareAudioPlayback();
            }
        } catch (Exception e) {
            Utils.logException(e, "checkForPlayOrBufferAudio", VideoPlayerScreen.class.getSimpleName());
        }
    }

    /**
     * Disables the audio play icon while the quality dialog is up.
     */
    public final void startDownloadWithFilter(String title, boolean flag) {
        setPlayAudioEnabled(false);
        showDownloadFilterDialog(title);
    }

    /**
     * A completed download (progress 100) stops audio and plays the local file. With the service
     * running, the first call streams and sets playPending, and any later call with playPending
     * set binds the service instead. Without the service it always streams.
     */
    public final void playOrStartVideo() {
        int progress = AppDatabase.getInstance().getDownloadProgress(contentCid);
        if (progress == 100) {
            stopAudioPlayback();
            playVideoOffline();
        } else if (Utils.isServiceRunning(this, MediaPlayerService.class.getName())) {
            if (!playPending) {
                startStreamingPlayback();
                playPending = true;
            } else {
                bindPlaybackService();
            }
        } else {
            startStreamingPlayback();
        }
    }

    /**
     * The seek bar maximum is set before the first progress update so the service position is not
     * clamped to an old maximum.
     */
    public final void refreshAudioUi() {
        setupAudioSeekBar();
        updateAudioProgress();
    }

    /**
     * Offers the save dialog only for video or audio whose stored progress is not 100 and which
     * AppDatabase does not report as downloading.
     */
    public final void showSaveNotificationIfNeeded() {
        if (!isContentDownloaded()) {
            if ((contentData.getType().equalsIgnoreCase("v") || contentData.getType().equalsIgnoreCase("audio"))
                    && AppDatabase.getInstance().getDownloadProgress(contentCid) != 100) {
                showSaveNotification();
            }
        }
    }

    /**
     * Reuses one Toast. While toast is null, getView throws and a new toast is made; afterwards
     * the existing one gets the new text.
     */
    public final void showToast(String message) {
        try {
            toast.getView().isShown();
            toast.setText(message);
        } catch (Exception localException) {
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Asks list screens to refresh the seen count for itemPosition and sets the result when a like
     * changed. The screen finishes even if the broadcast failed.
     */
    public final void closeActivity() {
        try {
            Bundle bundle = new Bundle();
            bundle.putInt("itemPosition", itemPosition);
            bundle.putBoolean("addMeToList", true);
            Utils.sendLocalBroadcast("Refresh_Update_Also_Seen_Count", this, bundle);
            maybeRefreshListResult();
        } catch (Exception e) {
            Utils.reportError(9087, "Error in closeActivity VideoPlayerScreen :" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
        }
        finish();
    }

    /**
     * Stops any audio and consumes the session playback request before streaming. OS versions
     * starting with 2.2 or 2.3 only get a toast.
     */
    public final void startStreamingPlayback() {
        stopAudioPlayback();
        AppSession.getInstance().setPlaybackActive(false);
        if (Utils.getOsVersion().startsWith("2.3") || Utils.getOsVersion().startsWith("2.2")) {
            Toast.makeText(this, getResources().getString(R.string.streaming_not_available_plz_download_video), Toast.LENGTH_LONG).show();
        } else {
            // Online, the screen goes fullscreen first. A stream URL already fetched plays at
            // once; otherwise StreamUrlTask fetches it on the thread pool and starts playback when
            // it returns.
            if (Utils.isSeamlessDataAllowed(this)) {
                enterFullscreenVideo();
                if (!pendingStreamUrl.equals("")) {
                    bufferingText.setVisibility(View.VISIBLE);
                    startVideoPlayback(pendingStreamUrl);
                } else {
                    new StreamUrlTask(this, contentCid).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns null for malformed JSON; parseContentVo turns that into an empty DataVO.
     */
    public JSONObject parseJson(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            Utils.logException(e, "", "");
        }
        return jsonObject;
    }

    /**
     * Opens a quiz or survey for result with request code 200 and marks the item as opened. For a
     * cascade quiz that is the DataVO at itemPosition in the session data map; otherwise it is the
     * current item.
     */
    public final void openActivityWithPosition(Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass);
        intent.putExtra("position", itemPosition);
        intent.putExtra("uid", userUid);
        intent.putExtra("isCascadeQuiz", isCascadeQuiz);
        overridePendingTransition(R.anim.page_navbottomtotop, R.anim.fade_in);
        AppSession.getInstance().setCurrentData(contentData);
        startActivityForResult(intent, 200);
        if (isCascadeQuiz) {
            DataVO cascadeData = AppSession.getInstance().getDataStore().getMap().get(itemPosition);
            if (cascadeData != null) {
                AppDatabase.getInstance().markContentOpened(cascadeData.getCid(), cascadeData);
            }
        } else {
            AppDatabase.getInstance().markContentOpened(contentCid, contentData);
        }
        Utils.sendLocalBroadcast("refresh_view", this, null);
    }

    /**
     * Parses a GetCategoryContent response through ApiClient.parseContent into the session data
     * map; a null response yields an empty DataVO.
     */
    public DataVO parseContentVo(JSONObject response) throws JSONException {
        DataVO data = new DataVO();
        if (response != null) {
            String cid = response.optString("cid");
            data = apiClient.parseContent(AppSession.getInstance().getDataStore().getMap(), response, cid, false, true, false, "", "");
        }
        return data;
    }

    /**
     * Resets the audio controls even when no service is bound; exceptions are swallowed.
     */
    public final void stopAudioPlayback() {
        try {
            playAudioIcon.setImageResource(R.drawable.ic_play_arrow_gray_24);
            if (playerService != null) {
                playerService.stopPlayback();
                stopForegroundService();
            }
            audioSeekBar.setProgress(0);
        } catch (Exception localException) {
        }
    }

    /**
     * Counts downloads whose stored progress is from 0 to 99: progresses -1, 0, 55 and 100 give 2.
     */
    public final int countQueuedDownloads() {
        ArrayList<String> cidList = AppDatabase.getInstance().getDownloadedContentIds();
        int queuedCount = 0;
        for (int i = 0; i < cidList.size(); i++) {
            String cid = cidList.get(i);
            int progress = AppDatabase.getInstance().getDownloadProgress(cid);
            if (progress >= 0 && progress < 100) {
                queuedCount += 1;
            }
        }
        return queuedCount;
    }

    /**
     * A value below 0, or 100 and above, hides the progress views and restores the download icon.
     * Any other value is shown as secondary progress only.
     */
    public void refreshDownloadProgress() {
        int progress = AppDatabase.getInstance().getDownloadProgress(contentCid);
        downloadPercent = progress;
        if (progress < 0 || progress >= 100) {
            downloadProgressSection.setVisibility(View.GONE);
            topbarPercentText.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
        } else {
            downloadProgressBar.setProgress(0);
            downloadProgressBar.setSecondaryProgress(downloadPercent);
        }
    }

    /**
     * Also caches the value in downloadPercent.
     */
    public int getDownloadPercent() {
        downloadPercent = AppDatabase.getInstance().getDownloadProgress(contentCid);
        return downloadPercent;
    }

    public final void stopMediaService() {
        Intent intent = new Intent(this, MediaPlayerService.class);
        stopService(intent);
    }

    /**
     * A non-empty likeAction means the user liked or unliked here, so the list gets RESULT_OK with
     * the new count.
     */
    public final void maybeRefreshListResult() {
        if (!likeAction.equalsIgnoreCase("")) {
            setResultWithPosition(Activity.RESULT_OK);
        }
    }

    public final void showSaveNotification() {
        String downloadOptionText = getResources().getString(R.string.notification_message_content);
        startDownloadWithFilter(downloadOptionText, false);
    }

    /**
     * -1 updates the bars but keeps the labels. 100 hands over to refreshDownloadProgress, which
     * hides the progress views, and resets both labels to "0%".
     */
    public final void updateDownloadPercent(int percent) {
        downloadPercent = percent;
        downloadProgressBar.setProgress(percent);
        downloadProgressBar.setSecondaryProgress(0);
        if (percent != -1) {
            downloadPercentText.setText(percent + "%");
            topbarPercentText.setText(percent + "%");
        }
        if (percent == 100) {
            refreshDownloadProgress();
            downloadPercentText.setText("0%");
            topbarPercentText.setText("0%");
        }
    }

    /**
     * Guarded by serviceBound because unbindService throws IllegalArgumentException for a
     * connection that is not bound.
     */
    public final void unbindMediaService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    public final void onContentTap() {
    }

    /**
     * Clears the local copy after a confirmed delete. It removes the content and its "data" row,
     * tells the download manager screen, resets the icon on the main thread and ends with
     * savedLocally false.
     */
    public final void deleteDownloadedContent(String cid) {
        AppDatabase.getInstance().deleteContent(cid);
        AppDatabase.getInstance().deleteRecord(cid, "data", "_cid");
        Bundle mBundle = new Bundle();
        mBundle.putString("cidToDelete", cid);
        Utils.sendLocalBroadcast("Update_DownloadMAnager_after_delete_content", VideoPlayerScreen.this, mBundle);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(VideoPlayerScreen.this)) {
                    downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
                } else {
                    downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
                }
            }
        });
        switchSource = "switchedFromDelete";
        if (switchSource.equalsIgnoreCase("switchedFromDelete")) {
            savedLocally = false;
        } else {
            savedLocally = true;
        }
        // Video and audio also have their download cancelled through DownloadManagerView and the
        // progress views hidden.
        if (contentData.getType().equalsIgnoreCase("v") || contentData.getType().equalsIgnoreCase("audio")) {
            SharedPreferences preferences = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
            DownloadManagerView downloadDialogView = new DownloadManagerView(this, preferences);
            downloadDialogView.cancelDownloadQuietly(contentData, true);
            downloadProgressSection.setVisibility(View.GONE);
            topbarPercentText.setVisibility(View.GONE);
            downloadIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts UpNextContentTask for a non-empty up-next cid. equalsIgnoreCase(null) is always
     * false, so a null cid reaches equals; the exception is logged.
     */
    public final void hitUpNextContent(DataVO upNextVo) {
        try {
            if (!upNextVo.getUpNextCid().equalsIgnoreCase(null) && !upNextVo.getUpNextCid().equals("")) {
                new UpNextContentTask(this, upNextVo.getUpNextCid()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Utils.logException(e, "hitUpNextContentTask", "VideoPlayerScreen");
        }
    }

    /**
     * Opens the PDF through a hosted viewer page as text/html. With no app to handle it, nothing
     * happens.
     */
    public final void openPdfInViewer(Uri contentUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("http://docs.google.com/viewer?url=" + contentUri), "text/html");
            startActivity(intent);
        } catch (ActivityNotFoundException localActivityNotFoundException) {
        }
    }

    /**
     * Configures the audio seek bar from the bound service: the maximum is the duration in ms. The
     * icon shows pause while the service plays or while the session asks for playback.
     */
    public final void setupAudioSeekBar() {
        audioSeekBar.setMax(playerService.getDuration());
        if (playerService.isPlaying()) {
            playAudioIcon.setImageResource(R.drawable.ic_pause_gray_24);
        } else {
            playAudioIcon.setImageResource(R.drawable.ic_play_arrow_gray_24);
        }
        if (AppSession.getInstance().isPlaybackActive()) {
            playAudioIcon.setImageResource(R.drawable.ic_pause_gray_24);
        }
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek the player; programmatic updates from updateAudioProgress
                // just refresh the labels.
                if (fromUser)
                    playerService.seekTo(progress);
                int audioProgress = progress;
                // Milliseconds become minutes and seconds, each modulo 60: 75000 gives "1:15",
                // 65000 gives "1:05", and an hour wraps, so 3660000 gives "1:00".
                int seconds = (audioProgress / 1000) % 60;
                int minutes = (audioProgress / (60 * 1000)) % 60;
                // The buffering label is hidden and the total time written only when the seconds
                // part is non-zero, so exactly 60000 ms leaves them unchanged.
                if (seconds > 0) {
                    audioBufferingText.setVisibility(View.INVISIBLE);
                    int totalSeconds = (playerService.getDuration() / 1000) % 60;
                    int totalMinutes = (playerService.getDuration() / (60 * 1000)) % 60;
                    String totalTimeText;
                    if (totalSeconds < 10)
                        totalTimeText = totalMinutes + ":0" + totalSeconds;
                    else
                        totalTimeText = totalMinutes + ":" + totalSeconds;
                    audioDurationText.setText(totalTimeText);
                }
                String progressTimeText;
                if (seconds < 10)
                    progressTimeText = minutes + ":0" + seconds;
                else
                    progressTimeText = minutes + ":" + seconds;
                audioProgressText.setText(progressTimeText);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Binds every view, applies fonts, sizes and header colours, and wires listeners. It must run
     * after setContentView and before any method that touches the view fields. It reads appVO, so
     * onCreate sets that first.
     */
    @SuppressWarnings("deprecation")
    public final void findViews() {
        // Each typeface is created from a bundled asset file on every call.
        Typeface typefaceSemiBold = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        Typeface typefaceLight = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        Typeface typefaceExtraLight = Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");
        Typeface typefacePazooniaMedium = Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");
        Typeface typefacePazooniaRegular = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");


        playAudioLayout = (LinearLayout) findViewById(R.id.ll_play_audio);
        startVideoSection = (RelativeLayout) findViewById(R.id.startVideoSection);
        topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);
        RelativeLayout topBarLine = (RelativeLayout) findViewById(R.id.topBar);
        backSection = (RelativeLayout) findViewById(R.id.backSection);
        logoImage = (ImageThumbLayout) findViewById(R.id.logo);
        ImageThumbLayout youMightLikeImage = (ImageThumbLayout) findViewById(R.id.youMightImg);
        downloadSection = (RelativeLayout) findViewById(R.id.inside_downloadSection);
        downloadIcon = (ImageView) findViewById(R.id.inside_download);
        shareSection = (RelativeLayout) findViewById(R.id.share_downloadSection);
        openInWebSection = (RelativeLayout) findViewById(R.id.open_in_web_section);
        bookmarkSection = (RelativeLayout) findViewById(R.id.btn_Inside_BookmarkSection);
        bookmarkIcon = (ImageView) findViewById(R.id.imgBookmark);
        likeSection = (RelativeLayout) findViewById(R.id.worth_itSection);
        likeIcon = (ImageView) findViewById(R.id.imgLike);
        topbarCommentSection = (RelativeLayout) findViewById(R.id.topbarCommentSection);
        commentSection = (RelativeLayout) findViewById(R.id.commentSection);
        likesSection = (RelativeLayout) findViewById(R.id.rl_likes);
        commentsSection = (RelativeLayout) findViewById(R.id.rl_comments);
        hoursAgoSection = (RelativeLayout) findViewById(R.id.hoursAgoSection);
        commentsCountText = (TextView) findViewById(R.id.txtComments);
        commentsLabelText = (TextView) findViewById(R.id.tv_comments);
        questionText = (TextView) findViewById(R.id.questiond);
        likesCountText = (TextView) findViewById(R.id.txtLikes);
        likesLabelText = (TextView) findViewById(R.id.tv_likes);
        hoursAgoText = (TextView) findViewById(R.id.hoursAgo);
        downloadProgressSection = (RelativeLayout) findViewById(R.id.progressLayout);
        downloadProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
        downloadPercentText = (TextView) findViewById(R.id.txtProgressPercentage);
        topbarPercentText = (TextView) findViewById(R.id.txtTopbarProgressPercentage);
        videoLayout = (RelativeLayout) findViewById(R.id.videolayout);
        videoImageLayout = (RelativeLayout) findViewById(R.id.videoimageLayout);
        videoThumbnail = (ImageThumbLayout) findViewById(R.id.videoimage);
        sourceUrlSection = (RelativeLayout) findViewById(R.id.srcUrlSection);
        sourceUrlText = (TextView) findViewById(R.id.srcUrl);
        youMightTitleText = (TextView) findViewById(R.id.txtYouMightLikeTitle);
        youMightTextView = (TextView) findViewById(R.id.txtYouMightLikeText);
        playButtonSection = (RelativeLayout) findViewById(R.id.playButtonSection);
        playIcon = (ImageView) findViewById(R.id.play);
        categoryInfoText = (TextView) findViewById(R.id.category_info);
        playAudioText = (TextView) findViewById(R.id.tv_play_audio);
        categoryInfoText.setTypeface(typefacePazooniaMedium);
        playAudioText.setTypeface(typefacePazooniaMedium);
        durationText = (TextView) findViewById(R.id.duration);
        scrollListView = (ParallaxScrollView) findViewById(R.id.scv);
        titleText = (TextView) findViewById(R.id.title);
        descriptionText = (TextView) findViewById(R.id.description);
        descriptionWebView = (WebView) findViewById(R.id.descriptionWebview);
        tapAwareLayout = (TapAwareRelativeLayout) findViewById(R.id.tabAwareRelativeLayout);
        youMightBackground = (RelativeLayout) findViewById(R.id.youMightBackground);
        viewOnWebSection = (RelativeLayout) findViewById(R.id.viewOnWebSection);
        viewOnWebText = (TextView) findViewById(R.id.txt_view_on_web);
        ImageView descriptionEndPoint = (ImageView) findViewById(R.id.descriptionEndPoint);
        youMightCloseButton = (ImageView) findViewById(R.id.imgYouMightClose);
        ImageView backImage = (ImageView) findViewById(R.id.back);
        topBarCommentIcon = (ImageView) findViewById(R.id.topBarCommentBackground);
        bottomBarSection = (RelativeLayout) findViewById(R.id.bottomBarButtonSection);
        recommendSection = (RelativeLayout) findViewById(R.id.bottomRecommendSection);
        youMightSection = (RelativeLayout) findViewById(R.id.youMightBeInterestedSection);
        recommendText = (TextView) findViewById(R.id.recommend);
        typeText = (TextView) findViewById(R.id.txtType);
        minsText = (TextView) findViewById(R.id.txtMins);
        trainingOverlay = (RelativeLayout) findViewById(R.id.overlayTrainingScreen);
        gotItSection = (RelativeLayout) findViewById(R.id.btnGotIt);
        fullScreenButton = (ImageView) findViewById(R.id.videoFullScreen);
        backgroundAudioText = (TextView) findViewById(R.id.txtAudiobeingPlayedInBackground);
        videoView = (CustomVideoView) findViewById(R.id.videoView);
        videoContainer = (RelativeLayout) findViewById(R.id.videoViewContainer);
        playPauseButton = (ImageView) findViewById(R.id.playPause);
        thumbnailProgressGif = (GifImageView) findViewById(R.id.vsn_thumbnailprogress);
        contentProgressBar = (ProgressBar) findViewById(R.id.progressBarContent);
        progressDotsLayout = (RelativeLayout) findViewById(R.id.vsn_progressDots_lay);
        bufferingText = (TextView) findViewById(R.id.buffering);
        audioBufferingText = (TextView) findViewById(R.id.audioBuffering);
        findViewById(R.id.bottombarimage);
        audioLayout = (RelativeLayout) findViewById(R.id.audiolayout);
        playAudioSection = (RelativeLayout) findViewById(R.id.playAudioButtonSection);
        stopAudioSection = (RelativeLayout) findViewById(R.id.stopAudioButtonSection);
        playAudioIcon = (ImageView) findViewById(R.id.newPlayAudio);
        audioProgressText = (TextView) findViewById(R.id.progressText);
        audioDurationText = (TextView) findViewById(R.id.audioDuration);
        audioSeekBar = (SeekBar) findViewById(R.id.audioSeekbar);
        downloadDescriptionText = (TextView) findViewById(R.id.txtMyDownloadDescription);
        gotItText = (TextView) findViewById(R.id.txtGotIt);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        categoryNameText = (TextView) findViewById(R.id.categoryname);

        downloadDescriptionText.setTypeface(typefaceLight);
        topbarPercentText.setTypeface(typefaceSemiBold);
        gotItText.setTypeface(typefacePazooniaRegular);
        // The top bar's layout height sets the back button width, the view-on-web and up-next
        // heights and the up-next strip width.
        toolbarHeight = topBarSection.getLayoutParams().height;

        // The starting orientation is applied here; later changes go through
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
        // A dark header, from the app settings or system dark mode, gets the light icon set and
        // white percentage text.
        if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
            topBarCommentIcon.setImageResource(R.drawable.ic_comments_new);
            likeIcon.setImageResource(R.drawable.ic_like_outline);
            bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_new);
            downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
            topbarPercentText.setTextColor(getResources().getColor(R.color.white));
        } else {
            topbarPercentText.setTextColor(getResources().getColor(R.color.dgray));
        }
        backSection.getLayoutParams().width = toolbarHeight;
        backSection.setBackgroundResource(R.drawable.button_pressed);
        downloadSection.setBackgroundResource(R.drawable.button_pressed);
        shareSection.setBackgroundResource(R.drawable.button_pressed);
        viewOnWebSection.getLayoutParams().height = toolbarHeight;
        viewOnWebSection.setBackgroundResource(R.drawable.view_on_web_pressed);
        openInWebSection.setBackgroundResource(R.drawable.button_pressed);
        topbarCommentSection.setBackgroundResource(R.drawable.button_pressed);
        // The time-ago row opens comments only when social features are allowed.
        if (appVO.isAllowSocial()) {
            hoursAgoSection.setOnClickListener(this);
            hoursAgoSection.setBackgroundResource(R.drawable.button_pressed);
        }
        likeSection.setBackgroundResource(R.drawable.button_pressed);
        bookmarkSection.setBackgroundResource(R.drawable.button_pressed);
        youMightSection.getLayoutParams().height = toolbarHeight;
        youMightBackground.getLayoutParams().width = toolbarHeight;
        float density = getResources().getDisplayMetrics().density;
        durationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getTextSize());
        titleText.setTypeface(typefaceSemiBold);
        durationText.setTypeface(typefacePazooniaMedium);
        descriptionText.setTypeface(typefaceLight);
        commentsCountText.setTypeface(typefacePazooniaMedium);
        likesCountText.setTypeface(typefacePazooniaMedium);
        hoursAgoText.setTypeface(typefacePazooniaMedium);
        likesLabelText.setTypeface(typefacePazooniaMedium);
        commentsLabelText.setTypeface(typefacePazooniaMedium);

        questionText.setTypeface(typefacePazooniaMedium);
        categoryNameText.setTypeface(typefaceSemiBold);
        recommendText.setTypeface(typefacePazooniaMedium);
        viewOnWebText.setTypeface(typefaceLight);
        sourceUrlText.setTypeface(typefaceLight);

        youMightTextView.setTypeface(typefaceSemiBold);
        youMightTitleText.setTypeface(typefaceSemiBold);
        bufferingText.setTypeface(typefaceLight);
        backgroundAudioText.setTypeface(typefaceLight);
        typeText.setTypeface(typefaceSemiBold);
        minsText.setTypeface(typefacePazooniaRegular);
        playButtonSection.setOnClickListener(this);
        playAudioSection.setOnClickListener(this);
        stopAudioSection.setOnClickListener(this);
        backSection.setOnClickListener(this);
        downloadSection.setOnClickListener(this);
        shareSection.setOnClickListener(this);
        viewOnWebSection.setOnClickListener(this);
        bookmarkSection.setOnClickListener(this);
        likeSection.setOnClickListener(this);
        openInWebSection.setOnClickListener(this);
        topbarCommentSection.setOnClickListener(this);
        likesSection.setOnClickListener(this);
        commentsSection.setOnClickListener(this);
        recommendSection.setOnClickListener(this);
        youMightCloseButton.setOnClickListener(this);
        youMightSection.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        playAudioLayout.setOnClickListener(this);
        startVideoSection.setOnClickListener(this);

        // Touches on the scroll view go through TouchGestureListener, whose fling and scroll
        // handlers return false and leave those gestures to the view.
        TouchGestureListener scrollGestureListener = new TouchGestureListener(this);
        scrollListView.setOnTouchListener(scrollGestureListener);


        // The download and social sections follow the application settings.
        if (appVO.isAllowDownload()) {
            downloadSection.setVisibility(View.VISIBLE);
        } else {
            downloadSection.setVisibility(View.GONE);
        }

        if (!appVO.isAllowSocial()) {
            commentSection.setVisibility(View.GONE);
            likeSection.setVisibility(View.GONE);
            recommendSection.setVisibility(View.GONE);
        } else {
            commentSection.setVisibility(View.VISIBLE);
            likeSection.setVisibility(View.VISIBLE);
            recommendSection.setVisibility(View.VISIBLE);
        }
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentTap();
            }
        });
        descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentTap();
            }
        });

        tapAwareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContentTap();
            }
        });

        ScrollCallback scrollCallback = new ScrollCallback() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                Rect rect = new Rect();
            }
        };

        scrollListView.setScrollCallback(scrollCallback);

        DrawableTypeRequest<String> logoBuilder = Glide.with(this).load(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon());
        logoBuilder.placeholder(R.drawable.topbar_logo);
        logoBuilder.into(logoImage);
        // The training overlay appears when the session asks for it and consumes every touch until
        // Got it is tapped.
        if (AppSession.getInstance().shouldShowTraining()) {
            trainingOverlay.setVisibility(View.VISIBLE);
        }


        trainingOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Got it hides the overlay with a fade and sets the session's training flag to false;
        // errors are ignored.
        gotItSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    trainingOverlay.setVisibility(View.GONE);
                    final Animation animationTarget = AnimationUtils.loadAnimation(VideoPlayerScreen.this, R.anim.fade_in_stop);
                    trainingOverlay.setAnimation(animationTarget);
                    AppSession.getInstance().setTrainingShown(false);
                } catch (Exception localException) {
                }
            }
        });
        // The audio bar consumes touches so they do not reach the views beneath it.
        audioLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The fullscreen button shows for 3 seconds at start and again after each touch on the
        // video. Returning false lets the video view still handle the touch.
        fullScreenButton.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fullScreenButton.setVisibility(View.GONE);
            }
        }, 3000L);

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                fullScreenButton.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fullScreenButton.setVisibility(View.GONE);
                    }
                }, 3000L);
                return false;
            }
        });
    }

    /**
     * Queues the download only when online, passing the cid's stored progress.
     */
    public void startDownloadTask(String contentUrl) {
        if (Utils.isSeamlessDataAllowed(this)) {
            DownloadManager dm = new DownloadManager(VideoPlayerScreen.this);
            dm.queueDownload(this, contentCid, AppDatabase.getInstance().getDownloadProgress(contentCid),
                    contentUrl, contentData, 2);
        }
    }

    /**
     * Returns AppDatabase.isDownloading for the current cid; the download button treats true as
     * the pause case.
     */
    public boolean isContentDownloaded() {
        return AppDatabase.getInstance().isDownloading(contentCid);
    }

    /**
     * Returns AppDatabase.isDownloadResumable; the download button checks it before the
     * downloading case.
     */
    public boolean isDownloadQueued() {
        return AppDatabase.getInstance().isDownloadResumable(contentCid);
    }

    /**
     * Branches on the result code, not the request code: 200 closes this screen, 15 offers the
     * save dialog, 16 opens the quiz and 5 finishes. 11 applies counts from the comments screen,
     * and only for request code 20.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case 200:
                closeActivity();
                break;
            case 15:
                showSaveNotificationIfNeeded();
                break;
            case 16:
                openQuizPages();
                break;
            case 5:
                finish();
                break;
            case 11:
                if ((requestCode == 20) && (data != null)) {
                    final int cCount = data.getExtras().getInt("commentsCount");
                    final int lCount = data.getExtras().getInt("likesCount");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The comment count is stored and shown only when above 0. The like
                            // text is refreshed from contentData, whose like count this result
                            // does not change.
                            if (appVO.isAllowSocial()) {
                                contentData.setComments(cCount);
                                if (cCount == 1) {
                                    commentsCountText.setText(cCount + " ");
                                } else if (cCount > 0) {
                                    commentsCountText.setText(cCount + " ");
                                }
                                likesCountText.setText(contentData.getLikes() + " ");
                            }
                        }
                    });
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With the video fullscreen, back only leaves fullscreen and reports the watched time; the
        // screen stays open.
        if (videoContainer.getVisibility() == View.VISIBLE) {
            // A position of 0 keeps the previously captured lastPosition.
            if (videoView.getCurrentPosition() > 0) {
                lastPosition = videoView.getCurrentPosition();
            }
            exitFullscreenVideo();
            stopPlaybackAndSave(false, false, lastPosition);
        } else {
            closeActivity();
        }
    }

    /**
     * Routes every click from the sections registered in findViews.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;
        String json = "";
        int id = view.getId();
        switch (id) {
            case R.id.startSurveySection:
                openQuizPages();
                break;
            case R.id.backSection:
                // Reports watched time for lastPosition and finishes; closeActivity adds the list
                // refresh broadcast and the result.
                stopPlaybackAndSave(false, true, lastPosition);
                closeActivity();
                break;
            case R.id.bottomRecommendSection:
                // Recommending needs a connection and a recommendable item. Opening the user list
                // also stops the video and returns to the thumbnail.
                if (Utils.isSeamlessDataAllowed(this)) {
                    if (contentData.isCan_recommend()) {
                        intent = new Intent(this, UserListActivity.class);
                        intent.putExtra("ContentId", contentData.getCid());
                        startActivity(intent);
                        videoView.stopPlayback();
                        mediaController = null;
                        videoLayout.setVisibility(View.VISIBLE);
                        videoContainer.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.content_not_recommendable), Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    NotificationHelper.handleNotification(this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.no_connectivity), 11, 0, false, "");
                }
                break;
            case R.id.btn_Inside_BookmarkSection:

                // Bookmarks update the icon, contentData and AppDatabase at once, then send
                // setBookmark with status "0" or "1" to Community.aspx. An
                // "action_bookmark_unsuccessful" broadcast flips the state back.
                if (contentData.isBookMarked()) {
                    if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_new);
                    } else {
                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_new);
                    }
                    contentData.setBookMarked(false);
                    AppDatabase.getInstance().setBookmarkState(contentData.getCid(), 0);
                    try {
                        JSONObject rootJsonObject = new JSONObject();
                        rootJsonObject.put("type", "setBookmark");
                        JSONObject bookmarkObjectJson = new JSONObject();
                        bookmarkObjectJson.put("channel_id", channelId);
                        bookmarkObjectJson.put("uid", userUid);
                        bookmarkObjectJson.put("cid", contentCid);
                        bookmarkObjectJson.put("bookmark_status", "0");
                        rootJsonObject.put("data", bookmarkObjectJson);
                        json = rootJsonObject.toString();
                        Utils.logMessage("d", "request json", "==" + json);
                    } catch (Exception e) {
                        Utils.logException(e, "onClick", VideoPlayerScreen.class.getSimpleName());
                    }
                    Utils.startDataDownloadTask(contentData, this, json, "Community.aspx", 276, -1);
                } else {
                    bookmarkIcon.setImageResource(R.drawable.ic_bookmark_filled_new);
                    contentData.setBookMarked(true);
                    AppDatabase.getInstance().setBookmarkState(contentData.getCid(), 1);
                    try {
                        JSONObject rootJsonObject = new JSONObject();
                        rootJsonObject.put("type", "setBookmark");
                        JSONObject bookmarkObjectJson = new JSONObject();
                        bookmarkObjectJson.put("channel_id", channelId);
                        bookmarkObjectJson.put("uid", userUid);
                        bookmarkObjectJson.put("cid", contentCid);
                        bookmarkObjectJson.put("bookmark_status", "1");
                        rootJsonObject.put("data", bookmarkObjectJson);
                        json = rootJsonObject.toString();
                        Utils.logMessage("d", "request json", "==" + json);
                    } catch (Exception e) {
                    }
                    Utils.startDataDownloadTask(contentData, this, json, "Community.aspx", 276, -1);
                }
                break;
            // The comment button, the comment count and the time-ago row all open the comments
            // screen.
            case R.id.topbarCommentSection:
            case R.id.rl_comments:
            case R.id.hoursAgoSection:
                openComments(false, "");
                break;
            case R.id.imgYouMightClose:
                youMightSection.setVisibility(View.GONE);
                break;
            case R.id.inside_downloadSection:
                // Without cellular permission, resume, pause and delete need no connection, but a
                // new save needs Wi-Fi. With it, every action needs a connection. A saved item
                // offers resume when resumable, pause when downloading, and delete otherwise.
                downloadPermissionGranted = Utils.isDownloadOnCellularEnabled(this.getApplicationContext(), cellularDownloadPrefs);
                if (!downloadPermissionGranted) {
                    if (savedLocally) {
                        if (isDownloadQueued()) {
                            NotificationHelper.handleNotification(this.getApplicationContext(), getResources().getString(R.string.download), getResources().getString(R.string.downloading_resume_message), 182, 0, false, contentCid);
                        } else if (isContentDownloaded()) {
                            NotificationHelper.handleNotification(this.getApplicationContext(), getResources().getString(R.string.download), getResources().getString(R.string.downloading_pause_message), 181, 0, false, contentCid);
                        } else {
                            NotificationHelper.handleNotification(this.getApplicationContext(), getResources().getString(R.string.delete_title), getResources().getString(R.string.delete_message), 177, 0, false, contentCid);
                        }
                    } else if (Utils.isWifiConnected(this)) {
                        try {
                            showSaveNotificationIfNeeded();
                        } catch (Exception localException2) {
                            Toast.makeText(this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        NotificationHelper.handleNotification(this.getApplicationContext(), getResources().getString(R.string.msgbox_title_Info), getResources().getString(R.string.go_to_settings_message), 179, 0, false, "");
                    }
                } else {
                    if (Utils.isSeamlessDataAllowed(this)) {
                        if (savedLocally) {
                            if (isDownloadQueued()) {
                                NotificationHelper.handleNotification(this.getApplicationContext(), getResources().getString(R.string.download), getResources().getString(R.string.downloading_resume_message), 182, 0, false, contentCid);
                            } else if (isContentDownloaded()) {
                                NotificationHelper.handleNotification(this.getApplicationContext(), getResources().getString(R.string.download), getResources().getString(R.string.downloading_pause_message), 181, 0, false, contentCid);
                            } else {
                                NotificationHelper.handleNotification(this.getApplicationContext(), getResources().getString(R.string.delete_title), getResources().getString(R.string.delete_message), 177, 0, false, contentCid);
                            }
                        } else {
                            try {
                                showSaveNotificationIfNeeded();
                            } catch (Exception localException2) {
                                Toast.makeText(this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.internet_not_connected), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.ll_play_audio:
                showAudioPlayer();
                break;
            case R.id.share_downloadSection:
                // Sharing needs a content URL; the shared text is the title, a blank line and the
                // URL.
                if (contentData.getContentUrl().equals("") || contentData.getContentUrl().equalsIgnoreCase("NA")) {
                    Toast.makeText(this, getResources().getString(R.string.source_not_found), Toast.LENGTH_LONG).show();
                } else {
                    try {
                        startActivity(Utils.createShareIntent(this, getPackageName(), contentData.getTitle() + "\n\n" + contentData.getContentUrl()));
                    } catch (Exception localException1) {
                        Toast.makeText(this, getResources().getString(R.string.went_wrong_try_again), Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.open_in_web_section:
            case R.id.viewOnWebSection:
                openInBrowser();
                break;
            case R.id.worth_itSection:
                // The channel id is read again before the like request is built.
                channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(getApplicationContext()), getApplicationContext());
                Utils.logMessage("d", "is fav==", "==" + contentData.isFav());
                // The stored like state decides the direction. An unlike lowers the shown count by
                // one when it is above 0, and non-numeric text is ignored. likeAction records the
                // change for the result sent on close.
                if (AppDatabase.getInstance().isLiked(contentCid)) {
                    try {
                        int currLikes = Integer.parseInt(likesCountText.getText().toString().trim());
                        if (currLikes > 0) {
                            likesCountText.setText("" + (currLikes - 1));
                        }
                    } catch (Exception localException2) {
                    }
                    if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                        likeIcon.setImageResource(R.drawable.ic_like_outline);
                    } else {
                        likeIcon.setImageResource(R.drawable.ic_like_outline);
                    }
                    contentData.setFav(false);
                    likeAction = "decremented";
                    // AppDatabase gets 0 or 1 with contentData's like count, and
                    // Utils.sendLikeRequest sends the same status with "setLike".
                    AppDatabase.getInstance().updateLikeCount(contentData.getCid(), 0, (int) contentData.getLikes());
                    Utils.sendLikeRequest(this, contentData.getCid(), userUid, channelId, "0", "setLike");
                } else {
                    try {
                        // The new text is contentData's like count plus one, not the shown text
                        // plus one: 12 stored likes show "13".
                        long likeCount = (int) contentData.getLikes() + 1;
                        likesCountText.setText("" + likeCount);
                    } catch (Exception e) {
                    }
                    likeIcon.setImageResource(R.drawable.ic_like_filled);
                    contentData.setFav(true);
                    likeAction = "incremented";
                    AppDatabase.getInstance().updateLikeCount(contentData.getCid(), 1, (int) contentData.getLikes());
                    Utils.sendLikeRequest(this, contentData.getCid(), userUid, channelId, "1", "setLike");
                }
                break;
            case R.id.rl_likes:
                openComments(false, "LIKE_KF");
                break;
            case R.id.stopAudioButtonSection:
                stopAudioPlayback();
                break;
            case R.id.playAudioButtonSection:
                startAudioPlayback();
                break;
            case R.id.playButtonSection:
            case R.id.startVideoSection:
                // Clearing playPending makes every tap stream the video rather than only bind the
                // service.
                playPending = false;
                playOrStartVideo();
                break;
            case R.id.videoFullScreen:
                if (videoContainer.getVisibility() == View.VISIBLE)
                    exitFullscreenVideo();
                break;
            case R.id.youMightBeInterestedSection:
                try {
                    // Makes the up-next item current in the session and in "cidInfoPref", then
                    // opens it; the last argument is true when the item has no row in the "data"
                    // table. This screen finishes only if it is still the top activity.
                    final String cidToLaunch = upNextCid;
                    AppSession.getInstance().setCurrentCid(cidToLaunch);
                    AppSession.getInstance().setCurrentData(upNextData);
                    SharedPreferences prefs = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
                    Utils.saveCidInfo(VideoPlayerScreen.this, prefs, cidToLaunch, "", listItemPosition, AppSession.getInstance().getPlayerState());
                    if (AppDatabase.getInstance().existsInTable(upNextCid, "data", "_cid")) {
                        Utils.openContentOnClick(view, upNextData, listItemPosition, this, false);
                    } else {
                        Utils.logMessage("d", "opening content of ", "else statement");
                        Utils.openContentOnClick(view, upNextData, listItemPosition, this, true);
                    }
                    if (Utils.getTopActivityName(this).equals(this.getClass().getName())) {
                        finish();
                    }
                } catch (Exception e) {
                    Utils.reportError(9087, "Error in youMightBeInterestedSection click VideoScreenActivity_New :" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the thumbnail size for the new orientation. Landscape gets a fixed-width content
     * layout with fullscreen turned off through WindowFlagHelper; portrait gets a full-size one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoThumbnail(contentData.getThumburl(), contentData.getType());
        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeLayout();
            WindowFlagHelper windowFlagHelper = WindowFlagHelper.getInstance(this);
            windowFlagHelper.setFlags(0);
            windowFlagHelper.setFullscreen(false);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Sets the screen up for the cid stored in "cidInfoPref". Any failure ends in the catch below,
     * which closes the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent launchIntent = getIntent();
        super.onCreate(savedInstanceState);
        ActivityHelper.init(this);
        Utils.fillMetaVoIfEmpty();
        app.notification.ActivityHelper.setupActivity(this);
        try {
            downloadReceiver = new ActionReceiver();
            apiClient = new ApiClient(this);
            // A notification launch carries the cid in "activitytolaunch". It is stored in
            // "cidInfoPref" before loadCidInfoFromPrefs reads that file, so the notification's
            // item replaces the stored one.
            if (launchIntent != null && launchIntent.getExtras() != null && launchIntent.hasExtra("activitytolaunch")) {
                final String cidToLaunch = launchIntent.getExtras().getString("activitytolaunch");
                AppSession.getInstance().setCurrentCid(cidToLaunch);
                SharedPreferences prefs = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
                Utils.saveCidInfo(VideoPlayerScreen.this, prefs, cidToLaunch, "", itemPosition, null);
            }
            loadCidInfoFromPrefs();
            // With no stored cid, list screens are asked to load the item at itemPosition when it
            // is known, and this screen finishes.
            if (contentCid == null) {
                if (itemPosition != -1) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("itemPosition", itemPosition);
                    Utils.sendLocalBroadcast("load_specific_cid", this, bundle);
                }
                Toast.makeText(this, getResources().getString(R.string.went_wrong_try_again), Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Image galleries get a no-display theme, which must be set before setContentView.
                if (AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("ig")) {
                    setTheme(android.R.style.Theme_NoDisplay);
                }
                setContentView(R.layout.video_player_screen);
                appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
                // Phones are locked to portrait; tablets rotate freely.
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                // findViews must run before any view field is used below.
                findViews();
                downloadProgressSection.setVisibility(View.GONE);
                topbarPercentText.setVisibility(View.GONE);
                channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(getApplicationContext()), getApplicationContext());
                Utils.logMessage("d", "channelId =", "==" + channelId);
                Utils.logMessage("d", "saved cid =", "==" + contentCid);
                downloadedData = new DataVO();
                downloadedContentDb = AppDatabase.getInstance().getDownloadedContent(contentCid);

                // An entry in the downloads table makes the item offline-available and saved, but
                // only a video_downloading_table row gets the completed icon. Otherwise a cached
                // copy makes it offline-available but not saved.
                if (downloadedContentDb.getCidFromDB().equalsIgnoreCase(contentCid) && downloadedContentDb != null) {
                    Utils.logMessage("d", "old item", "showing from downloads table");
                    offlineAvailable = true;
                    savedLocally = true;
                    boolean isInVideoTable = AppDatabase.getInstance().existsInTable(contentCid, "video_downloading_table", "_videocid");
                    if (isInVideoTable) {
                        if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                            downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
                        } else {
                            downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
                        }
                    }
                } else {
                    LongJsonVO cachedContent = AppDatabase.getInstance().getCachedContent(contentCid);
                    if (cachedContent.getCidFromDB().equalsIgnoreCase(contentCid) && cachedContent != null) {
                        Utils.logMessage("d", "old item", "showing from cached data");
                        offlineAvailable = true;
                    }
                }
                // The server fetch runs even when a local copy exists; its result decides between
                // the server copy and loadDataFromDb.
                contentTask = new CategoryContentTask();
                contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // A like or comment notification opens the comments screen straight away.
                if (notificationType.equalsIgnoreCase("COMMENT_KF")) {
                    openComments(true, "COMMENT_KF");
                } else if (notificationType.equalsIgnoreCase("LIKE_KF")) {
                    openComments(true, "LIKE_KF");
                }
            }
            // Storing 0 keeps onResume from seeking to a position saved for another item.
            savePlaybackPosition(0);
            // A running service is bound only when the session has no pending playback request.
            if (!AppSession.getInstance().isPlaybackActive() && Utils.isServiceRunning(
                    this, MediaPlayerService.class.getName())) {
                bindPlaybackService();
            }
            // Reset for each new screen, which allows one delete request again.
            deleteContentAllowed = true;
        } catch (Exception e) {
            // Any failure during setup is logged, reported with code 9087 and closes the screen
            // with a toast.
            Utils.logException(e, "", "");
            Toast.makeText(this, getResources().getString(R.string.went_wrong_try_again), Toast.LENGTH_LONG).show();
            Utils.reportError(9087, "Error in VideoPlayerScreen :" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
            finish();
        }
    }

    /**
     * Unregisters the receiver and drops the binding. A service whose player never became prepared
     * is stopped, and the session playback request is cleared. The WebView is destroyed after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, downloadReceiver);
        unbindMediaService();
        if (playerService != null && !playerService.isPrepared()) {
            stopMediaService();
        }
        AppSession.getInstance().setPlaybackActive(false);
        super.onDestroy();
        if (descriptionWebView != null)
            descriptionWebView.destroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        filterDialog = null;
    }

    @Override
    public void onFileDownloadCancel() {
    }

    /**
     * Completion re-reads the progress, which hides the progress views at 100.
     */
    @Override
    public void onFileDownloadComplete(Integer result, Context context, String resultString) {
        refreshDownloadProgress();
    }

    /**
     * A started download shows the live percentage.
     */
    @Override
    public void onFileDownloadStarted() {
        restoreDownloadState();
    }

    /**
     * Clears the back stack and restarts this screen with the new intent, so onCreate reads the
     * new cid from scratch.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Utils.clearBackStack(this);
        finish();
        startActivity(intent);
        super.onNewIntent(intent);
    }

    /**
     * A visible video is paused and its position stored for onResume. pauseTimers pauses
     * JavaScript timers for every WebView in the process, and onResume undoes it.
     */
    @Override
    public void onPause() {
        if (videoView.getVisibility() == View.VISIBLE) {
            pausePlayback();
        }
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
        if (descriptionWebView != null) {
            descriptionWebView.pauseTimers();
        }
    }

    /**
     * Reloads the cid from "cidInfoPref" and marks it active in AppConfig until onStop clears it.
     * The receiver is unregistered before it is registered, so it is never registered twice.
     */
    @Override
    public void onResume() {
        loadCidInfoFromPrefs();
        AppConfig.setActiveCid(contentCid);
        Utils.unregisterLocalReceiver(this, downloadReceiver);
        registerActionReceiver();
        Utils.refreshAppState();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
        // Both preference files are loaded here, before the download button can be used.
        cellularDownloadPrefs = getSharedPreferences("download_on_cellular_info_pref", Context.MODE_PRIVATE);
        int orientation = getResources().getConfiguration().orientation;
        super.onResume();
        if (descriptionWebView != null) {
            descriptionWebView.resumeTimers();
        }
        if (contentData != null) {
            checkDownloadStatus();
        }

        // A fullscreen video resumes: playback starts, then seeks to the position stored in
        // onPause, and the audio seek bar is moved to the same value.
        if ((videoContainer.getVisibility() == View.VISIBLE) && videoView != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int savedPosition = prefs.getInt(positionPrefKey, 0);
            try {
                bufferingText.setText(getResources().getString(
                        R.string.BufferingText_Please_wait));
                bufferingText.setVisibility(View.VISIBLE);
                videoView.start();
                videoView.seekTo(savedPosition);
                audioSeekBar.setProgress(savedPosition);
            } catch (Exception e) {
                Utils.logException(e, "", "");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clears the active cid set in onResume and stores position, uid and search flag.
     */
    @Override
    public void onStop() {
        AppConfig.setActiveCid(null);
        savePlaybackState();
        super.onStop();
    }

    /**
     * Offline fallback for when the server copy has no cid. The downloads table is tried first,
     * then the cache, and whichever matches is applied through applyLoadedData. A pending session
     * playback request then starts playback with playPending set.
     */
    public final void loadDataFromDb() {
        try {
            downloadedContentDb = AppDatabase.getInstance().getDownloadedContent(contentCid);
            if (!downloadedContentDb.getCidFromDB().equalsIgnoreCase(contentCid) || downloadedContentDb == null) {
                LongJsonVO cachedContent = AppDatabase.getInstance().getCachedContent(contentCid);
                if (cachedContent.getCidFromDB().equalsIgnoreCase(contentCid) && cachedContent != null) {
                    offlineAvailable = true;
                    downloadedData = cachedContent.fnGetDataVO();
                    Utils.logMessage("d", "article image url=", "" + downloadedData.getThumburl());
                    Utils.logMessage("d", "old item", "showing from cached data");
                    applyLoadedData();
                    if (AppSession.getInstance().isPlaybackActive()) {
                        playPending = true;
                        playOrStartVideo();
                    }
                }
            } else {
                offlineAvailable = true;
                savedLocally = true;
                downloadedData = downloadedContentDb.fnGetDataVO();
                Utils.logMessage("d", "old item", "showing from downloads table");
                applyLoadedData();
                boolean isInVideoTable = AppDatabase.getInstance().existsInTable(contentData.getCid(), "video_downloading_table", "_videocid");
                if (isInVideoTable) {
                    if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                        downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
                    } else {
                        downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
                    }
                }
                if (AppSession.getInstance().isPlaybackActive()) {
                    playPending = true;
                    playOrStartVideo();
                }
            }
        } catch (Exception exception) {
            Utils.logException(exception, "loadDataFromDB", VideoPlayerScreen.class.getSimpleName());
        }
    }

    /**
     * Landscape sets the content width to the display width in pixels.
     */
    public final void setLandscapeLayout() {
        int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The position is stored even when the video was already paused.
     */
    public final void pausePlayback() {
        savedPosition = videoView.getCurrentPosition();
        if (videoView.isPlaying())
            videoView.pause();
        savePlaybackPosition(savedPosition);
    }

    /**
     * Reports whole seconds watched: 125400 ms gives 125, while 800 ms gives 0 and is reported
     * only when forced, as on completion. The field lastPosition is reset whatever the outcome;
     * the parameter of the same name shadows it.
     */
    public final void stopPlaybackAndSave(boolean isForced, boolean finishScreen, int lastPosition) {
        int seconds = 0;
        if (isForced) {
            seconds = ((lastPosition) / 1000);
        } else {
            seconds = ((lastPosition) / 1000);
        }
        this.lastPosition = 0;
        // The video is stopped only when a report is sent.
        if (seconds > 0 || isForced) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            Utils.startFetchTask(this, buildVideoWatchedJson(seconds));
        }
        if (finishScreen) {
            finish();
        }
    }

    /**
     * Reads the item selection from "cidInfoPref", with these defaults: cid null, position -1, uid
     * the user id stored for this device, search true, cascade quiz false and notification type
     * empty. The cid is also made current in the session. Errors are reported, and the fields read
     * before the failure keep their new values.
     */
    public final void loadCidInfoFromPrefs() {
        try {
            SharedPreferences preferences = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
            contentCid = preferences.getString("cid", null);
            itemPosition = preferences.getInt("position", -1);
            userUid = preferences.getString("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this)));
            searchFlag = preferences.getBoolean("search", true);
            isCascadeQuiz = preferences.getBoolean("isCascadeQuiz", false);
            notificationType = preferences.getString("notificationType", "");
            AppSession.getInstance().setCurrentCid(contentCid);
        } catch (Exception e) {
            Utils.reportError(9087, "Error in getCidInfoFromPreferences() VideoPlayerScreen :" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
        }
    }

    /**
     * Opens the comments screen with request code 20, which the result code 11 branch of
     * onActivityResult checks. The cid falls back to the session's current cid while contentData
     * is still empty, and the counts are passed as strings.
     */
    public final void openComments(boolean fromNotification, String notificationAction) {
        try {
            Intent intent = new Intent(this, CommentsDialogThemeActivity.class);
            userUid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this));
            intent.putExtra("uid", userUid);

            if (!contentData.getCid().equals("")) {
                intent.putExtra("cid", contentData.getCid());
            } else {
                intent.putExtra("cid", AppSession.getInstance().getCurrentCid());
            }
            intent.putExtra("channel_id", channelId);
            intent.putExtra("likesCount", "" + contentData.getLikes());
            intent.putExtra("commentsCount", "" + contentData.getComments());
            intent.putExtra("listItemPosition", "" + itemPosition);
            if (fromNotification) {
                intent.putExtra("fromNotifications", true);
            } else {
                intent.putExtra("fromNotifications", false);
            }
            if (notificationAction.equals("COMMENT_KF")) {
                intent.putExtra("notificationType", "COMMENT_KF");
            } else if (notificationAction.equals("LIKE_KF")) {
                intent.putExtra("notificationType", "LIKE_KF");
            } else {
                intent.putExtra("notificationType", "");
            }
            startActivityForResult(intent, 20);
        } catch (Exception e) {
            Utils.reportError(9087, "Error in openCommentsDialog VideoPlayerScreen :" + e.toString(), AppSession.getInstance().getDeviceId(this), VideoPlayerScreen.this, e);
        }
    }

    /**
     * Opens the item's URL only when the session allows external opening. Empty URLs give a toast,
     * URLs ending in ".pdf" open in the viewer page and others in a browser. A URL with no "."
     * throws in substring, and that is logged.
     */
    public final void openInBrowser() {
        try {
            if (AppSession.getInstance().isExternalOpenAllowed()) {
                if (contentData != null) {
                    String url = contentData.getContentUrl();
                    if (url.length() <= 0 || contentData.getContentUrl().equalsIgnoreCase("")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.source_not_found), Toast.LENGTH_SHORT).show();
                    } else {
                        String ext = contentData.getContentUrl().substring(contentData.getContentUrl().lastIndexOf("."), contentData.getContentUrl().length());
                        if (ext.equalsIgnoreCase(".pdf")) {
                            openPdfInViewer(Uri.parse(contentData.getContentUrl()));
                        } else {
                            openInExternalBrowser(contentData.getContentUrl());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "fnOpenInBrowser", VideoPlayerScreen.class.getSimpleName());
        }
    }

    /**
     * A missing browser throws ActivityNotFoundException here, and openInBrowser's catch logs it.
     */
    public final void openInExternalBrowser(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Remembers the path, then either starts the service with it or toggles the running one.
     * Starting needs a connection even for a local file; offline, the play button comes back
     * instead.
     */
    public final void playAudioFromPath(String path) {
        try {
            audioUrl = path;
            if (!Utils.isServiceRunning(this, MediaPlayerService.class.getName())) {
                showBackgroundMessage(getResources().getString(R.string.audio_will_play_in_background));
                if (Utils.isSeamlessDataAllowed(this)) {
                    // Only remote URLs show the buffering label.
                    if (audioUrl.contains("http://") || audioUrl.contains("https://")) {
                        audioBufferingText.setVisibility(View.VISIBLE);
                    }
                    // The service is started with the path and cid and then bound;
                    // onServiceConnected updates the controls.
                    startMediaService(path, "action.PLAY");
                    bindPlaybackService();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.internet_not_connected), Toast.LENGTH_LONG).show();
                    backgroundAudioText.setVisibility(View.GONE);
                    audioLayout.setVisibility(View.GONE);
                    playButtonSection.setVisibility(View.VISIBLE);
                }
            } else {
                toggleAudioPlayback();
            }
        } catch (Exception localException) {
        }
    }

    /**
     * Looks for "<cid>.mp3" in the Audios folder under AppConfig.rootPath, then under the app's
     * files directory. A file found in either place is played and reported to VideoAccessed.aspx.
     */
    public final void prepareAudioPlayback() {
        String url;
        if (Utils.isExternalStorageAvailable()) {
            url = AppConfig.rootPath + "/dhq/Audios/" + contentCid + ".mp3";
            File file = new File(url);
            if (file.exists()) {
                playAudioFromPath(file.getAbsolutePath());
                String accessJson = apiClient.buildParams(userUid, contentCid, "uid", "cid").toString();
                apiClient.sendAsync(this, accessJson, "VideoAccessed.aspx", true, 276);
            } else {
                url = getFilesDir() + "/dhq/Audios/" + contentCid + ".mp3";
                file = new File(url);
                if (file.exists()) {
                    playAudioFromPath(file.getAbsolutePath());
                    String accessJson = apiClient.buildParams(userUid, contentCid, "uid", "cid").toString();
                    apiClient.sendAsync(this, accessJson, "VideoAccessed.aspx", true, 276);
                } else {
                    // With no file in either place, the stale download row is removed and the
                    // session content's audio URL is tried, then contentData's; "", "NA" and
                    // "null" count as missing. If both are missing, the play button comes back and
                    // the playback request is cleared. Error 175 is reported in every case of this
                    // branch.
                    AppDatabase.getInstance().deleteRecord(contentCid, "video_downloading_table", "_videocid");
                    try {
                        if (!AppSession.getInstance().getCurrentContent().getAudioUrl().equals("")
                                && !AppSession.getInstance().getCurrentContent().getAudioUrl().equalsIgnoreCase("NA")
                                && !AppSession.getInstance().getCurrentContent().getAudioUrl().equalsIgnoreCase("null")) {
                            playAudioFromPath(AppSession.getInstance().getCurrentContent().getAudioUrl());
                        } else if (!contentData.getAudioUrl().equals("") && !contentData.getAudioUrl().equalsIgnoreCase("NA")
                                && !contentData.getAudioUrl().equalsIgnoreCase("null")) {
                            playAudioFromPath(contentData.getAudioUrl());
                        } else {
                            audioLayout.setVisibility(View.GONE);
                            playButtonSection.setVisibility(View.VISIBLE);
                            AppSession.getInstance().setPlaybackActive(false);
                            Toast.makeText(this, getResources().getString(R.string.audio_not_available), Toast.LENGTH_LONG).show();
                        }
                        Utils.reportError(175, "URL " + url + " Error:" + url, AppSession.getInstance().getDeviceId(this), this, null);
                    } catch (Exception e) {
                        Utils.logException(e, "", "");
                    }
                }
            }
        } else {
            // Without external storage the same URL fallback is used, and a storage-removed
            // notification is always shown.
            if (!AppSession.getInstance().getCurrentContent().getAudioUrl().equals("")
                    && !AppSession.getInstance().getCurrentContent().getAudioUrl().equalsIgnoreCase("NA")
                    && !AppSession.getInstance().getCurrentContent().getAudioUrl().equalsIgnoreCase("null")) {
                playAudioFromPath(AppSession.getInstance().getCurrentContent().getAudioUrl());
            } else if (!contentData.getAudioUrl().equals("") && !contentData.getAudioUrl().equalsIgnoreCase("NA")
                    && !contentData.getAudioUrl().equalsIgnoreCase("null")) {
                playAudioFromPath(contentData.getAudioUrl());
            } else {
                Toast.makeText(this, getResources().getString(R.string.audio_not_available), Toast.LENGTH_SHORT).show();
            }
            NotificationHelper.handleNotification(this, getResources().getString(R.string.video_playing_error), getResources().getString(R.string.sdcard_removed), 175, 0, false, "");
        }
    }

    /**
     * Shows the completed icon and marks the item saved; non-media items also get a saved
     * notification here.
     */
    public final void markDownloadSaved() {
        if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
            downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
        } else {
            downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
        }
        switchSource = "switchedFromDownloads";
        if (!contentData.getType().equals("v") && !contentData.getType().equals("audio")) {
            NotificationHelper.handleNotification(this, getResources().getString(R.string.saved_title),
                    getResources().getString(R.string.saved_message), 11, 0, false, "");
        }
        if (switchSource.equalsIgnoreCase("switchedFromDelete")) {
            savedLocally = false;
        } else {
            savedLocally = true;
        }
    }

    /**
     * Plays a downloaded video through VideoPlayerDialog, looking for "<cid>.mp4" under
     * AppConfig.rootPath and then under the files directory. Missing external storage only shows a
     * notification.
     */
    public final void playVideoOffline() {
        if (!Utils.isExternalStorageAvailable()) {
            NotificationHelper.handleNotification(this, getResources().getString(R.string.video_playing_error), getResources().getString(R.string.sdcard_removed), 175, 0, false, "");
        } else {
            String url = AppConfig.rootPath + "/dhq/Videos/" + contentCid + ".mp4";
            File file = new File(url);
            if (file.exists()) {
                openVideoPlayerDialog(file.getAbsolutePath());
                String accessJson = apiClient.buildParams(userUid, contentCid, "uid", "cid").toString();
                apiClient.sendAsync(this, accessJson, "VideoAccessed.aspx", true, 276);
            } else {
                url = getFilesDir() + "/dhq/Videos/" + contentCid + ".mp4";
                file = new File(url);
                if (file.exists()) {
                    openVideoPlayerDialog(file.getAbsolutePath());
                    String accessJson = apiClient.buildParams(userUid, contentCid, "uid", "cid").toString();
                    apiClient.sendAsync(this, accessJson, "VideoAccessed.aspx", true, 276);
                } else {
                    // When the file is missing, the download row is removed, the play icon reset
                    // and a content-deleted notification shown.
                    AppDatabase.getInstance().deleteRecord(contentCid, "video_downloading_table", "_videocid");
                    playIcon.setBackgroundResource(R.drawable.inside_play);
                    try {
                        NotificationHelper.handleNotification(this, getResources().getString(R.string.video_playing_error), getResources().getString(R.string.content_deleted_by_user), 175, 0, false, "");
                        Utils.reportError(175, "URL " + url + " Error:" + url, AppSession.getInstance().getDeviceId(this), this, null);
                    } catch (Exception e) {
                        Utils.logException(e, "", "");
                    }
                }
            }
        }
    }

    /**
     * Hands the file path, item details and the item's med_url to VideoPlayerDialog, then marks
     * the item opened and asks lists to refresh.
     */
    public final void openVideoPlayerDialog(String videoPath) {
        Intent intent = new Intent(this, VideoPlayerDialog.class);
        intent.putExtra("path", videoPath);
        intent.putExtra("position", itemPosition);
        intent.putExtra("uid", userUid);
        intent.putExtra("cid", contentCid);
        intent.putExtra("title", contentData.getTitle());
        intent.putExtra("encrytUrl", contentData.getMed_url());
        startActivity(intent);
        AppDatabase.getInstance().markContentOpened(contentCid, contentData);
        Utils.sendLocalBroadcast("refresh_view", this, null);
    }

    /**
     * Survey ("s") and quiz ("q") both open QuizPagesActivity; other types do nothing.
     */
    public final void openQuizPages() {
        try {
            if (contentData.getType().equalsIgnoreCase("s")) {
                openActivityWithPosition(QuizPagesActivity.class);
            } else if (contentData.getType().equalsIgnoreCase("q")) {
                openActivityWithPosition(QuizPagesActivity.class);
            }
        } catch (Exception localException) {
        }
    }

    /**
     * Switches the bound service between playing and paused; playerService must be non-null.
     * Pausing drops the foreground notification. Playing posts the notification only if the
     * service already reports playing right after play().
     */
    public final void toggleAudioPlayback() {
        if (playerService.isPlaying()) {
            playAudioIcon.setImageResource(R.drawable.ic_play_arrow_gray_24);
            stopForegroundService();
            playerService.pause();
        } else {
            if (audioUrl != null && (audioUrl.contains("http://") || audioUrl.contains("https://"))) {
                audioBufferingText.setVisibility(View.VISIBLE);
            }
            playAudioIcon.setImageResource(R.drawable.ic_pause_gray_24);
            playerService.play();
            if (playerService.isPlaying()) {
                showPlaybackNotification(contentCid, "audio", AppSession.getInstance().getCurrentContent().getTitle(), getResources().getString(R.string.mediaplaying), 1, false, false);
            }
            refreshAudioUi();
            showBackgroundMessage(getResources().getString(R.string.audio_will_play_in_background));
        }
    }

    /**
     * Shows the progress views without secondary progress, then the current percentage.
     */
    public void restoreDownloadState() {
        updateDownloadProgressUi(false);
        updateDownloadPercent(getDownloadPercent());
    }

    /**
     * Makes the loaded DataVO current for this screen and the session and takes its cid as
     * contentCid. It then fills the views and, for video only, the thumbnail.
     */
    public final void applyLoadedData() {
        contentData = downloadedData;
        AppSession.getInstance().setCurrentData(contentData);
        Utils.logMessage("d", "title of datavo ", "=" + contentData.getTitle());

        if (contentData != null) {
            contentCid = contentData.getCid();

            populateContentValues();
            if (contentData.getType().equalsIgnoreCase("v")) {
                updateVideoThumbnail(contentData.getThumburl(), contentData.getType());
            }
            downloadPercent = getDownloadPercent();
        }
    }

    /**
     * Receives the actions registered in registerActionReceiver; extras come nested in a "bundle"
     * bundle. Actions are matched in one if-else chain, and a failed bookmark is checked
     * separately afterwards. All exceptions are swallowed.
     */
    public class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("Start_Download")) {
                    restoreDownloadState();
                } else if (intent.getAction().equals("action_progress_update")) {
                    Bundle mBundle = intent.getExtras().getBundle("bundle");
                    int progress = mBundle.getInt("action_progress_update");

                    updateDownloadPercent(progress);
                } else if (intent.getAction().equals("Stop_Download")) {
                    refreshDownloadProgress();
                } else if (intent.getAction().equals("action_update_likes_views_on_list")) {
                    // toggleLike applies the change from the stored like state.
                    toggleLike();
                } else if (intent.getAction().equals("action.PLAY")) {
                    toggleAudioPlayback();
                } else if (intent.getAction().equals("action.STOP")) {
                    stopAudioPlayback();
                } else if (intent.getAction().equals("action_delete_content")) {
                    // Sends the delete request to ContentDownload.aspx only while the static flag
                    // allows it, then blocks further requests.
                    if (deleteContentAllowed) {
                        String json = Utils.buildDownloadContentDeleteJson(VideoPlayerScreen.this, contentCid);
                        Utils.sendServiceRequest(VideoPlayerScreen.this, "downloadContentDelete", json, "ContentDownload.aspx", 276);
                        deleteContentAllowed = false;
                    }
                } else if (intent.getAction().equals("action_no_delete_content")) {
                    // When the content is not deleted, the completed icon is shown again on the
                    // main thread.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(VideoPlayerScreen.this)) {
                                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
                            } else {
                                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
                            }
                        }
                    });
                } else if (intent.getAction().equals("action_Delete_successfull")) {
                    // The cid to clear comes from the broadcast, not from contentCid.
                    Bundle bundle = intent.getExtras().getBundle("bundle");
                    String cid = bundle.getString("cidToDelete");
                    deleteDownloadedContent(cid);
                } else if (intent.getAction().equals("action_Delete_unsuccessfull")) {
                    showToast(getResources().getString(R.string.Message_Content_not_deleted));
                } else if (!intent.getAction().equals("action_delete_content")) {
                    // After a confirmed save, progress 0 of 1 is recorded, the item is marked
                    // saved, and the download starts from the URL in the bundle. The session
                    // item's download count is raised by 1.
                    if (intent.getAction().equals("action_save_successfull")) {
                        audioPositionMs = 0L;
                        audioDurationMs = 1L;
                        Bundle bundle = intent.getExtras().getBundle("bundle");
                        String url = bundle.getString("urlToDownload");
                        bundle.getString("cidToDelete");
                        saveDownloadProgress(audioPositionMs, audioDurationMs);
                        markDownloadSaved();
                        startContentDownload(url);
                        AppDatabase.getInstance().updateDownloadCount(AppSession.getInstance().getCurrentCid(), 1L);
                    } else if (intent.getAction().equals("action_save_unsuccessfull")) {
                        showToast(getResources().getString(R.string.Message_content_not_saved));
                    } else if (intent.getAction().equals("finish_all_activities_close_app")) {
                        finish();
                    }
                }
                // A failed bookmark carrying itemPosition -1 is reverted by flipping the stored
                // state and the icon on the main thread.
                if (intent.getAction().equals("action_bookmark_unsuccessful")) {
                    Bundle bundle = intent.getExtras().getBundle("bundle");
                    int bookmarkPos = bundle.getInt("itemPosition");
                    if (bookmarkPos == -1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (AppDatabase.getInstance().isBookmarked(contentCid)) {
                                    AppDatabase.getInstance().setBookmarkState(contentCid, 0);
                                    if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(VideoPlayerScreen.this)) {
                                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_new);
                                    } else {
                                        bookmarkIcon.setImageResource(R.drawable.ic_bookmark_outline_new);
                                    }
                                    contentData.setBookMarked(false);
                                } else {
                                    AppDatabase.getInstance().setBookmarkState(contentCid, 1);
                                    bookmarkIcon.setImageResource(R.drawable.ic_bookmark_filled_new);
                                    contentData.setBookMarked(true);
                                }
                            }
                        });
                    }
                }
            } catch (Exception localException) {
            }
        }
    }

    /**
     * Fetches the item from GetCategoryContent.aspx and chooses between the server copy, the
     * offline copy and an error state.
     */
    public class CategoryContentTask extends AsyncTask<String, String, String> {
        public String responseJson;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shows the loading dots and blocks recommend until content arrives.
            progressDotsLayout.setVisibility(View.VISIBLE);
            thumbnailProgressGif.setVisibility(View.GONE);
            contentProgressBar.setVisibility(View.VISIBLE);
            recommendSection.setClickable(false);
        }

        @Override
        public String doInBackground(String... params) {
            // Uses the session's current cid, which loadCidInfoFromPrefs has set.
            String cid = AppSession.getInstance().getCurrentCid();
            String uid = userUid;
            JSONObject contentJsonObject = buildContentJson(channelId, cid, uid);
            try {
                // Offline with no local copy returns "offline". Offline with a local copy returns
                // null and leaves downloadedData as it was.
                if (Utils.isSeamlessDataAllowed(VideoPlayerScreen.this)) {
                    responseJson = apiClient.postRequest(contentJsonObject.toString(), "GetCategoryContent.aspx", 276);
                } else if (!offlineAvailable && !savedLocally) {
                    return "offline";
                }
            } catch (JSONException e) {
                Utils.reportError(9087, "Error in GetKnowledgeFeedLongJsonAsync VideoPlayerScreen :GetCategoryContent.aspx" + e.toString(), AppSession.getInstance().getDeviceId(VideoPlayerScreen.this), VideoPlayerScreen.this, e);
                Utils.logException(e, "", "");
            }
            return responseJson;
        }

        @Override
        public void onPostExecute(String jsonResponse) {
            super.onPostExecute(jsonResponse);
            try {
                if (progressDotsLayout.getVisibility() == View.VISIBLE) {
                    progressDotsLayout.setVisibility(View.GONE);
                }
                // A real response is parsed into downloadedData and the up-next lookup is started.
                // "timedout" and "offline" show a notification only when no local copy exists.
                if (jsonResponse != null) {
                    if (!jsonResponse.equalsIgnoreCase("timedout") && !jsonResponse.equalsIgnoreCase("offline")) {
                        JSONObject jsonObject = parseJson(jsonResponse);
                        downloadedData = parseContentVo(jsonObject);
                        hitUpNextContent(downloadedData);
                    } else if (jsonResponse.equalsIgnoreCase("timedout")) {
                        if (!offlineAvailable && !savedLocally) {
                            NotificationHelper.handleNotification(VideoPlayerScreen.this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.connection_timeout_exception), 11, 0, false, "");
                        }
                    } else if (jsonResponse.equalsIgnoreCase("offline")) {
                        if (!offlineAvailable && !savedLocally) {
                            NotificationHelper.handleNotification(VideoPlayerScreen.this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.no_connectivity), 11, 0, false, "");
                        }
                    } else if (jsonResponse.contains("resp")) {
                        try {
                            JSONObject jResp = new JSONObject(jsonResponse);
                            if (jResp.optString("resp").equals("0") && !offlineAvailable && !savedLocally) {
                                NotificationHelper.handleNotification(VideoPlayerScreen.this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.server_exception), 11, 0, false, "");
                            }
                        } catch (JSONException e) {
                        }
                    }
                }
                // A parsed item with a cid is applied, checked for a finished download and stored:
                // a new row when it is not offline-available, an update when it is, and a saved
                // copy for locally saved items. A pending session playback request then starts
                // playback.
                if (downloadedData.getCid().length() > 0) {
                    applyLoadedData();
                    recommendSection.setClickable(true);
                    markDownloadCompleted();
                    ActivityHelper.init(VideoPlayerScreen.this);
                    if (!savedLocally) {
                        if (AppSession.getInstance().getCurrentContent() != null && !AppSession.getInstance().getCurrentContent().getCid().equals("")) {
                            if (!offlineAvailable) {
                                AppDatabase.getInstance().saveContentData(contentCid, AppSession.getInstance().getCurrentContent());
                            } else {
                                AppDatabase.getInstance().updateContent(AppSession.getInstance().getCurrentContent().getCid(), AppSession.getInstance().getCurrentContent());
                            }
                        }
                    } else {
                        AppDatabase.getInstance().saveContentData(AppSession.getInstance().getCurrentContent().getCid(), AppSession.getInstance().getCurrentContent());
                    }
                    if (AppSession.getInstance().isPlaybackActive()) {
                        playPending = true;
                        playOrStartVideo();
                    }
                } else if (!offlineAvailable && !savedLocally) {
                    // With no item and no local copy, the video area is hidden and the actions
                    // that need content are disabled.
                    videoLayout.setVisibility(View.GONE);
                    likeSection.setClickable(false);
                    bookmarkSection.setClickable(false);
                    topbarCommentSection.setClickable(false);
                    downloadSection.setClickable(false);
                } else {
                    // Otherwise the local copy is shown through loadDataFromDb.
                    loadDataFromDb();
                }
            } catch (Exception e) {
                Utils.reportError(9087, "Error in PostExecute GetKnowledgeFeedLongJsonAsync VideoPlayerScreen :GetCategoryContent.aspx" + e.toString(), AppSession.getInstance().getDeviceId(VideoPlayerScreen.this), VideoPlayerScreen.this, e);
            } finally {
                // The finally block starts the up-next lookup for downloadedData even when the
                // steps above failed.
                hitUpNextContent(downloadedData);
            }
        }
    }

    /**
     * Class to get stream url for playing video's online
     */
    public class StreamUrlTask extends AsyncTask<String, String, String> {
        /**
         * Holds the activity for context and resources, plus its own ApiClient.
         */
        public Activity activity;
        public String cid;
        public ApiClient apiClient;

        public StreamUrlTask(Activity a, String cid) {
            this.activity = a;
            this.cid = cid;
            apiClient = new ApiClient(a);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            bufferingText.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            // Sends {"type":"GetStream","data":{"uid","cid"}} to GetStreamUrl.aspx. Offline
            // returns "offline" and failures return null; onPostExecute ignores both.
            String json = null;
            if (Utils.isSeamlessDataAllowed(activity)) {
                try {
                    JSONObject dataJson = new JSONObject();
                    JSONObject innerJson = new JSONObject();
                    innerJson.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(activity)));
                    innerJson.put("cid", cid);
                    dataJson.put("type", "GetStream");
                    dataJson.put("data", innerJson);
                    json = apiClient.postRequest(dataJson.toString(), "GetStreamUrl.aspx", 9065);
                } catch (Exception e) {
                    Utils.logException(e, "doInBackground", VideoPlayerScreen.class.getSimpleName());
                    json = null;
                }
            } else {
                return "offline";
            }
            return json;
        }

        @Override
        public void onPostExecute(String json) {
            super.onPostExecute(json);
            if (json != null) {
                try {
                    if (!json.equals("offline") && !json.equals("timedout")) {
                        JSONObject jsonResponse = new JSONObject(json);
                        // A returned URL is kept in pendingStreamUrl for later plays. It starts
                        // only if it is not empty, "NA" or "null" and the video container is still
                        // showing; otherwise the unavailable path runs.
                        if (jsonResponse.has("http_stream_url")) {
                            pendingStreamUrl = jsonResponse.optString("http_stream_url");
                            if (!pendingStreamUrl.equals("") && !pendingStreamUrl.equalsIgnoreCase("NA") && !pendingStreamUrl.equalsIgnoreCase("null")
                                    && videoContainer.getVisibility() == View.VISIBLE) {
                                startVideoPlayback(pendingStreamUrl);
                            } else {
                                showStreamUnavailable();
                            }
                        } else if (jsonResponse.has("resp")) {
                            // A "resp" of 0 or 1 adds a server error notification, and any "resp"
                            // ends in the unavailable path.
                            String responseCode = jsonResponse.getString("resp");
                            if (responseCode.equalsIgnoreCase("0") || responseCode.equalsIgnoreCase("1")) {
                                NotificationHelper.handleNotification(activity, activity.getResources().getString(R.string.systemmessage), activity.getResources().getString(R.string.server_exception), 20, 0, true, "");
                            }
                            showStreamUnavailable();
                        }
                    }
                } catch (Exception e) {
                    Utils.logException(e, "onPostExecute", VideoPlayerScreen.class.getSimpleName());
                }
            }
        }
    }

    /**
     * Feeds scroll-view touches to a GestureDetector; its fling and scroll handlers return false
     * so those gestures are not consumed.
     */
    public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        public GestureDetector gestureDetector;

        public TouchGestureListener(Context context) {
            this(context, null);
        }

        /**
         * With no detector given, one is created with this object as its listener.
         */
        public TouchGestureListener(Context context, GestureDetector gestureDetector) {
            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(context, this);
            }
            this.gestureDetector = gestureDetector;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return super.onSingleTapUp(event);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            event.getAction();
            return gestureDetector.onTouchEvent(event);
        }

    }

    /**
     * Creates the pending "-1" row with the URL when none exists, queues the download and shows
     * the progress views. Offline, it shows a no-connectivity notification instead.
     */
    public void startContentDownload(String url) {
        if (Utils.isSeamlessDataAllowed(this)) {
            if (!AppDatabase.getInstance().existsInTable(contentCid, "video_downloading_table", "_videocid")) {
                AppDatabase.getInstance().updateDownloadState(contentCid, "-1", "true", url);
            }
            startDownloadTask(url);
            updateDownloadProgressUi(false);
        } else {
            NotificationHelper.handleNotification(this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.no_connectivity), 11, 0, false, "");
        }
    }

    public final void showDownloadFilterDialog(final String title) {
        try {
            // The dialog appears only while progress is 0 or less and the item is not in
            // saveToDownloads. Back presses and outside taps cannot cancel it.
            if (AppDatabase.getInstance().getDownloadProgress(contentData.getCid()) <= 0 && !AppDatabase.getInstance().existsInTable(contentData.getCid(), "saveToDownloads", "_cid")) {
                filterDialog = new Dialog(this, android.R.style.Theme_Dialog);
                filterDialog.setCancelable(false);
                filterDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, -16777216);
                filterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                QualityDialog quallityDialog = new QualityDialog(this, filterDialog, title, contentData);
                quallityDialog.setupView(R.layout.videofilter);
                filterDialog.setContentView(quallityDialog.getRootView());
                filterDialog.show();
                filterDialog.setOnDismissListener(this);

                // The confirm button sends a "saveToDb" request to ContentDownload.aspx with the
                // size in KB and the URL chosen in QualityDialog, then closes the dialog.
                quallityDialog.getTypeButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String fileSize = Utils.buildDownloadJson(VideoPlayerScreen.this, contentCid, "KB");
                        String saveToDb = "saveToDb";
                        Utils.postToServer(VideoPlayerScreen.this, saveToDb, fileSize, "ContentDownload.aspx", 276, QualityDialog.selectedUrl);

                        filterDialog.dismiss();
                    }
                });
                // The other button only re-enables the audio play icon and closes the dialog.
                quallityDialog.getCategoryButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setPlayAudioEnabled(true);
                        filterDialog.dismiss();
                    }
                });
            }

        } catch (Exception localException) {
            Utils.logException(localException, "createFilterDialog", VideoPlayerScreen.class.getSimpleName());
        }
    }

    /**
     * Starts the service with the given action, and the path and current cid as extras.
     */
    public final void startMediaService(String path, String action) {
        Intent i = new Intent(this, MediaPlayerService.class);
        i.setAction(action);
        i.putExtra("path", path);
        i.putExtra("cid", contentCid);
        startService(i);
    }

    /**
     * Starts the stream with a new MediaController. Pausing reports watched time for lastPosition,
     * preparing starts positionPoller on a new thread, and completion leaves fullscreen and
     * reports the full duration. Any setup failure shows a toast and finishes.
     */
    public void startVideoPlayback(String url) {
        try {
            mediaController = new MediaController(VideoPlayerScreen.this);
            mediaController.setAnchorView(videoView);
            videoView.setPlaybackListener(new CustomVideoView.PlaybackListener() {
                @Override
                public void onPause() {
                    stopPlaybackAndSave(false, false, lastPosition);
                }

                @Override
                public void onPlay() {
                }
            });
            videoView.setVideoUri(Uri.parse(url));
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            videoView.start();
            videoView.setVisibility(View.VISIBLE);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    pollingStopped = false;
                    new Thread(positionPoller).start();
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (mediaPlayer != null) {
                        int duration = mediaPlayer.getDuration();
                        exitFullscreenVideo();
                        stopPlaybackAndSave(true, false, duration);
                    }
                }

            });
            // Returning false makes MediaPlayer call the completion listener after an error, so
            // errors also leave fullscreen and send a forced report.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return false;
                }
            });
        } catch (Exception e) {
            Utils.logMessage("e", "Error", e.getMessage());
            Toast.makeText(this, getResources().getString(R.string.video_cannot_play_tryAgain), Toast.LENGTH_LONG).show();
            finish();
            Utils.logException(e, "", "");
        }
    }

    /**
     * Set by the main-thread check in positionPoller to end its loop, and reset whenever a stream
     * is prepared.
     */
    public boolean pollingStopped = false;

    // Waits until the stream starts moving, then hides the buffering text once
    public Runnable positionPoller = new Runnable() {
        @Override
        public void run() {
            // Polls every 250 ms while the position is 0. Once it moves, a check is posted to the
            // main thread, and the loop exits on the first pass after that check sets
            // pollingStopped.
            try {
                while (true) {
                    if (videoView.getCurrentPosition() != 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Buffering counts as over when playback is past savedPosition or
                                // the position is more than 2 ms below it. With savedPosition
                                // 10000, a playing position of 10500 passes, and so does any
                                // position of 9000.
                                if ((videoView.isPlaying() && videoView.getCurrentPosition() > savedPosition) || videoView.getCurrentPosition() < savedPosition - 2) {
                                    bufferingText.setVisibility(View.GONE);
                                    String message = getResources().getString(R.string.download_video_for_better_quality);
                                    showBackgroundMessage(message);
                                    pollingStopped = true;
                                }
                            }
                        });
                        if (pollingStopped)
                            return;
                    } else {
                        try {
                            Thread.sleep(250L);
                        } catch (InterruptedException e) {
                            Utils.logException(e, "", "");
                        }
                    }
                }
            } catch (Exception e) {
            }

        }
    };

    /**
     * Fetches the up-next item from contentaction.aspx and shows it through populateUpNext.
     */
    public class UpNextContentTask extends AsyncTask<Void, Void, String> {
        public Context context;
        public String upNextCid = "";

        public UpNextContentTask(Context c, String upNextCid) {
            this.context = c;
            this.upNextCid = upNextCid;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public String doInBackground(Void... params) {
            // Online requests return the raw response, "offline", "timedout", or null on failure;
            // without a connection the result is "offline".
            if (Utils.isSeamlessDataAllowed(context)) {
                String fullJson = null;
                try {
                    // Uses the activity's apiClient.
                    fullJson = apiClient.postRequest(Utils.buildContentActionJson(context, upNextCid).toString(), "contentaction.aspx", 9065);
                    if (fullJson != null && !fullJson.equals("offline") && !fullJson.equals("timedout")) {
                        return fullJson;
                    }
                    if (fullJson != null && fullJson.equals("offline")) {
                        return "offline";
                    }
                    if (fullJson != null && fullJson.equals("timedout")) {
                        return "timedout";
                    }
                } catch (Exception e) {

                }
                return fullJson;
            }
            return "offline";
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // Only a result that is not null, "offline" or "timedout" is parsed. A "resp"
                // field leaves nothing to show, and "content_json" replaces upNextData before
                // populateUpNext runs.
                if (result == null || !result.equals("offline")) {
                    if (result == null || !result.equals("timedout")) {
                        if (result != null) {
                            try {
                                JSONObject rootJsonObject = new JSONObject(result);
                                if (rootJsonObject.has("resp")) {
                                    rootJsonObject.optString("resp");
                                } else if (rootJsonObject.has("content_json")) {
                                    JSONObject contentJsonObject = rootJsonObject.getJSONObject("content_json");
                                    upNextData = apiClient.parseContent(AppSession.getInstance().getDataStore().getMap(), contentJsonObject, contentJsonObject.optString("cid"), false, true, false, "", "Push_Notification_Content_Showing");
                                    populateUpNext();
                                }
                            } catch (Exception e) {
                                Utils.logException(e, "", "");
                            }
                        }
                    }
                }
            } catch (Exception localException) {
            }
        }
    }
}
