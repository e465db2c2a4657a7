/*
 * Shows one content item opened from a notification as a single interactive card. onCreate takes
 * the app metadata from AppSession, looks up the user and channel ids from the device id, builds
 * the top bar in init, and, when the launching intent has extras, reads the "cid" extra and starts
 * ContentFetchTask. That task posts a content request in the background. Back on the main thread
 * it shows a system message for offline, timeout or status replies, hands app_noti items to a
 * micro app, or parses content_json into the dataVO field and calls addCard. addCard inflates a
 * layout for the content type into convertViewContainer and wires like, bookmark, comment and
 * recommended-by actions, which update AppDatabase and send server requests; showRecommendedDialog
 * and RecommendedAdapter list the recommending users from the shared recommendedByList. Back
 * navigation goes through finishWithResult, and a local "finish_all_activities_close_app"
 * broadcast, registered on resume, closes the screen.
 */
package com.cysaro.dronalite.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.RecommendedByVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.image.ImageLoader;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.ItemHolder;
import app.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Also serves as the click listener for the back section and the card view wired in init.
 */
public class NotificationActivity extends AbstractAppPauseActivity implements OnClickListener {
    public Typeface typeface;
    /**
     * Stays null until ContentFetchTask parses the fetched content; the card listeners and
     * openContent read this field rather than a captured parameter.
     */
    public DataVO dataVO;
    public SharedPreferences prefs;
    /**
     * Filled in onCreate. userToken is the session device id, and userId and channelId are looked
     * up in AppDatabase with it. contentId comes from the launching intent's "cid" extra; it is
     * sent in the fetch request and saved by openContent.
     */
    public String contentId = "", userId = "", userToken = "", channelId = "";
    /**
     * Starts as the R.id.convertView view from the layout, which gets this activity's click
     * listener. addCard then replaces it with the result of inflating into convertViewContainer
     * with attachToRoot true, which is the container itself. Later findViewById calls and
     * openContent therefore work against the container.
     */
    public View convertView;
    /**
     * Holds a copy of the current item's recommended-by list. RecommendedAdapter reads this field
     * directly, so it has to be filled before showRecommendedDialog builds the adapter.
     */
    public ArrayList<RecommendedByVO> recommendedByList;

    public FinishAllReceiver finishReceiver;
    public RelativeLayout backSection, topBarSection, convertViewContainer,
            topBar;
    public AppVO appVO;
    public TextView categoryNameView;
    public GifImageView progressGif;
    /**
     * Set in init to 8% of the display height; addCard declares its own local of the same name
     * with a fixed 45 dp value.
     */
    public int topBarHeight = 0;
    /**
     * Read from the launching intent; when true, finishWithResult sets a result before finishing.
     */
    public boolean fromDownloads = false;

