package com.cysaro.dronalite.vo;

/** A downloaded content row (saveToDownloads): same shape as a cached one. */
public class LongJsonVODownloadsDb extends LongJsonVO {

    public LongJsonVODownloadsDb(String cidFromDB, DataVO dataVO) {
        super(cidFromDB, dataVO);
    }
}
