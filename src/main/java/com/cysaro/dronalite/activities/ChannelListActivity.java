/*
 * Shows a list of channels, passed in by the launching intent as JSON text, in a RecyclerView
 * backed by ChannelAdapter, under a header that shows the user's email and the app version.
 * onCreate reads the extras before calling initViews and setupAdapter, because both use the parsed
 * list and the email values. A local receiver for the "finish_all_activities_close_app" action is
 * registered in onResume and unregistered in onDestroy. Pressing back can send that same
 * broadcast, so every screen listening for it closes along with this one.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.category.ChannelAdapter;
import dhq__.config.AppConfig;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.ImageThumbLayout;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelListActivity extends AbstractAppPauseActivity implements View.OnClickListener {

    public static final String TAG = ChannelListActivity.class.getSimpleName();
    public Typeface lightTypeface, regularTypeface, emailTypeface;
    public TextView backButton;
    public TextView versionText, emailText;
    public TextView selectChannelText;
    public ImageThumbLayout splashImage;
    public SharedPreferences pauseResumePrefs;
    /**
     * Holds the activity itself; setupAdapter and the status bar sizing use it.
     */
    public Context context = ChannelListActivity.this;
    public ChannelFinishReceiver finishReceiver;
    public RelativeLayout statusBarGradientView;
    /**
     * Both start empty and stay that way when the launching intent carries no extras.
     */
    public String email = "", emailToShow = "";
    /**
     * Stays null when there are no extras or the "channel_list" text is not a valid JSON array;
     * that null is then handed to ChannelAdapter.
     */
    public JSONArray channelList;

    public RecyclerView channelRecyclerView;
    public RecyclerView.Adapter adapter;
    public RecyclerView.LayoutManager layoutManager;


    @Override
    public void onClick(View v) {
        // Only the back button is handled; it closes the screen with a slide-out animation.
        switch (v.getId()) {
            case R.id.tv_back:
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_list);
        finishReceiver = new ChannelFinishReceiver();

        channelRecyclerView=findViewById(R.id.channel_recycler_view);
        // Tells the RecyclerView that changes to its items never change its own size, so it can
        // skip re-measuring itself.
        channelRecyclerView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        channelRecyclerView.setLayoutManager(layoutManager);

        if (getIntent().getExtras() != null){
            try
            {
                // If parsing fails, the stack trace is printed and execution goes on, so the email
                // extras are still read.
                channelList= new JSONArray(getIntent().getExtras().getString("channel_list"));
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
             // The email defaults to "" when missing; "email_to_show" has no default here.
             email = getIntent().getExtras().getString("email","");
             emailToShow = getIntent().getExtras().getString("email_to_show");
        }
        // initViews puts emailToShow into emailText, so it must run after the extras are read;
        // setupAdapter needs the list and the emails for the same reason.
        initViews();
        setupAdapter();
    }


    @Override
    public void onDestroy() {
        // Unregisters the receiver that onResume registered, before the activity is torn down.
        Utils.unregisterLocalReceiver(this, finishReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Time on the screen is reported before the base class handles the pause.
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.logMessage("e", TAG, "onResume: ChannelListActivity onResume called");


        Utils.refreshAppState();
        // Registration happens on every resume; the only unregister is in onDestroy.
        registerFinishReceiver();
        // Utils.onAppResumed reads from the "pause_resume_info_Pref" preferences file.
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);


    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // When closeAppOnBack is set, the close-all action is broadcast first, so other listening
        // activities finish; the default back handling then finishes this one.
        if (AppConfig.closeAppOnBack) {
            Utils.sendLocalBroadcast("finish_all_activities_close_app", this, null);
        }
        super.onBackPressed();
    }

    public final void initViews() {

        backButton = (TextView) findViewById(R.id.tv_back);
        versionText = (TextView) findViewById(R.id.appVersionName);
        selectChannelText = (TextView) findViewById(R.id.tv_select_channel);
        emailText = (TextView) findViewById(R.id.tv_email);
        splashImage = (ImageThumbLayout) findViewById(R.id.splashtop);
        statusBarGradientView = (RelativeLayout) findViewById(R.id.status_bar_gradient_view);

        // Light is used for the "select channel" label, regular for the back button and version
        // text, and emailTypeface for the email label; applyTypefaces uses these fields.
        lightTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");
        emailTypeface = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");

        splashImage.setAdjustViewBounds(true);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Builds text such as "<app name> v<version name>"; the content description puts the
        // appVersiontext string in front of it for accessibility.
        versionText.setText(getResources().getString(R.string.txt_drona_mobile) + " v" + getResources().getString(R.string.version_name));
        versionText.setContentDescription(getResources().getString(R.string.appVersiontext) + getResources().getString(R.string.txt_drona_mobile) + " v" + getResources().getString(R.string.version_name));
        versionText.setPadding(0, 0, 0, 0);

        setListeners();
        applyTypefaces();

        // A height of 0 leaves the gradient view unchanged. Otherwise the view is made invisible
        // but sized to the status bar height, so it still reserves that space.
        int statusBarHeight=Utils.getStatusBarHeight(this);
        if(statusBarHeight!=0){
            statusBarGradientView.setVisibility(View.INVISIBLE);
            Utils.setStatusBarViewHeight(context,statusBarGradientView,statusBarHeight);
        }

        emailText.setText(emailToShow);

    }

    public final void registerFinishReceiver() {
        IntentFilter actionFilter = new IntentFilter();
        // The filter gets priority 1.
        actionFilter.setPriority(1);
        actionFilter.addAction("finish_all_activities_close_app");
        Utils.registerLocalReceiver(this, actionFilter, finishReceiver);
    }


    /**
     * An inner class, so that on the close-all action it can finish the enclosing activity with a
     * fade animation.
     */
    public class ChannelFinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_all_activities_close_app")) {
                overridePendingTransition(R.anim.fade_in,
                        R.anim.fade_in);
                finish();
            }
        }
    }


    public final void setListeners() {
        backButton.setOnClickListener(this);
    }


    public final void setupAdapter() {
        // The adapter gets the activity context, the parsed list (which may be null) and both
        // email values.
        adapter=new ChannelAdapter(context,channelList,email,emailToShow);
        channelRecyclerView.setAdapter(adapter);
    }


        /**
         * Must run after initViews has found the views and loaded the typefaces; otherwise these
         * calls would hit null fields.
         */
        public final void applyTypefaces() {
        backButton.setTypeface(regularTypeface);
        versionText.setTypeface(regularTypeface);
        selectChannelText.setTypeface(lightTypeface);
        emailText.setTypeface(emailTypeface);

    }



}
