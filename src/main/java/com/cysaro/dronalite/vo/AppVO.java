package com.cysaro.dronalite.vo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/** Application and branding settings of the app meta. */
public class AppVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String aboutUs = "";
    private String bannerUrl = "";
    private CategoryVO categoryVO;
    @SerializedName("cat_list_type")
    private String catListType = "";
    private ArrayList<GroupsVO> groupList = new ArrayList<>();
    private String headerColor = "";
    private String headerStyle = "";
    private String launchScreen = "";
    private boolean oem;
    private boolean screenshotDisabled;
    private String splashAppIconUrl = "";
    private String splashLogoUrl = "";
    private String statusAppColor = "";
    private String statusbarColor = "";
    private String statusbarStyle = "";
    private String supportEmail = "";
    private String supportUrl = "";
    @SerializedName("modify_date")
    private String timestamp = "";
    private String topBarIcon = "";
    private String topBarText = "";
    private boolean allowDownload;
    private boolean allowProfile;
    private boolean allowSocial;
    private boolean biometriceEnabled;
    private boolean mpinEnabled;
    private boolean showStatusApp;
    private boolean switchChannelVisible;

    public String getAboutUs() {
        return aboutUs;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public CategoryVO getCategoryVO() {
        return categoryVO;
    }

    public String getCatListType() {
        return catListType;
    }

    public void setCatListType(String catListType) {
        this.catListType = catListType;
    }

    public ArrayList<GroupsVO> getGroupList() {
        return groupList;
    }

    public String getHeaderColor() {
        return headerColor;
    }

    public String getHeaderStyle() {
        return headerStyle;
    }

    public String getLaunchScreen() {
        return launchScreen;
    }

    public boolean getOem() {
        return oem;
    }

    public boolean getScreenshotDisabled() {
        return screenshotDisabled;
    }

    public String getSplashAppIconUrl() {
        return splashAppIconUrl;
    }

    public String getSplashLogoUrl() {
        return splashLogoUrl;
    }

    public String getStatusAppColor() {
        return statusAppColor;
    }

    public String getStatusbarColor() {
        return statusbarColor;
    }

    public String getStatusbarStyle() {
        return statusbarStyle;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getTopBarIcon() {
        return topBarIcon;
    }

    public String getTopBarText() {
        return topBarText;
    }

    public boolean isAllowDownload() {
        return allowDownload;
    }

    public boolean isAllowProfile() {
        return allowProfile;
    }

    public boolean isAllowSocial() {
        return allowSocial;
    }

    public boolean isBiometriceEnabled() {
        return biometriceEnabled;
    }

    public boolean isMpinEnabled() {
        return mpinEnabled;
    }

    public boolean isShowStatusApp() {
        return showStatusApp;
    }

    public boolean isSwitchChannelVisible() {
        return switchChannelVisible;
    }
}
