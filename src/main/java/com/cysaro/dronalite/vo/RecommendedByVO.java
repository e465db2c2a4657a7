package com.cysaro.dronalite.vo;

import java.io.Serializable;

/** A user who recommended a content item. */
public class RecommendedByVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String recomm_uid = "";
    private String recomm_user_name = "";
    private String recomm_user_profile_url = "";

    public String getRecomm_uid() {
        return recomm_uid;
    }

    public String getRecomm_user_name() {
        return recomm_user_name;
    }

    public String getRecomm_user_profile_url() {
        return recomm_user_profile_url;
    }
}
