package com.cysaro.dronalite.vo;

/** One stored micro-app notification (notification id and its app data). */
public class AppNotificationVO {
    private int notiId;
    private String notiAppData;

    public int getNotiId() {
        return notiId;
    }

    public void setNotiId(int notiId) {
        this.notiId = notiId;
    }

    public String getNotiAppData() {
        return notiAppData;
    }

    public void setNotiAppData(String notiAppData) {
        this.notiAppData = notiAppData;
    }
}
