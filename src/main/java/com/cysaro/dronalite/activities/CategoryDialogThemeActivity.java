/*
 * Shows the visible children of one category, chosen by the "catid" intent extra, as a
 * three-column grid on a dialog-styled screen, and opens whichever item is tapped. The data comes
 * from the MetaVO held by AppDatabase: filterVisibleCategories finds the parent in its top-level
 * list and refills the shared categoryList, which the inner grid adapter renders and which
 * reloadCategories rebuilds on resume when AppSession asks for it. A tap clears the item's
 * new-item flags, starts either an action-button screen or ListActivity, and writes the changed
 * parent back through replaceCategory. On stop, markNewCategoriesSeen recomputes the parent's
 * new-content flag from its children and saves the MetaVO.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.MetaVO;
import com.cysaro.ijp.R;

import app.data.ActivityHelper;
import app.data.AppDatabase;
import app.image.ImageLoader;
import app.notification.AppSession;

import java.util.ArrayList;

/**
 * The fields are public and shared between the activity and its inner adapter, so setup order
 * matters: init must read the extras before the adapter is built, because the adapter filters by
 * categoryId.
 */
public class CategoryDialogThemeActivity extends AbstractAppPauseActivity  implements View.OnClickListener, ImageLoader.ImageLoadCallback {

    public int screenHeight;
    public Typeface lightTypeface;
    public int screenWidth;
    /**
     * Used for both the GridView column count and the border arithmetic in getView, so changing it
     * keeps the two in step.
     */
    public int numColumns = 3;
    public RelativeLayout fullScreenLayout;
    public TextView menuTitleView;
    public TextView noCategoriesView;
    public Typeface itemTypeface;
    public Typeface titleTypeface;
    public RelativeLayout closeSectionLayout;

    public String categoryName = "";
    /**
     * Holds the decoded "catid" extra, or stays empty if the intent has no extras. Filtering,
     * replaceCategory and markNewCategoriesSeen all match the parent against it without regard to
     * case.
     */
    public String categoryId = "";
    /**
     * The parent whose children are shown. onCreate sets a fresh CategoryVO, and
     * filterVisibleCategories replaces it only when a matching id is found.
     */
    public CategoryVO rootCategory;
    /**
     * A single list instance that the adapter reads directly. It is cleared and refilled in place,
     * never reassigned, so notifyDataSetChanged is enough to show new contents.
     */
    public ArrayList<CategoryVO> categoryList=new ArrayList<CategoryVO>();
    public FinishReceiver finishReceiver;
    public GridView gridView;
    public SharedPreferences pauseResumePrefs;
    /**
     * Finds the parent in completeCategoryList and copies its unhidden children into
     * targetcatList, first from the category array and then from the action array. If no id
     * matches, rootCategory keeps whatever it held before, and its children are used instead.
     */
    private ArrayList<CategoryVO> filterVisibleCategories(ArrayList<CategoryVO> completeCategoryList, ArrayList<CategoryVO> targetcatList)
    {
        float density = getResources().getDisplayMetrics().density;
        for(int count=0;count < completeCategoryList.size(); count++)
        {
            // The first case-insensitive id match wins, and the loop stops there.
            if(completeCategoryList.get(count).getCategoryId().equalsIgnoreCase(categoryId))
            {
                rootCategory=completeCategoryList.get(count);
                break;
            }
        }


        // Clearing first lets reloadCategories and onConfigurationChanged call this again without
        // duplicating entries.
        targetcatList.clear();
        CategoryVO category;
        for(int count1=0;count1 < rootCategory.getCategoryarray().size(); count1++)
        {
            category=rootCategory.getCategoryarray().get(count1);
            // Only an isHidden value of exactly 0 is shown. A value of 1, or any other value,
            // drops the child.
            if(category.getIsHidden()==0){
                targetcatList.add(category);
            }
            else if(category.getIsHidden()==1)
            {
            }
        }

        // Action entries are appended after the categories. The final order comes from the
        // caller's sortByDisplayIndex call, not from this loop.
        for(int count1=0;count1<rootCategory.getActionarray().size(); count1++)
        {
            category=rootCategory.getActionarray().get(count1);
            if(category.getIsHidden()==0)
            {
                targetcatList.add(category);
            }
            else if(category.getIsHidden()==1)
            {

            }
        }
        return targetcatList;
    }

