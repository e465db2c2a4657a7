package com.cysaro.ijp.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CmsListActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import app.data.AppDatabase;
import app.notification.AppSession;

/**
 * The content list screen (CmsListActivity). Nothing in the app starts it: each test starts it
 * with the intent a home screen route builds for the feed screen.
 */
public class CmsFeedTest extends FeedsTestSupport {

    @Test
    public void browseCategoryFeed() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("icon", "101", "category", "");
        waitFor("rows", () -> cids(cms).size() == 4, 10000);
        assertEquals(Arrays.asList("501", "502", "503", "504"), cids(cms));
        assertEquals("Company News", cms.categoryNameText.getText().toString());
        assertTrue(visibleText(cms).contains("Targets, new territories and the incentive plan."));
        assertEquals(4, AppDatabase.getInstance().getCategoryItems("101").size());
    }

    /** A second visit merges the server's page into the cached rows and announces the new one. */
    @Test
    public void categoryCacheMergeAnnouncesNewContent() throws Exception {
        signedInHome();
        CmsListActivity first = startCms("icon", "101", "category", "");
        waitFor("rows", () -> cids(first).size() == 4, 10000);
        first.onBackPressed();
        addContent("513", "101", "article", "Quarterly results", "2024-06-01 10:00:00");

        CmsListActivity cms = startCms("icon", "101", "category", "");
        waitFor("new content", () -> cms.newContentSection.getVisibility() == View.VISIBLE, 10000);
        assertEquals("1" + cms.getString(R.string.ListActivity_new_content), cms.newContentText.getText().toString());
        assertEquals(Arrays.asList("513", "501", "502", "503", "504"), cids(cms));
        assertEquals("513", AppDatabase.getInstance().getCategoryItems("101").get(0).getCid());
    }

    @Test
    public void inboxFeed() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("inbox", "", "", "");
        waitFor("inbox", () -> cids(cms).size() == 5, 10000);
        assertEquals(Arrays.asList("501", "510", "505", "507", "504"), cids(cms));
        assertEquals(cms.getString(R.string.inbox), cms.categoryNameText.getText().toString());
        assertEquals(5, AppDatabase.getInstance().getInboxItems().size());

        // back on the screen, a newer inbox entry rebuilds the rows (app.tasks.InboxContentTask);
        // the sync that opening started (over the cached rows) ends first, so its older reply can't land last
        settle(1500);
        addInbox("960", "512");
        pause(cms);
        resume(cms);
        waitFor("rebuilt", () -> cids(cms).size() == 6, 10000);
        assertEquals(Arrays.asList("512", "501", "510", "505", "507", "504"), cids(cms));
    }

    @Test
    public void deletedInboxCardLeavesList() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("inbox", "", "", "");
        waitFor("inbox", () -> cids(cms).size() == 5, 10000);
        Utils.startSyncTask(cms, "{\"type\":\"deleteInboxContent\",\"data\":{\"uid\":\"1\",\"channel_id\":\"3476\",\"inbox_id\":\"904\"}}",
                "contentaction.aspx", 276, 1);
        waitFor("row removed", () -> cids(cms).size() == 4, 10000);
        assertEquals(Arrays.asList("501", "505", "507", "504"), cids(cms));
        for (DataVO d : AppDatabase.getInstance().getInboxItems()) assertFalse("904".equals(d.getInbox_id()));
    }

    @Test
    public void myBookmarks() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("bookmarks", "", "", "");
        waitFor("bookmarks", () -> cids(cms).size() == 2, 10000);
        assertEquals(Arrays.asList("507", "501"), cids(cms));
        assertEquals(cms.getString(R.string.bookmarked_text), cms.categoryNameText.getText().toString());
        assertTrue(AppDatabase.getInstance().isBookmarked("507"));
    }

    @Test
    public void searchContent() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("icon", "102", "category", "");
        waitFor("rows", () -> cids(cms).size() == 5, 10000);
        cms.findViewById(R.id.filterSection).performClick();
        assertEquals(View.VISIBLE, cms.searchLayout.getVisibility());
        search(cms, "smart shelf");
        waitFor("results", () -> cids(cms).equals(Arrays.asList("505", "510")), 10000);
        cms.findViewById(R.id.closeSearchSection).performClick();
        assertEquals(Arrays.asList("505", "506", "508", "510", "511"), cids(cms));

        // a filter that matches nothing empties the list, the closed search's rows stay gone
        cms.findViewById(R.id.filterSection).performClick();
        cms.findViewById(R.id.filterSection).performClick();
        filterRow(cms, "ig").performClick();
        waitFor("no filtered content", () -> cms.contentStatsText.getText().toString().equals(cms.getString(R.string.no_filtered_content_available)), 10000);
        assertEquals(Collections.emptyList(), cids(cms));
    }

    @Test
    public void filterByContentTypeAndReset() throws Exception {
        addContent("614", "101", "p", "Sales deck", "2024-06-01 10:00:00");
        signedInHome();
        CmsListActivity cms = startCms("icon", "102", "category", "");
        waitFor("rows", () -> cids(cms).size() == 5, 10000);
        cms.findViewById(R.id.filterSection).performClick();
        cms.findViewById(R.id.filterSection).performClick();
        assertEquals(View.VISIBLE, cms.filterList.getVisibility());
        filterRow(cms, "p").performClick();
        waitFor("filtered", () -> cids(cms).equals(Arrays.asList("508")), 10000);
        assertEquals(View.VISIBLE, cms.filterText.getVisibility());
        assertEquals(cms.getString(R.string.you_have_filtered) + " " + cms.getString(R.string.presentation) + " "
                + cms.getString(R.string.click_to_reset), cms.filterText.getText().toString());

        cms.filterText.performClick();
        assertEquals("", AppSession.getInstance().getFilterType());
        waitFor("all rows", () -> cids(cms).size() == 5, 10000);
        assertEquals(Arrays.asList("505", "506", "508", "510", "511"), cids(cms));
    }

    @Test
    public void switchCategory() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("icon", "102", "category", "");
        waitFor("rows", () -> cids(cms).size() == 5, 10000);
        cms.findViewById(R.id.categoryNameSection).performClick();
        assertEquals(View.VISIBLE, cms.categoryList.getVisibility());
        categoryRow(cms, "Company News").performClick();
        assertEquals(View.GONE, cms.categoryList.getVisibility());
        ListActivity next = follow(ListActivity.class, 10000);
        assertEquals("101", next.getIntent().getStringExtra("categoryid"));
        assertTrue(next.getIntent().getBooleanExtra("topbarCategoryChange", false));
        waitFor("new category rows", () -> cids(next.mainListView).size() == 4, 10000);
        for (CategoryVO c : AppDatabase.getInstance().getMetaVO().getCategoryarray()) {
            if (c.getCategoryId().equals("101")) assertFalse(c.isNewCategory());
        }
    }

    /** A cid to open handed in with the start intent (activitytolaunch) opens that content. */
    @Test
    public void openContentByCid() throws Exception {
        signedInHome();
        CmsListActivity inbox = startCms("inbox", "", "", "");
        waitFor("inbox", () -> cids(inbox).size() == 5, 10000);
        Intent open = new Intent(inbox.getIntent()).putExtra("activitytolaunch", "504");
        start(CmsListActivity.class, open);
        Intent detail = nextStarted();
        assertEquals(VideoScreenActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("504", detail.getStringExtra("cid"));
        assertEquals("504", inbox.getSharedPreferences("cidInfoPref", 0).getString("cid", ""));
    }

    @Test
    public void webClipper() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("icon", "101", "category", "");
        waitFor("rows", () -> cids(cms).size() == 4, 10000);
        cms.findViewById(R.id.imgwebClipper).performClick();
        JsonObject e = waitForEvent("getWebDiscover");
        assertEquals("1", e.get("uid").getAsString());
        assertEquals("3476", e.get("channel_id").getAsString());
    }

    @Test
    public void rowsKeptInStepWithOtherScreens() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("icon", "101", "category", "");
        waitFor("rows", () -> cids(cms).size() == 4, 10000);
        assertEquals(2, cms.mainList.get(0).getLikes());
        // another screen likes the content: the server's new count reaches the row
        Utils.sendLikeRequest(cms, "501", "1", "3476", "1", "setLike");
        waitFor("likes", () -> cms.mainList.get(0).getLikes() == 3, 10000);
    }

    @Test
    public void categoryAccessReported() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("icon", "102", "category", "");
        waitFor("rows", () -> cids(cms).size() == 5, 10000);
        cms.findViewById(R.id.categoryNameSection).performClick();
        categoryRow(cms, "Library").performClick();
        JsonObject e = waitForEvent("categoryAccessed");
        assertEquals("103", e.get("cat_id").getAsString());
        assertEquals("1", e.get("uid").getAsString());
    }

    @Test
    public void trainingOverlayShownOnce() throws Exception {
        signedInHome();
        CmsListActivity cms = startCms("icon", "101", "category", "");
        assertEquals(View.VISIBLE, cms.overlayTrainingSection.getVisibility());
        cms.gotItSection.performClick();
        assertEquals(View.GONE, cms.overlayTrainingSection.getVisibility());
        cms.onBackPressed();
        assertEquals(View.GONE, startCms("icon", "102", "category", "").overlayTrainingSection.getVisibility());
    }

    static void search(CmsListActivity cms, String text) {
        cms.searchEditText.setText(text);
        cms.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static View filterRow(CmsListActivity cms, String code) {
        for (int i = 0; i < cms.filterList.getAdapter().getCount(); i++) {
            if (cms.filterList.getAdapter().getItem(i).equals(code)) return cms.filterList.getAdapter().getView(i, null, cms.filterList);
        }
        throw new AssertionError("no filter " + code);
    }

    static View categoryRow(CmsListActivity cms, String name) {
        for (int i = 0; i < cms.categoryList.getAdapter().getCount(); i++) {
            if (((CategoryVO) cms.categoryList.getAdapter().getItem(i)).getName().equals(name)) {
                return cms.categoryList.getAdapter().getView(i, null, cms.categoryList);
            }
        }
        throw new AssertionError("no category " + name);
    }
}
