/*
 * Shows a scrolling list of content items for either one category or the user's inbox, with
 * search, a type filter, a bookmarks view and pull-to-refresh. On create, rows cached in
 * AppDatabase are shown at once in a RecyclerView through CmsListAdapter. LibraryTask (category)
 * or InboxContentTask (inbox) then posts to the server, rewrites the cache and merges new items
 * into mainList, the one list that every adapter created here is built over. SearchContentTask and
 * BookmarkTask replace mainList's contents with their results, while displayedList keeps a
 * snapshot of mainList taken by setupMenuLayout so that closing a search can restore it. Static
 * fields and AppSession carry state such as categoryId, the filter type and the session data store
 * between these tasks and other screens, and ActionReceiver applies like, bookmark and delete
 * broadcasts to the rows on screen.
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
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.net.ApiClient;
import app.image.ImageLoader;
import app.category.CmsListAdapter;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.HeightAnimation;
import app.tasks.FilteredContentTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * The activity is its own click listener: bindListeners registers it on the header sections, and
 * onClick dispatches on the view id.
 */
public class CmsListActivity extends AbstractAppPauseActivity implements View.OnClickListener {
    /**
     * categoryName and categoryId are static, so they outlive this instance and are shared by
     * every instance in the process. launchSecondScreen and onCreate overwrite them from the
     * "categoryname" and "categoryid" extras, and categoryId is the key for every cache read,
     * write and delete in this class.
     */
    public static String categoryName = "";
    public static String categoryId = "";
    /**
     * The typefaces are static and are created in onCreate before setLayoutAndInit runs, because
     * initViews and the adapters apply them to views.
     */
    public static Typeface regularTypeface;
    public static Typeface semiBoldTypeface;
    public static Typeface lightTypeface;
    /**
     * When true, onBackPressed hides the notification list without its slide-out animation;
     * onBackPressed then resets the flag to false.
     */
    public static boolean skipSlideAnimation = false;
    public static boolean isSearching = false;
    /**
     * isSearchLoaded is set to true after a search or library load completes, and
     * isBookmarksLoaded after a bookmark load; both are static so other classes can read them.
     */
    public static boolean isSearchLoaded = false;
    public static boolean isBookmarksLoaded = false;
    /**
     * inboxId is the inbox paging cursor sent by InboxContentTask; onCreate, onNewIntent and
     * onResume reset it to "0", which asks for the first page.
     */
    public static String inboxId = "0";
    /**
     * Set while the bookmarks view is shown. It makes closeActivity leave through exitBookmarks,
     * blocks the category menu and stops pull-to-refresh from fetching.
     */
    public static boolean isBookmarkView = false;
    /**
     * False from LibraryTask.onPreExecute until the end of its onPostExecute, so it marks a
     * category fetch in progress.
     */
    public static boolean isLibraryReady = true;
    /**
     * Created on the main thread with the activity, so runnables posted to it run on the UI
     * thread; ActionReceiver uses it that way, and handleMessage is empty because no messages are
     * sent.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    /**
     * Installed on contentRecyclerView by bindListeners; it hides and shows the top bar as the
     * finger moves.
     */
    public TouchGestureListener touchListener;
    public InputMethodManager inputMethodManager;

    public SharedPreferences sharedPreferences;
    public RelativeLayout topBar;
    public RelativeLayout categoryNameSection;
    public RelativeLayout backSection;
    public RelativeLayout filterSection;
    public RelativeLayout topBarSection;
    public RelativeLayout searchLayout;
    public RelativeLayout closeSearchSection;
    public RelativeLayout newContentSection;
    public RelativeLayout inboxSection;
    public RelativeLayout commentExplainSection;
    public RelativeLayout recommendExplainSection;
    public RelativeLayout newNotificationSection;
    public RelativeLayout webClipperSection;
    public RelativeLayout closeWebClipperSection;
    public RelativeLayout notificationSection;
    public RelativeLayout overlayTrainingSection;
    public RelativeLayout gotItSection;
    public ImageView backButton, filterButton, webClipperButton;
    public ImageView progressImage;
    public TextView categoryNameText, filterText, newContentText, notificationBadge, webClipperText;
    public TextView inboxDescriptionText, deleteDescriptionText, commentDescriptionText, recommendDescriptionText, gotItText;
    public ListView categoryList, filterList, notificationList;
    public ImageThumbLayout topBarLogo;
    public RecyclerView contentRecyclerView;
    /**
     * Mirrors the search box text through the TextWatcher in bindListeners. SearchContentTask also
     * copies its query here, InboxContentTask clears it, and the close paths reset it to "".
     */
    public String searchText = "";
    /**
     * Inflated in initViews; BookmarkTask hides it when it finishes.
     */
    public View footerView = null;
    public String deviceId, channelId;

    public ApiClient apiClient;

    public AppVO appVO;
    /**
     * The list on screen: every CmsListAdapter created in this class is given mainList, and the
     * loaders clear and refill it in place instead of replacing the object.
     */
    public LinkedList<DataVO> mainList;
    /**
     * A snapshot of mainList taken by copyMainList. closeSearch and closeActivity feed it back
     * through setSearchAdapter to restore the list that was shown before a search.
     */
    public LinkedList<DataVO> displayedList;
    /**
     * Filled only in SearchContentTask.onPostExecute from that task's results, and cleared before
     * each Enter-key search.
     */
    public LinkedList<DataVO> searchResults;
    /**
     * Cleared before each filtered load is started from the filter menu.
     */
    public LinkedList<DataVO> filterResults;
    /**
     * The database rows for categoryId as read before a network fetch. Its size tells LibraryTask
     * and syncContentList whether this is a first load (0), and its first cid is the baseline for
     * detecting new content.
     */
    public LinkedList<DataVO> cachedList;
    /**
     * The inbox rows held in the database; InboxContentTask reloads it before it replaces the
     * cache, so after a fetch it holds the rows that existed before that reply.
     */
    public LinkedList<DataVO> inboxList;
    /**
     * Inbox items parsed from the last ContentInbox.aspx reply; InboxContentTask.onPostExecute
     * copies the first inboxLimit of them into mainList.
     */
    public LinkedList<DataVO> moduleInboxList;
    /**
     * One page of bookmarked items, replaced by each parseBookmarkList call and shown through
     * setKnowledgeFeedAdapter.
     */
    public LinkedList<DataVO> bookmarkList;
    public CmsListAdapter contentAdapter;
    public ActionReceiver actionReceiver;
    public TextView contentStatsText;
    public TextView statusInfoText;
    public EditText searchEditText;
    public String userId;
    public SwipeRefreshLayout swipeContainer;
    /**
     * Only the pull-to-refresh launch is stored here; other launches of LibraryTask use local
     * variables.
     */
    public LibraryTask libraryTask;
    /**
     * Assigned on the first web clipper tap and not reset anywhere in this class, so one instance
     * starts at most one WebDiscoverTask.
     */
    public WebDiscoverTask webDiscoverTask;
    /**
     * Kept so that closeActivity can cancel a bookmark load still running when the user backs out.
     */
    public BookmarkTask bookmarkTask;
    /**
     * Set by an Enter key press and cleared by closeSearch. While it is true, pull-to-refresh does
     * not fetch and onResume keeps the category title hidden.
     */
    public boolean isSearchActive;
    /**
     * Set to true when a category row is tapped; LibraryTask.onPreExecute then shows the spinner
     * even if the list already has rows.
     */
    public boolean isLoading;

    public CustomDialog progressDialog;
    /**
     * Set by handleInboxResponse to the smaller of the parsed inbox size and 10: 7 items give 7,
     * 25 items give 10. onPostExecute copies that many items into mainList.
     */
    public int inboxLimit = 10;
    /**
     * The smaller of the available item count and 10, set by syncContentList and
     * SearchContentTask. It limits how many store items a first load shows, and LibraryTask
     * compares it with totalResultCount to decide whether to hide the stats bar.
     */
    public int displayLimit = 10;
    /**
     * -1 means unknown or empty. The LibraryTask constructor resets it, and doInBackground sets it
     * from the reply's total_result_count when that field parses as a number.
     */
    public int totalResultCount = -1;
    /**
     * Number of new items found at the top of the latest fetch; it chooses the badge text and is
     * reset at the start of each LibraryTask.onPostExecute.
     */
    public int newContentCounter = 0;
    /**
     * Set before each fetch (0) and by syncContentList: a positive value is the newest fetched cid
     * minus the newest cached cid, -1 means the cache was rewritten with the same item count, and
     * -2 means it was rewritten with a different count. LibraryTask.onPostExecute picks its merge
     * from this value.
     */
    public int newContentDiff;
    /**
     * The smaller of the bookmark count and 10 after each bookmark load.
     */
    public int lastPosition;
    /**
     * Read from the top bar section's layout height in initViews, then reused as the bar height,
     * as the width of the square header buttons and, doubled, as the badge's top margin.
     */
    public int topBarHeight;
    /**
     * Paging cursor for bookmarks: "0" after onCreate, then the last bookmark_id that
     * parseBookmarkList saw. BookmarkTask sends it with each request.
     */
    public String bookmarkId = "0";

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Rebuilds both slide-down menus and refreshes the displayedList snapshot. onCreate, the end
     * of every LibraryTask and any non-empty inbox load call it, so displayedList follows the
     * latest loaded list.
     */
    public void setupMenuLayout() {
        try {

            // The menus take 60% of the screen width, truncated to an int: a 1080-pixel-wide
            // display gives 648.
            int menuItemwidth = (int) ((getWindowManager().getDefaultDisplay().getWidth()) * 0.6);
            // The snapshot is taken here, so whatever mainList holds when the menus are rebuilt is
            // what a closed search later restores.
            copyMainList();
            filterList.getLayoutParams().width = menuItemwidth;
            filterList.setAdapter(new FilterAdapter());
            categoryList.getLayoutParams().width = menuItemwidth;
            // The category menu lists the categories from the session's metadata.
            categoryList.setAdapter(new CategoryAdapter(AppSession.getInstance().getMetaVO().getCategoryarray()));
        } catch (Exception e) {
            // A failure is logged only, and the menus keep any adapters they had before.
            Utils.logException(e, "addMenuLayout", ListActivity.class.getSimpleName());
        }
    }

