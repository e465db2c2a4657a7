package com.cysaro.dronalite.vo;

/** The micro-app catalogue entry being shown or installed (one per process). */
public class CatalogueData {
    private double averageRating;
    private String description;
    private String folderId;
    private String id;
    private String imageUrl;
    private int myFavourite;
    private int myRating;
    private String name;
    private String oldZipVersionCode;
    private String pluginDescription;
    private String supportEmail;
    private String supportPhone;
    private int totalRating;
    private String type;
    private String whatNew;
    private String zipVersionCode;

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getMyFavourite() {
        return myFavourite;
    }

    public void setMyFavourite(int myFavourite) {
        this.myFavourite = myFavourite;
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

    public String getOldZipVersionCode() {
        return oldZipVersionCode;
    }

    public void setOldZipVersionCode(String oldZipVersionCode) {
        this.oldZipVersionCode = oldZipVersionCode;
    }

    public String getPluginDescription() {
        return pluginDescription;
    }

    public void setPluginDescription(String pluginDescription) {
        this.pluginDescription = pluginDescription;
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

    public String getWhatNew() {
        return whatNew;
    }

    public void setWhatNew(String whatNew) {
        this.whatNew = whatNew;
    }

    public String getZipVersionCode() {
        return zipVersionCode;
    }

    public void setZipVersionCode(String zipVersionCode) {
        this.zipVersionCode = zipVersionCode;
    }

    private static CatalogueData instance;

    public static synchronized CatalogueData getInstance() {
        if (instance == null) {
            instance = new CatalogueData();
        }
        return instance;
    }
}
