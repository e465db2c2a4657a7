package app.ui.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view from 0 to its height (mode 0) or collapses it to 0 and hides it (mode 1). The full
 * height is given with setStartHeight; a view not laid out yet (height 0) grows to its measured
 * wrap-content height. At the end the view gets its layout height back.
 */
public class HeightAnimation extends Animation {

    private static final int MODE_EXPAND = 0;
    private static final int MODE_COLLAPSE = 1;

    private final View view;
    private final int mode;
    private int fullHeight;
    private int layoutHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    public HeightAnimation(View view, int durationMs, int mode) {
        this.view = view;
        this.mode = mode;
        setDuration(durationMs);
    }

    public void setStartHeight(int height) {
        fullHeight = height;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        if (view.getLayoutParams() != null) {
            layoutHeight = view.getLayoutParams().height;
        }
        if (fullHeight <= 0 && mode == MODE_EXPAND) {
            view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            fullHeight = view.getMeasuredHeight();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            return;
        }
        if (mode == MODE_EXPAND) {
            params.height = interpolatedTime >= 1f ? layoutHeight : (int) (fullHeight * interpolatedTime);
            view.setVisibility(View.VISIBLE);
        } else {
            params.height = (int) (fullHeight * (1f - interpolatedTime));
            if (interpolatedTime >= 1f) {
                view.setVisibility(View.GONE);
                params.height = layoutHeight;
            }
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
