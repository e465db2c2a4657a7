package com.cysaro.dronalite.vo;

/** One pending offline-sync download (row of the download sync queue). */
public class DownloadSyncVO {
    private Integer requestID;
    private String remoteUrl;
    private String localPath;

    public Integer getRequestID() {
        return requestID;
    }

    public void setRequestID(Integer requestID) {
        this.requestID = requestID;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
