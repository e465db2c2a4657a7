package com.cysaro.dronalite.vo;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

/** One home-screen category, micro app or action button; prod/beta/dev hold the variants per environment. */
public class CategoryVO implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private ArrayList<CategoryVO> actionarray = new ArrayList<>();
    private double averageRating;
    private CategoryVO betaDetailsVO;
    private String bottomBarColor = "";
    private String cat_modify_date = "";
    private ArrayList<CategoryVO> categoryarray = new ArrayList<>();
    private String categoryId = "";
    private String description = "";
    private String designation = "";
    private CategoryVO devDetailsVO;
    private int displayIndex;
    private ArrayList<String> envList = new ArrayList<>();
    private String folderCatId = "";
    private String image_path = "";
    private String imageUrl = "";
    private int isHidden;
    private int isPhoneLandscape;
    private int isPhonePortrait;
    private int isTabletLandscape;
    private int isTabletPortrait;
    private int maxWidth;
    private int minWidth;
    private String minWidthMsg = "";
    private int myFavorite;
    private int myRating;
    private String name = "";
    private String nativeDownloadURL = "";
    private String oldZipVersionCode = "";
    private String package_checksum = "";
    private String packageId = "";
    private String plugin_description = "";
    private CategoryVO prodDetailsVO;
    private String status_bar_color = "";
    private String status_bar_visibility = "";
    private String statusBarGradientColor = "";
    private String subType = "";
    private String supportEmail = "";
    private String supportPhone = "";
    private int totalRating;
    private String type = "";
    private String whats_new = "";
    private int zip_download_count;
    private String zipDownloadType = "";
    private String zipSize = "";
    private String zipVersionCode = "";
    private boolean disableCopy;
    private boolean disableScreenshot;
    private boolean downloadZip;
    private boolean inFolder;
    private boolean newCatContent;
    private boolean newCategory;
    private boolean newVersion;
    private boolean seen;
    private boolean updateAlertFlag;
    private boolean appUninstalled;

    public ArrayList<CategoryVO> getActionarray() {
        return actionarray;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public CategoryVO getBetaDetailsVO() {
        return betaDetailsVO;
    }

    public String getBottomBarColor() {
        return bottomBarColor;
    }

    public String getCat_modify_date() {
        return cat_modify_date;
    }

    public ArrayList<CategoryVO> getCategoryarray() {
        return categoryarray;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDesignation() {
        return designation;
    }

    public CategoryVO getDevDetailsVO() {
        return devDetailsVO;
    }

    public int getDisplayIndex() {
        return displayIndex;
    }

    public ArrayList<String> getEnvList() {
        return envList;
    }

    public String getFolderCatId() {
        return folderCatId;
    }

    public void setFolderCatId(String folderCatId) {
        this.folderCatId = folderCatId;
    }

    public String getImage_path() {
        return image_path;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getIsHidden() {
        return isHidden;
    }

    public int getIsPhoneLandscape() {
        return isPhoneLandscape;
    }

    public int getIsPhonePortrait() {
        return isPhonePortrait;
    }

    public int getIsTabletLandscape() {
        return isTabletLandscape;
    }

    public int getIsTabletPortrait() {
        return isTabletPortrait;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public String getMinWidthMsg() {
        return minWidthMsg;
    }

    public int getMyFavorite() {
        return myFavorite;
    }

    public void setMyFavorite(int myFavorite) {
        this.myFavorite = myFavorite;
    }

    public int getMyRating() {
        return myRating;
    }

    public void setMyRating(int myRating) {
        this.myRating = myRating;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNativeDownloadURL() {
        return nativeDownloadURL;
    }

    public String getOldZipVersionCode() {
        return oldZipVersionCode;
    }

    public void setOldZipVersionCode(String oldZipVersionCode) {
        this.oldZipVersionCode = oldZipVersionCode;
    }

    public String getPackage_checksum() {
        return package_checksum;
    }

    public String getPackageId() {
        return packageId;
    }

    public String getPlugin_description() {
        return plugin_description;
    }

    public void setPlugin_description(String plugin_description) {
        this.plugin_description = plugin_description;
    }

    public CategoryVO getProdDetailsVO() {
        return prodDetailsVO;
    }

    public String getStatus_bar_color() {
        return status_bar_color;
    }

    public String getStatus_bar_visibility() {
        return status_bar_visibility;
    }

    public String getStatusBarGradientColor() {
        return statusBarGradientColor;
    }

    public String getSubType() {
        return subType;
    }

    public String getSupportEmail() {
        return supportEmail;
    }

    public void setSupportEmail(String supportEmail) {
        this.supportEmail = supportEmail;
    }

    public String getSupportPhone() {
        return supportPhone;
    }

    public void setSupportPhone(String supportPhone) {
        this.supportPhone = supportPhone;
    }

    public int getTotalRating() {
        return totalRating;
    }

    public void setTotalRating(int totalRating) {
        this.totalRating = totalRating;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWhats_new() {
        return whats_new;
    }

    public void setWhats_new(String whats_new) {
        this.whats_new = whats_new;
    }

    public int getZip_download_count() {
        return zip_download_count;
    }

    public void setZip_download_count(int zip_download_count) {
        this.zip_download_count = zip_download_count;
    }

    public String getZipDownloadType() {
        return zipDownloadType;
    }

    public String getZipSize() {
        return zipSize;
    }

    public String getZipVersionCode() {
        return zipVersionCode;
    }

    public void setZipVersionCode(String zipVersionCode) {
        this.zipVersionCode = zipVersionCode;
    }

    public boolean isDisableCopy() {
        return disableCopy;
    }

    public boolean isDisableScreenshot() {
        return disableScreenshot;
    }

    public boolean isDownloadZip() {
        return downloadZip;
    }

    public void setDownloadZip(boolean downloadZip) {
        this.downloadZip = downloadZip;
    }

    public boolean isInFolder() {
        return inFolder;
    }

    public void setInFolder(boolean inFolder) {
        this.inFolder = inFolder;
    }

    public boolean isNewCatContent() {
        return newCatContent;
    }

    public void setNewCatContent(boolean newCatContent) {
        this.newCatContent = newCatContent;
    }

    public boolean isNewCategory() {
        return newCategory;
    }

    public void setNewCategory(boolean newCategory) {
        this.newCategory = newCategory;
    }

    public boolean isNewVersion() {
        return newVersion;
    }

    public boolean isSeen() {
        return seen;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isUpdateAlertFlag() {
        return updateAlertFlag;
    }

    public void setUpdateAlertFlag(boolean updateAlertFlag) {
        this.updateAlertFlag = updateAlertFlag;
    }

    public void setAppUninstalled(boolean appUninstalled) {
        this.appUninstalled = appUninstalled;
    }

    /** The category as JSON (the form AppDatabase.saveCategoryJson stores). */
    public String catvoToString() {
        return new Gson().toJson(this);
    }

    @Override
    public CategoryVO clone() throws CloneNotSupportedException {
        return (CategoryVO) super.clone();
    }
}
