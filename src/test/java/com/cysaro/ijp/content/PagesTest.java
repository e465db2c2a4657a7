package com.cysaro.ijp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import app.data.AppDatabase;
import app.ui.dialog.CustomDialog;

import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.FormBuilderPagesActivity;
import com.cysaro.dronalite.activities.ImageZoomActivity;
import com.cysaro.dronalite.activities.SlideDeckPagesActivity;
import com.cysaro.dronalite.activities.VideoPlayerScreen;
import com.cysaro.dronalite.activities.VideoScreenActivity;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import dhq__.encryption.EncryptionHelper;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class PagesTest extends ContentTestSupport {

    private <T extends android.app.Activity> T startFromDetail(String cid, String type, String title, Class<T> viewer) throws Exception {
        VideoScreenActivity detail = openFromHome(cid, type, VideoScreenActivity.class);
        waitFor("detail shown", () -> visibleText(detail).contains(title), 10000);
        tap(detail, R.id.startSurveySection);
        return follow(viewer, 10000);
    }

    private static View row(FormBuilderPagesActivity form, int position) {
        ListView list = form.listView;
        return list.getAdapter().getView(position, null, list);
    }

    /** Types into the text box of a form row (the one with the control's place holder). */
    private static void answerText(View row, String text) {
        for (View v = row; ; ) {
            EditText box = first(v, EditText.class);
            if (box == null) throw new AssertionError("no text box");
            if (box.getHint() != null && box.getHint().length() > 0 && box.getVisibility() == View.VISIBLE) {
                box.setText(text);
                return;
            }
            ((android.view.ViewGroup) box.getParent()).removeView(box);
        }
    }

    private static void fillRequired(FormBuilderPagesActivity form) {
        answerText(row(form, 1), "Pune Central");
        ((RadioButton) withText(row(form, 2), "Yes")).setChecked(true);
    }

    @Test
    public void fillAndSubmitAForm() throws Exception {
        FormBuilderPagesActivity form = startFromDetail("512", "form", "Store visit report", FormBuilderPagesActivity.class);
        fillRequired(form);
        tap(form, R.id.submitSection);
        confirmDialog();
        DialogThemeActivity thanks = follow(DialogThemeActivity.class, 10000);
        assertEquals("Thanks, your store visit report was submitted.", thanks.getIntent().getStringExtra("description"));
        JsonObject sent = responses("formSubmit").get(0);
        String answers = sent.get("form_response_bunch").toString();
        assertTrue(answers, answers.contains("Pune Central") && answers.contains("\"Yes\""));
    }

    @Test
    public void formWithAMissingRequiredAnswerIsNotSent() throws Exception {
        FormBuilderPagesActivity form = startFromDetail("512", "form", "Store visit report", FormBuilderPagesActivity.class);
        answerText(row(form, 1), "Pune Central");
        tap(form, R.id.submitSection);
        DialogThemeActivity message = follow(DialogThemeActivity.class, 10000);
        assertEquals(form.getString(R.string.all_fields_are_mandatory), message.getIntent().getStringExtra("description"));
        settle(500);
        assertTrue(responses("formSubmit").isEmpty());
    }

    @Test
    public void formAnswersQueuedOfflineAreSubmittedFromTheDetailLater() throws Exception {
        FormBuilderPagesActivity form = startFromDetail("512", "form", "Store visit report", FormBuilderPagesActivity.class);
        fillRequired(form);
        submitOffline(form);
        assertTrue(responses("formSubmit").isEmpty());

        VideoScreenActivity again = tapHomeCard("512", "form", VideoScreenActivity.class);
        waitFor("pending dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 10000);
        confirmDialog();
        waitFor("stored answers sent", () -> !responses("formSubmit").isEmpty(), 10000);
        DialogThemeActivity thanks = follow(DialogThemeActivity.class, 10000);
        assertEquals("Report received", thanks.getIntent().getStringExtra("title"));
    }

    /** Confirms the submit dialog with the device offline; the form says the answers are kept. */
    private static void submitOffline(FormBuilderPagesActivity form) {
        tap(form, R.id.submitSection);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        confirmDialog();
        DialogThemeActivity queued = follow(DialogThemeActivity.class, 10000);
        assertEquals(form.getString(R.string.answers_will_be_submitted_next_time), queued.getIntent().getStringExtra("description"));
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
    }

    @Test
    public void formAnswersQueuedOfflineTwiceAreKeptInTheFormsQueuedRequest() throws Exception {
        FormBuilderPagesActivity form = startFromDetail("512", "form", "Store visit report", FormBuilderPagesActivity.class);
        // An earlier access report of the same content is waiting to be sent.
        String accessed = "{\"uid\":\"1\",\"cid\":\"512\"}";
        AppDatabase.getInstance().queueRequest("512", "VideoAccessed.aspx", accessed);
        fillRequired(form);
        submitOffline(form);

        // The user opens the form again from its detail, skips the stored answers and submits new ones.
        VideoScreenActivity detail = tapHomeCard("512", "form", VideoScreenActivity.class);
        waitFor("pending dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getSecondaryButton().performClick();
        tap(detail, R.id.startSurveySection);
        FormBuilderPagesActivity again = follow(FormBuilderPagesActivity.class, 10000);
        answerText(row(again, 1), "Pune East");
        ((RadioButton) withText(row(again, 2), "Yes")).setChecked(true);
        submitOffline(again);

        // The other report is kept as it was; both answers wait together in the form's request.
        assertEquals(List.of(accessed), AppDatabase.getInstance().getPendingRequests("512", "VideoAccessed.aspx"));
        List<String> forms = AppDatabase.getInstance().getPendingRequests("512", "ContentAccessed.aspx");
        assertEquals(1, forms.size());
        String answers = new org.json.JSONObject(forms.get(0)).getJSONObject("data").getJSONArray("form_response_bunch").toString();
        assertTrue(answers, answers.contains("Pune Central") && answers.contains("Pune East"));
    }

    @Test
    public void viewASlideDeckAndStartWhatIsNext() throws Exception {
        SlideDeckPagesActivity deck = startFromDetail("508", "p", "Onboarding deck", SlideDeckPagesActivity.class);
        waitFor("first slide", () -> visibleText(deck).contains("Our mission"), 10000);
        tap(deck, R.id.btnNext);
        tap(deck, R.id.btnNext);
        settle(300);
        assertTrue(visibleText(deck), visibleText(deck).contains("Slide # 3/3"));
        tap(deck, R.id.btnNext);
        confirmDialog();
        waitFor("deck reported", () -> !responses("presentationWatched").isEmpty(), 10000);
        assertEquals("[\"1\",\"2\",\"3\"]", responses("presentationWatched").get(0).get("slide_seen").toString());
        VideoScreenActivity next = follow(VideoScreenActivity.class, 10000);
        waitFor("up next shown", () -> visibleText(next).contains("Smart Shelf quiz"), 10000);
    }

    private boolean savedOnServer(String cid) {
        synchronized (backend.store) {
            java.util.Set<String> saved = backend.store.downloads.get("1");
            return saved != null && saved.contains(cid);
        }
    }

    @Test
    public void deletingASavedVideoKeepsAClosedSlideDeckSaved() throws Exception {
        onWifi();
        VideoScreenActivity detail = openFromHome("508", "p", VideoScreenActivity.class);
        waitFor("detail shown", () -> visibleText(detail).contains("Onboarding deck"), 10000);
        tap(detail, R.id.startSurveySection);
        SlideDeckPagesActivity deck = follow(SlideDeckPagesActivity.class, 10000);
        tap(deck, R.id.inside_downloadSection);
        waitFor("deck saved", () -> savedOnServer("508"), 10000);
        // The user exits the deck and goes back home.
        tap(deck, R.id.backSection);
        ((CustomDialog) ShadowDialog.getLatestDialog()).getSecondaryButton().performClick();
        detail.onBackPressed();
        waitFor("deck and detail closed", () -> deck.isDestroyed() && detail.isDestroyed(), 10000);

        // The user saves the demo video, then deletes it from its screen.
        VideoPlayerScreen player = tapHomeCard("505", "v", VideoPlayerScreen.class);
        waitFor("video shown", () -> visibleText(player).contains("Product demo: Smart Shelf"), 10000);
        tap(player, R.id.inside_downloadSection);
        android.app.Dialog quality = ShadowDialog.getLatestDialog();
        ListView qualities = quality.findViewById(R.id.listView);
        ((android.widget.CompoundButton) qualities.getAdapter().getView(0, null, qualities)).setChecked(true);
        quality.findViewById(R.id.type).performClick();
        waitFor("video saved", () -> AppDatabase.getInstance().getDownloadProgress("505") == 100
                && !AppDatabase.getInstance().isDownloading("505") && savedOnServer("505"), 20000);
        tap(player, R.id.inside_downloadSection);
        follow(DialogThemeActivity.class, 10000).yesButtonSection.performClick();
        waitFor("video deleted", () -> !savedOnServer("505"), 10000);
        settle(500);

        // Only the video is gone; the deck stays saved on the device and on the server.
        assertTrue("deck saved on the device", AppDatabase.getInstance().existsInTable("508", "saveToDownloads", "_cid"));
        assertTrue("deck saved on the server", savedOnServer("508"));
    }

    @Test
    public void zoomASlideImage() throws Exception {
        SlideDeckPagesActivity deck = startFromDetail("508", "p", "Onboarding deck", SlideDeckPagesActivity.class);
        deck.viewPager.setCurrentItem(2, false);
        settle(300);
        View image = deck.fragments.get(2).getView().findViewById(R.id.imageContainer);
        waitFor("image saved", () -> new java.io.File(deck.getFilesDir(), "dhq/Images/ListImages/508_3.png").exists(), 10000);
        image.performClick();
        ImageZoomActivity zoom = follow(ImageZoomActivity.class, 10000);
        assertTrue(zoom.zoomView.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        assertEquals(View.VISIBLE, zoom.topBar.getVisibility());
        waitFor("top bar hidden", () -> zoom.topBar.getVisibility() == View.GONE, 6000);
        // the viewed image is left as it was saved: plain, and still readable as an image.
        java.io.File viewed = new java.io.File(zoom.getIntent().getStringExtra("path"));
        assertFalse(EncryptionHelper.isEncrypted(viewed));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(viewed.getAbsolutePath()));
    }
}
