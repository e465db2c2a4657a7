/*
 * Displays one slide of the current content: a title, either plain description text or an HTML
 * block in a web view, and an optional header image that opens a zoom screen when tapped. The
 * position argument picks the slide from the slide list held by AppSession. It also hides and
 * shows the host activity's top and bottom bars. A touch listener reacts to the direction of a
 * drag, a scroll callback brings the top bar back near the ends of the content, and taps toggle
 * it. onCreate must run first because it creates the image loader and fonts that onCreateView
 * uses.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dhq__.listeners.ScrollCallback;
import app.image.ImageLoader;
import app.notification.AppSession;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.ImageZoomActivity;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.custom.ParallaxScrollView;
import com.cysaro.dronalite.custom.TapAwareRelativeLayout;
import com.cysaro.dronalite.vo.SlidesVO;
import com.cysaro.ijp.R;

import java.io.File;
import java.util.ArrayList;

public class SlideFragment extends Fragment {

    public ArrayList<SlidesVO> slides = new ArrayList<>();
    public ImageLoader imageLoader;
    public SlidesVO slide;
    /**
     * Loaded in onCreate and applied to the title and description in onCreateView.
     */
    public Typeface semiBoldFont, lightFont;
    public TextView title;
    public boolean darkMode = false;

    /**
     * These bars are looked up in the host activity's layout, not this fragment's, so the host
     * must contain these ids.
     */
    public RelativeLayout topBarSection;
    public ImageView endPoint;
    public RelativeLayout topBar;
    public LinearLayout bottomBar;

    public ParallaxScrollView scrollView;
    public ImageThumbLayout imageThumb;
    public TapAwareRelativeLayout tapLayout;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout containing an image and description
        View view = inflater.inflate(R.layout.slidescreen, container, false);
        // Everything below sits in one try block. Any failure, such as missing arguments or a
        // position outside the slide list, is logged and the inflated view is returned only partly
        // filled.
        try {
            darkMode = getArguments().getBoolean("isDarkModeEnabled", false);
            final int position = getArguments().getInt("position");
            // Raw display size in pixels, taken from the Display getters.
            int screenHeight = (getActivity().getWindowManager().getDefaultDisplay()
                    .getHeight());
            int screenWidth = (getActivity().getWindowManager().getDefaultDisplay()
                    .getWidth());

            int width = screenWidth;

            // 16:9 image height, halved on tablets
            width = (9 * width) / (16);

            // For a 1080 px wide screen, 9*1080/16 gives 607 with integer division. Phones use 607
            // as the image height and tablets halve it to 303; the container is then 1080 wide by
            // that height.
            boolean flag = getResources().getBoolean(R.bool.isTablet);
            int height = 0;
            if (flag) {
                height = width / 2;
            } else {
                height = width;
            }
            slide = AppSession.getInstance().getCurrentContent().get_slideList().get(position);
            title = (TextView) view.findViewById(R.id.title);
            TextView description = (TextView) view.findViewById(R.id.description);
            WebView descriptionWebview = (WebView) view.findViewById(R.id.descriptionWebview);
            endPoint = (ImageView) view.findViewById(R.id.descriptionEndPoint);
            tapLayout = (TapAwareRelativeLayout) view.findViewById(R.id.tapAwareRelativeLayout);

            RelativeLayout imageContainer = (RelativeLayout) view.findViewById(R.id.imageContainer);
            imageThumb = (ImageThumbLayout) view.findViewById(R.id.image);
            scrollView = (ParallaxScrollView) view.findViewById(R.id.scrollView);

            topBarSection = (RelativeLayout) getActivity().findViewById(R.id.topBarSection);
            topBar = (RelativeLayout) getActivity().findViewById(R.id.topBar);
            bottomBar = (LinearLayout) getActivity().findViewById(R.id.bottomBarButtonContainer);

            title.setTypeface(semiBoldFont);
            description.setTypeface(lightFont);
            // Starting path in the app files directory, keyed by slide id; the image click handler
            // later switches it to the ListImages path.
            imageThumb.setImagePath(getActivity().getFilesDir() + "/dhq" + "/Images" + "/" + slide.getId() + ".png");

            // Padding the title by the top bar section's declared layout height keeps it from
            // starting under the overlaid bar.
            int topBarSpace = topBarSection.getLayoutParams().height;

            title.setPadding(0, topBarSpace, 0, 0);
            String desc = "";
            // Titles are shown after their unicode escapes are decoded; an empty title leaves the
            // layout's text unchanged.
            String slideTitle = slide.getSlideTitle();
            if (!slideTitle.equals("")) {
                desc = Utils.decodeUnicodeEscapes(slideTitle);

                title.setText(desc);
            }
            desc = slide.getSlideText();
            // Treats null, an empty string and the literal strings NA and null, in any case, as no
            // description.
            if (desc == null || desc.equalsIgnoreCase("NA") || desc.equals("") || desc.equalsIgnoreCase("null")) {
                description.setVisibility(View.GONE);
            } else {
                description.setText(Utils.decodeUnicodeEscapes(desc));
            }


            // When slide HTML exists it takes over from the plain description: the text view is
            // hidden and the tap-aware layout holding the web view is shown. The HTML is wrapped
            // with the dark or light stylesheet from the assets, according to the darkMode
            // argument.
            if (slide.getSlide_html() != null && !slide.getSlide_html().equals("null") && !slide.getSlide_html().equals("") && !slide.getSlide_html().equalsIgnoreCase("NA")) {
                description.setVisibility(View.GONE);
                tapLayout.setVisibility(View.VISIBLE);

                String embedHTML = "";

                if (darkMode) {
                    embedHTML = "<html><body><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/roboto_font_for_webview_dark.css\" />" + slide.getSlide_html() + "</body></html>";
                } else {
                    embedHTML = "<html><body><link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/roboto_font_for_webview.css\" />" + slide.getSlide_html() + "</body></html>";
                }

                String head="<head><style>@font-face {font-family: 'verdana';src: url('file:///" +
                        getActivity().getFilesDir().getAbsolutePath() + "/Montserrat_Light.ttf');}body {font-family: 'verdana';}</style></head>";
                // replaceAll takes a regex, but these tags contain no special characters, so every
                // em tag simply becomes a bold tag.
                embedHTML = embedHTML.replaceAll("<em>", "<b>");
                embedHTML = embedHTML.replaceAll("</em>", "</b>");
                descriptionWebview.getSettings().setJavaScriptEnabled(true);
                descriptionWebview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                descriptionWebview.getSettings().setUseWideViewPort(false);
                descriptionWebview.getSettings().setSupportZoom(false);

                // Passes the wrapped markup as utf-8 text/html with the given base URL and an
                // empty history URL.
                descriptionWebview.loadDataWithBaseURL("http://nada", embedHTML, "text/html", "utf-8", "");
            }

            // An image URL other than NA or empty sizes the container to the full screen width and
            // the computed height, then starts the loader with the noimage drawable as fallback,
            // and the thumb is cropped to fill. Otherwise the whole container is removed.
            if ((!slide.getSlideImageUrl().equalsIgnoreCase("NA") && !slide.getSlideImageUrl().equalsIgnoreCase(""))) {
                imageContainer.getLayoutParams().height = height;
                imageContainer.getLayoutParams().width = screenWidth;

                imageLoader.displayImage(imageThumb, AppSession.getInstance().getCurrentContent().getCid() + "_" + slide.getId(), slide.getSlideImageUrl(), 0, 0, 0, 292, false, R.drawable.noimage, false, false, "/ListImages");
                imageThumb.setAdjustViewBounds(true);
                imageThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                imageContainer.setVisibility(View.GONE);
            }

            // The listener decides whether the bars are visible from the direction of a drag; see
            // ScrollListener.
            ScrollListener scrollListener = new ScrollListener(getActivity());
            scrollView.setOnTouchListener(scrollListener);

            tapLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleTopBar();
                }
            });

            // Acts only while the top bar is hidden. It shows the bar again when the end-point
            // view scrolls into sight, or when the title is visible while the content moves back
            // up (scrollY smaller than before).
            ScrollCallback callback = new ScrollCallback() {
                @Override
                public void onScrollChanged(int scrollX, int scrollY, int oldLeft, int oldTop) {
                    Rect scrollBounds = new Rect();

                    if (topBar.getVisibility() != View.VISIBLE) {

                        if (getEndPoint().getLocalVisibleRect(scrollBounds)) {
                            toggleTopBar();
                        } else if (title.getLocalVisibleRect(scrollBounds) && scrollY < oldTop) {
                            toggleTopBar();
                        }
                    }
                }
            };

            scrollView.setScrollCallback(callback);

            // Opens the zoom screen only if the cached list image at this path decodes to a bitmap
            // and the file exists; the thumb's path is switched to it first. Errors go through
            // Utils.reportError with the device id.
            imageContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        String path = null;
                        path = getActivity().getFilesDir() + "/dhq"
                                + "/Images" + "/ListImages" + "/" + AppSession.getInstance().getCurrentContent().getCid() + "_" + slide.getId() + ".png";
                        if (Utils.decodeBitmapFile(new File(path)) != null) {
                            imageThumb.setImagePath(path);
                            if (new File(imageThumb.getImagePath()).exists()) {
                                Intent intent1 = new Intent(getActivity(), ImageZoomActivity.class);
                                intent1.putExtra("path", imageThumb.getImagePath());
                                getActivity().startActivity(intent1);
                            }
                        }
                    } catch (Exception e) {
                        Utils.reportError(9087, "Error in videoimageLayout Click (ImageZoomActivity) VideoPlayerScreen :" + e.toString(), AppSession.getInstance().getDeviceId(getActivity()), getActivity(), e);
                    }
                }
            });
        } catch (Exception e) {
            Utils.logException(e, "onCreateView", "SlideFragment");
        }
        return view;

    }

    /**
     * Any state other than INVISIBLE, including GONE, counts as shown and is hidden with the
     * upward animation. INVISIBLE is shown again with the downward one. Only the top bar changes
     * here.
     */
    public final void toggleTopBar() {
        if (topBar.getVisibility() != View.INVISIBLE) {
            topBar.setVisibility(View.INVISIBLE);
            topBar.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top));
        } else if (topBar.getVisibility() != View.VISIBLE) {
            topBar.setVisibility(View.VISIBLE);
            topBar.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_to_bottom));
        }
    }

    /**
     * title is set while onCreateView binds the views, so a null title means the views are not
     * ready and the call does nothing.
     */
    public void scrollToTop() {
        if (title != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Creates the image loader and fonts here so they exist before onCreateView uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = new ImageLoader(getActivity());
        lightFont = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat_Light.ttf");
        Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat_Regular.ttf");
        semiBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "Montserrat_SemiBold.ttf");
        for (int i = 0; i < 5; i++) {
            SlidesVO slide1 = new SlidesVO();
            slide1.setSlideText("SlideText" + i);
            slide1.setSlideTitle("SlideTitle" + i);
            slides.add(slide1);
        }
    }

    public RelativeLayout getTopBar() {
        return topBar;
    }

    public ImageView getEndPoint() {
        return endPoint;
    }

    public LinearLayout getBottomBar() {
        return bottomBar;
    }

    /**
     * Serves both as the gesture listener for its own detector and as the scroll view's touch
     * listener. Each touch is first checked here for drag direction and then passed to the
     * detector, which detects taps.
     */
    public class ScrollListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        public GestureDetector gestureDetector;
        public float previousY = -1, lastY;


        public ScrollListener(Context context) {
            this(context, null);
        }

        /**
         * A detector passed in is used as it is. With null, a new one is built with this object as
         * its listener, so onSingleTapUp fires.
         */
        public ScrollListener(Context context, GestureDetector gestureDetect) {
            if (gestureDetect == null) {
                gestureDetect = new GestureDetector(context, this);
            }
            gestureDetector = gestureDetect;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            toggleTopBar();
            return super.onSingleTapUp(e);
        }

        /**
         * Returning false leaves flings and scrolls unhandled by the detector.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        /**
         * previousY uses -1 as a marker for having no earlier point and is reset on every finger
         * lift, so the first move of a drag only records a position.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_UP:
                    previousY = -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    try {
                        Rect scrollBounds = new Rect();

                        // Direction is tracked only while the end-point view is off screen. A rise
                        // of more than 1 px hides both bars, and a drop of more than 1 px shows
                        // them. For example, previousY 500 and lastY 497 gives 500 > 498, so the
                        // bars hide; a change of 1 px does nothing.
                        if (!getEndPoint().getLocalVisibleRect(scrollBounds)) {
                            lastY = event.getRawY();
                            if (previousY != -1) {
                                if (previousY > lastY + 1.0f) {
                                    if (getTopBar().getVisibility() != View.INVISIBLE) {
                                        getTopBar().setVisibility(View.INVISIBLE);
                                        getTopBar().setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_bottom_to_top));
                                        getBottomBar().setVisibility(View.GONE);
                                        getBottomBar().setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shrink_to_bottom));
                                    }
                                } else if (previousY + 1.0f < lastY) {
                                    if (getTopBar().getVisibility() != View.VISIBLE) {
                                        getTopBar().setVisibility(View.VISIBLE);
                                        getTopBar().setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_top_to_bottom));
                                        getBottomBar().setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.grow_from_bottom));
                                        getBottomBar().setVisibility(View.VISIBLE);
                                    }
                                }
                            }

                            previousY = lastY;
                        }
                    } catch (final Exception ex) {
                    }
                    break;
            }
            // Returns the detector's result; when that is false, the scroll view still does its
            // own scrolling.
            return gestureDetector.onTouchEvent(event);
        }
    }

}
