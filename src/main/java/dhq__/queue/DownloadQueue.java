package dhq__.queue;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;

import app.download.DownloadManager;
import app.download.UploadRequest;

/**
 * Registry of the running download tasks by cid. A task stays registered from add() until
 * DownloadManager removes it (completed, paused, error, cancelled or failed to start).
 */
public class DownloadQueue {

    public static DownloadQueue instance;
    public final Map<String, DownloadManager.DownloadTask> tasks = new HashMap<String, DownloadManager.DownloadTask>();

    public static synchronized DownloadQueue getInstance() {
        if (instance == null) {
            instance = new DownloadQueue();
        }
        return instance;
    }

    /**
     * Registers the task and starts it; a cid that is already registered is not started twice.
     */
    public synchronized void add(UploadRequest request, DownloadManager.DownloadTask task) {
        if (!tasks.containsKey(request.getCid())) {
            tasks.put(request.getCid(), task);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public synchronized void remove(String cid) {
        tasks.remove(cid);
    }

    public synchronized DownloadManager.DownloadTask get(String cid) {
        return tasks.get(cid);
    }
}
