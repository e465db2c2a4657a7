package app.notification;

import android.os.AsyncTask;

import app.data.AppDatabase;
import app.download.DownloadManager;
import dhq__.queue.DownloadQueue;

/**
 * Download state of a cid as the download queue and the downloads table know it.
 */
public class DownloadChecker {

    /**
     * -3 while the cid is in the download queue (must not be queued again), else the stored
     * progress (-1 = not started).
     */
    public static int getDownloadStatus(String cid) {
        if (DownloadQueue.getInstance().get(cid) != null) {
            return -3;
        }
        return AppDatabase.getInstance().getDownloadProgress(cid);
    }

    /**
     * Queued but its task has not started yet.
     */
    public static boolean isQueued(String cid) {
        DownloadManager.DownloadTask task = DownloadQueue.getInstance().get(cid);
        return task != null && task.getStatus() == AsyncTask.Status.PENDING;
    }

    /**
     * Its task has started; the transfer runs until the queue entry is removed.
     */
    public static boolean isActive(String cid) {
        DownloadManager.DownloadTask task = DownloadQueue.getInstance().get(cid);
        return task != null && task.getStatus() != AsyncTask.Status.PENDING;
    }

    public static boolean isPaused(String cid) {
        return DownloadQueue.getInstance().get(cid) == null && AppDatabase.getInstance().isDownloadPaused(cid);
    }
}
