package com.cysaro.ijp.feeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.CommentsDialogThemeActivity;
import com.cysaro.dronalite.activities.DownloadManagerActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.VideoPlayerScreen;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.data.AppDatabase;
import app.notification.AppSession;

/** The content feed screen (ListActivity) as the home screen's routes open it. */
public class ListFeedTest extends FeedsTestSupport {

    @Test
    public void browseCategoryFeedWithPaging() throws Exception {
        for (int i = 1; i <= 9; i++) addContent("60" + i, "101", "text", "Update " + i, "2024-06-0" + i + " 10:00:00");
        signedInHome();
        ListActivity la = openCategory("101");
        waitFor("first page", () -> cids(la.mainListView).size() == 10, 10000);
        assertEquals(Arrays.asList("609", "608", "607", "606", "605", "604", "603", "602", "601", "501"), cids(la.mainListView));
        assertEquals("Company News", la.categoryNameText.getText().toString());
        assertEquals(10, AppDatabase.getInstance().getCategoryItems("101").size());

        scrollToEnd(la.mainListView);
        waitFor("second page", () -> cids(la.mainListView).size() == 13, 10000);
        assertEquals(Arrays.asList("502", "503", "504"), cids(la.mainListView).subList(10, 13));
        // the page after the last is empty: paging stops with the rows as they are
        scrollToEnd(la.mainListView);
        settle(1000);
        assertEquals(13, cids(la.mainListView).size());
        assertFalse(ListActivity.canLoadMoreCategory);
    }

    /** A second visit shows the cached rows at once, then merges the server's page (cache merge). */
    @Test
    public void categoryCacheMergeAnnouncesNewContent() throws Exception {
        signedInHome();
        ListActivity first = openCategory("101");
        waitFor("rows", () -> cids(first.mainListView).size() == 4, 10000);
        first.onBackPressed();
        addContent("513", "101", "article", "Quarterly results", "2024-06-01 10:00:00");

        ListActivity la = openCategory("101");
        waitFor("new content", () -> la.newContentSection.getVisibility() == View.VISIBLE, 10000);
        assertEquals("1" + la.getString(R.string.ListActivity_new_content), la.newContentText.getText().toString());
        assertEquals(Arrays.asList("513", "501", "502", "503", "504"), cids(la.mainListView));
        assertEquals("513", AppDatabase.getInstance().getCategoryItems("101").get(0).getCid());
    }

