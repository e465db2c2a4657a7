/*
 * Hosts a Cordova web view inside a platform fragment, and serves as both its CordovaInterface and
 * its page-load handler. onCreate builds the engine and web view and registers a local broadcast
 * receiver. onCreateView then inflates the layout, and bindViews chooses the URL, loads it and
 * attaches the view built earlier. Lifecycle callbacks forward to the web view only when it
 * exists. Launches from the grid also fill the static category from CatalogueData, which other
 * code reads through getCategory. When a page finishes loading, text selection is turned off in it
 * and the progress overlay is hidden.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.vo.CatalogueData;
import com.cysaro.dronalite.vo.CategoryVO;
import com.cysaro.ijp.R;

import app.data.ActivityHelper;
import app.net.ApiClient;
import app.notification.AppSession;
import app.notification.UserAgentHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPageHandler;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.engine.SystemWebViewEngine;

public class BannerFragment extends Fragment implements
        CordovaInterface,CordovaPageHandler{
	public RelativeLayout webViewLayout;
    public final ExecutorService threadPool = Executors.newCachedThreadPool();
    public CordovaWebView webView;
    /**
     * These preferences are passed to createEngine in onCreate, so any entry the engine should see
     * must be set before that call.
     */
    public CordovaPreferences preferences = new CordovaPreferences();
    public ProfileReceiver profileReceiver;
    public TextView skipButton;
    public RelativeLayout progressBar;
    public Typeface typeface;
    public String url;

    /**
     * Because this field is static, one value is shared by every instance and outlives the
     * fragment. bindViews replaces it with a new object each time views are created, and fills it
     * only for grid launches.
     */
    public static CategoryVO category;

    public static CategoryVO getCategory() {
        return category;
    }

    public static void setCategory(CategoryVO category) {
        BannerFragment.category = category;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            Utils.isRefreshing = false;
            AppSession.getInstance().getMetaVO().getApplicationVO();
            // Phones are locked to portrait. Devices whose isTablet resource is true keep whatever
            // orientation rule the activity already has.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                getActivity().setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }


            // The extra user-agent text is stored before the engine is built from this preferences
            // object.
            preferences.set("AppendUserAgent", UserAgentHelper.getUserAgent(this.getActivity()));

            // createEngine builds a SystemWebViewEngine by class name, using these preferences.
            // CordovaWebViewImpl wraps it to give the web view whose lifecycle this fragment
            // drives.
            final CordovaWebViewEngine engine = CordovaWebViewImpl.createEngine(this.getActivity(), preferences, SystemWebViewEngine.class.getCanonicalName());
            this.webView = new CordovaWebViewImpl(engine);
            this.webView.getView().setId(100);
            this.webView.getView().setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));



            // Config.init parses the app's Cordova configuration. It has to run before
            // getPluginEntries and getPreferences below, because both read that parsed data.
            Config.init(this.getActivity());

            // Post-initialization
            if (!this.webView.isInitialized()) {
                // This fragment is passed in twice: once as the CordovaInterface that plugins call
                // back into, and once as the handler for page start, finish and error. The
                // isInitialized check keeps a second run from initializing the same view again.
                this.webView.init(this, Config.getPluginEntries(), Config.getPreferences(), this);
            }

            // The receiver is created before registerReceiver runs, so the filter is bound to a
            // real instance. onDestroy unregisters it.
            profileReceiver = new ProfileReceiver();
            registerReceiver();
            new ApiClient(getActivity());
        }
        catch(Exception ex){
            // Any failure above is only logged. webView may then still be null, which is why every
            // lifecycle method and bindViews check it.
            Utils.logException(ex,"onCreate","BannerScreen");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (webView != null)
            webView.handleStop();

    }

    /**
     * Registers profileReceiver for the two app actions through the local broadcast helper, with
     * priority 1. Any exception is swallowed without logging, and the fragment then receives no
     * updates.
     */
    public final void registerReceiver() {
        try {
            IntentFilter installFilter = new IntentFilter();
            installFilter.setPriority(1);
            installFilter.addAction("finish_all_activities_close_app");
            installFilter.addAction("profileImageUpdate");
            Utils.registerLocalReceiver(getActivity(), installFilter, profileReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View bannerFragment = inflater.inflate(
                R.layout.fragment_banner_screenfragment, container, false);
        bindViews(bannerFragment);
        return bannerFragment;
    }

    /**
     * Runs from onCreateView, after onCreate has built webView. It binds the controls, then reads
     * the arguments to choose and load the page.
     */
    public final void bindViews(View v) {

        skipButton = (TextView) v.findViewById(R.id.skipButton);

        webViewLayout = (RelativeLayout) v.findViewById(R.id.webviewLayout);
        progressBar = (RelativeLayout) v.findViewById(R.id.banner_progress_bar);
        category = new CategoryVO();


        ActivityHelper.init(getActivity());

        typeface = Typeface.createFromAsset(getActivity().getAssets(),
                "Montserrat_Light.ttf");
        Typeface.createFromAsset(getActivity().getAssets(),
                "Montserrat_ExtraLight.ttf");
        Typeface.createFromAsset(getActivity().getAssets(),
                "Montserrat_Light.ttf");
        Typeface.createFromAsset(getActivity().getAssets(),
                "Montserrat_SemiBold.ttf");

        skipButton.setTypeface(typeface);

        // The tap goes to the host's back handling. The cast requires the host to be a
        // HomePackageActivity; any other host throws ClassCastException on tap.
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomePackageActivity) getActivity()).onBackPressed();
            }
        });
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            // A URL is used only when it is present and non-empty. With a missing or empty url
            // nothing is loaded and the web view is never added to the layout.
            if (bundle.getString("url") != null && !bundle.getString("url").equals("")) {

                url = bundle.getString("url");
                // With fromGrid false, a url X becomes X plus whatever parameters
                // Utils.appendUrlParams adds. With fromGrid true, the given URL is dropped and the
                // bundled catalogue page under android_asset is loaded instead.
                if (!bundle.getBoolean("fromGrid")) {
                    url = Utils.appendUrlParams(url, getActivity());
                } else {
                    url = "file:///android_asset/appcatalogue/index.html";
                }
                Utils.logMessage("e", "Banner URL", "" + url);
                // Loading needs API 8 or later and a web view built in onCreate. The view is
                // attached to webViewLayout after loadUrl has been issued.
                if (Utils.getSdkVersion() >= Build.VERSION_CODES.FROYO && webView != null) {
                    webView.loadUrl(url);
                    webViewLayout.addView(webView.getView());
                }
            }
            // This check is separate from the URL branch. Grid launches therefore switch the skip
            // label to Close and copy every CatalogueData field into the static category, even
            // when no URL was passed.
            if(bundle.getBoolean("fromGrid"))
            {
                skipButton.setText(getResources().getString(R.string.close));
                category.setCategoryId(CatalogueData.getInstance().getId());
                category.setType(CatalogueData.getInstance().getType());
                category.setName(CatalogueData.getInstance().getName());
                category.setImageUrl(CatalogueData.getInstance().getImageUrl());
                category.setPlugin_description(CatalogueData.getInstance().getPluginDescription());
                category.setWhats_new(CatalogueData.getInstance().getWhatNew());
                category.setZipVersionCode(CatalogueData.getInstance().getZipVersionCode());
                category.setOldZipVersionCode(CatalogueData.getInstance().getOldZipVersionCode());
                category.setSupportEmail(CatalogueData.getInstance().getSupportEmail());
                category.setSupportPhone(CatalogueData.getInstance().getSupportPhone());
                category.setTotalRating(CatalogueData.getInstance().getTotalRating());
                category.setAverageRating(CatalogueData.getInstance().getAverageRating());
                category.setMyRating(CatalogueData.getInstance().getMyRating());
                category.setMyFavorite(CatalogueData.getInstance().getMyFavourite());
                category.setDescription(CatalogueData.getInstance().getDescription());
            }
           bundle.getBoolean("fromSignIn");

        }

    }

    @Override
    public ExecutorService getThreadPool() {
        return Executors.newCachedThreadPool();
    }

    @Override
    public void startActivityForResult(CordovaPlugin arg0, Intent arg1,
                                       int arg2) {

    }

    @Override
    public void setActivityResultCallback(CordovaPlugin arg0) {

    }

    @Override
    public Object onMessage(String arg0, Object arg1) {
        return null;
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }

    @Override
    public void requestPermissions(CordovaPlugin arg0, int arg1, String[] arg2) {

    }

    @Override
    public void requestPermission(CordovaPlugin arg0, int arg1, String arg2) {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null)
            webView.handleResume(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The boolean is Cordova's keepRunning flag. Passing false on pause asks it not to keep
        // the page running while the fragment is paused, and resume passes true.
        if (webView != null)
            webView.handlePause(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (webView != null)
            webView.handleStart();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The receiver is unregistered before handleDestroy, so no profile broadcast is delivered
        // after the web view is torn down.
        if (profileReceiver != null)
            Utils.unregisterLocalReceiver(getActivity(), profileReceiver);

        if (webView != null)
            webView.handleDestroy();

    }

    @Override
    public void onPageLoadStarted(String url) {
        Utils.logMessage("e", "Banner Activity", "Load Started");



    }

    @Override
    public void onPageLoadFinished(String url) {
        // Three scripts run in the loaded page: they turn off WebKit text selection, turn off the
        // long-press callout, and clear any current selection.
        webView.sendJavascript("document.documentElement.style.webkitUserSelect='none';");
        webView.sendJavascript("document.documentElement.style.webkitTouchCallout='none';");
        webView.sendJavascript("window.getSelection().removeAllRanges();");

        // The progress overlay from the layout is hidden once the page has finished loading.
        progressBar.setVisibility(View.GONE);
        Utils.logMessage("e", "Banner Activity", "Load Stopped");
    }

    @Override
    public void onPageLoadError(String url, int statusCode) {

    }

    /**
     * Handles the two actions registered in registerReceiver. A profile image update fires a
     * Cordova document event inside the page through a javascript: URL. Any exception, such as one
     * from a null action, is logged.
     */
    public class ProfileReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(
                        "profileImageUpdate")){
                    webView.loadUrl("javascript:"
                            + "cordova.fireDocumentEvent('dronahq.app.profileupdate','');");}
                else if (intent
                        .getAction()
                        .equals("finish_all_activities_close_app")) {
                }
            } catch (Exception e) {
                Utils.logException(e,"onReceive","BannerScreenFragment");
            }
        }
    }

    @Override
    public void showStatusBar() {

    }


    @Override
    public void hideStatusBar() {

    }

    @Override
    public void setStatusBarGradient(GradientDrawable gd) {

    }

    @Override
    public void resetStatusBarColor() {

    }
}
