package com.cysaro.dronalite.vo;

import java.io.Serializable;

/** One row of a grid question in a form, with its answer. */
public class GridRowVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String value = "";
    private String answer = "";

    public String getValue() {
        return value;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
