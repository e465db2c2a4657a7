package com.cysaro.dronalite.vo;

/** A cached content row: its cid and the full content item stored with it. */
public class LongJsonVO {
    private final String cidFromDB;
    private final DataVO dataVO;

    public LongJsonVO(String cidFromDB, DataVO dataVO) {
        this.cidFromDB = cidFromDB;
        this.dataVO = dataVO;
    }

    public String getCidFromDB() {
        return cidFromDB;
    }

    public DataVO fnGetDataVO() {
        return dataVO;
    }
}
