/*
 * Runs the home screen. It reads category and action records from the stored meta data and shows
 * the visible ones in a paged grid with indicator dots. Around the grid it adds a navigation
 * drawer, an inbox badge, a status line and a first-run walkthrough. onCreate inflates the layout
 * and reads appVO, then calls findViews, which binds views, loads typefaces and fills the drawer
 * and user profile; onCreate then registers MyReceiver and starts a background content fetch. Most
 * later work is driven by local broadcasts: MyReceiver rebuilds the pager through rebuildGridView,
 * starts thumbnail loads whose results onBitmapLoaded counts, or shows offline, timeout and empty
 * messages. The static imgLoader, isDownloadingImages, isGridUpdating and downloadedImageCount are
 * shared with these handlers, while the AppSession singleton carries categories, refresh requests
 * and screen flags between this screen and the ones it opens.
 */
package com.cysaro.dronalite.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseApplication;
import com.cysaro.dronalite.recievers.PollReciever;
import com.cysaro.dronalite.services.DownloadUploadSyncService;
import com.cysaro.dronalite.views.CustomShowcaseDrawer;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.ijp.R;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.navigation.NavigationView;

import de.hdodenhof.circleimageview.CircleImageView;

import dhq__.config.AppConfig;
import app.data.ActivityHelper;
import app.data.AppDatabase;
import dhq__.listeners.DownloadListener;
import app.image.ImageLoader;
import app.net.ApiClient;
import app.net.ContentFetchTask;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.notification.PreferenceHelper;
import app.ui.FlashMessageFragment;
import app.ui.TopicPagerAdapter;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.HeightAnimation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as its own image-load callback, as the click listener for the top bar buttons and page
 * dots, as a download listener for package files and as a Google API client callback; several of
 * these interface methods are left empty.
 */
