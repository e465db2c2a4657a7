package com.cysaro.dronalite.vo;

/** One row of the user picker list. */
public class UserListRow {
    private String profilePicUrl;
    private String userName;
    private String userId;
    private boolean isSelected;

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public UserListRow(String profilePicUrl, String userName, String userId) {
        this.profilePicUrl = profilePicUrl;
        this.userName = userName;
        this.userId = userId;
    }
}
