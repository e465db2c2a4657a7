package com.cysaro.ijp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.NotificationActivity;
import com.cysaro.dronalite.activities.QuizPagesActivity;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

public class DetailScreenTest extends ContentTestSupport {

    @Test
    public void articleDetailLoadedByItsLongJson() throws Exception {
        VideoScreenActivity detail = openFromHome("501", "article", VideoScreenActivity.class);
        waitFor("article shown", () -> visibleText(detail).contains("Q2 kick-off highlights"), 10000);
        String text = visibleText(detail);
        assertTrue(text, text.contains("Company News") && text.contains("Internal Communications"));
        assertTrue(text, text.contains("3 mins") && !text.contains("mins mins"));
    }

    @Test
    public void startOpensTheQuizViewer() throws Exception {
        VideoScreenActivity detail = openFromHome("510", "q", VideoScreenActivity.class);
        waitFor("quiz shown", () -> visibleText(detail).contains("Smart Shelf quiz"), 10000);
        tap(detail, R.id.startSurveySection);
        Intent next = Shadows.shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(QuizPagesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("uid"));
    }

    @Test
    public void directLinkEmbedOpensInTheWebView() throws Exception {
        openFromFeed("502", VideoScreenActivity.class);
        ActionButtonWebview web = follow(ActionButtonWebview.class, 10000);
        assertEquals(backend.origin() + "/pages/town_hall.html", web.getIntent().getStringExtra("url"));
    }

    @Test
    public void upNextCardOpensTheNextItem() throws Exception {
        VideoScreenActivity detail = openFromHome("501", "article", VideoScreenActivity.class);
        waitFor("up next card", () -> visibleText(detail).contains("Office closed on Friday"), 10000);
        tap(detail, R.id.youMightBeInterestedSection);
        VideoScreenActivity next = follow(VideoScreenActivity.class, 10000);
        waitFor("next item shown", () -> visibleText(next).contains("The Mumbai office is closed"), 10000);
    }

    @Test
    public void closingReportsAlsoSeenAndTheVisit() throws Exception {
        VideoScreenActivity detail = openFromHome("501", "article", VideoScreenActivity.class);
        waitFor("article shown", () -> visibleText(detail).contains("Q2 kick-off highlights"), 10000);
        List<Intent> seen = listen("Refresh_Update_Also_Seen_Count");
        tap(detail, R.id.backSection);
        waitFor("visit recorded and lists told", () -> !responses("contentWatched").isEmpty() && !seen.isEmpty(), 10000);
        assertEquals("501", responses("contentWatched").get(0).get("cid").getAsString());
        assertTrue(detail.isFinishing());
    }

    @Test
    public void shareSendsTitleAndLink() throws Exception {
        VideoScreenActivity detail = openFromHome("501", "article", VideoScreenActivity.class);
        waitFor("article shown", () -> visibleText(detail).contains("Q2 kick-off highlights"), 10000);
        tap(detail, R.id.share_downloadSection);
        Intent chooser = nextStarted();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Q2 kick-off highlights\n\n" + backend.origin() + "/pages/q2_kickoff.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deepLinkToUnseenContentShowsItsCardThatOpensIt() throws Exception {
        backend.store.appMeta.addProperty("launch_screen", "KB");
        signInToHome(USER, PASSWORD);
        start(SplashScreenActivityNew.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://links.service.example/cid/512")));
        NotificationActivity card = follow(NotificationActivity.class, 15000);
        waitFor("card shown", () -> visibleText(card).contains("Store visit report"), 10000);
        tap(card, R.id.convertView);
        VideoScreenActivity detail = follow(VideoScreenActivity.class, 10000);
        waitFor("form detail shown", () -> visibleText(detail).contains("Fill in after each store visit."), 10000);
    }

    @Test
    public void viewOnWebOpensAPdfInTheOnlineViewer() throws Exception {
        VideoScreenActivity detail = openFromHome("507", "pdf", VideoScreenActivity.class);
        waitFor("detail shown", () -> visibleText(detail).contains("Travel policy 2024"), 10000);
        tap(detail, R.id.viewOnWebSection);
        Intent viewer = nextStarted();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("http://docs.google.com/viewer?url=" + backend.origin() + "/media/507.pdf", viewer.getDataString());
    }

    @Test
    public void detailOfContentTheServerNoLongerHasSaysSo() throws Exception {
        VideoScreenActivity detail = openFromHome("599", "article", VideoScreenActivity.class);
        String gone = detail.getString(R.string.content_not_available);
        waitFor("not-available banner", () -> visibleText(detail).contains(gone), 10000);
    }
}
