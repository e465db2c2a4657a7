/*
 * Shows a searchable list of the app's categories and actions. onCreate binds views with the
 * search box disabled and a spinner visible, then reads the meta info from AppDatabase on a
 * background thread into Utils.metaInfo. Back on the UI thread, setupCategories merges and sorts
 * the entries, sets the adapter, opens the keyboard, filters on each text change and applies any
 * "query" extra. mergeCategories also appends actions to the shared Utils.categoryList and records
 * them in the static addedActions, so that each build replaces the previous additions. A layout
 * listener shows the search cursor only while the soft keyboard is up.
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
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.category.CategoryAdapter;
import app.data.AppDatabase;
import app.image.ImageLoader;
import app.notification.ActivityHelper;
import app.notification.AppSession;

import java.util.ArrayList;
import java.util.Locale;

public class SearchAppsActivity extends AbstractAppPauseActivity implements View.OnClickListener{

    public ListView categoryList;
    public View rootView;
    public int categoryCount,actionCount;
    public EditText searchText;
    public ImageView backButton;
    public ArrayList<CategoryVO>  categories;
    public CategoryAdapter categoryAdapter;
    public RelativeLayout topBar,backSection;
    public Typeface lightFont,mediumFont;
    public AppVO appVO;
    public ProgressBar progressBar;
    public RelativeLayout closeSearchSection;
    public TextView noResultText;
    public SearchCloseAppReceiver closeAppReceiver;
    public SharedPreferences prefs;
    /**
     * Static, so it outlives each instance. It records which actions the last mergeCategories call
     * appended to Utils.categoryList, so that the next call can remove exactly those.
     */
    private static final ArrayList<CategoryVO> addedActions = new ArrayList<>();


    /**
     * The filter matches only the close-all action. A registration failure is ignored, and the
     * screen then has no receiver.
     */
    private void registerCloseReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1);
            intentFilter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, intentFilter, closeAppReceiver);
        }
        catch (final Exception exp) {

        }
    }

    /**
     * Finishes the activity on the close-all broadcast. Any exception, such as an intent without
     * an action, is ignored.
     */
    public class SearchCloseAppReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String performAction = intent.getAction();
                if(performAction.equals("finish_all_activities_close_app"))
                {
                    finish();
                }
            }
            catch (final Exception exp) {

            }

        }

    }

    /**
     * Closes with a slide to the right, the same animation the back key uses.
     */
    public final void closeWithSlide()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Clears sorted_cat and refills it with all template entries followed by all actions, then
     * returns the same list object. The actions are also appended to the shared
     * Utils.categoryList, replacing those that the previous call appended there.
     */
    public final ArrayList<CategoryVO> mergeCategories(ArrayList<CategoryVO> categoryTemplate, ArrayList<CategoryVO> sorted_cat)
    {
        sorted_cat.clear();
        // Removing the earlier additions keeps the actions from piling up. Example: with 3
        // actions, the first call appends 3, and a second call removes those 3 and appends 3
        // again, so the shared list still holds them once.
        Utils.categoryList.removeAll(addedActions);
        addedActions.clear();
        // Templates are copied in their given order; setupCategories sorts the merged list
        // afterwards.
        for(int i = 0; i<categoryTemplate.size(); i++)
        {
            CategoryVO cat = categoryTemplate.get(i);
           sorted_cat.add(categoryTemplate.get(i));
        }
        // Each action is added to the returned list, to the shared list and to addedActions alike.
        for(int i = 0; i<Utils.metaInfo.getActionarray().size(); i++)
        {
            CategoryVO cat = Utils.metaInfo.getActionarray().get(i);
            sorted_cat.add(cat);
            Utils.categoryList.add(cat);
            addedActions.add(cat);
        }
        // Preload category images in the background
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs off the UI thread and walks the shared list. It issues an image request,
                // sized 500 by 500, for each entry with a URL, and skips entries that are null or
                // have no URL.
                if(Utils.categoryList.size() > 0 )
                {
                    for(int i = 0; i<Utils.categoryList.size(); i++)
                    {
                        CategoryVO cat = Utils.categoryList.get(i);
                        if((cat != null) && (cat.getImageUrl() != null))
                        {
                            ImageLoader.with(getApplicationContext()).
                                    load(cat.getImageUrl()).
                                    override(500, 500);
                        }
                    }
                }
            }
        }).start();
        // The returned object is sorted_cat itself, so setupCategories can ignore the return value
        // and use its own list.
        return sorted_cat;
    }

    /**
     * Runs before any data is loaded, so the spinner shows and the search box stays disabled until
     * addSearchWatcher enables it.
     */
    public final void initViews()
    {
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        searchText = (EditText)findViewById(R.id.seach_text);
        searchText.setEnabled(false);
        categoryList = (ListView) findViewById(R.id.category_listview);
        topBar = (RelativeLayout) findViewById(R.id.top_bar);
        backSection = (RelativeLayout)findViewById(R.id.backSection);
        closeSearchSection = (RelativeLayout)findViewById(R.id.closeSearchSection);
        backButton = (ImageView)findViewById(R.id.back);
        noResultText = (TextView)findViewById(R.id.noResultFoundText);

        lightFont= Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");
        mediumFont= Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");
        searchText.setTypeface(lightFont);
        noResultText.setTypeface(mediumFont);
        closeAppReceiver = new SearchCloseAppReceiver();

        // Top bar height is a share of the display height: 6% for a tablet in portrait, otherwise
        // 9%. Example: on a 1920-pixel display, 1920 × 0.06 = 115.2 becomes 115, and 1920 × 0.09 =
        // 172.8 becomes 172.
        int height = getWindowManager().getDefaultDisplay().getHeight();

        if (this.getResources().getBoolean(R.bool.isTablet) && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            int topBarHeight = (int) (height * 0.06);
            topBar.getLayoutParams().height = topBarHeight;
        }
        else
        {
            int topBarHeight = (int) (height * 0.09);
            topBar.getLayoutParams().height = topBarHeight;
        }

        // A header color that is null, empty or the text "null" leaves the layout's background as
        // it is. Otherwise dark mode uses a fixed dark grey, and light mode uses the stored hex
        // value with "#" prefixed.
        if((appVO.getHeaderColor() == null) || (appVO.getHeaderColor().equals("")) || (appVO.getHeaderColor().equalsIgnoreCase("null")))
        {

        }
        else
        {
            if(Utils.isDarkMode(SearchAppsActivity.this)){
                topBar.setBackgroundColor(Color.parseColor("#1D1D1D"));
            }else {
                topBar.setBackgroundColor(Color.parseColor("#"+appVO.getHeaderColor()));
            }

        }

        // Uses the white back icon for a dark header style or for dark mode; otherwise the
        // layout's icon stays.
        if((appVO.getHeaderStyle().equalsIgnoreCase("DARK")) || Utils.isDarkMode(this))
        {
            backButton.setImageResource(R.drawable.app_back_icon_white);
        }

        categoryList.setDivider(null);
        categoryList.setDividerHeight(0);

        searchText.requestFocus();

        backSection.setOnClickListener(this);
        closeSearchSection.setOnClickListener(this);
    }

    /**
     * Runs on the UI thread after Utils.metaInfo is loaded. With neither categories nor actions,
     * the merge is skipped and the adapter gets an empty list. The adapter must be set before
     * addSearchWatcher, whose listener calls categoryAdapter.filter. applyIntentQuery comes last
     * so the query it sets passes through that listener.
     */
    public void setupCategories() {
        categories = new ArrayList<>();
        categoryCount = Utils.metaInfo.getCategoryarray().size();
        actionCount = Utils.metaInfo.getActionarray().size();

        if(categoryCount >0 || actionCount>0)
        {
           mergeCategories(Utils.metaInfo.getCategoryarray(), categories);
            Utils.sortByDisplayIndex(categories);
        }

        categoryAdapter = new CategoryAdapter(this, categories);
        categoryList.setAdapter(categoryAdapter);


        progressBar.setVisibility(View.GONE);

        showKeyboard();
        addSearchWatcher();
        applyIntentQuery();


    }

    /**
     * An empty list hides the list view and shows the no-result text; a null or non-empty list
     * does the reverse.
     */
    public void updateEmptyState(ArrayList<CategoryVO> arrCat)
    {
        if(arrCat != null && arrCat.size() == 0)
        {
            categoryList.setVisibility(View.GONE);
            noResultText.setVisibility(View.VISIBLE);
        }
        else
        {
            categoryList.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
        }
    }

    /**
     * Focuses the search box at once and asks for the soft keyboard half a second later through
     * this thread's handler. If the input service is unavailable, nothing is shown.
     */
    public final void showKeyboard() {
        searchText.requestFocus();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(getSearchText(SearchAppsActivity.this), InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
    }

    /**
     * On every layout pass, compares the visible frame's bottom with the root view's height.
     * Example: a 2000 px root with a frame bottom of 1200 leaves 800, above the 300 px threshold,
     * so the cursor shows; a bottom of 1900 leaves 100 and hides it.
     */
    public void setupKeyboardListener() {

        final ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    getSearchText(SearchAppsActivity.this).setCursorVisible(true);
                } else {
                    // keyboard is closed
                    getSearchText(SearchAppsActivity.this).setCursorVisible(false);
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.backSection:
                closeWithSlide();
                break;
            case R.id.closeSearchSection:
                // A tap while text is present clears it, and the watcher then hides the list. A
                // tap on an empty box hides the keyboard and the close area itself.
                if(searchText.length() == 0)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    closeSearchSection.setVisibility(View.GONE);
                }
                else
                {
                    searchText.setText("");
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Portrait uses 6% and landscape 9% of the new display height, matching the shares in
        // initViews. Any other orientation leaves the height unchanged.
        int height = getWindowManager().getDefaultDisplay().getHeight();
        switch (newConfig.orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                int topBarHeight = (int) (height * 0.06);
                topBar.getLayoutParams().height = topBarHeight;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                topBarHeight = (int) (height * 0.09);
                topBar.getLayoutParams().height = topBarHeight;
                break;

        }


    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated by hand so that rootView is kept for the keyboard listener, which measures it.
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_search_apps,null,false);

        setContentView(rootView);

        setupKeyboardListener();

        // Must be set before initViews, which reads the header color and style from it.
        appVO = AppSession.getInstance().getMetaVO().getApplicationVO();

        initViews();

        // The database read runs off the UI thread. setupCategories touches views, so it is posted
        // back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.metaInfo = AppDatabase.getInstance().getMetaVO();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupCategories();
                    }
                });
            }
        }).start();

        ActivityHelper.setupActivity(this);
        if (!this.getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDestroy() {

        // Removes the receiver that onResume registered.
        Utils.unregisterLocalReceiver(this, closeAppReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        Utils.refreshAppState();
        // Registers on every resume, using the receiver that initViews created during onCreate.
        registerCloseReceiver();
        prefs = getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE);
        Utils.onAppResumed(this, prefs);
        super.onResume();
    }


    /**
     * These static accessors are what the anonymous listeners use, passing
     * SearchAppsActivity.this.
     */
    public static EditText getSearchText(SearchAppsActivity search)
    {
        return search.searchText;
    }

    public static ListView getCategoryList(SearchAppsActivity search)
    {
        return search.categoryList;
    }

    public static RelativeLayout getCloseSearchSection(SearchAppsActivity search)
    {
        return search.closeSearchSection;
    }

    /**
     * The box is enabled only here, after the adapter exists, because the listener calls
     * categoryAdapter.filter.
     */
    public final void addSearchWatcher()
    {
        searchText.setEnabled(true);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Matching uses the text lowercased in the default locale. Empty text hides the
                // list. Non-empty text shows the close area and the list, filters the adapter and
                // stretches the list to fill its parent.
                String text = getSearchText(SearchAppsActivity.this).getText().toString().toLowerCase(Locale.getDefault());
                if (text.length() == 0)
                {
                    getCategoryList(SearchAppsActivity.this).setVisibility(View.GONE);
                }
                else
                {
                    getCloseSearchSection(SearchAppsActivity.this).setVisibility(View.VISIBLE);
                    getCategoryList(SearchAppsActivity.this).setVisibility(View.VISIBLE);
                    categoryAdapter.filter(text);
                    getCategoryList(SearchAppsActivity.this).getLayoutParams().height = ListView.LayoutParams.MATCH_PARENT;
                }


            }
        });
    }

    /**
     * A non-empty "query" extra is written into the search box, which fires the watcher and
     * filters at once. A missing or empty extra changes nothing.
     */
    public final void applyIntentQuery() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String query = extras.getString("query", "");
            if (!query.isEmpty()) {
                searchText.setText(query);
            }
        }
    }
}
