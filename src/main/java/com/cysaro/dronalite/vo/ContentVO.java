package com.cysaro.dronalite.vo;

import java.util.LinkedList;

/** The content list of the open screen and its filtered subset. */
public class ContentVO {
    private LinkedList<DataVO> map = new LinkedList<>();
    private LinkedList<DataVO> filtermap = new LinkedList<>();

    public LinkedList<DataVO> getMap() {
        return map;
    }

    public void setMap(LinkedList<DataVO> map) {
        this.map = map;
    }

    public LinkedList<DataVO> getFiltermap() {
        return filtermap;
    }
}
