/*
 * Shows one content item's images in a swipeable pager, with a top bar for like, bookmark,
 * comments and download and a bottom bar for recommending. While the screen is visible a
 * one-second timer counts time spent, and the pager records which image numbers were seen. onStop
 * folds the counted seconds into the current content's stored watched time. ContentAccessTask
 * posts a "galleryWatched" report built from these values when the activity is destroyed or the
 * app leaves the foreground. ImageGalleryReceiver applies local broadcasts about likes, bookmark
 * failures, saving and deletion to the buttons and the database. onCreate must load appVO, dataVO
 * and contentLayout before initViews, because initViews reads all three.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.imageloader.ImageZoomView;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.GalleryImagesVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.image.ImageLoader;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.net.ApiClient;
import app.net.LifecycleTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for every top-bar and bottom-bar section, and onClick
 * tells them apart by view id.
 */
public class ImageGalleryActivity extends AbstractAppPauseActivity implements View.OnClickListener {
    private RelativeLayout worthItSection, bookmarkSection, topbarCommentSection, topBarSection, bottomRecommendSection, contentLayout;
    /**
     * The pager is static so that the static blockParentTouch and allowParentTouch can reach it
     * without an activity reference. It holds the pager from whichever instance last ran
     * initViews.
     */
    public static ViewPager pager;
    private TextView imageDescriptionText, progressText, imageCountText, recommendText, likesText, commentsText, gotItText, doneText, downloadDescriptionText;
    private ImageView bookmarkImage, likeImage, downloadImage;
    /**
     * topBarHeight is read once in initViews and reused as the side of each square top-bar button,
     * as the bottom bar's height and as caption padding. previousListPosition is the fallback that
     * restoreSavedState uses when no position is stored.
     */
    private int topBarHeight, previousListPosition;

    private Typeface lightTypeface, regularTypeface;
    private RelativeLayout overlayTrainingScreen, gotItButton, downloadSection, doneSection;
    private DataVO dataVO;
    private AppVO appVO;
    private SharedPreferences pauseResumePrefs;
    private Toast toast;
    private int  listPosition;
    /**
     * A non-empty actionResult, set only by the like button, makes finishScreen return a result to
     * the caller.
     */
    String channelId, userId, contentId, lastAction = "", actionResult = "";
    /**
     * timeSpent is written by the timer thread and read on other threads, so every access is
     * wrapped in synchronized on the activity.
     */
    private long downloadedSize = 0, downloadTotal = 0, timeSpent;
    private ArrayList<String> imageIds = new ArrayList<String>();
    Handler handler = new Handler();
    private ImageGalleryActivity.ImageGalleryReceiver receiver;
    /**
     * callFromSavedDownloads selects what the download button does: true offers deletion and false
     * requests a save. downloadRequested limits the "saved" notification to saves started from
     * this screen.
     */
    private boolean callFromSavedDownloads = false, downloadRequested = false;
    Timer timer;
    private LifecycleTracker tracker;
    /**
     * Holds 1-based page numbers in the order they were first seen, without duplicates. For
     * example, visiting positions 0, 2 and then 0 again gives [1, 3].
     */
    private ArrayList<Integer> seenImageNumbers = new ArrayList<Integer>();

    // method to block parent touch
    public static void blockParentTouch() {
        // A value of true asks the pager and its ancestors not to intercept the current touch
        // sequence, so a child view keeps the gesture instead of the pager turning it into a page
        // swipe. The null check covers calls made before any instance has set the field.
        if (pager != null)
            pager.requestDisallowInterceptTouchEvent(true);
    }

    // method to allow parent touch
    public static void allowParentTouch() {
        // A value of false hands interception back to the pager, so later drags can change pages
        // again.
        if (pager != null)
            pager.requestDisallowInterceptTouchEvent(false);
    }

    /**
     * The local database decides both icons. The in-memory fav and bookmark flags on dataVO are
     * overwritten to match it, so later clicks branch on the stored state rather than on whatever
     * the list screen passed in.
     */
    private void updateLikeBookmarkIcons() {
        if (AppDatabase.getInstance().isLiked(dataVO.getCid())) {
            Utils.logMessage("d", "inside set values", "is data vo fav=" + dataVO.isFav());
            likeImage.setImageResource(R.drawable.ic_like_filled);
            dataVO.setFav(true);
        } else {
            Utils.logMessage("d", "inside set values", "is data vo fav=" + dataVO.isFav());
            likeImage.setImageResource(R.drawable.ic_like_outline);
            dataVO.setFav(false);
        }

        if (AppDatabase.getInstance().isBookmarked(dataVO.getCid())) {
            bookmarkImage.setImageResource(R.drawable.ic_bookmark_filled_new);
            dataVO.setBookMarked(true);
        } else {
            bookmarkImage.setImageResource(R.drawable.ic_bookmark_outline_new);
            dataVO.setBookMarked(false);
        }
    }

