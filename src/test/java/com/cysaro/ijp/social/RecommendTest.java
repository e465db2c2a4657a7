package com.cysaro.ijp.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.UserListActivity;
import com.cysaro.dronalite.vo.UserListRow;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sheets.SuccessSheet;

/** Recommending content to other users from the feed card. */
public class RecommendTest extends SocialTestSupport {

    UserListActivity userList(ListActivity la, int pos) {
        tap(la, pos, R.id.recommendSection);
        UserListActivity users = (UserListActivity) startRequested(UserListActivity.class);
        waitFor("users listed", () -> users.userListAdapter.getCount() > 0, 10000);
        return users;
    }

    static List<String> names(UserListActivity users) {
        List<String> out = new ArrayList<>();
        for (UserListRow r : users.userListAdapter.rows) out.add(r.getUserName());
        return out;
    }

    static void pick(UserListActivity users, String name) {
        users.userListView.performItemClick(null, names(users).indexOf(name), 0);
    }

    @Test
    public void recommendContentToUsersFromFeedCard() throws Exception {
        ListActivity la = companyNews();
        UserListActivity users = userList(la, 0);
        assertEquals("501", users.contentId);
        assertEquals(Arrays.asList("Ben Carter", "Chen Li", "Vikram Iyer"), names(users));
        assertEquals(View.GONE, users.doneButtonLay.getVisibility());
        pick(users, "Vikram Iyer");
        pick(users, "Ben Carter");
        assertEquals("2 " + la.getString(R.string.users), users.topBarTitle.getText().toString());
        assertEquals(View.VISIBLE, users.doneButtonLay.getVisibility());

        users.doneButtonLay.performClick();
        settle(300);
        SuccessSheet sheet = (SuccessSheet) users.getSupportFragmentManager().findFragmentByTag("SuccessBottomSheet");
        assertEquals("Your recommendation is on its way!", ((TextView) sheet.getView().findViewById(R.id.tv_whats_new)).getText().toString());
        waitFor("recommended", () -> backend.store.recommendations.size() == 2, 10000);
        for (JsonObject r : backend.store.recommendations) {
            assertEquals("1", r.get("uid").getAsString());
            assertEquals("501", r.get("cid").getAsString());
        }
        assertEquals("7", backend.store.recommendations.get(0).get("to_uid").getAsString());
        assertTrue(inboxOf("2").contains("501"));
        // the sheet closes by itself after five seconds, and the user list with it
        waitFor("sheet gone", () -> users.isFinishing() || users.isDestroyed(), 3000);
        assertNull(lastToast());
    }

    /** Content the server marks not recommendable only gets a notice; nothing opens. */
    @Test
    public void notRecommendableContent() throws Exception {
        ListActivity la = companyNews();
        assertEquals("503", la.displayedItems.get(2).getCid());
        tap(la, 2, R.id.recommendSection);
        assertEquals(la.getString(R.string.content_not_recommendable), lastToast());
        assertNull(nextStarted());
    }

    /** A search narrows the list and drops earlier picks; a refused recommendation is told. */
    @Test
    public void searchUsersAndRefusedRecommendation() throws Exception {
        ListActivity la = companyNews();
        UserListActivity users = userList(la, 0);
        pick(users, "Ben Carter");
        users.searchEditText.setText("chen");
        users.searchNowIcon.performClick();
        waitFor("search result", () -> names(users).contains("Chen Li") && !names(users).contains("Ben Carter"), 10000);
        assertTrue(users.userListAdapter.selectedIds.isEmpty());

        pick(users, "Chen Li");
        // the content is withdrawn on the server before the recommendation arrives
        backend.store.contents.removeIf(c -> c.get("cid").getAsString().equals("501"));
        users.doneButtonLay.performClick();
        waitFor("refusal", () -> la.getString(R.string.recommendation_unsuccessfull).equals(lastToast()), 10000);
        assertTrue(backend.store.recommendations.isEmpty());
    }

    List<String> inboxOf(String uid) {
        List<String> out = new ArrayList<>();
        for (JsonObject r : backend.store.inbox) if (r.get("uid").getAsString().equals(uid)) out.add(r.get("cid").getAsString());
        return out;
    }
}