    /**
     * A pull on a category the server has emptied answers resp 4: the rows and the cache go, "no
     * content" shows. (On a fresh screen with cached rows the adapter's getView overwrites the
     * unknown total before the reply comes, so the pull on a laid-out list is the path.)
     */
    @Test
    public void categoryEmptiedOnServerClearsCache() throws Exception {
        signedInHome();
        ListActivity la = openCategory("101");
        waitFor("rows", () -> cids(la.mainListView).size() == 4, 10000);
        settle(500);
        for (Iterator<JsonObject> it = backend.store.contents.iterator(); it.hasNext(); ) {
            if (it.next().get("cat_id").getAsString().equals("101")) it.remove();
        }

        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(la.swipeRefreshLayout)).onRefresh();
        waitFor("no content", () -> la.contentStatsText.getText().toString().equals(la.getString(R.string.no_content)), 10000);
        assertEquals(0, la.displayedItems.size());
        assertTrue(AppDatabase.getInstance().getCategoryItems("101").isEmpty());
    }

    @Test
    public void inboxFeedWithPaging() throws Exception {
        for (int i = 0; i < 8; i++) addInbox("95" + i, "50" + (i + 2));
        signedInHome();
        ListActivity la = openInbox();
        waitFor("inbox page", () -> cids(la.mainListView).size() == 10, 10000);
        assertEquals(Arrays.asList("509", "508", "507", "506", "505", "504", "503", "502", "501", "510"), cids(la.mainListView));
        assertEquals(la.getString(R.string.inbox), la.categoryNameText.getText().toString());
        assertEquals(10, AppDatabase.getInstance().getInboxItems().size());

        scrollToEnd(la.mainListView);
        waitFor("next inbox page", () -> cids(la.mainListView).size() == 13, 10000);
        assertEquals(Arrays.asList("505", "507", "504"), cids(la.mainListView).subList(10, 13));
    }

    /** Back on the inbox, a newer inbox entry on the server rebuilds the rows (InboxContentTask2). */
    @Test
    public void inboxRebuiltWhenNewerEntryArrives() throws Exception {
        signedInHome();
        ListActivity la = openInbox();
        waitFor("inbox", () -> cids(la.mainListView).size() == 5, 10000);
        addInbox("960", "512");
        pause(la);
        resume(la);
        waitFor("rebuilt", () -> "512".equals(first(la)), 10000);
        assertEquals(Arrays.asList("512", "501", "510", "505", "507", "504"), cids(la.mainListView));
    }

    @Test
    public void deleteInboxCard() throws Exception {
        signedInHome();
        ListActivity la = openInbox();
        waitFor("inbox", () -> cids(la.mainListView).size() == 5, 10000);
        row(la, 1).findViewById(R.id.deleteCardSecton).performClick();
        assertTrue(la.confirmDialog.isShowing());
        la.confirmDialog.getPrimaryButton().performClick();
        waitFor("row removed", () -> cids(la.mainListView).size() == 4, 10000);
        assertEquals(Arrays.asList("501", "505", "507", "504"), cids(la.mainListView));
        assertFalse(inboxHas("904"));
        for (DataVO d : AppDatabase.getInstance().getInboxItems()) assertFalse("904".equals(d.getInbox_id()));
    }

    /** The server refuses the delete (entry gone): the row stays. */
    @Test
    public void deleteInboxCardRefusedKeepsRow() throws Exception {
        signedInHome();
        ListActivity la = openInbox();
        waitFor("inbox", () -> cids(la.mainListView).size() == 5, 10000);
        row(la, 0).findViewById(R.id.deleteCardSecton).performClick();
        backend.store.inbox.removeIf(r -> r.get("Inbox_id").getAsString().equals("905"));
        la.confirmDialog.getPrimaryButton().performClick();
        assertFalse(la.confirmDialog.isShowing());
        settle(1500);
        assertEquals(Arrays.asList("501", "510", "505", "507", "504"), cids(la.mainListView));
    }

    @Test
    public void myBookmarks() throws Exception {
        String[] more = {"502", "503", "504", "505", "506", "508", "509", "510", "511", "512"};
        for (int i = 0; i < more.length; i++) {
            JsonObject b = new JsonObject();
            b.addProperty("bookmark_id", "83" + i);
            b.addProperty("uid", "1");
            b.addProperty("cid", more[i]);
            backend.store.bookmarks.add(b);
        }
        signedInHome();
        ListActivity la = openBookmarks();
        waitFor("bookmarks", () -> cids(la.mainListView).size() == 10, 10000);
        assertEquals(Arrays.asList("512", "511", "510", "509", "508", "506", "505", "504", "503", "502"), cids(la.mainListView));
        assertEquals(la.getString(R.string.bookmarked_text), la.categoryNameText.getText().toString());
        assertTrue(AppDatabase.getInstance().isBookmarked("509"));
        assertTrue(visibleText(la).contains("Store visit report"));
        scrollToEnd(la.mainListView);
        waitFor("next page", () -> cids(la.mainListView).size() == 12, 10000);
        assertEquals(Arrays.asList("507", "501"), cids(la.mainListView).subList(10, 12));
    }

    @Test
    public void noBookmarksShowsStatus() throws Exception {
        backend.store.bookmarks.clear();
        signedInHome();
        ListActivity la = openBookmarks();
        waitFor("status", () -> la.statusText.getVisibility() == View.VISIBLE, 10000);
        assertEquals(la.getString(R.string.no_bookmarkedContents_available), la.statusText.getText().toString());
    }

    @Test
    public void searchContent() throws Exception {
        signedInHome();
        ListActivity la = openCategory("102");
        waitFor("rows", () -> cids(la.mainListView).size() == 5, 10000);
        la.findViewById(R.id.filterSection).performClick();
        assertEquals(View.VISIBLE, la.searchLayout.getVisibility());
        search(la, "quiz");
        waitFor("results", () -> cids(la.mainListView).equals(Arrays.asList("510")), 10000);
        la.findViewById(R.id.closeSearchSection).performClick();
        assertEquals(Arrays.asList("505", "506", "508", "510", "511"), cids(la.mainListView));
        assertEquals(View.GONE, la.searchLayout.getVisibility());

        search(la, "nothing like this");
        waitFor("no results", () -> la.contentStatsText.getText().toString().equals(la.getString(R.string.no_searchContent_available)), 10000);
    }

    /** In the inbox the search goes to the inbox entries. */
    @Test
    public void inboxSearch() throws Exception {
        signedInHome();
        ListActivity la = openInbox();
        waitFor("inbox", () -> cids(la.mainListView).size() == 5, 10000);
        la.findViewById(R.id.filterSection).performClick();
        search(la, "policy");
        waitFor("results", () -> cids(la.mainListView).equals(Arrays.asList("507")), 10000);
    }

    @Test
    public void filterByContentType() throws Exception {
        signedInHome();
        ListActivity la = openCategory("102");
        waitFor("rows", () -> cids(la.mainListView).size() == 5, 10000);
        la.findViewById(R.id.filterSection).performClick();
        la.findViewById(R.id.filterSection).performClick();
        assertEquals(View.VISIBLE, la.filterListView.getVisibility());
        filterRow(la, "audio").performClick();
        waitFor("filtered", () -> cids(la.mainListView).equals(Arrays.asList("506")), 10000);
        assertEquals("audio", AppSession.getInstance().getFilterType());
        assertEquals(la.getString(R.string.you_have_filtered) + " " + la.getString(R.string.audio) + " "
                + la.getString(R.string.click_to_reset), la.filterText.getText().toString());

        la.findViewById(R.id.filterSection).performClick();
        filterRow(la, "v").performClick();
        waitFor("filtered again", () -> cids(la.mainListView).equals(Arrays.asList("505")), 10000);
    }

    /** A filter that matches nothing shows no rows, or the category's rows fetched again; never the closed search's. */
    @Test
    public void emptyFilterAfterClosedSearchDoesNotShowTheSearchRows() throws Exception {
        signedInHome();
        ListActivity la = openCategory("102");
        waitFor("rows", () -> cids(la.mainListView).size() == 5, 10000);
        la.findViewById(R.id.filterSection).performClick();
        search(la, "quiz");
        waitFor("results", () -> cids(la.mainListView).equals(Arrays.asList("510")), 10000);
        la.findViewById(R.id.closeSearchSection).performClick();
        la.findViewById(R.id.filterSection).performClick();
        la.findViewById(R.id.filterSection).performClick();
        filterRow(la, "ig").performClick();
        waitFor("no filtered content", () -> la.filterText.getText().toString().equals(la.getString(R.string.no_filtered_content_available)), 10000);
        settle(500);
        List<String> rows = cids(la.mainListView);
        assertTrue(rows.toString(), rows.isEmpty() || rows.equals(Arrays.asList("505", "506", "508", "510", "511")));
    }

    @Test
    public void switchCategory() throws Exception {
        signedInHome();
        ListActivity la = openCategory("102");
        waitFor("rows", () -> cids(la.mainListView).size() == 5, 10000);
        la.findViewById(R.id.categoryNameSection).performClick();
        assertEquals(View.VISIBLE, la.categoriesListView.getVisibility());
        categoryRow(la, "Company News").performClick();
        ListActivity next = follow(ListActivity.class, 10000);
        assertTrue(next.getIntent().getBooleanExtra("topbarCategoryChange", false));
        waitFor("new category rows", () -> cids(next.mainListView).size() == 4, 10000);
        settle(500);
        assertEquals(Arrays.asList("501", "502", "503", "504"), cids(next.mainListView));
        assertEquals("Company News", next.categoryNameText.getText().toString());
        for (CategoryVO c : AppDatabase.getInstance().getMetaVO().getCategoryarray()) {
            if (c.getCategoryId().equals("101")) assertFalse(c.isNewCategory());
        }
    }

    @Test
    public void openContentFromCard() throws Exception {
        signedInHome();
        ListActivity la = openCategory("101");
        waitFor("rows", () -> cids(la.mainListView).size() == 4, 10000);
        View card = row(la, 0);
        card.performClick();
        Intent detail = nextStarted();
        assertEquals(VideoScreenActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("501", detail.getStringExtra("cid"));
        assertEquals("501", la.getSharedPreferences("cidInfoPref", 0).getString("cid", ""));
        assertTrue(la.displayedItems.get(0).isRead());

        // back on the list, the category rows stay
        pause(la);
        resume(la);
        settle(1500);
        assertEquals(Arrays.asList("501", "502", "503", "504"), cids(la.mainListView));
        la.onBackPressed();

        ListActivity learning = openCategory("102");
        waitFor("rows", () -> cids(learning.mainListView).size() == 5, 10000);
        row(learning, 0).performClick();
        assertEquals(VideoPlayerScreen.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void webClipper() throws Exception {
        signedInHome();
        ListActivity la = openCategory("101");
        waitFor("rows", () -> cids(la.mainListView).size() == 4, 10000);
        la.findViewById(R.id.imgwebClipper).performClick();
        JsonObject e = waitForEvent("getWebDiscover");
        assertEquals("1", e.get("uid").getAsString());
        assertEquals("3476", e.get("channel_id").getAsString());
    }

    @Test
    public void rowsKeptInStepWithOtherScreens() throws Exception {
        signedInHome();
        ListActivity la = openCategory("101");
        waitFor("rows", () -> cids(la.mainListView).size() == 4, 10000);
        assertEquals(2, la.displayedItems.get(0).getComments());
        row(la, 0).findViewById(R.id.likesCommentSection).performClick();
        Intent request = nextStarted();
        assertEquals(CommentsDialogThemeActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("0", request.getStringExtra("listItemPosition"));

        // the comments screen hands back new counts: by broadcast and as its result
        Intent counts = new Intent(request).putExtra("listItemPos", "0").putExtra("commentsCount", 3).putExtra("likesCount", 5);
        Shadows.shadowOf(la).receiveResult(request, 11, counts);
        assertEquals(3, la.displayedItems.get(0).getComments());
        assertEquals(5, la.displayedItems.get(0).getLikes());
        Bundle b = new Bundle();
        b.putInt("commentsCount", 4);
        b.putString("cid", "501");
        Utils.sendLocalBroadcast("action_update_comment_count", la, b);
        settle(300);
        assertEquals(4, la.displayedItems.get(0).getComments());

        // a detail screen opened from a notification asks for the downloads
        Shadows.shadowOf(la).receiveResult(request, 2001, new Intent());
        Intent downloads = nextStarted();
        assertEquals(DownloadManagerActivity.class.getName(), downloads.getComponent().getClassName());
        assertEquals("download", downloads.getBundleExtra("bundle").getString("type"));
        assertTrue(la.isFinishing());
    }

    @Test
    public void categoryAccessReported() throws Exception {
        signedInHome();
        ListActivity la = openCategory("102");
        waitFor("rows", () -> cids(la.mainListView).size() == 5, 10000);
        la.findViewById(R.id.categoryNameSection).performClick();
        categoryRow(la, "Library").performClick();
        JsonObject e = waitForEvent("categoryAccessed");
        assertEquals("103", e.get("cat_id").getAsString());
        assertEquals("1", e.get("uid").getAsString());
    }

    @Test
    public void trainingOverlayShownOnce() throws Exception {
        signedInHome();
        ListActivity la = openCategory("101");
        assertEquals(View.VISIBLE, la.trainingOverlay.getVisibility());
        assertEquals(View.GONE, la.inboxSection.getVisibility());
        la.gotItSection.performClick();
        assertEquals(View.GONE, la.trainingOverlay.getVisibility());
        la.onBackPressed();

        assertEquals(View.GONE, openCategory("102").trainingOverlay.getVisibility());
        ListActivity inbox = openInbox();
        assertEquals(View.VISIBLE, inbox.trainingOverlay.getVisibility());
        assertEquals(View.VISIBLE, inbox.inboxSection.getVisibility());
    }

    static String first(ListActivity la) {
        return cids(la.mainListView).isEmpty() ? null : cids(la.mainListView).get(0);
    }

    static View row(ListActivity la, int pos) {
        return la.currentListAdapter().getView(pos, null, la.mainListView);
    }

    static void search(ListActivity la, String text) {
        la.searchEditText.setText(text);
        la.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    static View filterRow(ListActivity la, String code) {
        for (int i = 0; i < la.filterListView.getAdapter().getCount(); i++) {
            if (la.filterListView.getAdapter().getItem(i).equals(code)) return la.filterListView.getAdapter().getView(i, null, la.filterListView);
        }
        throw new AssertionError("no filter " + code);
    }

    static View categoryRow(ListActivity la, String name) {
        for (int i = 0; i < la.categoriesListView.getAdapter().getCount(); i++) {
            if (((CategoryVO) la.categoriesListView.getAdapter().getItem(i)).getName().equals(name)) {
                return la.categoriesListView.getAdapter().getView(i, null, la.categoriesListView);
            }
        }
        throw new AssertionError("no category " + name);
    }

    boolean inboxHas(String inboxId) {
        for (JsonObject r : backend.store.inbox) if (r.get("Inbox_id").getAsString().equals(inboxId)) return true;
        return false;
    }
}
