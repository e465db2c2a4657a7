package com.cysaro.dronalite.vo;

/** One stacked notification message. */
public class NotificationsVO {
    private String desc;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
