/*
 * Shows a paged, searchable, multi-select list of users fetched from a community endpoint, and
 * sends a recommendation of the current content id to the users picked. onCreate looks up the
 * views and then starts GetUserListTask. That task builds a getUserList JSON request from the
 * shared startIndex and searchText fields, posts it, parses the reply into rows and hands them to
 * the list view and adapter. Scrolling, searching and clearing the search each change startIndex
 * or searchText and then start a fresh task; onLoadMore moves on by 20 only when the last page
 * came back full. The done button starts SetRecommendTask with the adapter's selected ids and
 * shows a success sheet that closes itself after five seconds.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.views.EndlessUserListView;
import com.cysaro.dronalite.views.EndlessUserListView.OnLoadMoreListener;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.UserListRow;
import com.cysaro.ijp.R;

import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.notification.NotificationHelper;
import app.category.UserListAdapter;
import app.data.AppDatabase;
import app.image.ImageLoader;
import app.net.ApiClient;
import sheets.SuccessSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.magicwerk.brownies.collections.GapList;

import pl.droidsonroids.gif.GifImageView;

public class UserListActivity extends AbstractAppPauseActivity implements OnLoadMoreListener, OnClickListener, OnItemClickListener {

    /**
     * Application metadata taken from the session; init reads its header style to pick the done
     * icon colour.
     */
    public AppVO appInfo;

    public RelativeLayout topBar, closeSearchLay, doneButtonLay, noUserFoundStrip;
    public TextView noUsersFoundText;
    public TextView topBarTitle, noUserFoundText;
    public ImageView searchNowIcon;
    public RelativeLayout backButtonLay;
    public ImageThumbLayout topBarLogo;
    public EditText searchEditText;
    /**
     * Static, so every instance shares these; onDestroy clears them only when they still belong to
     * that instance.
     */
    public static RelativeLayout searchMainLay, searchContainer;
    public Typeface fontLight, fontSemiBold, fontMedium;
    public ImageView doneIcon;
    public EndlessUserListView userListView;
    public List<UserListRow> userRows;
    /**
     * selectedCount is copied from the adapter's selectedIds size on each item click. The two
     * heights are read from layout params in setupTopBar, and searchContainerHeight is passed to
     * the adapter built after it.
     */
    public int selectedCount, topBarHeight, searchContainerHeight;
    public GifImageView thumbnailProgress, footerProgress;
    public UserListAdapter userListAdapter;

    Map<String, String> postRegisterMap = new HashMap<String, String>();
    Map<String, String> postCidMap = new HashMap<String, String>();
    private List<String> customDetailsList = new ArrayList<String>();
    /**
     * Starts at 1 and grows by 10 on each onLoadMore, so the footer spinner logic (loadCount > 10)
     * applies from the first load-more on (1 becomes 11).
     */
    public int loadCount = 1;
    /**
     * Length of the last user_list array parsed, counting entries dropped for a blank name.
     * onLoadMore resets it to 0 so that repeated scroll callbacks send no new request until a
     * reply sets it again.
     */
    public int rowCount = 0;
    /**
     * startIndex holds the decimal row offset as text, where "0" means the first page; an empty
     * searchText means an unfiltered list.
     */
    public String startIndex = "0", searchText = "";
    public String contentId = "";

    public static boolean isLoadingActive;

    public SetRecommendTask setRecommendTask;
    public GetUserListTask userListTask;
    public FinishReceiver finishReceiver;
    public SharedPreferences pauseResumePrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is reported with code 9086, and the activity stays up with
        // whatever was already built.
        try {
            super.onCreate(savedInstanceState);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

            setContentView(R.layout.all_user_list);
            appInfo = AppSession.getInstance().getMetaVO().getApplicationVO();
            ActivityHelper.setupActivity(this);

            // Phones are locked to portrait; tablets keep their free rotation.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            app.data.ActivityHelper.init(this);
            finishReceiver = new FinishReceiver();

            // The id of the content being recommended; it stays "" when no extras arrive and is
            // sent as cid by SetRecommendTask.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                contentId = extras.getString("ContentId");
            }

            // Keeps the keyboard hidden until the user taps the search field.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            userListView = (EndlessUserListView) findViewById(R.id.aul_users_lists);


            // init must run first, since the next three calls use the views and fonts it looks up.
            init();
            applyTypefaces();
            bindClickListeners();
            setupTopBar();

            // onPreExecute runs right away on this thread, but onPostExecute is posted to the main
            // thread later, so the adapter created just below exists before the first rows arrive.
            userListTask = new GetUserListTask();
            userListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});

            userListAdapter = new UserListAdapter(this, userRows,
                    R.layout.all_user_list_item, searchContainerHeight);
            // Multiple choice lets several rows be ticked; the ids of the chosen users are kept in
            // the adapter's selectedIds via onItemClick.
            userListView.setChoiceMode((ListView.CHOICE_MODE_MULTIPLE));
            userListView.showLoadingFooter(R.layout.loading_layout);
            userListView.setRowAdapter(userListAdapter);
            // Scrolling near the end calls onLoadMore on this activity, which asks for the next
            // page of 20.
            userListView.setLoadMoreListener(this, this.getApplicationContext());
            userListView.setOnItemClickListener(this);

        } catch (Exception e) {
            Utils.reportError(9086, "Error in UserListActivity :" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);

        }
    }

    /**
     * All four clickable views go to the onClick switch by view id, and the keyboard's search
     * action goes through editorActionListener to the same search path as the icon.
     */
    public final void bindClickListeners() {

        backButtonLay.setOnClickListener(this);
        doneButtonLay.setOnClickListener(this);
        searchNowIcon.setOnClickListener(this);
        closeSearchLay.setOnClickListener(this);
        searchEditText.setOnEditorActionListener(editorActionListener);

        searchEditText.addTextChangedListener(searchTextWatcher);

    }

    /**
     * Only shows the clear button while the field has text and hides it when it is empty; typing
     * alone never starts a search.
     */
    public TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (s.length() > 0) {
                closeSearchLay.setVisibility(View.VISIBLE);

            } else {
                closeSearchLay.setVisibility(View.GONE);

            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Makes the done button square by giving it the top bar's height as its width, for example a
     * 56px bar gives a 56px wide button. It must run before the adapter is created, because
     * searchContainerHeight is passed to it.
     */
    public final void setupTopBar() {
        topBarHeight = topBar.getLayoutParams().height;

        LayoutParams backIconParams = doneButtonLay.getLayoutParams();
        backIconParams.width = topBarHeight;

        searchContainerHeight = searchContainer.getLayoutParams().height;

        // Adds 4dp of top padding, turned into pixels for the current screen density.
        searchContainer.setPadding(0, Utils.dpToPx(this, 4), 0, 0);


        // Loads the application's top bar icon into the logo view, using the file name taken from
        // its URL.
        ImageLoader imageLoader = new ImageLoader(this);

        imageLoader.load(topBarLogo, Utils.getFileNameFromUrl(AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon()), AppSession.getInstance().getMetaVO().getApplicationVO().getTopBarIcon(), 0, 0, 0, 296, false, R.drawable.topbar_logo, false);


    }

    public final void applyTypefaces() {
        topBarTitle.setTypeface(fontSemiBold);
        searchEditText.setTypeface(fontMedium);

        noUserFoundText.setTypeface(fontLight);
        noUsersFoundText.setTypeface(fontLight);
    }

    /**
     * Creates fresh row lists and looks up every view the activity uses. The three Montserrat
     * fonts are loaded from assets; if a font file is missing, createFromAsset throws and the
     * catch in onCreate reports it.
     */
    public final void init() {

        userRows = new ArrayList<UserListRow>();
        customDetailsList = new ArrayList<String>();

        GapList<String> selectedThken2List = new GapList<String>();


        backButtonLay = (RelativeLayout) findViewById(R.id.aul_back_btn_top_bar_logo_lay);
        topBarTitle = (TextView) findViewById(R.id.aul_top_bar_title_tv);


        topBarLogo = (ImageThumbLayout) this.findViewById(R.id.aul_top_bar_logo);

        topBar = (RelativeLayout) findViewById(R.id.aul_topbar);

        doneButtonLay = (RelativeLayout) findViewById(R.id.aul_done_main_lay);
        searchMainLay = (RelativeLayout) findViewById(R.id.aul_search_main_lay);
        searchContainer = (RelativeLayout) findViewById(R.id.container_search_layout);

        searchNowIcon = (ImageView) findViewById(R.id.aul_searchnow_iv);
        searchEditText = (EditText) findViewById(R.id.aul_txtSearch);


        noUserFoundStrip = (RelativeLayout) findViewById(R.id.aul_no_user_found_strip_lay);
        noUserFoundText = (TextView) findViewById(R.id.aul_no_user_found_tv);
        noUsersFoundText = (TextView) findViewById(R.id.noUsersFound);
        closeSearchLay = (RelativeLayout) findViewById(R.id.aul_close_search_lay);

        ImageView backIcon = (ImageView) findViewById(R.id.aul_back_iv);
        doneIcon = (ImageView) findViewById(R.id.aul_done_iv);

        footerProgress = (GifImageView) findViewById(R.id.progressFooter);

        fontLight = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        fontSemiBold = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        fontMedium = Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");
        // A DARK header style, or a device in dark mode, switches the done icon to its white
        // drawable; otherwise the icon from the layout stays. A null header style would throw
        // here.
        if (appInfo.getHeaderStyle().equalsIgnoreCase("DARK") || Utils.isDarkMode(this)) {
            doneIcon.setImageResource(R.drawable.write_comment_white);


        }
    }

    private String getStartIndex() {
        return startIndex;
    }

    private String getSearchText() {
        return searchText;
    }

    /**
     * Set to true by the clear-search button. It makes the next list load skip the full-screen
     * spinner and take the search branch of onPostExecute, which clears it again.
     */
    public boolean isSearchReset = false;

    /**
     * Filled by parseUserList from the reply's "resp" value when no user_list array came back;
     * onPostExecute checks it for "2" and then resets it to "".
     */
    public String serverMessage = "";

    private boolean isSearchResetOf() {
        return isSearchReset;
    }

    private boolean setSearchReset(boolean isSearchReset) {
        this.isSearchReset = isSearchReset;

        return isSearchReset;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.aul_back_btn_top_bar_logo_lay:
                finish();
                break;


            // Clearing the search resets the text and the offset, then reloads the first
            // unfiltered page with isSearchReset set. Because of that flag, the reload clears the
            // selection and restores the title.
            case R.id.aul_close_search_lay:
                searchText = "";
                searchEditText.setText("");
                startIndex = "0";
                noUserFoundStrip.setVisibility(View.GONE);
                isSearchReset = true;
                userListTask = new GetUserListTask();
                userListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});

                break;

            // The success sheet appears at once, before the server answers; a failed reply later
            // shows a toast from SetRecommendTask.
            case R.id.aul_done_main_lay:
                if (userListAdapter.selectedIds.size() > 0) {
                    setRecommendTask = new SetRecommendTask();
                    setRecommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});

                    showSuccessSheet("Your recommendation is on its way!");
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_user_selected), Toast.LENGTH_SHORT).show();

                }

                break;

            // Reads the trimmed search text and restarts from offset 0. Non-empty text cancels any
            // list task still running before starting a new one.
            case R.id.aul_searchnow_iv:
                searchText = searchEditText.getText().toString().trim();
                startIndex = "0";
                searchText = searchEditText.getText().toString().trim();

                startIndex = "0";
                if (!searchText.equalsIgnoreCase("")) {


                    noUserFoundStrip.setVisibility(View.GONE);

                    if (userListTask != null) {
                        userListTask.cancel(true);
                    }

                    userListTask = new GetUserListTask();
                    userListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});

                } else {
                    // An empty search acts like a reset: it clears the selection, hides both
                    // empty-state views and reloads the first page. isSearchReset stays false
                    // here, so that load shows the full-screen spinner.
                    userListAdapter.clearSelection();
                    noUsersFoundText.setVisibility(View.GONE);
                    noUserFoundStrip.setVisibility(View.GONE);
                    userListTask = new GetUserListTask();
                    userListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                }

                break;
            default:
                break;
        }
    }

    /**
     * Loads one page of up to 20 users on a pool thread. The page and filter come from the
     * activity's startIndex and searchText, and the results are merged into the list on the main
     * thread.
     */
    public class GetUserListTask extends AsyncTask<String, Void, List<UserListRow>> {

        public String rawResponse;
        public ApiClient requestHelper;


        public GetUserListTask() {
            // The progress view is looked up each time a task is created, so the field always
            // points at this layout's spinner.
            thumbnailProgress = (GifImageView) findViewById(R.id.aul_thumbnailprogress);

            requestHelper = new ApiClient(UserListActivity.this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // The full-screen spinner appears only for the first unfiltered page, and not for the
            // reload that follows a clear-search.
            if (getStartIndex().equals("0") && getSearchText().equalsIgnoreCase("") && !isSearchResetOf()) {


                thumbnailProgress.setVisibility(View.VISIBLE);
                if (!getSearchText().equalsIgnoreCase("")) {
                    searchMainLay.setVisibility(View.GONE);
                }
            }

            // After the first load-more, the footer spinner shows unless a search is active and
            // the page is past the first.
            if (loadCount > 10) {
                try {
                    if (!getSearchText().equals("") && !getStartIndex().equals("0")) {
                        footerProgress.setVisibility(View.GONE);
                    } else {
                        footerProgress.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Utils.logException(e, "", "");
                }

            }

        }

        /**
         * Reads the channel and user ids from the database by device id and takes the current
         * offset and filter, then asks for 20 rows with no starting letter. It returns null when
         * the reply is null. It also returns null when any step throws, for example unparsable
         * JSON: parseJson gives null, parseUserList then throws a NullPointerException, and the
         * catch reports it.
         */
        @Override
        public List<UserListRow> doInBackground(String... params) {
            List<UserListRow> userRowsReceived = null;

            String channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(UserListActivity.this.getApplicationContext()), UserListActivity.this.getApplicationContext());
            String userId = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(UserListActivity.this.getApplicationContext()));

            String sIndex = getStartIndex();
            String stringSearchTxt = getSearchText();

            JSONObject requestJson = buildUserListRequest(channelId, userId,
                    sIndex, "20", "", stringSearchTxt);

            try {
                Utils.logMessage("d", "user list json", requestJson.toString());
                rawResponse = requestHelper.postRequest(requestJson.toString(), "Community.aspx", 276);

                if (rawResponse != null) {
                    userRowsReceived = parseUserList(parseJson(rawResponse));
                } else {
                    userRowsReceived = null;
                }
            } catch (Exception e) {
                Utils.logException(e, "", "");
                Utils.reportError(9086, "Error in GetUserListAsync UserListActivity :Community.aspx" + e.toString(), AppSession.getInstance().getDeviceId(UserListActivity.this), UserListActivity.this, e);

            }

            return userRowsReceived;
        }

        /**
         * A null result means there was no reply or an error, and it raises a connectivity
         * notification. Otherwise the rows are merged, and the path taken depends on whether a
         * search or reset is active.
         */
        @Override
        public void onPostExecute(List<UserListRow> incomingData) {
            try {


                if (incomingData != null) {
                    super.onPostExecute(incomingData);

                    try {
                        if (loadCount > 10) {
                            if (footerProgress.getVisibility() == View.VISIBLE) {
                                try {
                                    footerProgress.setVisibility(View.GONE);
                                    searchMainLay.setVisibility(View.VISIBLE);
                                } catch (Exception e) {
                                    Utils.logException(e, "", "");
                                }

                            }
                        }
                    } catch (Exception feedEx) {
                        Utils.logException(feedEx, "", "");
                    }

                    // On offset "0" the old rows are dropped, so a first page replaces the list
                    // while later pages add to it.
                    if (getStartIndex().equals("0")) {
                        userListAdapter.rows.clear();

                        if (thumbnailProgress.getVisibility() == View.VISIBLE) {
                            thumbnailProgress.setVisibility(View.GONE);

                            searchMainLay.setVisibility(View.VISIBLE);
                        }
                    }

                    // Logs each selected id for debugging; it does not change the selection.
                    for (int i = 0; i < userListAdapter.selectedIds.size(); i++) {
                        Utils.logMessage("d", "selected items stored", "=" + userListAdapter.selectedIds.get(i));

                    }

                    // Unfiltered branch. A resp of "2" hides the no-user strip, any rows are
                    // appended, and an empty page with another resp shows a generic error toast.
                    if (getSearchText().equalsIgnoreCase("") && !isSearchResetOf()) {

                        if (getServerMessage().equalsIgnoreCase("2")) {

                            noUserFoundStrip.setVisibility(View.GONE);
                            setServerMessage("");
                        } else {
                            if (incomingData.size() > 0) {

                                userListView.appendRows(incomingData);
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        // Search or reset branch. The reset flag is cleared first, so the next
                        // unfiltered page takes the other branch again.
                        if (isSearchResetOf()) {
                            setSearchReset(false);
                        }

                        try {
                            // Only on the first page (offset below 20) are the selection, title
                            // and done button reset, so that ids chosen before a new search are
                            // not carried into the new results. A non-numeric offset gets the same
                            // reset through the catch.
                            if (Integer.parseInt(getStartIndex()) < 20) {
                                userListAdapter.clearSelection();
                                topBarTitle.setText(getResources().getString(R.string.select_user_list));
                                doneButtonLay.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            userListAdapter.clearSelection();
                            topBarTitle.setText(getResources().getString(R.string.select_user_list));
                            doneButtonLay.setVisibility(View.GONE);
                        }


                        Utils.logMessage("d", "STARTINDEX VALUE", getStartIndex());

                        Utils.logMessage("d", "other server response", "==" + getServerMessage());
                        if (getServerMessage().equalsIgnoreCase("2")) {

                            noUserFoundStrip.setVisibility(View.GONE);
                        } else if (incomingData.size() > 0 && !incomingData.isEmpty()) {
                            userListView.appendRows(incomingData);
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                        // Refreshes the list so that the cleared selection and new rows are drawn.
                        userListAdapter.notifyDataSetChanged();
                        if (!getServerMessage().equalsIgnoreCase("")) {
                            setServerMessage("");
                        }
                    }
                } else {

                    NotificationHelper.handleNotification(UserListActivity.this, getResources().getString(R.string.systemmessage), getResources().getString(R.string.no_connectivity), 11, 0, false, "");
                    if (thumbnailProgress.getVisibility() == View.VISIBLE) {
                        thumbnailProgress.setVisibility(View.GONE);

                        searchMainLay.setVisibility(View.VISIBLE);

                    }
                }
                // The "no users found" text shows only when a search is active and the adapter
                // holds no rows at all.
                if (userListAdapter.rows.size() == 0) {
                    if (!getSearchText().equalsIgnoreCase("")) {
                        noUsersFoundText.setVisibility(View.VISIBLE);

                    }
                } else {
                    noUsersFoundText.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                Utils.reportError(9086, "Error in PostExecute GetUserListAsync UserListActivity :Community.aspx" + e.toString(),
                        AppSession.getInstance().getDeviceId(UserListActivity.this), UserListActivity.this, e);
            }
        }
    }

    /**
     * Builds {"type":"getUserList","data":{...}} with every value sent as a string, the page size
     * included. If a put fails, the error is logged and the wrapper is returned as built so far.
     */
    public JSONObject buildUserListRequest(String channelId,
                                           String userId, String startIndex, String expectedSize,
                                           String startWithAlphabet, String searchText) {
        JSONObject wrapper = new JSONObject();
        JSONObject userListDataJson = new JSONObject();
        try {
            userListDataJson.put("channel_id", channelId);
            userListDataJson.put("uid", userId);
            userListDataJson.put("start_index", startIndex);
            userListDataJson.put("expected_size", expectedSize);
            userListDataJson.put("start_with_alphabet", startWithAlphabet);
            userListDataJson.put("search_text", searchText);
            wrapper.put("type", "getUserList");
            wrapper.put("data", userListDataJson);
        } catch (JSONException e) {
            Utils.logException(e, "", "");

        }
        return wrapper;
    }

    /**
     * Posts the selected ids as recommendations of contentId. It shares the list's full-screen
     * spinner, which is shown while the request runs.
     */
    public class SetRecommendTask extends AsyncTask<String, String, String> {
        /**
         * Starts as "", so if the request throws, onPostExecute sees no success marker and shows
         * the failure toast.
         */
        public String rawResult = "";
        public GifImageView progressView;
        public ApiClient requestHelper;

        public SetRecommendTask() {
            progressView = (GifImageView) findViewById(R.id.aul_thumbnailprogress);

            requestHelper = new ApiClient(UserListActivity.this);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            progressView.setVisibility(View.VISIBLE);
        }

        @Override
        public String doInBackground(String... params) {
            try {
                String channelId = AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(UserListActivity.this.getApplicationContext()), UserListActivity.this.getApplicationContext());
                String userId = AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(UserListActivity.this.getApplicationContext()));
                // The selected ids are copied into an array on the pool thread, so the request
                // carries the selection as it stands when the task runs.
                String[] array = new String[(userListAdapter.selectedIds.size())];

                array = userListAdapter.selectedIds.toArray(array);

                Utils.logMessage("d", "array value", "=" + Arrays.toString(array));

                JSONObject requestJson = buildSetRecommendRequest(userId, channelId, contentId, array);

                Utils.logMessage("d", "recomm list json", requestJson.toString());

                rawResult = requestHelper.postRequest(requestJson.toString(), "Community.aspx", 276);
            } catch (Exception e) {
                Utils.reportError(9086, "Error in SetRecommendAsync UserListActivity :Community.aspx" + e.toString(),
                        AppSession.getInstance().getDeviceId(UserListActivity.this), UserListActivity.this, e);
            }

            return rawResult;
        }

        @Override
        public void onPostExecute(String incomingData) {
            try {
                super.onPostExecute(incomingData);

                if (progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                }
                // Success is found by a plain substring match on the raw reply. Only the exact
                // text "success":"1", with no spaces, counts, and anything else shows the failure
                // toast.
                if (!incomingData.contains("\"success\":\"1\"")) {

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.recommendation_unsuccessfull), Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                Utils.reportError(9086, "Error in PostExecute SetRecommendAsync UserListActivity :Community.aspx" + e.toString(),
                        AppSession.getInstance().getDeviceId(UserListActivity.this), UserListActivity.this, e);

            }
        }
    }

    /**
     * Builds {"type":"setRecommend","data":{uid,cid,channel_id,recomm_to_uid}}, with the ids put
     * in array order; for example, ids 12 and 40 give ["12","40"].
     */
    public JSONObject buildSetRecommendRequest(String userId,
                                               String channelId, String contentId, String[] recomToId) {
        JSONObject wrapper = new JSONObject();
        JSONArray jsonArrayRec = new JSONArray();
        JSONObject recommendByUsersDataJson = new JSONObject();
        try {
            for (int i = 0; i < recomToId.length; i++) {
                jsonArrayRec.put(recomToId[i]);
            }

            recommendByUsersDataJson.put("uid", userId);
            recommendByUsersDataJson.put("cid", contentId);
            recommendByUsersDataJson.put("channel_id", channelId);
            recommendByUsersDataJson.put("recomm_to_uid", jsonArrayRec);

            wrapper.put("type", "setRecommend");
            wrapper.put("data", recommendByUsersDataJson);
        } catch (JSONException e) {
            Utils.logException(e, "", "");
        }
        return wrapper;
    }

    /**
     * Returns null when the reply is not a JSON object; callers must handle that null result.
     */
    public JSONObject parseJson(String rawResponse) {
        JSONObject jsonResponse = null;
        try {
            jsonResponse = new JSONObject(rawResponse);

        } catch (JSONException e) {
            Utils.logException(e, "", "");
        }
        return jsonResponse;
    }

    /**
     * Each user_list entry must contain uid, jabber_id, user_name and user_profile_url, or
     * getString throws and the whole page is lost. Entries with an empty user_name are skipped but
     * still counted in rowCount. For example, 20 entries with 2 blank names give 18 rows and a
     * rowCount of 20, so paging goes on.
     */
    public final List<UserListRow> parseUserList(JSONObject jsonResponse) throws JSONException, NullPointerException {

        List<UserListRow> rowListAll = new ArrayList<UserListRow>();

        if (jsonResponse.optJSONArray("user_list") != null) {

            JSONArray userArray = jsonResponse.getJSONArray("user_list");

            Utils.logMessage("d", "userlist size", "=" + userArray.length());

            for (int i = 0; i < userArray.length(); i++) {

                String userIdTemp = userArray.getJSONObject(i).getString("uid");
                String jabberIdTemp = userArray.getJSONObject(i).getString("jabber_id");

                // Despite its name, this variable holds the user_name value, which is shown as the
                // row's name.
                String channelId = userArray.getJSONObject(i).getString("user_name");
                String channelImageTemp = userArray.getJSONObject(i).getString("user_profile_url");

                if (!channelId.equalsIgnoreCase("")) {

                    rowListAll.add(new UserListRow(channelImageTemp, channelId, userIdTemp));

                }
            }
            rowCount = userArray.length();

        } else {
            // With no user_list array, rowCount is left unchanged and an empty list is returned.
            // optString gives "" when resp is missing.
            serverMessage = jsonResponse.optString("resp");
        }
        return rowListAll;
    }

    private String getServerMessage() {
        return serverMessage;
    }

    private String setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
        return this.serverMessage;
    }


    /**
     * Each call adds 10 to loadCount. It requests the next page only when the last reply held 20
     * or more entries, advancing the offset "0" to "20" to "40". A shorter page, or a reply
     * without user_list, leaves rowCount below 20 and stops further paging.
     */
    @Override
    public void onLoadMore() {
        System.out.println("Load data");
        loadCount = loadCount + 10;
        if (rowCount >= 20) {
            rowCount = 0;

            try {
                startIndex = "" + (Integer.parseInt(startIndex) + 20);

            } catch (Exception e) {
                // A non-numeric offset falls back to the first page.
                startIndex = "0";
            }

            userListTask = new GetUserListTask();
            userListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
        }
    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    /**
     * Refreshes the app state, records the resume in the pause_resume_info_Pref preferences and
     * registers the finish receiver each time the screen comes back.
     */
    @Override
    public void onResume() {
        Utils.refreshAppState();
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);

        registerFinishReceiver();
        super.onResume();
    }

    /**
     * The static views are nulled only when they belong to this instance, so a newer instance that
     * has already set them keeps its own views.
     */
    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, finishReceiver);
        if (searchMainLay != null && searchMainLay.getContext() == this) {
            searchMainLay = null;
            searchContainer = null;
        }
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Listens for the app-wide close action and the success-sheet dismiss action on the local
     * broadcast channel.
     */
    private void registerFinishReceiver() {
        try {
            IntentFilter finishIntentFilter = new IntentFilter();
            finishIntentFilter.setPriority(1);
            finishIntentFilter.addAction("finish_all_activities_close_app");
            finishIntentFilter.addAction("action_dismiss_success_bottom_sheet");
            Utils.registerLocalReceiver(this, finishIntentFilter, finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both actions finish this activity, so dismissing the success sheet after a recommendation
     * also closes the user list. A broadcast with no action throws inside the try, and the error
     * is only printed.
     */
    public class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    UserListActivity.this.finish();
                } else if (intent.getAction().equals("action_dismiss_success_bottom_sheet")) {
                    UserListActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The keyboard's search key runs the same path as the search icon; returning false lets the
     * keyboard go on with its own handling as well.
     */
    public OnEditorActionListener editorActionListener = new OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                onClick(searchNowIcon);
            }
            return false;
        }
    };

    /**
     * Plays an animation whose length depends on the view's measured height; the view keeps its
     * height until interpolatedTime reaches 1 and is then set to GONE. For example, 300px at
     * density 2.0 gives 150ms.
     */
    public static void collapseView(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density));
        view.startAnimation(a);
    }

    /**
     * Toggles the row at the tapped position and updates the title to show the count. For example,
     * three picks show "3 " plus the users string with the done button visible, while zero brings
     * back the default title and hides done.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        userListAdapter.toggleSelection(i);

        selectedCount = userListAdapter.selectedIds.size();

        if (selectedCount == 0) {
            topBarTitle.setText(getResources().getString(R.string.select_user_list));
            doneButtonLay.setVisibility(View.GONE);
        } else {
            topBarTitle.setText(selectedCount + " " + getResources().getString(R.string.users));
            doneButtonLay.setVisibility(View.VISIBLE);
        }
        userListAdapter.notifyDataSetChanged();

    }

    /**
     * Shows the success bottom sheet with the message passed under the key "whatsNewData". The
     * Handler is created on the main thread, and after 5 seconds it dismisses the sheet only if it
     * is still visible, so a sheet the user has already closed is left alone.
     */
    public void showSuccessSheet(String successMessage) {


        Bundle whatsNewBundle = new Bundle();
        whatsNewBundle.putString("whatsNewData", successMessage);


        SuccessSheet showSuccessBottomSheetDlg = new SuccessSheet();
        showSuccessBottomSheetDlg.setArguments(whatsNewBundle);

        showSuccessBottomSheetDlg.show(getSupportFragmentManager(), "SuccessBottomSheet");


        // Set up a handler to close the bottom sheet dialog after 5 seconds
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (showSuccessBottomSheetDlg.isVisible()) {
                showSuccessBottomSheetDlg.dismiss();
            }
        }, 5000); // 5000 milliseconds (5 seconds)
    }


}
