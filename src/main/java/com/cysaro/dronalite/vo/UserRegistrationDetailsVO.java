package com.cysaro.dronalite.vo;

import java.io.Serializable;

/** The signed-in user's profile. */
public class UserRegistrationDetailsVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String userId = "";
    private String name = "";
    private String emailID = "";
    private String designation = "";
    private String user_group = "";
    private String user_profile_image = "";
    private String user_curr_country = "";
    private String user_curr_city = "";
    private String user_about = "";
    private String channel = "";
    private String channel_id = "";
    private String password = "";
    private String readOnly = "";

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailID() {
        return emailID;
    }

    public void setEmailID(String emailID) {
        this.emailID = emailID;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public void setUser_group(String user_group) {
        this.user_group = user_group;
    }

    public String getUser_profile_image() {
        return user_profile_image;
    }

    public void setUser_profile_image(String user_profile_image) {
        this.user_profile_image = user_profile_image;
    }

    public String getUser_curr_country() {
        return user_curr_country;
    }

    public void setUser_curr_country(String user_curr_country) {
        this.user_curr_country = user_curr_country;
    }

    public String getUser_curr_city() {
        return user_curr_city;
    }

    public void setUser_curr_city(String user_curr_city) {
        this.user_curr_city = user_curr_city;
    }

    public String getUser_about() {
        return user_about;
    }

    public void setUser_about(String user_about) {
        this.user_about = user_about;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }
}
