package com.cysaro.ijp.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.cysaro.dronalite.activities.CommentsDialogThemeActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.ijp.R;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;

import app.data.AppDatabase;

/** Comments and likes of content from the feed card and the comments screen. */
public class CommentsLikesTest extends SocialTestSupport {

    static String row(ListAdapter a, int pos) {
        return ((TextView) a.getView(pos, null, null).findViewById(R.id.user_commentText)).getText().toString();
    }

    @Test
    public void readAndAddCommentsAndSeeLikers() throws Exception {
        ListActivity la = companyNews();
        tap(la, 0, R.id.commentSection);
        CommentsDialogThemeActivity comments = (CommentsDialogThemeActivity) startRequested(CommentsDialogThemeActivity.class);
        waitFor("comments", () -> comments.comments.size() == 2, 10000);
        assertEquals("Ben Carter : Great summary, thanks!", row(comments.commentsAdapter, 0));
        assertEquals("Vikram Iyer : When do the new territories start?", row(comments.commentsAdapter, 1));

        comments.commentInput.setText("Looking forward to Q3");
        comments.sendCommentSection.performClick();
        assertEquals("Asha Rao : Looking forward to Q3", row(comments.commentsAdapter, 2));
        waitFor("comment stored", () -> count(backend.store.comments, "1", "501") == 1, 10000);
        assertEquals("3" + la.getString(R.string.CommentsDialog_comments), comments.topBarCommentsCount.getText().toString());

        // who liked it
        comments.topBarCommentSection.performClick();
        waitFor("likers", () -> comments.likes.size() == 2, 10000);
        assertEquals("Ben Carter", row(comments.likesListView.getAdapter(), 0));
        assertEquals("2 " + la.getString(R.string.worth_its), comments.topBarLikes.getText().toString());

        comments.closeSection.performClick();
        returnResult(la, comments);
        assertEquals(3, la.displayedItems.get(0).getComments());
        assertEquals("3", ((TextView) card(la, 0).findViewById(R.id.commentsText)).getText().toString());
    }

    /** A new comment's row shows the text exactly as typed, "%" and "+" included. */
    @Test
    public void addedCommentShowsAsTyped() throws Exception {
        ListActivity la = companyNews();
        tap(la, 0, R.id.commentSection);
        CommentsDialogThemeActivity comments = (CommentsDialogThemeActivity) startRequested(CommentsDialogThemeActivity.class);
        waitFor("comments", () -> comments.comments.size() == 2, 10000);
        comments.commentInput.setText("Up 5% + more");
        comments.sendCommentSection.performClick();
        assertEquals("Asha Rao : Up 5% + more", row(comments.commentsAdapter, 2));
        waitFor("comment stored", () -> count(backend.store.comments, "1", "501") == 1, 10000);
    }

    @Test
    public void likeAndUnlikeFromFeedCard() throws Exception {
        ListActivity la = companyNews();
        // someone else likes it meanwhile: the card shows the server's count once it answers
        addLike("3", "501");
        tap(la, 0, R.id.likeSection);
        assertTrue(AppDatabase.getInstance().isLiked("501"));
        assertEquals(3, la.displayedItems.get(0).getLikes());
        waitFor("server count", () -> la.displayedItems.get(0).getLikes() == 4, 10000);
        assertEquals(1, count(backend.store.likes, "1", "501"));
        View card = card(la, 0);
        assertEquals("4", ((TextView) card.findViewById(R.id.LikesText)).getText().toString());
        assertEquals(R.drawable.ic_like_filled, Shadows.shadowOf(((ImageView) card.findViewById(R.id.btnLike)).getDrawable()).getCreatedFromResId());

        tap(la, 0, R.id.likeSection);
        assertFalse(AppDatabase.getInstance().isLiked("501"));
        waitFor("unliked", () -> count(backend.store.likes, "1", "501") == 0, 10000);
        waitFor("server count", () -> la.displayedItems.get(0).getLikes() == 3, 10000);
        assertEquals(R.drawable.ic_like_outline, Shadows.shadowOf(((ImageView) card(la, 0).findViewById(R.id.btnLike)).getDrawable()).getCreatedFromResId());
    }

    /** The comments screen's like button toggles the like and lists the user among the likers. */
    @Test
    public void likeInCommentsScreen() throws Exception {
        ListActivity la = companyNews();
        tap(la, 0, R.id.commentSection);
        CommentsDialogThemeActivity comments = (CommentsDialogThemeActivity) startRequested(CommentsDialogThemeActivity.class);
        assertEquals(la.getString(R.string.worth_it), comments.worthItText.getText().toString());
        comments.topBarCommentSection.performClick();
        waitFor("likers", () -> comments.likes.size() == 2, 10000);

        comments.worthItSection.performClick();
        waitFor("liked", () -> comments.likes.size() == 3, 10000);
        assertEquals(la.getString(R.string.liked), comments.worthItText.getText().toString());
        assertEquals("Asha Rao", row(comments.likesListView.getAdapter(), 2));
        assertEquals("3 " + la.getString(R.string.worth_its), comments.topBarLikes.getText().toString());
        assertTrue(AppDatabase.getInstance().isLiked("501"));
        assertEquals(1, count(backend.store.likes, "1", "501"));

        comments.worthItSection.performClick();
        waitFor("unliked", () -> comments.likes.size() == 2, 10000);
        assertEquals(la.getString(R.string.worth_it), comments.worthItText.getText().toString());
        assertFalse(AppDatabase.getInstance().isLiked("501"));
        assertEquals(0, count(backend.store.likes, "1", "501"));
        comments.closeSection.performClick();
        returnResult(la, comments);
        assertEquals(2, la.displayedItems.get(0).getLikes());
    }

    /** Off line, like taps change nothing and a typed comment stays in the box unsent. */
    @Test
    public void offlineLikeAndCommentAreNotTaken() throws Exception {
        ListActivity la = companyNews();
        tap(la, 0, R.id.commentSection);
        CommentsDialogThemeActivity comments = (CommentsDialogThemeActivity) startRequested(CommentsDialogThemeActivity.class);
        waitFor("comments", () -> comments.comments.size() == 2, 10000);
        goOffline();
        comments.commentInput.setText("Sent later?");
        comments.sendCommentSection.performClick();
        assertEquals("Sent later?", comments.commentInput.getText().toString());
        assertEquals(2, comments.comments.size());
        // a blank comment is not sent either, on line or off
        comments.commentInput.setText("   ");
        comments.sendCommentSection.performClick();
        comments.closeSection.performClick();
        returnResult(la, comments);

        tap(la, 0, R.id.likeSection);
        settle(500);
        assertFalse(AppDatabase.getInstance().isLiked("501"));
        assertEquals(2, la.displayedItems.get(0).getLikes());
        assertEquals(2, la.displayedItems.get(0).getComments());
        assertEquals(2, count(backend.store.comments, null, "501"));
        assertEquals(0, count(backend.store.likes, "1", "501"));
    }

    void addLike(String uid, String cid) {
        JsonObject like = new JsonObject();
        like.addProperty("like_id", "89" + uid);
        like.addProperty("uid", uid);
        like.addProperty("cid", cid);
        backend.store.likes.add(like);
    }
}
