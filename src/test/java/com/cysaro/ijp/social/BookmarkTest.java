package com.cysaro.ijp.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.data.AppDatabase;

/** Bookmarking content from the feed card. */
public class BookmarkTest extends SocialTestSupport {

    static int icon(ListActivity la, int pos) {
        return Shadows.shadowOf(((ImageView) card(la, pos).findViewById(R.id.btnBookmark)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bookmarkAndUnbookmarkFromFeedCard() throws Exception {
        ListActivity la = companyNews();
        assertEquals(R.drawable.ic_bookmark_outline_new, icon(la, 1));
        tap(la, 1, R.id.bookmarkSection);
        assertTrue(AppDatabase.getInstance().isBookmarked("502"));
        assertEquals(R.drawable.ic_bookmark_filled_new, icon(la, 1));
        waitFor("bookmark stored", () -> count(backend.store.bookmarks, "1", "502") == 1, 10000);
        settle(300);
        assertEquals("the row stays in the category", 4, rows(la).size());

        tap(la, 1, R.id.bookmarkSection);
        assertFalse(AppDatabase.getInstance().isBookmarked("502"));
        waitFor("bookmark removed", () -> count(backend.store.bookmarks, "1", "502") == 0, 10000);
        assertEquals(R.drawable.ic_bookmark_outline_new, icon(la, 1));
    }

    /** The server refuses (the content is gone there): the bookmark is taken back on the card. */
    @Test
    public void refusedBookmarkIsTakenBack() throws Exception {
        ListActivity la = companyNews();
        backend.store.contents.removeIf(c -> c.get("cid").getAsString().equals("502"));
        tap(la, 1, R.id.bookmarkSection);
        assertTrue(AppDatabase.getInstance().isBookmarked("502"));
        waitFor("taken back", () -> !AppDatabase.getInstance().isBookmarked("502"), 10000);
        assertEquals(R.drawable.ic_bookmark_outline_new, icon(la, 1));
        assertEquals(0, count(backend.store.bookmarks, "1", "502"));

        // off line the button does nothing
        goOffline();
        tap(la, 2, R.id.bookmarkSection);
        settle(300);
        assertFalse(AppDatabase.getInstance().isBookmarked("503"));
    }

    /** In My Bookmarks a removed bookmark takes its row away once the server agrees. */
    @Test
    public void unbookmarkInMyBookmarksRemovesTheRow() throws Exception {
        signedInHome();
        ListActivity la = openBookmarks();
        waitFor("bookmarks", () -> rows(la).size() == 2, 10000);
        assertEquals(R.drawable.ic_bookmark_filled_new, icon(la, 0));
        List<String> before = cids(la);
        tap(la, 0, R.id.bookmarkSection);
        waitFor("row removed", () -> rows(la).size() == 1, 10000);
        assertEquals(before.subList(1, 2), cids(la));
        assertEquals(0, count(backend.store.bookmarks, "1", before.get(0)));
    }

    static List<String> cids(ListActivity la) {
        List<String> out = new ArrayList<>();
        for (com.cysaro.dronalite.vo.DataVO d : rows(la)) out.add(d.getCid());
        return out;
    }

    /**
     * The detail screen's own buttons: a like reaches the server and the list shows its count; a
     * refused bookmark change is taken back on the screen (its failures carry no row, -1).
     */
    @Test
    public void detailScreenLikeAndBookmark() throws Exception {
        ListActivity la = companyNews();
        card(la, 1).performClick();
        VideoScreenActivity detail = (VideoScreenActivity) startRequested(VideoScreenActivity.class);
        settle(500);
        detail.findViewById(R.id.worth_itSection).performClick();
        waitFor("like stored", () -> count(backend.store.likes, "1", "502") == 1, 10000);
        waitFor("list count", () -> la.displayedItems.get(1).getLikes() == 1, 10000);
        assertTrue(AppDatabase.getInstance().isLiked("502"));

        detail.findViewById(R.id.btn_Inside_BookmarkSection).performClick();
        waitFor("bookmark stored", () -> count(backend.store.bookmarks, "1", "502") == 1, 10000);
        backend.store.contents.removeIf(c -> c.get("cid").getAsString().equals("502"));
        detail.findViewById(R.id.btn_Inside_BookmarkSection).performClick();
        assertFalse(AppDatabase.getInstance().isBookmarked("502"));
        waitFor("taken back", () -> AppDatabase.getInstance().isBookmarked("502"), 10000);
        assertEquals(R.drawable.bookmark_filled_blue, Shadows.shadowOf(detail.bookmarkImage.getDrawable()).getCreatedFromResId());
    }
}
