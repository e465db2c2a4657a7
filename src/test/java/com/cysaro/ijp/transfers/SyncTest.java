package com.cysaro.ijp.transfers;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import android.webkit.WebView;

import androidx.core.app.JobIntentService;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.services.DownloadUploadSyncService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Map;

import app.data.AppDatabase;
import com.cysaro.dronalite.Utils.Utils;

/** The sync queue of the micro apps: requests and data files kept for later. */
public class SyncTest extends TransfersTestSupport {

    /** A new process: the job queue helper of the support library holds no scheduler yet. */
    @Before
    public void freshJobQueue() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Opens the Leave Requests micro app from the home screen. */
    private ActionButtonWebview leaveRequests() throws Exception {
        signedInHome();
        plugin("navigation", "[\"icon\",\"201\",\"action\",\"0\",\"\"]");
        ActionButtonWebview app = follow(ActionButtonWebview.class, 10000);
        settle(300);
        return app;
    }

    private static void call(ActionButtonWebview app, String action, String args) {
        app.webView.getPluginManager().exec("DronaHQ", action, "cb" + System.nanoTime(), args);
        settle(300);
    }

    /**
     * The system runs the sync job the plugin enqueued (job 11) with the work it was given; the
     * scheduler of the test host keeps the job but not its work, so the work is handed in again.
     */
    private static void runSyncJob(String serviceName) throws Exception {
        JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(11);
        assertNotNull("sync job enqueued", job);
        assertEquals(DownloadUploadSyncService.class.getName(), job.getService().getClassName());
        DownloadUploadSyncService service = Robolectric.buildService(DownloadUploadSyncService.class).create().get();
        Method work = DownloadUploadSyncService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, new Intent(app(), DownloadUploadSyncService.class).putExtra("serviceName", serviceName));
        scheduler.cancel(11);
    }

    @Test
    public void storedRequestsOfAMicroAppAreReplayedAndRemoved() throws Exception {
        ActionButtonWebview app = leaveRequests();
        String url = backend.origin() + "/interface/v3/LeaveRequest.aspx";
        call(app, "uploadRequest", "[\"r1\",\"" + url + "\",\"PUT\",\"{\\\"days\\\":\\\"2\\\"}\"]");
        assertEquals(1, AppDatabase.getInstance().getPendingUploadCount(Utils.currentCategoryKey));
        call(app, "triggerSync", "[\"upload\"]");
        runSyncJob("upload");
        waitFor("request replayed", () -> AppDatabase.getInstance().getPendingUploadCount(Utils.currentCategoryKey) == 0, 10000);
        WebView page = (WebView) app.webView.getView();
        waitFor("page told", () -> "cordova.fireDocumentEvent('dronahq.sync.uploadcomplete', '0');"
                .equals(Shadows.shadowOf(page).getLastEvaluatedJavascript()), 5000);
    }

    @Test
    public void dataFilesOfAMicroAppAreFetched() throws Exception {
        ActionButtonWebview app = leaveRequests();
        String url = backend.origin() + "/pages/holidays.html";
        call(app, "downloadSync", "[\"201\",\"" + url + "\"]");
        call(app, "triggerSync", "[\"download\"]");
        runSyncJob("download");
        File data = new File(app.getFilesDir(), "dhq/Downloads/holidays.json");
        waitFor("data file written", data::exists, 10000);
        assertArrayEquals(bytes(url), Files.readAllBytes(data.toPath()));
    }
}
