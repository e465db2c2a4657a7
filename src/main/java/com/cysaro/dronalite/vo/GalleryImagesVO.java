package com.cysaro.dronalite.vo;

import java.io.Serializable;

/** One image of an image-gallery item. */
public class GalleryImagesVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id = "";
    private String image_caption = "";
    private String image_id = "";
    private String image_url = "";

    public String getId() {
        return id;
    }

    public String getImage_caption() {
        return image_caption;
    }

    public String getImage_id() {
        return image_id;
    }

    public String getImage_url() {
        return image_url;
    }
}
