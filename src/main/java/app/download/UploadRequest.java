package app.download;

import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.dronalite.vo.UploadedVO;

import java.lang.ref.WeakReference;

import dhq__.listeners.DownloadListener;

/**
 * One queued transfer: a content download (DownloadManager, with its DataVO) or a chunked upload
 * (UploadManager, with its UploadedVO). The key is the cid of the content or upload.
 */
public class UploadRequest {

    public final String requestKey;
    public final int progress;
    public final String url;
    public final WeakReference<DownloadListener> listener;
    public final DataVO dataVO;
    public final boolean resumed;
    public final UploadedVO uploadedVO;
    public int priority;

    public UploadRequest(String requestKey, int progress, String url, DownloadListener listener,
                         DataVO dataVO, boolean resumed, UploadedVO uploadedVO) {
        this.requestKey = requestKey;
        this.progress = progress;
        this.url = url;
        this.listener = new WeakReference<DownloadListener>(listener);
        this.dataVO = dataVO;
        this.resumed = resumed;
        this.uploadedVO = uploadedVO;
    }

    public WeakReference<DownloadListener> getListener() {
        return listener;
    }

    public String getCid() {
        return requestKey;
    }

    public String getRequestKey() {
        return requestKey;
    }

    public String getUrl() {
        return url;
    }

    public DataVO getDataVO() {
        return dataVO;
    }

    public UploadedVO getUploadedVO() {
        return uploadedVO;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
