package com.cysaro.ijp.transfers;

import static org.junit.Assert.*;

import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import org.junit.Test;

import java.util.List;

import app.data.AppDatabase;

public class UploadsTest extends TransfersTestSupport {

    /** J108 with J10: the content-push licence the server checks is never granted here. */
    @Test
    public void j108_sharedRecordingIsUploadedInChunksAndItsPublishingMeetsTheLicenceCheck() throws Exception {
        String key = shareRecording("Store walk");
        awaitMessage(string(R.string.ugc_push_licence_expired), 20000);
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
}
