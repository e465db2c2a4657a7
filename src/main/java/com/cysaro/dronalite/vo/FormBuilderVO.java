package com.cysaro.dronalite.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** One control of a form (survey) with the user's answers. */
public class FormBuilderVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<Integer,String> answerMap = new LinkedHashMap<>();
    private String cid = "";
    private String header = "";
    private String help_text = "";
    private ArrayList<OptionsVO> option_list = new ArrayList<>();
    private String place_holder = "";
    private ArrayList<GridRowVO> row = new ArrayList<>();
    private ArrayList<Integer> selected_index = new ArrayList<>();
    private ArrayList<Integer> selected_Index_To_Show = new ArrayList<>();
    private String subAns = "";
    private String type = "";
    private boolean include_other;
    private boolean notApplicable;
    private boolean required;

    public Map<Integer,String> getAnswerMap() {
        return answerMap;
    }

    public String getCid() {
        return cid;
    }

    public String getHeader() {
        return header;
    }

    public String getHelp_text() {
        return help_text;
    }

    public ArrayList<OptionsVO> getOption_list() {
        return option_list;
    }

    public String getPlace_holder() {
        return place_holder;
    }

    public ArrayList<GridRowVO> getRow() {
        return row;
    }

    public void setRow(ArrayList<GridRowVO> row) {
        this.row = row;
    }

    public ArrayList<Integer> getSelected_index() {
        return selected_index;
    }

    public ArrayList<Integer> getSelected_Index_To_Show() {
        return selected_Index_To_Show;
    }

    public String getSubAns() {
        return subAns;
    }

    public void setSubAns(String subAns) {
        this.subAns = subAns;
    }

    public String getType() {
        return type;
    }

    public boolean isInclude_other() {
        return include_other;
    }

    public boolean isNotApplicable() {
        return notApplicable;
    }

    public void setNotApplicable(boolean notApplicable) {
        this.notApplicable = notApplicable;
    }

    public boolean isRequired() {
        return required;
    }
}
