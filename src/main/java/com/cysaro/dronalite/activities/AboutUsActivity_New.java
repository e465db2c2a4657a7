/*
 * Shows the About screen. It fills in the app name, a build-version line and the about text from
 * the session's application metadata. If the session's category and action lists are both empty,
 * it first reloads that metadata from the local database. About text that starts with "http" is
 * loaded as a page into a WebView, whose client sends tel: links to the dialer and recolors the
 * body text to suit dark mode; any other non-empty text goes into a plain TextView. onResume
 * registers the close receiver and resumes WebView timers, onPause pauses the timers, and
 * onDestroy unregisters the receiver and destroys the WebView.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.notification.ActivityHelper;
import app.notification.AppSession;

public class AboutUsActivity_New extends AbstractAppPauseActivity implements View.OnClickListener {

    public Toolbar toolbar;
    public AppVO applicationVO;
    public RelativeLayout backSection;
    public TextView categoryNameText;
    public TextView appNameText;
    public TextView descriptionText;
    public Typeface robotSemiBold;
    public Typeface robotMedium;
    public WebView aboutWebView;
    public ImageView logoImage;
    public TextView buildVersionText;
    /**
     * Created in onCreate, registered through registerCloseReceiver on each onResume and
     * unregistered in onDestroy; it finishes this screen when the close-all broadcast arrives.
     */
    public AboutUsCloseReceiver closedReceiver;
    /**
     * Re-read on every onResume from the private pause_resume_info_Pref preferences and passed
     * straight to Utils.onAppResumed.
     */
    public SharedPreferences pauseResumePrefs;

    @Override
    public void onClick(View view) {
        // Only the back section gets this listener in onCreate, so any other view id falls through
        // and nothing happens.
        int id = view.getId();
        if (id == R.id.back_section) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is caught and shown as a short toast; the screen stays open
        // with whatever views were filled before the failure.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.about_us_activity__new);
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The built-in toolbar title is hidden because the heading is shown in
            // categoryNameText instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            //handle the broadcast of closing the application
            closedReceiver = new AboutUsCloseReceiver();

            ActivityHelper.setupActivity(this);
            applicationVO = AppSession.getInstance().getMetaVO().getApplicationVO();
            // Phones are locked to portrait; when the isTablet resource is true, the device
            // rotates freely.
            if (!this.getResources().getBoolean(R.bool.isTablet)) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            backSection = (RelativeLayout) findViewById(R.id.back_section);
            categoryNameText = (TextView) findViewById(R.id.category_name);
            logoImage = (ImageView) findViewById(R.id.iv_logo);
            appNameText = (TextView) findViewById(R.id.app_name);
            buildVersionText = (TextView) findViewById(R.id.build_version);
            descriptionText = (TextView) findViewById(R.id.app_description_text);
            aboutWebView = (WebView) findViewById(R.id.webview_about_us);
            ImageView backImage = (ImageView) findViewById(R.id.back);
            Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
            Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
            robotSemiBold = Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");

            Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
            Typeface.createFromAsset(getAssets(), "Montserrat_ExtraLight.ttf");

            robotMedium = Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");
            // The session counts as not loaded when both its category and action lists are empty;
            // only then is it refilled from the database.
            if ((AppSession.getInstance().getMetaVO().getCategoryarray().size() == 0)
                    && (AppSession.getInstance().getMetaVO().getActionarray().size() == 0)) {

                AppSession.getInstance().setMetaInfo(AppDatabase.getInstance().getMetaVO());
            }
            // Read again because the reload above may have replaced the session metadata, so the
            // value read before it could be out of date.
            applicationVO = AppSession.getInstance().getMetaVO().getApplicationVO();
            String aboutUsText = applicationVO.getAboutUs();

            appNameText.setText(getResources().getString(R.string.app_name));
            // Joins three string resources as "<built-on label> <product name> v<version name>"; a
            // version name of 2.1 ends the line with "v2.1".
            buildVersionText.setText(getResources().getString(R.string.AboutUs_Built_on)+" "+getResources().getString(R.string.txt_drona_mobile)+" v"+getResources().getString(R.string.version_name));

            categoryNameText.setText(getResources().getString(R.string.aboutus));

            // A null or empty about text leaves the description, WebView, logo and app name at
            // their layout defaults.
            if (!TextUtils.isEmpty(aboutUsText)) {
                // Any text starting with http, including https, is treated as a URL and loaded
                // instead of shown as text.
                if (aboutUsText.startsWith("http")) {
                    descriptionText.setVisibility(View.GONE);
                    aboutWebView.setVisibility(View.VISIBLE);
                    logoImage.setVisibility(View.VISIBLE);
                    appNameText.setVisibility(View.VISIBLE);
                    aboutWebView.setWebViewClient(new AboutUsActivity_New.AboutWebViewClient());
                    aboutWebView.setBackgroundColor(Color.TRANSPARENT);
                    // Enable Javascript
                    aboutWebView.getSettings().setJavaScriptEnabled(true);
                    // A single-column layout with the wide viewport and zoom turned off keeps the
                    // page at the screen width.
                    aboutWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                    aboutWebView.getSettings().setUseWideViewPort(false);
                    aboutWebView.getSettings().setSupportZoom(false);
                    aboutWebView.loadUrl(aboutUsText);
                } else {
                    descriptionText.setVisibility(View.VISIBLE);
                    aboutWebView.setVisibility(View.GONE);
                    logoImage.setVisibility(View.VISIBLE);
                    appNameText.setVisibility(View.VISIBLE);
                    descriptionText.setText(aboutUsText);
                }
            }
            // OEM applications hide the build-version line entirely.
            if (applicationVO.getOem()) {
                buildVersionText.setVisibility(View.GONE);
            }
            //apply the typefaces
            categoryNameText.setTypeface(robotSemiBold);
            appNameText.setTypeface(robotSemiBold);
            descriptionText.setTypeface(robotMedium);
            buildVersionText.setTypeface(robotMedium);
            backSection.setOnClickListener(this);
        } catch (Exception e) {
            Toast.makeText(this, this.getResources().getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, this.closedReceiver);
        super.onDestroy();
        // aboutWebView can be null here if onCreate failed before the view was found.
        if (aboutWebView != null)
            aboutWebView.destroy();
    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
        if (aboutWebView != null)
            aboutWebView.pauseTimers();
    }

    @Override
    public void onResume() {
        Utils.refreshAppState();
        registerCloseReceiver();
        // The preferences are looked up on each resume rather than once, so the field always holds
        // the current instance.
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
        super.onResume();
        if (aboutWebView != null)
            aboutWebView.resumeTimers();
    }

    private void registerCloseReceiver() {
        try {
            //register for the broadcast that asks all activities to close
            IntentFilter closeFilter = new IntentFilter();
            closeFilter.setPriority(1);
            closeFilter.addAction("finish_all_activities_close_app");

            // Any exception during registration is dropped, so resume carries on without the
            // receiver.
            Utils.registerLocalReceiver(this, closeFilter, closedReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public class AboutUsCloseReceiver extends BroadcastReceiver {
        public AboutUsCloseReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // A null action would throw here; the catch logs it, and the screen stays open.
                if (action.equals("finish_all_activities_close_app")) {
                    AboutUsActivity_New.this.finish();
                }
            } catch (Exception e) {
                Utils.logException(e, "onReceive", "MyReceiver");
            }
        }
    }

    /********* Web View Client ********/
    public class AboutWebViewClient extends WebViewClient {
        public AboutWebViewClient() {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only tel: links leave the WebView, opening the dialer with the number filled in;
            // returning false lets the WebView load every other URL itself.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // After each page finishes, the body text color is set through a javascript: URL,
            // lighter in dark mode and darker otherwise, so the text stays readable on the
            // transparent background.
            boolean isDarkModeOn = Utils.isDarkMode(AboutUsActivity_New.this);
            if (isDarkModeOn) {
                view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"#CFCFCF\");");
            } else {
                view.loadUrl("javascript:document.body.style.setProperty(\"color\", \"#747885\");");
            }
        }
    }
}