    /**
     * Reads the cid, position and uid from the "cidInfoPref" preferences. A missing position (-1)
     * falls back to previousListPosition, which is then updated so later calls from onResume keep
     * the last good value. For example, if the intent gave position 4 and the preferences store
     * none, listPosition stays 4. Any exception leaves the fields as they were.
     */
    protected void restoreSavedState() {
        try {
            SharedPreferences cidInfoPref = this.getSharedPreferences("cidInfoPref",
                    MODE_PRIVATE);
            // Restore preferences
            contentId = cidInfoPref.getString("cid", null);
            listPosition = cidInfoPref.getInt("position", -1);

            if (listPosition == -1)
                listPosition = previousListPosition;

            // When no uid is stored, the user id is looked up in the database by device id.
            userId = cidInfoPref.getString("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext())));

            // Publishes the restored cid to the session. contentId can still be null at this
            // point, and onCreate later fills it from dataVO.
            AppSession.getInstance().setCurrentCid(contentId);
            previousListPosition = listPosition;
        } catch (Exception e) {
        }
    }

    /**
     * true hides the top bar and the bottom recommend bar, false shows them. Each branch acts only
     * when the top bar is in the opposite state, so repeated calls change nothing. The bottom bar
     * follows the top bar's state, not its own, and is shown only when social features are on and
     * the content can be recommended.
     */
    private void toggleTopBar(boolean showHide) {
        if (topBarSection != null) {
            if (showHide) {
                if (topBarSection.getVisibility() == View.VISIBLE) {
                    topBarSection.setVisibility(View.GONE);
                    bottomRecommendSection.setVisibility(View.GONE);
                }
            } else if (topBarSection.getVisibility() == View.GONE) {
                topBarSection.setVisibility(View.VISIBLE);
                if (appVO.isAllowSocial() && dataVO.isCan_recommend())
                    bottomRecommendSection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs setContentView, appVO, dataVO and contentLayout to be set first, because it sizes
     * views from the inflated layout and registers a listener on contentLayout. It also creates
     * the adapter and the page listener that feed seenImageNumbers.
     */
    private void initViews() {
        lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);
        topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);
        bottomRecommendSection = (RelativeLayout) findViewById(R.id.bottomRecommendSection);
        topbarCommentSection = (RelativeLayout) findViewById(R.id.topbarCommentSection);
        worthItSection = (RelativeLayout) findViewById(R.id.worth_itSection);
        bookmarkSection = (RelativeLayout) findViewById(R.id.btn_Inside_BookmarkSection);
        downloadSection = (RelativeLayout) findViewById(R.id.inside_downloadSection);
        doneSection = (RelativeLayout) findViewById(R.id.doneSection);
        RelativeLayout bottombar = (RelativeLayout) findViewById(R.id.bottombar);

        progressText = (TextView) findViewById(R.id.progresss);
        imageCountText = (TextView) findViewById(R.id.topbarImageCount);
        likesText = (TextView) findViewById(R.id.txtLikes);
        commentsText = (TextView) findViewById(R.id.txtComments);
        pager = (ViewPager) findViewById(R.id.imagesgallery);
        bookmarkImage = (ImageView) findViewById(R.id.imgBookmark);
        likeImage = (ImageView) findViewById(R.id.imgLike);
        downloadImage = (ImageView) findViewById(R.id.inside_download);
        overlayTrainingScreen = (RelativeLayout) findViewById(R.id.overlayTrainingScreen);
        gotItButton = (RelativeLayout) findViewById(R.id.btnGotIt);
        downloadDescriptionText = (TextView) findViewById(R.id.txtMyDownloadDescription);
        gotItText = (TextView) findViewById(R.id.txtGotIt);
        doneText = (TextView) findViewById(R.id.done);
        recommendText = (TextView) findViewById(R.id.recommend);


        downloadDescriptionText.setTypeface(lightTypeface);
        gotItText.setTypeface(regularTypeface);
        doneText.setTypeface(lightTypeface);
        recommendText.setTypeface(regularTypeface);
        likesText.setTypeface(regularTypeface);
        commentsText.setTypeface(regularTypeface);

        // This is the declared layout-parameter height, not a measured size, because nothing has
        // been laid out yet. Every top-bar section is made square from this value.
        topBarHeight = topBarSection.getLayoutParams().height;
        topbarCommentSection.getLayoutParams().height = topBarHeight;
        downloadSection.getLayoutParams().width = topBarHeight;
        downloadSection.setBackgroundResource(R.drawable.button_pressed);
        topbarCommentSection.getLayoutParams().width = topBarHeight;
        topbarCommentSection.setBackgroundResource(R.drawable.button_pressed);
        worthItSection.getLayoutParams().width = topBarHeight;
        worthItSection.setBackgroundResource(R.drawable.button_pressed);
        bookmarkSection.getLayoutParams().width = topBarHeight;
        bookmarkSection.setBackgroundResource(R.drawable.button_pressed);
        bottomRecommendSection.getLayoutParams().height = topBarHeight;
        imageCountText.setTypeface(lightTypeface);

        downloadSection.setOnClickListener(this);
        bookmarkSection.setOnClickListener(this);
        worthItSection.setOnClickListener(this);
        topbarCommentSection.setOnClickListener(this);
        bottomRecommendSection.setOnClickListener(this);
        doneSection.setOnClickListener(this);
        contentLayout.setOnClickListener(this);

        // Whether the download button appears depends only on the app-level configuration.
        if (appVO.isAllowDownload())
            downloadSection.setVisibility(View.VISIBLE);
        else
            downloadSection.setVisibility(View.GONE);

        // Social features control the like button and the recommend bar together. onCreate hides
        // the recommend bar again afterwards when this content cannot be recommended.
        if (!appVO.isAllowSocial()) {
            worthItSection.setVisibility(View.GONE);
            bottomRecommendSection.setVisibility(View.GONE);
        } else {
            worthItSection.setVisibility(View.VISIBLE);
            bottomRecommendSection.setVisibility(View.VISIBLE);
        }

        progressText.setTypeface(lightTypeface);
        // The first image is recorded as seen here because the pager opens on it without a page
        // change being reported. With 5 images both counters read "1/5". For an empty gallery
        // nothing is recorded, so no watched report is sent later.
        if (dataVO.getImage_url().size() > 0) {
            progressText.setText("1/" + dataVO.getImage_url().size());
            imageCountText.setText("1/" + dataVO.getImage_url().size());
            imageIds.add(dataVO.getImage_url().get(0).getImage_id());
            seenImageNumbers.add(1);
        }

        pager.setPageMargin(15);
        final ImagePagerAdapter adapter = new ImagePagerAdapter(ImageGalleryActivity.this, dataVO.getImage_url());
        pager.setAdapter(adapter);
        // The offscreen limit equals the image count, so pages stay instantiated once they are
        // created instead of being destroyed and re-inflated while swiping.
        pager.setOffscreenPageLimit(dataVO.getImage_url().size());
         pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // The position is 0-based and is shown 1-based. For example, selecting position 2 of 5
            // shows "3/5" and adds 3 to seenImageNumbers once.
            @Override
            public void onPageSelected(int position) {
                 try {
                     imageCountText.setText((position+1)+"/"+dataVO.getImage_url().size());
                     if (!seenImageNumbers.contains(position+1))
                         seenImageNumbers.add(position+1);
                 }
                 catch (Exception e)
                 {
                 }
            }

        });
        // Jumps to the first page without animation.
        this.pager.setCurrentItem(0, false);

        // Opening the gallery marks the content as viewed in the local database, whether or not
        // any image loads.
        AppDatabase.getInstance().markContentViewed(contentId);

        // The training overlay appears only while the session flag is pending. Its touch listener
        // consumes every event, so the gallery underneath cannot be used until the button is
        // pressed.
        if (AppSession.getInstance().isTrainingOverlayPending())
            overlayTrainingScreen.setVisibility(View.VISIBLE);
        overlayTrainingScreen.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // disable screen touch events when on overlay
                return true;
            }
        });
        gotItButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    overlayTrainingScreen.setVisibility(View.GONE);
                    Animation fadeInStop = AnimationUtils.loadAnimation(ImageGalleryActivity.this,
                            R.anim.fade_in_stop);
                    overlayTrainingScreen.setAnimation(fadeInStop);
                    // Clearing the session flag keeps the overlay from appearing on later
                    // openings.
                    AppSession.getInstance().setTrainingOverlayPending(false);
                } catch (Exception e) {
                    Utils.logException(e, "onClick",
                            "ImageGalleryActivity");
                }
            }
        });
    }

    /**
     * Narrows the content to 70% of the display width, for example 1280 px gives 896 px. It is
     * used for landscape tablets in both onCreate and onConfigurationChanged.
     */
    private void applyTabletContentWidth() {
        int screenWidth = (int) (getWindowManager().getDefaultDisplay()
                .getWidth() * 0.7);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                screenWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(params);
    }

    private void finishScreen(boolean useSystemToast) {
        // A result is set only after a like or unlike, so the caller learns the list position and
        // the new like count. Otherwise finish leaves the result at its default.
        if (!actionResult.equalsIgnoreCase(""))
            returnResult(RESULT_OK);

        finish();
    }

    /**
     * Opens the comment screen for this content and passes ids and counts as string extras. It
     * falls back to the session's current cid when dataVO has none. The notification type is
     * reduced to "COMMENT_KF", "LIKE_KF" or "". The task flags depend on whether the app task is
     * running and whether the launch is in the same task. Failures are reported through
     * Utils.reportError.
     */
    private void openCommentsDialog(boolean fromActivityInitialization,
                                    String notificationType) {
        try {
            Intent commentsActivity = new Intent(this,
                    CommentsDialogThemeActivity.class);
            userId = AppDatabase.getInstance().getUserId(
                    AppSession.getInstance().getDeviceId(this));
            commentsActivity.putExtra("uid", userId);
            if (!dataVO.getCid().equals(""))
                commentsActivity.putExtra("cid", dataVO.getCid());
            else
                commentsActivity
                        .putExtra("cid", AppSession.getInstance().getCurrentCid());
            commentsActivity.putExtra("channel_id", channelId);
            commentsActivity
                    .putExtra("likesCount", dataVO.getLikes() + "");
            commentsActivity.putExtra("commentsCount",
                    dataVO.getComments() + "");
            commentsActivity.putExtra("listItemPosition", listPosition + "");
            if (fromActivityInitialization)
                commentsActivity.putExtra("fromNotifications", true);
            else
                commentsActivity.putExtra("fromNotifications", false);
            if (notificationType.equals("COMMENT_KF"))
                commentsActivity.putExtra("notificationType",
                        "COMMENT_KF");
            else if (notificationType.equals("LIKE_KF"))
                commentsActivity.putExtra("notificationType", "LIKE_KF");
            else
                commentsActivity.putExtra("notificationType", "");
            if (!AppSession.getInstance().isAppTaskRunning())
                commentsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!AppSession.getInstance().isSameTaskLaunch())
                commentsActivity.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivityForResult(commentsActivity, 20);
        } catch (Exception e) {
            Utils.reportError(9087, "Error in openCommentsDialog ImageGalleryActivity :"
                            + e.toString(), AppSession.getInstance().getDeviceId(this), this,
                    e);
        }
    }

    /**
     * Builds {"type":"galleryWatched","data":{uid, channelid, cid, time_spent, image_seen}}.
     * time_spent adds the live counter to the stored watched time: a stored 30 plus a counted 12
     * sends 42. image_seen holds the numbers as strings, for example ["1","3"]. If a put throws,
     * the JSON built up to that point is returned.
     */
    private String buildWatchedJson() {
        JSONObject json = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("uid", AppDatabase.getInstance().getUserId(
                    AppSession.getInstance().getDeviceId(this)));
            dataObject.put("channelid", AppDatabase.getInstance().getChannelId(
                    AppSession.getInstance().getDeviceId(this), this));
            String cidToSend = AppSession.getInstance().getCurrentContent().getCid();
            // The session's cid is preferred, and contentId is used only when that one is empty.
            if (cidToSend.equals(""))
                if (contentId != null
                        && !contentId.equals(""))
                    cidToSend = contentId;
            dataObject.put("cid", cidToSend);
            long counted;
            // This runs in doInBackground, so the counter is copied under the same lock the timer
            // thread uses.
            synchronized (this) {
                counted = timeSpent;
            }
            dataObject.put("time_spent", counted + AppSession.getInstance().getCurrentContent().getSlideWatchedTime());
            JSONArray imageSeenList = new JSONArray();
            for (int i = 0; i < seenImageNumbers.size(); i++)
                imageSeenList.put("" + seenImageNumbers.get(i));
            dataObject.put("image_seen", imageSeenList);

            json.put("type", "galleryWatched");
            json.put("data", dataObject);
        } catch (Exception e) {
        }
        return json.toString();
    }

    /**
     * Posts the watched report off the main thread. doInBackground returns "offline" when
     * Utils.isSeamlessDataAllowed is false, the server response otherwise, and null if the request
     * throws. Only a response containing "success" changes any state.
     */
    private class ContentAccessTask extends AsyncTask<Void, Void, String> {
        Context context;
        private ApiClient requester;
        String result;

        public ContentAccessTask(Context mContext) {
            context = mContext;
            requester = new ApiClient(mContext);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // Only a real response is parsed. The "offline" and "timedout" markers and a null
                // result skip parsing.
                if (result != null && !result.equals("offline")
                        && !result.equals("timedout")) {
                    JSONObject apiresponse = new JSONObject(result);
                    if (apiresponse.has("success")) {
                        // Holding the activity's monitor keeps a timer tick from landing between
                        // resetting the stored time and zeroing timeSpent, so no second is lost or
                        // counted twice.
                        synchronized (ImageGalleryActivity.this) {
                            AppSession.getInstance().getCurrentContent()
                                    .setSlideWatchedTime(0);
                            // After the stored time is set to 0, this adds back the seconds
                            // counted since the last reset, which are then zeroed.
                            accumulateWatchedTime();
                            timeSpent = 0;
                        }

                    } else if (apiresponse.has("resp")) {
                    }
                } else {
                    if (result.equals("offline")) {
                    } else if (result.equals("timedout")) {
                    }
                }
            } catch (Exception e) {
                Utils.logException(e, "onPostExecute",
                        "ImageGalleryActivity");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                if (Utils.isSeamlessDataAllowed(context))
                    result = requester.postRequest(buildWatchedJson(),
                            "ContentAccessed.aspx", 9088);
                else
                    return "offline";
            } catch (Exception e) {
            }
            return result;
        }

    }

    /**
     * Covers like-count updates, deletion, app shutdown, bookmark failure and save or delete
     * outcomes. onResume unregisters before calling this, so resuming repeatedly does not register
     * the receiver twice.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1);

        filter.addAction("action_update_likes_views");
        filter.addAction("action_update_likes_views_on_list");
        filter.addAction("action_delete_content");
        filter.addAction("action_no_delete_content");
        filter.addAction("finish_all_activities_close_app");

        filter.addAction("action_bookmark_unsuccessful");

        filter.addAction("action_save_successfull");
        filter.addAction("action_save_unsuccessfull");
        filter.addAction("action_Delete_successfull");
        filter.addAction("action_Delete_unsuccessfull");

        // registering the receiver
        Utils.registerLocalReceiver(this, filter, receiver);
    }

    /**
     * Every action except "action_update_likes_views_on_list" goes through the if-else chain, and
     * the bookmark-failure action is checked separately afterwards. Any exception, such as a
     * missing bundle, is swallowed.
     */
    private class ImageGalleryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                if (!intent.getAction().equals("action_update_likes_views_on_list")) {
                    if (intent.getAction().equals("action_update_likes_views")) {
                        Bundle galleryBundle = intent
                                .getExtras().getBundle("bundle");
                        // Sends the new count to Utils.updateLikeStatus, with a status of 1 or 0
                        // taken from the stored like state of this content.
                        int likes = galleryBundle.getInt("like_count");

                        if (AppDatabase.getInstance().isLiked(contentId))
                            Utils.updateLikeStatus(ImageGalleryActivity.this, contentId, 1, likes);
                        else
                            Utils.updateLikeStatus(ImageGalleryActivity.this, contentId, 0, likes);

                    } else if (intent.getAction().equals(
                            "action_delete_content")) {
                        // The static flag from VideoPlayerScreen allows one delete request.
                        // Clearing it after sending means repeated broadcasts send nothing more
                        // until the flag is set again.
                        if (VideoPlayerScreen.deleteContentAllowed) {
                            String json = Utils.buildDownloadContentDeleteJson(ImageGalleryActivity.this, contentId);
                            Utils.sendServiceRequest(ImageGalleryActivity.this,
                                    "downloadContentDelete", json, "ContentDownload.aspx", 276);
                            VideoPlayerScreen.deleteContentAllowed = false;

                        }
                    } else if (intent.getAction().equals(
                            "action_no_delete_content")) {
                        // The icon change is posted to the handler, which was created on the main
                        // thread when the activity was constructed.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                downloadImage.setImageDrawable(getResources().getDrawable(
                                        R.drawable.ic_download_completed_24dp));                            }
                        });
                    } else if (intent.getAction().equals(
                            "action_Delete_successfull")) {

                        Bundle bundle = intent
                                .getExtras().getBundle("bundle");
                        String toDelete = bundle.getString("cidToDelete");
                        // The cid comes from the broadcast's bundle, not from this screen's
                        // contentId.
                        onContentDeleted(toDelete);
                    } else if (intent.getAction().equals(
                            "action_Delete_unsuccessfull")) {
                        showToast(getResources().getString(
                                R.string.Message_Content_not_deleted));
                    } else if (intent.getAction().equals(
                            "action_delete_content")) {

                    } else if (intent.getAction().equals(
                            "action_save_successfull")) {
                        // A successful save is recorded as 0 of 1, then the button switches to its
                        // completed, delete-offering state. The item is marked saved in the
                        // database, and downloadRequested is cleared so a later save from
                        // elsewhere raises no notification here.
                        downloadedSize = 0;
                        downloadTotal = 1;
                        // fetch all bundle values
                        Bundle successBundle = intent
                                .getExtras().getBundle("bundle");
                        String url = successBundle
                                .getString("urlToDownload");
                        String toDelete = successBundle
                                .getString("cidToDelete");
                        saveDownloadRecord(downloadedSize, downloadTotal);
                        onDownloadSaved();
                        AppDatabase.getInstance().updateSavedStatus(AppSession.getInstance().getCurrentCid(), 1);
                        downloadRequested = false;
                    } else if (intent.getAction().equals(
                            "action_save_unsuccessfull")) {

                        showToast(getResources()
                                .getString(R.string.Message_content_not_saved));
                    } else if (intent.getAction().equals(
                            "finish_all_activities_close_app")) {
                        finish();
                    }
                }
                if (intent.getAction().equals("action_bookmark_unsuccessful")) {
                    Bundle bundle = intent
                            .getExtras().getBundle("bundle");
                    int itemPosition = bundle.getInt("itemPosition");
                    // The value -1 is what this screen passes as the last argument to
                    // Utils.startDataDownloadTask for bookmarks. Matching it reverts the
                    // optimistic toggle made in onClick by flipping the stored state and the icon
                    // back.
                    if (itemPosition == -1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (AppDatabase.getInstance().isBookmarked(contentId)){
                                    AppDatabase.getInstance().setBookmarkState(contentId, 0);
                                    bookmarkImage.setImageResource(R.drawable.ic_bookmark_outline_new);
                                    dataVO.setBookMarked(false);
                                }
                                else {
                                    AppDatabase.getInstance().setBookmarkState(contentId, 1);
                                    bookmarkImage.setImageResource(R.drawable.ic_bookmark_filled_new);
                                    dataVO.setBookMarked(true);
                                }

                            }
                        });

                    }
                }


            } catch (Exception e) {
            }
        }
    }

    /**
     * Stamps the download date in yyyy-MM-dd HH:mm:ss form and saves progress for the session's
     * current cid. Only when contentId is not yet in video_downloading_table does it insert a
     * download record and save dataVO, so repeated saves add no duplicate rows.
     */
    private void saveDownloadRecord(long downloadSize,
                                    long totalSize) {
        dataVO.setContent_downloaddate(Utils.formatDate(new Date(),
                "yyyy-MM-dd HH:mm:ss"));
        AppDatabase.getInstance().saveDownloadProgress(
                AppSession.getInstance().getCurrentCid(), dataVO, downloadSize,
                totalSize);

        // if not in video download table, then insert
        if (!AppDatabase.getInstance().existsInTable(contentId,
                "video_downloading_table", "_videocid")) {
            if (!dataVO.getContentUrl().equals("")
                    && !dataVO.getContentUrl()
                    .equalsIgnoreCase("NA")
                    && dataVO.getType().equalsIgnoreCase("article")
                    && dataVO.getType().equalsIgnoreCase("embed"))
                AppDatabase.getInstance().insertDownloadRecord(dataVO.getCid(), "-1",
                        "true", dataVO.getContentUrl());
            // insert paused/completed records for download manager
            // for images/gallery
            else if (!dataVO.getType().equalsIgnoreCase("audio")
                    && !dataVO.getType().equalsIgnoreCase("v"))
                AppDatabase.getInstance()
                        .insertDownloadRecord(dataVO.getCid(),
                                "100", "false",
                                "");

            AppDatabase.getInstance().saveContent(dataVO);
        }
    }

    /**
     * Reuses one Toast so repeated messages replace each other instead of queuing. When the field
     * is null or its view cannot be reached, the call throws and a new toast is created instead.
     */
    private void showToast(String message) {
        try {
            toast.getView().isShown();
            toast.setText(message);
        } catch (Exception e) {
            toast = Toast.makeText(ImageGalleryActivity.this, message,
                    Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    /**
     * Removes the content from the content store and the "data" table, then broadcasts the cid so
     * the download list can update. The button goes back to its save icon.
     */
    private void onContentDeleted(String cidToDelete) {
        AppDatabase.getInstance().deleteContent(cidToDelete);
        AppDatabase.getInstance().deleteRecord(cidToDelete,
                "data", "_cid");
        Bundle deleteInfo = new Bundle();
        deleteInfo.putString("cidToDelete", cidToDelete);
        Utils.sendLocalBroadcast(
                "Update_DownloadMAnager_after_delete_content",
                ImageGalleryActivity.this, deleteInfo);

        handler.post(new Runnable() {

            @Override
            public void run() {
                downloadImage.setImageResource(R.drawable.ic_save_cms);
            }
        });

        // With lastAction just set to "switchedFromDelete", callFromSavedDownloads ends false, so
        // the next click on the download button requests a save instead of offering deletion.
        lastAction = "switchedFromDelete";

        if (lastAction.equalsIgnoreCase("switchedFromDelete"))
            callFromSavedDownloads = false;
        else
            callFromSavedDownloads = true;
    }

    /**
     * Switches the button to its completed icon. The following check ends with
     * callFromSavedDownloads set to true, so the next click offers deletion.
     */
    private void onDownloadSaved() {
        downloadImage.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_download_completed_24dp));
        lastAction = "switchedFromDownloads";
        // The notification appears only when the save was started from this screen's download
        // button.
        if (downloadRequested)
            NotificationHelper.handleNotification(ImageGalleryActivity.this, getResources()
                    .getString(R.string.saved_title), getResources()
                    .getString(R.string.saved_message),
                    11, 0, false, "");

        if (lastAction.equalsIgnoreCase("switchedFromDelete"))
            callFromSavedDownloads = false;
        else
            callFromSavedDownloads = true;
    }

    /**
     * Reuses the launching intent as the result and adds listItemPos and likesCount as strings,
     * for example listPosition 3 becomes "3". The like count comes from the session's current
     * content.
     */
    private void returnResult(int resultCode) {
        Intent returnIntent = getIntent();
        returnIntent.putExtra("listItemPos", listPosition + "");
        returnIntent.putExtra("likesCount", AppSession.getInstance().getCurrentContent().getLikes() + "");
        setResult(resultCode, returnIntent);
    }

    /**
     * Counts whole seconds on the timer thread, with the first tick at once (delay 0). A new timer
     * is started on each onResume, after any earlier timer is cancelled, and cancelled in onStop.
     */
    private void startWatchTimer() {
        try {
            if (timer != null)
                timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    synchronized (ImageGalleryActivity.this) {
                        timeSpent++;
                    }
                }
            }, 0, 1000);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Going back goes through finishScreen, so a like change made on this screen is still
        // returned to the caller.
        finishScreen(false);
    }

    @Override
    public void onClick(View v) {
        String json = "";
        switch (v.getId()) {
            case R.id.btn_Inside_BookmarkSection:
                // The branch follows the in-memory flag that updateLikeBookmarkIcons synced from
                // the database. The icon and the database are changed before the request is sent.
                // If the request fails, an "action_bookmark_unsuccessful" broadcast reverts them.
                if (dataVO.isBookMarked()) {
                    bookmarkImage.setImageResource(R.drawable.ic_bookmark_outline_new);
                    dataVO.setBookMarked(false);

                    bookmarkImage.setImageResource(R.drawable.ic_bookmark_outline_new);
                    dataVO.setBookMarked(false);
                    AppDatabase.getInstance().setBookmarkState(dataVO.getCid(), 0);


                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "setBookmark");
                        JSONObject dataJsonObject = new JSONObject();
                        dataJsonObject.put("channel_id", channelId);
                        dataJsonObject.put("uid", userId);
                        dataJsonObject.put("cid", contentId);
                        // The bookmark status is sent as the string "0" or "1".
                        dataJsonObject.put("bookmark_status", "0");

                        jsonObject.put("data", dataJsonObject);

                        json = jsonObject.toString();
                        Utils.logMessage("d", "request json", "==" + json);
                    } catch (Exception e) {
                    }

                    Utils.startDataDownloadTask(dataVO, this, json, "Community.aspx", 276, -1);

                } else {
                    bookmarkImage.setImageResource(R.drawable.ic_bookmark_filled_new);
                    dataVO.setBookMarked(true);

                    AppDatabase.getInstance().setBookmarkState(dataVO.getCid(), 1);

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", "setBookmark");
                        JSONObject dataJsonObject = new JSONObject();
                        dataJsonObject.put("channel_id", channelId);
                        dataJsonObject.put("uid", userId);
                        dataJsonObject.put("cid", contentId);
                        dataJsonObject.put("bookmark_status", "1");

                        jsonObject.put("data", dataJsonObject);

                        json = jsonObject.toString();
                        Utils.logMessage("d", "request json", "==" + json);
                    } catch (Exception e) {
                    }

                    Utils.startDataDownloadTask(dataVO, this, json, "Community.aspx", 276, -1);
                }
                break;

            case R.id.inside_downloadSection:
                // In delete mode this only shows a confirmation notification. Otherwise it sends a
                // "saveToDb" request, and the outcome arrives later as the
                // "action_save_successfull" or "action_save_unsuccessfull" broadcast.
                if (callFromSavedDownloads) {
                    NotificationHelper.handleNotification(this,
                            getResources().getString(R.string.delete_title),
                            getResources().getString(R.string.delete_message),
                            177,
                            0, false, "");
                } else {

                    try {
                        downloadRequested = true;
                        Utils.sendServiceRequest(ImageGalleryActivity.this,
                                "saveToDb",
                                Utils.buildDownloadJson(ImageGalleryActivity.this,
                                        contentId, "KB"), "ContentDownload.aspx",
                                276);
                    } catch (Exception e) {
                        Toast.makeText(ImageGalleryActivity.this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.bottomRecommendSection:
                // Opening the recipient list needs both an allowed data connection and a
                // recommendable item. Without a connection a notification is shown instead.
                if (Utils.isSeamlessDataAllowed(this)) {
                    if (dataVO.isCan_recommend()) {
                        Intent intent = new Intent(this, UserListActivity.class);
                        intent.putExtra("ContentId", dataVO.getCid());
                        startActivity(intent);
                    }
                } else
                    NotificationHelper.handleNotification(this, getResources().getString(R.string.systemmessage),
                            getResources().getString(R.string.no_connectivity), 11, 0, false, "");

                break;

            case R.id.doneSection:
                finishScreen(false);
                break;

            case R.id.worth_itSection:
                // The channel id is refreshed before the like request. The branch follows the
                // database's like state, not dataVO.isFav().
                channelId = AppDatabase.getInstance().getChannelId(
                        AppSession.getInstance().getDeviceId(getApplicationContext()), getApplicationContext());
                Utils.logMessage("d", "is fav==", "==" + dataVO.isFav());
                if (AppDatabase.getInstance().isLiked(contentId)) {

                    try {
                        // Unliking works from the displayed text, which onCreate set with a
                        // trailing space, hence trim. For example, "5 " becomes 4. A count of 0 is
                        // left unchanged, and text that is not a number leaves the label
                        // untouched.
                        int likesInt = Integer.parseInt(likesText.getText().toString().trim());
                        if (likesInt > 0)
                            likesText.setText((likesInt - 1) + "");
                    } catch (Exception e) {
                    }
                    likeImage.setImageResource(R.drawable.ic_like_outline);
                    dataVO.setFav(false);
                    actionResult = "decremented";
                    AppDatabase.getInstance().updateLikeCount(dataVO.getCid(), 0, (int) dataVO.getLikes());

                    Utils.sendLikeRequest(ImageGalleryActivity.this, dataVO.getCid(), userId, channelId, "0", "setLike");

                } else {

                    try {
                        // Liking shows the stored count plus one instead of reading the label. For
                        // example, stored likes of 5 show "6".
                        long likesInt = (int) dataVO.getLikes() + 1;
                        likesText.setText(likesInt + "");
                    } catch (Exception e) {
                    }

                    likeImage.setImageResource(R.drawable.ic_like_filled);
                    dataVO.setFav(true);

                    // Setting actionResult makes finishScreen return the list position and like
                    // count to the caller.
                    actionResult = "incremented";
                    AppDatabase.getInstance().updateLikeCount(dataVO.getCid(), 1, (int) dataVO.getLikes());

                    Utils.sendLikeRequest(ImageGalleryActivity.this, dataVO.getCid(), userId, channelId, "1", "setLike");
                }
                break;

            case R.id.topbarCommentSection:
                openCommentsDialog(false, "");
                break;
        }
    }

    /**
     * One page per GalleryImagesVO. destroyItem removes the page view from the container, getCount
     * returns the image count, instantiateItem inflates and adds a page, and isViewFromObject
     * matches a view to its own object.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<GalleryImagesVO> images;
        private Context context;
        private LayoutInflater inflater;
        private ImageLoader imageLoader;
        private int imageWidth;

        public ImagePagerAdapter(Context context, ArrayList<GalleryImagesVO> imageTokens) {
            this.context = context;
            this.images = imageTokens;

            imageLoader = new ImageLoader(context);

            // The page image width is the screen width minus 30 dp.
            int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            int imageHeight = screenWidth * 9 / 16;

            imageWidth = screenWidth;
            imageWidth = imageWidth - Utils.dpToPx(context, 30);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {

            // The same layout is inflated for each page. imageDescriptionText is reassigned each
            // time, so the field holds the caption view of the page created most recently.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View imageLayout = inflater.inflate(R.layout.imagegallery_item, view, false);

            ImageZoomView image = (ImageZoomView) imageLayout.findViewById(R.id.image);
            imageDescriptionText = (TextView) imageLayout.findViewById(R.id.imgDescription);
            imageDescriptionText.setVisibility(View.VISIBLE);
            // The bottom padding equals topBarHeight, which is also the bottom bar's height, plus
            // 5 dp, so the caption text sits above a bar of that size.
            imageDescriptionText.setPadding(0, 0, 0, topBarHeight + Utils.dpToPx(context, 5));
            RelativeLayout imageLayoutMain = (RelativeLayout) imageLayout.findViewById(R.id.imageLayout);

            imageDescriptionText.setText(images.get(position).getImage_caption());
            imageDescriptionText.setTypeface(lightTypeface);

            // An image is loaded only when its url is neither empty nor "NA". The cache key is
            // built from the image's getId() and listPosition.
            if (!images.get(position).getImage_url().equals("") && !images.get(position).getImage_url().equalsIgnoreCase("NA")) {
                imageLoader.displayImage(image,
                        images.get(position).getId() + listPosition,
                        images.get(position).getImage_url(), 0, 0, 0,
                        291, true,
                        R.drawable.list_video_image_notloaded, true, true, "/ListImages");
            }

            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Tapping an image flips both bars. Visible bars are hidden and hidden ones
                    // are shown again.
                    if (topBarSection.getVisibility() == View.GONE)
                        toggleTopBar(false);
                    else
                        toggleTopBar(true);
                }
            });
            view.addView(imageLayout);

            imageLayoutMain.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    GalleryImagesVO images1 = images.get(position);
                }
            });
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The tracker is created first because onStart uses it right after onCreate returns.
            tracker = new LifecycleTracker();

            appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
            Intent startingIntent = getIntent();
            receiver = new ImageGalleryReceiver();

            ActivityHelper.setupActivity(this);

            if (startingIntent.getExtras() != null) {

                try {
                    // The position extra may be stored as any type, so it is converted through
                    // toString. A missing or non-numeric value gives -1.
                    listPosition = Integer.parseInt(startingIntent.getExtras()
                            .get("position").toString());
                } catch (Exception e) {
                    listPosition = -1;
                }
                callFromSavedDownloads = startingIntent.getExtras().getBoolean(
                        "callFromSavedDownloads", false);
                boolean callFromCache = startingIntent.getExtras().getBoolean(
                        "callFromCache", false);

                // This seeds the fallback that restoreSavedState uses when the preferences hold no
                // position.
                previousListPosition = listPosition;

            }
            ApiClient requester = new ApiClient(this);
            setContentView(R.layout.layout_image_gallery);

            channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(getApplicationContext()),
                    getApplicationContext());

            // Stored preferences can replace the intent's position and set contentId before the
            // views are built.
            restoreSavedState();

            contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
            // Landscape tablets get a 70%-wide content area, while phones in landscape and every
            // device in portrait fill the screen. onConfigurationChanged repeats the same rule.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (!getResources().getBoolean(R.bool.isTablet)) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    contentLayout.setLayoutParams(params);
                } else {
                    applyTabletContentWidth();
                }
            }
            else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                contentLayout.setLayoutParams(params);
            }

            // The content shown here comes from the session, not from intent extras.
            dataVO = AppSession.getInstance().getCurrentContent();

            //if cid in preference is blank, use cid in appsession
            if(contentId==null || contentId.equals(""))
                contentId = dataVO.getCid();

            //if cid and slides is empty close screen
            if (dataVO.getCid().equals("") && dataVO.getImage_url().size() == 0)
                finish();

            if (dataVO != null) {
                initViews();
            }

            // If a download record already exists, the button starts on its completed icon.
            if (AppDatabase.getInstance().existsInTable(dataVO.getCid(), "video_downloading_table", "_videocid"))
                downloadImage.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_download_completed_24dp));

            updateLikeBookmarkIcons();

            if (!dataVO.isCan_recommend())
                bottomRecommendSection.setVisibility(View.GONE);

            // Counts are shown only when social features are on. With zero comments the comment
            // label keeps its layout text.
            if (appVO.isAllowSocial()) {
                if (dataVO.getComments() == 1)
                    commentsText.setText(dataVO.getComments() + " ");
                else if (dataVO.getComments() > 0)
                    commentsText.setText(dataVO.getComments() + " ");

                likesText.setText(dataVO.getLikes() + " ");
            }
        } catch (Exception e) {
            Utils.logException(e, "", "");
            // The screen closes only if the content could not be loaded. Other failures leave it
            // open with whatever views were set up.
            if (dataVO == null)
                finish();
        }
    }

    /**
     * Adds the live counter to the stored watched time without resetting it. Each caller holds the
     * activity's monitor and zeroes timeSpent right after, otherwise the same seconds would be
     * added again.
     */
    public void accumulateWatchedTime() {
        long currentTime = AppSession.getInstance().getCurrentContent().getSlideWatchedTime();
        currentTime = currentTime + timeSpent;
        AppSession.getInstance().getCurrentContent().setSlideWatchedTime(currentTime);
    }

    @Override
    protected void onDestroy() {
        try {
            Utils.unregisterLocalReceiver(this, receiver);

            // The report is sent only if at least one image was seen and a cid is known.
            if (seenImageNumbers.size() > 0 && !contentId.equals(""))
                new ContentAccessTask(this).execute();
        } catch (Exception e) {
            Utils.logException(e, "onDestroy", "ImageGalleryActivity");
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Screen time is reported through Utils before the pause completes.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Unregistering first keeps the receiver registered exactly once across repeated resumes.
        Utils.unregisterLocalReceiver(this, receiver);
        registerReceiver();

        Utils.refreshAppState();

        // Restarts the seconds counter for this visible period. onStop folds its value into the
        // stored time.
        startWatchTimer();

        // set app paused resumedstatus
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref",
                MODE_PRIVATE);
        // Records the resume in the "pause_resume_info_Pref" preferences.
        Utils.onAppResumed(this,pauseResumePrefs);

        // pull activity information from SharedPreferences
        restoreSavedState();
    }

    @Override
    protected void onStart() {
        // The tracker starts before super.onStart.
        tracker.start();
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            tracker.stop();
            tracker.release();
            // The counted seconds are moved into the session's stored time and the counter is
            // zeroed in one locked step, so a late timer tick cannot be lost.
            if (timer != null) {
                synchronized (this) {
                    accumulateWatchedTime();
                    timer.cancel();
                    timeSpent = 0;
                }
            }

            if (timer != null) {
                timer.cancel();
            }

            // The report is sent when the app leaves the foreground, not on every stop.
            // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of waiting in
            // the serial queue.
            if (!Utils.isAppInForeground(this)) {
                if (seenImageNumbers.size() > 0 && !contentId.equals(""))
                    new ContentAccessTask(this)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
        }

        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Notifies the adapter so the pager refreshes its pages after the configuration change.
        pager.getAdapter().notifyDataSetChanged();

        // Applies the same width rule as onCreate for the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (!getResources().getBoolean(R.bool.isTablet)) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                contentLayout.setLayoutParams(params);
            } else {
                applyTabletContentWidth();
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            contentLayout.setLayoutParams(params);
        }
    }
}