    /**
     * Handles back navigation, one step per call and in a fixed priority: bookmarks view, forced
     * finish, open filter list, open category list, then finish the screen when no search bar is
     * open, else close the search bar. Changing the order changes which panel a back press closes
     * first.
     */
    public final void closeActivity(boolean finishActivity) {
        try {
            // In the bookmarks view a running BookmarkTask is cancelled and its spinner hidden
            // before exitBookmarks finishes the screen, so nothing is left spinning.
            if (isBookmarkView) {
                if (bookmarkTask != null) {
                    bookmarkTask.cancel(true);
                    bookmarkTask.progressView.setVisibility(View.GONE);
                }
                exitBookmarks();
            } else if (finishActivity) {
                finish();
            } else if (filterList.getVisibility() == View.VISIBLE) {
                filterList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));
                filterList.setVisibility(View.GONE);
            } else if (categoryList.getVisibility() == View.VISIBLE) {
                categoryList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));
                categoryList.setVisibility(View.GONE);
            } else if (filterList.getVisibility() != View.VISIBLE && searchLayout.getVisibility() != View.VISIBLE) {
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            } else if (filterList.getVisibility() != View.VISIBLE) {
                searchLayout.setVisibility(View.GONE);
                notificationSection.setEnabled(true);
                searchEditText.setText("");
                searchText = "";
                categoryNameSection.setVisibility(View.VISIBLE);
                filterButton.setImageDrawable(getResources().getDrawable(R.drawable.listing_search));
                filterSection.setBackgroundResource(R.drawable.button_pressed);
                // The list is restored from displayedList only when no type filter is set and a
                // search was run, so a filtered list stays in place.
                if (AppSession.getInstance().getFilterType().equals("") && isSearchActive) {
                    setSearchAdapter(displayedList, false);
                }
                // An open stats bar is slid away with HeightAnimation direction 1, the slide-up
                // form.
                if (contentStatsText.getVisibility() == View.VISIBLE) {
                    //Slide up
                    HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 1);
                    anim.setStartHeight(contentStatsText.getHeight());
                    contentStatsText.startAnimation(anim);
                }
            }
        } catch (Exception e) {
            Utils.logException(e, "closeActivity", "ListActivity");
            Utils.reportError(9078, "Error in CloseActivity ListActivity:" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
        }
    }

    /**
     * Copies the same DataVO references from mainList into a cleared displayedList; an empty
     * mainList leaves displayedList empty.
     */
    public final void copyMainList() {
        displayedList.clear();

        for (int i = 0; i < mainList.size(); i++) {
            DataVO dataVO = mainList.get(i);
            displayedList.add(dataVO);
        }
    }

    /**
     * Leaves search mode: hides the stats bar and keyboard, clears the query, brings back the
     * category title, restores the displayedList snapshot and closes the filter list.
     */
    public final void closeSearch() {
        try {
            if (contentStatsText.getVisibility() == View.VISIBLE) {
                //Slide up
                HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 1);
                anim.setStartHeight(contentStatsText.getHeight());
                contentStatsText.startAnimation(anim);
            }
            // hideKeyboard is posted to the UI queue, so the keyboard goes away after the rest of
            // this method has run.
            hideKeyboard();
            searchEditText.setText("");
            searchText = "";
            searchLayout.setVisibility(View.GONE);
            notificationSection.setEnabled(true);
            categoryNameSection.setVisibility(View.VISIBLE);
            // isSearchActive is cleared here so that pull-to-refresh and onResume act as in normal
            // browsing again.
            if (isSearchActive) {
                isSearchActive = false;
                // A "no content" message from the search is removed only when it is the text on
                // show; other stats messages stay.
                if (contentStatsText.getVisibility() == View.VISIBLE && contentStatsText.getText().equals(getResources().getString(R.string.no_content))) {
                    contentStatsText.setVisibility(View.GONE);
                }
                if (AppSession.getInstance().getFilterType().equals("")) {
                    setSearchAdapter(displayedList, false);
                }
            }
            // displayedList is put back even when no search ran, so the list reverts to the last
            // snapshot.
            setSearchAdapter(displayedList, false);
            if (filterList.getVisibility() == View.VISIBLE) {
                filterList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));
                filterList.setVisibility(View.GONE);
            } else {
                filterList.setVisibility(View.GONE);
            }
            // The header button returns to the search icon, which toggleFilterMenu swapped for the
            // filter icon when the search bar opened.
            filterButton.setImageDrawable(getResources().getDrawable(R.drawable.listing_search));
            filterSection.setBackgroundResource(R.drawable.button_pressed);
        } catch (Exception e) {
            Utils.logException(e, "fnCloseSearch", "ListActivity");
        }
    }


    /**
     * Reads the "user_bookmark" array. bookmarkList is cleared as soon as json is non-null, so
     * each page replaces the previous one. Each entry's "content_json" is parsed into
     * bookmarkList, and bookmarkId ends as the last entry's "bookmark_id". A null json returns the
     * list unchanged, and an exception part way through leaves the entries parsed so far.
     */
    public final List<DataVO> parseBookmarkList(JSONObject json) throws JSONException {
        if (json != null) {
            try {
                JSONArray jsonArray = json.optJSONArray("user_bookmark");
                bookmarkList.clear();

                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        // An entry without content_json makes contentJson null, so the next line
                        // throws and the catch below stops the loop.
                        JSONObject contentJson = obj.optJSONObject("content_json");
                        String cid = contentJson.optString("cid");
                        apiClient.parseContent(bookmarkList, contentJson, cid, true, true, false, "", "");
                        bookmarkId = obj.optString("bookmark_id");
                    }
                }

            } catch (Exception e) {
                Utils.logException(e, "getBookmarkListFromJson", "ListActivity");
            }
        }
        return bookmarkList;
    }

    /**
     * Loads the cached rows for categoryId into cachedList and rebuilds mainList from them,
     * keeping only the first row for each cid: cids 5, 4, 5 become 5, 4. Exceptions are swallowed,
     * which can leave mainList as it was.
     */
    public final void loadCachedCategoryItems() {
        try {
            Utils.logMessage("d", "Step 1.1.1-", "Inside getCachedCategoryItemsFromDb() " + categoryId);
            cachedList = AppDatabase.getInstance().getCategoryItems(categoryId);
            Utils.logMessage("d", "Step 1.1.2-", "Size Of cachedDataVoList " + cachedList.size());
            mainList.clear();

            for (int i = 0; i < cachedList.size(); i++) {
                if (!Utils.containsCid(mainList, cachedList.get(i).getCid())) {
                    mainList.add(cachedList.get(i));
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Same as the category load but for the inbox, keyed on the inbox id, so repeated inbox ids
     * appear once.
     */
    public final void loadInboxItems() {
        try {
            inboxList = AppDatabase.getInstance().getInboxItems();
            mainList.clear();

            for (int i = 0; i < inboxList.size(); i++) {
                if (!Utils.containsInboxId(mainList, inboxList.get(i).getInbox_id())) {
                    mainList.add(inboxList.get(i));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends the parsed "moduleInbox" array to moduleInboxList without clearing it, so the caller
     * clears first. A null json or missing array adds nothing, and parse errors are swallowed.
     */
    public final List<DataVO> parseModuleInbox(JSONObject json) throws JSONException {
        if (json != null) {
            try {
                JSONArray jsonArray = json.optJSONArray("moduleInbox");
                if (jsonArray != null) {
                    apiClient.parseContentArray(moduleInboxList, jsonArray, this, true, false, true, categoryId, "ContentInbox.aspx");
                }
            } catch (Exception e) {
            }
        }
        return moduleInboxList;
    }

    /**
     * Order: clear moduleInboxList, parse the reply, save the raw JSON, set inboxLimit to the
     * smaller of the item count and 10, then, when there is at least one item, replace the inbox
     * cache with all parsed items (not only the first 10). An empty reply leaves the old cache
     * rows in place. A reply that is not JSON makes the JSONObject constructor throw, which goes
     * to the caller.
     */
    public void handleInboxResponse(String result) throws JSONException {
        moduleInboxList.clear();
        parseModuleInbox(parseJson(result));
        AppDatabase.getInstance().saveInboxJson(new JSONObject(result));
        if (moduleInboxList.size() < 10) {
            inboxLimit = moduleInboxList.size();
        } else {
            inboxLimit = 10;
        }
        if (inboxLimit > 0) {

            AppDatabase.getInstance().clearInboxCache();
            for (int i = 0; i < moduleInboxList.size(); i++) {
                saveInboxItem(moduleInboxList.get(i));
            }
        }
    }

    // Compares the fetched category content with the cached copy and rewrites the database cache
    public final void syncContentList(String startIndex, String resp) throws JSONException {
        // Does nothing when the session store is empty. Each branch compares the store's first cid
        // with cachedList's first, which assumes both lists are newest first. A cid that is not an
        // integer throws NumberFormatException, which reaches LibraryTask's catch.
        if (!AppSession.getInstance().getDataStore().getMap().isEmpty()) {
            // First load for this category: only the first min(store size, 10) items are cached,
            // and newContentDiff keeps its 0.
            if (cachedList.size() == 0) {
                if (AppSession.getInstance().getDataStore().getMap().size() < 10) {
                    displayLimit = AppSession.getInstance().getDataStore().getMap().size();
                } else {
                    displayLimit = 10;
                }
                for (int i = 0; i < displayLimit; i++) {
                    saveContentItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
                }
            } else if (Integer.parseInt(AppSession.getInstance().getDataStore().getMap().get(0).getCid()) > Integer.parseInt(cachedList.get(0).getCid()) && cachedList.size() > 0) {
                newContentDiff = Integer.parseInt(AppSession.getInstance().getDataStore().getMap().get(0).getCid()) - Integer.parseInt(cachedList.get(0).getCid());
                Utils.logMessage("d", "list is substantially", "greater" + newContentDiff);
                if (AppSession.getInstance().getDataStore().getMap().size() < 10) {
                    displayLimit = AppSession.getInstance().getDataStore().getMap().size();
                } else {
                    displayLimit = 10;
                }
                AppDatabase.getInstance().deleteCategoryItems(categoryId);
                for (int i = 0; i < displayLimit; i++) {
                    saveContentItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
                }
            } else if (Integer.parseInt(cachedList.get(0).getCid()) < Integer.parseInt(AppSession.getInstance().getDataStore().getMap().get(0).getCid()) && cachedList.size() > 0) {
                newContentDiff = Integer.parseInt(AppSession.getInstance().getDataStore().getMap().get(0).getCid()) - Integer.parseInt(cachedList.get(0).getCid());
                Utils.logMessage("d", "list is moderately", "greater" + newContentDiff);
                if (newContentDiff < cachedList.size() + Integer.parseInt(startIndex)) {
                    if (AppSession.getInstance().getDataStore().getMap().size() < 10) {
                        displayLimit = AppSession.getInstance().getDataStore().getMap().size();
                    } else {
                        displayLimit = 10;
                    }
                    AppDatabase.getInstance().deleteCategoryItems(categoryId);
                    for (int i = 0; i < displayLimit; i++) {
                        saveContentItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
                    }
                }
            } else if (cachedList.size() == AppSession.getInstance().getDataStore().getMap().size()) {
                newContentDiff = -1;
                AppDatabase.getInstance().deleteCategoryItems(categoryId);
                for (int i = 0; i < AppSession.getInstance().getDataStore().getMap().size(); i++) {
                    saveContentItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
                }
            } else {
                newContentDiff = -2;
                AppDatabase.getInstance().deleteCategoryItems(categoryId);
                for (int i = 0; i < AppSession.getInstance().getDataStore().getMap().size(); i++) {
                    saveContentItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
                }
            }
        }
    }

    /**
     * Runs one search for the given text, collects its results with duplicates removed by cid,
     * and copies them into searchResults on the UI thread.
     */
    public class SearchContentTask extends AsyncTask<String, Void, String> {
        public String searchResponse;
        public LinkedList<DataVO> results = new LinkedList<DataVO>();
        /**
         * The query is kept per task and copied into the activity's searchText in onPreExecute.
         */
        public String searchText = "";
        public GifImageView progressView;

        /**
         * The constructor runs on the calling UI thread, so the progress view lookup is done here
         * and not in the background.
         */
        public SearchContentTask(String searchText) {
            this.searchText = searchText;
            progressView = (GifImageView) findViewById(R.id.thumbnailprogress);
        }

        /**
         * Runs on the UI thread before the request: it closes a visible new-content badge and
         * shows the spinner.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                if (newContentSection.getVisibility() == View.VISIBLE) {
                    newContentSection.setVisibility(View.GONE);
                    newContentSection.startAnimation(AnimationUtils.loadAnimation(CmsListActivity.this, R.anim.zoom_out));
                }
                CmsListActivity.this.searchText = searchText;
                progressView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
            }
        }

        /**
         * Builds one of two requests by mode, both with the session's filter type and the query. A
         * null, "offline" or "timedout" reply is returned at once so onPostExecute can show the
         * matching message. Items parsed from either reply are collected into the task's own
         * results list.
         */
        @Override
        public String doInBackground(String... params) {
            deviceId = AppSession.getInstance().getDeviceId(CmsListActivity.this);
            userId = AppDatabase.getInstance().getUserId(deviceId);

            try {

                // Inbox mode asks ContentInbox.aspx for 15 items from inbox id "0", which is the
                // top of the inbox.
                if (AppSession.getInstance().isInboxMode()) {

                    JSONObject obj = new JSONObject();

                    String channel_id = (AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(getApplicationContext()), getApplicationContext()));
                    obj.put("inbox_id", "0");
                    obj.put("uid", AppDatabase.getInstance().getUserId(deviceId));
                    obj.put("channel_id", channel_id);
                    obj.put("inbox_count", "15");
                    obj.put("filter_type", AppSession.getInstance().getFilterType());
                    obj.put("search_text", searchText);

                    String userJson = obj.toString();
                    // Without data permission no request is made and the result is "offline".
                    if (Utils.isSeamlessDataAllowed(CmsListActivity.this)) {
                        searchResponse = apiClient.postRequest(userJson, "ContentInbox.aspx", 276);
                        if (searchResponse == null || searchResponse.equals("offline") || searchResponse.equals("timedout")) {
                            return searchResponse;
                        }
                        JSONObject jsonResponse = new JSONObject(searchResponse);
                        try {
                            if (jsonResponse.has("moduleInbox")) {
                                JSONArray jsonModuleArray = jsonResponse.optJSONArray("moduleInbox");

                                if (jsonModuleArray != null) {
                                    if (jsonModuleArray.length() <= 0) {
                                        getResources().getString(R.string.no_content);
                                        searchResponse = "{\"resp\":\"4\"}";
                                        totalResultCount = -1;
                                    } else {
                                        for (int i = 0; i < jsonModuleArray.length(); i++) {
                                            JSONObject jsonObject = (JSONObject) jsonModuleArray.get(i);
                                            JSONObject contentJson = jsonObject.optJSONObject("content_json");
                                            String cid = contentJson.optString("cid");

                                            // The session store list is handed to parseContent,
                                            // while only the returned DataVO is added to results.
                                            DataVO dataVO = apiClient.parseContent(AppSession.getInstance().getDataStore().getMap(), contentJson, cid, false, true, false, "", "");
                                            // A cid already in results is skipped, so an
                                            // item repeated within one reply appears once.
                                            if (!Utils.containsCid(results, dataVO.getCid())) {
                                                results.add(dataVO);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }


                        // displayLimit becomes the smaller of the hit count and 10: 4 hits give 4,
                        // 30 give 10.
                        if (results.size() < 10) {
                            displayLimit = results.size();
                            Utils.logMessage("d", "limit to show=", "" + displayLimit);
                        } else {
                            displayLimit = 10;
                        }

                    } else {
                        searchResponse = "offline";
                    }
                } else {
                    // Category mode wraps the query in a "shortContentJson" command for the first
                    // page: start_index "0", expected_size "10".
                    JSONObject obj = new JSONObject();
                    JSONObject obj2 = new JSONObject();
                    obj.put("type", "shortContentJson");
                    obj2.put("cat_id", categoryId);
                    obj2.put("uid", AppDatabase.getInstance().getUserId(deviceId));
                    obj2.put("channel_id", (AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(getApplicationContext()), getApplicationContext())));
                    obj2.put("start_index", "0");
                    obj2.put("expected_size", "10");
                    obj2.put("filter_type", AppSession.getInstance().getFilterType());
                    obj2.put("search_text", searchText);
                    obj.put("data", obj2);
                    String userJson = obj.toString();


                    if (Utils.isSeamlessDataAllowed(CmsListActivity.this)) {
                        searchResponse = apiClient.postRequest(userJson, "GetCategoryContent.aspx", 276);
                        if (searchResponse == null || searchResponse.equals("offline") || searchResponse.equals("timedout")) {
                            return searchResponse;
                        }
                        JSONObject jobj = new JSONObject(searchResponse);
                        try {
                            Integer.parseInt(jobj.optString("total_result_count"));
                        } catch (NumberFormatException ex) {
                        }

                        try {
                            if (jobj.has("module_content")) {
                                JSONArray jsonarray = jobj.optJSONArray("module_content");
                                if (jsonarray != null) {
                                    if (jsonarray.length() <= 0) {
                                        getResources().getString(R.string.no_content);
                                        searchResponse = "{\"resp\":\"4\"}";
                                        totalResultCount = -1;
                                    } else {
                                        for (int i = 0; i < jsonarray.length(); i++) {
                                            JSONObject jobject = (JSONObject) jsonarray.get(i);
                                            String cid = jobject.optString("cid");

                                            DataVO dataVO = apiClient.parseContent(AppSession.getInstance().getDataStore().getMap(), jobject, cid, false, true, false, "", "");
                                            if (!Utils.containsCid(results, dataVO.getCid())) {
                                                results.add(dataVO);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                        }

                        if (results.size() < 10) {
                            displayLimit = results.size();
                            Utils.logMessage("d", "limit to show=", "" + displayLimit);
                        } else {
                            displayLimit = 10;
                        }
                    } else {
                        searchResponse = "offline";
                    }
                }
            } catch (Exception ex) {
                Utils.reportError(9078, "Error SearchCategoryContentAsync in ListActivity: Community.aspx" + ex.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, ex);
                return null;
            }
            return searchResponse;
        }


        /**
         * Runs on the UI thread. It copies results into searchResults, then chooses the list and
         * the stats message from the result string. Both mode branches follow the same steps; only
         * the text shown for a null result differs.
         */
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            searchResults.clear();
            searchResults.addAll(results);
            if (!AppSession.getInstance().isInboxMode()) {
                try {
                    if (result == null) {
                        contentStatsText.setText(getResources().getString(R.string.no_content));
                        progressView.setVisibility(View.GONE);
                        HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 0);
                        anim.setStartHeight(contentStatsText.getHeight());
                        contentStatsText.startAnimation(anim);
                    } else {

                        JSONObject jobj = null;
                        // "offline" and "timedout" only set the message text; the slide-in happens
                        // further down.
                        if (result.equals("offline")) {
                            contentStatsText.setText(getResources().getString(R.string.you_are_offline));
                        } else if (result.equals("timedout")) {
                            contentStatsText.setText(getResources().getString(R.string.connection_timeout_exception));
                        } else {
                            try {
                                jobj = new JSONObject(result);
                            } catch (Exception ex) {
                            }
                            if (jobj.has("resp")) {

                                if (jobj.optString("resp").equals("0") || jobj.optString("resp").equals("1")) {
                                    contentStatsText.setText(getResources().getString(R.string.server_unreachable));
                                } else {
                                    contentStatsText.setText(getResources().getString(R.string.no_searchContent_available));
                                    setSearchAdapter(searchResults, false);
                                }
                            } else {
                                // A normal reply replaces the list only when it has hits, so a
                                // search with no parsed items leaves the previous list on screen.
                                if (searchResults.size() > 0) {

                                    if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                                        progressView.setVisibility(View.GONE);
                                    }

                                    if (contentStatsText.getVisibility() == View.VISIBLE && contentStatsText.getText().equals(getResources().getString(R.string.no_searchContent_available))) {
                                        contentStatsText.setVisibility(View.GONE);
                                    }
                                    setSearchAdapter(searchResults, false);
                                }
                                Utils.logMessage("d", "size of mainVo list", "=" + mainList.size());
                                isSearchLoaded = true;
                            }
                        }

                        // On any failure or resp reply, the stats bar slides in (direction 0) and
                        // the filter type is reset to "", so a failed filtered search also drops
                        // the filter and its label.
                        if (result.equals("offline") || result.equals("timedout") || (jobj != null && jobj.has("resp"))) {
                            HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 0);
                            AppSession.getInstance().setFilterType("");
                            anim.setStartHeight(contentStatsText.getHeight());
                            contentStatsText.startAnimation(anim);
                            filterText.setVisibility(View.GONE);
                            if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                                progressView.setVisibility(View.GONE);
                            }
                        }
                        // A successful search whose hits fit within displayLimit slides an open
                        // stats bar away: 4 hits with displayLimit 4 qualifies.
                        if (searchResults.size() <= displayLimit && contentStatsText.getVisibility() == View.VISIBLE && !result.equals("offline") && !result.equals("timedout") && (jobj != null && !jobj.has("resp"))) {
                            //Slide up
                            HeightAnimation anim = new HeightAnimation(contentStatsText, 500, 1);
                            anim.setStartHeight(contentStatsText.getHeight());
                            contentStatsText.startAnimation(anim);
                        }
                    }
                } catch (Exception ex) {
                    Utils.reportError(9078, "Error PostExecute SearchCategoryContentAsync in ListActivity: Community.aspx" + ex.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, ex);

                }
            } else {
                try {
                    if (result == null) {
                        contentStatsText.setText(getResources().getString(R.string.no_searchContent_available));
                        progressView.setVisibility(View.GONE);
                        HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 0);
                        anim.setStartHeight(contentStatsText.getHeight());
                        contentStatsText.startAnimation(anim);
                    } else {
                        JSONObject jobj = null;
                        if (result.equals("offline")) {
                            contentStatsText.setText(getResources().getString(R.string.you_are_offline));
                        } else if (result.equals("timedout")) {
                            contentStatsText.setText(getResources().getString(R.string.connection_timeout_exception));
                        } else {
                            try {
                                jobj = new JSONObject(result);
                            } catch (Exception ex) {
                            }
                            if (jobj.has("resp")) {

                                if (jobj.optString("resp").equals("0") || jobj.optString("resp").equals("1")) {
                                    contentStatsText.setText(getResources().getString(R.string.server_unreachable));
                                } else {
                                    contentStatsText.setText(getResources().getString(R.string.no_searchContent_available));
                                    setSearchAdapter(searchResults, false);
                                }
                            } else {
                                if (searchResults.size() > 0) {

                                    if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                                        progressView.setVisibility(View.GONE);
                                    }

                                    if (contentStatsText.getVisibility() == View.VISIBLE && contentStatsText.getText().equals(getResources().getString(R.string.no_searchContent_available))) {
                                        contentStatsText.setVisibility(View.GONE);
                                    }
                                    setSearchAdapter(searchResults, false);
                                }
                                Utils.logMessage("d", "size of mainVo list", "=" + mainList.size());
                                isSearchLoaded = true;
                            }
                        }


                        if (result.equals("offline") || result.equals("timedout") || (jobj != null && jobj.has("resp"))) {
                            HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 0);

                            AppSession.getInstance().setFilterType("");
                            anim.setStartHeight(contentStatsText.getHeight());
                            contentStatsText.startAnimation(anim);

                            filterText.setVisibility(View.GONE);
                            if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                                progressView.setVisibility(View.GONE);
                            }
                        }
                        if (searchResults.size() <= displayLimit && contentStatsText.getVisibility() == View.VISIBLE && !result.equals("offline") && !result.equals("timedout") && (jobj != null && !jobj.has("resp"))) {
                            //Slide up
                            HeightAnimation anim = new HeightAnimation(contentStatsText, 500, 1);
                            anim.setStartHeight(contentStatsText.getHeight());
                            contentStatsText.startAnimation(anim);
                        }
                    }
                } catch (Exception ex) {
                    Utils.reportError(9078, "Error PostExecute SearchCategoryContentAsync in ListActivity: Community.aspx" + ex.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, ex);

                }
            }

        }
    }

    /**
     * Returns null when the text is not a JSON object, so callers' null checks skip parsing
     * instead of throwing.
     */
    public JSONObject parseJson(String message) {
        JSONObject json;

        try {
            json = new JSONObject(message);
        } catch (JSONException e) {
            Utils.logException(e, "", "");
            json = null;
        }
        return json;
    }

    //Connects to server and gets library Items per category
    public class LibraryTask extends AsyncTask<String, String, String> {
        /**
         * Looked up in the constructor on the UI thread; each hook checks visibility before hiding
         * it.
         */
        public GifImageView progressView;

        /**
         * Runs on the UI thread before the fetch. With an empty mainList the spinner shows; with
         * cached rows an adapter over mainList is attached so the cache is visible while the
         * network call runs.
         */
        @Override
        public void onPreExecute() {
            try {
                if (isLoading) {
                    progressView.setVisibility(View.VISIBLE);
                }
                if (mainList.size() == 0 || mainList.isEmpty()) {
                    progressView.setVisibility(View.VISIBLE);

                } else if (cachedList.size() > 0 && mainList.size() > 0) {

                    setAdapter(new CmsListAdapter(CmsListActivity.this, CmsListActivity.this, 0, mainList, appVO));
                    contentRecyclerView.setAdapter(getAdapter());
                }
                // Marks the fetch as running until onPostExecute sets it back.
                isLibraryReady = false;
            } catch (Exception e) {
                Utils.reportError(9078, "Error onPreExecute GetLibraryTask in ListActivity: GetCategoryContent.aspx" + e.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, e);
            }
        }

        /**
         * params[1] is the search text; every caller here passes "". The request always asks for
         * the first page of 10 items of categoryId.
         */
        @Override
        public String doInBackground(String... params) {

            String libResponse = null;
            String userJson = null;
            String startIndex = "0";
            String expectedSize = "10";
            try {
                deviceId = AppSession.getInstance().getDeviceId(CmsListActivity.this);
                userId = AppDatabase.getInstance().getUserId(deviceId);
                String channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(getApplicationContext()), getApplicationContext());
                JSONObject userMainJson = new JSONObject();
                // buildContentJson reads the filter type at this moment, so a filter set before
                // the task started applies to it.
                JSONObject dataJson = buildContentJson(channelId, startIndex, expectedSize, userId, params[1], categoryId);
                userMainJson.put("type", "shortContentJson");
                userMainJson.put("data", dataJson);
                Utils.logMessage("d", "user load more json", userMainJson.toString());
                userJson = userMainJson.toString();
            } catch (JSONException e) {
                Utils.logException(e, "", "");
                userJson = null;
            }

            if (userJson != null) {
                try {
                    String serverResponse;
                    if (Utils.isSeamlessDataAllowed(CmsListActivity.this)) {
                        serverResponse = apiClient.postRequest(userJson, "GetCategoryContent.aspx", 276);
                        // A reply other than null or "timedout" is parsed as JSON. A non-JSON
                        // reply throws, the catch reports it and the task returns null, which
                        // onPostExecute shows as server unreachable.
                        if (serverResponse != null && !serverResponse.equalsIgnoreCase("timedout")) {
                            JSONObject jsonMain = new JSONObject(serverResponse);
                            try {
                                // A missing or non-numeric total leaves the -1 set by the
                                // constructor.
                                totalResultCount = Integer.parseInt(jsonMain.optString("total_result_count"));
                            } catch (NumberFormatException ex) {
                            }

                            if (jsonMain.has("module_content")) {
                                JSONArray jsonArray = jsonMain.optJSONArray("module_content");

                                if (jsonArray != null) {
                                    // cachedList is cleared, then, for a non-empty array, reloaded
                                    // from the database before syncContentList rewrites the cache.
                                    // Its first cid is therefore the newest item stored before
                                    // this reply.
                                    if (cachedList.size() > 0) {
                                        cachedList.clear();
                                    }
                                    if (jsonArray.length() <= 0) {
                                        totalResultCount = -1;
                                        serverResponse = "{\"resp\":\"4\"}";
                                    } else {
                                        cachedList = AppDatabase.getInstance().getCategoryItems(categoryId);
                                        // The items are parsed with the session store list passed
                                        // in, then syncContentList compares the store with the old
                                        // cache and sets newContentDiff.
                                        apiClient.parseContentArray(AppSession.getInstance().getDataStore().getMap(), jsonArray, CmsListActivity.this, true, false, true, categoryId, jsonMain.optString("total_result_count"));
                                        // expectedSize ("10") is passed as syncContentList's
                                        // startIndex argument.
                                        syncContentList(expectedSize, serverResponse);
                                    }
                                }
                            }
                        }
                    } else {
                        serverResponse = "offline";
                    }
                    libResponse = serverResponse;

                } catch (Exception e) {
                    Utils.reportError(9078, "Error GetLibraryTask in ListActivity: GetCategoryContent.aspx" + e.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, e);
                    Utils.logException(e, "", "");
                }
            }
            return libResponse;
        }

        /**
         * Runs on the UI thread. It shows offline or timeout messages, merges the session store
         * into mainList according to cachedList and newContentDiff, updates the stats bar from
         * totalResultCount, then ends the refresh and rebuilds the menus.
         */
        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                newContentCounter = 0;

                if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                }
                if (response != null) {
                    // An offline or timeout message slides in only when the bar is hidden and the
                    // text is not empty. The store merge below still runs.
                    if (response.equalsIgnoreCase("timedout") || response.equalsIgnoreCase("offline")) {
                        if (response.equalsIgnoreCase("offline")) {
                            contentStatsText.setText(getResources().getString(R.string.you_are_offline));
                        } else if (response.equalsIgnoreCase("timedout")) {
                            contentStatsText.setText(getResources().getString(R.string.connection_timeout_exception));
                        }
                        if (contentStatsText.getVisibility() != View.VISIBLE) {
                            HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 0);
                            anim.setStartHeight(contentStatsText.getHeight());
                            if (!contentStatsText.getText().toString().equals("")) {
                                contentStatsText.startAnimation(anim);
                            }
                        }
                    }
                    // First load (nothing cached before this reply): the first displayLimit store
                    // items not already shown are added. A 25-item store with displayLimit 10 adds
                    // 10 items.
                    if (cachedList.size() == 0) {
                        for (int i = 0; i < displayLimit; i++) {
                            if (i < AppSession.getInstance().getDataStore().getMap().size()) {
                                if (!Utils.containsCid(mainList, AppSession.getInstance().getDataStore().getMap().get(i).getCid())) {
                                    mainList.add(AppSession.getInstance().getDataStore().getMap().get(i));
                                }
                            }
                        }
                        if (mainList.size() > 0) {

                            setAdapter(new CmsListAdapter(CmsListActivity.this, CmsListActivity.this, 0, mainList, appVO));
                            contentRecyclerView.setAdapter(getAdapter());
                        }
                    } else if (newContentDiff > 0) {
                        LinkedList<DataVO> tempList = new LinkedList<DataVO>();
                        for (int i = 0; i < AppSession.getInstance().getDataStore().getMap().size(); i++) {
                            if (!Utils.containsCid(mainList, AppSession.getInstance().getDataStore().getMap().get(i).getCid())) {
                                tempList.add(AppSession.getInstance().getDataStore().getMap().get(i));
                                newContentCounter++;
                            } else {
                                break;
                            }
                        }
                        getAdapter().mergeData(AppSession.getInstance().getDataStore().getMap(), tempList);

                        // The new items go on top in server order, newest first.
                        for (int i = tempList.size() - 1; i >= 0; i--) {
                            mainList.addFirst(tempList.get(i));
                        }

                        // 1 gives the singular text, 2 to 9 give the count with the plural text,
                        // and 10 or more show one less than the count with "+": 12 gives "11+".
                        if (newContentCounter == 1) {
                            newContentText.setText(newContentCounter + getResources().getString(R.string.ListActivity_new_content));
                        } else if (newContentCounter > 1 && newContentCounter < 10) {
                            newContentText.setText(newContentCounter + getResources().getString(R.string.ListActivity_new_contents));
                        } else if (newContentCounter >= 10) {
                            newContentText.setText((newContentCounter - 1) + "+" + getResources().getString(R.string.ListActivity_new_contents));
                        }
                        // A count of 10 or more is reset to 0 after the badge text is chosen.
                        if (newContentCounter >= 10) {
                            newContentCounter = 0;
                        }

                        // The badge zooms in; tapping it hides it again.
                        newContentSection.setVisibility(View.VISIBLE);
                        newContentSection.startAnimation(AnimationUtils.loadAnimation(CmsListActivity.this, R.anim.zoom_in));

                    }
                    // For -2, mainList is rebuilt in store order. For -1, each position i is
                    // replaced by store item i; past the end of a shorter mainList (a search or
                    // filter result) the store item is appended.
                    if (newContentDiff < 0) {
                        if (newContentDiff == -2) {
                            mainList.clear();
                        }
                        for (int i = 0; i < AppSession.getInstance().getDataStore().getMap().size(); i++) {
                            try {
                                if (newContentDiff == -1 && i < mainList.size()) {
                                    mainList.remove(i);
                                }
                                mainList.add(i, AppSession.getInstance().getDataStore().getMap().get(i));
                            } catch (IndexOutOfBoundsException ex) {
                                Utils.logException(ex, "onPostExecute", "ListActivity");
                            }
                        }
                    }

                    // After the merge, the stats bar is updated from the total count.
                    isSearchLoaded = true;
                    // A known total that fits within displayLimit hides an open stats bar: a total
                    // of 7 with displayLimit 10 qualifies.
                    if (totalResultCount != -1 && totalResultCount <= displayLimit) {
                        if (contentStatsText.getVisibility() == View.VISIBLE) {
                            HeightAnimation anim = new HeightAnimation(contentStatsText, 500, 1);
                            anim.setStartHeight(contentStatsText.getHeight());
                            contentStatsText.startAnimation(anim);
                        }
                    } else if (!response.equalsIgnoreCase("timedout") && !response.equalsIgnoreCase("offline") && totalResultCount == -1) {
                        try {
                            JSONObject jObj;
                            jObj = new JSONObject(response);
                            if (jObj.has("resp")) {
                                if (jObj.optString("resp").equals("4")) {
                                    contentStatsText.setText(getResources().getString(R.string.no_content));
                                    AppDatabase.getInstance().deleteCategoryItems(categoryId);
                                    AppSession.getInstance().getDataStore().getMap().clear();
                                    cachedList.clear();
                                    mainList.clear();
                                } else {
                                    contentStatsText.setText(getResources().getString(R.string.server_unreachable));
                                }
                            }
                        } catch (Exception ex) {
                            contentStatsText.setText(getResources().getString(R.string.server_unreachable));
                        }

                        // The message slides in only when the bar is hidden and the text is not
                        // empty.
                        if (contentStatsText.getVisibility() != View.VISIBLE) {
                            HeightAnimation anim = new HeightAnimation(contentStatsText, 700, 0);
                            anim.setStartHeight(contentStatsText.getHeight());
                            if (!contentStatsText.getText().toString().equals("")) {
                                contentStatsText.startAnimation(anim);
                            }
                        }
                    } else {
                        if (!response.equalsIgnoreCase("offline") && !response.equals("timedout")) {
                            if (contentStatsText.getVisibility() == View.VISIBLE) {
                                HeightAnimation anim = new HeightAnimation(contentStatsText, 500, 1);
                                anim.setStartHeight(contentStatsText.getHeight());
                                contentStatsText.startAnimation(anim);
                            }
                        }
                    }
                    if (getAdapter() != null) {
                        getAdapter().notifyDataSetChanged();
                    }
                    if (newContentCounter > 0) {

                    }
                } else {
                    contentStatsText.setText(getResources().getString(R.string.server_unreachable));
                    if (contentStatsText.getVisibility() != View.VISIBLE) {
                        HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 0);
                        anim.setStartHeight(contentStatsText.getHeight());
                        contentStatsText.startAnimation(anim);
                    }
                }
            } catch (Exception e) {
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
                Utils.reportError(9078, "Error PostExecute GetLibraryTask in ListActivity: GetCategoryContent.aspx" + e.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, e);
                Utils.logException(e, "", "");

            }
            // These last steps run on success and failure alike: the refresh spinner stops,
            // isLibraryReady is set back and setupMenuLayout snapshots the new mainList into
            // displayedList.
            try {
                swipeContainer.setRefreshing(false);
            } catch (Exception ex) {
            }
            isLibraryReady = true;
            setupMenuLayout();
        }

        @Override
        public void onCancelled() {
        }

        /**
         * Runs on the UI thread when a launch creates the task; resetting totalResultCount keeps a
         * count from an earlier fetch from being reused.
         */
        public LibraryTask() {
            totalResultCount = -1;
            progressView = (GifImageView) findViewById(R.id.thumbnailprogress);
        }
    }

    /**
     * Builds the ContentInbox.aspx body from the paging cursor and page size. JSON errors are
     * logged and the object built so far is returned.
     */
    public JSONObject buildInboxJson(String channelId, String inboxId, String pageSize, String uid) {
        JSONObject inboxJsonObj = new JSONObject();
        try {
            inboxJsonObj.put("uid", uid);
            inboxJsonObj.put("channel_id", channelId);
            inboxJsonObj.put("inbox_id", inboxId);
            inboxJsonObj.put("inbox_count", pageSize);
        } catch (JSONException e) {
            Utils.logException(e, "putUserJSON-JSONE-LoadMoreInboxItemsTask", "ListActivity");

        } catch (Exception e) {
            Utils.logException(e, "putUserJSON-E-LoadMoreInboxItemsTask", "ListActivity");
        }
        return inboxJsonObj;
    }

    /**
     * Builds the category request "data" object; filter_type comes from the session when this is
     * called.
     */
    public JSONObject buildContentJson(String channelId, String startIndex, String count, String uid, String searchText,
                                       String catId) {
        JSONObject contentJson = new JSONObject();
        try {
            contentJson.put("channel_id", channelId);
            contentJson.put("start_index", startIndex);
            contentJson.put("expected_size", count);
            contentJson.put("uid", uid);
            contentJson.put("search_text", searchText);
            contentJson.put("cat_id", catId);
            contentJson.put("filter_type", AppSession.getInstance().getFilterType());
        } catch (JSONException e) {
            Utils.logException(e, "", "");
        }
        return contentJson;
    }

    /**
     * Loads the first page of the inbox: shows the spinner or the cached list, posts to
     * ContentInbox.aspx, lets handleInboxResponse parse and cache the reply, then rebuilds
     * mainList from moduleInboxList.
     */
    public class InboxContentTask extends AsyncTask<String, String, String> {

        public String inboxResponse;
        public String pageSize = "10";
        /**
         * The initializer runs on the UI thread when the task is created, before any hook.
         */
        public GifImageView progressView = (GifImageView) findViewById(R.id.thumbnailprogress);

        /**
         * With no cached inbox rows the spinner shows; otherwise the cached mainList is refreshed
         * or an adapter is attached over it.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                if (inboxList != null && inboxList.size() == 0 || inboxList.isEmpty()) {
                    try {
                        progressView.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        progressView.setVisibility(View.VISIBLE);
                    }
                } else if (inboxList != null && inboxList.size() > 0 && mainList.size() > 0) {
                    if (getAdapter() != null) {
                        getAdapter().notifyDataSetChanged();
                    } else {
                        setAdapter(new CmsListAdapter(CmsListActivity.this, CmsListActivity.this, 0, mainList, appVO));
                        contentRecyclerView.setAdapter(getAdapter());
                    }
                }
            } catch (Exception e) {
                Utils.logException(e, "GetInboxContent-PreExec", "ListActivity");
            }
        }

        /**
         * Returns "offline" without a request when data is not allowed, and returns null or
         * "timedout" before touching any list. Otherwise the return value is the raw reply.
         */
        @Override
        public String doInBackground(String... params) {

            try {
                String channelId = (AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(getApplicationContext()), getApplicationContext()));
                pageSize = "10";
                String userId = (AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext())));
                // Clears the activity's search text, so an inbox load leaves no query behind.
                searchText = "";
                JSONObject userJson = buildInboxJson(channelId, inboxId, pageSize, userId);
                Utils.logMessage("d", "user json", userJson.toString());

                if (!Utils.isSeamlessDataAllowed(CmsListActivity.this)) {
                    return "offline";
                }
                inboxResponse = apiClient.postRequest(userJson.toString(), "ContentInbox.aspx", 276);
                if (inboxResponse == null || inboxResponse.equalsIgnoreCase("timedout")) {
                    return inboxResponse;
                }
                if (inboxList != null && inboxList.size() > 0) {
                    inboxList.clear();
                }
                // Read before handleInboxResponse replaces the cache, so inboxList holds the rows
                // from before this reply; onPostExecute uses its size to decide whether anything
                // was ever shown.
                inboxList = AppDatabase.getInstance().getInboxItems();

                handleInboxResponse(inboxResponse);
            } catch (JSONException e) {
                Utils.logException(e, "GetInboxContent-doInBack-JSONEx", "ListActivity");
            } catch (Exception e) {
                Utils.logException(e, "GetInboxContent-doInBack-Ex", "ListActivity");
            }
            // A parse error is logged only; the raw reply is still returned, so onPostExecute may
            // see a reply that was never parsed.
            return inboxResponse;
        }

        /**
         * Runs on the UI thread. On a real reply mainList is rebuilt from the first inboxLimit
         * items, one per inbox id, and an adapter over it is attached. The status message is
         * chosen here but shown only when nothing was listed before or after.
         */
        @Override
        public void onPostExecute(String response) {
            super.onPostExecute(response);
            try {

                String statusMessage = "";
                if (response != null && !response.equalsIgnoreCase("timedout") && !response.equalsIgnoreCase("offline")) {

                    mainList.clear();

                    for (int i = 0; i < inboxLimit; i++) {
                        if (!Utils.containsInboxId(mainList, moduleInboxList.get(i).getInbox_id())) {
                            mainList.add(moduleInboxList.get(i));
                        }
                    }
                    if (mainList.size() > 0) {

                        setAdapter(new CmsListAdapter(CmsListActivity.this, CmsListActivity.this, 0, mainList, appVO));
                        if (getAdapter() != null) {
                            getAdapter().notifyDataSetChanged();
                            contentRecyclerView.setAdapter(getAdapter());
                        } else {
                            contentRecyclerView.setAdapter(getAdapter());
                        }
                        setupMenuLayout();
                    }

                    // Pending notification state in the database is cleared once the inbox has
                    // been loaded.
                    AppDatabase.getInstance().clearPending();
                    if (getAdapter() != null && newContentSection.getVisibility() != View.VISIBLE) {
                        getAdapter().notifyDataSetChanged();
                    }
                    // A resp of "0" or "1" means server unreachable, "4" or no resp at all means
                    // no content, and a parse failure leaves the message blank.
                    try {
                        JSONObject jObj;
                        jObj = new JSONObject(response);
                        if (jObj.has("resp")) {
                            String resp = jObj.optString("resp");
                            if (resp.equals("0") || resp.equals("1")) {
                                statusMessage = getResources().getString(R.string.server_unreachable);
                            } else if (resp.equals("4")) {
                                statusMessage = getResources().getString(R.string.no_content);
                            }
                        } else {
                            statusMessage = getResources().getString(R.string.no_content);
                        }
                    } catch (Exception ex) {
                        Utils.logException(ex, "GetInboxContent-PostExec", "ListActivity");
                        statusMessage = "";
                    }

                } else {
                    if ("offline".equalsIgnoreCase(response)) {
                        statusMessage = getResources().getString(R.string.you_are_offline);

                    } else if ("timedout".equalsIgnoreCase(response)) {
                        statusMessage = getResources().getString(R.string.connection_timeout_exception);
                    }
                }
                // The message is shown only on a first load (spinner still up) when both the old
                // and the new inbox are empty; a blank message becomes server unreachable.
                if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                    if (inboxList.size() == 0 && moduleInboxList.size() == 0) {
                        if (statusMessage.equalsIgnoreCase("")) {
                            statusMessage = getResources().getString(R.string.server_unreachable);
                        }

                        contentStatsText.setText(statusMessage);
                        HeightAnimation anim = new HeightAnimation(contentStatsText, 1000, 0);
                        anim.setStartHeight(contentStatsText.getHeight());
                        contentStatsText.startAnimation(anim);
                    }
                }
            } catch (Exception e) {
                Utils.logException(e, "GetInboxContent-PostExec1", "ListActivity");
            }

            // Set after every inbox load, even a failed one.
            isSearching = true;
            try {
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
                swipeContainer.setRefreshing(false);
            } catch (Exception e) {
                Utils.logException(e, "GetInboxContent-PostExec2", "ListActivity");
            }
        }

    }


    /**
     * Fills the filter menu with 12 type codes in display order; FilterAdapter.getView and
     * updateFilterText turn each code into a label. The list is cleared first, so repeated calls
     * do not duplicate entries.
     */
    public final void fillFilterList(ArrayList<String> filterTypeList) {
        filterTypeList.clear();
        filterTypeList.add("v");
        filterTypeList.add("audio");
        filterTypeList.add("p");
        filterTypeList.add("pdf");
        filterTypeList.add("s");
        filterTypeList.add("q");
        filterTypeList.add("embed");
        filterTypeList.add("n");
        filterTypeList.add("article");
        filterTypeList.add("ig");
        filterTypeList.add("text");
        filterTypeList.add("form");

    }

    /**
     * The action strings must match what the senders broadcast. The actions acted on are handled
     * in ActionReceiver.onReceive. The receiver is unregistered in onDestroy, and unregistered and
     * registered again in onNewIntent.
     */
    public final void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        // Priority 1 is passed with the filter to Utils.registerLocalReceiver.
        intentFilter.setPriority(1);

        intentFilter.addAction("refresh_view");
        intentFilter.addAction("finish_activity");
        intentFilter.addAction("action_update_likes_views");
        intentFilter.addAction("action_update_likes_views_on_list");
        intentFilter.addAction("action_download_profile_image");
        intentFilter.addAction("Refresh_Update_Also_Seen_Count");
        intentFilter.addAction("action_delete_feed_success");
        intentFilter.addAction("action_delete_feed_failed");
        intentFilter.addAction("load_specific_cid");
        intentFilter.addAction("finish_all_activities_close_app");
        intentFilter.addAction("action_bookmark_successful");
        intentFilter.addAction("action_bookmark_unsuccessful");

        Utils.registerLocalReceiver(this, intentFilter, actionReceiver);


        Utils.refreshSettings();
    }

    /**
     * Stores the item under its cid and the current static categoryId, so a change of categoryId
     * redirects later writes.
     */
    public final void saveContentItem(int position, DataVO dataVO) {
        AppDatabase.getInstance().saveContentItem(dataVO.getCid(), categoryId, dataVO);
    }

    /**
     * Inbox items are keyed by inbox id, not by cid.
     */
    public final void saveInboxItem(DataVO dataVO) {
        AppDatabase.getInstance().saveInboxItem(dataVO.getInbox_id(), dataVO);
    }

    /**
     * Null until the first setAdapter call, which is why callers check it before
     * notifyDataSetChanged.
     */
    public CmsListAdapter getAdapter() {
        return contentAdapter;
    }

    public void setAdapter(CmsListAdapter adapter) {
        contentAdapter = adapter;
    }

    /**
     * Copies the references from tempList into a cleared mainList, so tempList must be a different
     * list: passing mainList itself would clear it before the copy and leave it empty.
     */
    public void setSearchAdapter(LinkedList<DataVO> tempList, boolean removeAdapter) {
        try {
            mainList.clear();
            for (int i = 0; i < tempList.size(); i++) {
                mainList.add(tempList.get(i));
            }
            // The RecyclerView is detached first, then a new adapter over the refilled mainList
            // is attached.
            contentRecyclerView.setAdapter(null);
            setAdapter(new CmsListAdapter(CmsListActivity.this, CmsListActivity.this, 0, mainList, appVO));
            contentRecyclerView.setAdapter(getAdapter());
        } catch (Exception e) {
            Utils.logException(e, "setAfterSearchAdapter", ListActivity.class.getSimpleName());
        }

    }

    /**
     * Same contract as setSearchAdapter (BookmarkTask shows the bookmarks through it).
     */
    public final void setKnowledgeFeedAdapter(LinkedList<DataVO> tempList, boolean removeAdapter) {
        try {
            mainList.clear();

            for (int i = 0; i < tempList.size(); i++) {
                mainList.add(tempList.get(i));
            }

            contentRecyclerView.setAdapter(null);
            setAdapter(new CmsListAdapter(CmsListActivity.this, CmsListActivity.this, 0, mainList, appVO));
            contentRecyclerView.setAdapter(getAdapter());
        } catch (Exception e) {
            Utils.logException(e, "setAfterSearchKnowledgeFeedAdapter", "ListActivity");
        }
    }

    /**
     * Sets the filter label to a fixed lead-in, the label for the code and a reset hint. An
     * unknown code gives an empty label between them, and "v" gives the video label.
     */
    public void updateFilterText(String filterType) {
        String filteredText = "";

        if (filterType.equalsIgnoreCase("v")) {
            filteredText = getResources().getString(R.string.video);
        } else if (filterType.equalsIgnoreCase("audio")) {
            filteredText = getResources().getString(R.string.audio);
        } else if (filterType.equalsIgnoreCase("p")) {
            filteredText = getResources().getString(R.string.presentation);
        } else if (filterType.equalsIgnoreCase("pdf")) {
            filteredText = getResources().getString(R.string.pdf);
        } else if (filterType.equalsIgnoreCase("q")) {
            filteredText = getResources().getString(R.string.quiz);
        } else if (filterType.equalsIgnoreCase("s")) {
            filteredText = getResources().getString(R.string.survey);
        } else if (filterType.equalsIgnoreCase("embed")) {
            filteredText = getResources().getString(R.string.embed);
        } else if (filterType.equalsIgnoreCase("n")) {
            filteredText = getResources().getString(R.string.article);
        } else if (filterType.equalsIgnoreCase("article")) {
            filteredText = getResources().getString(R.string.url);
        } else if (filterType.equalsIgnoreCase("ig")) {
            filteredText = getResources().getString(R.string.image_gallery);
        } else if (filterType.equalsIgnoreCase("text")) {
            filteredText = getResources().getString(R.string.message);
        } else if (filterType.equalsIgnoreCase("bookmarked")) {
            filteredText = getResources().getString(R.string.bookmarked);
        } else if (filterType.equalsIgnoreCase("seen")) {
            filteredText = getResources().getString(R.string.seen);
        } else if (filterType.equalsIgnoreCase("form")) {
            filteredText = getResources().getString(R.string.enquiry_form);
        } else if (filterType.equalsIgnoreCase("unseen")) {
            filteredText = getResources().getString(R.string.unseen);
        } else if (filterType.equalsIgnoreCase("synchronised")) {
            filteredText = getResources().getString(R.string.synchronizedd);
        }

        filterText.setText(getResources().getString(R.string.you_have_filtered) + " " + filteredText + " " + getResources().getString(R.string.click_to_reset));
    }

    /**
     * Result code 11 carries updated like and comment counts for the row at "listItemPos" (request
     * codes 20 and 30 differ only in the order of the two setters). Result code 2001 switches to
     * the download manager and finishes this screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.logMessage("e", "onActivityResult", "RESULT_OK==-1" + "result code==" + resultCode + "requestCode=" + requestCode);
        if (resultCode == 11) {
            try {
                Utils.logMessage("e", "inside Activity result", "setting data");
                if (requestCode == 20) {
                    if (data != null) {
                        int comment = data.getExtras().getInt("commentsCount");
                        int likecount = data.getExtras().getInt("likesCount");

                        // The position arrives as a string; a missing or non-numeric value throws
                        // and is caught below, so the counts stay unchanged.
                        int itemPosition = Integer.parseInt(data.getExtras().getString("listItemPos"));

                        getAdapter().setCommentCount(itemPosition, comment);
                        getAdapter().setLikeCount(itemPosition, likecount);
                    }
                } else if (requestCode == 30) {
                    if (data != null) {
                        int likecount = data.getExtras().getInt("likesCount");
                        int commentCount = data.getExtras().getInt("commentsCount");
                        getAdapter().setLikeCount(Integer.parseInt(data.getExtras().getString("listItemPos")), likecount);
                        getAdapter().setCommentCount(Integer.parseInt(data.getExtras().getString("listItemPos")), commentCount);

                    }
                }
            } catch (Exception e) {
                Utils.logException(e, "onActivityResult", "ListActivity");
            }

        } else if (resultCode == 2001) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("type", "download");
                // switchActivity wraps the bundle under "bundle", the key the download screen's
                // launch reads.
                switchActivity(DownloadManagerActivity.class, bundle);
                finish();
            } catch (Exception e) {
                Utils.logException(e, "onActivityResult", "ListActivity");
            }
        }
        // The base class receives every result after the handling here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes the keyboard, then either closes an open notification list and restores the feed
     * title, or leaves the rest of the back handling to closeActivity.
     */
    @Override
    public void onBackPressed() {
        try {

            inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            if (notificationList.getVisibility() == View.VISIBLE) {
                if (!skipSlideAnimation) {
                    notificationList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
                }
                notificationList.setVisibility(View.GONE);
                categoryNameText.setText(getResources().getString(R.string.knowledge_feed));
                backButton.setImageResource(R.drawable.menu_white);
                searchLayout.setVisibility(View.GONE);
                notificationSection.setEnabled(true);
                skipSlideAnimation = false;
                progressImage.setVisibility(View.GONE);
            } else {
                closeActivity(false);
            }
        } catch (Exception ex) {
        }
    }

    // The method which acts according to which button is clicked
    @Override
    public void onClick(View v) {
        // Each case is a header control bound in bindListeners.
        switch (v.getId()) {
            case R.id.backSection:
                // Back from the header closes the notification list when open, else does one
                // closeActivity step.
                inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

                if (notificationList.getVisibility() == View.VISIBLE) {
                    notificationList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
                    notificationList.setVisibility(View.GONE);
                    categoryNameText.setText(getResources().getString(R.string.knowledge_feed));
                    backButton.setImageResource(R.drawable.menu_white);
                    skipSlideAnimation = false;
                    progressImage.setVisibility(View.GONE);
                } else {
                    closeActivity(false);

                }
                // The header icons are reset to the back and search pair for the header style or
                // dark mode, even when closeActivity has just finished the screen.
                if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                    backButton.setImageResource(R.drawable.app_back_icon_white);
                    filterButton.setImageResource(R.drawable.app_search_icon_white);

                } else {
                    backButton.setImageResource(R.drawable.top_navback);
                    filterButton.setImageResource(R.drawable.app_search_icon);
                }
                break;
            case R.id.filterSection:
                hideKeyboard();
                toggleFilterMenu();
                break;
            case R.id.categoryNameSection:
                // The category menu opens only in the plain category view; in inbox mode or the
                // bookmarks view the title tap does nothing.
                if (!AppSession.getInstance().isInboxMode() && !isBookmarkView) {
                    toggleCategoryMenu();
                }
                break;
            case R.id.closeSearchSection:
                closeSearch();

                if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                    backButton.setImageResource(R.drawable.app_back_icon_white);
                    filterButton.setImageResource(R.drawable.app_search_icon_white);


                } else {
                    backButton.setImageResource(R.drawable.top_navback);
                    filterButton.setImageResource(R.drawable.app_search_icon);


                }
                break;
            case R.id.closeWebClipperSection:
                if (webClipperSection.getVisibility() == View.VISIBLE) {
                    webClipperSection.setVisibility(View.GONE);
                    // Closing the web clipper banner also turns the feature off in the session.
                    AppSession.getInstance().setWebClipperEnabled(false);
                }
                break;
            case R.id.imgwebClipper:
                // The task starts only when none was created before.
                if (webDiscoverTask == null) {
                    webDiscoverTask = new WebDiscoverTask(this);
                    webDiscoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case R.id.filtertext:
                // Tapping a non-empty filter label clears the filter and fetches the unfiltered
                // first page again.
                if (!filterText.getText().equals("")) {
                    AppSession.getInstance().setFilterType("");

                    filterText.setVisibility(View.GONE);
                    LibraryTask libraryTask = (LibraryTask) new LibraryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryName, "");
                }
                break;
            // Tapping the new-content badge redraws the list, hides the badge and brings back the
            // top bar if scrolling had hidden it.
            case R.id.newContentSection:
                if (getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();

                }
                newContentSection.setVisibility(View.GONE);
                newContentSection.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_out));

                topBar.setVisibility(View.VISIBLE);

                break;

            default:
                break;
        }
    }

    /**
     * The list is redrawn after a configuration change, since the activity handles it without
     * being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Order matters: appVO and the typefaces are needed by initViews, the lists must exist before
     * the cache loads, and the cache is shown before launchSecondScreen starts the network fetch.
     * setupMenuLayout and registerReceivers run after the try, so they run even when the body
     * throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // appVO is read first because initViews and onClick use its header style and colour.
        appVO = AppSession.getInstance().getMetaVO().getApplicationVO();
        app.notification.ActivityHelper.setupActivity(this);
        // Devices that are not flagged as tablets are locked to portrait.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            isSearchActive = false;
            // The static paging cursors and the session filter are reset so a new screen starts
            // from the first page without a filter.
            inboxId = "0";
            bookmarkId = "0";
            AppSession.getInstance().setFilterType("");
            apiClient = new ApiClient(this);
            new Timer();
            actionReceiver = new ActionReceiver();
            progressDialog = new CustomDialog(this, android.R.style.Theme_Dialog);
            mainList = new LinkedList<DataVO>();
            displayedList = new LinkedList<DataVO>();
            searchResults = new LinkedList<DataVO>();
            filterResults = new LinkedList<DataVO>();
            ActivityHelper.init(this);
            userId = AppSession.getInstance().getUserId();
            deviceId = AppSession.getInstance().getDeviceId(this);
            channelId = AppDatabase.getInstance().getChannelId(deviceId, this);
            // When the session has no user id but the database has one for this device, it is
            // loaded and stored back in the session.
            if ((userId == null || userId.equals("")) && AppDatabase.getInstance().existsInTable(deviceId, "user_id_table", "device_id")) {
                userId = AppDatabase.getInstance().getUserId(deviceId);
                AppSession.getInstance().setUserId(userId);
            }
            // Only the regular, light and semi-bold typefaces are kept in the static fields used
            // by the views.
            regularTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
            Typeface.createFromAsset(getAssets(), "Montserrat_Bold.ttf");
            lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
            Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");
            semiBoldTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
            Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
            AppSession.getInstance().setCurrentActivity(this);
            Utils.resetState();
            setLayoutAndInit();
            // A non-zero count of stored notifications shows the badge with that number.
            int notificationCount = AppDatabase.getInstance().getNotificationCount();
            if (notificationCount > 0) {
                newNotificationSection.setVisibility(View.VISIBLE);
                notificationBadge.setText("" + notificationCount);
            }
            try {
                // A launch from a notification either opens the status app (when the app config
                // allows it) or, for a non-empty cid, forwards the extras to NotificationActivity.
                // A launch without extras throws inside this block and is caught, skipping it.
                if (getIntent() != null && getIntent().getExtras().getBoolean("notificationPage", false)) {
                    AppSession.getInstance().setNotificationOpen(true);
                    String cid = getIntent().getExtras().getString("cid");
                    if (getIntent().getExtras().getString("redirectTo", "").equals("openStatusApp")) {
                        if (appVO.isShowStatusApp()) {
                            Utils.openStatusApp(this, getIntent().getExtras(), true);
                        } else {
                            Toast.makeText(this, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
                        }
                    } else if (cid != null && !cid.equals("") && !cid.isEmpty()) {
                        Intent intent = new Intent(this, NotificationActivity.class);
                        Utils.copyNotificationExtras(this, intent, getIntent().getExtras());
                        if (getIntent() != null && getIntent().getExtras() != null) {
                            intent.putExtra("message", getIntent().getExtras().getString("message"));
                            intent.putExtra("cid", getIntent().getExtras().getString("cid"));
                            intent.putExtra("fromDownloads", getIntent().getExtras().getBoolean("fromDownloads", false));
                        }
                        AppDatabase.getInstance().clearPending();
                        // The flag is removed so the same intent does not open the notification
                        // again.
                        getIntent().removeExtra("notificationPage");
                        Utils.startActivityAndMaybeFinish(this, intent, true);
                    }
                }
            } catch (Exception e) {
                Utils.logException(e, "onCreate", "ListActivity");
            }
            webClipperSection.setVisibility(View.GONE);
            notificationSection.setVisibility(View.GONE);
            Utils.logMessage("d", "Step 1-", "Oncreate Called");
            // In category mode the cached rows for the id from the intent are shown at once; in
            // inbox mode the cached inbox rows are.
            if (!AppSession.getInstance().isInboxMode()) {
                if (getIntent().getExtras().getString("categoryid") != null) {
                    categoryId = getIntent().getExtras().getString("categoryid");
                }
                Utils.logMessage("d", "Step 1.1-", "Got Category Id" + categoryId);
                loadCachedCategoryItems();
                if (cachedList.size() > 0) {
                    Utils.logMessage("d", "Step 1.2-", "Going to set adapter ");
                    setAdapter(new CmsListAdapter(this, this, 0, mainList, appVO));
                    contentRecyclerView.setAdapter(getAdapter());
                    Utils.logMessage("d", "Step 1.3-", "Adapter Set");
                }
            } else {
                loadInboxItems();
                if (inboxList.size() > 0) {
                    setAdapter(new CmsListAdapter(this, this, 0, mainList, appVO));
                    contentRecyclerView.setAdapter(getAdapter());
                }
            }
            Utils.logMessage("d", "Step 2-", "launchSecondScreen Called from Oncreate");
            // Hands the intent to launchSecondScreen, which starts the category fetch or opens the
            // requested item.
            launchSecondScreen(getIntent());
        } catch (Exception e) {
            Utils.reportError(9078, "Error in onCreate ListActivity:" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
        }
        setupMenuLayout();
        registerReceivers();
    }

    /**
     * Adapter for the filter menu over the codes from fillFilterList. Each row shows the code's
     * label, red when it is the active filter; a tap sets the filter in the session and starts
     * FilteredContentTask.
     */
    public class FilterAdapter extends BaseAdapter {
        public LayoutInflater inflater = LayoutInflater.from(CmsListActivity.this);
        public ArrayList<String> filterTypeList;

        public FilterAdapter() {
            filterTypeList = new ArrayList<>();
            fillFilterList(filterTypeList);

        }

        @Override
        public int getCount() {
            return filterTypeList.size();
        }

        @Override
        public Object getItem(int i) {
            return filterTypeList.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row view is inflated on every call; the icon is sized from the session's icon
         * size.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final String filterType = (String) getItem(position);
            View listItemView = inflater.inflate(R.layout.sliding_menu_item, null);

            TextView menuName = (TextView) listItemView.findViewById(R.id.menu_description);
            ImageView iconImage = (ImageView) listItemView.findViewById(R.id.menu_icon);
            iconImage.getLayoutParams().width = AppSession.getInstance().getIconSize();
            iconImage.getLayoutParams().height = AppSession.getInstance().getIconSize();

            menuName.setTypeface(lightTypeface);
            if (filterType.equalsIgnoreCase("v")) {
                menuName.setText(getResources().getString(R.string.video));
            } else if (filterType.equalsIgnoreCase("audio")) {
                menuName.setText(getResources().getString(R.string.audio));
            } else if (filterType.equalsIgnoreCase("p")) {
                menuName.setText(getResources().getString(R.string.presentation));
            } else if (filterType.equalsIgnoreCase("pdf")) {
                menuName.setText(getResources().getString(R.string.pdf));
            } else if (filterType.equalsIgnoreCase("q")) {
                menuName.setText(getResources().getString(R.string.quiz));
            } else if (filterType.equalsIgnoreCase("s")) {
                menuName.setText(getResources().getString(R.string.survey));
            } else if (filterType.equalsIgnoreCase("embed")) {
                menuName.setText(getResources().getString(R.string.embed));
            } else if (filterType.equalsIgnoreCase("n")) {
                menuName.setText(getResources().getString(R.string.article));
            } else if (filterType.equalsIgnoreCase("article")) {
                menuName.setText(getResources().getString(R.string.url));
            } else if (filterType.equalsIgnoreCase("ig")) {
                menuName.setText(getResources().getString(R.string.image_gallery));
            } else if (filterType.equalsIgnoreCase("text")) {
                menuName.setText(getResources().getString(R.string.message));
            } else if (filterType.equalsIgnoreCase("bookmarked")) {
                menuName.setText(getResources().getString(R.string.bookmarked));
            } else if (filterType.equalsIgnoreCase("seen")) {
                menuName.setText(getResources().getString(R.string.seen));
            } else if (filterType.equalsIgnoreCase("unseen")) {
                menuName.setText(getResources().getString(R.string.unseen));
            } else if (filterType.equalsIgnoreCase("synchronised")) {
                menuName.setText(getResources().getString(R.string.synchronizedd));
            } else if (filterType.equalsIgnoreCase("form")) {
                menuName.setText(getResources().getString(R.string.enquiry_form));
            }
            // The active filter is matched without regard to case and drawn in red; the others are
            // black.
            if (filterType.equalsIgnoreCase(AppSession.getInstance().getFilterType())) {
                menuName.setTextColor(Color.RED);
            } else {
                menuName.setTextColor(Color.BLACK);
            }
            listItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TextView) v.findViewById(R.id.menu_description)).setTextColor(Color.RED);
                    notifyDataSetChanged();

                    AppSession.getInstance().setFilterType(filterType);
                    // filterResults is cleared before FilteredContentTask runs with this activity,
                    // and the menu slides closed.
                    filterResults.clear();
                    FilteredContentTask filteredTask = new FilteredContentTask(CmsListActivity.this);
                    filteredTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    filterList.setAnimation(AnimationUtils.loadAnimation(CmsListActivity.this, R.anim.slide_bottom_to_top));
                    filterList.setVisibility(View.GONE);
                }
            });
            return listItemView;
        }
    }

    //Fetches the user's bookmarked content from the server
    public class BookmarkTask extends AsyncTask<String, Void, String> {
        public String bookMarkResponse = "";
        /**
         * Looked up when the task is created on the UI thread.
         */
        public GifImageView progressView = (GifImageView) findViewById(R.id.thumbnailprogress);

        public BookmarkTask() {
        }

        /**
         * The old list is detached and the spinner shown, so earlier rows are not visible while
         * bookmarks load.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                progressView.setVisibility(View.VISIBLE);
                contentRecyclerView.setAdapter(null);
            } catch (Exception e) {
                Utils.logException(e, "onPreExecute", "ListActivity");
            }
        }

        /**
         * Posts a "getMyBookmark" command for 10 bookmarks after the bookmarkId cursor. A usable
         * reply is parsed into bookmarkList and returned. A timeout or missing connectivity posts
         * a system notification instead.
         */
        @Override
        public String doInBackground(String... params) {

            if (Utils.isSeamlessDataAllowed(CmsListActivity.this)) {
                try {
                    // Build command JSON
                    JSONObject commandJson = new JSONObject();
                    commandJson.put("type", "getMyBookmark");
                    // Build data JSON
                    JSONObject dataJson = new JSONObject();
                    // deviceId and channelId are the activity fields set in onCreate.
                    dataJson.put("uid", AppDatabase.getInstance().getUserId(deviceId));
                    dataJson.put("channel_id", channelId);
                    dataJson.put("bookmark_count", 10);
                    dataJson.put("bookmark_id", bookmarkId);
                    // Add data JSON to command JSON
                    commandJson.put("data", dataJson);
                    // Send request to server
                    String response = new ApiClient(CmsListActivity.this).postRequest(commandJson.toString(), "contentaction.aspx", 9066);
                    bookMarkResponse = response;
                    // Replies of "timedout", "wrongsettings" and "offline" are not parsed.
                    if (response != null && !response.equalsIgnoreCase("timedout") && !bookMarkResponse.equalsIgnoreCase("wrongsettings") && !bookMarkResponse.equalsIgnoreCase("offline")) {
                        parseBookmarkList(parseJson(bookMarkResponse));

                        if (bookmarkList.size() > 0) {
                            for (int i = 0; i < bookmarkList.size(); i++) {
                                // Each listed cid is stored with bookmark state 1 in the database.
                                AppDatabase.getInstance().setBookmarkState(bookmarkList.get(i).getCid(), 1);
                            }

                            if (bookmarkList.size() < 10) {
                                lastPosition = bookmarkList.size();

                            } else {
                                lastPosition = 10;
                            }

                            bookMarkResponse.contains("\"resp\"");
                        }
                        return bookMarkResponse;
                    }
                    // Reading bookMarkResponse here throws when the reply was null; the catch
                    // reports it.
                    if (bookMarkResponse.equalsIgnoreCase("timedout")) {
                        NotificationHelper.handleNotification(CmsListActivity.this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.connection_timeout_exception), 11, 0, false, "");
                    }
                } catch (Exception e) {
                    Utils.reportError(9078, "Error GetBookmarkTask in ListActivity: contentaction.aspx" + e.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, e);
                }
            } else {
                NotificationHelper.handleNotification(CmsListActivity.this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.no_connectivity), 11, 0, false, "");
            }
            return bookMarkResponse;
        }


        /**
         * A non-empty bookmark page replaces mainList through setKnowledgeFeedAdapter. An empty
         * page shows "no bookmarks" when data is allowed, or "offline" when it is not. The footer
         * and spinner are hidden on both the success and the error path.
         */
        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (bookmarkList.size() > 0) {
                    setKnowledgeFeedAdapter(bookmarkList, true);
                    statusInfoText.setVisibility(View.GONE);
                } else if (Utils.isSeamlessDataAllowed(getApplicationContext())) {
                    showStatusMessage(getResources().getString(R.string.no_bookmarkedContents_available));
                } else {
                    showStatusMessage(getResources().getString(R.string.you_are_offline));
                }


                if (contentRecyclerView.getAdapter() != null) {
                    getAdapter().notifyDataSetChanged();
                }
                isBookmarksLoaded = true;
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Utils.reportError(9078, "Error PostExecute GetBookmarkTask in ListActivity: contentaction.aspx" + ex.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, ex);
                if (footerView != null) {
                    footerView.setVisibility(View.GONE);
                }
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Wires the header controls to onClick, the search box to searchText and the list to the touch
     * listener.
     */
    public final void bindListeners() {
        filterText.setOnClickListener(this);
        filterSection.setOnClickListener(this);
        categoryNameSection.setOnClickListener(this);


        notificationSection.setOnClickListener(this);
        newContentSection.setOnClickListener(this);

        closeSearchSection.setOnClickListener(this);
        closeWebClipperSection.setOnClickListener(this);
        webClipperButton.setOnClickListener(this);
        backSection.setOnClickListener(this);
        // The listener returns true, so touches that reach the top bar are consumed by it and do
        // not pass to the list underneath.
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            @Override

            public void afterTextChanged(Editable s) {
                searchText = s.toString();
            }
        });
        touchListener = new TouchGestureListener(this);

        contentRecyclerView.setOnTouchListener(touchListener);
    }

    /**
     * The layout must be set before initViews, because initViews looks up every view by id.
     */
    public final void setLayoutAndInit() {
        setContentView(R.layout.activity_cms_list);
        initViews();

    }


    /**
     * Starts classToLaunch with NEW_TASK and SINGLE_TOP. Extras go under the "bundle" key, the key
     * that onNewIntent and launchSecondScreen read. Failures are logged only.
     */
    public final void switchActivity(Class<?> classToLaunch, Bundle data) {
        try {
            Intent intent = new Intent(this, classToLaunch);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (data != null) {
                intent.putExtra("bundle", data);
            }
            startActivity(intent);

        } catch (Exception e) {
            Utils.logException(e, "switchActivity", "ListActivity");
        }

    }

    /**
     * A reused instance receiving an intent: a "bookmarked" type in the "bundle" extra switches to
     * the bookmarks view and loads it; anything else goes through launchSecondScreen. The receiver
     * is then unregistered and registered again.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            inboxId = "0";
            Bundle data = null;

            if (intent != null) {
                // An intent without extras makes the next line throw; the catch below logs it and
                // the method stops.
                Bundle extras = intent.getExtras();
                if (extras.getBundle("bundle") != null) {
                    data = extras.getBundle("bundle");
                }
            }
            String type = "";
            if (data != null) {
                type = data.getString("type");
            }
            if (type.equalsIgnoreCase("bookmarked")) {
                isBookmarkView = true;
                categoryNameText.setText(getResources().getString(R.string.bookmarked_text));
                backButton.setImageResource(R.drawable.top_navback);
                notificationSection.setVisibility(View.GONE);
                filterSection.setVisibility(View.GONE);
                searchLayout.setVisibility(View.GONE);
                notificationSection.setEnabled(true);
                bookmarkTask = new BookmarkTask();
                bookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            } else {
                Utils.logMessage("d", "Step 2-", "launchSecondScreen Called from OnNewIntent");
                launchSecondScreen(intent);
                super.onNewIntent(intent);
            }
            Utils.unregisterLocalReceiver(this, actionReceiver);
            registerReceivers();
        } catch (Exception ex) {
            Utils.logException(ex, "onNewIntent", "ListActivity");
        }
    }

    // Initialises the user interface elements of layout
    public final void initViews() {
        // The helper lists are created here, before onCreate's cache loaders and the tasks use
        // them.
        cachedList = new LinkedList<DataVO>();
        inboxList = new LinkedList<DataVO>();
        moduleInboxList = new LinkedList<DataVO>();
        bookmarkList = new LinkedList<DataVO>();
        ArrayList<String> filterTypeList = new ArrayList<String>();
        ImageLoader imageHandler;
        imageHandler = new ImageLoader(this);
        backSection = (RelativeLayout) findViewById(R.id.backSection);
        webClipperSection = (RelativeLayout) findViewById(R.id.webClipperSection);
        RelativeLayout installRelativeLayout = (RelativeLayout) findViewById(R.id.installAppViaSection);
        notificationSection = (RelativeLayout) findViewById(R.id.notificationSection);
        closeWebClipperSection = (RelativeLayout) findViewById(R.id.closeWebClipperSection);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        filterSection = (RelativeLayout) findViewById(R.id.filterSection);
        topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);
        searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
        categoryNameSection = (RelativeLayout) findViewById(R.id.categoryNameSection);
        RelativeLayout filterListSection = (RelativeLayout) findViewById(R.id.container_lstv_filter);
        RelativeLayout categoryListSection = (RelativeLayout) findViewById(R.id.container_lstv_Categories);
        RelativeLayout notificationListSection = (RelativeLayout) findViewById(R.id.container_lstv_notification);

        closeSearchSection = (RelativeLayout) findViewById(R.id.closeSearchSection);
        newContentSection = (RelativeLayout) findViewById(R.id.newContentSection);
        overlayTrainingSection = (RelativeLayout) findViewById(R.id.overlayTrainingScreen);
        gotItSection = (RelativeLayout) findViewById(R.id.btnGotIt);
        inboxSection = (RelativeLayout) findViewById(R.id.inboxSection);
        commentExplainSection = (RelativeLayout) findViewById(R.id.commentExplainSection);
        recommendExplainSection = (RelativeLayout) findViewById(R.id.recommendExplainSection);
        newNotificationSection = (RelativeLayout) findViewById(R.id.newNotificationSection);
        filterButton = (ImageView) findViewById(R.id.filter);
        backButton = (ImageView) findViewById(R.id.back);
        webClipperButton = (ImageView) findViewById(R.id.imgwebClipper);
        ImageView gotoTop = (ImageView) findViewById(R.id.gotoTop);
        progressImage = (ImageView) findViewById(R.id.thumbnailprogress);
        categoryNameText = (TextView) findViewById(R.id.categoryname);
        filterText = (TextView) findViewById(R.id.filtertext);
        webClipperText = (TextView) findViewById(R.id.webClipperText);
        contentStatsText = (TextView) findViewById(R.id.content_stats);
        newContentText = (TextView) findViewById(R.id.newContentText);
        notificationBadge = (TextView) findViewById(R.id.notificationBadgeCounter);
        searchEditText = (EditText) findViewById(R.id.txtSearch);
        inboxDescriptionText = (TextView) findViewById(R.id.txtInboxDescription);
        deleteDescriptionText = (TextView) findViewById(R.id.txtDeleteDescription);
        commentDescriptionText = (TextView) findViewById(R.id.txtCommentDescription);
        recommendDescriptionText = (TextView) findViewById(R.id.txtRecommendDescription);
        gotItText = (TextView) findViewById(R.id.txtGotIt);

        inboxDescriptionText.setTypeface(lightTypeface);
        deleteDescriptionText.setTypeface(lightTypeface);
        commentDescriptionText.setTypeface(lightTypeface);
        recommendDescriptionText.setTypeface(lightTypeface);
        gotItText.setTypeface(regularTypeface);

        statusInfoText = (TextView) findViewById(R.id.tv_status_info);
        statusInfoText.setVisibility(View.GONE);

        contentRecyclerView = (RecyclerView) findViewById(R.id.listView);

        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // The bar height comes from the layout params, so a height that is not in pixels, such as
        // a wrap or match value, flows into every size set from it below.
        topBarHeight = topBarSection.getLayoutParams().height;
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeContainer.setColorSchemeResources(R.color.yellow, R.color.red, R.color.yellow, R.color.blue);
        // The header colour comes from the app config as a hex string without "#", and dark mode
        // replaces it with a fixed dark colour. An empty or "null" value keeps the layout's
        // colour.
        if (appVO.getHeaderColor() != null && !appVO.getHeaderColor().equals("") && !appVO.getHeaderColor().equalsIgnoreCase("null")) {
            if (Utils.isDarkMode(this)){
                topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
            }
            else {
                topBar.setBackgroundColor(Color.parseColor("#" + appVO.getHeaderColor()));
            }
        }
        if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
            backButton.setImageResource(R.drawable.app_back_icon_white);
            categoryNameText.setTextColor(getResources().getColor(R.color.dgray));
            searchEditText.setTextColor(getResources().getColor(R.color.white));
            filterButton.setImageResource(R.drawable.app_search_icon_white);


        }
        try {
            // The refresh spinner is offset by 180 pixels on xhdpi and 120 on hdpi or mdpi; other
            // buckets keep the default, and an exception falls back to 180.
            if (Utils.getDensityBucket(this).equals("xhdpi")) {
                swipeContainer.setProgressViewOffset(true, 0, 180);
            } else if (Utils.getDensityBucket(this).equals("hdpi") || Utils.getDensityBucket(this).equals("mdpi")) {
                swipeContainer.setProgressViewOffset(true, 0, 120);
            }
        } catch (Exception ex) {
            swipeContainer.setProgressViewOffset(true, 0, 180);
        }

        // Pull-to-refresh refetches only in the plain category view (no search, bookmarks, filter
        // or inbox mode), with newContentDiff reset to 0. In any other state the spinner is
        // stopped after 200 ms.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    if (!isSearchActive && !isBookmarkView &&
                            AppSession.getInstance().getFilterType().equals("") && !AppSession.getInstance().isInboxMode()) {
                        newContentDiff = 0;
                        libraryTask = (LibraryTask) new LibraryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryName, "");
                    } else {
                        //resetting the progress to false if not needed
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeContainer.setRefreshing(false);
                            }
                        }, 200);
                    }
                } catch (Exception e) {
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        categoryList = (ListView) findViewById(R.id.lstv_categories);

        filterList = (ListView) findViewById(R.id.lstv_filter);
        notificationList = (ListView) findViewById(R.id.lstv_notification);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(R.layout.list_footerbar, null, true);
        GifImageView progressView = (GifImageView) footerView.findViewById(R.id.progressBar);
        TextView tvNoMoreContent = (TextView) footerView.findViewById(R.id.tv_no_more_content);
        topBarLogo = (ImageThumbLayout) findViewById(R.id.topbarlogo);

        closeWebClipperSection.setBackgroundResource(R.drawable.button_pressed);
        filterSection.setBackgroundResource(R.drawable.button_pressed);
        backSection.setBackgroundResource(R.drawable.button_pressed);
        closeSearchSection.setBackgroundResource(R.drawable.button_pressed);
        notificationSection.setBackgroundResource(R.drawable.button_pressed);

        categoryNameText.setTypeface(semiBoldTypeface);
        contentStatsText.setTypeface(lightTypeface);
        searchEditText.setTypeface(lightTypeface);
        newContentText.setTypeface(lightTypeface);
        notificationBadge.setTypeface(lightTypeface);
        filterText.setTypeface(lightTypeface);
        webClipperText.setTypeface(lightTypeface);

        // The header buttons are made square with the bar height as their width.
        topBar.getLayoutParams().height = topBarHeight;
        topBarSection.getLayoutParams().height = topBarHeight;
        filterSection.getLayoutParams().width = topBarHeight;
        notificationSection.getLayoutParams().width = topBarHeight;
        backSection.getLayoutParams().width = topBarHeight;

        //updating newContentSection to come below topBar
        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) newContentSection.getLayoutParams();
        // The badge sits two bar heights below the top: a 56-pixel bar gives a 112-pixel margin.
        relParams.setMargins(0, topBarHeight * 2, 0, 0);
        newContentSection.setLayoutParams(relParams);

        // The training overlay is shown in social mode for a category when the app allows social,
        // or in feed mode for the inbox; without social, the comment and recommend explanations
        // are hidden.
        if (AppSession.getInstance().isSocialModeActive() && !AppSession.getInstance().isInboxMode() && appVO.isAllowSocial()) {
            inboxSection.setVisibility(View.GONE);

            overlayTrainingSection.setVisibility(View.VISIBLE);
        } else if (AppSession.getInstance().isFeedModeActive() && AppSession.getInstance().isInboxMode()) {
            inboxSection.setVisibility(View.VISIBLE);

            overlayTrainingSection.setVisibility(View.VISIBLE);
            if (!appVO.isAllowSocial()) {

                commentExplainSection.setVisibility(View.GONE);
                recommendExplainSection.setVisibility(View.GONE);
            }
        }

        // The overlay consumes all touches, so the list is blocked until "got it" is tapped.
        overlayTrainingSection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        gotItSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    overlayTrainingSection.setVisibility(View.GONE);
                    Animation animation = AnimationUtils.loadAnimation(CmsListActivity.this, R.anim.fade_in_stop);
                    overlayTrainingSection.setAnimation(animation);

                    // The dismissal is stored in the session for the inbox or the category view,
                    // depending on the mode.
                    if (AppSession.getInstance().isInboxMode()) {
                        AppSession.getInstance().setInboxVisible(false);
                    } else {
                        AppSession.getInstance().setCategoryVisible(false);
                    }
                } catch (Exception e) {
                    Utils.logException(e, "intializeButtons", ListActivity.class.getSimpleName());
                }
            }
        });

        progressImage.setVisibility(View.GONE);

        // In inbox mode the new-content section is shown from the start; in category mode it and
        // the notification section start hidden.
        if (AppSession.getInstance().isInboxMode()) {
            newContentSection.startAnimation(AnimationUtils.loadAnimation(this, R.anim.zoom_in));
            newContentSection.setVisibility(View.VISIBLE);
        } else {
            newContentSection.setVisibility(View.GONE);
            notificationSection.setVisibility(View.GONE);
        }
        bindListeners();
        isLoading = false;

        // The top bar logo is loaded by the file name of its URL, with topbar_logo as the fallback
        // drawable.
        String icon = Utils.getFileNameFromUrl(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon());
        imageHandler.load(topBarLogo, icon, AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon(), 0, 0, 0, 296, false, R.drawable.topbar_logo, false);
    }

    //Toggles the search bar, and then the filter menu, on and off
    public final void toggleFilterMenu() {
        // The first tap opens the search bar with focus and keyboard, hides the title, swaps in
        // the filter icon and closes the category menu. Later taps, while the bar is open, slide
        // the filter list open or closed.
        if (searchLayout.getVisibility() != View.VISIBLE) {
            searchLayout.setVisibility(View.VISIBLE);
            searchEditText.requestFocus();
            showKeyboard();
            categoryNameSection.setVisibility(View.GONE);

            if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                filterButton.setImageDrawable(getResources().getDrawable(R.drawable.filter_white));
            } else {
                filterButton.setImageDrawable(getResources().getDrawable(R.drawable.filter));

            }


            if (categoryList.getVisibility() == View.VISIBLE) {
                categoryList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));
                categoryList.setVisibility(View.GONE);
            }
        } else {
            if (filterList.getVisibility() != View.VISIBLE) {
                filterList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_to_bottom));
                filterList.setVisibility(View.VISIBLE);
            } else {
                filterList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));
                filterList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes the filter and notification lists first, so only one panel is open, then toggles the
     * category list. Closing the notification list also puts back the feed title.
     */
    public final void toggleCategoryMenu() {
        if (filterList.getVisibility() == View.VISIBLE) {
            filterList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));
            filterList.setVisibility(View.GONE);
        }
        if (notificationList.getVisibility() == View.VISIBLE) {
            notificationList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));
            notificationList.setVisibility(View.GONE);
            categoryNameText.setText(getResources().getString(R.string.knowledge_feed));
        }

        // Only GONE counts as closed here; a category list that is INVISIBLE is treated as open
        // and is closed.
        if (categoryList.getVisibility() == View.GONE) {
            categoryList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_to_bottom));
            categoryList.setVisibility(View.VISIBLE);

        } else {
            categoryList.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_bottom_to_top));
            categoryList.setVisibility(View.GONE);
        }
    }

    /**
     * Leaving the bookmarks view finishes this activity.
     */
    public final void exitBookmarks() {
        isBookmarkView = false;
        topBar.setVisibility(View.VISIBLE);
        finish();
    }

    /**
     * Shows msg in white light text in the status line, which BookmarkTask hides again after a
     * successful load.
     */
    public void showStatusMessage(String msg) {
        statusInfoText.setVisibility(View.VISIBLE);
        statusInfoText.setTypeface(lightTypeface);
        statusInfoText.setTextColor(Color.WHITE);
        statusInfoText.setText(msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent dispatchKeyEvent) {
        // Every Enter key press on this screen starts a search with the box's current text, not
        // only presses inside the search box. searchResults is cleared first, and the event still
        // goes on to super.
        if (dispatchKeyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && dispatchKeyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            isSearchActive = true;

            searchResults.clear();
            new SearchContentTask(searchEditText.getText().toString()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        }
        return super.dispatchKeyEvent(dispatchKeyEvent);
    }

    /**
     * The hide is posted to the UI queue with no delay, so it runs after the current event, such
     * as a focus change, is handled.
     */
    public void hideKeyboard() {
        try {
            searchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
                }
            }, 0);
        } catch (Exception e) {
            Utils.logException(e, "HideKeyBoard", "ListActivity");
        }
    }

    /**
     * Posted like hideKeyboard so it runs after requestFocus takes effect.
     * toggleSoftInputFromWindow toggles, so the keyboard opens only when it was closed.
     */
    public final void showKeyboard() {
        try {
            searchEditText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInputFromWindow(searchEditText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                }
            }, 0);
        } catch (Exception e) {
            Utils.logException(e, "ShowKeyBoard", "ListActivity");
        }
    }

    /**
     * Posts a "getWebDiscover" request for the user and channel. Failures post system
     * notifications; onPostExecute makes no use of the result.
     */
    public class WebDiscoverTask extends AsyncTask<Void, Void, String> {
        public Context appContext;

        @Override
        public void onPreExecute() {
        }

        public WebDiscoverTask(Context context) {
            this.appContext = context;
            new ApiClient(CmsListActivity.this);
        }

        /**
         * A usable reply is returned. A reply that is neither usable nor "timedout" returns null,
         * and a timeout posts a notification and returns the raw "timedout".
         */
        @Override
        public String doInBackground(Void... params) {
            String webdiscover = null;
            if (Utils.isSeamlessDataAllowed(appContext)) {
                try {

                    // Build command JSON
                    JSONObject commandJson = new JSONObject();
                    commandJson.put("type", "getWebDiscover");

                    // Build data JSON
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("uid", AppDatabase.getInstance().getUserId(deviceId));
                    dataJson.put("channel_id", channelId);

                    // Add data JSON to command JSON
                    commandJson.put("data", dataJson);

                    // Send request to server
                    webdiscover = new ApiClient(appContext).postRequest(commandJson.toString(), "UserAccount.aspx", 9066);
                    if (webdiscover != null && !webdiscover.equalsIgnoreCase("timedout") && !webdiscover.equalsIgnoreCase("wrongsettings") && !webdiscover.equalsIgnoreCase("offline")) {
                        return webdiscover;
                    }
                    // A null reply throws here; the catch reports it and the method returns null.
                    if (!webdiscover.equalsIgnoreCase("timedout")) {
                        return null;
                    }
                    NotificationHelper.handleNotification(CmsListActivity.this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.connection_timeout_exception), 11, 0, false, "");
                } catch (Exception ex) {
                    Utils.reportError(9078, "Error GetWebDiscoverTask in ListActivity: UserAccount.aspx" + ex.toString(), AppSession.getInstance().getDeviceId(CmsListActivity.this), CmsListActivity.this, ex);

                }
            } else {
                NotificationHelper.handleNotification(appContext, getResources().getString(R.string.systemmessage), getResources().getString(R.string.no_connectivity), 11, 0, false, "");
            }
            return webdiscover;
        }

        @Override
        public void onPostExecute(String result) {
            if (result != null) {
                result.equalsIgnoreCase("activitydestroyed");
            }

        }
    }

    /**
     * Routes a launch intent. Without "activitytolaunch" and outside inbox mode it opens settings,
     * a category (starting LibraryTask) or the bookmarks view. Otherwise "activitytolaunch" is
     * treated as a cid and that item is opened. Session state is cleared at the end in every case.
     */
    public final void launchSecondScreen(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Utils.logMessage("d", "Step 3-", "Intent not null and has extras");
            Bundle dataBundle = intent.getExtras();
            String launchActivity = dataBundle.getString("activitytolaunch");
            Utils.logMessage("d", "second screen", "" + AppSession.getInstance().isInboxMode());
            // The type comes from the nested "bundle" extra, as packed by switchActivity.
            String type = dataBundle.getBundle("bundle") != null ? dataBundle.getBundle("bundle").getString("type") : "";

            if ((launchActivity == null) && (!AppSession.getInstance().isInboxMode())) {
                // The settings flag is checked before the category name, so an intent with both
                // opens settings.
                if (intent.getExtras().getBoolean("settings")) {
                    Intent intent2 = new Intent(CmsListActivity.this, SettingsActivity.class);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent2.putExtra("splashscreen", true);
                    startActivity(intent2);
                } else if (intent.getExtras().getString("categoryname") != null) {
                    categoryName = intent.getExtras().getString("categoryname");
                    categoryNameSection.setVisibility(View.VISIBLE);
                    categoryNameText.setText(categoryName);
                    Utils.logMessage("d", "Step 3.1-", "Category name Intent has value : " + categoryName);
                    if (intent.getExtras().getString("categoryid") != null) {

                        categoryId = intent.getExtras().getString("categoryid");
                    }
                    Utils.logMessage("d", "Step 3.2-", "categoryid name Intent has value : " + categoryId);
                    // After a top bar category change the cache is reloaded and shown at once, and
                    // a visible stats bar is slid away.
                    if (intent.getExtras().getBoolean("topbarCategoryChange", false)) {

                        Utils.logMessage("d", "Step 3.3-", "topbarCategoryChange : ");
                        loadCachedCategoryItems();
                        if (cachedList.size() > 0) {
                            if (contentStatsText.getVisibility() == View.VISIBLE) {
                                HeightAnimation anim = new HeightAnimation(contentStatsText, 500, 1);
                                anim.setStartHeight(contentStatsText.getHeight());
                                contentStatsText.startAnimation(anim);
                            }
                            setAdapter(new CmsListAdapter(CmsListActivity.this, CmsListActivity.this, 0, mainList, appVO));
                            contentRecyclerView.setAdapter(getAdapter());
                        }
                    }
                    // A non-empty category name starts a first-page fetch with newContentDiff
                    // reset to 0.
                    if (!categoryName.equals("") && !AppSession.getInstance().isInboxMode()) {
                        Utils.logMessage("d", "Step 3.4-", "Category name : " + categoryName + "Category Id : " + categoryId);
                        newContentDiff = 0;
                        LibraryTask libraryTask = (LibraryTask) new LibraryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, categoryName, "");
                    }
                } else if (type.equalsIgnoreCase("bookmarked")) {
                    isBookmarkView = true;
                    bookmarkList.clear();
                    categoryNameText.setText(getResources().getString(R.string.bookmarked_text));
                    if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
                        backButton.setImageResource(R.drawable.app_back_icon_white);
                        filterButton.setImageResource(R.drawable.app_search_icon_white);
                    } else {
                        backButton.setImageResource(R.drawable.top_navback);
                        filterButton.setImageResource(R.drawable.app_search_icon);
                    }
                    notificationSection.setVisibility(View.GONE);
                    filterSection.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.GONE);
                    notificationSection.setEnabled(true);
                    bookmarkTask = new BookmarkTask();
                    bookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
                }
            } else {
                boolean launchInboxItem;
                DataVO dataVO = Utils.findDataByCid(launchActivity, false);
                if (dataVO != null) {
                    showInboxTitle();
                    if (AppDatabase.getInstance().existsInTable(launchActivity, "data", "_cid")) {
                        launchInboxItem = false;
                        Utils.openContentOnClick(null, dataVO, AppSession.getInstance().getDataStore().getMap().indexOf(dataVO), this, launchInboxItem);
                    } else {
                        launchInboxItem = true;
                        Utils.openContentOnClick(null, dataVO, AppSession.getInstance().getDataStore().getMap().indexOf(dataVO), this, launchInboxItem);
                    }
                }
                showInboxTitle();
            }
        }
        // Runs for every intent, including one without extras.
        Utils.clearSessionState(this);
    }

    /**
     * Unregisters the receiver and clears the selected category, the notification flag, both
     * session store maps and the local caches, so the next screen starts empty.
     */
    @Override
    public void onDestroy() {
        try {

            Utils.unregisterLocalReceiver(this, actionReceiver);
            AppSession.getInstance().selectCategory("");
            AppSession.getInstance().setNotificationOpen(false);
            AppSession.getInstance().getDataStore().getMap().clear();
            AppSession.getInstance().getDataStore().getFiltermap().clear();
            cachedList.clear();
            inboxList.clear();
        } catch (Exception ex) {
            Utils.logException(ex, "onDestroy", "ListActivity");
        }
        super.onDestroy();
    }

    /**
     * Keeps the title hidden while searching or while the search bar is open. A "bookmarked" extra
     * selects the bookmarked category in the session, and the bookmarks title is restored. Pause
     * and resume bookkeeping runs outside the try, so it happens even after a failure above.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {
            if (isSearchActive) {
                categoryNameSection.setVisibility(View.GONE);
            } else if (searchLayout.getVisibility() == View.VISIBLE) {
                categoryNameSection.setVisibility(View.GONE);
            } else {
                categoryNameSection.setVisibility(View.VISIBLE);
            }
            if (getIntent().getExtras() != null) {
                // The session category switches to "bookmarked" only when it is not already that.
                if (getIntent().getBooleanExtra("bookmarked", false)) {
                    if (!AppSession.getInstance().getCurrentCategory().equalsIgnoreCase("bookmarked")) {
                        AppSession.getInstance().selectCategory("bookmarked");
                    }
                }
            }
            topBar.setVisibility(View.VISIBLE);
            if (isBookmarkView) {
                categoryNameText.setText(getResources().getString(R.string.bookmarked_text));
            }
            // In inbox mode a non-empty list is synced with InboxContentTask, and an empty one
            // triggers a full first-page load from inboxId "0".
            if (AppSession.getInstance().isInboxMode()) {
                if (!mainList.isEmpty() && mainList != null) {
                    new app.tasks.InboxContentTask(this, appVO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                } else {
                    inboxId = "0";
                    InboxContentTask inboxTask = new InboxContentTask();
                    inboxTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            }
        } catch (Exception ex) {
            Utils.logException(ex, "onResume", ListActivity.class.getSimpleName());
        }
        // Hands the "pause_resume_info_Pref" preferences to Utils.onAppResumed, then clears the
        // session's resumed flag.
        sharedPreferences = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, sharedPreferences);
        AppSession.getInstance().setResumed(false);
    }

    @Override
    public void onPause() {
        // Time on screen is reported before the base class pauses.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    /**
     * Unless the intent asks to sync all contents, an empty or missing session store makes the
     * helper initialise again and sets this as the current activity. The session is marked active
     * in either case.
     */
    @Override
    public void onStart() {
        super.onStart();
        try {
            int categoryStoreCount = 0;
            if (getIntent().getExtras() == null || (getIntent().getExtras() != null && !getIntent().getExtras().getBoolean("syncallcontents"))) {
                if (AppSession.getInstance().getDataStore() != null) {
                    categoryStoreCount = AppSession.getInstance().getDataStore().getMap().size();
                }
                if (AppSession.getInstance().getDataStore() == null || categoryStoreCount == 0) {
                    ActivityHelper.init(this);
                    AppSession.getInstance().setCurrentActivity(this);
                    showInboxTitle();
                    AppSession.getInstance().getDataStore().getMap().size();
                }
            }
            AppSession.getInstance().setActive(true);
        } catch (Exception ex) {
            Utils.logException(ex, "onStart", "ListActivity");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppSession.getInstance().setActive(false);
    }

    /**
     * In inbox mode the title section shows the inbox label; outside it nothing changes.
     */
    public final void showInboxTitle() {
        if (AppSession.getInstance().isInboxMode()) {
            categoryNameSection.setVisibility(View.VISIBLE);
            categoryNameText.setText(getResources().getString(R.string.inbox));
        }
    }


    /**
     * Adapter for the category menu. A tap on another category clears the current lists and opens
     * it in a new ListActivity; in knowledge-base mode only the knowledge-base entry acts,
     * returning to the home screen.
     */
    public class CategoryAdapter extends BaseAdapter {
        public LayoutInflater inflater = LayoutInflater.from(CmsListActivity.this);
        public ArrayList<CategoryVO> categories = new ArrayList<CategoryVO>();

        /**
         * Keeps the list it is given, replacing the empty one created by the field initializer.
         */
        public CategoryAdapter(ArrayList<CategoryVO> categories) {
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int i) {
            return categories.get(i);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row view is inflated for each position; the icon is sized from the session's icon
         * size.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final CategoryVO category = (CategoryVO) getItem(position);
            View listItemView = inflater.inflate(R.layout.sliding_menu_item, null);
            TextView menuName = (TextView) listItemView.findViewById(R.id.menu_description);
            ImageView iconImage = (ImageThumbLayout) listItemView.findViewById(R.id.imageicon);
            iconImage.getLayoutParams().width = AppSession.getInstance().getIconSize();
            iconImage.getLayoutParams().height = AppSession.getInstance().getIconSize();
            menuName.setTypeface(lightTypeface);
            menuName.setText(category.getName());
            listItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // isLoading makes the next LibraryTask show its spinner.
                    isLoading = true;
                    // In knowledge-base mode, tapping the knowledge-base entry leaves the mode,
                    // restores the user token, the selected category and the default channel, and
                    // opens HomePackageActivity; other entries do nothing.
                    if (AppSession.getInstance().isKnowledgeBaseMode()) {

                        if (category.getName().equals(getResources().getString(R.string.knowledge_base))) {
                            AppSession.getInstance().setKnowledgeBaseMode(false);
                            AppSession.getInstance().setUserToken(apiClient.getUserJson(CmsListActivity.this));
                            AppSession.getInstance().selectCategory("");
                            AppSession.getInstance().setChannelId(AppDatabase.getInstance().getDefaultChannelId());
                            Intent intent = new Intent(CmsListActivity.this, HomePackageActivity.class);
                            Utils.startActivityAndMaybeFinish(CmsListActivity.this, intent, true);
                        }
                    } else if (!category.getName().equalsIgnoreCase(categoryNameText.getText().toString())) {

                        // The old category's lists and the session store are cleared, and the list
                        // detached, before the new screen is started.
                        cachedList.clear();
                        AppSession.getInstance().getDataStore().getMap().clear();
                        mainList.clear();
                        contentRecyclerView.setAdapter(null);

                        AppSession.getInstance().selectCategory(category.getName());
                        Intent i = new Intent(CmsListActivity.this, ListActivity.class);
                        i.putExtra("categoryname", Utils.decodeUnicodeEscapes(category.getName()));
                        i.putExtra("categoryid", category.getCategoryId());
                        // topbarCategoryChange makes launchSecondScreen show the new category's
                        // cache at once.
                        i.putExtra("topbarCategoryChange", true);
                        i.putExtra("categorydesc", Utils.decodeUnicodeEscapes(category.getDescription()));
                        // A category flagged as new, or as having new content, is marked seen and
                        // written back into the stored metadata at its position. When it is not
                        // found (index -1) nothing is saved.
                        if (category.isNewCategory() || category.isNewCatContent()) {

                            category.setNewCategory(false);
                            category.setNewCatContent(false);
                            category.setSeen(true);
                            ArrayList<CategoryVO> currentCategories = AppDatabase.getInstance().getMetaVO().getCategoryarray();
                            int index = Utils.indexOfCategory(currentCategories, category);
                            if (index != -1) {
                                currentCategories.remove(index);
                                currentCategories.add(index, category);
                                AppSession.getInstance().getMetaVO().setCategoryarray(currentCategories);
                                AppDatabase.getInstance().saveMetaVO(AppSession.getInstance().getMetaVO());
                            }
                        }
                        // A download for the new category is started from index "0", and the new
                        // screen opens without finishing this one.
                        Utils.startContentDownloadTask(CmsListActivity.this, "categoryAccessed", "", "GetCategoryContent.aspx", 9078, category.getCategoryId(), "0");
                        Utils.startActivityAndMaybeFinish(CmsListActivity.this, i, false);
                    }
                    // The menu slides closed after every tap, whichever branch ran.
                    categoryList.setAnimation(AnimationUtils.loadAnimation(CmsListActivity.this, R.anim.slide_bottom_to_top));
                    categoryList.setVisibility(View.GONE);
                }
            });
            return listItemView;
        }
    }

    /**
     * Hides the top bar while the finger moves up over the list and shows it when the finger moves
     * down. The gesture callbacks do no work of their own; onTouch does it all.
     */
    public class TouchGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        public float currentTouchY;
        public boolean isScrollingDown;
        public float lastTouchY = -1;

        public TouchGestureListener(Context context) {
            this(context, null);
        }

        public TouchGestureListener(Context context, GestureDetector gestureDetector) {

            // The detector is created but not stored, so no gesture callback here is fed by it.
            if (gestureDetector == null) {
                new GestureDetector(context, this);
            }

        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            return super.onFling(event1, event2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Utils.logMessage("d", "on scroll", "gesture detector");
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            super.onShowPress(e);
        }

        /**
         * Only ACTION_MOVE and ACTION_UP are handled; returning false lets the RecyclerView scroll
         * as usual.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE: {
                    try {
                        if (contentRecyclerView.getAdapter() != null) {
                            // The list is measured unconstrained and isScrollingDown is set when
                            // the resulting height is below 0; the bar reacts only when that flag
                            // is true.
                            contentRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            if (contentRecyclerView.getHeight() < 0) {
                                isScrollingDown = true;
                            } else {
                                isScrollingDown = false;
                            }

                            currentTouchY = event.getRawY();
                            // A 3-pixel dead zone stops jitter: lastTouchY 500 and currentTouchY
                            // 496 hides the bar, 500 and 504 shows it, and 500 and 498 changes
                            // nothing.
                            if (lastTouchY != -1 && isScrollingDown) {
                                if (lastTouchY > currentTouchY + 3) {
                                    if (topBar.getVisibility() != View.GONE) {
                                        topBar.setVisibility(View.GONE);
                                        topBar.setAnimation(AnimationUtils.loadAnimation(CmsListActivity.this, R.anim.slide_bottom_to_top));
                                        // When the bar hides while the search bar is open, the
                                        // keyboard is hidden too.
                                        if (searchLayout.getVisibility() == View.VISIBLE) {
                                            hideKeyboard();
                                        }
                                    }
                                } else if (lastTouchY + 3 < currentTouchY) {
                                    if (topBar.getVisibility() != View.VISIBLE) {
                                        topBar.setVisibility(View.VISIBLE);
                                        topBar.setAnimation(AnimationUtils.loadAnimation(CmsListActivity.this, R.anim.slide_top_to_bottom));
                                    }
                                }
                            }
                        }
                        // lastTouchY is updated even when an exception occurs, so the next move
                        // compares against the latest position.
                        lastTouchY = currentTouchY;
                    } catch (Exception e) {
                        lastTouchY = currentTouchY;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Lifting the finger resets the baseline so the next gesture starts fresh, and
                    // closes both slide-down menus.
                    lastTouchY = -1;
                    categoryList.setVisibility(View.GONE);
                    filterList.setVisibility(View.GONE);
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Applies broadcasts to the list. Each action is checked by its own if, so one intent is
     * matched against every action. Adapter changes are posted to the UI thread, and any
     * exception, such as a missing "bundle" extra, is logged.
     */
    public class ActionReceiver extends BroadcastReceiver {

        public ActionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Sets the like count on the first mainList row with the given cid, then redraws.
                // An empty cid or empty list changes nothing.
                if (intent.getAction().equals("action_update_likes_views")) {
                    int likeCount = intent.getExtras().getBundle("bundle").getInt(
                            "like_count");
                    String cid = intent.getExtras().getBundle("bundle").getString("cid");
                    if (!TextUtils.isEmpty(cid)) {
                        if (mainList != null && mainList.size() > 0) {
                            for (int i = 0; i < mainList.size(); i++) {
                                if (mainList.get(i).getCid().equals(cid)) {
                                    mainList.get(i).setLikes(likeCount);
                                    break;
                                }
                            }
                            getAdapter().notifyDataSetChanged();
                        }
                    }
                }

                // Another screen changed likes; the list is redrawn through the handler on the
                // main thread.
                if (intent.getAction().equals("action_update_likes_views_on_list")) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getAdapter().notifyDataSetChanged();
                        }
                    });
                }

                // Updates the "also seen by" state at the given position, adding or removing this
                // user according to addMeToList.
                if (intent.getAction().equals("Refresh_Update_Also_Seen_Count")) {
                    Bundle data = intent.getExtras().getBundle("bundle");
                    final int position = data.getInt("itemPosition");
                    final boolean addMeToList = data.getBoolean("addMeToList");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            getAdapter().updateAlsoSeenBy(position, addMeToList);
                        }
                    });
                }

                // The progress dialog is dismissed before the deleted inbox row is removed from
                // the adapter.
                if (intent.getAction().equals("action_delete_feed_success")) {
                    progressDialog.dismiss();
                    final int position = intent.getExtras().getBundle("bundle").getInt("itemPosition");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            getAdapter().deleteInboxItem(position);
                        }
                    });
                }

                // On a failed delete, the error toast appears only when the progress dialog was
                // still showing.
                if (intent.getAction().equals("action_delete_feed_failed")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                Toast.makeText(CmsListActivity.this, getResources().getString(R.string.problem_occured_action_not_completed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }

                if (intent.getAction().equals("load_specific_cid")) {
                    intent.getExtras().getBundle("bundle").getInt("itemPosition");
                }
                // Finishes this screen when the app asks every activity to close.
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    finish();
                }

                if (intent.getAction().equals("action_bookmark_unsuccessful")) {
                    final int position = intent.getExtras().getBundle("bundle").getInt("itemPosition");
                    // A position of -1 means no row to update, so nothing is posted.
                    if (position != -1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdapter().removeBookmark(position);
                            }
                        });
                    }
                }

                if (intent.getAction().equals("action_bookmark_successful")) {
                    final int position = intent.getExtras().getBundle("bundle").getInt("itemPosition");
                    if (position != -1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getAdapter().toggleBookmark(position);
                            }
                        });
                    }
                }

            } catch (Exception ex) {
                Utils.logException(ex, "onReceive", "ListActivity");
            }
        }
    }

}