    /**
     * Registers finishReceiver for the close-all action through the Utils local receiver helper.
     * It is called from onResume and paired with the unregister call in onDestroy. Any exception
     * from registration is dropped so resuming carries on.
     */
    private void registerFinishReceiver(){
        try {
            IntentFilter intentFinishActivityFilter = new IntentFilter();
            intentFinishActivityFilter.setPriority(1);
            intentFinishActivityFilter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, intentFinishActivityFilter, finishReceiver);
        }catch(Exception e){}
    }


    /**
     * Must run after appVO is set in onCreate, since the header color and style are read from it.
     */
    public final void init() {
        typeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");

        convertView = findViewById(R.id.convertView);
        backSection = findViewById(R.id.backSection);
        topBarSection= findViewById(R.id.topBarSection);
        RelativeLayout rootLayout= findViewById(R.id.rootLayout);
        convertViewContainer= findViewById(R.id.convertViewContainer);
        topBar = findViewById(R.id.topBar);
        categoryNameView = findViewById(R.id.categoryname);
        ImageThumbLayout logoLayout = findViewById(R.id.logo);
        progressGif = findViewById(R.id.progress);
        ImageView backIcon = findViewById(R.id.back);

        // The color is used only when it is non-null, non-empty and not the literal text "null".
        // It is expected as hex digits without the leading '#', so "3366CC" becomes "#3366CC". In
        // dark mode a fixed #1D1D1D background replaces it.
        if (appVO.getHeaderColor() != null && !appVO.getHeaderColor().equals("") && !appVO.getHeaderColor().equalsIgnoreCase("null")) {
            if(Utils.isDarkMode(this)){
                topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
            }else {
                topBar.setBackgroundColor(Color.parseColor("#" + appVO.getHeaderColor()));
            }
        }

        // Either a DARK header style or system dark mode switches to the white back icon and the
        // dgray title color.
        if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)){
            backIcon.setImageResource(R.drawable.app_back_icon_white);
            categoryNameView.setTextColor(getResources().getColor(R.color.dgray));
        }

        // Integer truncation of 8% of the screen height: a 1920 px tall display gives 153 px (from
        // 153.6).
        topBarHeight = (int) (getWindowManager().getDefaultDisplay().getHeight() * 0.08);
        topBarSection.getLayoutParams().height = topBarHeight;

        ImageLoader imageLoader = new ImageLoader(this);
        // The loader gets both the file name taken from the top bar icon URL and the full URL,
        // with R.drawable.topbar_logo also passed in.
        String imageUrl = Utils.getFileNameFromUrl(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon());
        imageLoader.load(logoLayout,imageUrl, AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon(), 0,0,0,296,
                false, R.drawable.topbar_logo, false);

        categoryNameView.setTypeface(typeface);

        backSection.setBackgroundResource(R.drawable.button_pressed);

        // Both views route to onClick below; their ids pick the action.
        backSection.setOnClickListener(this);
        convertView.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // finishWithResult runs first so that any result is already set when the activity
        // finishes.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Back finishes through finishWithResult so the downloads result is kept; tapping the card
        // opens the fetched content through openContent.
        switch (v.getId()) {
            case R.id.backSection:
                finishWithResult();
                break;

            case R.id.convertView:
                openContent();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_screen);
        // appVO is read from the session before init, which depends on it.
        appVO = AppSession.getInstance().getMetaVO().getApplicationVO();

        ActivityHelper.setupActivity(this);

        // isTablet is a boolean resource; only devices where it is false are locked to portrait.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (!isTablet) {
            // Set the device to portrait mode only
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        app.data.ActivityHelper.init(this);
        // Created here but registered only in onResume, through registerFinishReceiver.
        finishReceiver = new FinishAllReceiver();
        // The session device id is the key for both lookups below: userId and channelId come from
        // AppDatabase using it.
        userToken = AppSession.getInstance().getDeviceId(NotificationActivity.this);
        userId = AppDatabase.getInstance().getUserId(userToken);
        channelId = AppDatabase.getInstance().getChannelId(userToken, NotificationActivity.this);

        recommendedByList = new ArrayList();

        // init runs before the fetch starts, so topBar, progressGif and convertViewContainer exist
        // by the time onPostExecute calls addCard.
        init();
        // With no extras, no fetch starts, dataVO stays null and the progress animation stays up,
        // since only addCard hides it.
        if (getIntent() != null && getIntent().getExtras() != null) {
            contentId = getIntent().getExtras().getString("cid");
            fromDownloads = getIntent().getExtras().getBoolean("fromDownloads", false);

            // The task sends the request off the main thread and hands the result to onPostExecute
            // on the main thread.
            new ContentFetchTask(NotificationActivity.this).execute();
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration done in onResume.
        Utils.unregisterLocalReceiver(this, finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Time-on-screen reporting runs before the superclass pause handling.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Utils.refreshAppState();

        // The prefs handle is reloaded on every resume and passed to Utils.onAppResumed together
        // with this activity.
        prefs = getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE);
        Utils.onAppResumed(this, prefs);

        // The receiver is registered on each resume and removed only in onDestroy.
        registerFinishReceiver();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Inflates the card layout for the content type and binds its actions.
     */
    public final void addCard(DataVO dataVO) {
        // Called from onPostExecute with the freshly parsed item, which is also stored in the
        // dataVO field. Inside the listeners below, the parameter and
        // NotificationActivity.this.dataVO therefore point to the same object.
        ItemHolder holder = new ItemHolder();

        LayoutInflater inflater = LayoutInflater.from(NotificationActivity.this);
        ApiClient apiClient = new ApiClient(NotificationActivity.this);
        ImageLoader imageLoader = new ImageLoader(NotificationActivity.this);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        Utils.dpToPx(this, 5);
        // Screen width in pixels, passed to bindView along with the dp-based heights below.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        // This local shadows the topBarHeight field: bindView gets 45 dp converted by
        // Utils.dpToPx, not the 8%-of-screen value from init.
        int topBarHeight = Utils.dpToPx(this, 45);
        int bottomLayoutHeight = Utils.dpToPx(this, 35);
        int textLinkSectionHeight = Utils.dpToPx(this, 38);
        // Locale.ROOT keeps the upper-casing independent of the device language; under a Turkish
        // locale "ig" would otherwise become "İG" and miss IG. A type string that is not an enum
        // constant makes valueOf throw IllegalArgumentException. That ends addCard, and the catch
        // in onPostExecute logs it.
        Utils.TypeEnumaration type = Utils.TypeEnumaration.valueOf(dataVO.getType().toUpperCase(Locale.ROOT));


        // Each branch inflates the layout for the content type directly into convertViewContainer
        // and stores that layout's own subviews in holder. ARTICLE, EMBED, N and NOTIFICATION
        // share the web article layout.
        switch(type){
            case ARTICLE:
            case EMBED:
            case N:
            case NOTIFICATION:
                convertView = inflater.inflate(R.layout.listlayout_webarticle_new_new, convertViewContainer, true);
                holder.imageLayout =  convertView.findViewById(R.id.imagelayout);
                holder.textLinkSection =  convertView.findViewById(R.id.textLinkSection);
                holder.minsReadSection =  convertView.findViewById(R.id.minsReadSection);
                holder.overlayImage=  convertView.findViewById(R.id.overlay_list_image);
                holder.minsAgo =  convertView.findViewById(R.id.minsAgo);
                holder.minsReadOverlay =  convertView.findViewById(R.id.minsReadOverlay);
                holder.adminMessage =  convertView.findViewById(R.id.adminMessage);
                holder.imageIcon =  convertView.findViewById(R.id.imageicon);
                holder.thumbTitle =  convertView.findViewById(R.id.thumbTitle);
                holder.thumbLink =  convertView.findViewById(R.id.thumbLink);
                holder.topVertical =  convertView.findViewById(R.id.topVertical);
                holder.middleVertical =  convertView.findViewById(R.id.middleVertical);
                holder.bottomVertical =  convertView.findViewById(R.id.bottomVertical);
                holder.thumbImageSection= convertView.findViewById(R.id.thumbImageSection);
                // Only this branch tags the view with its holder.
                convertView.setTag(holder);
                break;

            case TEXT:
                convertView = inflater.inflate(R.layout.listlayout_text_new, convertViewContainer, true);
                holder.adminMessage =  convertView.findViewById(R.id.adminMessage);
                break;
            case IG:
                convertView = inflater.inflate(R.layout.listlayout_imagegallery_new, convertViewContainer, true);
                holder.minsAgo =  convertView.findViewById(R.id.minsAgo);
                holder.thumbTitle =  convertView.findViewById(R.id.thumbTitle);
                holder.imageLayout =  convertView.findViewById(R.id.imagelayout);
                holder.imageIcon =  convertView.findViewById(R.id.imageicon);
                holder.imageGallerySection= convertView.findViewById(R.id.imageGallerySection);
                break;

            case AUDIO:
                convertView = inflater.inflate(R.layout.listlayout_audio_new, convertViewContainer, true);
                holder.minsAgo =  convertView.findViewById(R.id.minsAgo);
                holder.thumbTitle =  convertView.findViewById(R.id.thumbTitle);
                holder.playButtonSection =  convertView.findViewById(R.id.playButtonSection);
                holder.seekbarSection= convertView.findViewById(R.id.seekbarSection);
                holder.buffering =  convertView.findViewById(R.id.buffering);
                holder.progressText =  convertView.findViewById(R.id.progressText);
                holder.duration =  convertView.findViewById(R.id.duration);
                holder.playButton =  convertView.findViewById(R.id.btnPlayAudio);
                ProgressBar progressBar =  convertView.findViewById(R.id.progressbar);
                holder.seekBar =  convertView.findViewById(R.id.seekbar);

                holder.playButtonSection.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                break;
            case V:
                convertView = inflater.inflate(R.layout.listlayout_video_new, convertViewContainer, true);
                holder.minsAgo =  convertView.findViewById(R.id.minsAgo);
                holder.thumbTitle =  convertView.findViewById(R.id.thumbTitle);
                holder.playButtonSection =  convertView.findViewById(R.id.playButtonSection);
                holder.seekbarSection =  convertView.findViewById(R.id.seekbarSection);
                holder.buffering =  convertView.findViewById(R.id.buffering);
                holder.progressText =  convertView.findViewById(R.id.progressText);
                holder.duration =  convertView.findViewById(R.id.duration);
                holder.playButton =  convertView.findViewById(R.id.play);
                progressBar =  convertView.findViewById(R.id.progressbar);
                holder.seekBar =  convertView.findViewById(R.id.seekbar);
                holder.imageLayout = convertView.findViewById(R.id.imagelayout);
                holder.imageIcon =  convertView.findViewById(R.id.imageicon);
                holder.fullScreenButton =  convertView.findViewById(R.id.btnFullScreen);

                holder.thumbImageSection= convertView.findViewById(R.id.thumbImageSection);

                holder.playButtonSection.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });

                break;
            case PDF:
                convertView = inflater.inflate(R.layout.listlayout_pdf_new, convertViewContainer, true);
                holder.minsAgo =  convertView.findViewById(R.id.minsAgo);
                holder.thumbTitle =  convertView.findViewById(R.id.thumbTitle);
                break;

            case P:
                convertView = inflater.inflate(R.layout.listlayout_presentation_new, convertViewContainer, true);
                holder.minsAgo =  convertView.findViewById(R.id.minsAgo);
                holder.thumbTitle =  convertView.findViewById(R.id.thumbTitle);
                holder.listSlide1Title =  convertView.findViewById(R.id.listSlide1_Title);
                holder.listSlide2Title =  convertView.findViewById(R.id.listSlide2_Title);
                break;

            case S:
            case FORM:
                convertView = inflater.inflate(R.layout.listlayout_survey_new, convertViewContainer, true);
                holder.minsAgo =  convertView.findViewById(R.id.minsAgo);
                holder.thumbTitle =  convertView.findViewById(R.id.thumbTitle);
                holder.notiAppIcon= convertView.findViewById(R.id.notiAppIcon);
                holder.topVertical =  convertView.findViewById(R.id.topVertical);
                holder.middleVertical=  convertView.findViewById(R.id.middleVertical);
                holder.bottomVertical =  convertView.findViewById(R.id.bottomVertical);
                RelativeLayout seperatorLine =  convertView.findViewById(R.id.seperatorLine);
                break;

            case Q:
                convertView = inflater.inflate(R.layout.listlayout_quiz_new, convertViewContainer, true);
                holder.minsAgo =  convertView.findViewById(R.id.minsAgo);
                holder.thumbTitle =  convertView.findViewById(R.id.thumbTitle);
                holder.noOfQuestions =  convertView.findViewById(R.id.no_of_Questions);
                holder.questionsText =  convertView.findViewById(R.id.questionsText);
                break;

            default:
                // Enum values without a layout of their own still inflate the web article layout,
                // but hidden; the shared lookups after the switch then run against this hidden
                // layout.
                convertView = inflater.inflate(R.layout.listlayout_webarticle_new_new, convertViewContainer, true);
                convertView.setVisibility(View.GONE);
                break;
        }

        // These views are looked up for every type, so each card layout is expected to contain
        // them.
        holder.headerSection =  convertView.findViewById(R.id.headerSection);

        holder.listEndIndicator =  convertView.findViewById(R.id.listEndIndicator);
        ImageView overlayImage =  convertView.findViewById(R.id.read_unread_overlay);

        holder.deleteCardSection =  convertView.findViewById(R.id.deleteCardSecton);
        holder.hoursAgo =  convertView.findViewById(R.id.hoursAgo);

        holder.recommendUserLayout = convertView.findViewById(R.id.recommendUserLayout);

        // With community features on, notification items drop the age label and the delete
        // section, and every item looks up the recommend and comment-by views. With them off, both
        // the delete section and the age label are hidden for every item.
        if (AppSession.getInstance().isCommunityEnabled()) {
            if (dataVO.isNotification()) {
                holder.hoursAgo.setVisibility(View.GONE);
                holder.deleteCardSection.setVisibility(View.GONE);
            }
            holder.commentByLayoutUser =  convertView.findViewById(R.id.commentByLayoutUser);

            RelativeLayout containerLayout=  convertView.findViewById(R.id.containerLayout);
            holder.userImageSection1 =  convertView.findViewById(R.id.userImageSection1);
            holder.userImageSection2 =  convertView.findViewById(R.id.userImageSection2);
            holder.commentByUserImageSection =  convertView.findViewById(R.id.commentByUserImageSection);
            holder.recommendSeparator =  convertView.findViewById(R.id.recommendSeperator);


            holder.userImage1 =  convertView.findViewById(R.id.userImage1);
            holder.userImage2 =  convertView.findViewById(R.id.userImage2);
            holder.commentByUserImage =  convertView.findViewById(R.id.commentByUserImage);
            holder.recommendPlusCount =  convertView.findViewById(R.id.recommend_user_plus_count);
            holder.recommendIcon =  convertView.findViewById(R.id.imgRecommend);
            holder.commentText =  convertView.findViewById(R.id.txtComment);



            //Set hours ago text
            if (!dataVO.getModify_date().equals("")) {
                // Utils.getTimeAgo turns the modify date into the relative label; an empty modify
                // date takes the else branch and hides the label.
                holder.hoursAgo.setText(Utils.getTimeAgo(NotificationActivity.this,
                        dataVO.getModify_date()));
            } else {
                holder.hoursAgo.setVisibility(View.GONE);
            }
        } else {
            holder.deleteCardSection.setVisibility(View.GONE);
            holder.hoursAgo.setVisibility(View.GONE);
        }

        holder.likesCommentSection =  convertView.findViewById(R.id.likesCommentSection);
        holder.commentsText =  convertView.findViewById(R.id.commentsText);
        holder.likesText =  convertView.findViewById(R.id.LikesText);

        holder.bottomLinearLayout =  convertView.findViewById(R.id.bottomLinearLayout);
        holder.commentSection =  convertView.findViewById(R.id.commentSection);
        holder.likeSection =  convertView.findViewById(R.id.likeSection);
        holder.bookmarkButton =  convertView.findViewById(R.id.btnBookmark);
        holder.likeButton=  convertView.findViewById(R.id.btnLike);
        holder.bookmarkSection =  convertView.findViewById(R.id.bookmarkSection);
        holder.recommendSection =  convertView.findViewById(R.id.recommendSection);
        holder.newBottomBarLayout =  convertView.findViewById(R.id.newBottomBarLayout);
        holder.separator =  convertView.findViewById(R.id.seperator);

        // All tappable sections share the button_pressed background.
        holder.commentSection.setBackgroundResource(R.drawable.button_pressed);
        holder.recommendSection.setBackgroundResource(R.drawable.button_pressed);
        holder.likeSection.setBackgroundResource(R.drawable.button_pressed);
        holder.bookmarkSection.setBackgroundResource(R.drawable.button_pressed);
        holder.likesCommentSection.setBackgroundResource(R.drawable.button_pressed);
        holder.deleteCardSection.setBackgroundResource(R.drawable.button_pressed);

        // The font comes from the static ListActivity.lightFont, not from this activity's own
        // typeface field.
        holder.commentsText.setTypeface(ListActivity.lightFont);
        holder.likesText.setTypeface(ListActivity.lightFont);
        holder.hoursAgo.setTypeface(ListActivity.lightFont);


        // bindView is called only after every holder field used by this layout has been looked up.
        // It gets the view, data, type, loader, community flag and the size values together.
        holder.listEndIndicator.setVisibility(View.VISIBLE);
        apiClient.bindView(convertView, dataVO, dataVO.getType(), imageLoader,NotificationActivity.this, AppSession.getInstance().isCommunityEnabled(),holder, width, topBarHeight, bottomLayoutHeight, textLinkSectionHeight);

        // INVISIBLE rather than GONE keeps the section's space in the layout. For example, 0 likes
        // and 3 comments shows it, while 0 and 0 hides it.
        if (dataVO.getLikes() > 0 || dataVO.getComments() > 0) {
            holder.likesCommentSection.setVisibility(View.VISIBLE);
        } else {
            holder.likesCommentSection.setVisibility(View.INVISIBLE);
        }

        // Opens the comments screen for this item with request code 10. The counts are sent as
        // strings, and listItemPosition is fixed at "-1". userId is re-read from AppDatabase at
        // tap time. If startActivityForResult throws, a plain startActivity call is tried instead.
        holder.likesCommentSection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(NotificationActivity.this, CommentsDialogThemeActivity.class);
                userId = AppDatabase.getInstance().getUserId(userToken);
                AppSession.getInstance().setCurrentCid(dataVO.getCid());
                AppSession.getInstance().setCurrentData(NotificationActivity.this.dataVO);
                intent.putExtra("uid", userId);
                intent.putExtra("cid", AppSession.getInstance().getCurrentCid());
                intent.putExtra("channel_id", channelId);
                intent.putExtra("likesCount", "" +dataVO.getLikes());
                intent.putExtra("commentsCount", "" + dataVO.getComments());
                intent.putExtra("listItemPosition", "-1");

                try {
                    startActivityForResult(intent, 10);
                } catch (Exception e) {
                    startActivity(intent);
                }
            }
        });

        // The initial bookmark and like icons follow the stored state in AppDatabase, not the
        // flags on dataVO.
        if (AppDatabase.getInstance().isBookmarked(NotificationActivity.this.dataVO.getCid())) {
            holder.bookmarkButton.setImageResource(R.drawable.bookmark_filled_blue);
        } else {
            holder.bookmarkButton.setImageResource(R.drawable.list_bookmark);
        }

        if (AppDatabase.getInstance().isLiked(NotificationActivity.this.dataVO.getCid())) {
            holder.likeButton.setImageResource(R.drawable.like_filled_red);
        } else {
            holder.likeButton.setImageResource(R.drawable.detail_likes);
        }

        // Same launch as the likes-and-comments section, but FLAG_ACTIVITY_NEW_TASK is always
        // added, and FLAG_ACTIVITY_MULTIPLE_TASK is added when the session reports the app is not
        // in the foreground.
        holder.commentSection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(NotificationActivity.this, CommentsDialogThemeActivity.class);
                userId = AppDatabase.getInstance().getUserId(userToken);
                AppSession.getInstance().setCurrentCid(dataVO.getCid());
                AppSession.getInstance().setCurrentData(NotificationActivity.this.dataVO);
                intent.putExtra("uid", userId);
                intent.putExtra("cid", AppSession.getInstance().getCurrentCid());
                intent.putExtra("channel_id", channelId);
                intent.putExtra("likesCount", "" +dataVO.getLikes());
                intent.putExtra("commentsCount", "" + dataVO.getComments());
                intent.putExtra("listItemPosition", "-1");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if(!AppSession.getInstance().isAppInForeground()) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                }
                try {
                    startActivityForResult(intent, 10);
                } catch (Exception e) {
                    startActivity(intent);
                }
            }
        });


        // Opens UserListActivity with this content id under the "ContentId" extra.
        holder.recommendSection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NotificationActivity.this, UserListActivity.class);
                intent.putExtra("ContentId", NotificationActivity.this.dataVO.getCid());
                startActivity(intent);
            }
        });

        // Toggles the like. The current state is read from AppDatabase, the icon and fav flag
        // flip, and the count moves by one but never drops below zero. The new status and count
        // are then written to AppDatabase and sent with "setLike". For example, 4 likes and not
        // liked gives a count of 5 and status 1; 0 likes and liked gives -1, clamped to 0, with
        // status 0.
        holder.likeSection.setOnClickListener(new OnClickListener() {

            // Scratch value for the tap being handled; it is reloaded from dataVO on every tap.
            public long likeCount;

            @Override
            public void onClick(View arg0) {
                int likeStatus = 0;
                if (AppDatabase.getInstance().isLiked(NotificationActivity.this.dataVO.getCid())) {
                    holder.likeButton.setImageResource(R.drawable.detail_likes);
                    NotificationActivity.this.dataVO.setFav(false);

                    likeCount = NotificationActivity.this.dataVO.getLikes();
                    likeCount -= 1;

                    if (likeCount < 0) {
                        likeCount = 0;
                    }

                    NotificationActivity.this.dataVO.setLikes(likeCount);

                    likeStatus = 0;
                } else {
                    holder.likeButton.setImageResource(R.drawable.like_filled_red);
                    NotificationActivity.this.dataVO.setFav(true);

                    likeCount = NotificationActivity.this.dataVO.getLikes();
                    likeCount += 1;

                    if (likeCount < 0) {
                        likeCount = 0;
                    }

                    likeStatus = 1;

                    NotificationActivity.this.dataVO.setLikes(likeCount);

                }

                // The count is narrowed to int for storage; the request carries the status as the
                // string "0" or "1".
                AppDatabase.getInstance().updateLikeCount(NotificationActivity.this.dataVO.getCid(), likeStatus,
                        (int) NotificationActivity.this.dataVO.getLikes());
                Utils.sendLikeRequest(NotificationActivity.this, NotificationActivity.this.dataVO.getCid(), userId, channelId, "" + likeStatus, "setLike");


            }
        });



        // Toggles the bookmark the same way. The AppDatabase state decides the direction, the icon
        // and the dataVO flag flip, the stored state is set to 0 or 1, and a setBookmark request
        // goes to Community.aspx.
        holder.bookmarkSection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (AppDatabase.getInstance().isBookmarked(NotificationActivity.this.dataVO.getCid())) {
                    holder.bookmarkButton.setImageResource(R.drawable.list_bookmark);
                    NotificationActivity.this.dataVO.setBookMarked(false);

                    AppDatabase.getInstance().setBookmarkState(NotificationActivity.this.dataVO.getCid(), 0);
                    String request = "";
                    try {
                        // Builds
                        // {"type":"setBookmark","data":{"channel_id":…,"uid":…,"cid":…,"bookmark_status":"0"}}.
                        // If building throws, the exception is logged and the empty request string
                        // is still passed to startDataDownloadTask.
                        JSONObject jObject = new JSONObject();
                        jObject.put("type", "setBookmark");
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("channel_id", channelId);
                        dataObject.put("uid", userId);
                        dataObject.put("cid", NotificationActivity.this.dataVO.getCid());
                        dataObject.put("bookmark_status", "0");
                        jObject.put("data", dataObject);

                        request = jObject.toString();
                        Utils.logMessage("d", "request json", "==" + request);

                    } catch (Exception e) {
                        Utils.logException(e, "buildCard", "NotificationActivity");
                    }
                    Utils.startDataDownloadTask(NotificationActivity.this.dataVO, NotificationActivity.this, request, "Community.aspx", 276, -1);

                } else {
                    // Adding a bookmark mirrors the removal branch above, with stored state 1 and
                    // bookmark_status "1".
                    holder.bookmarkButton.setImageResource(R.drawable.bookmark_filled_blue);
                    NotificationActivity.this.dataVO.setBookMarked(true);

                    AppDatabase.getInstance().setBookmarkState(NotificationActivity.this.dataVO.getCid(), 1);
                    String request = "";
                    try {
                        JSONObject jObject = new JSONObject();
                        jObject.put("type", "setBookmark");
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("channel_id", channelId);
                        dataObject.put("uid", userId);
                        dataObject.put("cid", NotificationActivity.this.dataVO.getCid());
                        dataObject.put("bookmark_status", "1");
                        jObject.put("data", dataObject);

                        request = jObject.toString();
                        Utils.logMessage("d", "request json", "==" + request);

                    } catch (Exception e) {
                        Utils.logException(e, "buildCard", "NotificationActivity");
                    }
                    Utils.startDataDownloadTask(NotificationActivity.this.dataVO, NotificationActivity.this, request, "Community.aspx", 276, -1);

                }

            }
        });

        holder.deleteCardSection.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Wired only when community features are on, which is also the only case in which the
        // recommend views were looked up above.
        if (AppSession.getInstance().isCommunityEnabled()) {
            holder.recommendUserLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Notification items open the comments screen as the comment section does, but
                    // send a commentsCount of "1" instead of the item's own count.
                    if (dataVO.isNotification()) {
                        Intent intent = new Intent(NotificationActivity.this, CommentsDialogThemeActivity.class);
                        userId = AppDatabase.getInstance().getUserId(userToken);
                        AppSession.getInstance().setCurrentCid(dataVO.getCid());
                        AppSession.getInstance().setCurrentData(NotificationActivity.this.dataVO);
                        intent.putExtra("uid", userId);
                        intent.putExtra("cid", AppSession.getInstance().getCurrentCid());
                        intent.putExtra("channel_id", channelId);
                        intent.putExtra("likesCount", "" + dataVO.getLikes());
                        intent.putExtra("commentsCount", "" + "1");
                        intent.putExtra("listItemPosition", "-1");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if(!AppSession.getInstance().isAppInForeground()) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        }
                        try {
                            startActivityForResult(intent, 10);
                        } catch (Exception e) {
                            startActivity(intent);
                        }
                    } else {

                        // The list is cleared first so repeated taps do not append the same users
                        // again. It is then refilled item by item from dataVO for
                        // RecommendedAdapter to read.
                        recommendedByList.clear();

                        for (int itemCount = 0; itemCount < dataVO.getRecommendedBYList().size(); itemCount++) {
                            recommendedByList.add(dataVO.getRecommendedBYList().get(itemCount));
                        }

                        // -1 is passed as the selected comment id.
                        showRecommendedDialog(NotificationActivity.this.dataVO.getCid(), -1);
                    }
                }
            });
        }

        // The loading animation is hidden only here, once the card has been built.
        progressGif.setVisibility(View.GONE);

        // Without a usable thumbnail (empty, "NA" or "null"), article, embed and n cards shrink
        // the header to 135 dp when the minutes-ago label shows, or to 120 dp otherwise. They also
        // hide the minutes-read section and let the text link section fill the card. Other types,
        // notification included, keep their layout.
        if (dataVO.getThumburl().equals("") || dataVO.getThumburl().equalsIgnoreCase("NA") || dataVO.getThumburl().equalsIgnoreCase("null")) {
            if (dataVO.getType().equalsIgnoreCase("article") || dataVO.getType().equalsIgnoreCase("embed") || dataVO.getType().equalsIgnoreCase("n")) {
                if (holder.minsAgo.getVisibility() == View.VISIBLE) {
                    holder.headerSection.getLayoutParams().height = Utils.dpToPx(this, 135);
                } else {
                    holder.headerSection.getLayoutParams().height = Utils.dpToPx(this, 120);
                }

                holder.minsReadSection.setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
                holder.textLinkSection.setLayoutParams(layoutParams);
            }
        }
    }
    /**
     * Stores the content id and data in the session and saves the id to the "cidInfoPref"
     * preferences before Utils.openContentOnClick opens the item with -1 as position. It is
     * reached by tapping the card, and dataVO is null until the fetch has finished.
     */
    public final void openContent() {
        AppSession.getInstance().setCurrentCid(contentId);
        AppSession.getInstance().setCurrentData(dataVO);

        SharedPreferences sharedpreferences = getSharedPreferences("cidInfoPref", MODE_PRIVATE);

        Utils.saveCidInfo(NotificationActivity.this, sharedpreferences, contentId, "", -1, null);

        Utils.openContentOnClick(convertView, dataVO, -1, this, true);
    }

    /**
     * Background task to fetch the content of the notification
     */
    public class ContentFetchTask extends AsyncTask<Void, Void, String> {
        /**
         * Built with this activity as context, so requests, resources and toasts all use it.
         */
        public ApiClient requestHelper;
        public Context context;

        public ContentFetchTask(Context context) {
            this.context = context;
            this.requestHelper = new ApiClient(context);
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public String doInBackground(Void... params) {
            // Returns "offline" without sending a request when no network is available. Otherwise
            // it returns the raw reply of a POST to contentaction.aspx, where the ApiClient may
            // itself return "offline" or "timedout". The result is null when the reply is null or
            // an exception is thrown before one arrives.
            String jsonResponse = null;
            if (!Utils.isNetworkAvailable(context)) {
                jsonResponse = "offline";
                return jsonResponse;
            } else {
                try {
                    // Requesting the content details
                    String request = Utils.getContentInfoRequest(context, contentId).toString();
                    jsonResponse = requestHelper.postRequest(request, "contentaction.aspx", 9065);
                    Utils.logMessage ("e", "Short Json Response:", jsonResponse);

                    if(jsonResponse != null && !jsonResponse.equals("offline") && !jsonResponse.equals("timedout")){
                        // Code to remain empty
                    } else {
                        if (jsonResponse != null && jsonResponse.equals("offline")) {
                            jsonResponse = "offline";
                        } else if (jsonResponse != null && jsonResponse.equals("timedout")) {
                            jsonResponse = "timedout";
                        }
                    }

                } catch (Exception e) {
                    Utils.logException(e, "doInBackground", "NotificationActivity");
                }
                return jsonResponse;
            }
        }

        @Override
        public void onPostExecute(String resultString) {
            // Runs on the main thread, so it can show messages and build views. Each failure shows
            // one system message: "offline" the no-connectivity text, "timedout" the timeout text,
            // and null the server-unreachable text.
            try {

                if (resultString != null && resultString.equals("offline")) {
                    NotificationHelper.handleNotification(
                            context,
                            context.getResources().getString(
                                    R.string.systemmessage), context
                                    .getResources().getString(
                                            R.string.no_connectivity),
                            Toast.LENGTH_LONG, 0, false, "");
                } else if (resultString != null && resultString.equals("timedout")) {
                    NotificationHelper.handleNotification(
                            context,
                            context.getResources().getString(
                                    R.string.systemmessage), context
                                    .getResources().getString(
                                            R.string.connection_timeout_exception),
                            Toast.LENGTH_LONG, 0, false, "");
                } else if (resultString != null) {
                    try {
                        JSONObject json = new JSONObject(resultString);
                        // "resp" is checked before "content_json", so a reply with both is treated
                        // as a status reply. Codes "0", "1" and "2" map to server unreachable,
                        // invalid request and content not found; any other code shows nothing.
                        if(json.has("resp")){
                            String res_status = json.optString("resp");
                            if(res_status.equalsIgnoreCase("0")){
                                NotificationHelper.handleNotification(
                                        context,
                                        context.getResources().getString(
                                                R.string.systemmessage), context
                                                .getResources().getString(
                                                        R.string.server_unreachable),
                                        Toast.LENGTH_LONG, 0, false, "");
                            } else if(res_status.equalsIgnoreCase("1")){

                                NotificationHelper.handleNotification(
                                        context,
                                        context.getResources().getString(
                                                R.string.systemmessage), context
                                                .getResources().getString(
                                                        R.string.invalid_request),
                                        Toast.LENGTH_LONG, 0, false, "");
                            } else if (res_status.equalsIgnoreCase("2")){
                                NotificationHelper.handleNotification(
                                        context,
                                        context.getResources().getString(
                                                R.string.systemmessage), context
                                                .getResources().getString(
                                                        R.string.content_not_found),
                                        Toast.LENGTH_LONG, 0, false, "");
                            }
                        }else if (json.has("content_json")) {

                            JSONObject response = json.getJSONObject("content_json");

                            // The parsed item is stored in the dataVO field before addCard runs,
                            // because the card listeners read it from there.
                            dataVO = requestHelper.parseContent(AppSession.getInstance().getDataStore().getMap(), response, response.optString("cid"),
                                    false, true, false, "", "Push_Notification_Content_Showing");

                            // Items of subtype app_noti get no card. With an app id, the micro app
                            // opens with this activity's intent and this screen finishes. Without
                            // one, a short toast is shown and the screen stays open with its
                            // progress animation.
                            if (dataVO.getTextSubtype().equalsIgnoreCase("app_noti")){
                                if(dataVO.getAppId().equals("")){
                                    Toast.makeText(context, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
                                } else {
                                    Utils.openMicroApp(context, ActionButtonWebview.class, dataVO.getAppId(),
                                            dataVO.getNotiId(), getIntent());
                                    finish();
                                }
                            } else {
                                addCard(dataVO);
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors and exceptions thrown by addCard, such as an unknown type,
                        // end up here and are logged.
                        Utils.logException(e, "", "");
                    }
                } else {
                    NotificationHelper.handleNotification(
                            context,
                            context.getResources().getString(
                                    R.string.systemmessage), context
                                    .getResources().getString(
                                            R.string.server_unreachable),
                            Toast.LENGTH_LONG, 0, false, "");
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * When opened from the downloads flow, result code 2001 with the extra "data" is set before
     * finishing so the caller receives it; otherwise the activity just finishes.
     */
    public final void finishWithResult() {
        if (fromDownloads) {
            Intent returnIntent = new Intent();
            returnIntent
                    .putExtra("data", "Data Received");
            setResult(2001, returnIntent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * Finishes this activity when the close-all action arrives.
     */
    public class FinishAllReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action throws on equals inside the try and is ignored.
            try{
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    finish();
                }
            }catch(Exception e){}
        }
    }

    /**
     * Shows a dialog listing recommendedByList, which the recommend tap handler fills before
     * calling this.
     */
    public void showRecommendedDialog(String contentId, int selectedCommentId) {
        try {
            final Dialog dialog = new Dialog(this);


            // The title feature is turned off before setContentView, as Dialog requires.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.reshared_author_list_dialog);

            ListView authorListView = dialog.findViewById(R.id.rald_listview);
            RelativeLayout closeSectionLayout = dialog.findViewById(R.id.rald_close_section_lay);

            RelativeLayout topBarLayout = dialog.findViewById(R.id.rald_topbar_Layout);

            TextView topBarTitleText = dialog.findViewById(R.id.title);
            topBarTitleText.setText(getResources().getString(R.string.Title_Recommended_by));
            topBarTitleText.setTypeface(typeface);

            Display display = getWindowManager().getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            lp.copyFrom(window.getAttributes());

            // The dialog is 93% of the screen width and 65% of the screen height, truncated; on a
            // 1080x1920 screen that is 1004 x 1248 px.
            lp.width= (int)(width- (width*.07));
            lp.height= (int)(height- (height*.35));
            window.setAttributes(lp);

            // The dialog's top bar uses the same 8% height as the activity's. The close section is
            // made square, with its width equal to that height: 153 px on a 1920 px screen.
            int topBarHeight = (int) (height * 0.08);
            topBarLayout.getLayoutParams().height = topBarHeight;
            closeSectionLayout.getLayoutParams().width = topBarHeight;

            // A new adapter is built for each dialog; it reads the activity's list, so the rows
            // match what the tap handler copied in.
            final RecommendedAdapter authorAdapter = new RecommendedAdapter();

            authorListView.setAdapter(authorAdapter);

            closeSectionLayout.setBackgroundResource(R.drawable.button_pressed);

            closeSectionLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }catch(Exception e){
            Utils.logException(e, "createResharedAuthorListDialog", "NotificationActivity");
        }
    }


    /**
     * Lists recommendedByList by position; the item id is simply the position.
     */
    public class RecommendedAdapter extends BaseAdapter {

        public LayoutInflater inflater = LayoutInflater.from(NotificationActivity.this);

        public RecommendedAdapter() {

            ImageLoader imageLoader = new ImageLoader(NotificationActivity.this);
        }

        @Override
        public int getCount() {
            return recommendedByList.size();
        }

        @Override
        public Object getItem(int position) {
            return recommendedByList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView1, ViewGroup parent) {
            // Each call inflates a new comments_item_layout row, so the recycled view passed in is
            // not reused. The row shows the recommending user's name and profile picture, the age
            // label is hidden, and the last row drops its separator.
            try {
                RecommendedByVO data = (RecommendedByVO) getItem(position);
                convertView1 = inflater.inflate(R.layout.comments_item_layout, null);
                TextView userCommentText = convertView1.findViewById(R.id.user_commentText);
                TextView hoursAgoText = convertView1.findViewById(R.id.hoursAgo);
                RelativeLayout commentSection = convertView1.findViewById(R.id.commentSection);

                hoursAgoText.setVisibility(View.GONE);

                View separator = convertView1.findViewById(R.id.listSeperator);

                if (position == recommendedByList.size() - 1) {
                    separator.setVisibility(View.GONE);
                }

                ImageThumbLayout imageIcon = convertView1.findViewById(R.id.imageicon);
                RelativeLayout imageLayout = convertView1.findViewById(R.id.imageLayout);


                // The text section is placed to the right of the image and centered vertically,
                // with 10 dp padding on its left and bottom.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.imageLayout);

                commentSection.setLayoutParams(layoutParams);
                commentSection.setPadding(Utils.dpToPx(
                        NotificationActivity.this, 10), 0, 0, Utils.dpToPx(NotificationActivity.this, 10));

                // The image box is 64 dp converted to pixels, minus 20 raw pixels, and applies to
                // both the layout and the icon; a 128 px conversion, for example, gives 108 px
                // squares.
                int imageViewHeight = Utils.dpToPx(NotificationActivity.this, 64);

                imageLayout.getLayoutParams().width = imageViewHeight - 20;
                imageLayout.getLayoutParams().height = imageViewHeight - 20;

                imageIcon.getLayoutParams().width = imageViewHeight - 20;
                imageIcon.getLayoutParams().height = imageViewHeight - 20;
                imageIcon.setVisibility(View.VISIBLE);


                userCommentText.setTypeface(typeface);
                hoursAgoText.setTypeface(typeface);

                userCommentText.setText(data.getRecomm_user_name());

                imageIcon.setAdjustViewBounds(true);
                imageIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Glide loads the profile URL into the icon, with default_profile as the
                // placeholder.
                DrawableTypeRequest<String> builder = Glide.with(NotificationActivity.this).load(data.getRecomm_user_profile_url());
                builder.placeholder(R.drawable.default_profile);
                builder.into(imageIcon);

                convertView1.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });
            }catch(Exception e){
                // If anything fails, the error is logged and whatever view convertView1 holds at
                // that point is returned.
                Utils.logException(e, "getView", "NotificationActivity");
            }
            return convertView1;
        }
    }

}
