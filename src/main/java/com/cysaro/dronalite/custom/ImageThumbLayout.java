package com.cysaro.dronalite.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Thumbnail view that remembers the local file of the image it shows.
 */
public class ImageThumbLayout extends AppCompatImageView {

    private String imagePath;

    public ImageThumbLayout(Context context) {
        super(context);
    }

    public ImageThumbLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageThumbLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
