package dhq__.listeners;

/**
 * Scroll position callback of ParallaxScrollView.
 */
public interface ScrollCallback {

    void onScrollChanged(int l, int t, int oldl, int oldt);
}