    /**
     * Renders categoryList as square image tiles with a name, badges and a click handler. Building
     * it also refreshes the list, so every new instance re-reads the MetaVO.
     */
    private class CategoryGridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int itemWidth = 0;
        private int itemHeight = 0;
        String catListType="grid";

        /**
         * Filters and sorts categoryList from the current MetaVO and reads the list style, so
         * categoryId must already be set when this runs.
         */
        public CategoryGridAdapter(Context contxt) {

            inflater = LayoutInflater.from(contxt);
            ImageLoader imageLoader = new ImageLoader(CategoryDialogThemeActivity.this);
            MetaVO metaVoo = AppDatabase.getInstance().getMetaVO();
            ArrayList<CategoryVO> actionarray = metaVoo.getActionarray();
            filterVisibleCategories(actionarray,categoryList);
            Utils.sortByDisplayIndex(categoryList);
            catListType=metaVoo.getApplicationVO().getCatListType();
            // Each tile image is a 64dp square; Utils.dpToPx converts this to pixels for the
            // current screen.
            itemWidth = Utils.dpToPx(CategoryDialogThemeActivity.this, 64);
            itemHeight = Utils.dpToPx(CategoryDialogThemeActivity.this, 64);

        }

        /**
         * Clears the new-category flags on every listed item that still has them, and counts them.
         * The grid is redrawn only if at least one item changed.
         */
        public void refreshAdapter(){
            try
            {
                int totalCateoriesSeen=0;
                for(int k=0;k<categoryList.size();k++)
                {
                    if(categoryList.get(k).isNewCategory())
                    {
                        categoryList.get(k).setNewCategory(false);
                        categoryList.get(k).setSeen(true);
                        categoryList.get(k).setNewCatContent(false);
                        totalCateoriesSeen++;
                    }
                }
                if(totalCateoriesSeen>0)
                {
                    ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
                }
            }
            catch (Exception e)
            {
                Utils.logException(e,"refreshAdapter",CategoryDialogThemeActivity.class.getSimpleName());
            }

        }

        public int getCount() {
            return categoryList.size();
        }

