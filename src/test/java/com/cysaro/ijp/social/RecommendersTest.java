package com.cysaro.ijp.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.dronalite.vo.KnowledgeFeedReshareAuthors;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.data.AppDatabase;

/** Who recommended content, and who else has seen it, from the feed card. */
public class RecommendersTest extends SocialTestSupport {

    void recommended(String from, String cid) {
        JsonObject r = new JsonObject();
        r.addProperty("uid", from);
        r.addProperty("to_uid", "1");
        r.addProperty("cid", cid);
        backend.store.recommendations.add(r);
    }

    @Test
    public void showRecommendersAndAlsoSeenBy() throws Exception {
        recommended("2", "502");
        recommended("7", "502");
        ListActivity la = companyNews();
        View card = card(la, 1);
        assertEquals(View.VISIBLE, card.findViewById(R.id.recommendUserLayout).getVisibility());
        assertEquals(View.GONE, card(la, 0).findViewById(R.id.recommendUserLayout).getVisibility());

        card.findViewById(R.id.recommendUserLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(la.getString(R.string.Title_Recommended_by), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        ListAdapter authors = ((ListView) dialog.findViewById(R.id.rald_listview)).getAdapter();
        assertEquals(2, authors.getCount());
        assertEquals("Ben Carter", name(authors, 0));
        assertEquals("Vikram Iyer", name(authors, 1));
        dialog.findViewById(R.id.rald_close_section_lay).performClick();
        assertTrue(!dialog.isShowing());

        // the user opens a card of another author and comes back: the user is among those who saw it
        card(la, 1).performClick();
        VideoScreenActivity detail = (VideoScreenActivity) startRequested(VideoScreenActivity.class);
        settle(500);
        detail.onBackPressed();
        settle(300);
        List<KnowledgeFeedReshareAuthors> seen = AppDatabase.getInstance().getReshareAuthors("502");
        assertEquals(1, seen.size());
        assertEquals("1", seen.get(0).getUserId());
        assertEquals("Asha Rao", seen.get(0).getUserName());
        // the author's own content is not counted
        card(la, 0).performClick();
        ((VideoScreenActivity) startRequested(VideoScreenActivity.class)).onBackPressed();
        settle(300);
        assertTrue(AppDatabase.getInstance().getReshareAuthors("501").isEmpty());
    }

    static String name(ListAdapter a, int pos) {
        return ((TextView) a.getView(pos, null, null).findViewById(R.id.user_commentText)).getText().toString();
    }
}
