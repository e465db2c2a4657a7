/*
 * Shows the session's current slide deck in a ViewPager with a slide counter, previous and next
 * buttons, a save-for-offline toggle and an exit dialog that can open the deck's up-next content.
 * onCreate must run init before populateSlides, because init finds the views and loads slideDeck
 * and cid. While the screen is resumed, a timer counts seconds into slideWatchedTime. onStop adds
 * that count to the session content's stored time. The count, together with the 1-based numbers of
 * viewed slides, is posted by ContentAccessedTask when the user exits through the dialog or when
 * the app leaves the foreground. A broadcast receiver, registered on resume, reacts to delete,
 * keep and close-app actions.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.SlidesVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;
import app.net.ApiClient;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.ui.SlideFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class SlideDeckPagesActivity extends AbstractAppPauseActivity implements View.OnClickListener {

    public ViewPager viewPager;
    public ArrayList<SlidesVO> slides = new ArrayList<SlidesVO>();
    /**
     * Parallel to slides: the adapter holds each live page at its index and null where the pager
     * has no page.
     */
    public ArrayList<SlideFragment> fragments;
    /**
     * 0-based index of the selected page, updated only in onPageSelected.
     */
    public int currentPage = 0;
    public DataVO slideDeck = new DataVO();
    public Typeface lightTypeface, semiBoldTypeface;
    public TextView slideCountView;
    public Button nextButton;
    public TextView previousButton;
    public Handler handler = new Handler();
    public ActionReceiver actionReceiver;
    public RelativeLayout downloadSection;
    public ImageView downloadIcon;
    public RelativeLayout topBar, contentLayout;
    public Timer timer;
    /**
     * Seconds counted by the timer thread since the last reset; onStop and a successful report set
     * it back to 0.
     */
    public long slideWatchedTime = 0;
    /**
     * Resolved first from the cidInfoPref preference, then from slideDeck when still null or
     * empty.
     */
    public String cid;
    public SharedPreferences pauseResumePrefs;
    public ImageView previousIcon;
    public boolean darkModeEnabled;
    public RelativeLayout backSection;
    public ImageView closeIcon;
    public CustomDialog dialog;
    /**
     * Set by showExitDialog and read later by the dialog's button listeners to pick what they do.
     */
    public boolean hasUpNext = false;
    /**
     * 1-based slide numbers in the order first seen, with no repeats; it starts with 1 from
     * populateSlides.
     */
    public ArrayList<Integer> viewedSlides = new ArrayList<Integer>();
    public AppVO appVO;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slide_deck_pages);
        appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
        ActivityHelper.setupActivity(SlideDeckPagesActivity.this);
        // Phones are locked to portrait, while tablets can rotate and get their width from
        // onConfigurationChanged.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        app.data.ActivityHelper.init(SlideDeckPagesActivity.this);
        // Created here but registered only in onResume, so broadcasts arrive only while the screen
        // is resumed.
        actionReceiver = new ActionReceiver();
        SharedPreferences darkModePref = getSharedPreferences("enable_dark_mode_pref", Context.MODE_PRIVATE);
        darkModeEnabled = Utils.isDarkModeEnabled(darkModePref);
        // init comes first because applyTypefaces, bindListeners and populateSlides use the views,
        // typefaces and slideDeck it sets.
        init();
        applyTypefaces();
        bindListeners();
        populateSlides();
    }

    public final void loadCidInfo() {
        try {
            SharedPreferences cidPref = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
            // The current cid is the default, so a missing key keeps the existing value; any
            // exception also leaves cid unchanged.
            cid = cidPref.getString("cid", cid);
            cidPref.getString("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext())));
            // Publishes the resolved cid to the session so other screens see the same content id.
            AppSession.getInstance().setCurrentCid(cid);
        } catch (Exception x) {
        }
    }

    public final void setLandscapeWidth() {
        // Content takes 70% of the display width, e.g. 1920 px wide gives 1344 px; the height of
        // -1 is MATCH_PARENT.
        int width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.7);
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, -1));
    }

    public final void setFullWidth() {
        // -1 for both sides is MATCH_PARENT, so the content fills the screen in portrait.
        contentLayout.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
    }

    /**
     * Builds {"type":"presentationWatched","data":{uid, channelid, cid, time_spent, slide_seen}};
     * if a put fails, the exception is swallowed and whatever was built so far is returned,
     * possibly "{}".
     */
    public final String buildPresentationJson() {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(SlideDeckPagesActivity.this)));
            data.put("channelid", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(SlideDeckPagesActivity.this), SlideDeckPagesActivity.this));
            data.put("cid", cid);
            // Stored session seconds plus the running count, e.g. 40 stored and 15 counted gives
            // 55.
            data.put("time_spent", AppSession.getInstance().getCurrentContent().getSlideWatchedTime() + slideWatchedTime);
            JSONArray slideArray = new JSONArray();
            for (int i = 0; i < viewedSlides.size(); i++) {
                // Slide numbers are sent as strings, e.g. viewedSlides [1, 3] becomes ["1","3"].
                slideArray.put("" + viewedSlides.get(i));
            }
            data.put("slide_seen", slideArray);
            json.put("type", "presentationWatched");
            json.put("data", data);

        } catch (Exception x) {
        }
        return json.toString();
    }

    public final void registerActionReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        // Matches exactly the three actions that ActionReceiver.onReceive tests for.
        intentFilter.setPriority(1);
        intentFilter.addAction("action_delete_content");
        intentFilter.addAction("action_no_delete_content");
        intentFilter.addAction("finish_all_activities_close_app");
        Utils.registerLocalReceiver(SlideDeckPagesActivity.this, intentFilter, actionReceiver);
    }

    public final void saveForOffline() {
        // The timestamp uses the pattern yyyy-MM-dd HH:mm:ss and is stored on the deck before it
        // is saved.
        String dateTime = Utils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        slideDeck.setContent_downloaddate(dateTime);
        // Records the deck as fully downloaded before saving it, then shows a notification and
        // reports the download to the server; any exception reaches onClick, which shows a toast.
        AppDatabase.getInstance().saveDownloadProgress(cid, slideDeck, 0, 1);
        AppDatabase.getInstance().updateDownloadState(cid, "100", "false", "");
        AppDatabase.getInstance().saveContent(slideDeck);
        NotificationHelper.handleNotification(SlideDeckPagesActivity.this, getResources().getString(R.string.saved_title), getResources().getString(R.string.saved_message), 11, 0, false, "");
        Utils.sendServiceRequest(
                SlideDeckPagesActivity.this,
                "saveToDb",
                Utils.buildDownloadJson(
                        SlideDeckPagesActivity.this,
                        cid,
                        "KB"),
                "ContentDownload.aspx",
                276);

    }

    public final void startTimer() {
        try {
            // Cancels any earlier timer so that repeated onResume calls don't run two timers and
            // count each second twice.
            if (timer != null)
                timer.cancel();
            timer = new Timer();

            // The first tick runs at once and then every 1000 ms, so 10.5 seconds on screen counts
            // 11.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    slideWatchedTime += 1;

                }

            }, 0, 1000);
        } catch (Exception x) {
        }
    }

    /**
     * bind the listeners for view pager, buttons, etc.
     */
    public final void bindListeners() {
        backSection.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        downloadSection.setOnClickListener(this);
        // The first page is shown at start, so previous begins disabled until onPageSelected moves
        // past index 0.
        previousButton.setClickable(false);
        previousIcon.setClickable(false);
        backSection.setBackgroundResource(R.drawable.button_pressed);
        downloadSection.setBackgroundResource(R.drawable.button_pressed);
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Keeps parent views from taking horizontal swipes; returning false still lets the
                // pager handle the touch itself.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // On the first page, the previous icon is hidden and both controls are made inert.
                if (position == 0) {
                    previousIcon.setVisibility(View.GONE);
                    previousButton.setText("");
                    previousButton.setClickable(false);
                    previousIcon.setClickable(false);
                } else {
                    previousIcon.setVisibility(View.VISIBLE);
                    previousButton.setText(getResources().getString(R.string.previous));
                    previousButton.setVisibility(View.VISIBLE);
                    previousButton.setClickable(true);
                    previousIcon.setClickable(true);
                }
                // The last page relabels next as finish; onClick compares against this label to
                // open the exit dialog.
                if (position == slides.size() - 1) {

                    nextButton.setText(getResources().getString(R.string.finish));
                } else {
                    nextButton.setText(getResources().getString(R.string.next));
                }

                currentPage = position;
                try {
                    // Looked up by position in fragments, which holds each live page at its own
                    // index.
                    if (fragments.get(position) != null)
                        fragments.get(position).scrollToTop();
                    // Shows a 1-based counter, e.g. position 2 of 5 slides reads "# 3/5"; any
                    // exception here is swallowed.
                    slideCountView.setText(getResources().getString(R.string.slide) + " # " + (position + 1) + "/" + slides.size());
                } catch (Exception x) {
                }
                // Stores the 1-based number, e.g. index 2 records 3; the contains check prevents
                // duplicates.
                if (!viewedSlides.contains(position + 1))
                    viewedSlides.add(position + 1);
            }

        });
        // Matches the page-0 state, because onPageSelected is not called for the page shown first.
        previousIcon.setVisibility(View.GONE);
        previousButton.setText("");
    }

    /**
     * display the slides in the view pager by setting the adapter
     */
    public final void populateSlides() {

        // The adapter is given this same list, so slides and the adapter share one instance.
        slides = slideDeck.get_slideList();
        viewPager.setAdapter(new SlidePagerAdapter(getSupportFragmentManager(), slides));
        viewPager.setPageMargin(Utils.dpToPx(SlideDeckPagesActivity.this, 10));
        slideCountView.setVisibility(View.VISIBLE);

        slideCountView.setText(getResources().getString(R.string.slide) + " # 1/" + slides.size());
        // The first slide counts as viewed on open, since no page-selected event marks it.
        viewedSlides.add(1);
        // A one-slide deck shows finish at once, because no page change will ever relabel the
        // button.
        if (slides.size() == 1) {
            nextButton.setText(getResources().getString(R.string.finish));
        }
    }

    /**
     * apply the required typeface to the views.
     */
    public final void applyTypefaces() {
        slideCountView.setTypeface(lightTypeface);
        nextButton.setTypeface(semiBoldTypeface);
        previousButton.setTypeface(semiBoldTypeface);
    }

    /**
     * Dialog to ask user whether to exit the slide deck or not before exiting
     */
    public final void showExitDialog() {
        try {
            dialog = new CustomDialog(SlideDeckPagesActivity.this, android.R.style.Theme_Dialog);
            // The full display size is passed to the dialog as its width and height.
            int dialogWidth = getWindowManager().getDefaultDisplay().getWidth();
            int dialogHeight = getWindowManager().getDefaultDisplay().getHeight();

            // Up-next exists unless its cid is empty or the literal text "null" in any letter
            // case.
            if (!AppSession.getInstance().getCurrentContent().getUpNextCid().equalsIgnoreCase("null") &&
                    !AppSession.getInstance().getCurrentContent().getUpNextCid().equals("")) {
                hasUpNext = true;
                dialog.showDialog(getResources().getString(R.string.start), getResources().getString(R.string.exit_text), getResources().getString(R.string.start_next_content_slide_deck), getResources().getString(R.string.confirmation), false, dialogWidth, dialogHeight);

            } else {
                hasUpNext = false;
                dialog.showDialog(getResources().getString(R.string.yes), getResources().getString(R.string.no), getResources().getString(R.string.exit_slides), getResources().getString(R.string.confirmation), false, dialogWidth, dialogHeight);

            }

            dialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Reports viewing only when a slide was seen and cid is non-empty.
                    if (viewedSlides.size() > 0 && !cid.equals(""))
                        new ContentAccessedTask(SlideDeckPagesActivity.this).execute();
                    dialog.dismiss();

                    if (hasUpNext) {
                        try {
                            // Switches the session and the cidInfoPref preference to the up-next
                            // cid before opening it.
                            AppSession.getInstance().setCurrentCid(AppSession.getInstance().getCurrentContent().getUpNextCid());
                            SharedPreferences cidPref = getSharedPreferences("cidInfoPref", Context.MODE_PRIVATE);
                            Utils.saveCidInfo(SlideDeckPagesActivity.this, cidPref, AppSession.getInstance().getCurrentContent().getUpNextCid(), "", -1, null);

                            // Whether the up-next cid is already in the local data table decides
                            // the last argument passed to openContentOnClick.
                            boolean isTextArticleAvailableLocally = AppDatabase.getInstance().existsInTable(AppSession.getInstance().getCurrentContent().getUpNextCid(),
                                    "data", "_cid");
                            if (isTextArticleAvailableLocally) {
                                Utils.openContentOnClick(null, AppSession.getInstance().getCurrentContent(), -1, SlideDeckPagesActivity.this, false);
                            } else {
                                Utils.logMessage("d", "opening content of ", "else statement");
                                Utils.openContentOnClick(null, AppSession.getInstance().getCurrentContent(), -1, SlideDeckPagesActivity.this, true);
                            }
                            // Finishes only if this screen is still on top and the session content
                            // is not of type text.
                            if (Utils.getTopActivityName(SlideDeckPagesActivity.this).equals(SlideDeckPagesActivity.this.getClass().getName())) {

                                if (!AppSession.getInstance().getCurrentContent().getType().equalsIgnoreCase("text")) {
                                    finish();
                                }

                            }


                        } catch (Exception x) {
                            // Any failure while opening up-next is reported with code 9087 instead
                            // of crashing.
                            Utils.reportError(9087, "Error in youMightBeInterestedSection click SlideDeckPagesActivity :" + x.toString(), AppSession.getInstance().getDeviceId(SlideDeckPagesActivity.this), SlideDeckPagesActivity.this, x);
                        }
                    } else {
                        finish();
                    }
                }
            });

            // With up-next, the secondary button is the exit choice and closes the screen; without
            // it, the button is "no" and the screen stays.
            dialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (hasUpNext)
                        finish();
                }
            });
            // The close control only dismisses the dialog, whichever case applies.
            dialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception x) {
        }
    }

    /**
     * delete downloaded content from the local storage and also from server if uploaded to download server.
     */
    public final void deleteDownloadedContent() {
        // The server delete is sent only when the deck has a row in saveToDownloads; the local
        // rows are removed in every case.
        if (AppDatabase.getInstance().existsInTable(cid, "saveToDownloads", "_cid")) {

            Utils.sendServiceRequest(SlideDeckPagesActivity.this, "downloadContentDelete",
                    Utils.buildDownloadContentDeleteJson(SlideDeckPagesActivity.this, cid), "ContentDownload.aspx", 276);
        }

        AppDatabase.getInstance().deleteContent(cid);
        AppDatabase.getInstance().deleteRecord(cid, "data", "_cid");

        // The icon update is posted to the handler, which was created on the thread that built the
        // activity, because this runs from the receiver.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!appVO.getHeaderStyle().equalsIgnoreCase("DARK") &&
                        !Utils.isDarkMode(SlideDeckPagesActivity.this)) {
                    downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
                } else {
                    downloadIcon.setImageResource(R.drawable.ic_save_cms);
                }
            }
        });
    }

    public final void init() {
        // Both fonts are loaded from the app's assets folder before applyTypefaces uses them.
        lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        semiBoldTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        RelativeLayout viewpagerSection = (RelativeLayout) findViewById(R.id.presentationViewpagerSection);
        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottomBarButtonContainer);
        viewPager = (ViewPager) findViewById(R.id.presentationViewPager);
        backSection = (RelativeLayout) findViewById(R.id.backSection);
        previousButton = (TextView) findViewById(R.id.btnPrevious);
        previousIcon = (ImageView) findViewById(R.id.btnPreviousIcon);
        nextButton = (Button) findViewById(R.id.btnNext);
        downloadSection = (RelativeLayout) findViewById(R.id.inside_downloadSection);
        RelativeLayout topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        slideCountView = (TextView) findViewById(R.id.topbarSlideCount);
        downloadIcon = (ImageView) findViewById(R.id.inside_download);
        closeIcon = (ImageView) findViewById(R.id.back);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);

        // The preference cid is read first, so it takes precedence over the deck's own cid.
        loadCidInfo();
        slideDeck = AppSession.getInstance().getCurrentContent();
        if (slideDeck != null) {
            if (cid == null || cid.equals(""))
                cid = slideDeck.getCid();
            // A deck with no cid and no slides finishes the screen, but finish does not return, so
            // onCreate still goes on to populateSlides.
            if (slideDeck.getCid().equals("") && slideDeck.get_slideList().size() == 0)
                finish();
        }
        // The header color is hex digits without '#', e.g. "1A73E8" is parsed as "#1A73E8"; in
        // dark mode a fixed #1D1D1D is used instead.
        if (appVO.getHeaderColor() != null && !appVO.getHeaderColor().equals("") && !appVO.getHeaderColor().equalsIgnoreCase("null")) {
            if (Utils.isDarkMode(this)) {
                topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
                contentLayout.setBackgroundColor(Color.parseColor("#1D1D1D"));
            } else {
                topBar.setBackgroundColor(Color.parseColor("#" + appVO.getHeaderColor()));
            }
        }
        // A dark header or dark mode switches to light icons and text.
        if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") ||
                Utils.isDarkMode(this)) {

            closeIcon.setImageResource(R.drawable.close_white);
            slideCountView.setTextColor(Color.parseColor("#CFCFCF"));
            downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
        }
        // Sets the starting width from the current orientation; later rotations are handled by
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeWidth();
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullWidth();
        }

    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.backSection:
                showExitDialog();
                break;
            case R.id.btnPrevious:
                // Guard so that previous on the first page does nothing.
                if (currentPage > 0)
                    viewPager.setCurrentItem(currentPage - 1, true);
                break;
            case R.id.btnNext:
                // Opens the exit dialog only on the last page while the button reads finish;
                // otherwise it moves one page forward with animation.
                if (currentPage == slides.size() - 1
                        && nextButton.getText().toString().equals(getResources().getString(R.string.finish))) {
                    showExitDialog();
                } else
                    viewPager.setCurrentItem(currentPage + 1, true);
                break;
            case R.id.inside_downloadSection:
                try {
                    // An already-saved deck shows a delete prompt as notification 177, whose
                    // answer is expected back through ActionReceiver; otherwise the deck is saved.
                    if (AppDatabase.getInstance().existsInTable(cid, "saveToDownloads", "_cid")) {
                        NotificationHelper.handleNotification(SlideDeckPagesActivity.this, getResources().getString(R.string.delete_title), getResources().getString(R.string.delete_message), 177, 0, false, "");
                    } else {
                        saveForOffline();
                    }
                } catch (Exception x) {
                    // Any failure in either path shows a long toast.
                    Toast.makeText(SlideDeckPagesActivity.this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_LONG).show();
                }
                break;

        }

    }

    /**
     * Slide adapter to add the slides to the view pager.
     */
    public class SlidePagerAdapter extends FragmentStatePagerAdapter {

        public ArrayList<SlidesVO> slides;

        public SlidePagerAdapter(FragmentManager fm, ArrayList<SlidesVO> slides) {
            super(fm);
            this.slides = slides;
            // Replaces the outer fragments list with one null slot per slide, so indices match
            // pager positions.
            fragments = new ArrayList<SlideFragment>();
            for (int i = 0; i < slides.size(); i++)
                fragments.add(null);

        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each call makes a new fragment, which gets its position and the dark-mode flag
            // through its arguments.
            Fragment fragment = new SlideFragment();
            Bundle args = new Bundle();
            args.putInt("position", position);
            args.putBoolean("isDarkModeEnabled", darkModeEnabled);
            fragment.setArguments(args);
            // Every created page is stored at its position so onPageSelected can scroll it back to the top.
            fragments.set(position, (SlideFragment) fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clears the slot when the pager drops a page, so a destroyed fragment is never
            // scrolled.
            fragments.set(position, null);
        }

    }

    @Override
    public void onPause() {

        // Reports screen time before the base pause handling runs.
        Utils.reportTimeSpentOnScreenSleep(SlideDeckPagesActivity.this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered each time the screen resumes, once.
        Utils.unregisterLocalReceiver(this, actionReceiver);
        registerActionReceiver();
        loadCidInfo();
        // The download icon shows whether the deck is already in saveToDownloads.
        if (AppDatabase.getInstance().existsInTable(cid, "saveToDownloads", "_cid")) {

            if (!appVO.getHeaderStyle().equalsIgnoreCase("DARK") &&
                    !Utils.isDarkMode(SlideDeckPagesActivity.this)) {

                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
            } else {
                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
            }
        } else {
            if (!appVO.getHeaderStyle().equalsIgnoreCase("DARK") &&
                    !Utils.isDarkMode(SlideDeckPagesActivity.this)) {
                downloadIcon.setImageResource(R.drawable.ic_save_cms_gray);
            } else {
                downloadIcon.setImageResource(R.drawable.ic_save_cms);
            }
        }
        Utils.refreshAppState();
        // Restarts counting from the value that onStop reset.
        startTimer();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(SlideDeckPagesActivity.this, pauseResumePrefs);

    }

    public class ActionReceiver extends BroadcastReceiver {

        public ActionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Delete removes the saved deck; keep restores the completed icon; close-app
                // finishes this screen.
                if (intent.getAction().equals("action_delete_content")) {
                    deleteDownloadedContent();
                } else if (intent.getAction().equals("action_no_delete_content")) {

                    // Posted to the handler so the icon changes on the thread that owns the views.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!appVO.getHeaderStyle().equalsIgnoreCase("DARK") &&
                                    !Utils.isDarkMode(SlideDeckPagesActivity.this)) {
                                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
                            } else {
                                downloadIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_download_completed_24dp));
                            }
                        }
                    });
                } else if (intent.getAction().equals("finish_all_activities_close_app")) {
                    finish();
                }
            } catch (Exception x) {
            }
        }
    }

    @Override
    public void onStop() {
        try {
            if (timer != null) {
                // Folds the running seconds into the session content before zeroing the counter,
                // e.g. 40 stored plus 15 counted leaves 55 stored and 0 counted.
                accumulateSlideTime();
                timer.cancel();
                slideWatchedTime = 0;
            }
            if (timer != null) {
                timer.cancel();
            }
            // Reports viewing when the app has left the foreground, using the time just
            // accumulated.
            if (!Utils.isAppInForeground(SlideDeckPagesActivity.this) && viewedSlides.size() > 0 && !cid.equals("")) {
                new ContentAccessedTask(SlideDeckPagesActivity.this).execute();
            }


        } catch (Exception x) {
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The receiver registered on resume goes with the screen.
        Utils.unregisterLocalReceiver(this, actionReceiver);
        super.onDestroy();
    }

    /**
     * Adds the counter to the stored time without resetting it, so a caller must zero
     * slideWatchedTime afterward to avoid counting the same seconds twice.
     */
    public final void accumulateSlideTime() {
        AppSession.getInstance().getCurrentContent().getSlideWatchedTime();
        AppSession.getInstance().getCurrentContent().setSlideWatchedTime(AppSession.getInstance().getCurrentContent().getSlideWatchedTime() + slideWatchedTime);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the same width rules as init when the device rotates.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setLandscapeWidth();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setFullWidth();
        }
    }

    /**
     * Posts the viewing report off the main thread; the result decides whether the stored time is
     * cleared.
     */
    public class ContentAccessedTask extends AsyncTask<Void, Void, String> {
        public ApiClient service;
        public String result;
        public Context context;

        public ContentAccessedTask(Context context) {
            this.context = context;
            service = new ApiClient(context);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override

        public String doInBackground(Void... params) {
            try {
                // Without seamless data permission, no request is made and the result is
                // "offline".
                if (Utils.isSeamlessDataAllowed(context))
                    result = service.postRequest(buildPresentationJson(), "ContentAccessed.aspx", 9088);
                else
                    result = "offline";
            } catch (Exception x) {
            }

            // Null when the request threw.
            return result;

        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // For null, offline or timed-out results, the counters are left alone so the time
                // is reported again later.
                if ((result == null || result.equals("offline") || result.equals("timedout"))) {
                    if (!result.equals("offline")) {
                        result.equals("timedout");
                    }

                } else {
                    JSONObject json = new JSONObject(result);
                    // On success, the timer stops and both counters become 0; the following
                    // accumulateSlideTime adds 0, so stored time stays 0 until onResume restarts
                    // the timer.
                    if (json.has("success")) {
                        if (timer != null) {
                            timer.cancel();
                            slideWatchedTime = 0;
                        }
                        AppSession.getInstance().getCurrentContent().setSlideWatchedTime(0);
                        accumulateSlideTime();

                    } else {
                        json.has("resp");
                    }
                }

            } catch (Exception x) {
            }

        }


    }


}
