/*
 * Shows a scrolling content list in one of three modes: a category feed, an inbox feed chosen by
 * the session's inbox mode, or a bookmark list chosen by the launching intent. Cached rows from
 * the local database fill displayedItems at creation. Background tasks then post JSON requests,
 * parse the replies into the session data store or their own lists, and merge items into
 * displayedItems, which the shared ListItemAdapter renders. Reaching the last row starts the
 * load-more task for the active mode, gated by static flags that each task clears before its
 * request and restores after it. Search, filter and category menus swap the contents, and a local
 * broadcast receiver applies like, comment, delete and bookmark updates.
 */
package com.cysaro.dronalite.activities;

import android.app.Dialog;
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
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.RecommendedByVO;
import com.cysaro.ijp.R;

import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.tasks.FilteredContentTask2;
import app.tasks.InboxContentTask2;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.HeightAnimation;
import app.image.ImageLoader;
import app.category.ListItemAdapter;
import app.net.ApiClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Acts as the click listener for the header sections wired in attachListeners. The inner task and
 * adapter classes are non-static, so each instance holds this activity and reads and writes its
 * fields directly; a task that finishes after its screen is gone still touches those fields.
 */
public class ListActivity extends AbstractAppPauseActivity implements View.OnClickListener {
	/**
	 * Static fields are shared by every instance of this class and outlive finish(). A new
	 * instance started from the category menu overwrites categoryName and categoryId, and onCreate
	 * resets the inbox cursor.
	 */
	public static String categoryName = "";
	public static String categoryId = "";
	/**
	 * Paging cursor sent as inbox_id in every inbox request. It is set back to "0" in onCreate, in
	 * onNewIntent and in onResume when nothing is shown, so the next inbox request starts over.
	 */
	public static String inboxId = "0";
	public static int pendingItemCount;
	/**
	 * When true, back closes the notification list without its slide animation; onBackPressed
	 * resets it to false after one use.
	 */
	public static boolean suppressSlideAnimation;
	/**
	 * One load-more gate per mode. Each load-more task clears its gate in onPreExecute, so further
	 * onScroll calls at the bottom don't start a second request. It sets the gate again after the
	 * reply unless that reply has a "resp" key, or, for inbox and bookmarks, brought nothing.
	 * onScroll re-opens all three whenever the last row is out of view.
	 */
	public static boolean canLoadMoreInbox;
	public static boolean canLoadMoreCategory;
	public static boolean canLoadMoreBookmarks;
	/**
	 * Set when the intent's bundle type is "bookmarked". It switches bottom-of-list paging to
	 * bookmarks, disables the category menu, and makes closeActivity leave the screen at once.
	 * exitActivity clears it so the next instance doesn't start in bookmark mode.
	 */
	public static boolean isBookmarkMode;
	/**
	 * Cleared by GetLibraryTask.onPreExecute and set again in its onPostExecute, so category
	 * load-more can't start while a first page is still loading.
	 */
	public static boolean isSearchAllowed = true;
	/**
	 * Typefaces loaded once in onCreate and read by initViews and the inner adapters. onCreate
	 * loads them before setContent, because initViews applies them to the views.
	 */
	public static Typeface regularFont;
	public static Typeface lightFont;
	public static Typeface semiBoldFont;
	public static Typeface mediumFont;
	public RelativeLayout trainingOverlay;
	public boolean isSearching;
	public RelativeLayout gotItSection;
	/**
	 * Search hits collected by SearchCategoryContentTask on a worker thread. Both the Enter-key
	 * clear and the worker's adds lock on the list itself, so they don't interleave.
	 */
	public LinkedList<DataVO> searchResults;
	public RelativeLayout inboxSection;
	public LinkedList<DataVO> filterItems;
	public RelativeLayout backSection;
	/**
	 * Snapshot of displayedItems taken by copyDisplayedItems inside setupSideMenus. Closing search
	 * rebuilds the list from it, so it holds whatever was shown at the last menu setup.
	 */
	public LinkedList<DataVO> currentItems;
	public RelativeLayout newNotificationSection;
	/**
	 * Rows read from the database for the current category. Whether it is empty decides, in both
	 * updateCachedCategoryItems and GetLibraryTask.onPostExecute, whether a fresh page is shown
	 * as-is or compared by cid against what is already shown.
	 */
	public LinkedList<DataVO> cachedCategoryItems;
	public RelativeLayout commentExplainSection;
	/**
	 * Inbox rows read from the database. Its size, together with loadedInboxItems, decides whether
	 * GetInboxContentTask shows a spinner before the request and an error text after it.
	 */
	public LinkedList<DataVO> inboxItems;
	public RelativeLayout recommendExplainSection;
	/**
	 * Items parsed from the last inbox reply. parseInboxPage appends to it, and LoadMoreInboxTask
	 * clears it before each request, so after a load-more it holds one page.
	 */
	public LinkedList<DataVO> loadedInboxItems;
	public RelativeLayout topBarSection;
	/**
	 * Bookmarks from the last bookmark reply. parseBookmarksResponse clears it before adding the
	 * entries of each reply.
	 */
	public LinkedList<DataVO> bookmarkItems;
	public TextView filterText;
	/**
	 * The list object every ListItemAdapter here is built on. Tasks add to it, clear it or replace
	 * entries and then call notifyDataSetChanged. The merge loops check cid or inbox id first, so
	 * each item is shown once.
	 */
	public LinkedList<DataVO> displayedItems;
	public TextView categoryNameText;
	/**
	 * Rows for the recommended-by dialog; initViews creates the list empty and
	 * ReshareAuthorListAdapter reads it.
	 */
	public ArrayList<RecommendedByVO> recommendedByList;
	public TextView contentStatsText;
	/**
	 * Holds the first-page load started by pull-to-refresh. Other callers start GetLibraryTask
	 * without storing it.
	 */
	public GetLibraryTask libraryTask;
	public TextView webClipperText;
	public GetBookmarkTask bookmarkTask;
	public TextView newContentText;
	/**
	 * Set on the first web-clipper tap and not cleared in this class, so later taps don't start
	 * another request.
	 */
	public GetWebDiscoverTask webDiscoverTask;
	public TextView notificationBadge;
	public ApiClient apiClient;
	public TextView gotItText;
	public ListItemAdapter listAdapter;
	public TextView recommendDescText;
	public ResumeReceiver resumeReceiver;
	public TextView commentDescText;
	public Timer hintTimer;
	public TextView deleteDescText;
	public TimerTask hintTimerTask;
	public TextView inboxDescText;
	/**
	 * The last delete dialog shown. ResumeReceiver dismisses it when a delete result broadcast
	 * arrives.
	 */
	public CustomDialog confirmDialog;
	public ImageThumbLayout topBarLogo;
	public ListTouchHandler touchHandler;
	public EditText searchEditText;
	public TextView statusText;
	public ImageView gotoTopImage;
	public LoadMoreInboxTask loadMoreInboxTask;
	public ImageView backImage;
	public SharedPreferences pauseResumePrefs;
	public ImageView progressImage;
	public InputMethodManager inputMethodManager;
	public ImageView webClipperImage;
	public AppVO appVO;
	public ImageView filterImage;
	public ListView notificationListView;
	public ListView mainListView;
	public ListView filterListView;
	public ListView categoriesListView;
	public SwipeRefreshLayout swipeRefreshLayout;
	public String userUid;
	public String channelId;
	public String deviceId;
	public int extraItemCount;
	/**
	 * Header height read from the layout in initViews. It is reused as the width of the square
	 * header buttons and, doubled, as the top margin of the new-content banner.
	 */
	public int topBarHeight;
	/**
	 * Outcome of comparing a fresh first page with the cache in updateCachedCategoryItems. A
	 * positive value is the cid difference between the newest fetched and the newest cached item.
	 * -1 marks a same-size list to replace in place, and -2 a list to rebuild. Refresh and
	 * category load set it to 0 first, and GetLibraryTask.onPostExecute branches on it.
	 */
	public int newItemsDelta;
	public RelativeLayout searchLayout;
	public RelativeLayout topBar;
	public RelativeLayout categoryNameSection;
	public RelativeLayout filterSection;
	public RelativeLayout closeSearchSection;
	public RelativeLayout newContentSection;
	/**
	 * Cleared by parseBookmarksResponse. The category and inbox load-more tasks show the web
	 * clipper bar only while it is true and the session allows it.
	 */
	public boolean bookmarksLoaded;
	public RelativeLayout webClipperSection;
	/**
	 * Set when a category row in the menu is tapped. GetLibraryTask then shows its spinner even
	 * when items are already on screen.
	 */
	public boolean webClipperEnabled;
	public RelativeLayout closeWebClipperSection;
	public RelativeLayout notificationSection;
	/**
	 * Loading footer inflated in initViews. Load-more tasks remove it and add it again so it sits
	 * at the end while loading, and remove it when paging ends.
	 */
	public View footerView = null;
	/**
	 * Current search text. The text watcher and SearchCategoryContentTask keep it up to date, and
	 * LoadMoreCategoryTask sends it as search_text, so paging after a search continues the search.
	 */
	public String searchText = "";
	/**
	 * Bookmark paging cursor sent as bookmark_id. "0" asks for the first page, and
	 * parseBookmarksResponse moves it to the last bookmark_id received.
	 */
	public String bookmarkId = "0";
	/**
	 * Number of loadedInboxItems to copy into the list, capped at 10: a page of 7 gives 7 and a
	 * page of 14 gives 10.
	 */
	public int loadedInboxCount = 10;
	/**
	 * First visible index seen by the previous onScroll call, used to tell whether the list moved
	 * up or down.
	 */
	public int lastScrollPosition = 0;
	/**
	 * Set to the total row count when the last row is reached. While it equals the total, onScroll
	 * returns before the go-to-top logic.
	 */
	public int visibleLimit = 10;
	/**
	 * Number of data store items copied into the list after a fetch, capped at 10. It also sets
	 * when the footer is removed after a search or a first load.
	 */
	public int displayLimit = 10;
	/**
	 * Number of fetched bookmarks merged into the list by LoadMoreBookmarksTask, capped at 10.
	 */
	public int pendingCount = 10;
	public int firstVisibleItem = 0;
	/**
	 * Total count reported by the server; -1 means unknown or no content. When it is known and no
	 * larger than displayLimit, GetLibraryTask removes the footer because everything fits on one
	 * page.
	 */
	public int totalResultCount = -1;
	/**
	 * Count of new items put on top by the last refresh. It drives the banner text and the scroll
	 * shift that keeps the reader's rows in view.
	 */
	public int newItemsShown = 0;
	/**
	 * True when the next upward scroll may show the go-to-top button. armHintTimer clears it, and
	 * onScroll sets it again only after the button has been hidden.
	 */
	public boolean scrollHintArmed = true;
	public boolean isFirstLoad = false;
	/**
	 * Created during construction with the no-argument constructor, so it is bound to the main
	 * thread's looper. The receiver only posts runnables to it, so handleMessage has nothing to
	 * do.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * Parses a load-more reply. optString gives "" for a missing total, parseInt throws on it, and
	 * the previous totalResultCount stays. A non-empty module_content array is parsed into the
	 * session data store, which LoadMoreCategoryTask cleared beforehand, so the store then holds
	 * only this page. An empty array instead writes the no-content text and animates it in.
	 */
	public final void fnParseCategoryJsonRes(JSONObject obj) {
		try {
			totalResultCount = Integer.parseInt(obj.optString("total_result_count"));
		} catch (NumberFormatException e) {
		}
		if (obj.has("module_content")) {
			JSONArray contentArray = obj.optJSONArray("module_content");
			if (contentArray != null) {
				try {
					if (contentArray.length() > 0) {
						apiClient.parseContentArray(AppSession.getInstance()
								.getDataStore().getMap(), contentArray, this,
								true, false, true, categoryId,
								obj.optString("total_result_count"));
					} else {
						String string_ok = getResources().getString(
								R.string.no_content);
						contentStatsText.setText(string_ok);
						HeightAnimation anim = new HeightAnimation(
								contentStatsText, 1000, 0);
						anim.setStartHeight(contentStatsText.getHeight());
						contentStatsText.startAnimation(anim);
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	/**
	 * Fills the filter menu with the type codes later sent as filter_type. Clearing first means
	 * repeated calls don't add duplicates, and the menu rows keep this order.
	 */
	public final void addFilterTypes(ArrayList<String> filterTypes) {
		filterTypes.clear();
		filterTypes.add("v");
		filterTypes.add("audio");
		filterTypes.add("p");
		filterTypes.add("pdf");
		filterTypes.add("s");
		filterTypes.add("q");
		filterTypes.add("embed");
		filterTypes.add("n");
		filterTypes.add("article");
		filterTypes.add("ig");
		filterTypes.add("text");
		filterTypes.add("form");
	}

	/**
	 * Builds the data object of an inbox page request. All four values go in as strings. A JSON
	 * failure is logged, and the partly filled object is returned anyway.
	 */
	public JSONObject buildInboxRequest(String channelId, String inboxId, String inboxCount, String userUid) {
		JSONObject parent = new JSONObject();
		try {
			parent.put("uid", userUid);
			parent.put("channel_id", channelId);
			parent.put("inbox_id", inboxId);
			parent.put("inbox_count", inboxCount);
		} catch (JSONException e) {
			Utils.logException(e, "putUserJSON-JSONE-LoadMoreInboxItemsTask", "ListActivity");
		} catch (Exception e) {
			Utils.logException(e, "putUserJSON-E-LoadMoreInboxItemsTask", "ListActivity");
		}
		return parent;
	}

	/**
	 * Builds the data object of a shortContentJson request. filter_type is read from the session,
	 * so a filter picked in the menu applies to first loads and load-more alike. startIndex is the
	 * number of items already shown, so the server returns the next page from there.
	 */
	public JSONObject buildCategoryRequest(String channelId, String startIndex, String expectedSize, String userUid, String searchText, String categoryId) {
		JSONObject parent = new JSONObject();
		try {
			parent.put("channel_id", channelId);
			parent.put("start_index", startIndex);
			parent.put("expected_size", expectedSize);
			parent.put("uid", userUid);
			parent.put("search_text", searchText);
			parent.put("cat_id", categoryId);
			parent.put("filter_type", AppSession.getInstance().getFilterType());
		} catch (JSONException e) {
			Utils.logException(e, "", "");
		}
		return parent;
	}

	/**
	 * Registers ResumeReceiver for every action it handles, through the project's local receiver
	 * helper. onNewIntent unregisters it before calling this again, so one instance stays
	 * registered.
	 */
	public final void registerResumeReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.setPriority(1);
		filter.addAction("refresh_view");
		filter.addAction("finish_activity");
		filter.addAction("action_update_likes_views");
		filter.addAction("action_update_likes_views_on_list");
		filter.addAction("action_update_comment_count");
		filter.addAction("action_download_profile_image");
		filter.addAction("Refresh_Update_Also_Seen_Count");
		filter.addAction("action_delete_feed_success");
		filter.addAction("action_delete_feed_failed");
		filter.addAction("load_specific_cid");
		filter.addAction("finish_all_activities_close_app");
		filter.addAction("action_bookmark_successful");
		filter.addAction("action_bookmark_unsuccessful");

		Utils.registerLocalReceiver(this, filter, resumeReceiver);
		Utils.refreshFilters();
	}

	/**
	 * Saves one parsed item under its cid and the current categoryId, so loadCachedCategoryItems
	 * can show it at once next time.
	 */
	public final void saveCategoryItem(int index, DataVO parsedContent) {
		AppDatabase.getInstance().saveContentItem(parsedContent.getCid(), categoryId, parsedContent);
	}

	/**
	 * Saves one inbox item under its inbox id; storeInboxResponse clears the inbox cache before
	 * calling this for a whole page.
	 */
	public final void saveInboxItem(DataVO parsedContent) {
		AppDatabase.getInstance().saveInboxItem(parsedContent.getInbox_id(), parsedContent);
	}

	// Search result adapter
	public void showSearchResults(LinkedList<DataVO> searchResults,
			boolean isScrollToTop) {
		// Copies the given items into displayedItems instead of binding the given list, so the
		// adapter always wraps the list object the tasks append to. The old adapter is detached
		// before a new one is built, and isScrollToTop picks the constructor overload that takes
		// it. Passing displayedItems itself would clear it before the copy and leave it empty.
		try {
			displayedItems.clear();
			for (int i = 0; i < searchResults.size(); i++) {
				displayedItems.add(searchResults.get(i));
			}

			mainListView.setAdapter(null);
			if (!isScrollToTop) {
				setListAdapter(new ListItemAdapter(this,
						this, 0, displayedItems, appVO));
			} else {
				setListAdapter(new ListItemAdapter(this,
						this, 0, displayedItems, isScrollToTop, appVO));
			}

			mainListView.setAdapter(currentListAdapter());
		} catch (Exception e) {
			Utils.logException(e, "setAfterSearchAdapter", ListActivity.class.getSimpleName());
		}
	}

	public final void showKnowledgeFeedResults(
			LinkedList<DataVO> searchResults, boolean isScrollToTop) {
		// Same steps as showSearchResults under a different log tag. GetBookmarkTask uses it with
		// isScrollToTop true.
		try {
			displayedItems.clear();
			for (int i = 0; i < searchResults.size(); i++) {
				displayedItems.add(searchResults.get(i));
			}

			mainListView.setAdapter(null);
			if (!isScrollToTop) {
				setListAdapter(new ListItemAdapter(this,
						this, 0, displayedItems, appVO));
			} else {
				setListAdapter(new ListItemAdapter(this,
						this, 0, displayedItems, isScrollToTop, appVO));
			}

			mainListView.setAdapter(currentListAdapter());
		} catch (Exception e) {
			Utils.logException(e, "setAfterSearchKnowledgeFeedAdapter", "ListActivity");
		}
	}

	/**
	 * Maps a filter code to its label, comparing without case, and writes the reset hint. An
	 * unknown code leaves the label empty, so the sentence gets two spaces in a row. "n" maps to
	 * the article label and "article" to the URL label, the same as in FilterMenuAdapter.
	 */
	public void showFilterLabel(String filterType) {
		String filterString = "";
		if (filterType.equalsIgnoreCase("v")) {
			filterString = getResources().getString(R.string.video);
		} else if (filterType.equalsIgnoreCase("audio")) {
			filterString = getResources().getString(R.string.audio);
		} else if (filterType.equalsIgnoreCase("p")) {
			filterString = getResources().getString(R.string.presentation);
		} else if (filterType.equalsIgnoreCase("pdf")) {
			filterString = getResources().getString(R.string.pdf);
		} else if (filterType.equalsIgnoreCase("q")) {
			filterString = getResources().getString(R.string.quiz);
		} else if (filterType.equalsIgnoreCase("s")) {
			filterString = getResources().getString(R.string.survey);
		} else if (filterType.equalsIgnoreCase("embed")) {
			filterString = getResources().getString(R.string.embed);
		} else if (filterType.equalsIgnoreCase("n")) {
			filterString = getResources().getString(R.string.article);
		} else if (filterType.equalsIgnoreCase("article")) {
			filterString = getResources().getString(R.string.url);
		} else if (filterType.equalsIgnoreCase("ig")) {
			filterString = getResources().getString(R.string.image_gallery);
		} else if (filterType.equalsIgnoreCase("text")) {
			filterString = getResources().getString(R.string.message);
		} else if (filterType.equalsIgnoreCase("bookmarked")) {
			filterString = getResources().getString(R.string.bookmarked);
		} else if (filterType.equalsIgnoreCase("seen")) {
			filterString = getResources().getString(R.string.seen);
		} else if (filterType.equalsIgnoreCase("form")) {
			filterString = getResources().getString(R.string.enquiry_form);
		} else if (filterType.equalsIgnoreCase("unseen")) {
			filterString = getResources().getString(R.string.unseen);
		} else if (filterType.equalsIgnoreCase("synchronised")) {
			filterString = getResources().getString(R.string.synchronizedd);
		}
		filterText.setText(getResources().getString(R.string.you_have_filtered)
				+ " "
				+ filterString + " "
				+ getResources().getString(R.string.click_to_reset));
	}

	/**
	 * Changes the header only in inbox mode, where it shows the title section with the inbox
	 * label; in any other mode it does nothing.
	 */
	public final void showBookmarkTab() {
		if (AppSession.getInstance().isInboxMode()) {
			categoryNameSection.setVisibility(View.VISIBLE);
			categoryNameText.setText(getResources().getString(R.string.inbox));
		}
	}

	/**
	 * Only stores the adapter. Callers must still pass currentListAdapter() to
	 * mainListView.setAdapter for it to appear.
	 */
	public void setListAdapter(ListItemAdapter adapter) {
		listAdapter = adapter;
	}

	/**
	 * Runs at the end of initViews, because every view it touches must already be found. It routes
	 * the header sections to onClick and installs the scroll, go-to-top and touch handlers on the
	 * list.
	 */
	public final void attachListeners() {
		filterText.setOnClickListener(this);
		filterSection.setOnClickListener(this);
		categoryNameSection.setOnClickListener(this);
		notificationSection.setOnClickListener(this);
		newContentSection.setOnClickListener(this);
		closeSearchSection.setOnClickListener(this);
		closeWebClipperSection.setOnClickListener(this);
		webClipperImage.setOnClickListener(this);
		backSection.setOnClickListener(this);

		// Consumes every touch on the top bar so it doesn't reach the list drawn beneath it.
		topBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable paramEditable) {
				// Keeps searchText equal to the field after each edit; the search itself starts
				// only on Enter in dispatchKeyEvent.
				searchText = paramEditable.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence paramCharSequence,
					int paramInt1, int paramInt2, int paramInt3) {
			}

			@Override
			public void onTextChanged(CharSequence paramCharSequence,
					int paramInt1, int paramInt2, int paramInt3) {
			}
		});
		mainListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleIndex,
					int visibleItemCount, int totalItemCount) {
				try {
					boolean isLastItem;
					// Saved for the go-to-top and banner clicks, which jump nearer the top before
					// smooth scrolling.
					firstVisibleItem = firstVisibleIndex;
					// Back at the first row: the new-content banner and the go-to-top button are
					// no longer useful, so both are hidden.
					if (firstVisibleIndex == 0) {
						if (newContentSection.getVisibility() == View.VISIBLE) {
							newContentSection.setVisibility(View.GONE);
							newContentSection.startAnimation(AnimationUtils
									.loadAnimation(ListActivity.this,
											R.anim.zoom_out));

							if (currentListAdapter() != null)
								currentListAdapter().notifyDataSetChanged();
						}

						gotoTopImage.setVisibility(View.GONE);
					}

					// The footer is counted in totalItemCount. For example, first visible 6 with 5
					// visible rows reaches 11 of 11 rows, and counts as the last item.
					if (firstVisibleIndex + visibleItemCount >= totalItemCount) {
						isLastItem = true;
					} else {
						isLastItem = false;
					}
					// Re-opening all gates whenever the bottom is out of view lets the next
					// arrival at the bottom start one more load.
					if (!isLastItem) {
						canLoadMoreCategory = true;
						canLoadMoreBookmarks = true;
						canLoadMoreInbox = true;
					}

					// Category paging needs plain category mode, no bookmark or inbox mode, and no
					// first load running. The start index is the number of items shown: with 10 on
					// screen the request asks from "10".
					if (canLoadMoreCategory && !isBookmarkMode && !AppSession.getInstance().isInboxMode() && isSearchAllowed) {
						if (isLastItem) {
							Utils.logMessage("d", "on last item", "scroll to bottom");

							visibleLimit = totalItemCount;
							int dataVOListSize = displayedItems.size();

							// When data use isn't allowed, no task starts and the gate stays open,
							// so a later onScroll at the bottom tries again.
							if (Utils.isSeamlessDataAllowed(ListActivity.this)) {
								new LoadMoreCategoryTask(isLastItem, "" + dataVOListSize).execute();
							}
						}
					} else if (canLoadMoreBookmarks && !AppSession.getInstance().isInboxMode() && isBookmarkMode && isLastItem) {
						Utils.logMessage("d", "on last item", "scroll to bottom");

						visibleLimit = totalItemCount;
						int dataVOListSize = displayedItems.size();

						// Bookmark paging starts only when at least one full page of 10 is shown;
						// a shorter list never triggers a bookmark load-more.
						if (dataVOListSize >= 10) {
							if (dataVOListSize >= 10) {
								if (Utils.isSeamlessDataAllowed(ListActivity.this)) {
									new LoadMoreBookmarksTask(isLastItem).execute();
								}
							}
						}
					}
					if (canLoadMoreInbox && AppSession.getInstance().isInboxMode() && isLastItem) {
						Utils.logMessage("d", "on last item", "scroll to bottom");

						visibleLimit = totalItemCount;
						int dataVOListSize = displayedItems.size();

						// Same rule for the inbox: fewer than 10 shown items never start an inbox
						// load-more.
						if (dataVOListSize >= 10) {
							if (dataVOListSize >= 10) {
								if (Utils.isSeamlessDataAllowed(ListActivity.this)) {
									// On top of the gate, a new inbox task starts only when none
									// was made yet or the last one has left the RUNNING state.
									if (loadMoreInboxTask == null) {
										loadMoreInboxTask = new LoadMoreInboxTask();
										loadMoreInboxTask.execute();
									} else {
										if (loadMoreInboxTask.getStatus() != AsyncTask.Status.RUNNING) {
											loadMoreInboxTask = new LoadMoreInboxTask();
											loadMoreInboxTask.execute();
										}
									}
								}
							}
						}
					}

					// The go-to-top logic needs a bound adapter and some rows. It is skipped at
					// the bottom, where visibleLimit was just set to the total.
					if (totalItemCount == 0 || currentListAdapter() == null)
						return;
					if (visibleLimit == totalItemCount)
						return;

					// Scrolling up shows the "go to top" button for a while, scrolling down hides it
					if (lastScrollPosition < firstVisibleIndex) {
						gotoTopImage.setVisibility(View.GONE);
					} else if (lastScrollPosition != firstVisibleIndex) {
						// The button shows once per upward scroll streak. While armed it shows and
						// starts the hide timer. Once the timer has hidden it, one more upward
						// step re-arms it, and the step after that shows it again.
						if (scrollHintArmed) {
							gotoTopImage.setVisibility(View.VISIBLE);
							armHintTimer();
						} else {
							if (gotoTopImage.getVisibility() == View.GONE)
								scrollHintArmed = true;
						}
					}

					// Storing the index only when it changes keeps the direction test correct
					// across repeated calls at the same position.
					if (lastScrollPosition != firstVisibleIndex)
						lastScrollPosition = firstVisibleIndex;

				} catch (Exception e) {
					Utils.logMessage("e", "error scroll", e.getMessage());
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		gotoTopImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v1) {
				try {
					// In lists of more than 4 rows, the list first jumps to row 2, or to row 3
					// when it was past row 4, so smoothScrollToPosition animates over only a few
					// rows, not the whole distance.
					if (mainListView.getCount() > 4) {
						if (firstVisibleItem > 4)
							mainListView.setSelection(3);
						else
							mainListView.setSelection(2);
						mainListView.smoothScrollToPosition(0);
					} else {
						mainListView.smoothScrollToPosition(0);
					}

					gotoTopImage.setVisibility(View.GONE);
					// The touch handler may have hidden the top bar while scrolling down, so it is
					// shown again at the top.
					topBar.setVisibility(View.VISIBLE);
				} catch (Exception e) {
				}
			}
		});
		// The touch listener returns false, so the list still handles its own scrolling after the
		// header logic runs.
		touchHandler = new ListTouchHandler(this);
		mainListView.setOnTouchListener(touchHandler);
	}

	/**
	 * Inflates the layout, then finds and sets up the views. The static fonts must already be
	 * loaded, since initViews applies them.
	 */
	public final void setContent() {
		setContentView(R.layout.activity_list);
		initViews();
	}

	/**
	 * Opens or closes the category menu. It first closes the filter and notification lists, so
	 * only one panel is open. Closing the notification list also puts back the knowledge feed
	 * title.
	 */
	public final void toggleSideMenus() {
		if (filterListView.getVisibility() == View.VISIBLE) {
			filterListView.setAnimation(AnimationUtils.loadAnimation(ListActivity.this, R.anim.slide_bottom_to_top));
			filterListView.setVisibility(View.GONE);
		}
		if (notificationListView.getVisibility() == View.VISIBLE) {
			notificationListView.setAnimation(AnimationUtils.loadAnimation(ListActivity.this, R.anim.slide_bottom_to_top));
			notificationListView.setVisibility(View.GONE);
			categoryNameText.setText(getResources().getString(R.string.knowledge_feed));
		}
		if (categoriesListView.getVisibility() == View.GONE) {
			categoriesListView.setAnimation(AnimationUtils.loadAnimation(ListActivity.this, R.anim.slide_top_to_bottom));
			categoriesListView.setVisibility(View.VISIBLE);
		} else {
			categoriesListView.setAnimation(AnimationUtils.loadAnimation(ListActivity.this, R.anim.slide_bottom_to_top));
			categoriesListView.setVisibility(View.GONE);
		}
	}

	public final void toggleFilterPanel() {
		// The first tap opens the search bar with focus and keyboard, hides the title and closes
		// the category menu. While the search bar is open, later taps toggle the filter list
		// instead.
		if (searchLayout.getVisibility() != View.VISIBLE) {
			searchLayout.setVisibility(View.VISIBLE);
			searchEditText.requestFocus();
			showKeyboard();
			categoryNameSection.setVisibility(View.GONE);

			// A dark header or the system dark mode selects the white icon variant; the same test
			// picks the white icons elsewhere in this class.
			if (appVO.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
				filterImage.setImageDrawable(getResources().getDrawable(
						R.drawable.filter_white));
			} else {
				filterImage.setImageDrawable(getResources().getDrawable(
						R.drawable.filter));
			}
			if (categoriesListView.getVisibility() == View.VISIBLE) {
				categoriesListView.setAnimation(AnimationUtils.loadAnimation(ListActivity.this, R.anim.slide_bottom_to_top));
				categoriesListView.setVisibility(View.GONE);
			}

		} else {
			if (filterListView.getVisibility() != View.VISIBLE) {
				filterListView.setAnimation(AnimationUtils.loadAnimation(
						ListActivity.this, R.anim.slide_top_to_bottom));
				filterListView.setVisibility(View.VISIBLE);
			} else {
				filterListView.setAnimation(AnimationUtils.loadAnimation(
						ListActivity.this, R.anim.slide_bottom_to_top));
				filterListView.setVisibility(View.GONE);
			}
		}
	}

	public void showDeleteConfirmation(final Context context, boolean showComment,
			final String inboxId, final int listItemPosition) {
		try {
			// Builds the dialog with the display size. Confirming sends a deleteInboxContent
			// request along with the list position. The outcome comes back later as a delete
			// success or failure broadcast in ResumeReceiver, which uses confirmDialog and that
			// position.
			confirmDialog = new CustomDialog(
					context, android.R.style.Theme_Dialog);

			int width = getWindowManager().getDefaultDisplay().getWidth();
			int height = getWindowManager().getDefaultDisplay().getHeight();

			confirmDialog.showDialog(getResources().getString(R.string.delete), getResources().getString(R.string.cancel), getResources().getString(R.string.delete_confirmation),
					getResources().getString(R.string.delete_content), false, width, height);

			confirmDialog.getPrimaryButton().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Utils.sendLocalBroadcast("action.STOP", context, null);
								String accountId = AppSession.getInstance()
										.getDeviceId(ListActivity.this);
								JSONObject parent = new JSONObject();

								parent.put("type", "deleteInboxContent");

								JSONObject child = new JSONObject();

								child.put("uid",
										AppDatabase.getInstance().getUserId(accountId));

								child.put("channel_id",
										AppDatabase.getInstance()
												.getChannelId(accountId,
														ListActivity.this));
								child.put("inbox_id", inboxId);
								parent.put("data", child);
								// Makes the confirm button unclickable before the request is
								// queued, so a second tap can't queue a second delete before the
								// dismiss.
								confirmDialog.getPrimaryButton().setClickable(false);
								Utils.startSyncTask(ListActivity.this, parent.toString(), "contentaction.aspx",
										276, listItemPosition);

								confirmDialog.dismiss();

							} catch (Exception e) {
							}
						}
					});

			confirmDialog.getSecondaryButton().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});

			confirmDialog.getCloseLayout().setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDialog.dismiss();
						}
					});

		} catch (Exception exception) {
			Utils.logException(exception, "showMessageForConfirmation", ListActivity.class.getSimpleName());
		}
	}

	/**
	 * Shows a message in the status text with the light font in white, used when the bookmark list
	 * is empty or offline.
	 */
	public void showStatusText(String string) {
		statusText.setVisibility(View.VISIBLE);
		statusText.setTypeface(lightFont);
		statusText.setTextColor(Color.WHITE);
		statusText.setText(string);
	}

	/**
	 * Starts the target as a new single-top task. The optional bundle travels under the "bundle"
	 * extra, where handleIntent and onNewIntent look for its "type".
	 */
	public final void switchActivity(Class<?> cls, Bundle bundle) {
		try {
			Intent intent = new Intent(this, cls);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (bundle != null) {
				intent.putExtra("bundle", bundle);
			}
			startActivity(intent);
		} catch (Exception e) {
			Utils.logException(e, "switchActivity", "ListActivity");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter key down starts a search with the field's text. The clear locks the same list as
		// the worker's adds. Only ACTION_DOWN starts it, so one press starts one search, and the
		// event still goes on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				isSearching = true;
				synchronized (searchResults) {
					searchResults.clear();
				}
				SearchCategoryContentTask contentTask = new SearchCategoryContentTask(
						searchEditText.getText().toString());
				// Runs on the shared thread pool, so a search can run beside a library or inbox
				// task instead of queueing behind it.
				contentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Sizes both side menus to 60% of the display width, for example 1080 px gives 648 px, and
	 * builds fresh adapters. It also snapshots displayedItems into currentItems. GetLibraryTask
	 * and GetInboxContentTask call it after loading, so the snapshot then holds the loaded page.
	 */
	public void setupSideMenus() {
		try {
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int MenulayoutWidth = (int) (width * 0.6);
			copyDisplayedItems();
			filterListView.getLayoutParams().width = MenulayoutWidth;
			filterListView.setAdapter(new FilterMenuAdapter());
			categoriesListView.getLayoutParams().width = MenulayoutWidth;
			categoriesListView.setAdapter(new CategoryMenuAdapter(AppSession
					.getInstance().getMetaVO().getCategoryarray()));
		} catch (Exception e) {
			Utils.logException(e, "addMenuLayout", ListActivity.class.getSimpleName());
		}
	}

	/**
	 * Handles back in priority order. Bookmark mode exits, and an explicit back finishes. An open
	 * filter or category menu is closed next. With no search bar open the activity finishes with a
	 * slide. Otherwise the search bar is closed and the pre-search list comes back.
	 */
	public final void closeActivity(boolean isBackButton) {
		try {
			if (isBookmarkMode) {
				if (bookmarkTask != null) {
					// Cancels a bookmark fetch still running and hides its spinner before leaving.
					bookmarkTask.cancel(true);
					bookmarkTask.progressImage.setVisibility(View.GONE);
				}
				exitActivity();
			} else if (isBackButton) {
				finish();
			} else if (filterListView.getVisibility() == View.VISIBLE) {
				filterListView.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_bottom_to_top));
				filterListView.setVisibility(View.GONE);
			} else if (categoriesListView.getVisibility() == View.VISIBLE) {
				categoriesListView.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_bottom_to_top));
				categoriesListView.setVisibility(View.GONE);
			} else if (filterListView.getVisibility() != View.VISIBLE && searchLayout.getVisibility() != View.VISIBLE) {
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_right);
			} else if (filterListView.getVisibility() != View.VISIBLE) {
				searchLayout.setVisibility(View.GONE);
				notificationSection.setEnabled(true);
				searchEditText.setText("");
				searchText = "";
				categoryNameSection.setVisibility(View.VISIBLE);
				filterImage.setImageDrawable(getResources().getDrawable(
						R.drawable.listing_search));
				filterSection.setBackgroundResource(R.drawable.button_pressed);

				// Restores the snapshot only when a search ran and no filter is active.
				if (AppSession.getInstance().getFilterType().equals("") && isSearching) {
					showSearchResults(currentItems, false);
				}
				if (contentStatsText.getVisibility() == View.VISIBLE) {
					HeightAnimation animation = new HeightAnimation(
							contentStatsText, 1000, 1);
					animation.setStartHeight(contentStatsText.getHeight());
					contentStatsText.startAnimation(animation);
				}
			}
		} catch (Exception e) {
			Utils.logException(e, "closeActivity", "ListActivity");
			Utils.reportError(9078, "Error in CloseActivity ListActivity:"
					+ e.toString(), AppSession.getInstance()
					.getDeviceId(this), this, e);
		}
	}

	/**
	 * Returns null for malformed text instead of throwing; the parse methods that receive it check
	 * for null.
	 */
	public JSONObject parseJson(String json) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			Utils.logException(e, "", "");
			jsonObject = null;
		}
		return jsonObject;
	}

	public void showResharedAuthorDialog(String cid, int listItemPos) {
		try {
			// Sizes the dialog to 93% of display width and 65% of height. On 1080 x 1920 that is
			// 1004 x 1248, and the top bar is 8% of the height, 153 px, with a square close button
			// of the same width.
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.reshared_author_list_dialog);
			ListView getResharedAuthorListView = (ListView) dialog.findViewById(R.id.rald_listview);
			RelativeLayout closeSection = (RelativeLayout) dialog.findViewById(R.id.rald_close_section_lay);
			RelativeLayout getResharedAuthorDialog_topbar = (RelativeLayout) dialog.findViewById(R.id.rald_topbar_Layout);
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(getResources().getString(R.string.Title_Recommended_by));
			title.setTypeface(regularFont);
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.width = (int) (width - (width * .07));
			lp.height = (int) (height - (height * .35));

			dialog.getWindow().setAttributes(lp);

			int top_barHeight = (int) (height * 0.08);
			getResharedAuthorDialog_topbar.getLayoutParams().height = top_barHeight;
			closeSection.getLayoutParams().width = top_barHeight;

			getResharedAuthorListView.setAdapter(new ReshareAuthorListAdapter());
			closeSection.setBackgroundResource(R.drawable.button_pressed);
			closeSection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		} catch (Exception e) {
			Utils.logException(e, "createResharedAuthorListDialog", "ListActivity");
		}
	}

	/**
	 * Copies references, not items, so a later change to an item's counts shows in both lists.
	 */
	public final void copyDisplayedItems() {
		currentItems.clear();
		for (int i = 0; i < displayedItems.size(); i++) {
			DataVO vo = displayedItems.get(i);
			currentItems.add(vo);
		}
	}

	public final void closeSearch() {
		// Closes the search bar, clears the text and keyboard, and shows the title again. A
		// no-content notice left by the search is removed. The list is then rebuilt from the
		// currentItems snapshot.
		try {
			if (contentStatsText.getVisibility() == View.VISIBLE) {
				HeightAnimation animation = new HeightAnimation(
						contentStatsText, 1000, 1);
				animation.setStartHeight(contentStatsText.getHeight());
				contentStatsText.startAnimation(animation);
			}
			hideKeyboard();
			searchEditText.setText("");
			searchText = "";
			searchLayout.setVisibility(View.GONE);
			notificationSection.setEnabled(true);
			categoryNameSection.setVisibility(View.VISIBLE);

			if (isSearching) {
				isSearching = false;

				if (contentStatsText.getVisibility() == View.VISIBLE && contentStatsText.getText().equals(getResources().getString(R.string.no_content))) {
					contentStatsText.setVisibility(View.GONE);
				}

				if (AppSession.getInstance().getFilterType().equals("")) {
					showSearchResults(currentItems, false);
				}
			}
			// This call runs whatever the search state, so the snapshot is shown again even when a
			// filter is set.
			showSearchResults(currentItems, false);
			if (filterListView.getVisibility() == View.VISIBLE) {
				filterListView.setAnimation(AnimationUtils.loadAnimation(this,
						R.anim.slide_bottom_to_top));
				filterListView.setVisibility(View.GONE);
			} else {
				filterListView.setVisibility(View.GONE);
			}

			filterImage.setImageDrawable(getResources().getDrawable(
					R.drawable.listing_search));
			filterSection.setBackgroundResource(R.drawable.button_pressed);
		} catch (Exception e) {
			Utils.logException(e, "fnCloseSearch", "ListActivity");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.logMessage("e", "onActivityResult", "RESULT_OK==-1result code==" + resultCode + "requestCode=" + requestCode);
		// Result code 11 carries updated comment and like counts for one list position, under
		// request code 20 or 30; the two differ only in update order. listItemPos arrives as a
		// string. A missing or bad value throws, and the exception is logged. Result code 2001
		// opens the download manager and finishes this screen.
		if (resultCode == 11) {
			try {
				Utils.logMessage("e", "inside Activity result", "setting data");
				if (requestCode == 20) {
					if (data != null) {
						int commentCount = data.getExtras().getInt("commentsCount");
						int likesCount = data.getExtras().getInt("likesCount");
						int listItemPosition = Integer.parseInt(data.getExtras().getString("listItemPos"));
						currentListAdapter().updateComments(listItemPosition, commentCount);
						currentListAdapter().updateLikes(listItemPosition, likesCount);
					}
				} else if (requestCode == 30) {
					if (data != null) {
						int likesCount = data.getExtras().getInt("likesCount");
						int commentsCount = data.getExtras().getInt("commentsCount");

						currentListAdapter().updateLikes(Integer.parseInt(data.getExtras().getString("listItemPos")), likesCount);
						currentListAdapter().updateComments(Integer.parseInt(data.getExtras().getString("listItemPos")), commentsCount);
					}
				}
			} catch (Exception e) {
				Utils.logException(e, "onActivityResult", "ListActivity");
			}
		} else if (resultCode == 2001) {
			try {
				Bundle bundle = new Bundle();
				bundle.putString("type", "download");
				switchActivity(DownloadManagerActivity.class, bundle);
				finish();
			} catch (Exception e) {
				Utils.logException(e, "onActivityResult", "ListActivity");
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		try {
			inputMethodManager.hideSoftInputFromWindow(
					searchEditText.getWindowToken(), 0);
			if (notificationListView.getVisibility() == View.VISIBLE) {
				if (!suppressSlideAnimation)
					notificationListView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
				notificationListView.setVisibility(View.GONE);
				categoryNameText.setText(getResources().getString(R.string.knowledge_feed));
				searchLayout.setVisibility(View.GONE);
				notificationSection.setEnabled(true);
				suppressSlideAnimation = false;
				progressImage.setVisibility(View.GONE);
			} else {
				closeActivity(false);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backSection:
			inputMethodManager.hideSoftInputFromWindow(
					searchEditText.getWindowToken(), 0);
			// Same close steps as back, then the search icon is reset for the header style.
			if (notificationListView.getVisibility() == View.VISIBLE) {
				notificationListView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
				notificationListView.setVisibility(View.GONE);
				categoryNameText.setText(getResources().getString(R.string.knowledge_feed));
				suppressSlideAnimation = false;
				progressImage.setVisibility(View.GONE);
			} else {
				closeActivity(false);
			}

			if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
					|| Utils.isDarkMode(this))
				filterImage.setImageResource(R.drawable.app_search_icon_white);
			else
				filterImage.setImageResource(R.drawable.app_search_icon);
			break;

		case R.id.categoryNameSection:
			// The category menu opens only in plain category mode.
			if (!AppSession.getInstance().isInboxMode() && !isBookmarkMode) {
				toggleSideMenus();
			}
			break;

		case R.id.closeSearchSection:
			closeSearch();
			if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
					|| Utils.isDarkMode(this))
				filterImage.setImageResource(R.drawable.app_search_icon_white);
			else
				filterImage.setImageResource(R.drawable.app_search_icon);
			break;

		case R.id.closeWebClipperSection:
			if (webClipperSection.getVisibility() == View.VISIBLE) {
				webClipperSection.setVisibility(View.GONE);
				AppSession.getInstance().setWebClipperEnabled(false);
			}
			break;

		case R.id.filterSection:
			hideKeyboard();
			toggleFilterPanel();
			break;

		case R.id.filtertext:
			// Tapping the filter notice clears the session filter and reloads the first category
			// page without it.
			if (!filterText.getText().equals("")) {
				AppSession.getInstance().setFilterType("");
				filterText.setVisibility(View.GONE);
				new GetLibraryTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{categoryName, ""});
			}
			break;

		case R.id.imgwebClipper:
			if (webDiscoverTask == null) {
				webDiscoverTask = new GetWebDiscoverTask(this);
				webDiscoverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			break;

		// Refreshes the rows, scrolls to the top the same way as the go-to-top button, and hides
		// the banner.
		case R.id.newContentSection:
			if (currentListAdapter() != null)
				currentListAdapter().notifyDataSetChanged();

			if (mainListView.getCount() > 4) {
				if (firstVisibleItem > 4)
					mainListView.setSelection(3);
				else
					mainListView.setSelection(2);
				mainListView.smoothScrollToPosition(0);
			} else {
				mainListView.smoothScrollToPosition(0);
			}

			newContentSection.setVisibility(View.GONE);
			newContentSection.startAnimation(AnimationUtils
					.loadAnimation(this, R.anim.zoom_out));
			topBar.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (currentListAdapter() != null)
			currentListAdapter().notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads the app settings first; initViews and the adapters depend on them.
		appVO = AppSession.getInstance().getMetaVO().getApplicationVO();

		app.notification.ActivityHelper.setupActivity(this);
		// Phones are locked to portrait; tablets may rotate, and onConfigurationChanged just
		// redraws the rows.
		if (!getResources().getBoolean(R.bool.isTablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		try {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			isSearching = false;
			// Resets both cursors so the first inbox and bookmark requests of this instance start
			// over.
			inboxId = "0";
			bookmarkId = "0";
			// No page is shown yet: category paging waits for the first load (GetLibraryTask).
			canLoadMoreCategory = false;
			AppSession.getInstance().setFilterType("");
			apiClient = new ApiClient(this);
			resumeReceiver = new ResumeReceiver();
			displayedItems = new LinkedList<DataVO>();
			currentItems = new LinkedList<DataVO>();
			searchResults = new LinkedList<DataVO>();
			filterItems = new LinkedList<DataVO>();
			// The lists are created before setContent, because initViews and the first loads use
			// them.
			ActivityHelper.init(this);
			userUid = AppSession.getInstance().getUserId();

			deviceId = AppSession.getInstance().getDeviceId(this);
			channelId = AppDatabase.getInstance().getChannelId(deviceId, this);

			// When the session has no user id but the device has a stored one, it is copied into
			// the session so requests carry a uid.
			if ((userUid == null || userUid.equals(""))
					&& AppDatabase.getInstance().existsInTable(deviceId, "user_id_table", "device_id")) {
				userUid = AppDatabase.getInstance().getUserId(deviceId);
				AppSession.getInstance().setUserId(userUid);
			}

			regularFont = Typeface.createFromAsset(getAssets(),
					"Montserrat_Regular.ttf");
			Typeface.createFromAsset(getAssets(), "Montserrat_Bold.ttf");
			lightFont = Typeface.createFromAsset(getAssets(),
					"Montserrat_Light.ttf");
			Typeface.createFromAsset(getAssets(),
					"Montserrat_ExtraLight.ttf");
			mediumFont = Typeface.createFromAsset(getAssets(),
					"Montserrat_Medium.ttf");
			semiBoldFont = Typeface.createFromAsset(getAssets(),
					"Montserrat_SemiBold.ttf");
			Typeface.createFromAsset(getAssets(),
					"Montserrat_Light.ttf");

			AppSession.getInstance().setCurrentActivity(this);
			Utils.fillMetaVoIfEmpty();
			// Fonts are loaded above this call on purpose: initViews applies them to the views.
			setContent();
			// Shows the unread badge only when the database reports at least one notification.
			int notificationCount = AppDatabase.getInstance().getNotificationCount();
			if (notificationCount > 0) {
				newNotificationSection.setVisibility(View.VISIBLE);
				notificationBadge.setText("" + notificationCount);
			}
			try {
				// A launch from a notification either opens the status app or, when a cid is
				// given, forwards the extras to NotificationActivity. If getExtras() returns null
				// here, the exception is caught and only logged.
				if (getIntent() != null && getIntent().getExtras().getBoolean("notificationPage", false)) {
					AppSession.getInstance().setNotificationPage(true);
					String id = getIntent().getExtras().getString("cid");

					if (getIntent().getExtras().getString("redirectTo", "").equals("openStatusApp")) {
						if (appVO.isShowStatusApp()) {
							Utils.openStatusApp(this, getIntent().getExtras(), true);
						} else {
							Toast.makeText(this, R.string.short_cut_micro_app_not_available, Toast.LENGTH_SHORT).show();
						}
					} else if (id != null && !id.equals("") && !id.isEmpty()) {
						Intent notificationIntent = new Intent(this, NotificationActivity.class);

						Utils.copyNotificationExtras(this, notificationIntent, getIntent().getExtras());
						if (getIntent() != null && getIntent().getExtras() != null) {
							notificationIntent.putExtra("message", getIntent().getExtras().getString("message"));
							notificationIntent.putExtra("cid", getIntent().getExtras().getString("cid"));
							notificationIntent.putExtra("fromDownloads", getIntent().getExtras().getBoolean("fromDownloads", false));
						}
						// Clears the pending notifications and removes the flag before forwarding,
						// so a relaunch with this intent doesn't forward again.
						AppDatabase.getInstance().clearPending();
						getIntent().removeExtra("notificationPage");
						Utils.startActivityAndMaybeFinish(this, notificationIntent, true);
					}
				}
			} catch (Exception e) {
				Utils.logException(e, "onCreate", "ListActivity");
			}
			webClipperSection.setVisibility(View.GONE);
			notificationSection.setVisibility(View.GONE);

			Utils.logMessage("d", "Step 1-", "Oncreate Called");

			// In category mode the cached rows are shown at once, when there are any, and the
			// network load starts from handleIntent below; with no cache the adapter is bound
			// after the first load.
			if (!AppSession.getInstance().isInboxMode()) {
				if (getIntent().getExtras().getString("categoryid") != null)
					categoryId = getIntent().getExtras().getString("categoryid");

				Utils.logMessage("d", "Step 1.1-", "Got Category Id" + categoryId);

				// loads the cached category from DB
				loadCachedCategoryItems();

				if (cachedCategoryItems.size() > 0) {
					Utils.logMessage("d", "Step 1.2-", "Going to set adapter ");
					setListAdapter(new ListItemAdapter(this,
							this, 0, displayedItems, appVO));
					mainListView.setAdapter(currentListAdapter());
					Utils.logMessage("d", "Step 1.3-", "Adapter Set");
				}
			} else {
				// In inbox mode the cached inbox is shown, without the footer, until onResume
				// starts a refresh.
				loadCachedInboxItems();

				if (inboxItems.size() > 0) {
					setListAdapter(new ListItemAdapter(this,
							this, 0, displayedItems, appVO));
					mainListView.setAdapter(currentListAdapter());
					mainListView.removeFooterView(footerView);
				}
			}

			Utils.logMessage("d", "Step 2-", "launchSecondScreen Called from Oncreate");

			handleIntent(getIntent());

		} catch (Exception ex) {
			Utils.reportError(9078, "Error in onCreate ListActivity:"
					+ ex.toString(), AppSession.getInstance()
					.getDeviceId(this), this, ex);
		}
		// Runs outside the try block, so the side menus and the receiver are set up even when part
		// of creation failed.
		setupSideMenus();
		registerResumeReceiver();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onDestroy() {
		// The session data store and filter map are cleared here, so a task still running
		// afterwards sees an empty store.
		try {
			Utils.unregisterLocalReceiver(this, resumeReceiver);
			AppSession.getInstance().setCurrentSection("");
			AppSession.getInstance().setNotificationPage(false);
			AppSession.getInstance().getDataStore().getMap().clear();
			AppSession.getInstance().getDataStore().getFiltermap().clear();
			cachedCategoryItems.clear();
			inboxItems.clear();
		} catch (Exception e) {
			Utils.logException(e, "onDestroy", "ListActivity");
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// A "bookmarked" bundle restarts the bookmark list from cursor "0" without a full
		// handleIntent; any other intent is routed through handleIntent.
		try {
			inboxId = "0";
			String type = "";
			if (intent != null && intent.getExtras().getBundle("bundle") != null)
				type = intent.getExtras().getBundle("bundle").getString("type");

			if (type.equalsIgnoreCase("bookmarked")) {
				isBookmarkMode = true;
				categoryNameText.setText(getResources().getString(R.string.bookmarked_text));

				notificationSection.setVisibility(View.GONE);
				filterSection.setVisibility(View.GONE);
				searchLayout.setVisibility(View.GONE);
				notificationSection.setEnabled(true);
				bookmarkId = "0";
				bookmarkTask = new GetBookmarkTask();
				bookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
			} else {
				Utils.logMessage("d", "Step 2-", "launchSecondScreen Called from OnNewIntent");
				handleIntent(intent);
				super.onNewIntent(intent);
			}
			// Unregisters before registering again, so this instance keeps one registration.
			Utils.unregisterLocalReceiver(this, resumeReceiver);
			registerResumeReceiver();
		} catch (Exception e) {
			Utils.logException(e, "onNewIntent", "ListActivity");
		}
	}

	@Override
	public void onPause() {
		Utils.reportTimeSpentOnScreenSleep(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// The title stays hidden while a search result or the search bar is on screen.
			if (isSearching) {
				categoryNameSection.setVisibility(View.GONE);
			} else if (searchLayout.getVisibility() == View.VISIBLE) {
				categoryNameSection.setVisibility(View.GONE);
			} else {
				categoryNameSection.setVisibility(View.VISIBLE);
			}
			if (getIntent().getExtras() != null && getIntent().getBooleanExtra("bookmarked", false)
					&& !AppSession.getInstance().getCurrentSection().equalsIgnoreCase("bookmarked")) {
				AppSession.getInstance().setCurrentSection("bookmarked");
			}
			topBar.setVisibility(View.VISIBLE);

			if (isBookmarkMode) {
				categoryNameText.setText(getResources().getString(R.string.bookmarked_text));
			}

			// In inbox mode, resume runs InboxContentTask2 when items are shown. With an empty
			// list it restarts the full inbox load from cursor "0".
			if (AppSession.getInstance().isInboxMode()) {
				if (!displayedItems.isEmpty() && displayedItems != null) {
					InboxContentTask2 inboxTask2 = new InboxContentTask2(this, appVO);
					inboxTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					inboxId = "0";
					GetInboxContentTask inboxTask = new GetInboxContentTask();
					inboxTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		} catch (Exception e) {
			Utils.logException(e, "onResume", ListActivity.class.getSimpleName());
		}

		// Hands the pause-resume preferences to the shared resume handler; this runs even when the
		// block above failed.
		pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
		Utils.onAppResumed(this, pauseResumePrefs);
		AppSession.getInstance().setResumed(false);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Unless the intent asks to sync all contents, an empty or missing session data store
			// is rebuilt by ActivityHelper.init before the screen shows.
			if (getIntent().getExtras() == null
					|| getIntent().getExtras() != null
					&& !getIntent().getExtras().getBoolean("syncallcontents")) {
				int size = AppSession.getInstance().getDataStore() != null ? AppSession
						.getInstance().getDataStore().getMap().size() : 0;
				if (AppSession.getInstance().getDataStore() == null || size == 0) {
					ActivityHelper.init(this);
					AppSession.getInstance().setCurrentActivity(this);
					showBookmarkTab();
					size = AppSession.getInstance().getDataStore().getMap().size();
				}
			}

			AppSession.getInstance().setAppInForeground(true);
		} catch (Exception e) {
			Utils.logException(e, "onStart", "ListActivity");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		AppSession.getInstance().setAppInForeground(false);
	}

	// Hides the "go to top" button after three seconds
	public final void armHintTimer() {
		try {
			// Cancels a pending timer first, so only one is ever scheduled. The timer thread posts
			// the hide to the UI thread, since views may be changed only there.
			cancelHintTimer();
			scrollHintArmed = false;
			hintTimer = new Timer();
			hintTimerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (gotoTopImage.getVisibility() == View.VISIBLE) {
								gotoTopImage.setVisibility(View.GONE);

								Animation anim = AnimationUtils.loadAnimation(
										ListActivity.this, R.anim.fade_in_stop);
								gotoTopImage.setAnimation(anim);
							}
						}
					});
				}
			};
			hintTimer.schedule(hintTimerTask, 3000L);
		} catch (Exception e) {
			Utils.logException(e, "fnStartTimer", "ListActivity");
		}
	}

	/**
	 * armHintTimer always sets the timer and its task together, so a non-null hintTimer means both
	 * can be cancelled.
	 */
	public final void cancelHintTimer() {
		if (hintTimer != null) {
			hintTimerTask.cancel();
			hintTimer.cancel();
		}
	}

	/**
	 * Replaces bookmarkItems with the user_bookmark entries and leaves bookmarkId at the last
	 * entry's bookmark_id, the cursor for the next page. A null response returns the list
	 * unchanged. An entry without content_json throws inside the loop; the error is logged and the
	 * entries parsed before it stay.
	 */
	public final List<DataVO> parseBookmarksResponse(JSONObject response) throws JSONException {
		if (response != null) {
			try {
				JSONArray moduleSearch = response.optJSONArray("user_bookmark");
				bookmarksLoaded = false;
				bookmarkItems.clear();
				if (moduleSearch != null) {
					for (int i = 0; i < moduleSearch.length(); i++) {
						JSONObject jsonObject = (JSONObject) moduleSearch.get(i);
						JSONObject jsonbookmarkObject = jsonObject.optJSONObject("content_json");
						String cid = jsonbookmarkObject.optString("cid");

						apiClient.parseContent(bookmarkItems, jsonbookmarkObject, cid,
								true, true, false, "", "");

						bookmarkId = jsonObject.optString("bookmark_id");
					}
				}
			} catch (Exception e) {
				Utils.logException(e, "getBookmarkListFromJson", "ListActivity");
			}
		}
		return bookmarkItems;
	}

	/**
	 * Rebuilds displayedItems from the category's cached rows, skipping a cid already added, so
	 * the first copy wins. Any failure is swallowed, leaving the list as far as it got.
	 */
	public final void loadCachedCategoryItems() {
		try {
			Utils.logMessage("d", "Step 1.1.1-", "Inside getCachedCategoryItemsFromDb() " + categoryId);

			cachedCategoryItems = AppDatabase.getInstance().getCategoryItems(categoryId);

			Utils.logMessage("d", "Step 1.1.2-", "Size Of cachedDataVoList " + cachedCategoryItems.size());

			displayedItems.clear();

			for (int i = 0; i < cachedCategoryItems.size(); i++) {
				if (!Utils.containsCid(displayedItems, cachedCategoryItems.get(i).getCid())) {
					displayedItems.add(cachedCategoryItems.get(i));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Same rebuild for the inbox, deduplicated by inbox id instead of cid.
	 */
	public final void loadCachedInboxItems() {
		try {
			inboxItems = AppDatabase.getInstance().getInboxItems();
			displayedItems.clear();

			for (int i = 0; i < inboxItems.size(); i++) {
				if (!Utils.containsInboxId(displayedItems, inboxItems.get(i).getInbox_id())) {
					displayedItems.add(inboxItems.get(i));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Appends the moduleInbox entries to loadedInboxItems without clearing it first;
	 * LoadMoreInboxTask clears the list before its request. Parse errors are swallowed, and the
	 * list keeps what was added.
	 */
	public final List<DataVO> parseInboxPage(JSONObject response) throws JSONException {
		if (response != null) {
			try {
				JSONArray moduleSearch = response.optJSONArray("moduleInbox");
				if (moduleSearch != null) {
					apiClient.parseContentArray(loadedInboxItems, moduleSearch,
							this, true, false, true,
							categoryId, "ContentInbox.aspx");
				}
			} catch (Exception e) {
			}
		}
		return loadedInboxItems;
	}

	/**
	 * Clears the static bookmark flag before finishing, so the next instance of this class starts
	 * in its normal mode.
	 */
	public final void exitActivity() {
		isBookmarkMode = false;
		topBar.setVisibility(View.VISIBLE);
		finish();
	}

	/**
	 * Parses a page, saves the raw JSON, and, when the page has items, replaces the inbox cache
	 * with them. loadedInboxCount becomes the page size capped at 10. Invalid JSON makes parseJson
	 * return null, so parsing is skipped, and the JSONObject constructor then throws to the
	 * caller.
	 */
	public void storeInboxResponse(String input) throws JSONException {
		parseInboxPage(parseJson(input));
		AppDatabase.getInstance().saveInboxJson(new JSONObject(input));
		if (loadedInboxItems.size() < 10)
			loadedInboxCount = loadedInboxItems.size();
		else
			loadedInboxCount = 10;

		if (loadedInboxCount > 0) {
			AppDatabase.getInstance().clearInboxCache();
			for (int i = 0; i < loadedInboxItems.size(); i++) {
				saveInboxItem(loadedInboxItems.get(i));
			}
		}
	}

	public void hideKeyboard() {
		try {
			// Posted with zero delay, so it runs after the current event has been handled, not
			// during it.
			searchEditText.postDelayed(new Runnable() {
				@Override
				public void run() {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(
									searchEditText.getWindowToken(), 0);
				}
			}, 0L);
		} catch (Exception e) {
			Utils.logException(e, "HideKeyBoard", "ListActivity");
		}
	}

	/**
	 * Compares the fresh page in the session data store with the cached rows by their first cids,
	 * parsed as integers, and rewrites the cache. An empty store leaves the cache untouched. A cid
	 * that isn't an integer throws NumberFormatException; GetLibraryTask catches it and reports
	 * the error with a null result.
	 */
	public final void updateCachedCategoryItems(String limitToCache, String responseText) throws JSONException {
		if (!AppSession.getInstance().getDataStore().getMap().isEmpty()) {

			// No cached rows: the first min(store size, 10) items are saved, and displayLimit
			// keeps that count for GetLibraryTask.
			if (cachedCategoryItems.size() == 0) {
				// check the no. of fetched items
				if (AppSession.getInstance().getDataStore().getMap().size() < 10)
					displayLimit = AppSession.getInstance().getDataStore()
							.getMap().size();
				else
					displayLimit = 10;
				// insert the new items into database
				for (int i = 0; i < displayLimit; i++) {
					saveCategoryItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
				}

			} else if (Integer.parseInt(AppSession.getInstance()
					.getDataStore().getMap().get(0).getCid()) > Integer
					.parseInt(cachedCategoryItems.get(0).getCid())
					&& cachedCategoryItems.size() > 0) {
				// The fetched first cid is higher. Example: 120 fetched against 115 cached gives
				// newItemsDelta 5, which makes GetLibraryTask put the new items on top.
				newItemsDelta = Integer.parseInt(AppSession
						.getInstance().getDataStore().getMap().get(0)
						.getCid())
						- Integer.parseInt(cachedCategoryItems.get(0)
								.getCid());
				Utils.logMessage("d", "list is substantially", "greater"
						+ newItemsDelta);

				if (AppSession.getInstance().getDataStore().getMap().size() < 10)
					displayLimit = AppSession.getInstance()
							.getDataStore().getMap().size();
				else
					displayLimit = 10;

				// The category's rows are deleted before the insert, so the cache holds only the
				// new first page, at most 10 items.
				AppDatabase.getInstance().deleteCategoryItems(categoryId);

				for (int i = 0; i < displayLimit; i++) {
					saveCategoryItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
				}

			} else if (Integer.parseInt(cachedCategoryItems.get(0)
					.getCid()) < Integer.parseInt(AppSession
					.getInstance().getDataStore().getMap().get(0)
					.getCid()) && cachedCategoryItems.size() > 0) {
				newItemsDelta = Integer.parseInt(AppSession
						.getInstance().getDataStore().getMap().get(0)
						.getCid())
						- Integer.parseInt(cachedCategoryItems.get(0)
								.getCid());
				Utils.logMessage("d", "list is moderately", "greater"
						+ newItemsDelta);

				if (newItemsDelta < cachedCategoryItems.size() + Integer.parseInt(limitToCache)) {
					if (AppSession.getInstance().getDataStore().getMap().size() < 10)
						displayLimit = AppSession.getInstance()
								.getDataStore().getMap().size();
					else
						displayLimit = 10;

					AppDatabase.getInstance().deleteCategoryItems(categoryId);

					for (int i = 0; i < displayLimit; i++) {
						saveCategoryItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
					}
				}

			} else if (cachedCategoryItems.size() == AppSession
					.getInstance().getDataStore().getMap().size()) {
				// Reached when the fetched first cid is not higher and both lists have the same
				// length. -1 tells GetLibraryTask to replace the shown items position by position,
				// and the whole store is saved.
				newItemsDelta = -1;
				AppDatabase.getInstance().deleteCategoryItems(categoryId);
				for (int i = 0; i < AppSession.getInstance()
						.getDataStore().getMap().size(); i++) {
					saveCategoryItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
				}
			} else {
				// Any other case: -2 tells GetLibraryTask to clear the list and rebuild it from
				// the store, and the whole store replaces the cache.
				newItemsDelta = -2;
				AppDatabase.getInstance().deleteCategoryItems(categoryId);
				for (int i = 0; i < AppSession.getInstance()
						.getDataStore().getMap().size(); i++) {
					saveCategoryItem(i, AppSession.getInstance().getDataStore().getMap().get(i));
				}
			}
		}
	}

	public final void showKeyboard() {
		try {
			// Posted so it runs after the search field has taken focus; the forced toggle shows
			// the keyboard even though onCreate set the window to keep it hidden.
			searchEditText.postDelayed(new Runnable() {
				@Override
				public void run() {
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
							.toggleSoftInputFromWindow(
									searchEditText.getApplicationWindowToken(),
									InputMethodManager.SHOW_FORCED, 0);
				}
			}, 0L);
		} catch (Exception e) {
			Utils.logException(e, "ShowKeyBoard", "ListActivity");
		}
	}

	/**
	 * Returns null until setListAdapter has been called, so callers test it before notifying.
	 */
	public ListItemAdapter currentListAdapter() {
		return listAdapter;
	}

	public final void initViews() {
		new ArrayList<>();
		// The lists must exist before any task or adapter touches them, so they are created before
		// the views.
		cachedCategoryItems = new LinkedList<DataVO>();
		inboxItems = new LinkedList<DataVO>();
		loadedInboxItems = new LinkedList<DataVO>();
		bookmarkItems = new LinkedList<DataVO>();
		recommendedByList = new ArrayList<RecommendedByVO>();
		ImageLoader imgMapLoader = new ImageLoader(this);
		backSection = (RelativeLayout) findViewById(R.id.backSection);
		webClipperSection = (RelativeLayout) findViewById(R.id.webClipperSection);
		RelativeLayout installAppViaSection = (RelativeLayout) findViewById(R.id.installAppViaSection);
		notificationSection = (RelativeLayout) findViewById(R.id.notificationSection);
		closeWebClipperSection = (RelativeLayout) findViewById(R.id.closeWebClipperSection);
		topBar = (RelativeLayout) findViewById(R.id.topBar);
		filterSection = (RelativeLayout) findViewById(R.id.filterSection);
		topBarSection = (RelativeLayout) findViewById(R.id.topBarSection);
		searchLayout = (RelativeLayout) findViewById(R.id.searchLayout);
		categoryNameSection = (RelativeLayout) findViewById(R.id.categoryNameSection);
		RelativeLayout filterContainer = (RelativeLayout) findViewById(R.id.container_lstv_filter);
		RelativeLayout categoriesContainer = (RelativeLayout) findViewById(R.id.container_lstv_Categories);
		RelativeLayout notificationContainer = (RelativeLayout) findViewById(R.id.container_lstv_notification);
		closeSearchSection = (RelativeLayout) findViewById(R.id.closeSearchSection);
		newContentSection = (RelativeLayout) findViewById(R.id.newContentSection);
		trainingOverlay = (RelativeLayout) findViewById(R.id.overlayTrainingScreen);
		gotItSection = (RelativeLayout) findViewById(R.id.btnGotIt);
		inboxSection = (RelativeLayout) findViewById(R.id.inboxSection);
		commentExplainSection = (RelativeLayout) findViewById(R.id.commentExplainSection);
		recommendExplainSection = (RelativeLayout) findViewById(R.id.recommendExplainSection);
		newNotificationSection = (RelativeLayout) findViewById(R.id.newNotificationSection);

		filterImage = (ImageView) findViewById(R.id.filter);
		backImage = (ImageView) findViewById(R.id.back);
		webClipperImage = (ImageView) findViewById(R.id.imgwebClipper);
		gotoTopImage = (ImageView) findViewById(R.id.gotoTop);
		progressImage = (ImageView) findViewById(R.id.thumbnailprogress);
		categoryNameText = (TextView) findViewById(R.id.categoryname);
		filterText = (TextView) findViewById(R.id.filtertext);
		webClipperText = (TextView) findViewById(R.id.webClipperText);
		contentStatsText = (TextView) findViewById(R.id.content_stats);
		newContentText = (TextView) findViewById(R.id.newContentText);
		notificationBadge = (TextView) findViewById(R.id.notificationBadgeCounter);
		searchEditText = (EditText) findViewById(R.id.txtSearch);
		inboxDescText = (TextView) findViewById(R.id.txtInboxDescription);
		deleteDescText = (TextView) findViewById(R.id.txtDeleteDescription);
		commentDescText = (TextView) findViewById(R.id.txtCommentDescription);
		recommendDescText = (TextView) findViewById(R.id.txtRecommendDescription);
		gotItText = (TextView) findViewById(R.id.txtGotIt);
		inboxDescText.setTypeface(lightFont);
		deleteDescText.setTypeface(lightFont);
		commentDescText.setTypeface(lightFont);
		recommendDescText.setTypeface(lightFont);
		gotItText.setTypeface(regularFont);
		statusText = (TextView) findViewById(R.id.tv_status_info);
		statusText.setVisibility(View.GONE);

		mainListView = (ListView) findViewById(R.id.listView);

		getWindowManager().getDefaultDisplay().getWidth();
		// topBarHeight comes from the layout file's fixed height; a wrap or match value there
		// would be negative and would carry into the button widths below.
		topBarHeight = topBarSection.getLayoutParams().height;

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

		swipeRefreshLayout.setColorSchemeResources(R.color.yellow, R.color.red, R.color.yellow, R.color.blue);
		if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
				|| Utils.isDarkMode(this)) {
			categoryNameText.setTextColor(getResources().getColor(R.color.dgray));
			searchEditText.setTextColor(getResources().getColor(R.color.white));
			filterImage.setImageResource(R.drawable.app_search_icon_white);
		}
		try {
			// Moves the refresh spinner down by 180 px on xhdpi and 120 px on hdpi or mdpi; other
			// buckets keep the library default, and a failure falls back to 180.
			if (Utils.getDensityBucket(this).equals("xhdpi")) {
				swipeRefreshLayout.setProgressViewOffset(true, 0, 180);
			} else if (Utils.getDensityBucket(this).equals("hdpi") || Utils.getDensityBucket(this).equals("mdpi")) {
				swipeRefreshLayout.setProgressViewOffset(true, 0, 120);
			}
		} catch (Exception e) {
			swipeRefreshLayout.setProgressViewOffset(true, 0, 180);
		}
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				try {
					// Pull-to-refresh reloads only the plain category view. In search, bookmark,
					// filter or inbox mode the spinner is stopped after 200 ms instead.
					if (!isSearching && !isBookmarkMode && AppSession.getInstance().getFilterType().equals("") && !AppSession.getInstance().isInboxMode()) {
						newItemsDelta = 0;
						libraryTask = (GetLibraryTask) new GetLibraryTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new String[]{categoryName, ""});
					} else {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								swipeRefreshLayout.setRefreshing(false);
							}
						}, 200L);
					}
				} catch (Exception ex) {
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});

		// Side menus
		categoriesListView = (ListView) findViewById(R.id.lstv_categories);
		filterListView = (ListView) findViewById(R.id.lstv_filter);
		notificationListView = (ListView) findViewById(R.id.lstv_notification);

		// Inflated once and reused. Tasks remove and add it again to move it to the end while
		// loading, and remove it when no more pages come.
		footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.list_footerbar, null, true);
		GifImageView footerProgress = (GifImageView) footerView
				.findViewById(R.id.progressBar);
		TextView noMoreText = (TextView) footerView.findViewById(R.id.tv_no_more_content);

		mainListView.addFooterView(footerView);

		topBarLogo = (ImageThumbLayout) findViewById(R.id.topbarlogo);

		closeWebClipperSection.setBackgroundResource(R.drawable.button_pressed);
		filterSection.setBackgroundResource(R.drawable.button_pressed);
		backSection.setBackgroundResource(R.drawable.button_pressed);
		closeSearchSection.setBackgroundResource(R.drawable.button_pressed);
		notificationSection.setBackgroundResource(R.drawable.button_pressed);

		categoryNameText.setTypeface(semiBoldFont);
		contentStatsText.setTypeface(lightFont);
		searchEditText.setTypeface(lightFont);
		newContentText.setTypeface(lightFont);
		notificationBadge.setTypeface(lightFont);
		filterText.setTypeface(lightFont);
		webClipperText.setTypeface(lightFont);
		topBar.getLayoutParams().height = topBarHeight;
		topBarSection.getLayoutParams().height = topBarHeight;
		filterSection.getLayoutParams().width = topBarHeight;
		notificationSection.getLayoutParams().width = topBarHeight;
		backSection.getLayoutParams().width = topBarHeight;

		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) newContentSection.getLayoutParams();

		// Puts the new-content banner two header heights below the top; a 56 px header gives a 112
		// px margin.
		rParams.setMargins(0, topBarHeight * 2, 0, 0);

		newContentSection.setLayoutParams(rParams);

		// The category walkthrough shows only when social features are allowed. The inbox
		// walkthrough shows its inbox part and hides the comment and recommend parts when social
		// features are off.
		if (AppSession.getInstance().isTrainingPendingForCategory() && !AppSession.getInstance().isInboxMode() && appVO.isAllowSocial()) {
			inboxSection.setVisibility(View.GONE);
			trainingOverlay.setVisibility(View.VISIBLE);
		} else if (AppSession.getInstance().isTrainingPendingForInbox() && AppSession.getInstance().isInboxMode()) {
			inboxSection.setVisibility(View.VISIBLE);
			trainingOverlay.setVisibility(View.VISIBLE);
			if (!appVO.isAllowSocial()) {
				commentExplainSection.setVisibility(View.GONE);
				recommendExplainSection.setVisibility(View.GONE);
			}
		}
		// Consumes touches so the list under the overlay can't be used until it is dismissed.
		trainingOverlay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		gotItSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					trainingOverlay.setVisibility(View.GONE);
					Animation anim = AnimationUtils.loadAnimation(
							ListActivity.this, R.anim.fade_in_stop);
					trainingOverlay.setAnimation(anim);
					// Passes false to the session's training flag for the current mode when the
					// overlay is dismissed.
					if (AppSession.getInstance().isInboxMode()) {
						AppSession.getInstance().setInboxTrainingShown(false);
					} else {
						AppSession.getInstance().setCategoryTrainingShown(false);
					}
				} catch (Exception e) {
					Utils.logException(e, "intializeButtons", ListActivity.class.getSimpleName());
				}
			}
		});

		progressImage.setVisibility(View.GONE);

		// In inbox mode the new-content banner is shown from the start; in category mode it waits
		// for a refresh that finds new items.
		if (AppSession.getInstance().isInboxMode()) {
			newContentSection.startAnimation(AnimationUtils
					.loadAnimation(this, R.anim.zoom_in));
			newContentSection.setVisibility(View.VISIBLE);
		} else {
			newContentSection.setVisibility(View.GONE);
			notificationSection.setVisibility(View.GONE);
		}
		// Listeners are attached only after every view they use has been found above.
		attachListeners();
		webClipperEnabled = false;
		imgMapLoader.load(topBarLogo, Utils.getFileNameFromUrl(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon()), AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon(), 0, 0, 0, 296, false, R.drawable.topbar_logo, false);
	}

	/**
	 * Routes an intent. With no activitytolaunch extra outside inbox mode, it handles the settings
	 * flag, a category name, or a bookmark bundle type. With that extra, the given cid is opened.
	 * Every call ends by marking the intent handled, whether or not it had extras.
	 */
	public final void handleIntent(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			Utils.logMessage("d", "Step 3-", "Intent not null and has extras");

			String url = intent.getExtras().getString("activitytolaunch");
			Utils.logMessage("d", "second screen", "" + AppSession.getInstance().isInboxMode());
			String type;
			if (intent.getExtras().getBundle("bundle") != null)
				type = intent.getExtras().getBundle("bundle").getString("type");
			else
				type = "";

			// A bookmark launch gets its own back icon; every other launch uses the standard
			// arrow.
			if (type.equalsIgnoreCase("bookmarked"))
				backImage.setImageResource(R.drawable.top_navback_new);
			else
				backImage.setImageResource(R.drawable.ic_back_arrow_cms_primary_24);

			if (url == null && !AppSession.getInstance().isInboxMode()) {
				// The settings flag opens SettingsActivity on top and loads nothing here.
				if (intent.getExtras().getBoolean("settings")) {
					Intent settingsIntent = new Intent(this, SettingsActivity.class);
					settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					settingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					settingsIntent.putExtra("splashscreen", true);
					startActivity(settingsIntent);
				} else if (intent.getExtras().getString("categoryname") != null) {
					categoryName = intent.getExtras().getString("categoryname");
					categoryNameSection.setVisibility(View.VISIBLE);
					categoryNameText.setText(categoryName);

					Utils.logMessage("d", "Step 3.1-", "Category name Intent has value : " + categoryName);

					if (intent.getExtras().getString("categoryid") != null)
						categoryId = intent.getExtras().getString("categoryid");

					Utils.logMessage("d", "Step 3.2-", "categoryid name Intent has value : " + categoryId);

					// A category switch from the menu shows the cached rows at once and hides any
					// notice, so the screen isn't blank while the first page loads.
					if (intent.getExtras().getBoolean("topbarCategoryChange", false)) {
						Utils.logMessage("d", "Step 3.3-", "topbarCategoryChange : ");

						loadCachedCategoryItems();

						if (cachedCategoryItems.size() > 0) {
							if (contentStatsText.getVisibility() == View.VISIBLE) {
								HeightAnimation animation = new HeightAnimation(contentStatsText, 500, 1);
								animation.setStartHeight(contentStatsText.getHeight());
								contentStatsText.startAnimation(animation);
							}
							setListAdapter(new ListItemAdapter(this,
									this, 0, displayedItems, appVO));

							mainListView.setAdapter(currentListAdapter());
						}
					}
					// A non-empty name starts the first page load; newItemsDelta is reset so stale
					// comparison results aren't applied.
					if (!categoryName.equals("") && !AppSession.getInstance().isInboxMode()) {
						Utils.logMessage("d", "Step 3.4-", "Category name : " + categoryName + "Category Id : " + categoryId);

						newItemsDelta = 0;
						new GetLibraryTask()
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{categoryName, ""});
					}
				} else if (type.equalsIgnoreCase("bookmarked")) {
					// Bookmark mode hides filter, search and notification controls and starts the
					// first bookmark page from the current bookmarkId.
					isBookmarkMode = true;
					bookmarkItems.clear();
					categoryNameText.setText(getResources().getString(R.string.bookmarked_text));
					if (appVO.getHeaderStyle().equalsIgnoreCase("DARK")
							|| Utils.isDarkMode(this)) {
						filterImage.setImageResource(R.drawable.app_search_icon_white);
					} else {
						filterImage.setImageResource(R.drawable.app_search_icon);
					}
					notificationSection.setVisibility(View.GONE);
					filterSection.setVisibility(View.GONE);
					searchLayout.setVisibility(View.GONE);
					notificationSection.setEnabled(true);

					bookmarkTask = new GetBookmarkTask();
					bookmarkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
				}
			} else {
				// Looks the cid up in the loaded data. When found, it is opened at its index in
				// the session store; whether a row exists in the data table picks the last
				// argument of openContentOnClick.
				DataVO userClicked = Utils.findDataByCid(url, false);

				if (userClicked != null) {
					showBookmarkTab();
					if (AppDatabase.getInstance().existsInTable(url, "data", "_cid")) {
						Utils.openContentOnClick(null, userClicked, AppSession.getInstance().getDataStore().getMap().indexOf(userClicked), this, false);
					} else {
						Utils.openContentOnClick(null, userClicked, AppSession.getInstance().getDataStore().getMap().indexOf(userClicked), this, true);
					}
				}
				showBookmarkTab();
			}
		}
		Utils.markIntentHandled(this);
	}

	/**
	 * Called by the load-more tasks after they remove the footer on a reply whose "resp" is "4".
	 */
	public final void onNoMoreContent() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	public class ReshareAuthorListAdapter extends BaseAdapter {
		/**
		 * Builds the recommended-by rows. Each getView inflates a new row instead of reusing
		 * convertView, and loads the profile image at 64 dp.
		 */
		public LayoutInflater inflater = LayoutInflater.from(ListActivity.this);
		public ImageLoader imgMapLoader = new ImageLoader(ListActivity.this);

		@Override
		public int getCount() {
			return recommendedByList.size();
		}

		@Override
		public Object getItem(int position) {
			return recommendedByList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RecommendedByVO recommendedByVO;
			try {
				recommendedByVO = (RecommendedByVO) getItem(position);
				convertView = inflater.inflate(R.layout.comments_item_layout, null);
				TextView userName = (TextView) convertView
						.findViewById(R.id.user_commentText);
				TextView userTimeText = (TextView) convertView
						.findViewById(R.id.hoursAgo);
				RelativeLayout commentBoxSection = (RelativeLayout) convertView
						.findViewById(R.id.commentSection);
				userTimeText.setVisibility(View.GONE);

				View seperator = convertView.findViewById(R.id.listSeperator);

				// The last row hides its separator line.
				if (position == recommendedByList.size() - 1)
					seperator.setVisibility(View.GONE);

				ImageThumbLayout userImage = (ImageThumbLayout) convertView
						.findViewById(R.id.imageicon);

				RelativeLayout profileImageLayout = (RelativeLayout) convertView
						.findViewById(R.id.imageLayout);

				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				param.addRule(RelativeLayout.RIGHT_OF, R.id.imageLayout);
				commentBoxSection.setLayoutParams(param);

				commentBoxSection.setPadding(Utils.dpToPx(
						ListActivity.this, 10), 0, 0, Utils.dpToPx(
						ListActivity.this, 10));

				// The avatar box is 64 dp minus 20 px. At density 2, 64 dp is 128 px, so the box
				// is 108 px.
				int mWidth = Utils.dpToPx(ListActivity.this, 64);

				profileImageLayout.getLayoutParams().width = mWidth - 20;
				profileImageLayout.getLayoutParams().height = mWidth - 20;

				userImage.getLayoutParams().width = mWidth - 20;
				userImage.getLayoutParams().height = mWidth - 20;

				userImage.setVisibility(View.VISIBLE);

				userName.setTypeface(regularFont);
				userTimeText.setTypeface(lightFont);
				userName.setText(recommendedByVO.getRecomm_user_name());

				userImage.setAdjustViewBounds(true);
				userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imgMapLoader.displayImage(
						userImage,
						recommendedByVO.getRecomm_uid()
								+ recommendedByVO.getRecomm_user_name(),
						recommendedByVO.getRecomm_user_profile_url(), 0,
						mWidth, mWidth, 0, true,
						R.drawable.default_profile, false,
						true, "/ProfileImages");

				imgMapLoader.displayImage(userImage, recommendedByVO.getRecomm_uid() + Utils.getFileNameFromUrl(recommendedByVO.getRecomm_user_profile_url()),
						recommendedByVO.getRecomm_user_profile_url(), 0, mWidth, mWidth, 0, true, R.drawable.default_profile,
						false, true, "/ProfileImages");

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

			} catch (Exception e) {
				Utils.logException(e, "getView", "ReshareAuthorListAdapter");
			}

			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	public class GetWebDiscoverTask extends AsyncTask<Void, Void, String> {
		public Context context;

		public GetWebDiscoverTask(Context context) {
			this.context = context;
			new ApiClient(ListActivity.this);
		}

		@Override
		public String doInBackground(Void... params) {
			// Posts a getWebDiscover request when data use is allowed; otherwise it posts a
			// no-connectivity notification and returns null.
			boolean isNetworkAvailable = Utils.isSeamlessDataAllowed(context);
			String responseText = null;
			if (isNetworkAvailable) {
				try {
					JSONObject webDiscoverJson = new JSONObject();
					webDiscoverJson.put("type", "getWebDiscover");

					JSONObject content = new JSONObject();
					content.put("uid", AppDatabase.getInstance().getUserId(deviceId));
					content.put("channel_id", channelId);
					webDiscoverJson.put("data", content);

					responseText = new ApiClient(context).postRequest(
							webDiscoverJson.toString(), "UserAccount.aspx", 9066);
					// A usable reply is returned. "wrongsettings" or "offline" returns null, and
					// "timedout" posts a timeout notification and returns the text.
					if (responseText != null
							&& !responseText.equalsIgnoreCase("timedout")
							&& !responseText.equalsIgnoreCase("wrongsettings")
							&& !responseText.equalsIgnoreCase("offline")) {
						return responseText;
					}
					if (!responseText.equalsIgnoreCase("timedout")) {
						return null;
					}
					NotificationHelper.handleNotification(
							ListActivity.this,
							getResources().getString(R.string.systemmessage),
							getResources().getString(R.string.connection_timeout_exception),
							11, 0, false, "");
				} catch (Exception e) {
					Utils.reportError(9078,
							"Error GetWebDiscoverTask in ListActivity: UserAccount.aspx"
									+ e.toString(), AppSession.getInstance()
									.getDeviceId(ListActivity.this),
							ListActivity.this, e);
				}
			} else {
				NotificationHelper.handleNotification(context,
						getResources().getString(R.string.systemmessage),
						getResources().getString(R.string.no_connectivity),
						11, 0, false, "");
			}

			return responseText;
		}

		@Override
		public void onPostExecute(String result) {
			if (result != null) {
				result.equalsIgnoreCase("activitydestroyed");
			}
		}

		@Override
		public void onPreExecute() {
		}
	}

	public class GetBookmarkTask extends AsyncTask<String, Void, String> {
		/**
		 * progressImage is found by findViewById when the task is constructed, so the task must be
		 * created on the UI thread after setContent.
		 */
		public String responseText = "";
		public GifImageView progressImage = (GifImageView) findViewById(R.id.thumbnailprogress);

		@Override
		public String doInBackground(String... params) {
			// Requests the first bookmark page, 10 entries from bookmarkId. Each fetched cid is
			// marked bookmarked in the database, and pendingCount becomes the page size capped at
			// 10.
			if (Utils.isSeamlessDataAllowed(ListActivity.this)) {
				try {
					JSONObject parent = new JSONObject();
					parent.put("type", "getMyBookmark");
					JSONObject childObj = new JSONObject();
					childObj.put("uid", AppDatabase.getInstance().getUserId(deviceId));
					childObj.put("channel_id", channelId);
					childObj.put("bookmark_count", 10);
					childObj.put("bookmark_id", bookmarkId);
					parent.put("data", childObj);

					responseText = new ApiClient(ListActivity.this).postRequest(
							parent.toString(), "contentaction.aspx", 9066);
					if (responseText != null
							&& !responseText.equalsIgnoreCase("timedout")
							&& !responseText.equalsIgnoreCase("wrongsettings")
							&& !responseText.equalsIgnoreCase("offline")) {

						parseBookmarksResponse(parseJson(responseText));
						if (bookmarkItems.size() > 0) {
							for (int i = 0; i < bookmarkItems.size(); i++) {
								AppDatabase.getInstance().setBookmarkState(bookmarkItems.get(i).getCid(), 1);
							}

							if (bookmarkItems.size() < 10) {
								pendingCount = bookmarkItems.size();
							} else {
								pendingCount = 10;
							}
							responseText.contains("\"resp\"");
						}
						return responseText;
					}
					// A timeout posts a notification, and the raw text is still returned to
					// onPostExecute.
					if (responseText.equalsIgnoreCase("timedout")) {
						NotificationHelper.handleNotification(
								ListActivity.this,
								getResources().getString(R.string.systemmessage),
								getResources().getString(R.string.connection_timeout_exception),
								11, 0, false, "");
					}
				} catch (Exception e) {
					Utils.reportError(9078, "Error GetBookmarkTask in ListActivity: contentaction.aspx" + e.toString(), AppSession.getInstance()
							.getDeviceId(ListActivity.this),
							ListActivity.this, e);
				}
			} else {
				NotificationHelper.handleNotification(
						ListActivity.this,
						getResources().getString(R.string.systemmessage),
						getResources().getString(R.string.no_connectivity),
						11, 0, false, "");
			}

			return responseText;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Shows the fetched bookmarks, or a message saying none are saved or the device is
				// offline. The bookmark gate is opened again and the footer and spinner are
				// hidden, also after an error.
				if (bookmarkItems.size() > 0) {
					showKnowledgeFeedResults(bookmarkItems, true);
					statusText.setVisibility(View.GONE);
				} else if (Utils.isSeamlessDataAllowed(getApplicationContext())) {
					showStatusText(getResources().getString(R.string.no_bookmarkedContents_available));
				} else {
					showStatusText(getResources().getString(R.string.you_are_offline));
				}

				if (mainListView.getAdapter() != null) {
					currentListAdapter().notifyDataSetChanged();
				}

				canLoadMoreBookmarks = true;

				if (footerView != null)
					footerView.setVisibility(View.GONE);

				if (progressImage != null) {
					progressImage.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Utils.reportError(9078,
						"Error PostExecute GetBookmarkTask in ListActivity: contentaction.aspx" + e.toString(),
						AppSession.getInstance()
								.getDeviceId(ListActivity.this),
						ListActivity.this, e);

				if (footerView != null)
					footerView.setVisibility(View.GONE);

				if (progressImage != null) {
					progressImage.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				progressImage.setVisibility(View.VISIBLE);
				// Detaches the adapter, so the previous list isn't shown while bookmarks load.
				mainListView.setAdapter(null);
			} catch (Exception e) {
				Utils.logException(e, "onPreExecute", "ListActivity");
			}
		}
	}

	public class SearchCategoryContentTask extends AsyncTask<String, Void, String> {
		public String responseText;
		public String searchText = "";
		public GifImageView progressImage;

		public SearchCategoryContentTask(String searchText) {
			this.searchText = searchText;
			progressImage = (GifImageView) findViewById(R.id.thumbnailprogress);
		}

		@Override
		public String doInBackground(String... params) {
			deviceId = AppSession.getInstance().getDeviceId(ListActivity.this);
			userUid = AppDatabase.getInstance().getUserId(deviceId);
			try {
				if (!AppSession.getInstance().isInboxMode()) {
					JSONObject parent = new JSONObject();
					JSONObject child = new JSONObject();
					parent.put("type", "shortContentJson");
					child.put("cat_id", categoryId);
					child.put("uid", AppDatabase.getInstance().getUserId(deviceId));
					child.put("channel_id", AppDatabase.getInstance().getChannelId(
							AppSession.getInstance().getDeviceId(getApplicationContext()),
							getApplicationContext()));
					child.put("start_index", "0");
					child.put("expected_size", "10");
					child.put("filter_type", AppSession.getInstance().getFilterType());
					child.put("search_text", searchText);
					parent.put("data", child);
					String jsonRequest = parent.toString();

					if (Utils.isSeamlessDataAllowed(ListActivity.this)) {
						responseText = apiClient.postRequest(jsonRequest, "GetCategoryContent.aspx", 276);
						if (responseText != null && !responseText.equals("offline") && !responseText.equals("timedout")) {
							JSONObject jsonObject = new JSONObject(responseText);
							try {
								Integer.parseInt(jsonObject.optString("total_result_count"));
							} catch (NumberFormatException e) {
							}

							try {
								if (jsonObject.has("module_content")) {
									JSONArray contentArray = jsonObject.optJSONArray("module_content");
									if (contentArray != null) {
										if (contentArray.length() <= 0) {
											getResources().getString(R.string.no_content);
											// An empty result is replaced by a resp "4" reply and
											// totalResultCount set to -1, so onPostExecute shows
											// the no-results text.
											responseText = "{\"resp\":\"4\"}";
											totalResultCount = -1;
										} else {
											for (int i = 0; i < contentArray.length(); i++) {
												JSONObject content = (JSONObject) contentArray.get(i);
												String cid = content.optString("cid");
												DataVO parsedContent = apiClient.parseContent(AppSession.getInstance().getDataStore().getMap(),
														content, cid, false, true,
														false, "", "");

												// Adds only cids not already collected, under the
												// same lock as the Enter-key clear.
												synchronized (searchResults) {
													if (!Utils.containsCid(searchResults, parsedContent.getCid()))
														searchResults.add(parsedContent);
												}
											}
										}
									}
								}
							} catch (Exception e) {
							}

							// displayLimit becomes the hit count capped at 10; 7 hits give 7.
							if (searchResults.size() < 10) {
								displayLimit = searchResults.size();
								Utils.logMessage("d", "limit to show=", "" + displayLimit);
							} else {
								displayLimit = 10;
							}
						}
					} else {
						// Offline skips the request and returns the "offline" marker for
						// onPostExecute.
						responseText = "offline";
					}
					return responseText;
				}

				JSONObject parent = new JSONObject();
				String channelId = AppDatabase.getInstance().getChannelId(
						AppSession.getInstance().getDeviceId(getApplicationContext()),
						getApplicationContext());
				parent.put("inbox_id", "0");
				parent.put("uid", AppDatabase.getInstance().getUserId(deviceId));
				parent.put("channel_id", channelId);
				parent.put("inbox_count", "15");
				parent.put("filter_type", AppSession.getInstance().getFilterType());
				parent.put("search_text", searchText);

				String jsonRequest = parent.toString();

				if (Utils.isSeamlessDataAllowed(ListActivity.this)) {
					responseText = apiClient.postRequest(jsonRequest, "ContentInbox.aspx", 276);
					if (responseText != null && !responseText.equals("offline") && !responseText.equals("timedout")) {
						JSONObject jsonObject = new JSONObject(responseText);
						try {
							if (jsonObject.has("moduleInbox")) {
								JSONArray contentArray = jsonObject.optJSONArray("moduleInbox");
								if (contentArray != null) {
									if (contentArray.length() <= 0) {
										getResources().getString(R.string.no_content);
										responseText = "{\"resp\":\"4\"}";
										totalResultCount = -1;
									} else {
										for (int i = 0; i < contentArray.length(); i++) {
											// Inbox replies wrap each item in content_json, so the
											// item is unwrapped before parsing.
											JSONObject content = ((JSONObject) contentArray.get(i))
													.optJSONObject("content_json");
											String cid = content.optString("cid");
											DataVO parsedContent = apiClient.parseContent(AppSession.getInstance().getDataStore().getMap(),
													content, cid, false, true,
													false, "", "");

											synchronized (searchResults) {
												if (!Utils.containsCid(searchResults, parsedContent.getCid()))
													searchResults.add(parsedContent);
											}
										}
									}
								}
							}
						} catch (Exception e) {
						}

						if (searchResults.size() < 10) {
							displayLimit = searchResults.size();
							Utils.logMessage("d", "limit to show=", "" + displayLimit);
						} else {
							displayLimit = 10;
						}
						return responseText;
					}
				} else {
					responseText = "offline";
				}
				return responseText;
			} catch (Exception e) {
				Utils.reportError(9078,
						"Error SearchCategoryContentAsync in ListActivity: Community.aspx" + e.toString(),
						AppSession.getInstance()
								.getDeviceId(ListActivity.this),
						ListActivity.this, e);
				return null;
			}
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			// The two branches differ only in the text shown for a null result. A resp of "0" or
			// "1" shows server unreachable, and any other resp shows no results. A reply without
			// resp shows the hits and opens category paging.
			if (!AppSession.getInstance().isInboxMode()) {
				try {
					if (result == null) {
						contentStatsText.setText(getResources().getString(R.string.no_content));
					} else {
						JSONObject jsonData;

						if (result.equals("offline")) {
							contentStatsText.setText(getResources().getString(R.string.you_are_offline));
							jsonData = null;
						} else if (!result.equals("timedout")) {
							try {
								jsonData = new JSONObject(result);
							} catch (Exception exception) {
								jsonData = null;
							}

							if (jsonData.has("resp")) {
								if (!jsonData.optString("resp").equals("0")
										&& !jsonData.optString("resp").equals("1")) {
									contentStatsText.setText(getResources()
											.getString(R.string.no_searchContent_available));
									showSearchResults(searchResults, false);
								} else {
									contentStatsText.setText(getResources()
											.getString(R.string.server_unreachable));
								}
							} else {
								if (searchResults.size() > 0) {
									if (progressImage != null && progressImage.getVisibility() == View.VISIBLE) {
										progressImage.setVisibility(View.GONE);
									}

									if (contentStatsText.getVisibility() == View.VISIBLE && contentStatsText.getText().equals(getResources().getString(R.string.no_searchContent_available))) {
										contentStatsText.setVisibility(View.GONE);
									}

									showSearchResults(searchResults, false);
								}

								Utils.logMessage("d", "size of mainVo list", "=" + displayedItems.size());

								canLoadMoreCategory = true;
							}
						} else {
							contentStatsText.setText(getResources().getString(R.string.connection_timeout_exception));
							jsonData = null;
						}

						// Offline, timeout and any resp reply animate the notice in, clear the
						// session filter and hide the filter notice and spinner.
						if (result.equals("offline")
								|| result.equals("timedout")
								|| jsonData != null && jsonData.has("resp")) {
							HeightAnimation animation = new HeightAnimation(contentStatsText, 1000, 0);
							AppSession.getInstance().setFilterType("");
							animation.setStartHeight(contentStatsText.getHeight());
							contentStatsText.startAnimation(animation);
							filterText.setVisibility(View.GONE);
							if (progressImage != null && progressImage.getVisibility() == View.VISIBLE) {
								progressImage.setVisibility(View.GONE);
							}
						}

						// When every hit fits in displayLimit no further page exists, so the
						// footer is removed and a stale notice hidden.
						if (searchResults.size() <= displayLimit) {
							if (contentStatsText.getVisibility() == View.VISIBLE
									&& !result.equals("offline")
									&& !result.equals("timedout")
									&& jsonData != null && !jsonData.has("resp")) {
								HeightAnimation animation = new HeightAnimation(
										contentStatsText, 500, 1);
								animation.setStartHeight(contentStatsText.getHeight());
								contentStatsText.startAnimation(animation);
							}
							mainListView.removeFooterView(footerView);
						}
					}
				} catch (Exception e) {
					Utils.reportError(9078,
							"Error PostExecute SearchCategoryContentAsync in ListActivity: Community.aspx" + e.toString(),
							AppSession.getInstance().getDeviceId(
									ListActivity.this), ListActivity.this, e);
				}
			} else {
				try {
					if (result == null) {
						contentStatsText.setText(getResources().getString(R.string.no_searchContent_available));
					} else {
						JSONObject jsonData;

						if (result.equals("offline")) {
							contentStatsText.setText(getResources().getString(R.string.you_are_offline));
							jsonData = null;
						} else if (!result.equals("timedout")) {
							try {
								jsonData = new JSONObject(result);
							} catch (Exception exception) {
								jsonData = null;
							}

							if (jsonData.has("resp")) {
								if (!jsonData.optString("resp").equals("0")
										&& !jsonData.optString("resp").equals("1")) {
									contentStatsText.setText(getResources()
											.getString(R.string.no_searchContent_available));
									showSearchResults(searchResults, false);
								} else {
									contentStatsText.setText(getResources()
											.getString(R.string.server_unreachable));
								}
							} else {
								if (searchResults.size() > 0) {
									if (progressImage != null && progressImage.getVisibility() == View.VISIBLE) {
										progressImage.setVisibility(View.GONE);
									}

									if (contentStatsText.getVisibility() == View.VISIBLE && contentStatsText.getText().equals(getResources().getString(R.string.no_searchContent_available))) {
										contentStatsText.setVisibility(View.GONE);
									}

									showSearchResults(searchResults, false);
								}

								Utils.logMessage("d", "size of mainVo list", "=" + displayedItems.size());

								canLoadMoreCategory = true;
							}
						} else {
							contentStatsText.setText(getResources().getString(R.string.connection_timeout_exception));
							jsonData = null;
						}

						if (result.equals("offline")
								|| result.equals("timedout")
								|| jsonData != null && jsonData.has("resp")) {
							HeightAnimation animation = new HeightAnimation(contentStatsText, 1000, 0);
							AppSession.getInstance().setFilterType("");
							animation.setStartHeight(contentStatsText.getHeight());
							contentStatsText.startAnimation(animation);
							filterText.setVisibility(View.GONE);
							if (progressImage != null && progressImage.getVisibility() == View.VISIBLE) {
								progressImage.setVisibility(View.GONE);
							}
						}

						if (searchResults.size() <= displayLimit) {
							if (contentStatsText.getVisibility() == View.VISIBLE
									&& !result.equals("offline")
									&& !result.equals("timedout")
									&& jsonData != null && !jsonData.has("resp")) {
								HeightAnimation animation = new HeightAnimation(contentStatsText, 500, 1);
								animation.setStartHeight(contentStatsText.getHeight());
								contentStatsText.startAnimation(animation);
							}
							mainListView.removeFooterView(footerView);
						}
					}
				} catch (Exception e) {
					Utils.reportError(9078,
							"Error PostExecute SearchCategoryContentAsync in ListActivity: Community.aspx" + e.toString(),
							AppSession.getInstance().getDeviceId(
									ListActivity.this), ListActivity.this, e);
				}
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				if (newContentSection.getVisibility() == View.VISIBLE) {
					newContentSection.setVisibility(View.GONE);
					newContentSection.startAnimation(AnimationUtils.loadAnimation(
							ListActivity.this, R.anim.zoom_out));
				}
				// Copies the search text to the activity field, so LoadMoreCategoryTask pages
				// through the same search.
				ListActivity.this.searchText = searchText;
				progressImage.setVisibility(View.VISIBLE);
			} catch (Exception e) {
			}
		}
	}

	public class LoadMoreInboxTask extends AsyncTask<String, Void, String> {
		public String responseText;
		public String pageSize;
		public String lastPageToken = "";

		@Override
		public String doInBackground(String... params) {
			try {
				String channelId = AppDatabase.getInstance().getChannelId(
						AppSession.getInstance().getDeviceId(getApplicationContext()),
						getApplicationContext());

				pageSize = "10";
				String userUid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext()));
				JSONObject inboxParent = buildInboxRequest(channelId, inboxId, pageSize, userUid);

				Utils.logMessage("d", "user load more json", inboxParent.toString());
				if (!Utils.isSeamlessDataAllowed(ListActivity.this)) {
					// Offline returns its marker before any request, so onPostExecute skips the
					// merge.
					return "offline";
				}
				responseText = apiClient.postRequest(inboxParent.toString(), "ContentInbox.aspx", 276);

				if (responseText != null
						&& !responseText.equalsIgnoreCase("timedout")) {
					parseInboxPage(parseJson(responseText));
					if (loadedInboxItems.size() < 10)
						loadedInboxCount = loadedInboxItems.size();
					else
						loadedInboxCount = 10;
				}
			} catch (Exception ex) {
				Utils.logException(ex, "LoadMoreInboxItemsTask-doINBack", "ListActivity");
			}
			return responseText;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				// Appends up to loadedInboxCount items whose inbox id isn't shown yet, then shows
				// or hides the web clipper bar from bookmarksLoaded.
				if (result != null && !result.equalsIgnoreCase("timedout") && !result.equalsIgnoreCase("offline")) {
					if (loadedInboxItems.size() > 0) {
						for (int i = 0; i < loadedInboxCount; i++) {
							if (!Utils.containsInboxId(displayedItems, loadedInboxItems.get(i).getInbox_id()))
								displayedItems.add(loadedInboxItems.get(i));
						}
					}

					if (bookmarksLoaded) {
						Utils.logMessage("d", "is webClipper required", "=" + bookmarksLoaded);
						if (AppSession.getInstance().isWebClipperAllowed())
							webClipperSection.setVisibility(View.VISIBLE);
					} else {
						Utils.logMessage("d", "is webClipper required", "=" + bookmarksLoaded);
						webClipperSection.setVisibility(View.GONE);
					}

					Utils.logMessage("d", "size of datavao list", "=" + displayedItems.size());
				}
				mainListView.removeFooterView(footerView);
			} catch (Exception ex) {
				Utils.logException(ex, "LoadMoreInboxItemsTask-onPostExec", "ListActivity");
			}

			if (currentListAdapter() != null)
				currentListAdapter().notifyDataSetChanged();
			// A reply with a resp key, or a page that brought nothing, closes inbox paging;
			// otherwise the gate opens for the next bottom arrival.
			if ((result != null && result.contains("\"resp\"")) || loadedInboxItems.size() == 0) {
				canLoadMoreInbox = false;
			} else {
				canLoadMoreInbox = true;
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				// Removing before adding keeps one footer and moves it to the end of the list
				// while the page loads.
				mainListView.removeFooterView(footerView);
				mainListView.addFooterView(footerView);
			} catch (Exception e) {
				Utils.logException(e, "LoadMoreInboxItemsTask-pre", "ListActivity");
			}
			// Clears the page list and closes the gate before the request, so scroll callbacks
			// during the load can't start another.
			loadedInboxItems.clear();
			canLoadMoreInbox = false;
		}
	}

	public class LoadMoreBookmarksTask extends AsyncTask<String, Void, String> {
		public String responseText;

		public LoadMoreBookmarksTask(boolean bookmarks) {
		}

		@Override
		public String doInBackground(String... params) {
			try {
				JSONObject parent = new JSONObject();
				parent.put("type", "getMyBookmark");
				JSONObject childObj = new JSONObject();
				childObj.put("uid", AppDatabase.getInstance().getUserId(deviceId));
				childObj.put("channel_id", channelId);
				childObj.put("bookmark_count", "10");
				childObj.put("bookmark_id", bookmarkId);
				parent.put("data", childObj);

				responseText = new ApiClient(ListActivity.this).postRequest(parent.toString(), "contentaction.aspx", 9066);

				if (responseText != null && !responseText.equalsIgnoreCase("timedout")
						&& !responseText.equalsIgnoreCase("wrongsettings")
						&& !responseText.equalsIgnoreCase("offline")) {

					parseBookmarksResponse(parseJson(responseText));
					if (bookmarkItems.size() > 0) {
						LinkedList<DataVO> categoryContentList = new LinkedList<DataVO>();
						for (int i = 0; i < bookmarkItems.size(); i++) {
							categoryContentList.add(bookmarkItems.get(i));
							AppDatabase.getInstance().setBookmarkState(bookmarkItems.get(i).getCid(), 1);
						}

						if (bookmarkItems.size() < 10) {
							pendingCount = bookmarkItems.size();
						} else {
							pendingCount = 10;
						}
						responseText.contains("\"resp\"");
						return responseText;
					}
					return "empty_list_no_result";
				}
			} catch (Exception e) {
				Utils.logException(e, "LoadMoreBookmarksTask-doINBack", "ListActivity");
				return null;
			}

			return responseText;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					if (!result.equalsIgnoreCase("timedout") && !result.equalsIgnoreCase("offline")
							&& bookmarkItems.size() > 0) {
						// pendingCount is at most bookmarkItems.size(), so every index read here
						// exists.
						for (int i = 0; i < pendingCount; i++) {
							if (!Utils.containsCid(displayedItems, bookmarkItems.get(i).getCid()))
								displayedItems.add(bookmarkItems.get(i));
						}
						if (currentListAdapter() != null) {
							currentListAdapter().notifyDataSetChanged();
						}
					}
				} catch (Exception e) {
					Utils.reportError(9078,
							"Error PostExecute LoadMoreCategoryItemsTask in ListActivity: Community.aspx" + e.toString(),
							AppSession.getInstance()
									.getDeviceId(ListActivity.this),
							ListActivity.this, e);

					Utils.logMessage("d", "ERROR REMOVING FOOTER VIEW", e.toString());
				}
			}
			// A resp key or the empty marker closes bookmark paging, and resp "4" also removes the
			// footer; any other result reopens the gate.
			if ((result != null && result.contains("\"resp\"")) || (result != null && result.equals("empty_list_no_result"))) {
				canLoadMoreBookmarks = false;
				try {
					if (result.equals("empty_list_no_result")) {
						mainListView.removeFooterView(footerView);
					}
					if (new JSONObject(result).optString("resp").equals("4")) {
						mainListView.removeFooterView(footerView);
						onNoMoreContent();
					}
				} catch (Exception e1) {
					Utils.logException(e1, "onPostExecute", "ListActivity");
				}
			} else {
				canLoadMoreBookmarks = true;
			}
			if (currentListAdapter() != null)
				currentListAdapter().notifyDataSetChanged();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				mainListView.removeFooterView(footerView);
				mainListView.addFooterView(footerView);
			} catch (Exception e) {
				Utils.logException(e, "LoadMoreBookmarksTask-Pre1", "ListActivity");
			}

			try {
				canLoadMoreBookmarks = false;
			} catch (Exception e) {
				Utils.logException(e, "LoadMoreBookmarksTask-Pre2", "ListActivity");
			}
		}
	}

	public class LoadMoreCategoryTask extends AsyncTask<String, Void, String> {
		public String responseText;
		public String startIndex = "";

		public LoadMoreCategoryTask(boolean isLastItem, String startIndex) {
			this.startIndex = startIndex;
		}

		@Override
		public String doInBackground(String... params) {
			String start = startIndex;
			try {
				deviceId = AppSession.getInstance().getDeviceId(ListActivity.this);
				userUid = AppDatabase.getInstance().getUserId(deviceId);
				String channelId = AppDatabase.getInstance().getChannelId(
						AppSession.getInstance().getDeviceId(getApplicationContext()),
						getApplicationContext());

				JSONObject parent = new JSONObject();
				JSONObject child = buildCategoryRequest(channelId, start, "10", userUid, searchText, categoryId);

				parent.put("type", "shortContentJson");
				parent.put("data", child);
				Utils.logMessage("d", "user load more json", parent.toString());

				if (!Utils.isSeamlessDataAllowed(ListActivity.this)) {
					return "offline";
				}
				responseText = apiClient.postRequest(parent.toString(), "GetCategoryContent.aspx", 276);

				if (responseText != null && !responseText.equalsIgnoreCase("timedout")) {
					fnParseCategoryJsonRes(parseJson(responseText));

					// displayLimit becomes the page size capped at 10, the number of items
					// onPostExecute copies.
					if (AppSession.getInstance().getDataStore().getMap().size() < 10)
						displayLimit = AppSession.getInstance().getDataStore().getMap().size();
					else
						displayLimit = 10;

					responseText.contains("\"resp\"");
				}
			} catch (Exception e) {
				Utils.logException(e, "LoadMoreCategoryItemsTask-doInBack", "ListActivity");
				return null;
			}
			return responseText;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					// Appends up to displayLimit items from the store, which holds only this page,
					// skipping cids already shown.
					if (!result.equalsIgnoreCase("timedout") && !result.equalsIgnoreCase("offline")) {
						if (AppSession.getInstance().getDataStore().getMap().size() > 0) {
							for (int i = 0; i < displayLimit; i++) {
								if (!Utils.containsCid(displayedItems, AppSession.getInstance().getDataStore().getMap().get(i).getCid())) {
									displayedItems.add(AppSession.getInstance().getDataStore().getMap().get(i));
								}
							}
							if (currentListAdapter() != null) {
								currentListAdapter().notifyDataSetChanged();
							}
						}

						if (bookmarksLoaded) {
							Utils.logMessage("d", "is webClipper required", "=" + bookmarksLoaded);
							if (AppSession.getInstance().isWebClipperAllowed())
								webClipperSection.setVisibility(View.VISIBLE);
						} else {
							Utils.logMessage("d", "is webClipper required", "=" + bookmarksLoaded);
							webClipperSection.setVisibility(View.GONE);
						}

						Utils.logMessage("d", "size of datavao list", "=" + displayedItems.size());
						Utils.logMessage("d", "WORKING WELL TILL HERE", "");
					}
				} catch (Exception e) {
					Utils.logException(e, "LoadMoreTask", "ListActivity");
				}
			}
			// A reply with a resp key closes category paging, and resp "4" also removes the
			// footer. Any other result reopens the gate.
			if (result != null && result.contains("\"resp\"")) {
				canLoadMoreCategory = false;
				try {
					JSONObject jsonObject = new JSONObject(result);

					if (jsonObject.optString("resp").equals("4")) {
						mainListView.removeFooterView(footerView);
						onNoMoreContent();
					}
				} catch (Exception e) {
					Utils.logException(e, "LoadMoreTask", "ListActivity");
				}
			} else {
				canLoadMoreCategory = true;
			}
			if (currentListAdapter() != null)
				currentListAdapter().notifyDataSetChanged();
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				if (currentListAdapter() != null)
					currentListAdapter().notifyDataSetChanged();
				try {
					mainListView.removeFooterView(footerView);
					mainListView.addFooterView(footerView);
				} catch (Exception e) {
					Utils.logException(e, "LoadMoreCategoryItemsTask-Pre1", "ListActivity");
				}

				// Clearing the shared store means that after parsing it holds only the new page,
				// which onPostExecute copies from index 0.
				AppSession.getInstance().getDataStore().getMap().clear();

				canLoadMoreCategory = false;

				if (currentListAdapter() != null)
					currentListAdapter().notifyDataSetChanged();
			} catch (Exception e) {
				Utils.logException(e, "LoadMoreCategoryItemsTask-Pre2", "ListActivity");
			}
		}
	}

	// Hides the top bar while the list is dragged up and shows it again when dragged down
	public class ListTouchHandler extends
			GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
		public float currentY;
		public boolean scrollEnabled;
		public float lastY = -1.0F;

		public ListTouchHandler(Context context) {
			this(context, null);
		}

		public ListTouchHandler(Context context, GestureDetector gestureDetect) {
			if (gestureDetect == null)
				new GestureDetector(context, this);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			Utils.logMessage("d", "on scroll", "gesture detector");
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		/**
		 * On move, it treats the list measured with unspecified specs as one row high to estimate
		 * total content height. For example, a 200 px measure with 12 items and 2 px dividers
		 * gives 2424 px. Only content taller than the list allows hiding. A finger moving up more
		 * than 3 px hides the top bar; moving down more than 3 px shows it again.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				try {
					ListAdapter adapter = mainListView.getAdapter();
					if (adapter != null) {
						mainListView.measure(View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));
						int totalHeight = mainListView.getMeasuredHeight() * adapter.getCount() + adapter.getCount() * mainListView.getDividerHeight();

						if (totalHeight > mainListView.getHeight()) {
							scrollEnabled = true;
						} else {
							scrollEnabled = false;
						}

						// Raw screen coordinates are used, so moving the list doesn't change the
						// reference point between events.
						currentY = event.getRawY();

						if (lastY != -1.0F && scrollEnabled) {
							if (lastY > currentY + 3.0F) {
								if (topBar.getVisibility() != View.GONE) {
									topBar.setVisibility(View.GONE);
									topBar.setAnimation(AnimationUtils
											.loadAnimation(ListActivity.this,
													R.anim.slide_bottom_to_top));
									// Hiding the bar while the search bar is open also hides the
									// keyboard, since the field is no longer visible.
									if (searchLayout.getVisibility() == View.VISIBLE)
										hideKeyboard();
								}
							} else if (lastY + 3.0F < currentY) {
								if (topBar.getVisibility() != View.VISIBLE) {
									topBar.setVisibility(View.VISIBLE);
									topBar.setAnimation(AnimationUtils
											.loadAnimation(ListActivity.this,
													R.anim.slide_top_to_bottom));
								}
							}
						}
					}
					lastY = currentY;
				} catch (Exception e) {
					lastY = currentY;
				}
				break;

			// Lifting the finger resets the reference point, so the next drag starts fresh, and
			// closes both side menus.
			case MotionEvent.ACTION_UP:
				lastY = -1.0F;
				categoriesListView.setVisibility(View.GONE);
				filterListView.setVisibility(View.GONE);
				break;
			}

			// Returns false, so the list still receives the touch and scrolls normally.
			return false;
		}
	}

	/**
	 * Lists the session's categories with the light font and icons of the session's menu icon
	 * size.
	 */
	public class CategoryMenuAdapter extends BaseAdapter {
		public LayoutInflater inflater = LayoutInflater.from(ListActivity.this);
		public ArrayList<CategoryVO> categories = new ArrayList<CategoryVO>();

		public CategoryMenuAdapter(ArrayList<CategoryVO> categories) {
			this.categories = categories;
		}

		@Override
		public int getCount() {
			return categories.size();
		}

		@Override
		public Object getItem(int position) {
			return categories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CategoryVO category = (CategoryVO) getItem(position);
			View itemView = inflater.inflate(R.layout.sliding_menu_item, null);
			TextView category_text = (TextView) itemView
					.findViewById(R.id.menu_description);
			ImageView category_image = (ImageThumbLayout) itemView
					.findViewById(R.id.imageicon);
			category_image.getLayoutParams().width = AppSession.getInstance()
					.getMenuIconSize();
			category_image.getLayoutParams().height = AppSession.getInstance()
					.getMenuIconSize();
			category_text.setTypeface(lightFont);
			category_text.setText(category.getName());
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					webClipperEnabled = true;
					// In knowledge base mode only the knowledge base entry responds: it leaves
					// that mode, refreshes the user and sync tokens and opens HomePackageActivity.
					if (AppSession.getInstance().isKnowledgeBaseMode()) {
						if (category.getName().equals(getResources().getString(
								R.string.knowledge_base))) {
							AppSession.getInstance().setKnowledgeBaseMode(false);
							AppSession.getInstance().setUserToken(apiClient.getUserJson(ListActivity.this));
							AppSession.getInstance().setCurrentSection("");
							AppSession.getInstance().setSyncToken(AppDatabase.getInstance().getSyncToken());
							Intent intent = new Intent(ListActivity.this, HomePackageActivity.class);
							Utils.startActivityAndMaybeFinish(ListActivity.this, intent, true);
						}
					} else if (!category.getName().equalsIgnoreCase(categoryNameText.getText().toString())) {
						cachedCategoryItems.clear();
						AppSession.getInstance().getDataStore().getMap().clear();
						displayedItems.clear();
						mainListView.setAdapter(null);
						AppSession.getInstance().setCurrentSection(category.getName());
						Intent intent = new Intent(ListActivity.this,
								ListActivity.class);
						intent.putExtra("categoryname",
								Utils.decodeUnicodeEscapes(category.getName()));
						intent.putExtra("categoryid", category.getCategoryId());
						intent.putExtra("topbarCategoryChange", true);

						intent.putExtra("categorydesc",
								Utils.decodeUnicodeEscapes(category
										.getDescription()));

						// A category marked new, or with new content, is marked seen and written
						// back at the same index in the saved metadata. A category not found
						// there, index -1, is not saved.
						if (category.isNewCategory() || category.isNewCatContent()) {
							category.setNewCategory(false);
							category.setNewCatContent(false);
							category.setSeen(true);
							ArrayList<CategoryVO> categoryList = AppDatabase.getInstance()
									.getMetaVO().getCategoryarray();

							int i = Utils.indexOfCategory(categoryList, category);
							if (i != -1) {
								categoryList.remove(i);
								categoryList.add(i, category);
								AppSession.getInstance().getMetaVO().setCategoryarray(categoryList);
								AppDatabase.getInstance().saveMetaVO(
										AppSession.getInstance().getMetaVO());
							}
						}

						// Reports the category access through a background task, starting from
						// "0", before the new screen opens.
						Utils.startContentDownloadTask(ListActivity.this, "categoryAccessed", "",
								"GetCategoryContent.aspx", 9078, category.getCategoryId(), "0");

						Utils.startActivityAndMaybeFinish(ListActivity.this, intent, false);
					}

					categoriesListView.setAnimation(AnimationUtils
							.loadAnimation(ListActivity.this,
									R.anim.slide_bottom_to_top));
					categoriesListView.setVisibility(View.GONE);
				}
			});
			return itemView;
		}
	}

	/**
	 * Lists the filter codes from addFilterTypes. The row matching the session filter is drawn red
	 * and the others grey; tapping a row applies that filter through FilteredContentTask2.
	 */
	public class FilterMenuAdapter extends BaseAdapter {
		public LayoutInflater inflater = LayoutInflater.from(ListActivity.this);
		public ArrayList<String> filterTypes;

		public FilterMenuAdapter() {
			this.filterTypes = new ArrayList<String>();
			addFilterTypes(filterTypes);
		}

		@Override
		public int getCount() {
			return filterTypes.size();
		}

		@Override
		public Object getItem(int position) {
			return filterTypes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String filterType = (String) getItem(position);
			View itemView = inflater.inflate(R.layout.sliding_menu_item, null);
			TextView filter_text = (TextView) itemView
					.findViewById(R.id.menu_description);
			ImageView filter_image = (ImageView) itemView
					.findViewById(R.id.menu_icon);
			filter_image.getLayoutParams().width = AppSession.getInstance()
					.getMenuIconSize();
			filter_image.getLayoutParams().height = AppSession.getInstance()
					.getMenuIconSize();
			filter_text.setTypeface(lightFont);
			if (filterType.equalsIgnoreCase("v")) {
				filter_text.setText(getResources().getString(R.string.video));
			} else if (filterType.equalsIgnoreCase("audio")) {
				filter_text.setText(getResources().getString(R.string.audio));
			} else if (filterType.equalsIgnoreCase("p")) {
				filter_text.setText(getResources().getString(R.string.presentation));
			} else if (filterType.equalsIgnoreCase("pdf")) {
				filter_text.setText(getResources().getString(R.string.pdf));
			} else if (filterType.equalsIgnoreCase("q")) {
				filter_text.setText(getResources().getString(R.string.quiz));
			} else if (filterType.equalsIgnoreCase("s")) {
				filter_text.setText(getResources().getString(R.string.survey));
			} else if (filterType.equalsIgnoreCase("embed")) {
				filter_text.setText(getResources().getString(R.string.embed));
			} else if (filterType.equalsIgnoreCase("n")) {
				filter_text.setText(getResources().getString(R.string.article));
			} else if (filterType.equalsIgnoreCase("article")) {
				filter_text.setText(getResources().getString(R.string.url));
			} else if (filterType.equalsIgnoreCase("ig")) {
				filter_text.setText(getResources().getString(R.string.image_gallery));
			} else if (filterType.equalsIgnoreCase("text")) {
				filter_text.setText(getResources().getString(R.string.message));
			} else if (filterType.equalsIgnoreCase("bookmarked")) {
				filter_text.setText(getResources().getString(R.string.bookmarked));
			} else if (filterType.equalsIgnoreCase("seen")) {
				filter_text.setText(getResources().getString(R.string.seen));
			} else if (filterType.equalsIgnoreCase("unseen")) {
				filter_text.setText(getResources().getString(R.string.unseen));
			} else if (filterType.equalsIgnoreCase("synchronised")) {
				filter_text.setText(getResources().getString(R.string.synchronizedd));
			} else if (filterType.equalsIgnoreCase("form")) {
				filter_text.setText(getResources().getString(R.string.enquiry_form));
			}

			if (filterType.equalsIgnoreCase(AppSession.getInstance().getFilterType())) {
				filter_text.setTextColor(Color.RED);
			} else {
				filter_text.setTextColor(getResources().getColor(R.color.dgray));
			}

			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((TextView) v.findViewById(R.id.menu_description))
							.setTextColor(Color.RED);
					// Requests a redraw. The session filter is set below, before the rows are
					// rebuilt, so only the tapped row stays red.
					notifyDataSetChanged();

					AppSession.getInstance().setFilterType(filterType);
					// Empties the filter results before the new filter task fills them.
					filterItems.clear();
					new FilteredContentTask2(ListActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					filterListView.setAnimation(AnimationUtils
							.loadAnimation(ListActivity.this,
									R.anim.slide_bottom_to_top));
					filterListView.setVisibility(View.GONE);
				}
			});
			return itemView;
		}
	}

	public class GetInboxContentTask extends AsyncTask<String, String, String> {
		public String responseText;
		public String pageSize = "10";
		public GifImageView progressImage = (GifImageView) findViewById(R.id.thumbnailprogress);

		@Override
		public String doInBackground(String... params) {
			try {
				String channelId = AppDatabase.getInstance().getChannelId(
						AppSession.getInstance().getDeviceId(getApplicationContext()),
						getApplicationContext());

				pageSize = "10";
				String userUid = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(getApplicationContext()));

				// Clears the activity's search text, so later paging isn't tied to an earlier
				// search.
				searchText = "";
				JSONObject parent = buildInboxRequest(channelId, inboxId, pageSize, userUid);

				Utils.logMessage("d", "user json", parent.toString());
				if (!Utils.isSeamlessDataAllowed(ListActivity.this)) {
					return "offline";
				}
				responseText = apiClient.postRequest(parent.toString(), "ContentInbox.aspx", 276);

				if (responseText != null
						&& !responseText.equalsIgnoreCase("timedout")) {
					if (inboxItems != null && inboxItems.size() > 0)
						inboxItems.clear();
					inboxItems = AppDatabase.getInstance().getInboxItems();
					storeInboxResponse(responseText);
				}
			} catch (JSONException e1) {
				Utils.logException(e1, "GetInboxContent-doInBack-JSONEx", "ListActivity");
			} catch (Exception e) {
				Utils.logException(e, "GetInboxContent-doInBack-Ex", "ListActivity");
			}
			return responseText;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				String errorMessage;

				if (result != null && !result.equalsIgnoreCase("timedout") && !result.equalsIgnoreCase("offline")) {
					storeInboxResponse(result);

					// Rebuilds the shown list from the first loadedInboxCount items, dropping
					// duplicates by inbox id, then binds a fresh adapter and rebuilds the menus.
					displayedItems.clear();

					for (int i = 0; i < loadedInboxCount; i++) {
						if (!Utils.containsInboxId(displayedItems, loadedInboxItems.get(i).getInbox_id()))
							displayedItems.add(loadedInboxItems.get(i));
					}

					if (displayedItems.size() > 0) {
						setListAdapter(new ListItemAdapter(ListActivity.this,
								ListActivity.this, 0, displayedItems, appVO));

						if (currentListAdapter() != null) {
							currentListAdapter().notifyDataSetChanged();
							mainListView.setAdapter(currentListAdapter());
						} else {
							mainListView.setAdapter(currentListAdapter());
						}

						setupSideMenus();
					}

					AppDatabase.getInstance().clearPending();
					if (currentListAdapter() != null
							&& newContentSection.getVisibility() != View.VISIBLE) {
						currentListAdapter().notifyDataSetChanged();
					}

					try {
						JSONObject jsonObject = new JSONObject(result);
						if (jsonObject.has("resp")) {
							// A resp of "4" means no content, and "0" or "1" server unreachable.
							// Any other resp leaves the message empty, which becomes server
							// unreachable below. A reply without resp gives no content.
							String respString = jsonObject.optString("resp");
							if (!respString.equals("0") && !respString.equals("1")) {
								if (respString.equals("4")) {
									errorMessage = getResources().getString(R.string.no_content);
								} else {
									errorMessage = "";
								}
							} else {
								errorMessage = getResources().getString(R.string.server_unreachable);
							}
						} else {
							errorMessage = getResources().getString(R.string.no_content);
						}
					} catch (Exception e) {
						Utils.logException(e, "GetInboxContent-PostExec", "ListActivity");
						errorMessage = "";
					}
				} else if ("offline".equalsIgnoreCase(result)) {
					errorMessage = getResources().getString(R.string.you_are_offline);
				} else if ("timedout".equalsIgnoreCase(result)) {
					errorMessage = getResources().getString(R.string.connection_timeout_exception);
				} else {
					errorMessage = "";
				}

				// The message shows only when the spinner was visible and both the cached and
				// loaded inbox lists are empty.
				if (progressImage != null
						&& progressImage.getVisibility() == View.VISIBLE) {
					progressImage.setVisibility(View.GONE);
					if (inboxItems.size() == 0 && loadedInboxItems.size() == 0) {
						String message = errorMessage.equalsIgnoreCase("")
								? getResources().getString(R.string.server_unreachable) : errorMessage;
						contentStatsText.setText(message);
						HeightAnimation animation = new HeightAnimation(
								contentStatsText, 1000, 0);
						animation.setStartHeight(contentStatsText.getHeight());
						contentStatsText.startAnimation(animation);
					}
				}
			} catch (Exception e) {
				Utils.logException(e, "GetInboxContent-PostExec1", "ListActivity");
			}
			// Inbox paging opens after every first load, failure included, and the pull-to-refresh
			// spinner stops.
			canLoadMoreInbox = true;

			try {
				if (currentListAdapter() != null) {
					currentListAdapter().notifyDataSetChanged();
				}
				swipeRefreshLayout.setRefreshing(false);
			} catch (Exception exception) {
				Utils.logException(exception, "GetInboxContent-PostExec2", "ListActivity");
			}
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			try {
				// With no cached inbox the spinner shows. Otherwise the cached rows are redrawn,
				// or bound when no adapter exists yet.
				if (inboxItems != null && inboxItems.size() == 0
						|| inboxItems.isEmpty()) {
					try {
						progressImage.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						progressImage.setVisibility(View.VISIBLE);
					}
				} else {
					if (inboxItems != null && inboxItems.size() > 0
							&& displayedItems.size() > 0) {
						if (currentListAdapter() != null) {
							currentListAdapter().notifyDataSetChanged();
						} else {
							setListAdapter(new ListItemAdapter(ListActivity.this,
									ListActivity.this, 0, displayedItems, appVO));

							mainListView.setAdapter(currentListAdapter());
						}
					}
				}
			} catch (Exception e) {
				Utils.logException(e, "GetInboxContent-PreExec", "ListActivity");
			}
		}
	}

	public class GetLibraryTask extends AsyncTask<String, String, String> {
		public GifImageView progressImage;

		/**
		 * Resets the total to unknown when the task is built, before any reply sets it;
		 * construction must happen on the UI thread because of findViewById.
		 */
		public GetLibraryTask() {
			totalResultCount = -1;
			progressImage = (GifImageView) findViewById(R.id.thumbnailprogress);
		}

		@Override
		public String doInBackground(String... params) {
			String result = null;
			String jsonRequest2;
			try {
				deviceId = AppSession.getInstance().getDeviceId(ListActivity.this);
				userUid = AppDatabase.getInstance().getUserId(deviceId);
				String channelId = AppDatabase.getInstance().getChannelId(
						AppSession.getInstance().getDeviceId(getApplicationContext()),
						getApplicationContext());

				JSONObject parent = new JSONObject();
				// Always asks for the first 10 items from index 0; params[1] is the search text,
				// "" for a plain load.
				JSONObject child = buildCategoryRequest(channelId, "0", "10", userUid, params[1], categoryId);
				parent.put("type", "shortContentJson");
				parent.put("data", child);
				Utils.logMessage("d", "user load more json", parent.toString());
				jsonRequest2 = parent.toString();
			} catch (JSONException e1) {
				Utils.logException(e1, "", "");
				jsonRequest2 = null;
			}
			if (jsonRequest2 != null) {
				try {
					String responseText;
					if (Utils.isSeamlessDataAllowed(ListActivity.this)) {
						responseText = apiClient.postRequest(jsonRequest2, "GetCategoryContent.aspx", 276);

						if (responseText != null
								&& !responseText.equalsIgnoreCase("timedout")) {
							JSONObject jsonObject = new JSONObject(responseText);
							try {
								totalResultCount = Integer.parseInt(jsonObject
										.optString("total_result_count"));
							} catch (NumberFormatException e) {
							}

							if (jsonObject.has("module_content")) {
								JSONArray contentArray = jsonObject.optJSONArray("module_content");
								if (contentArray != null) {
									// The cached rows are cleared and then read again before
									// parsing, so updateCachedCategoryItems compares against what
									// the database holds.
									if (cachedCategoryItems.size() > 0) {
										cachedCategoryItems.clear();
									}
									if (contentArray.length() <= 0) {
										totalResultCount = -1;
										// An empty content array becomes a resp "4" reply, which
										// onPostExecute turns into the no-content state.
										responseText = "{\"resp\":\"4\"}";
									} else {
										cachedCategoryItems = AppDatabase.getInstance().getCategoryItems(categoryId);

										apiClient.parseContentArray(
												AppSession.getInstance().getDataStore()
														.getMap(), contentArray,
												ListActivity.this, true, false, true,
												categoryId, jsonObject.optString("total_result_count"));

										updateCachedCategoryItems("10", responseText);
									}
								}
							}
						}
					} else {
						responseText = "offline";
					}
					result = responseText;
				} catch (Exception e) {
					Utils.reportError(9078, "Error GetLibraryTask in ListActivity: GetCategoryContent.aspx"
							+ e.toString(), AppSession.getInstance()
							.getDeviceId(ListActivity.this),
							ListActivity.this, e);
					Utils.logException(e, "", "");
				}
			}
			return result;
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				newItemsShown = 0;
				if (progressImage != null && progressImage.getVisibility() == View.VISIBLE) {
					progressImage.setVisibility(View.GONE);
				}

				if (result != null) {
					if (result.equalsIgnoreCase("timedout")
							|| result.equalsIgnoreCase("offline")) {

						// Offline or timeout shows its message and animates the notice in when
						// hidden and not empty; the list keeps its items.
						if (result.equalsIgnoreCase("offline")) {
							contentStatsText.setText(getResources().getString(R.string.you_are_offline));
						} else if (result.equalsIgnoreCase("timedout")) {
							contentStatsText.setText(getResources().getString(R.string.connection_timeout_exception));
						}

						if (contentStatsText.getVisibility() != View.VISIBLE) {
							HeightAnimation animation = new HeightAnimation(
									contentStatsText, 1000, 0);
							animation.setStartHeight(contentStatsText.getHeight());
							if (!contentStatsText.getText().toString().equals("")) {
								contentStatsText.startAnimation(animation);
							}
						}
					}

					// With no cached rows, the first displayLimit store items not yet shown are
					// added and a new adapter is bound.
					if (cachedCategoryItems.size() == 0) {
						for (int i = 0; i < displayLimit; i++) {
							if (i < AppSession.getInstance().getDataStore().getMap().size()
									&& !Utils.containsCid(displayedItems, AppSession.getInstance().getDataStore().getMap().get(i).getCid())) {
								displayedItems.add(AppSession.getInstance().getDataStore().getMap().get(i));
							}
						}
						if (displayedItems.size() > 0) {
							setListAdapter(new ListItemAdapter(ListActivity.this,
									ListActivity.this, 0, displayedItems, appVO));
							mainListView.setAdapter(currentListAdapter());
						}
					} else if (newItemsDelta > 0) {
						LinkedList<DataVO> newDataVoList = new LinkedList<DataVO>();

						// Items ahead of the first already shown item are new
						for (int i = 0; i < AppSession.getInstance().getDataStore().getMap().size(); i++) {
							if (Utils.containsCid(displayedItems, AppSession.getInstance().getDataStore().getMap().get(i).getCid()))
								break;
							newDataVoList.add(AppSession.getInstance().getDataStore().getMap().get(i));
							newItemsShown++;
						}

						currentListAdapter().mergeItems(AppSession.getInstance().getDataStore().getMap(), newDataVoList);

						for (int i = newDataVoList.size() - 1; i >= 0; i--) {
							currentListAdapter().addToTop(newDataVoList.get(i));
						}

						// One item uses the singular text and 2 to 9 the plural. Ten or more show
						// one less with a plus: 12 shows "11+".
						if (newItemsShown == 1) {
							newContentText.setText(newItemsShown
									+ getResources().getString(
											R.string.ListActivity_new_content));
						} else if (newItemsShown > 1 && newItemsShown < 10) {
							newContentText.setText(newItemsShown
									+ getResources().getString(
											R.string.ListActivity_new_contents));
						} else if (newItemsShown >= 10) {
							newContentText.setText(newItemsShown - 1
									+ "+"
									+ getResources().getString(
											R.string.ListActivity_new_contents));
						}
						// Reset so the scroll shift below is skipped when ten or more items
						// arrived.
						if (newItemsShown >= 10) {
							newItemsShown = 0;
						}

						newContentSection.setVisibility(View.VISIBLE);
						newContentSection.startAnimation(AnimationUtils.loadAnimation(
								ListActivity.this, R.anim.zoom_in));
					}

					// -2 rebuilds the list from the store. -1 removes the item at each index and
					// inserts the store's item there, replacing it in place. An index past the end
					// throws, and the exception is logged for that index only.
					if (newItemsDelta < 0) {
						if (newItemsDelta == -2) {
							displayedItems.clear();
						}
						for (int i = 0; i < AppSession.getInstance().getDataStore().getMap().size(); i++) {
							try {
								if (newItemsDelta == -1) {
									displayedItems.remove(i);
								}
								displayedItems.add(i, AppSession.getInstance().getDataStore().getMap().get(i));
							} catch (IndexOutOfBoundsException outOfBoundsException) {
								Utils.logException(outOfBoundsException, "onPostExecute", "ListActivity");
							}
						}
					}

					canLoadMoreCategory = true;
					// A known total no larger than displayLimit means everything is on screen: the
					// footer goes and the notice hides. Example: total 7 with displayLimit 7.
					if (totalResultCount != -1 && totalResultCount <= displayLimit) {
						mainListView.removeFooterView(footerView);
						if (contentStatsText.getVisibility() == View.VISIBLE) {
							HeightAnimation animation = new HeightAnimation(
									contentStatsText, 500, 1);
							animation.setStartHeight(contentStatsText.getHeight());
							contentStatsText.startAnimation(animation);
						}
					} else if (!result.equalsIgnoreCase("timedout")
							&& !result.equalsIgnoreCase("offline")
							&& totalResultCount == -1) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject.has("resp")) {
								// Resp "4" with an unknown total means the category is empty, so
								// cache, store and lists are all cleared.
								if (jsonObject.optString("resp").equals("4")) {
									contentStatsText.setText(getResources()
											.getString(R.string.no_content));
									AppDatabase.getInstance().deleteCategoryItems(categoryId);
									AppSession.getInstance().getDataStore().getMap().clear();
									cachedCategoryItems.clear();
									displayedItems.clear();
								} else {
									contentStatsText.setText(getResources()
											.getString(R.string.server_unreachable));
								}
							}
						} catch (Exception e) {
							contentStatsText.setText(getResources()
									.getString(R.string.server_unreachable));
						}

						if (contentStatsText.getVisibility() != View.VISIBLE) {
							HeightAnimation animation = new HeightAnimation(
									contentStatsText, 700, 0);
							animation.setStartHeight(contentStatsText.getHeight());
							if (!contentStatsText.getText().toString().equals("")) {
								contentStatsText.startAnimation(animation);
							}
						}
					} else if (!result.equalsIgnoreCase("offline")
							&& !result.equals("timedout")
							&& contentStatsText.getVisibility() == View.VISIBLE) {
						HeightAnimation animation = new HeightAnimation(
								contentStatsText, 500, 1);
						animation.setStartHeight(contentStatsText.getHeight());
						contentStatsText.startAnimation(animation);
					}
					if (currentListAdapter() != null)
						currentListAdapter().notifyDataSetChanged();
					if (newItemsShown > 0) {
						// Shifts the position by the number of items put on top, so the rows being
						// read stay in view: first visible 2 with 3 new items selects row 5.
						int pos = mainListView.getFirstVisiblePosition() + newItemsShown;
						if (pos < currentListAdapter().getCount())
							mainListView.setSelectionFromTop(pos, 0);
					}

				} else {
					contentStatsText.setText(getResources().getString(R.string.server_unreachable));
					if (contentStatsText.getVisibility() != View.VISIBLE) {
						HeightAnimation animation = new HeightAnimation(contentStatsText, 1000, 0);
						animation.setStartHeight(contentStatsText.getHeight());
						contentStatsText.startAnimation(animation);
					}
				}
			} catch (Exception e) {
				if (currentListAdapter() != null)
					currentListAdapter().notifyDataSetChanged();
				Utils.reportError(9078, "Error PostExecute GetLibraryTask in ListActivity: GetCategoryContent.aspx" + e.toString(), AppSession.getInstance()
						.getDeviceId(ListActivity.this), ListActivity.this, e);
				Utils.logException(e, "", "");
			}

			try {
				swipeRefreshLayout.setRefreshing(false);
			} catch (Exception exception) {
			}
			// Always runs, so category paging is allowed again and the menus, with the
			// currentItems snapshot, are rebuilt after every first load.
			isSearchAllowed = true;
			setupSideMenus();
		}

		@Override
		public void onPreExecute() {
			try {
				// The spinner shows after a menu category pick, or whenever nothing is shown yet.
				if (webClipperEnabled)
					progressImage.setVisibility(View.VISIBLE);
				if (displayedItems.size() != 0 && !displayedItems.isEmpty()) {
					if (cachedCategoryItems.size() > 0 && displayedItems.size() > 0) {
						setListAdapter(new ListItemAdapter(ListActivity.this,
								ListActivity.this, 0, displayedItems, appVO));

						mainListView.setAdapter(currentListAdapter());
					}
				} else {
					progressImage.setVisibility(View.VISIBLE);
				}
				// Blocks category load-more until onPostExecute, so paging can't race the first
				// page.
				isSearchAllowed = false;
			} catch (Exception e) {
				Utils.reportError(9078,
						"Error onPreExecute GetLibraryTask in ListActivity: GetCategoryContent.aspx" + e.toString(),
						AppSession.getInstance()
								.getDeviceId(ListActivity.this),
						ListActivity.this, e);
			}
		}

		@Override
		public void onCancelled() {
		}
	}

	public class ResumeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action is tested on its own. A broadcast without the expected bundle throws,
			// and the exception is logged.
			try {
				if (intent.getAction().equals("action_update_comment_count")) {
					int commentCount = intent.getExtras().getBundle("bundle").getInt("commentsCount");
					String cid = intent.getExtras().getBundle("bundle").getString("cid");
					// Updates the first shown item with that cid and redraws; an empty cid or list
					// is ignored.
					if (!TextUtils.isEmpty(cid) && displayedItems != null && displayedItems.size() > 0) {
						for (int i = 0; i < displayedItems.size(); i++) {
							if (displayedItems.get(i).getCid().equals(cid)) {
								displayedItems.get(i).setComments(commentCount);
								break;
							}
						}
						currentListAdapter().notifyDataSetChanged();
					}
				}
				if (intent.getAction().equals("action_update_likes_views")) {
					int likesCount = intent.getExtras().getBundle("bundle").getInt("like_count");
					String cid = intent.getExtras().getBundle("bundle").getString("cid");
					if (!TextUtils.isEmpty(cid) && displayedItems != null && displayedItems.size() > 0) {
						for (int i = 0; i < displayedItems.size(); i++) {
							if (displayedItems.get(i).getCid().equals(cid)) {
								displayedItems.get(i).setLikes(likesCount);
								break;
							}
						}
						currentListAdapter().notifyDataSetChanged();
					}
				}
				if (intent.getAction().equals("action_update_likes_views_on_list")) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							currentListAdapter().notifyDataSetChanged();
						}
					});
				}
				if (intent.getAction().equals("Refresh_Update_Also_Seen_Count")) {
					Bundle extras = intent.getExtras().getBundle("bundle");
					// Passes the position and the addMeToList flag to the adapter's
					// updateAlsoSeenBy on the UI thread.
					final int listItemPos = extras.getInt("itemPosition");
					final boolean addMeToList = extras.getBoolean("addMeToList");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							currentListAdapter().updateAlsoSeenBy(listItemPos, addMeToList);
						}
					});
				}
				if (intent.getAction().equals("action_delete_feed_success")) {
					// Dismisses the delete dialog and removes the row at the position sent with
					// the delete request.
					confirmDialog.dismiss();
					final int listItemPos = intent.getExtras().getBundle("bundle").getInt("itemPosition");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							currentListAdapter().removeItem(listItemPos);
						}
					});
				}
				if (intent.getAction().equals("action_delete_feed_failed")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On failure the dialog is dismissed and a toast shown only when the
							// dialog is still open.
							if (confirmDialog.isShowing()) {
								confirmDialog.dismiss();
								Toast.makeText(
										ListActivity.this,
										getResources().getString(
												R.string.problem_occured_action_not_completed),
										Toast.LENGTH_SHORT)
										.show();
							}
						}
					});
				}
				if (intent.getAction().equals("load_specific_cid")) {
					intent.getExtras().getBundle("bundle").getInt("itemPosition");
				}
				if (intent.getAction().equals("finish_all_activities_close_app")) {
					finish();
				}
				if (intent.getAction().equals("action_bookmark_unsuccessful")) {
					final int position = intent.getExtras().getBundle("bundle").getInt("itemPosition");
					// Position -1 is ignored; any other position is passed to the adapter's
					// toggleBookmark on the UI thread.
					if (position != -1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								currentListAdapter().toggleBookmark(position);
							}
						});
					}
				}
				if (intent.getAction().equals("action_bookmark_successful")) {
					final int position = intent.getExtras().getBundle("bundle").getInt("itemPosition");
					// Position -1 is ignored; otherwise the adapter's removeAt runs at that
					// position on the UI thread.
					if (position != -1) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								currentListAdapter().removeAt(position);
							}
						});
					}
				}
			} catch (Exception e) {
				Utils.logException(e, "onReceive", "ListActivity");
			}
		}
	}
}
