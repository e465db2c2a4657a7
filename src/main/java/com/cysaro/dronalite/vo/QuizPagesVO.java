package com.cysaro.dronalite.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** One quiz question (page) with its options and the user's answers. */
public class QuizPagesVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String question = "";
    private String qType = "";
    private String qnurl = "";
    private ArrayList<OptionsVO> optionList = new ArrayList<>();
    private ArrayList<OptionsVO> correctOptionList = new ArrayList<>();
    private ArrayList<String> anslist = new ArrayList<>();
    private Map<Integer,String> answerMap = new LinkedHashMap<>();
    private ArrayList<Integer> selected_Index_To_Show = new ArrayList<>();
    private String subAns = "";

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getqType() {
        return qType;
    }

    public String getQnurl() {
        return qnurl;
    }

    public ArrayList<OptionsVO> getOptionList() {
        return optionList;
    }

    public ArrayList<OptionsVO> getCorrectOptionList() {
        return correctOptionList;
    }

    public ArrayList<String> getAnslist() {
        return anslist;
    }

    public Map<Integer,String> getAnswerMap() {
        return answerMap;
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
}
