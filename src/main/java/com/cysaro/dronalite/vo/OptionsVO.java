package com.cysaro.dronalite.vo;

import java.io.Serializable;

/** One answer option of a quiz or form question. */
public class OptionsVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String _O = "";
    private int index;

    public String get_O() {
        return _O;
    }

    public int getIndex() {
        return index;
    }
}
