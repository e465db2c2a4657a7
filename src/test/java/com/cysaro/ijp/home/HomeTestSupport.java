package com.cysaro.ijp.home;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.liulishuo.filedownloader.services.FileDownloadService;

import android.app.Activity;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/** Host help for the home-screen tests: what the system does and Robolectric leaves out. */
final class HomeTestSupport {

    private HomeTestSupport() {
    }

    /**
     * Before each home test: the downloader's service is bound for this test's app, and the meta
     * is new (the session meta is process-wide) with the header colour as the code stores it (no '#').
     */
    static void prepare(Application app, stubs.backend.BackendServer backend) {
        bindDownloadService(app);
        backend.store.appMeta.addProperty("header_color", "1E5AA8");
        backend.store.appMeta.addProperty("modify_date", "2024-07-01 00:00:00");
    }

    /** Binds the file downloader's service as the system would when the app asks for it. */
    static void bindDownloadService(Application app) {
        unbindDownloadService();
        Class<FileDownloadService.SeparateProcessService> cls = FileDownloadService.SeparateProcessService.class;
        IBinder binder = Robolectric.setupService(cls).onBind(new Intent(app, cls));
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        // the new service (another process on a device) took this JVM's message flow: the app's side gets it back
        com.liulishuo.filedownloader.message.MessageSnapshotFlow.getImpl().setReceiver(new com.liulishuo.filedownloader.MessageSnapshotGate());
    }

    /** Ends a binding an earlier test left (the downloader is process-wide), so this test's app binds its own. */
    static void unbindDownloadService() {
        if (com.liulishuo.filedownloader.FileDownloader.getImpl().isServiceConnected()) {
            com.liulishuo.filedownloader.FileDownloader.getImpl().unBindService();
        }
    }

    /** Back as Android does it: pops the activity's fragment back stack first, else finishes (Robolectric only finishes). */
    @Implements(Activity.class)
    public static class BackStackActivity extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected void onBackPressed() {
            if (!activity.getFragmentManager().isStateSaved() && activity.getFragmentManager().popBackStackImmediate()) {
                return;
            }
            activity.finish();
        }
    }
}