public class GridActivity extends FragmentActivity
		implements
			ImageLoader.ImageLoadCallback,
			AdapterView.OnItemClickListener, View.OnClickListener,
			DownloadListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Shared by all instances. findViews assigns a new loader at start-up, and rebuildGridView
	 * cancels and releases the previous loader before replacing it.
	 */
	public static ImageLoader imgLoader;
    public TextView statusText;
    public GifImageView thumbnailProgress;

    public TextView menuDescText;

    /**
     * Guard for thumbnail loading. action_download_images starts loadCategoryThumbnails only while
     * this is false, and sets it to true. onBitmapLoaded sets it back to false once enough images
     * have loaded, and onCreate also clears it.
     */
    public static boolean isDownloadingImages;
    /**
     * Set true by the first action_update_Grid broadcast that passes the type check. In this class
     * only onCreate clears it, so later update broadcasts are skipped until the activity is
     * created again.
     */
    public static boolean isGridUpdating;

    public RelativeLayout overlayLayout;
    public TextView getMeInText;

    public RelativeLayout getMeInLayout;
    public RelativeLayout myDownloadSection;
    public ImageView myDownloadsIcon;
    public GifImageView progressOverlay;
    public TextView migratingText;
    public TextView whatsNewText;
    public TextView upgradingText;
    public RelativeLayout handleSection;
    public ImageView handleIcon;
    /**
     * Counts finished non-icon image loads since the last loadCategoryThumbnails call, which
     * resets it to zero. onBitmapLoaded compares it with the size of categories.
     */
    public static int downloadedImageCount;
    /**
     * Thumbnail size in pixels. filterVisibleCategories sets both fields to 64 dp, so at a density
     * of 3.0 each becomes 192.
     */
    public int itemHeight = 0;
    public int itemWidth = 0;
    /**
     * Visible categories followed by visible actions. filterVisibleCategories clears and refills
     * this same list, and rebuildGridView may replace it with the list kept in AppSession.
     */
    public ArrayList<CategoryVO> categories;
    public SharedPreferences migratePrefs;
    public ApiClient migrationManager;
    /**
     * Index of the page last selected in the pager. The page-change listener writes it, and
     * rebuildGridView restores it after the adapter is replaced.
     */
    public int currentPage = 0;
    public RelativeLayout inboxTopBar;
    public TextView inboxCountText;
    public int inboxCount;
    public RelativeLayout topBar;
    public ImageView topBarLogo;
    public TextView yourLogoText;
    public Toolbar toolbar;

    public TextView gotItText;
    public AppVO appVO;
    public TextView notificationDescText;
    public TextView myDownloadDescText;

    public TopicPagerAdapter categoryPagerAdapter;
    public ViewPager categoryPager;
    public LinearLayout dotsContainer;
    public ArrayList<Bitmap> cachedBitmaps;

    public MyReceiver receiver;

    public LinearLayout gridViewContainer;
    public int timerTicks = 0;
    public Typeface lightFont;

    public Typeface regularFont;
    public Typeface semiBoldFont;
    public Typeface menuFont;
    public Typeface nameFont;
    public Button tempNotificationButton;
    public TextView navFooterText;
    public NavigationView navigationView;
    public LinearLayout topMenuBar;
    public CircleImageView userImage;
    public TextView userNameText;
    public TextView emailText;
    public DrawerLayout drawerLayout;
    public ListView menuList;
    public ImageView inboxButton;
    /**
     * Whether this instance is stopping for an orientation change. It is handed to the next
     * instance through onRetainCustomNonConfigurationInstance and read back in onCreate.
     */
    public boolean wasRetained;
    /**
     * When true, onStop reports the stop to pauseApp and returns before the configuration-change
     * check.
     */
    public boolean skipPauseCheck = false;
    public String userId;
    /**
     * Height passed to the pager adapter. findViews derives it from the action bar size, and
     * rebuildGridView recomputes it from the top bar height.
     */
    public int cellHeight;
    public AbstractAppPauseApplication pauseApp;
    public SharedPreferences pauseResumePrefs;
    public String deviceId;
    public boolean migrationChecked;
    public ShowcaseView showcaseView;
    public TextView gotItLabel;
    public ImageButton navButton;
    public TextView trainingText;
    /**
     * Position in the walkthrough handled by advanceTraining, which increments it on each touch.
     * The get-me-in button resets it to 0.
     */
    public int trainingStep = 0;
    public SharedPreferences deletePdfPrefs;

    /**
     * Consumes every context menu choice without acting on it, so the items built in
     * onCreateContextMenu have no effect here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    public static int getStatusBarHeight(final Context context) {
        // Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0
        // when no such resource exists, and the method then returns 0 instead of a height.
        final int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return context.getResources().getDimensionPixelSize(id);
        }
        return 0;
    }

    /**
     *	Rebuilds the category pager and its page indicator dots.
     */
    public void rebuildGridView()
    {
        try
        {
            // Space reserved above the grid: top bar height plus 32 dp plus the status bar. With a
            // 168 px top bar, density 3.0 and a 72 px status bar, this is 168 + 96 + 72 = 336 px.
            cellHeight = topBar.getLayoutParams().height + Utils.dpToPx(this, 32)+getStatusBarHeight(getApplicationContext());
            // The pager and dots stay invisible until the timer below reveals them. Detaching the
            // adapter drops the old pages before new ones are built.
            gridViewContainer.setVisibility(View.VISIBLE);
            categoryPager.setVisibility(View.INVISIBLE);
            dotsContainer.setVisibility(View.INVISIBLE);
            categoryPager.setAdapter(null);
            // Reset of the shared tick field; the reveal timer scheduled below counts its own runs.
            timerTicks = 0;

            MetaVO mv = AppDatabase.getInstance().getMetaVO();
            String catListType = mv.getApplicationVO().getCatListType();
            dotsContainer.removeAllViews();

            // When the category list type is empty, nothing is built and the pager stays hidden.
            if (!catListType.equals("")) {


                int categoryCount = mv.getCategoryarray().size();
                int actionCount = mv.getActionarray().size();

                // A pager is built only when there is at least one category or one action; with
                // neither, the screen keeps its hidden pager.
                if (categoryCount > 0 || actionCount > 0) {
                    ArrayList<CategoryVO> visibleCategories = null;
                    // On the first build of a session, the list is taken from meta data, filtered
                    // to visible entries and stored in AppSession; later builds reuse the
                    // session's list. filterVisibleCategories refills categories in place and
                    // returns it, so visibleCategories and categories refer to the same list. Both
                    // branches sort by display index and then by favorite, with the favorite sort
                    // applied last.
                    if (AppSession.getInstance().getAllCategories().size() == 0) {
                        visibleCategories = filterVisibleCategories(mv.getCategoryarray(), categories);
                        categories = visibleCategories;
                        Utils.sortByDisplayIndex(categories);
                        Utils.sortByFavorite(categories);
                        AppSession.getInstance().setCategories(categories);
                    } else {
                        categories = AppSession.getInstance().getAllCategories();
                        Utils.sortByDisplayIndex(categories);
                        Utils.sortByFavorite(categories);
                        AppSession.getInstance().setCategories(categories);

                    }
                    // The previous loader is cancelled and released before the static field is
                    // replaced, so its pending loads stop. Any failure here is logged and the
                    // rebuild continues.
                    try {
                        if (imgLoader != null) {
                            imgLoader.cancelAll();
                            imgLoader.release();
                        }
                    } catch (Exception e) {
                        logError(e, "chooseGridView");
                    }
                    imgLoader = new ImageLoader(this);

                    // The 30 dp page margin and the offscreen limit of 4 are set only on the first
                    // build, when no adapter exists yet; they stay on the pager for later builds.
                    if (categoryPagerAdapter != null) {
                        dotsContainer.removeAllViews();
                    } else {
                        int pageMargin = Utils.dpToPx(this, 30);
                        categoryPager.setPageMargin(pageMargin);
                        categoryPager.setOffscreenPageLimit(4);

                    }
                    // A new adapter is created on every rebuild from the current categories, list
                    // type, cached bitmaps and cell height.
                    categoryPagerAdapter = new TopicPagerAdapter(this, getSupportFragmentManager(), categories, getResources(), catListType, cachedBitmaps, false,cellHeight);
                    categoryPager.setAdapter(categoryPagerAdapter);
                    final Timer time = new Timer();
                    // Runs at once and then every 1000 ms on the Timer's own thread. ticks++
                    // == 2 is true on the third run, about two seconds after the rebuild: runs 0
                    // and 1 do nothing, run 2 reveals the pager and dots and cancels this timer.
                    // Views are touched only through runOnUiThread because this thread may not
                    // modify them.
                    time.scheduleAtFixedRate(new TimerTask() {
                        private int ticks = 0;

                        @Override
                        public void run() {
                            if (ticks++ == 2) {
                              //call on ui thread
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        categoryPager.setVisibility(View.GONE);
                                        categoryPager.setVisibility(View.VISIBLE);
                                        categoryPager.setAnimation(AnimationUtils.loadAnimation(GridActivity.this,R.anim.fade_out));
                                        dotsContainer.setVisibility(View.VISIBLE);

                                        if(!statusText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.you_are_offline)) && !statusText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.loading_icons))) {
                                            HeightAnimation anim = new HeightAnimation(statusText, 700, 1);
                                            anim.setStartHeight(statusText.getHeight());
                                            statusText.startAnimation(anim);
                                        }


                                    }});
                                time.cancel();
                            }

                        }
                    }, 0, 1000);

                    /*
                     * Page indicator dots.
                     */

                    int paddingPixel = 4;
                    // Each dot is a 16 dp square with 4 dp padding on every side, which leaves 8
                    // dp for the image. At density 2.0 that is 32 px with 8 px padding.
                    int paddingDp = Utils.dpToPx(this, paddingPixel);
                    int dotsHeight = Utils.dpToPx(this, 16);
                    //Create the required no.of imageButtons for screen.
                    if (categoryPagerAdapter.getCount() != 1) {
                        // Dots are added only when the adapter has other than one page; with 0
                        // pages the loop adds none. Each dot's tag is its page index, which the
                        // page listener and onClick look up with findViewWithTag.
                        for (int k = 0; k < categoryPagerAdapter.getCount(); k++) {
                            ImageButton dot = new ImageButton(this);
                            dot.setTag(k);
                            dot.setImageResource(R.drawable.dot_selector);
                            dot.setBackgroundResource(0);
                            dot.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotsHeight, dotsHeight);

                            dot.setLayoutParams(params);
                            // The first dot starts selected.
                            if (k == 0) {
                                dot.setSelected(true);
                            }
                            // Dots are created without an id, so their clicks fall through to the
                            // last branch of onClick, which reads the tag as a page index.
                            dot.setOnClickListener(this);
                            dotsContainer.addView(dot);
                        }
                    }
                    // Returns the pager to the page that was showing before the rebuild.
                    categoryPager.setCurrentItem(currentPage, true);
                    categoryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        @Override
                        public void onPageSelected(int itemPos) {
                            // Deselects every other dot and selects the one at itemPos. It then
                            // records the page so the next rebuild can return to it.
                            for (int i = 0; i < categoryPagerAdapter.getCount(); i++) {
                                if (i != itemPos) {
                                    ImageView img = (ImageView) dotsContainer.findViewWithTag(i);
                                    img.setSelected(false);
                                }
                            }
                            ImageView img = (ImageView) dotsContainer.findViewWithTag(itemPos);
                            img.setSelected(true);
                            currentPage = itemPos;
                        }


                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }


                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                }
            }

        }catch (Exception e){
            // Any exception stops the rebuild at the step where it happened and is only logged, so
            // the pager can be left hidden or without an adapter.
            logError(e, "chooseGridView");

        }
    }

    /**
     * Calls the framework's back handling directly. Calling this.onBackPressed here would recurse,
     * because onBackPressed calls this method. The flag does not change what happens.
     */
    public final void handleBackPress(boolean isCalledFromIntent) {
          super.onBackPressed();
    }

    public final void setupNavigationDrawer() {
        // The footer shows the app name string, then " v", then the version_name string.
        navFooterText.setText(getResources().getString(R.string.txt_drona_mobile)+" v"+getResources().getString(R.string.version_name));
        topMenuBar.setBackgroundResource(R.drawable.user_profile_pressed);
        // Tapping the profile header opens the user details screen through goToNextScreen.
        topMenuBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goToNextScreen();

            }
        });
        MenuAdapter adapter = new MenuAdapter();
        menuList.setAdapter(adapter);
        // Links the drawer to the toolbar's navigation button. The overridden open and close
        // callbacks only call the parent.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this,drawerLayout,toolbar,R.string.openDrawer,R.string.closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }
        };

        // With a dark header style or dark mode, drawer item icons and the drawer toggle arrow are
        // tinted white.
        if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
            ColorStateList csl = null;
            // All four states map to white, so the item icon tint is white whatever the state.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled}, // enabled
                    new int[]{-android.R.attr.state_enabled}, // disabled
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_pressed}  // pressed

            };

            int[] colors = new int[]{
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE,
                    Color.WHITE
            };
            csl = new ColorStateList(states, colors);

            mDrawerToggle.setHomeAsUpIndicator(R.drawable.hamberger_icon);
            DrawerArrowDrawable dra    = new DrawerArrowDrawable(navigationView.getContext());
            dra.setColor(getResources().getColor(R.color.white));
            mDrawerToggle.setDrawerArrowDrawable(dra);
            navigationView.setItemIconTintList(csl);
        }

        // The toggle must be a drawer listener to follow open and close events. syncState then
        // sets its indicator to match the drawer's current state.
        drawerLayout.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();
        try {
            // Reads the Toolbar's private mNavButtonView field by reflection to get the navigation
            // button, which advanceTraining highlights at its second step. If the field cannot be
            // read, navButton keeps its previous value and the stack trace is printed.
            Field closeButton = Toolbar.class.getDeclaredField("mNavButtonView");
            closeButton.setAccessible(true);
            navButton = (ImageButton) closeButton.get(toolbar);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts thumbnail loads for every visible category. downloadedImageCount restarts at 0, and
     * filterVisibleCategories refills categories and sets the 64 dp size; the Grid branch sets the
     * same size again. Each item gets its own ImageLoader, with this activity passed in, and
     * onBitmapLoaded counts the results. Only the eighth argument of load differs between the Grid
     * list type and the others.
     */
    public final void loadCategoryThumbnails() {
        float scale = this.getResources().getDisplayMetrics().density;
        downloadedImageCount = 0;
        MetaVO metaVo = AppDatabase.getInstance().getMetaVO();
        filterVisibleCategories(metaVo.getCategoryarray(), categories);
        if (metaVo.getApplicationVO().getCatListType().equalsIgnoreCase("Grid")) {
            itemHeight = (int) (scale * 64);
            itemWidth = itemHeight;
        }
        for (int i = 0; i < categories.size(); i++) {
            CategoryVO categoryVO = categories.get(i);
            ImageLoader imageLoader = new ImageLoader(this);
            if (metaVo.getApplicationVO().getCatListType().equalsIgnoreCase("Grid")) {
                imageLoader.load(GridActivity.this, Utils.getFileNameFromUrl(categoryVO.getImageUrl()), categoryVO.getImageUrl(), 0, itemWidth, itemHeight, 292, true, R.drawable.categoryimage, true);
            } else
                imageLoader.load(GridActivity.this, Utils.getFileNameFromUrl(categoryVO.getImageUrl()), categoryVO.getImageUrl(), 0, itemWidth, itemHeight, 292, false, R.drawable.categoryimage, true);
        }
    }

    /**
     * Clears filteredList, refills it with categories whose isHidden is 0 followed by actions
     * whose isHidden is 0, and returns that same list. Entries with isHidden 1 are left out, but
     * their image load is still started; entries with any other value are neither added nor
     * loaded. As a side effect, itemWidth and itemHeight become 64 dp, for example 168 px at
     * density 2.625.
     */
    public final ArrayList<CategoryVO> filterVisibleCategories(ArrayList<CategoryVO> categoryList, ArrayList<CategoryVO> filteredList) {

        ImageLoader imageLoader = new ImageLoader(this);
        float scale = GridActivity.this.getResources().getDisplayMetrics().density;
        itemHeight = (int) (scale * 64);
        itemWidth = itemHeight;
        filteredList.clear();
        for (int i = 0; i < categoryList.size(); i++) {
            CategoryVO categoryVO = categoryList.get(i);
            if (categoryVO.getIsHidden() == 0) {
                filteredList.add(categoryList.get(i));
            } else if (categoryVO.getIsHidden() == 1) {
                imageLoader.load(GridActivity.this, Utils.getFileNameFromUrl(categoryVO.getImageUrl()), categoryVO.getImageUrl(), 0, itemWidth, itemHeight, 292, true, R.drawable.categoryimage, true);
            }
        }
        MetaVO metaVo = AppDatabase.getInstance().getMetaVO();
        for (int i = 0; i < metaVo.getActionarray().size(); i++) {
            CategoryVO categoryVO = metaVo.getActionarray().get(i);
            if (categoryVO.getIsHidden() == 0) {
                filteredList.add(categoryVO);
            } else if (categoryVO.getIsHidden() == 1) {
                imageLoader.load(GridActivity.this, Utils.getFileNameFromUrl(categoryVO.getImageUrl()), categoryVO.getImageUrl(), 0, itemWidth, itemHeight, 292, true, R.drawable.categoryimage, true);
            }
        }
        return filteredList;
    }

    /**
     * True while migrateInfoPref holds isMigrate as true. clearMigrationPrefs writes it back to
     * false.
     */
    public final boolean isMigrating() {
        return getSharedPreferences("migrateInfoPref", Context.MODE_PRIVATE).getBoolean("isMigrate", false);
    }


    /**
     * Runs on every resume to refresh userId and deviceId. If the device id read for userId is
     * missing or empty and a row for userId exists in user_id_table, the id is read again and
     * saved in AppSession. The receiver is only created here if it is missing; registration
     * happens in registerActionReceiver.
     */
    public final void initDeviceInfo() {
        ActivityHelper.init(this);

        userId = AppSession.getInstance().getDeviceId(this);
        deviceId = AppDatabase.getInstance().getDeviceId(userId);
        if (receiver == null) {
            receiver = new MyReceiver();
        }
        if (deviceId == null || deviceId.equals("") ) {
            if (AppDatabase
                    .getInstance().existsInTable(
                            userId,
                            "user_id_table",
                            "device_id")) {

                deviceId = AppDatabase.getInstance().getDeviceId(userId);
                AppSession.getInstance().saveDeviceId(deviceId);
            }
        }


    }



    /**
     * Hands the launch extras to openMPinScreen on a new SplashScreenActivityNew object, with this
     * activity as the context. Nothing happens when there are no extras.
     */
    public final void handleLocalZipNotification() {


        if (getIntent() != null && getIntent().getExtras() != null) {
            new SplashScreenActivityNew().openMPinScreen(this,getIntent().getExtras());
        }
    }

    /**
     * Marks the inbox as open and bookmarks as closed in AppSession, then starts the list screen.
     * When this screen was launched from a notification, the message and cid extras are forwarded.
     * Removing notificationPage from this activity's intent afterwards keeps a later check of the
     * same intent from opening the inbox again. Finally the stored inbox and pending states are
     * reset, the badge zooms out if it was visible and is hidden, and the launcher icon badge is
     * cleared.
     */
    public final void openInbox()
    {
        AppSession.getInstance().setListType("");
        AppSession.getInstance().setInboxOpen(true);

        AppSession.getInstance().setBookmarksOpen(false);
        Intent inbox = new Intent(this, ListActivity.class);
        inbox.putExtra("isInbox",true);
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("notificationPage",false))
        {
            inbox.putExtra("notificationPage",true);
            inbox.putExtra("message",getIntent().getExtras().getString("message"));
            inbox.putExtra("cid",getIntent().getExtras().getString("cid"));
        }

        Utils.startActivityAndMaybeFinish(this, inbox, false);
        getIntent().removeExtra("notificationPage");
        AppDatabase.getInstance().resetInboxState();
        AppDatabase.getInstance().resetPendingState();
        inboxCount = 0;
        if(inboxCountText.getVisibility() == View.VISIBLE) {
            Animation zoomOut = AnimationUtils.loadAnimation(
                    GridActivity.this, R.anim.zoom_out);
            inboxCountText.startAnimation(zoomOut);
        }
        inboxCountText.setVisibility(View.GONE);
        NotificationHelper.clearAppIconBadge(GridActivity.this);
    }

    /**
     * Every error from this class is logged with GridActivity as the class tag and s naming the
     * failing step.
     */
    public final void logError(Exception e, String s) {
        Utils.logException(e, s, "GridActivity");
    }

    /**
     * Must run after setContentView and after appVO is assigned, because it reads appVO for the
     * header color and style, and setupNavigationDrawer reads it too. Besides binding views, it
     * loads typefaces, fills the user profile and drawer, sizes the top bar, sets the status text
     * and may start the walkthrough.
     */
    public final void findViews() {
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.fullScreen);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        inboxTopBar = (RelativeLayout) findViewById(R.id.layoutInboxTopbar);
        myDownloadSection = (RelativeLayout) findViewById(R.id.myDownloadSection);
        inboxCountText = (TextView) findViewById(R.id.inboxnumber);
        handleIcon = (ImageView) findViewById(R.id.handle);
        handleSection = (RelativeLayout) findViewById(R.id.handleSection);

        topBarLogo = (ImageView) findViewById(R.id.topbarlogo);
        yourLogoText = (TextView) findViewById(R.id.yourLogo);
        statusText = (TextView) findViewById(R.id.statusInfo);
        thumbnailProgress = (GifImageView) findViewById(R.id.thumbnailprogress);
        progressOverlay = (GifImageView) findViewById(R.id.progressbarOverlay);

        RelativeLayout forwardLayout = (RelativeLayout) findViewById(R.id.container_lstv_Categories);
        ListView forwardlist = (ListView) findViewById(R.id.lstv_Categories);
        overlayLayout = (RelativeLayout) findViewById(R.id.overlay);

        getMeInLayout = (RelativeLayout) findViewById(R.id.btnGetMeIn);
        migratingText = (TextView) findViewById(R.id.migratingText);
        whatsNewText = (TextView) findViewById(R.id.whatsNewText);
        upgradingText = (TextView) findViewById(R.id.upgradingText);
        getMeInText = (TextView) findViewById(R.id.txtGetMeIn);

        LinearLayout bottomBar = (LinearLayout) findViewById(R.id.bottomBarButtonContainer);
        RelativeLayout btnGotIt = (RelativeLayout) findViewById(R.id.btnGotIt);
        notificationDescText = (TextView) findViewById(R.id.txtNotificationDescription);
        myDownloadDescText = (TextView) findViewById(R.id.txtMyDownloadDescription);
        menuDescText = (TextView) findViewById(R.id.txtMenuHomescreenDescription);
        gotItText = (TextView) findViewById(R.id.txtGotIt);

        categoryPager = (ViewPager) findViewById(R.id.viewPagger);
        dotsContainer = ((LinearLayout) findViewById(R.id.llDots));
        gridViewContainer = (LinearLayout) findViewById(R.id.gridViewContainer);

        ProgressBar barWebView = (ProgressBar) findViewById(R.id.progressbarwebview);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.zipProgressBar);
        TextView textView = (TextView) findViewById(R.id.txtPercentage);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        ImageView trainingImage = (ImageView) findViewById(R.id.training_image);
        gotItLabel = (TextView) findViewById(R.id.got_it_text);
        trainingText = (TextView) findViewById(R.id.training_text);
        navFooterText = (TextView) findViewById(R.id.nav_footer_textview);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        topMenuBar = (LinearLayout) findViewById(R.id.topMenubar);

        userImage = (CircleImageView) findViewById(R.id.user_image);
        userNameText = (TextView) findViewById(R.id.user_name);
        emailText = (TextView) findViewById(R.id.email_id);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        menuList = (ListView) findViewById(R.id.menulist);

        myDownloadsIcon = (ImageView) findViewById(R.id.imgMydownloads);
        inboxButton = (ImageView) findViewById(R.id.inboxbtn);

        Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");
        // Typefaces are loaded before loadUserProfile, which applies menuFont and nameFont;
        // applyFonts loads them again further down.
        lightFont = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        regularFont = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        semiBoldFont = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        menuFont = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        nameFont = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");

        loadUserProfile();
        setupNavigationDrawer();
        // onCreate replaces this receiver once more before registerActionReceiver, so the
        // registered instance is the one assigned there.
        receiver = new MyReceiver();

        tempNotificationButton = (Button) findViewById(R.id.tmpNotificationButton);
        tempNotificationButton.setVisibility(View.GONE);

        // Resolves the theme's actionBarSize attribute to its dimension resource. cellHeight is
        // that height plus 60 dp plus the status bar: with a 168 px action bar, density 3.0 and a
        // 72 px status bar, that is 168 + 180 + 72 = 420 px.
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        cellHeight = actionBarHeight + Utils.dpToPx(this, 60)+getStatusBarHeight(getApplicationContext());

        // The logo takes 60% of the action bar height, truncated, so 168 px gives 100 px.
        topBarLogo.getLayoutParams().height = (int) (actionBarHeight * 0.6);

        // setTextSize with one argument uses sp, so tablets get 24 sp logo text.
        if (GridActivity.this.getResources().getBoolean(R.bool.isTablet)) {
            yourLogoText.setTextSize(24);
        }

        // The header color applies only when it is set and is not the text "null". It is stored as
        // hex digits without the leading '#', so "1A73E8" becomes "#1A73E8". Dark mode replaces it
        // with a fixed dark gray.
        if (appVO.getHeaderColor() != null && !appVO.getHeaderColor().equals("") && !appVO.getHeaderColor().equalsIgnoreCase("null")) {
            if (Utils.isDarkMode(this)) {
                toolbar.setBackgroundColor(Color.parseColor("#1D1D1D"));
            } else {
                toolbar.setBackgroundColor(Color.parseColor("#"
                        + appVO.getHeaderColor()));
            }
        }

        // A dark header style or dark mode switches the search icon, the inbox icon and the logo
        // text to white; the menu handle icon is the white one in both cases.
        if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
            yourLogoText.setTextColor(getResources().getColor(R.color.white));
            myDownloadsIcon.setImageResource(R.drawable.app_search_icon_white);
            inboxButton.setImageResource(R.drawable.inbox_icon_white);
            handleIcon.setImageResource(R.drawable.menu_white);
        } else {
            handleIcon.setImageResource(R.drawable.menu_white);
        }

        // Both calls use views found above: applyButtonsLayout sets the click listeners, and
        // applyFonts sets the typeface on each text view.
        applyButtonsLayout();
        applyFonts();

        thumbnailProgress.setVisibility(View.VISIBLE);

        // Starts empty; filterVisibleCategories and rebuildGridView fill it later.
        categories = new ArrayList<CategoryVO>();

        new ActionButtonWebview();
        imgLoader = new ImageLoader(this);

        String topBarIcon = AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon();
        // Glide loads the top bar icon URL into the logo without a fade, showing the bundled logo
        // until the image arrives.
        DrawableTypeRequest<String> request = Glide
                .with(this)
                .load(topBarIcon);
        request.dontAnimate();
        request.placeholder(R.drawable.topbar_logo);
        request.into(topBarLogo);

        // The top bar text replaces the default only when it is neither empty nor "NA". Unicode
        // escapes in it are decoded first.
        if (AppSession.getInstance().getMetaVO().getApplicationVO() != null && !AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equals("") && !AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText().equalsIgnoreCase("NA")) {
            String modifedLogoText = Utils.decodeUnicodeEscapes(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarText());
            yourLogoText.setText(modifedLogoText);
        }
        // With data allowed, the status line reads "connecting"; otherwise it shows the offline
        // message. onResume sets its visibility again on each resume.
        if(Utils.isSeamlessDataAllowed(GridActivity.this))
        {
            statusText.setTextColor(Color.WHITE);
            statusText.setText(getResources().getString(R.string.connecting));
        }else
        {
            statusText = (TextView) findViewById(R.id.statusInfo);
            statusText.setText(getResources().getString(
                    R.string.you_are_offline));

            statusText.setTextColor(Color.WHITE);
            statusText.setVisibility(View.VISIBLE);
        }
        // Returning true consumes every touch on the overlay, so views behind it cannot be tapped
        // while it is shown during migration.
        overlayLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // The walkthrough is built only when PreferenceHelper reports that it is needed.
        if (PreferenceHelper.isShowcaseNeeded(GridActivity.this)) {
            setupShowcase();
            AppSession.getInstance().setShowcaseDone(false);
        }
        tempNotificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final boolean isConfigChangeRestart()
    {
        // Determine if the activity was restarted due to a configuration change (e.g. screen rotation)
        if (Build.VERSION.SDK_INT < 11 || isChangingConfigurations())
        {
            // True only when the pending configuration change includes an orientation change. For
            // example, a rotation that also changes screen size still carries the orientation bit
            // and returns true, while a keyboard-only change returns false. Outside a
            // configuration change on API 11 or later, the method returns false.
            return (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;
        }

        return false;
    }

    /**
     * Sets the session list type to bookmarked before opening the list screen; the same type also
     * travels in the nested bundle.
     */
    public final void openBookmarks() {
        Bundle bundle=new Bundle();
        bundle.putString("type","bookmarked");
        AppSession.getInstance().setListType("bookmarked");
        AppSession.getInstance().setBookmarksOpen(false);

        startActivityWithBundle(ListActivity.class,bundle);
    }

    public final void openDownloads() {

        Bundle bundle=new Bundle();
        bundle.putString("type","download");
        startActivityWithBundle(DownloadManagerActivity.class,bundle);
    }

    /**
     * Opens the support page in the web view screen with request code 0; the result comes back
     * through onActivityResult. An empty configured URL is replaced by a fixed default address.
     */
    public final void openSupport() {
        String url = appVO.getSupportUrl();

        Intent webViewActivityIntent = new Intent(this, ActionButtonWebview.class);

        if (!url.isEmpty() && !url.equals("")) {
            webViewActivityIntent.putExtra("url", url);
        } else {
            webViewActivityIntent.putExtra("url", "https://helpdesk.example/newticket");
        }
        webViewActivityIntent.putExtra("title", getResources().getString(R.string.support));
        webViewActivityIntent.putExtra("actionbuttonscreentype", 3);
        startActivityForResult(webViewActivityIntent,0);
    }

    /**
     * Advances the walkthrough by one step per touch-down. setupShowcase first highlights the
     * inbox button. Step 0 moves the highlight to the search icon, step 1 to the drawer button,
     * and step 2 removes the target and shows the closing text. Step 3 hides the view, writes
     * false to the showcase-done flags in AppSession and preferences, and restores full opacity.
     * trainingStep grows after every call, so later touches reach no case.
     */
    public final void advanceTraining() {

        switch (trainingStep) {
            case 0:
                showcaseView.setContentTitle(getResources().getString(R.string.training_search));
                showcaseView.setContentText(getResources().getString(R.string.tap_to_continue_text));
                showcaseView.setTarget(new ViewTarget(myDownloadsIcon));
                break;

            case 1:
                showcaseView.setContentTitle(getResources().getString(R.string.training_homescreen_menu_desc));
                showcaseView.setContentText(getResources().getString(R.string.tap_to_continue_text));
                showcaseView.setTarget(new ViewTarget(navButton));
                break;

            case 2: {
                showcaseView.setTarget(Target.NONE);
                showcaseView.setContentTitle(getResources().getString(R.string.training_text));
                showcaseView.setContentText(getResources().getString(R.string.tap_to_close));
                break;
            }

            case 3:
                    showcaseView.hide();
                    AppSession.getInstance().setShowcaseDone(false);
                    PreferenceHelper.setShowcaseDone(this,false);
                    setViewsAlpha(1.0F,inboxButton,myDownloadsIcon,inboxButton);
                break;

        }
        trainingStep++;
    }

    /**
     * Registers MyReceiver for the listed local actions with priority 1. Actions that MyReceiver
     * checks but that are not added here do not reach it through this registration. receiver must
     * already exist, which onCreate ensures, and any failure is logged.
     */
    public final void registerActionReceiver() {

        try{
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1);
            intentFilter.addAction("action_update_Grid");
            intentFilter.addAction("finish_grid_activity");
            intentFilter.addAction("action_update_finished");
            intentFilter.addAction("switch_login_activity");
            intentFilter.addAction("download_complete");
            intentFilter.addAction("action_download_images");
            intentFilter.addAction("action_toggle");
            intentFilter.addAction("action_offline");
            intentFilter.addAction("action_timedout");
            intentFilter.addAction("action_knowledge_base_finished");
            intentFilter.addAction("migration_done_finish_splash");
            intentFilter.addAction("finish_all_activities_close_app");
            intentFilter.addAction("action_notification_new_content");
            intentFilter.addAction("action_progress_update");
            intentFilter.addAction("action_get_content_finished");
            intentFilter.addAction("action_hit_knowledgebase_task_finished");



            Utils.registerLocalReceiver(this, intentFilter, receiver);
        } catch (Exception e) {
            logError(e, "registerLocalBroadCastManager");
        }
    }

    /**
     * Sets the same alpha on every given view. View.setAlpha exists only from API 11, so older
     * devices are left unchanged.
     */
    public final void setViewsAlpha(float f, View...ViewsG)
    {
       if(Build.VERSION.SDK_INT >=11)
       {
           for(View view :ViewsG)
           {
               view.setAlpha(f);
           }

       }
    }

    /**
     * All four buttons share this activity's onClick, which dispatches on the view id.
     */
    public final void applyButtonsLayout() {
        handleSection.setBackgroundResource(R.drawable.button_pressed);
        inboxTopBar.setBackgroundResource(R.drawable.button_pressed);
        myDownloadSection.setBackgroundResource(R.drawable.button_pressed);

        inboxTopBar.setOnClickListener(this);
        myDownloadSection.setOnClickListener(this);
        handleSection.setOnClickListener(this);

        getMeInLayout.setOnClickListener(this);
    }

    /**
     * Clears every key in migrateInfoPref and writes isMigrate as false. commit writes
     * synchronously, so isMigrating reads false right after. The session's migration-request flag
     * is cleared too.
     */
    public final void clearMigrationPrefs() {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(
                    "migrateInfoPref", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.putBoolean("isMigrate", false);

            editor.commit();
            AppSession.getInstance().setMigrationRequested(false);
        } catch (Exception e) {
            logError(e, "setMigrationFinishedInPreferences");
        }
    }

    /**
     * Loads the typefaces again and applies them to the top bar, status, migration overlay and
     * walkthrough texts. Every view used here must already be found.
     */
    public final void applyFonts() {
        Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");
        lightFont = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        regularFont = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        semiBoldFont = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        menuFont = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        nameFont = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");

        inboxCountText.setTypeface(semiBoldFont);
        yourLogoText.setTypeface(semiBoldFont);
        statusText.setTypeface(lightFont);
        migratingText.setTypeface(lightFont);
        whatsNewText.setTypeface(semiBoldFont);
        upgradingText.setTypeface(regularFont);
        getMeInText.setTypeface(regularFont);
        notificationDescText.setTypeface(lightFont);
        myDownloadDescText.setTypeface(lightFont);
        menuDescText.setTypeface(lightFont);
        gotItText.setTypeface(regularFont);
        trainingText.setTypeface(regularFont);
        gotItLabel.setTypeface(semiBoldFont);

    }

    /**
     * Shows the user's email and name from session meta data, and loads the profile picture with
     * Glide unless its URL is empty or "NA". It is called from findViews and on every window focus
     * change, so the picture is requested again each time. Any exception, such as missing user
     * data, is logged and the rest is skipped.
     */
    public final void loadUserProfile() {
        try {
            emailText.setText(AppSession.getInstance().getMetaVO().getUserVO().getEmailID());
            userNameText.setText(AppSession.getInstance().getMetaVO().getUserVO().getName());
            emailText.setTypeface(menuFont);
            userNameText.setTypeface(nameFont);
            navFooterText.setTypeface(menuFont);

            new ImageLoader(this);

            if (!AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image().equals("") && !AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image().equalsIgnoreCase("NA")) {
                DrawableTypeRequest<String> request = Glide
                        .with(this)
                        .load(AppSession.getInstance().getMetaVO().getUserVO().getUser_profile_image());
                request.placeholder(R.drawable.default_profile);
                request.into(userImage);
            }
            userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } catch (Exception e) {
            logError(e, "setUserImageandName");
        }


    }

    /**
     * Reads the unread count from the database. The zoom-in runs only when the badge was hidden,
     * so repeated updates with a count above 0 do not replay it; a count of 0 hides the badge.
     */
    public final void updateInboxCount() {
        inboxCount = AppDatabase.getInstance().getUnreadCount();
        if (inboxCount > 0) {
            if(inboxCountText.getVisibility() != View.VISIBLE) {
                Animation zoomIn = AnimationUtils.loadAnimation(
                        GridActivity.this, R.anim.zoom_in);
                inboxCountText.startAnimation(zoomIn);
            }
            inboxCountText.setVisibility(View.VISIBLE);
            inboxCountText.setText("" + inboxCount);
        } else {
            inboxCountText.setVisibility(View.GONE);
        }
    }

    /**
     * Confirmation dialog sized to the display. Yes dismisses it and logs the user out; No and the
     * close area only dismiss it.
     */
    public final void showLogoutDialog() {
        final CustomDialog dialog = new CustomDialog(this,android.R.style.Theme_Dialog);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height= getWindowManager().getDefaultDisplay().getHeight();
        dialog.showDialog(getResources().getString(R.string.yes), getResources().getString(R.string.no), getResources().getString(R.string.confirm_logout), this.getResources().getString(R.string.systemmessage),false,width,height);
        dialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Utils.logOutUser(GridActivity.this,false);

            }
        });
        dialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

    }

    /**
     * Builds the walkthrough overlay starting on the inbox button, with a translucent black
     * background and the default end button replaced by the button_blank layout. Each touch-down
     * on the blocked area calls advanceTraining, and other touch actions are ignored, so one tap
     * moves one step.
     */
    public final void setupShowcase() {
        CustomShowcaseDrawer showcaseDrawer = new CustomShowcaseDrawer(getResources());
        showcaseDrawer.setBackgroundColour(getResources().getColor(R.color.black_transparent));

        ShowcaseView.Builder builder = new ShowcaseView.Builder(this);

        builder.setTarget(new ViewTarget(inboxButton));
        builder.setContentTitle(getResources().getString(R.string.training_homescreen_notification_desc));
        builder.setShowcaseDrawer(showcaseDrawer);
        builder.setContentText(getResources().getString(R.string.tap_to_continue_text));
        builder.setStyle(R.style.CustomShowcaseTheme2);

        builder.setShowcaseEventListener(new OnShowcaseEventListener() {
            @Override
            public void onShowcaseViewHide(ShowcaseView view) {
            }

            @Override
            public void onShowcaseViewDidHide(ShowcaseView view) {
            }

            @Override
            public void onShowcaseViewShow(ShowcaseView view) {
            }

            @Override
            public void onShowcaseViewTouchBlocked(MotionEvent event) {
                int action = event.getAction();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        advanceTraining();
                        break;
                }
            }
        });

        builder.replaceEndButton(R.layout.button_blank);

        showcaseView = builder.build();
    }

    /**
     * Counts every loaded bitmap except the top-bar icon, matched by file name. When the count
     * reaches the category count and there is at least one category, image downloading is marked
     * finished and download_complete is broadcast.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, int borderWidth, int iconPadding, int borderIndex, boolean fileExists,String fileUrl) {
        // fileUrl holds a file name here. It is compared with the file name of the top bar icon so
        // that the logo load is not counted. Loads started for hidden entries in
        // filterVisibleCategories are counted too.
        if(!fileUrl.equalsIgnoreCase(Utils.getFileNameFromUrl(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon())))
        {
            downloadedImageCount++;

        }
        // With 5 categories, the broadcast goes out on the fifth counted load. Because the test is
        // >=, every later load broadcasts again.
        if(downloadedImageCount>=categories.size() && categories.size()>0)
        {
            isDownloadingImages = false;
            Utils.sendLocalBroadcast("download_complete", GridActivity.this, null);


        }



    }


    @Override
    public void onClick(View v) {
        // Dispatch is by view id; the dots, created without an id, reach the last branch.
        int id = v.getId();
        // The get-me-in button closes the overlay with a fade and broadcasts hide_overlay. It then
        // rebuilds the walkthrough from step 0 and stores the showcase-done preference as true.
        if (id == R.id.btnGetMeIn) {
            overlayLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
            overlayLayout.setVisibility(View.GONE);
            Utils.sendLocalBroadcast("hide_overlay", GridActivity.this, null);
            if (showcaseView != null) {
                showcaseView.hide();
            }
            trainingStep = 0;
            setupShowcase();
            PreferenceHelper.setShowcaseDone(GridActivity.this,true);
        } else if (id == R.id.layoutInboxTopbar) {
            openInbox();
        } else if (id == R.id.myDownloadSection) {
            try {
                // Opens the search screen with a left slide; a failure to start it is logged.
                startActivity(new Intent(this,SearchAppsActivity.class));
                overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
            } catch (Exception e) {
                logError(e, "onClick");
            }
        } else {
            try {
                if (v != null && v.getTag() != null) {
                    // The tag is the page index set in rebuildGridView; a tag that is not an
                    // Integer makes the cast throw, and that exception is logged. Every other dot
                    // is deselected before the pager moves to the page.
                    int position = (Integer) v.getTag();
                    for (int i = 0; i < categoryPagerAdapter.getCount(); i++) {
                        if (i != position) {
                            ImageView img = (ImageView) dotsContainer.findViewWithTag(i);
                            img.setSelected(false);
                        }
                    }
                    categoryPager.setCurrentItem(position, true);
                    ImageView img = (ImageView) dotsContainer.findViewWithTag(position);
                    img.setSelected(true);
                }
            } catch (Exception e) {
                logError(e, "onclick");
            }
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Android calls this only for configuration changes the activity declares that it handles.
        // The pager is then rebuilt in place instead of the activity being recreated.
        super.onConfigurationChanged(newConfig);
        rebuildGridView();
    }

    /**
     * When a bundle is given, it is nested under the "bundle" extra, so the target reads it with
     * getBundleExtra("bundle"). With SINGLE_TOP, an instance already at the top of its stack
     * receives the intent instead of a new one being launched.
     */
    public final void startActivityWithBundle(Class<?> textWebActivity, Bundle bundle) {
        Intent intent = new Intent(this, textWebActivity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(bundle!=null) {
            intent.putExtra("bundle", bundle);
        }
        startActivity(intent);
    }

    /**
     * Goes to the next screen when User clicks on the profile button
     */
    public final void goToNextScreen() {
        try
        {
            Utils.logMessage("d", "Inside GotoNextScreen", "EXCEPTION MIGHT RAISE HERE");

            Utils.startActivityAndMaybeFinish(this, new Intent(this, UserDetailsActivity.class), false);


        }catch (Exception e)
        {
            logError(e, "GoToNextScreen");
        }

    }

    /**
     * Called from onStop. For top-level categories and actions marked new, it clears the new flag,
     * marks them seen and clears their new-content flag; nested folder entries are not visited.
     * The whole MetaVO is saved once at the end, even when nothing changed.
     */
    public final void clearNewCategoryLabels() {
        try {
            MetaVO categoryArray = AppDatabase.getInstance().getMetaVO();
            for (int i = 0; i < categoryArray.getCategoryarray().size(); i++) {
                if (categoryArray.getCategoryarray().get(i).isNewCategory()) {
                    categoryArray.getCategoryarray().get(i).setNewCategory(false);
                    categoryArray.getCategoryarray().get(i).setSeen(true);
                    categoryArray.getCategoryarray().get(i).setNewCatContent(false);
                }
            }
            for (int i = 0; i < categoryArray.getActionarray().size(); i++) {
                if (categoryArray.getActionarray().get(i).isNewCategory()) {
                    categoryArray.getActionarray().get(i).setNewCategory(false);
                    categoryArray.getActionarray().get(i).setSeen(true);
                    categoryArray.getActionarray().get(i).setNewCatContent(false);
                }
            }
            AppDatabase.getInstance().saveMetaVO(categoryArray);
        } catch (Exception e) {
            logError(e, "HideAllNewCategoryLables");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 286 from any started screen closes this one through handleBackPress.
        if (resultCode == 286) {
            handleBackPress(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Routed through handleBackPress, which calls the framework's back handling.
        handleBackPress(false);
    }



    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Six recording and browsing items with ids 1 to 6. All share order 0, so they appear in
        // the order added, with id 6 before id 5. onContextItemSelected ignores the choice.
        menu.setHeaderTitle(this.getResources().getString(R.string.common_recorder));
        menu.add(0, 1, 0, getResources().getString(R.string.record_video_text));
        menu.add(0, 2, 0, getResources().getString(R.string.browse_video_text));
        menu.add(0, 3, 0, getResources().getString(R.string.record_audio_text));
        menu.add(0, 4, 0, getResources().getString(R.string.browse_audio_text));
        menu.add(0, 6, 0, getResources().getString(R.string.capture_image_text));
        menu.add(0, 5, 0, getResources().getString(R.string.browse_image_text));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items added, so the menu is treated as shown even though it is
        // empty.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Utils.logMessage("d", "mGoogleApiClient", "Connection failed result - " + result.toString());
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Once the Google API client connects, the update check runs.
        Utils.checkForUpdates(this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Utils.logMessage("d", "mGoogleApiClient", "Connection Suspended result - " + i);
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        // The pending target is cleared before anything else runs.
        AppSession.getInstance().setPendingTarget(null);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gridlayout_new);
        // appVO must be assigned before findViews, which reads it.
        appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
        findViews();
        ActivityHelper.init(this);

        migrationManager = new ApiClient(this);
        AppSession.getInstance().setCurrentActivity(this);
        userId = AppSession.getInstance().getDeviceId(this);
        // deviceId first comes from the session. If it is missing or empty and a row for userId
        // exists in user_id_table, it is read from the database and saved back to the session.
        deviceId = AppSession.getInstance().getDeviceId();

        receiver = new MyReceiver();

        new ActionButtonWebview();


        Utils.fillMetaVoIfEmpty();

        if(deviceId==null || deviceId.equals("") )
        {
            if (AppDatabase
                    .getInstance().existsInTable(
                            userId,
                            "user_id_table",
                            "device_id")) {
                deviceId = AppDatabase.getInstance().getDeviceId(userId);
                AppSession.getInstance().saveDeviceId(deviceId);
            }

        }

        // Phones are locked to portrait; tablets keep any orientation.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        app.notification.ActivityHelper.setupActivity(this);
        pauseApp = (AbstractAppPauseApplication) this.getApplication();

        // Holds the value the previous instance returned from
        // onRetainCustomNonConfigurationInstance before a configuration change, or null on a fresh
        // start, which counts as false.
        Boolean retainState = (Boolean) getLastCustomNonConfigurationInstance();
        if (retainState == null) {
            wasRetained = false;
        } else {
            wasRetained = retainState;
        }

        try{
            try {
                // Launch routing: notificationPage opens the inbox, isFromLocalZipNotificaiton
                // hands the extras to handleLocalZipNotification, and zipNotificationClicked does
                // nothing.
                if (getIntent() != null && getIntent().getExtras() != null) {
                    if (getIntent().getExtras().getBoolean("notificationPage", false)) {
                        openInbox();

                    } else if ((getIntent().getExtras().getBoolean("isFromLocalZipNotificaiton", false))) {
                        handleLocalZipNotification();

                    } else if ((getIntent().getExtras().getBoolean("zipNotificationClicked", false))) {
                    }

                }
            } catch (Exception e) {
                logError(e, "onCreate");
            }

            if (appVO.getScreenshotDisabled()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {

                    // When the app config disables screenshots, FLAG_SECURE keeps the window
                    // content out of screenshots and off non-secure displays.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }


            ActivityHelper.init(this);

            // Schedule the sync service unless its pending intent already exists.
            Context context = this;
            // FLAG_NO_CREATE makes getService return null instead of creating a PendingIntent when
            // no matching one exists, so the poll schedule is set up only when none is found.
            // FLAG_IMMUTABLE is added because newer Android versions require a mutability flag on
            // pending intents.
            boolean alarmExists= (PendingIntent.getService(context, 0, new Intent(context,
                    DownloadUploadSyncService.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE) != null);

            if(!alarmExists){
                PollReciever.schedule(getApplicationContext());
            }

            // The receiver is registered before the content fetch starts, so any of the listed
            // broadcasts that the fetch sends find it in place.
            registerActionReceiver();
            boolean contentFetchNeeded = false;
            // THREAD_POOL_EXECUTOR lets the fetch run alongside other AsyncTasks instead of
            // queuing on the serial default executor; its single argument is false.
            new ContentFetchTask(this, null).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, contentFetchNeeded);
            Utils.logMessage("e", "Grid Activity", "On create Called");
            // While migrating, the overlay blocks touches and shows progress. The
            // migration_done_finish_splash broadcast later clears the flag and shows the get-me-in
            // button.
            if(isMigrating())
            {
                overlayLayout.setVisibility(View.VISIBLE);
                if(progressOverlay!=null) {
                    progressOverlay.setVisibility(View.VISIBLE);
                }
                migrationManager.startMigration(this);
            }
            Utils.logScreenView(this);
            AppDatabase.getInstance().refreshCounts();

            isDownloadingImages = false;
            isGridUpdating = false;
            // finish only schedules the close, so the remaining setup in this block still runs.
            if (AppSession.getInstance().isFinishRequested())
            {
                finish();
            }
            Utils.clearAllNotifications(this);
            deletePdfPrefs = getSharedPreferences("delete_pdf_info_pref",
                    Context.MODE_PRIVATE);
        Utils.startPreferenceSyncTask(this,deletePdfPrefs);

        }catch(Exception e){
            logError(e,"onCreate");

        }



        // Runs in its own try block, so the cellular policy is applied even when the setup block
        // above failed.
        try {
            migrationChecked = Utils.isDownloadOnCellularEnabled(this,migratePrefs);
            Utils.applyCellularPolicy(this, migrationChecked);

        } catch (Exception e) {
            Utils.logException(e, "onCreate",
                    GridActivity.class.getSimpleName());
        }


    }

    @Override
    public void onDestroy() {
        getIntent().removeExtra("notificationPage");

        // The receiver registered in onCreate is unregistered here, so broadcasts sent after
        // destruction no longer reach this instance.
        Utils.unregisterLocalReceiver(this, receiver);
        AppSession.getInstance().setActivityVisible(false);
        super.onDestroy();
    }

    @Override
    public void onFileDownloadCancel() {
    }

    @Override
    public void onFileDownloadComplete(Integer progressInPerc, Context context,
                                       String fileName) {
        // Only a completed download, at 100 percent, is handled.
        if(progressInPerc == 100)
        {
            String actualfileName = fileName;
            // The first three characters of fileName are dropped to get the category id, and the
            // table key is "cat" plus that id: a name of "xyz42" gives id "42" and key "cat42".
            // The unchanged name is sent as cid in the unzip broadcast at the end.
            fileName = fileName.substring(3);
            if(AppDatabase.getInstance().existsInTable(("cat"+fileName), "video_downloading_table", "_videocid"))
                AppDatabase.getInstance().deleteRecord(("cat"+fileName), "video_downloading_table", "_videocid");
            boolean isClickable = true;

            // Clears downloadZip on every top-level action with this id, saving the meta data
            // after each match. Any match skips the folder search below.
            for(int i=0;i<AppSession.getInstance().getMetaVO().getActionarray().size();i++)
            {
                if(AppSession.getInstance().getMetaVO().getActionarray().get(i).getCategoryId().equals(fileName))
                {

                    AppSession.getInstance().getMetaVO().getActionarray().get(i).setDownloadZip(false);
                    AppDatabase.getInstance().saveMetaVO(AppSession.getInstance().getMetaVO());
                    isClickable = false;
                }

            }

            if(isClickable)
            {
                // With no top-level match, each action whose description is folderview is searched
                // for a child with this id. The first match in each folder is cleared and saved;
                // break leaves only that folder's loop.
                for (int i= 0;i<AppSession.getInstance().getMetaVO().getActionarray().size(); i++)
                {
                    if(AppSession.getInstance().getMetaVO().getActionarray().get(i).getDescription().equalsIgnoreCase("folderview"))
                    {
                        CategoryVO folderViewVo = AppSession.getInstance().getMetaVO().getActionarray().get(i);
                        for(int k=0;k<folderViewVo.getActionarray().size();k++)
                        {
                            if(folderViewVo.getActionarray().get(k).getCategoryId().equals(fileName))
                            {

                                folderViewVo.getActionarray().get(k).setDownloadZip(false);
                                AppDatabase.getInstance().saveMetaVO(AppSession.getInstance().getMetaVO());
                                break;
                            }

                        }
                    }

                }

            }
            Bundle bundle=new Bundle();
            bundle.putString("cid",actualfileName);
            // Asks for the downloaded package to be unzipped, whether or not a matching entry was
            // found.
            Utils.sendLocalBroadcast("Action_Start_Unzip_Package",GridActivity.this,bundle);
        }

    }

    @Override
    public void onFileDownloadStarted() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that MyReceiver sends to this single-top activity arrive here. finish closes the
        // screen, login opens the login screen and then closes this one, and refreshAdapter
        // rebuilds the pager. setIntent is not called, so getIntent still returns the launch
        // intent.
        if (intent.getBooleanExtra("finish", false)) {
            handleBackPress(true);
        } else if (intent.getBooleanExtra("login", false)) {
            Utils.logMessage("e", "Grid Activity",
                    "Inside the Grid Activity");

            Intent loginActivityIntent = new Intent(this,
                    DronaLoginActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing login screen forward and removes the
            // activities above it, instead of creating another login screen.
            loginActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(loginActivityIntent);
            handleBackPress(true);
        } else if(intent.getBooleanExtra("refreshAdapter", false))
        {
            rebuildGridView();

            intent.removeExtra("refreshAdapter");

        }

    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);

        // Background start time and state are saved only when Utils reports that the app is no
        // longer in the foreground.
        if(!Utils.isAppInForeground(this)) {
            Utils.recordBackgroundStart(this);
            Utils.saveAppBackgroundState(this, pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE), true);

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Refreshes device ids, marks the screen visible and hands the pause-resume preferences to
        // the app-resume handling.
        initDeviceInfo();
        Utils.refreshAppState();
        AppSession.getInstance().setActivityVisible(true);
        Utils.onAppResumed(this, pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE));
        AppConfig.setFlag("catHomeScreenFilesPackage");
        // The status line is hidden when data is allowed and shown in white otherwise.
        if(Utils.isSeamlessDataAllowed(GridActivity.this))
        {
            statusText = (TextView) findViewById(R.id.statusInfo);
            statusText.setVisibility(View.GONE);
        }else
        {
            statusText.setTextColor(Color.WHITE);
            statusText.setVisibility(View.VISIBLE);
        }
        updateInboxCount();

        // A rebuild that MyReceiver requested while another screen was on top is carried out here,
        // and the request flag is then cleared.
        if (AppSession.getInstance().isRefreshRequested()) {
            Utils.logMessage("e","Home screen Refresh","Grid Activity");
            rebuildGridView();
            AppSession.getInstance().setRefreshRequested(false);
        }

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The next instance reads this back through getLastCustomNonConfigurationInstance in its
        // onCreate.
        return wasRetained ? Boolean.TRUE : Boolean.FALSE;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with pauseApp.onActivityStop in onStop.
        pauseApp.onActivityStart();
    }

    @Override
    public void onStop() {
        Utils.logMessage("e","Grid Activity","Onstop Called");
        // New-category labels are cleared on every stop, so entries flagged new are marked seen
        // once the user leaves this screen.
        clearNewCategoryLabels();
        wasRetained = false;
        if (skipPauseCheck) {
            pauseApp.onActivityStop();
            return;
        }

        // Records whether this stop is part of an orientation change, so the next instance can
        // read it.
        wasRetained = isConfigChangeRestart();
        pauseApp.onActivityStop();
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            // The profile is reloaded on every focus gain or loss; failures are logged and do not
            // block the parent call.
            loadUserProfile();
        } catch (Exception e) {
            logError(e, "onWindowFocusChanged");
        }
        super.onWindowFocusChanged(hasFocus);
    }



    /**
     * Handles the local broadcasts registered in registerActionReceiver. Each action is checked
     * separately, several with case-insensitive matching, and any exception is logged.
     */
    public class MyReceiver extends BroadcastReceiver {
        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive

        @Override
        public void onReceive(Context paramContext, Intent receivedIntent) {
            try {
                Utils.logMessage("e", "Received Action:",
                        receivedIntent.getAction());

                // A switch on a String throws when the action is null; that exception is caught by
                // the catch block below.
                switch (receivedIntent.getAction()) {

                    case "homescreen_not_refreshed":

                            HeightAnimation anim = new HeightAnimation(statusText, 700, 1);
                            anim.setStartHeight(statusText.getHeight());
                            statusText.startAnimation(anim);
                        break;
                }


                if(receivedIntent.getAction().equals("migration_done_finish_splash"))
                {
                    // Clears the migration flag in the preferences
                    clearMigrationPrefs();

                    // Migration finished: the preference flag is cleared first, then the get-me-in
                    // button replaces the upgrading text and the progress indicator.
                    getMeInLayout.setVisibility(View.VISIBLE);
                    upgradingText.setVisibility(View.GONE);

                    progressOverlay.setVisibility(View.GONE);


                }
                else if(receivedIntent.getAction().equals("migration_Not_done"))
                {


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });


                }
                // Ignored for the custom category type and while an update is already marked in
                // progress. When this activity is on top, it sends itself a single-top
                // refreshAdapter intent, which onNewIntent handles. Otherwise AppSession records
                // the request for onResume.
                if (receivedIntent.getAction().equalsIgnoreCase("action_update_Grid")) {

                    if (!(AppSession.getInstance().getMetaVO().getApplicationVO().getCategoryVO().getType().equalsIgnoreCase("custom"))) {
                        if (!isGridUpdating) {
                            isGridUpdating = true;
                            if(Utils.getTopActivityName(GridActivity.this).equals(GridActivity.this.getClass().getName())) {
                                Intent intent = new Intent(GridActivity.this, GridActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("refreshAdapter", true);
                                startActivity(intent);
                            }
                            else {
                                AppSession.getInstance().setRefreshRequested(true);

                            }
                        }
                    }
                } else if (receivedIntent.getAction().equalsIgnoreCase("action_download_images")) {

                    // Thumbnail loading starts only once, until onBitmapLoaded or onCreate clears
                    // isDownloadingImages, and never for the custom category type.
                    if (!(AppSession.getInstance().getMetaVO().getApplicationVO().getCategoryVO().getType().equalsIgnoreCase("custom"))) {
                        if (!isDownloadingImages) {
                            isDownloadingImages = true;
                            loadCategoryThumbnails();
                        }
                    }
                } else if (receivedIntent.getAction().equalsIgnoreCase(
                        "download_complete")) {

                } else if (receivedIntent.getAction().equalsIgnoreCase(
                        "action_update_finished") || receivedIntent.getAction().equalsIgnoreCase(
                        "action_knowledge_base_finished")) {
                    if (!(AppSession.getInstance().getMetaVO().getApplicationVO().getCategoryVO().getType().equalsIgnoreCase("custom"))) {
                        // With no categories and no actions, the adapter is detached. When
                        // categoryPager.getAdapter() then returns null, the spinner is hidden and the
                        // no-category message is shown.
                        if (AppSession.getInstance().getMetaVO().getCategoryarray().size() == 0 && AppSession.getInstance().getMetaVO().getActionarray().size() == 0) {
                            categoryPager.setAdapter(null);
                        }
                        if (categoryPager.getAdapter() == null) {
                            // With no adapter, the spinner gives way to the no-category message,
                            // which slides in through HeightAnimation.
                            thumbnailProgress.setVisibility(View.GONE);

                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getResources().getString(R.string.no_category_found));
                            HeightAnimation anim = new HeightAnimation(statusText, 700, 0);
                            anim.setStartHeight(statusText.getHeight());
                            statusText.startAnimation(anim);
                        }
                    }

                } else if (receivedIntent.getAction().equalsIgnoreCase(
                        "finish_grid_activity")) {

                    // CLEAR_TOP with SINGLE_TOP removes screens above this one and delivers the
                    // finish extra to this instance, whose onNewIntent closes it.
                    Intent intent = new Intent(GridActivity.this,GridActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("finish", true);
                    startActivity(intent);
                }
                else if (receivedIntent.getAction().equalsIgnoreCase(
                        "switch_login_activity")) {

                    // Same route, but with the login extra, so onNewIntent opens the login screen
                    // and then closes this one.
                    Intent intent = new Intent(GridActivity.this,GridActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("login", true);
                    startActivity(intent);
                }
                else if(receivedIntent.getAction().equalsIgnoreCase("action_notification_new_content"))
                {
                    // runOnUiThread runs the block at once when already on the UI thread, and
                    // posts it otherwise.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateInboxCount();

                        }
                    });

                }
                else if (receivedIntent.getAction().equalsIgnoreCase("action_get_content_finished")) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // An earlier flash message found by its tag is dismissed before the
                            // new one is shown under the same tag.
                            FragmentManager fm = getSupportFragmentManager();
                            DialogFragment dialog = FlashMessageFragment.newInstance();
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            DialogFragment previous = (FlashMessageFragment) getSupportFragmentManager().findFragmentByTag("Flash Message");
                            if (previous != null) {
                                previous.dismiss();
                                ft.remove(previous);
                            }
                            dialog.show(fm, "Flash Message");
                        }
                    });
                }
                else if(receivedIntent.getAction().equalsIgnoreCase("action_hit_knowledgebase_task_finished")){
                    // Knowledge base results change the category data, so the pager is rebuilt
                    // directly.
                    rebuildGridView();
                }


                if (receivedIntent.getAction().equals("finish_all_activities_close_app") ) {
                    // Closes this screen whenever the app-wide close broadcast arrives,
                    // independent of the branches above.
                    finish();
                }

                if (receivedIntent.getAction().equalsIgnoreCase("action_toggle")) {
                }

                if (receivedIntent.getAction().equalsIgnoreCase("action_offline")) {
                    // Offline: the spinner is hidden, and the offline message is shown and
                    // animated in on the UI thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            thumbnailProgress.setVisibility(View.GONE);
                            statusText.setText(getResources().getString(R.string.you_are_offline));
                            statusText.setVisibility(View.VISIBLE);
                            HeightAnimation anim = new HeightAnimation(statusText, 700, 0);
                            anim.setStartHeight(statusText.getHeight());
                            statusText.startAnimation(anim);
                        }
                    });
                }
                if (receivedIntent.getAction().equalsIgnoreCase("action_timedout")) {
                    // Timeout: same handling as offline, with the connection-timeout message.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            thumbnailProgress.setVisibility(View.GONE);
                            statusText.setText(getResources().getString(R.string.connection_timeout_exception));
                            statusText.setVisibility(View.VISIBLE);
                            HeightAnimation anim = new HeightAnimation(statusText, 700, 0);
                            anim.setStartHeight(statusText.getHeight());
                            statusText.startAnimation(anim);

                        }
                    });
                }
            } catch (Exception e) {
                logError(e, "onreceive");
            }

        }
    }

    /**
     * Drawer menu built once from string resources. Rows and clicks match on the label text, so
     * which entries exist and in what order comes only from populateMenuItems.
     */
    public class MenuAdapter extends BaseAdapter {

        public ArrayList<String> menuItems;
        public LayoutInflater inflater;


        public MenuAdapter() {
            final ArrayList<String> menuList = new ArrayList<>();
            this.menuItems = menuList;
            populateMenuItems(menuList);
        }

        /**
         * Bookmarks appear only when appVO allows social features; the other six entries are
         * always present.
         */
        public final void populateMenuItems(final ArrayList<String> menuList) {
            inflater = LayoutInflater.from(GridActivity.this);

            menuList.add(getResources().getString(R.string.home));
            if (appVO.isAllowSocial()) {
                menuList.add(getResources().getString(R.string.bookmarked_text));
            }
            menuList.add(getResources().getString(R.string.my_downloads));
            menuList.add(getResources().getString(R.string.settings));
            menuList.add(getResources().getString(R.string.about));
            menuList.add(getResources().getString(R.string.support));
            menuList.add(getResources().getString(R.string.logout));
        }

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is returned unchanged only when
            // inflating or binding throws.
            View itemView = convertView;
            try {
                final String label = (String) getItem(position);

                itemView = inflater.inflate(
                        R.layout.sliding_menu_item, null);
                TextView description = (TextView) itemView.findViewById(R.id.menu_description);
                ImageView img = (ImageView) itemView.findViewById(R.id.menu_icon);
                description.setTypeface(menuFont);
                int icon = 0;
                // The icon is picked by comparing the label with localized strings; a label that
                // matches none leaves icon at 0.
                if (label.equalsIgnoreCase(getResources().getString(R.string.home))) {
                    icon = R.drawable.home_black;
                                    }
                else  if (label.equalsIgnoreCase(getResources().getString(R.string.bookmarked_text))) {
                    icon = R.drawable.bookmark_black;
                } else if (label.equalsIgnoreCase(getResources().getString(R.string.my_downloads))) {
                    icon = R.drawable.my_download_black;
                } else if (label.equalsIgnoreCase(getResources().getString(R.string.settings))) {
                    icon = R.drawable.setting_black;
                } else if (label.equalsIgnoreCase(getResources().getString(R.string.about))) {
                    icon = R.drawable.about_black;
                } else if (label.equalsIgnoreCase(getResources().getString(R.string.logout))) {
                    icon = R.drawable.logout_black;
                } else if (label.equalsIgnoreCase(getResources().getString(R.string.feedback))) {
                    icon = R.drawable.feedback;
                } else if(label.equalsIgnoreCase(getResources().getString(R.string.support))) {
                    icon = R.drawable.support_black;
                }

                if (label.equalsIgnoreCase(getResources().getString(R.string.notifications))) {
                    String txt = label ;
                    description.setText(txt);

                } else {
                    description.setText(label);

                }

                img.setImageResource(icon);

                itemView.setBackgroundResource(R.drawable.user_profile_pressed);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // Home only closes the drawer. The other entries open their screens, with
                        // settings and about started through startActivityWithBundle without a
                        // bundle.
                        if (label.equalsIgnoreCase(getResources().getString(R.string.home))) {
                            drawerLayout.closeDrawers();
                        } else if (label.equalsIgnoreCase(getResources().getString(R.string.bookmarked_text))) {
                            openBookmarks();

                        }
                        else if (label.equalsIgnoreCase(getResources().getString(R.string.my_downloads))) {
                            openDownloads();
                        } else if (label.equalsIgnoreCase(getResources().getString(R.string.settings))) {
                            startActivityWithBundle(SettingsActivity_New.class,null);

                        } else if (label.equalsIgnoreCase(getResources().getString(R.string.about))) {
                            startActivityWithBundle(AboutUsActivity_New.class,null);

                        } else if (label.equalsIgnoreCase(getResources().getString(R.string.logout))) {
                            showLogoutDialog();

                        } else if (label.equalsIgnoreCase(getResources().getString(R.string.support))) {
                            openSupport();
                        }

                    }
                });

            } catch (Exception e) {
                logError(e, "MenuAdapter");

            }
            return itemView;
        }



    }


}
