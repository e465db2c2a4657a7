package com.cysaro.dronalite.vo;

import java.io.Serializable;

/** One slide of a slide deck. */
public class SlidesVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String slide_html = "";
    private String slideImageUrl = "";
    private String slideText = "";
    private String slideTitle = "";

    public String getId() {
        return id;
    }

    public String getSlide_html() {
        return slide_html;
    }

    public String getSlideImageUrl() {
        return slideImageUrl;
    }

    public String getSlideText() {
        return slideText;
    }

    public void setSlideText(String slideText) {
        this.slideText = slideText;
    }

    public String getSlideTitle() {
        return slideTitle;
    }

    public void setSlideTitle(String slideTitle) {
        this.slideTitle = slideTitle;
    }
}
