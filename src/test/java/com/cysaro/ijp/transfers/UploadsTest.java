package com.cysaro.ijp.transfers;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import com.cysaro.dronalite.activities.DownloadManagerActivity;
import com.cysaro.dronalite.activities.RecommendActivity;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.data.AppDatabase;
import app.dialogs.ActiveUploadsView;
import app.dialogs.UploadListView;
import app.notification.AppSession;
import app.dialogs.UploadManagerView;

public class UploadsTest extends TransfersTestSupport {

    /** The content-push licence the server checks is never granted here. */
    @Test
    public void sharedRecordingIsUploadedInChunksAndItsPublishingMeetsTheLicenceCheck() throws Exception {
        String key = shareRecording("Store walk");
        synchronized (backend.store) {
            assertEquals("recording Store walk", new String(backend.store.uploads.get(key), "UTF-8"));
        }
        assertFalse(messages.toString(), messages.contains(string(R.string.failed_to_upload_profile_image)));
        assertTrue(AppDatabase.getInstance().getUploads().isEmpty());
        List<UploadedVO> failed = AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null);
        assertEquals(1, failed.size());
        assertEquals(key, failed.get(0).getCid());
        assertEquals(100, failed.get(0).getPercentage());
    }

    @Test
    public void combinedUploadManagerListsTheFailedUploadAndDeletesItOnConfirm() throws Exception {
        shareRecording("Store walk");
        awaitMessage(string(R.string.filr_uploadprogress), 5000);
        UploadManagerView manager = opened(DownloadManagerActivity.class).combinedUploadScreen;
        waitFor("failed upload listed", () -> manager.failedList.getAdapter().getCount() == 1, 5000);
        assertEquals(0, manager.inProgressList.getAdapter().getCount());
        manager.failedButton.performClick();
        assertEquals(View.VISIBLE, manager.failedList.getVisibility());
        View row = rows(manager.failedList).get(0);
        assertEquals("Store walk", text(row, R.id.title));
        row.performClick();
        assertEquals(string(R.string.retry), text(ShadowDialog.getLatestDialog().findViewById(R.id.resume), R.id.resumeText));
        tapInDialog(R.id.cancel);
        confirmDialog();
        assertEquals(0, manager.failedList.getAdapter().getCount());
        assertTrue(AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null).isEmpty());
    }

    @Test
    public void retryOfAFailedUploadMeetsTheLicenceCheckAgain() throws Exception {
        shareRecording("Store walk");
        UploadManagerView manager = opened(DownloadManagerActivity.class).combinedUploadScreen;
        waitFor("failed upload listed", () -> manager.failedList.getAdapter().getCount() == 1, 5000);
        messages.clear();
        rows(manager.failedList).get(0).performClick();
        tapInDialog(R.id.resume);
        awaitMessage(string(R.string.ugc_push_licence_expired), 10000);
        assertEquals(1, AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null).size());
        assertTrue(AppDatabase.getInstance().getUploadsByStatus("sent", null).isEmpty());
    }

    @Test
    public void retryWithoutANetworkIsToldAndStaysFailed() throws Exception {
        shareRecording("Store walk");
        UploadManagerView manager = opened(DownloadManagerActivity.class).combinedUploadScreen;
        waitFor("failed upload listed", () -> manager.failedList.getAdapter().getCount() == 1, 5000);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        rows(manager.failedList).get(0).performClick();
        tapInDialog(R.id.resume);
        awaitMessage(string(R.string.no_connectivity), 10000);
        assertEquals(1, AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null).size());
    }

    @Test
    public void failedUploadsListRetriesAndDeletesOnConfirm() throws Exception {
        shareRecording("Store walk");
        UploadListView failed = uploadList("sent_but_failed");
        assertEquals(string(R.string.upload_failed_contents), failed.titleText.getText().toString());
        View row = rows(failed.listView).get(0);
        assertEquals("Store walk", text(row, R.id.title));
        messages.clear();
        row.performClick();
        tapInDialog(R.id.resume);
        awaitMessage(string(R.string.ugc_push_licence_expired), 10000);
        rows(failed.listView).get(0).performClick();
        tapInDialog(R.id.cancel);
        confirmDialog();
        assertEquals(0, failed.listView.getAdapter().getCount());
        assertTrue(AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null).isEmpty());
    }

    /**
     * An upload this device sent while the channel's licence was valid (the server here never
     * grants it) is forwarded to colleagues with the content id the server gave it.
     */
    @Test
    public void sentUploadIsForwardedWithItsContentId() throws Exception {
        signedInHome();
        UploadedVO sent = new UploadedVO();
        sent.setCid("walk.mp4__24-07-01_10-00-00__a1");
        sent.setContentcid("640");
        sent.setType("v");
        sent.setPercentage(100);
        sent.setFilePath(new java.io.File(app().getFilesDir(), "walk.mp4").getAbsolutePath());
        sent.setJsonObject("{\"type\":\"createContent\",\"data\":{\"title\":\"Store walk\",\"content_type\":\"v\"}}");
        AppDatabase.getInstance().updateUploadStatus(sent, "sent");
        UploadListView list = uploadList("sent");
        rows(list.listView).get(0).performClick();
        assertEquals(string(R.string.forward), text(ShadowDialog.getLatestDialog().findViewById(R.id.resume), R.id.resumeText));
        tapInDialog(R.id.resume);
        Intent forward = nextStarted();
        assertEquals(RecommendActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals("640", forward.getStringExtra("cid"));
    }

    /** The upload list of one status (DownloadManagerActivity with that type; no screen opens it so). */
    private static UploadListView uploadList(String status) {
        return uploadScreen(status).draftScreen;
    }

    private static DownloadManagerActivity uploadScreen(String type) {
        Intent list = new Intent(app(), DownloadManagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        list.putExtra("bundle", bundle);
        return start(DownloadManagerActivity.class, list);
    }

    @Test
    public void activeUploadIsListedAndCancelled() throws Exception {
        RecommendActivity share = shareScreen("Store walk");
        synchronized (backend.store) {
            // the server is busy: the upload's chunk waits for it
            String key = send(share);
            waitFor("upload running", () -> AppSession.getInstance().getUploadQueue().getRunningCount() == 1, 10000);
            ActiveUploadsView active = uploadScreen("upload").uploadScreen;
            View row = rows(active.listView).get(0);
            assertEquals("Store walk", text(row, R.id.title));
            row.performClick();
            assertEquals(string(R.string.pause), text(ShadowDialog.getLatestDialog().findViewById(R.id.resume), R.id.resumeText));
            tapInDialog(R.id.cancel);
            assertEquals(0, active.listView.getAdapter().getCount());
            assertEquals(View.VISIBLE, active.notFoundView.getVisibility());
            assertNull(AppDatabase.getInstance().getUpload(key));
        }
        waitFor("upload ended", () -> AppSession.getInstance().getUploadQueue().getRunningCount() == 0, 10000);
        assertTrue(AppDatabase.getInstance().getUploads().isEmpty());
        assertTrue(AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null).isEmpty());
    }
}
