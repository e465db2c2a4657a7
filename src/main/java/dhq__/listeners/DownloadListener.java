package dhq__.listeners;

import android.content.Context;

/**
 * Progress callbacks of a queued download or upload (DownloadManager, UploadManager).
 */
public interface DownloadListener {

    void onFileDownloadStarted();

    /**
     * result is the final percentage (or HTTP status), path the cid/key or local file path.
     */
    void onFileDownloadComplete(Integer result, Context context, String path);

    void onFileDownloadCancel();
}