        public Object getItem(int position) {
            return categoryList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when the grid offers one, then sets the border, size, badges, image,
         * text and click handler each time. A recycled view therefore never keeps stale badge or
         * text state for a non-null category.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CategoryVO category = (CategoryVO) getItem(position);
            View v = convertView;
            if (v == null) {

                v = inflater.inflate(R.layout.category_dialog_griditem, parent, false);
            }
            RelativeLayout imageLayout = (RelativeLayout) v.findViewById(R.id.imagelayout);
            RelativeLayout borderLayout = (RelativeLayout)v.findViewById(R.id.layoutWithBorder);
            RelativeLayout newCategorySection=(RelativeLayout)v.findViewById(R.id.newCategorySection);
            ImageView imageViewNewContent=(ImageView)v.findViewById(R.id.imgNewContent);
            ImageThumbLayout imageView = (ImageThumbLayout) v.findViewById(R.id.gridimage);
            TextView textView = (TextView) v.findViewById(R.id.catname);

            // Pick the border drawable from the item's position in the grid
            if(catListType.equalsIgnoreCase("grid")) {
                // With 3 columns, fewer than 4 items fit in one row, so every tile is treated as
                // part of the last row.
                if (categoryList.size() < 4) {
                    borderLayout.setBackgroundResource(R.drawable.bottomendopen_new);
                } else {
                    // This condition gives openendedstroke to every tile outside the last row and
                    // bottomendopen_new to tiles in the last row. For 7 items (7 % 3 = 1),
                    // positions 0 to 5 pass and position 6 fails. For 6 items (6 % 3 = 0), the
                    // third clause keeps only positions 0 to 2, so the full last row, positions 3
                    // to 5, gets bottomendopen_new.
                    if ((position < categoryList.size() - categoryList.size() % numColumns )
                            &&
                            (
                                    position <= categoryList.size() - numColumns
                                            || categoryList.size() % numColumns == 0
                                            || (position + 1) % numColumns == 0
                            )
                            &&
                            (
                                    position < categoryList.size() - numColumns || categoryList.size() % numColumns != 0
                            )

                            ) {
                        borderLayout.setBackgroundResource(R.drawable.openendedstroke);

                    } else {
                        borderLayout.setBackgroundResource(R.drawable.bottomendopen_new);
                    }
                }
            }

            // The layout params are changed in place without calling requestLayout. The new size
            // is picked up because the view is about to be laid out by the grid.
            imageLayout.getLayoutParams().width = itemWidth;
            imageLayout.getLayoutParams().height = itemHeight;

            if (category != null) {
                // The new-category badge and the new-content icon are shown only while the item is
                // unseen, so setting seen to true hides both at once.
                if(!category.isSeen()&&category.isNewCategory()){
                    newCategorySection.setVisibility(View.VISIBLE);
                }else{
                    newCategorySection.setVisibility(View.GONE);
                }
                if(!category.isSeen()&&category.isNewCatContent()){
                    imageViewNewContent.setVisibility(View.VISIBLE);
                }else{
                    imageViewNewContent.setVisibility(View.GONE);
                }
                DrawableTypeRequest<String> request=null;
                // Glide shows the categoryimage placeholder until the URL loads, and it handles
                // cancelling the load when the view is recycled.
                request = Glide.with(CategoryDialogThemeActivity.this).load(category.getImageUrl());
                request.placeholder(R.drawable.categoryimage);
                request.into(imageView);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                textView.setText(Utils.decodeUnicodeEscapes(category.getName()));
            }
            textView.setTypeface(itemTypeface);
            // The handler captures this position's category object, so the flags changed here act
            // on the same instance held in categoryList.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clears any pending redirect or deep link before navigating, so a queued one
                    // does not fire on top of this choice.
                    AppSession.getInstance().setRedirectPending(false);
                    AppSession.getInstance().setDeepLinkPending(false);
                    if (category != null) {
                        boolean isHideNeWlabl=false;
                        // Tapping an item that is new, or has new content, marks it seen at once.
                        // isHideNeWlabl then tells the code below to redraw and persist the
                        // change.
                        if(category.isNewCategory()||category.isNewCatContent()){
                            isHideNeWlabl=true;
                            category.setNewCategory(false);
                            category.setNewCatContent(false);
                            category.setSeen(true);

                        }
                        // Items with type "action_button" open a web, local or native screen
                        // chosen by their description. Every other type opens the item's content
                        // list.
                        if(category.getType().equals("action_button"))
                        {
                            Intent intent = new Intent(CategoryDialogThemeActivity.this, ActionButtonWebview.class);
                            intent.putExtra("title", Utils.decodeUnicodeEscapes(category.getName()));
                            intent.putExtra("url", category.getDesignation());
                            // A "localview" description adds the local flag and both ids. It is
                            // matched separately from the webview/nativeview chain below, so only
                            // its own extras are added.
                            if (category.getDescription().equalsIgnoreCase("localview")) {

                                intent.putExtra("isLocalView", true);
                                intent.putExtra("catId", categoryId);
                                intent.putExtra("folderCategoryId", category.getCategoryId());
                            }
                            if (category.getDescription().equalsIgnoreCase("webview")) {
                                intent.putExtra("catId", categoryId);
                                intent.putExtra("folderCategoryId", category.getCategoryId());
                            }  else if (category.getDescription().equalsIgnoreCase("nativeview")) {
                                // "nativeview" replaces the whole intent, dropping the title and
                                // url extras added above. The new intent carries the child's id as
                                // catId, and the designation as schemeUrl.
                                intent = new Intent(CategoryDialogThemeActivity.this, NativeAppConnect.class);
                                intent.putExtra("catId", category.getCategoryId());
                                intent.putExtra("schemeUrl", category.getDesignation());
                                intent.putExtra("dronaToNative",true);
                            }
                            // This is added after the branch, so it lands on whichever intent
                            // survived, including the NativeAppConnect one.
                            intent.putExtra("actionbuttonscreentype",2);
                            Utils.startActivityAndMaybeFinish(CategoryDialogThemeActivity.this, intent,false);
                            // For action buttons the child id goes in the last argument, with "0"
                            // before it. The category branch below swaps these two positions.
                            Utils.startContentDownloadTask(CategoryDialogThemeActivity.this, "categoryAccessed", "", "GetCategoryContent.aspx", 9078, "0", category.getCategoryId());
                        }
                        else
                        {
                            AppSession.getInstance().selectCategory(category.getName());
                            Intent intent = new Intent(CategoryDialogThemeActivity.this, ListActivity.class);
                            intent.putExtra("categoryname", Utils.decodeUnicodeEscapes(category.getName()));
                            intent.putExtra("categoryid", category.getCategoryId());
                            intent.putExtra("categorydesc", Utils.decodeUnicodeEscapes(category.getDescription()));
                            Utils.startActivityAndMaybeFinish(CategoryDialogThemeActivity.this, intent,false);
                            Utils.startContentDownloadTask(CategoryDialogThemeActivity.this, "categoryAccessed", "", "GetCategoryContent.aspx", 9078, category.getCategoryId(), "0");

                        }
                        // Removing and re-inserting the same object at the same index leaves the
                        // list order unchanged. The visible effect is the notifyDataSetChanged
                        // call, which redraws the badges that were just cleared.
                        if(isHideNeWlabl){
                            for(int k=0;k<categoryList.size();k++){
                                if(categoryList.get(k).getCategoryId().equals(category.getCategoryId())){
                                    categoryList.remove(k);
                                    categoryList.add(k,category);
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        }

                        // Persists the change first, then clears the flags on any other items
                        // still marked new, so one tap marks the whole visible set as seen.
                        replaceCategory(category);
                        refreshAdapter();
                    }
                }
            });
            return v;
        }
    }

    /**
     * Writes catVo back into rootCategory's two child arrays, clears new flags on any sibling
     * still marked new, and saves the MetaVO with the updated parent. Any exception is logged, and
     * the save is skipped.
     */
    private void replaceCategory(CategoryVO catVo){
        try
        {
            MetaVO metaVO=AppDatabase.getInstance().getMetaVO();
            for(int k=0;k<rootCategory.getCategoryarray().size();k++){
                if(rootCategory.getCategoryarray().get(k).isNewCategory()){
                    rootCategory.getCategoryarray().get(k).setNewCategory(false);
                    rootCategory.getCategoryarray().get(k).setSeen(true);
                    rootCategory.getCategoryarray().get(k).setNewCatContent(false);
                }
                // Replacement keeps the same index, so the child order stored in the parent does
                // not change.
                if(rootCategory.getCategoryarray().get(k).getCategoryId().equals(catVo.getCategoryId())){
                    rootCategory.getCategoryarray().remove(k);
                    rootCategory.getCategoryarray().add(k,catVo);
                }

            }
            for(int k=0;k<rootCategory.getActionarray().size();k++){
                if(rootCategory.getActionarray().get(k).isNewCategory()){
                    rootCategory.getActionarray().get(k).setNewCategory(false);
                    rootCategory.getActionarray().get(k).setSeen(true);
                    rootCategory.getActionarray().get(k).setNewCatContent(false);
                }

                if(rootCategory.getActionarray().get(k).getCategoryId().equals(catVo.getCategoryId())){
                    rootCategory.getActionarray().remove(k);
                    rootCategory.getActionarray().add(k,catVo);
                }
            }


            // The matching top-level entry is removed, and rootCategory is appended at the end of
            // the list rather than put back at index k. The MetaVO is saved only when a match is
            // found.
            for(int k=0;k<metaVO.getActionarray().size();k++)
            {
                if (metaVO.getActionarray().get(k).getCategoryId().equalsIgnoreCase(categoryId)) {
                    metaVO.getActionarray().remove(k);
                    metaVO.getActionarray().add(rootCategory);
                    AppDatabase.getInstance().saveMetaVO(metaVO);
                    break;

                }

            }
        }
        catch (Exception e)
        {
            Utils.logException(e,"HideAllNewCategoryLables",CategoryDialogThemeActivity.class.getSimpleName());

        }
    }


    /**
     * Re-runs the same filter and sort as the adapter constructor, then redraws the existing
     * adapter. It depends on init having already set gridView.
     */
    private void reloadCategories() {
        MetaVO metaVoo = AppDatabase.getInstance().getMetaVO();
        ArrayList<CategoryVO> actionarray = metaVoo.getActionarray();

        filterVisibleCategories(actionarray,  categoryList);
        Utils.sortByDisplayIndex(categoryList);
        BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();
        adapter.notifyDataSetChanged();
    }

    /**
     * Closes this screen when the app-wide "finish_all_activities_close_app" broadcast arrives.
     * Failures are reported with code 9079 instead of crashing the receiver.
     */
    class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    CategoryDialogThemeActivity.this.finish();
                }
            } catch (Exception e) {
                Utils.reportError(9079, "Error in onReceive CategoryDialogThemeActivity:" + e.toString(), AppSession.getInstance().getDeviceId(CategoryDialogThemeActivity.this), CategoryDialogThemeActivity.this, e);
            }
        }
    }

    private void registerFinishReceiver() {
        final IntentFilter filter = new IntentFilter();
        // Priority 1 orders this filter among other receivers of the same action, and registration
        // goes through Utils.registerLocalReceiver.
        filter.setPriority(1);
        filter.addAction("finish_all_activities_close_app");
        Utils.registerLocalReceiver(CategoryDialogThemeActivity.this, filter, finishReceiver);
    }

    private void setupCloseSection() {
        closeSectionLayout.setOnClickListener(this);
        closeSectionLayout.setBackgroundResource(R.drawable.button_pressed);
    }

    /**
     * Sizes the dialog from the display: the width is the full screen width less 20dp, and the
     * height is screen height / 1.3. On a 1920 px tall display, that gives (int) 1476.9 = 1476 px.
     */
    private void setupLayoutSize() {
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        fullScreenLayout.getLayoutParams().width = (screenWidth - Utils.dpToPx(CategoryDialogThemeActivity.this, 20) );
        fullScreenLayout.getLayoutParams().height = (int)( (screenHeight / 1.3));

    }

    /**
     * Must run after init has found menuTitleView and noCategoriesView. itemTypeface is used later
     * by getView, which runs on layout after this call.
     */
    private void loadTypefaces() {
        lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        itemTypeface= Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        titleTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        menuTitleView.setTypeface(titleTypeface);
        noCategoriesView.setTypeface(lightTypeface);
    }

    /**
     * Finds the views, reads the category name and id, attaches the adapter, then applies fonts,
     * sizing and the close button.
     */
    public void init() {

        fullScreenLayout = (RelativeLayout) findViewById(R.id.fullScreen);
        closeSectionLayout = (RelativeLayout) findViewById(R.id.closeSection);
        menuTitleView = (TextView) findViewById(R.id.menuTitle);
        noCategoriesView = (TextView) findViewById(R.id.txtNoCategories);

        gridView = (GridView) findViewById(R.id.gridView);

        if (getIntent() != null && getIntent().getExtras() != null) {
            categoryName = Utils.decodeUnicodeEscapes(getIntent().getExtras().getString("catname"));
            // Both extras are passed through decodeUnicodeEscapes before use. The id set here is
            // what the adapter created below filters by.
            categoryId = Utils.decodeUnicodeEscapes(getIntent().getExtras().getString("catid"));
            menuTitleView.setText(categoryName);
        }

        gridView.setNumColumns(numColumns);
        // Creating the adapter fills categoryList, so the count checked below reflects the
        // filtered children of this category.
        CategoryGridAdapter adapter = new CategoryGridAdapter(this);
        gridView.setAdapter(adapter);

        loadTypefaces();
        setupLayoutSize();
        setupCloseSection();
        // The empty-state text is only ever made visible here, and never hidden again, even if a
        // later reload adds items.
        if (gridView.getAdapter().getCount() == 0) {
            noCategoriesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Closes with the zoom_out exit animation and no enter animation, mirroring the zoom_in used
     * on open.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.zoom_out);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.closeSection) {
            finish();
            overridePendingTransition(0, R.anim.zoom_out);
        }


    }

    /**
     * A new adapter re-filters the list for the current MetaVO, and the dialog is re-sized for the
     * new display dimensions. Typefaces and the title are kept from the first setup.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        gridView.setNumColumns(numColumns);
        CategoryGridAdapter adapter = new CategoryGridAdapter(this);
        gridView.setAdapter(adapter);
        setupLayoutSize();
    }

    /**
     * Setup runs inside one try block, so any failure is reported with code 9079 and leaves the
     * activity partly initialised.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            ActivityHelper.init(this);
            finishReceiver = new FinishReceiver();
            // Gives filterVisibleCategories a non-null parent to fall back on when no id matches.
            rootCategory = new CategoryVO();
            AppSession.getInstance().getMetaVO().getApplicationVO();

            setContentView(R.layout.category_dialog_activity);
            // Phones are locked to portrait. Tablets keep an unspecified orientation and may
            // rotate, which goes through onConfigurationChanged.
            int lock = getResources().getBoolean(R.bool.isTablet) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            if (lock != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                setRequestedOrientation(lock);
            }
            // Views exist only after setContentView, so init must come after it.
            init();
            overridePendingTransition(R.anim.zoom_in, 0);
        } catch (Exception e) {
            Utils.reportError(9079, "Error in CategoryDialogThemeActivity:" + e.toString(), AppSession.getInstance().getDeviceId(this), this, e);
        }
    }

    @Override
    public void onDestroy() {

        // Pairs with the registration done in onResume, using the same receiver instance created
        // in onCreate.
        Utils.unregisterLocalReceiver(this, finishReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {

        // Records screen time before the superclass pause handling.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();

    }

    @Override
    public void onResume() {

        // The finish receiver is registered on every resume, not once in onCreate.
        registerFinishReceiver();
        // The refresh flag is cleared only after reloading, so one request causes one rebuild.
        if (AppSession.getInstance().isCategoryRefreshNeeded()) {
            reloadCategories();
            AppSession.getInstance().setCategoryRefreshNeeded(false);
        }
        Utils.refreshAppState();
        // Loads the pause/resume preferences and passes them to Utils.onAppResumed before the
        // superclass resume runs.
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
        super.onResume();
    }

    @Override
    public void onStop() {
// Runs before super.onStop, so the seen state is saved every time the screen stops being visible.
markNewCategoriesSeen();
        super.onStop();
    }
    /**
     * Clears the new flags on every child of the parent entry, then sets the parent's own flags
     * from whatever new content remains. The MetaVO is saved whether or not a parent matched.
     */
    private void markNewCategoriesSeen(){
        try
        {

            MetaVO metaVO=AppDatabase.getInstance().getMetaVO();
            for(int k=0;k<metaVO.getActionarray().size();k++)
            {
                if(metaVO.getActionarray().get(k).getCategoryId().equalsIgnoreCase(categoryId)){
                    boolean seen=false;
                    for(int c=0;c<metaVO.getActionarray().get(k).getCategoryarray().size();c++){
                        CategoryVO catVo=metaVO.getActionarray().get(k).getCategoryarray().get(c);
                        // A child marked new loses all three flags here, so it can no longer count
                        // toward remaining new content below.
                        if(catVo.isNewCategory())
                        {
                            catVo.setNewCategory(false);
                            catVo.setSeen(true);
                            catVo.setNewCatContent(false);
                        }
                        // Only children that had new content without being new still count. For
                        // example, with child A new and child B flagged only for new content, A is
                        // cleared and B sets the flag.
                        if(catVo.isNewCatContent())
                            seen=true;
                    }
                    for(int c=0;c<metaVO.getActionarray().get(k).getActionarray().size();c++){
                        CategoryVO catVo=metaVO.getActionarray().get(k).getActionarray().get(c);
                        if(catVo.isNewCategory())
                        {
                            catVo.setNewCategory(false);
                            catVo.setSeen(true);
                            catVo.setNewCatContent(false);
                        }
                        if(catVo.isNewCatContent())
                            seen=true;
                    }

                    // If any child still has new content, the parent is left unseen with new
                    // content set, so its badge stays. Otherwise the parent is marked seen.
                    if(seen)
                    {
                        metaVO.getActionarray().get(k).setNewCatContent(true);
                        metaVO.getActionarray().get(k).setSeen(false);
                    }
                    else
                    {
                        metaVO.getActionarray().get(k).setNewCatContent(false);
                        metaVO.getActionarray().get(k).setSeen(true);
                    }
                }
            }

            AppDatabase.getInstance().saveMetaVO(metaVO);
        }
        catch (Exception e)
        {
            Utils.logException(e,"HideAllNewCategoryLables",CategoryDialogThemeActivity.class.getSimpleName());

        }
    }
    @Override
    public void onBitmapLoaded(Bitmap loadedBitmap, int loadIndex, int totalImages, int percentageLoaded,
                             boolean appHasControl, String forImageURL) {

    }

    @Override
    public void onLoadFinished() {


    }

    @Override
    public void onLoadStarted() {

    }
}
