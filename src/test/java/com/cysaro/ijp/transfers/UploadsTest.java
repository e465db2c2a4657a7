package com.cysaro.ijp.transfers;

import static org.junit.Assert.*;

import android.view.View;

import com.cysaro.dronalite.activities.DownloadManagerActivity;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.data.AppDatabase;
import app.dialogs.UploadManagerView;

public class UploadsTest extends TransfersTestSupport {

    /** J108 with J10: the content-push licence the server checks is never granted here. */
    @Test
    public void j108_sharedRecordingIsUploadedInChunksAndItsPublishingMeetsTheLicenceCheck() throws Exception {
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
    public void j107_combinedUploadManagerListsTheFailedUploadAndDeletesItOnConfirm() throws Exception {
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
        confirm();
        assertEquals(0, manager.failedList.getAdapter().getCount());
        assertTrue(AppDatabase.getInstance().getUploadsByStatus("sent_but_failed", null).isEmpty());
    }

    @Test
    public void j109_retryOfAFailedUploadMeetsTheLicenceCheckAgain() throws Exception {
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
}
