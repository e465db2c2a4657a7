package com.cysaro.dronalite.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout of the detail screens' tap area (layout type only; no extra behaviour is used).
 */
public class TapAwareRelativeLayout extends RelativeLayout {

    public TapAwareRelativeLayout(Context context) {
        super(context);
    }

    public TapAwareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TapAwareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
