package dhq__.download;

import android.app.NotificationManager;
import android.content.Context;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.queueTasks.ApplicationController;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * Cancels the progress notification and the FileDownloader transfer of a content download.
 */
public class DownloadNotifier {

    public static DownloadNotifier instance;

    public static synchronized DownloadNotifier getInstance() {
        if (instance == null) {
            instance = new DownloadNotifier();
        }
        return instance;
    }

    public void cancelNotification(int notificationId) {
        NotificationManager manager = (NotificationManager) ApplicationController.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    /**
     * downloadId is the FileDownloader task id stored with AppDatabase.saveDownloadTask.
     */
    public void cancelDownload(int notificationId, String downloadId) {
        cancelNotification(notificationId);
        try {
            FileDownloader.getImpl().pause(Integer.parseInt(downloadId));
        } catch (NumberFormatException e) {
            Utils.logException(e, "cancelDownload", "DownloadNotifier");
        }
    }
}
