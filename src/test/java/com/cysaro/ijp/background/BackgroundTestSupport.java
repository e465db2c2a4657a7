package com.cysaro.ijp.background;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.WorkForegroundUpdater;
import androidx.work.impl.utils.WorkProgressUpdater;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import com.cysaro.ijp.AppTestBase;

import app.notification.AppSession;

/**
 * Host help for the background jobs: the parts of the system Robolectric leaves out. It delivers
 * the app's broadcasts to the receivers its manifest declares, starts the services the app asks
 * for, and runs enqueued work the way the job scheduler has WorkManager run it.
 */
abstract class BackgroundTestSupport extends AppTestBase {

    /** A fresh process for each test: the app's session singleton starts anew. */
    @Before
    public void freshProcess() throws Exception {
        Field session = AppSession.class.getDeclaredField("instance");
        session.setAccessible(true);
        session.set(null, null);
    }

    static ShadowAppWidgetManager widgets() {
        return Shadows.shadowOf(AppWidgetManager.getInstance(app()));
    }

    /** The visible text of a placed widget, as the home screen shows it. */
    static String widgetText(int widgetId) {
        return texts(widgets().getViewFor(widgetId)).trim();
    }

    /** Hands each broadcast the app sent so far to the manifest receivers it resolves to. */
    static void deliverBroadcasts() throws Exception {
        List<Intent> sent = new ArrayList<>(Shadows.shadowOf(app()).getBroadcastIntents());
        Shadows.shadowOf(app()).clearBroadcastIntents();
        for (Intent intent : sent) {
            for (ResolveInfo info : app().getPackageManager().queryBroadcastReceivers(intent, 0)) {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance();
                receiver.onReceive(app(), new Intent(intent));
            }
        }
    }

    /** Starts the services the app asked for, as the system would; returns how many. */
    static int runStartedServices() throws Exception {
        int n = 0;
        for (Intent i; (i = Shadows.shadowOf(app()).getNextStartedService()) != null; n++) {
            Class<? extends Service> cls = Class.forName(i.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(cls, i).create().startCommand(0, n + 1);
        }
        return n;
    }

    /** The one work of that unique name. */
    static WorkInfo work(String uniqueName) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(uniqueName).get();
        return infos.isEmpty() ? null : infos.get(0);
    }

    /**
     * Runs the enqueued work of that name as WorkManager does when the job scheduler calls it: the
     * worker its spec names, built by the configured factory with the spec's input, then doWork.
     */
    static ListenableWorker.Result runWork(String uniqueName) throws Exception {
        WorkInfo info = work(uniqueName);
        if (info == null) throw new AssertionError("no work " + uniqueName);
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app());
        WorkSpec spec = Executors.newSingleThreadExecutor()
                .submit(() -> wm.getWorkDatabase().workSpecDao().getWorkSpec(info.getId().toString())).get();
        Configuration cfg = wm.getConfiguration();
        WorkerParameters params = new WorkerParameters(info.getId(), spec.input, info.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, cfg.getExecutor(), wm.getWorkTaskExecutor(), cfg.getWorkerFactory(),
                new WorkProgressUpdater(wm.getWorkDatabase(), wm.getWorkTaskExecutor()),
                new WorkForegroundUpdater(wm.getWorkDatabase(), wm.getProcessor(), wm.getWorkTaskExecutor()));
        Worker worker = (Worker) cfg.getWorkerFactory().createWorkerWithDefaultFallback(app(), spec.workerClassName, params);
        return worker.doWork();
    }
}
