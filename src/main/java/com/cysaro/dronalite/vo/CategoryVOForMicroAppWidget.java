package com.cysaro.dronalite.vo;

/** A micro app shown in the home-screen widget; stored as Gson JSON. */
public class CategoryVOForMicroAppWidget {
    private String categoryName;
    private String categoryId;
    private String categoryIcon;

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryIcon() {
        return categoryIcon;
    }

    public CategoryVOForMicroAppWidget(String categoryName, String categoryId, String categoryIcon) {
        this.categoryName = categoryName;
        this.categoryId = categoryId;
        this.categoryIcon = categoryIcon;
    }
}
