/*
 * Shows a modal dialog whose text, buttons and actions depend on the integer "type" extra, with
 * the title, description, content id and item id also read from the launching intent. onCreate may
 * look up a content record in AppDatabase or through Utils.findDataByCid, fills the layout for the
 * type, and sets click handlers on the OK, Yes and No sections. onClick handles the close section
 * and the three-button row used by types 181 and 182. These handlers open other screens through
 * launchTargetScreen, send local broadcasts, update download records or finish the activity, and
 * onDestroy sends further per-type broadcasts. The noDelete flag set by the buttons later decides,
 * in sendDeleteAction, which delete broadcast goes out.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.services.BackGroundContentReciever;
import com.cysaro.dronalite.vo.DataVO;
import com.cysaro.ijp.R;

import app.notification.AppSession;
import app.notification.NotificationHelper;
import dhq__.config.AppConfig;
import app.data.AppDatabase;
import dhq__.download.DownloadNotifier;
import app.net.ApiClient;

import java.io.File;

/**
 * Acts as the shared click listener for the start, submit and cancel buttons and the close
 * section; the Yes, No and OK sections get their own anonymous listeners in onCreate.
 */
public class DialogThemeActivity extends AbstractAppPauseActivity implements
        View.OnClickListener {

    public static final String TAG = DialogThemeActivity.class.getSimpleName();
    /**
     * Set to an empty string when the extras lack "cid", but it stays null when the intent has no
     * extras at all; onClick passes it to the download lookups for types 181 and 182.
     */
    public String contentId;
    /**
     * Filled from the session's upgrade info for types 284 and 286 and opened with ACTION_VIEW
     * when Yes is tapped.
     */
    public String upgradeLink = "";
    /**
     * Loaded from AppDatabase when a cid is given, and replaced through Utils.findDataByCid for
     * types 10, 14, 12, 13, 22 and 23; launchTargetScreen forwards its cid whenever it is not
     * null.
     */
    public DataVO content;
    /**
     * Picks the layout and the actions throughout the class; it stays -1 when the intent has no
     * extras, which falls through to the plain-description branch.
     */
    public int messageType = -1;
    /**
     * Read from the "id" extra; showContentMessage uses the values 9006, 9008 and 265 to choose a
     * storage-related message.
     */
    public int itemId;
    public Typeface typeface;
    /**
     * Created in onCreate, registered in every onResume and unregistered in onDestroy.
     */
    public FinishReceiver receiver;
    /**
     * The Yes section resets it to false and the No and close sections set it to true before they
     * finish, so sendDeleteAction, including its call from onDestroy for type 177, sees the user's
     * last choice.
     */
    public boolean noDelete = false; // This flag will tell whether downloading of
    // content has to be cancelled or continued.
    public int screenHeight;
    public RelativeLayout topBar, noSection, closeSection, yesButtonSection,
            okButtonSection;
    public LinearLayout twoButtonLayout, threeButtonLayout;
    public Button startNewContentButton, submitButton, cancelButton;

    /**
     * Set only in onResume, and only for types other than 20.
     */
    public SharedPreferences prefs;


    /**
     * The whole setup runs in one try block, so an exception part way through is logged and the
     * dialog keeps whatever views were configured before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            // Touches outside the window do not close the dialog; with the empty onBackPressed, it
            // closes only through its buttons, a broadcast or its own finish calls.
            setFinishOnTouchOutside(false);
            super.onCreate(savedInstanceState);
            new ApiClient(this);
            // Only registered in onResume, so the close-app broadcast reaches the dialog only from
            // that point on.
            receiver = new FinishReceiver();
            AppSession.getInstance().getMetaVO().getApplicationVO();
            // Phones below API 26 are locked to portrait; tablets and devices on API 26 or later
            // keep free rotation.
            if (!(getResources().getBoolean(R.bool.isTablet) || Build.VERSION.SDK_INT >= 26)) {
            	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            String title = "";
            String description;
            // Without extras the title stays empty, the description becomes empty and messageType
            // stays -1.
            if (getIntent().getExtras() != null) {

                title = getIntent().getExtras().getString("title");
                description = getIntent().getExtras().getString("description");
                contentId = getIntent().getExtras().getString("cid");
                // A missing cid becomes an empty string and skips the database lookup.
                if (contentId == null)
                    contentId = "";
                else {
                    // The lookup may give null for an unknown cid; launchTargetScreen and the
                    // Resume handler check content before using it.
                    content = AppDatabase.getInstance()
                            .getContentData(contentId);
                }
                // Bundle.getInt returns 0 for a missing key, and 0 matches no branch below, so
                // such a dialog only shows the description.
                messageType = getIntent().getExtras()
                        .getInt("type");
                itemId = getIntent().getExtras().getInt("id");

                Utils.logMessage("e", "Description:", description);
            } else {
                description = "";
            }
            // The Montserrat Light asset is loaded on each creation and applied to the title, the
            // description, the message line and the Yes, No and OK buttons.
            typeface = Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");

            // Escape sequences in the description are decoded once here and reused by most
            // branches; types 10, 14, 12, 13, 22 and 23 treat this decoded text as a content id.
            String descriptionString = Utils.decodeUnicodeEscapes(description);

            // The views must be looked up after setContentView, because before it findViewById has
            // no layout to search.
            setContentView(R.layout.dialog);
            Button yesButton = (Button) findViewById(R.id.yes);
            Button noButton = (Button) findViewById(R.id.no);
            Button okButton = (Button) findViewById(R.id.ok);
            startNewContentButton = (Button) findViewById(R.id.startNewContent);
            submitButton = (Button) findViewById(R.id.btnSubmit);
            cancelButton = (Button) findViewById(R.id.btnCancel);
            startNewContentButton.setOnClickListener(this);
            submitButton.setOnClickListener(this);
            cancelButton.setOnClickListener(this);
            // The inner buttons are not clickable, so taps go to their enclosing section layouts,
            // which carry the real listeners and the pressed background.
            yesButton.setClickable(false);
            noButton.setClickable(false);
            okButton.setClickable(false);
            TextView titleTextView = (TextView) findViewById(R.id.title);
            TextView descriptionTitleTextView = (TextView) findViewById(R.id.description);
            RelativeLayout commentslayout = (RelativeLayout) findViewById(R.id.commentsLayout);
            topBar = (RelativeLayout) findViewById(R.id.topBar);
            closeSection = (RelativeLayout) findViewById(R.id.closeSection);
            noSection = (RelativeLayout) findViewById(R.id.noSection);
            yesButtonSection = (RelativeLayout) findViewById(R.id.yesButtonSection);
            okButtonSection = (RelativeLayout) findViewById(R.id.okbtnlayout);
            twoButtonLayout = (LinearLayout) findViewById(R.id.twobtnlayout);
            threeButtonLayout = (LinearLayout) findViewById(R.id.threeBtnlayout);

            // At creation, phones always get the landscape proportions of 8 percent of screen
            // height whatever their orientation, while tablets use the proportions for their
            // current orientation.
            if (!getResources().getBoolean(R.bool.isTablet)) {
                if (Build.VERSION.SDK_INT < 26) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				adjustLandscapeLayout();
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    adjustPortraitLayout();
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    adjustLandscapeLayout();
                }
            }


            titleTextView.setText(title);
            descriptionTitleTextView.setTypeface(typeface);
            TextView remindrdMessage = (TextView) findViewById(R.id.message);
            remindrdMessage.setTypeface(typeface);
            yesButton.setTypeface(typeface);
            noButton.setTypeface(typeface);
            okButton.setTypeface(typeface);
            titleTextView.setTypeface(typeface);
            okButtonSection.setBackgroundResource(R.drawable.button_pressed);
            yesButtonSection.setBackgroundResource(R.drawable.button_pressed);
            noSection.setBackgroundResource(R.drawable.button_pressed);
            closeSection.setBackgroundResource(R.drawable.button_pressed);
            closeSection.setOnClickListener(this);
            // Types -1000 and 118 show a single wide Yes section: the No section is hidden and the
            // Yes section gets full width with a weight of 10 so it fills the row.
            if (messageType == -1000) {
                yesButton.setText(getResources().getString(R.string.recommok));
                descriptionTitleTextView.setText(descriptionString);
                titleTextView.setText(title);
                noSection.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 10.0f);
                yesButtonSection.setLayoutParams(params);
                yesButtonSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

            } else if (messageType == 284
                    || messageType == 286) {

                // For the upgrade prompts 284 and 286, the link and message come from the
                // session's upgrade info rather than the intent; both offer Install, 284 declines
                // with No thanks, and 286 offers Exit app and stays open after Install.
                upgradeLink = AppSession.getInstance().getUpgradeInfo()
                        .getUpgrade_link();
                AppSession.getInstance().getUpgradeInfo()
                        .getUpgrade_version();
                descriptionTitleTextView.setText(Utils
                        .decodeUnicodeEscapes(AppSession.getInstance().getUpgradeInfo()
                                .getUpgrade_message()));
                yesButton.setText(getResources().getString(R.string.Install));
                if (messageType == 284) {
                    noButton.setText(getResources()
                            .getString(R.string.no_thanks));
                } else {
                    noButton.setText(getResources()
                            .getString(R.string.exit_app));
                }
            } else if (messageType == 5) {
                yesButton.setText(getResources().getString(R.string.yes));
                noButton.setText(getResources().getString(R.string.no_thanks));
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 25) {
                yesButton.setText(getResources().getString(R.string.gotosettings));
                noButton.setText(getResources().getString(R.string.ignore));
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 179) {
                yesButton.setText(getResources().getString(R.string.gotosettings));
                noButton.setText(getResources().getString(R.string.ignore));
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 180) {
                yesButton.setText(getResources().getString(R.string.recommok));
                noButton.setText(getResources().getString(R.string.review_devices));
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 6) {
                yesButton.setText(getResources().getString(R.string.subscribe));
                noButton.setText(getResources().getString(R.string.no_thanks));
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 1
                    || messageType == 11
                    || messageType == 17
                    || messageType == 175
                    || messageType == 9006
                    || messageType == 285
                    || messageType == 282
                    || messageType == 9
                    || messageType == 19
                    || messageType == 20
                    || messageType == 26
                    || messageType == 178 || messageType == 18) {

                // For types 1, 11 and 20, a title equal to the localized systemmessage string is
                // replaced by the info title.
                if ((messageType == 11
                        || messageType == 1
                        || messageType == 20)
                        && title.equals(getResources().getString(
                        R.string.systemmessage))) {
                    titleTextView.setText(getResources().getString(
                            R.string.msgbox_title_Info));
                }

                // These informational types show only the OK section; its handler adds broadcasts
                // for 18, 20 and 26, and onDestroy does more for 9, 19 and 178.
                okButtonSection.setVisibility(View.VISIBLE);
                twoButtonLayout.setVisibility(View.GONE);
                threeButtonLayout.setVisibility(View.GONE);
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 27) {
                // Type 27 offers OK and Show answers; its No section opens the quiz with the
                // answers shown.
                okButtonSection.setVisibility(View.GONE);
                twoButtonLayout.setVisibility(View.VISIBLE);
                threeButtonLayout.setVisibility(View.GONE);
                yesButton.setText(R.string.ok);
                noButton.setText(R.string.show_answers);
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 15) {
                okButtonSection.setVisibility(View.VISIBLE);
                twoButtonLayout.setVisibility(View.GONE);
                threeButtonLayout.setVisibility(View.GONE);
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 177) {
                yesButton.setText(getResources().getString(R.string.yes));
                noButton.setText(getResources().getString(R.string.no));
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 181) {
                // Types 181 and 182 use the three-button row, with the first button labelled Pause
                // or Resume and the second labelled Delete; the cancel button is hidden and
                // onClick handles both buttons.
                okButtonSection.setVisibility(View.GONE);
                twoButtonLayout.setVisibility(View.GONE);
                threeButtonLayout.setVisibility(View.VISIBLE);
                startNewContentButton.setText(getResources().getString(R.string.pause));
                submitButton.setText(getResources().getString(R.string.delete));
                cancelButton.setVisibility(View.GONE);
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 182) {
                okButtonSection.setVisibility(View.GONE);
                twoButtonLayout.setVisibility(View.GONE);
                threeButtonLayout.setVisibility(View.VISIBLE);
                startNewContentButton.setText(getResources().getString(R.string.resume));
                submitButton.setText(getResources().getString(R.string.delete));
                cancelButton.setVisibility(View.GONE);
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 118) {
                yesButton.setText(getResources().getString(R.string.recommok));
                descriptionTitleTextView.setText(descriptionString);
                titleTextView.setText(title);
                noSection.setVisibility(View.GONE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 10.0f);
                yesButtonSection.setLayoutParams(params);
                yesButtonSection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("hfkh", "hjfkhgf");
                    }
                });

            } else if (messageType == 14) {
                // Reminder dialogs first try the description as a numeric content id.
                // Integer.parseInt throws for any other text, and the catch then shows the text
                // itself. Example: "1024" leads to a content lookup and a reminder sentence with
                // title and speaker, while "Call back" is shown as it is. Both paths add this
                // dialog to the session's reminder dialogs.
                String contentTitle = "";
                try {
                    Integer.parseInt(descriptionString);
                    content = Utils
                            .findDataByCid(descriptionString, true);
                    contentTitle = Utils.decodeUnicodeEscapes(content
                            .getTitle());
                    if (content != null
                            ) {
                        descriptionTitleTextView.setText(getResources()
                                .getString(R.string.remindermessage)
                                + " "
                                + contentTitle
                                + " "
                                + getResources().getString(
                                R.string.author) + ":"
                                + content.getSpeaker());
                        AppSession.getInstance().getReminderDialogs()
                                .add(this);
                    }
                } catch (Exception e) {
                    try {
                        descriptionTitleTextView.setText(descriptionString);
                        AppSession.getInstance().getReminderDialogs()
                                .add(this);
                    } catch (Exception e1) {
                        // If the fallback fails as well, onCreate returns before any section
                        // listener is set.
                        Utils.logException(e1, "onCreate", TAG);
                        return;
                    }
                }
            } else if (messageType == 10) {
                // Type 10 looks up the content named by the description; when found, the message
                // line shows the open_content text and the description line shows the decoded
                // content title. The dialog joins the session's tag dialogs whether or not content
                // was found.
                content = Utils
                        .findDataByCid(descriptionString, true);
                if (content != null
                        ) {
                    String cName = "";
                    if (cName.length() > 0) {
                        String mesText = getResources().getString(
                                R.string.open_content);
                        remindrdMessage.setText(Utils
                                .decodeUnicodeEscapes(cName
                                        + " "
                                        + getResources().getString(
                                        R.string.recommends_you)
                                        + " " + "\""
                                        + (content.getTitle())
                                        + "\"" + " " + "\n"
                                        + mesText));
                        descriptionTitleTextView.setVisibility(View.GONE);
                    } else {
                        remindrdMessage
                                .setText(getResources().getString(
                                        R.string.open_content));
                        descriptionTitleTextView.setText(Utils
                                .decodeUnicodeEscapes((content
                                        .getTitle())));
                        descriptionTitleTextView.setVisibility(View.VISIBLE);

                    }
                    remindrdMessage.setVisibility(View.VISIBLE);
                }
                AppSession.getInstance().getTagDialogs().add(this);
            } else if (messageType == 16) {
                // Type 16 relabels only Yes, as Edit; No keeps its layout text.
                yesButton.setText(getResources().getString(R.string.edit));
                descriptionTitleTextView.setText(descriptionString);
            } else if (messageType == 12 || messageType == 22) {
                // For download-result dialogs, 22 and 23 show only OK, while 12 and 13 keep Yes
                // and No, and Yes opens the content through launchTargetScreen.
                if (messageType == 22) {
                    okButtonSection.setVisibility(View.VISIBLE);
                    twoButtonLayout.setVisibility(View.GONE);
                    threeButtonLayout.setVisibility(View.GONE);
                }
                showContentMessage(descriptionString, title, descriptionTitleTextView, remindrdMessage, messageType);
            } else if (messageType == 13 || messageType == 23) {
                if (messageType == 23) {
                    okButtonSection.setVisibility(View.VISIBLE);
                    twoButtonLayout.setVisibility(View.GONE);
                    threeButtonLayout.setVisibility(View.GONE);
                }
                showContentMessage(descriptionString, title, descriptionTitleTextView, remindrdMessage, messageType);
            } else {
                // Any other type shows the description with the layout's default buttons.
                descriptionTitleTextView.setText(descriptionString);
            }

            // OK always finishes first; then for 20 and 18 it asks every listener to close the
            // app, and for 26 it asks for a switch to login.
            okButtonSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    if (messageType == 20) {
                        Utils.sendLocalBroadcast("finish_all_activities_close_app",DialogThemeActivity.this, null);
                    } else if (messageType == 26) {
                        Utils.sendLocalBroadcast("switch_login_activity",DialogThemeActivity.this, null);
                    }else if (messageType == 18) {
                        Utils.sendLocalBroadcast("finish_all_activities_close_app",DialogThemeActivity.this, null);
                    }

                }
            });
            // Yes sets noDelete to false, runs the action for the type, and finishes unless the
            // type is 286.
            yesButtonSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noDelete = false;
                    // Content related dialogs open the content screen.
                    if (messageType == 10
                            || messageType == 12
                            || messageType == 13
                            || messageType == 14) {
                        // With from_tag false, the target intent gets the content cid, or a false
                        // "settings" extra when there is no content.
                        launchTargetScreen(false);
                    } else if (messageType == 284) {
                        // Both upgrade types open the link in an external viewer and report it
                        // under code 284 with the URL and the device id.
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(upgradeLink));
                        startActivity(intent);
                        Utils.reportError(284,
                                "URL " + upgradeLink,
                                AppSession.getInstance().getDeviceId(
                                        DialogThemeActivity.this), DialogThemeActivity.this,null);
                    } else if (messageType == 286) {
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(upgradeLink));
                        startActivity(intent);
                        Utils.reportError(284,
                                "URL " + upgradeLink,
                                AppSession.getInstance().getDeviceId(
                                        DialogThemeActivity.this), DialogThemeActivity.this, null);
                    } else if (messageType == 16) {
                        // Settings are opened only when the session says they are not already
                        // open; the dialog still finishes either way.
                        if(!AppSession.getInstance().isSettingsOpen())
                        {
                            launchTargetScreen(true);
                        }

                    } else if (messageType == 25) {

                        if (!AppSession.getInstance().isSettingsOpen()) {
                            launchTargetScreen(true);
                        }
                    } else if (messageType == 179) {
                        if (!AppSession.getInstance().isSettingsOpen())
                            launchTargetScreen(true);

                    } else if (messageType == 180) {
                        // Type 180 just closes on Yes; its No section is the one that opens the
                        // support page.
                        finish();
                    }
                    else if(messageType == 21)
                    {
                        // Type 21 broadcasts the decoded description as the "channame" extra of
                        // action_invalid_channel.
                        Bundle data = new Bundle();
                        data.putString(
                                "channame",
                                descriptionString);
                        Utils
                                .sendLocalBroadcast(
                                        "action_invalid_channel",
                                        DialogThemeActivity.this,data);
                    }
                    
                    else if (messageType == 5) {
                        // Type 5 copies the dhq folder under the app's files directory to the dhq
                        // folder under AppConfig.rootPath when that folder exists and the two
                        // paths differ; copy failures are only logged. When the folder is missing,
                        // a system notification with id 9006 and the sdcard_removed text is posted
                        // instead.
                        File phoneMemDir = getFilesDir();
                        File sdMemDir = new File(phoneMemDir, "/dhq");
                        File strSDMemPathDir = new File(AppConfig.rootPath
                                + "/dhq");

                        // Check if SD Memory Data folder exists or not.
                        if (strSDMemPathDir.exists()) {
                            try {
                                if ((!sdMemDir.getAbsolutePath()
                                        .equalsIgnoreCase(strSDMemPathDir
                                                .getAbsolutePath()))) {
                                    Utils.copyFiles(sdMemDir,
                                            strSDMemPathDir);
                                }
                            } catch (Exception e) {
                                Utils.logException(e, "", "");
                            }
                        } else {
                            NotificationHelper
                                    .handleNotification(
                                            DialogThemeActivity.this,
                                            getResources()
                                                    .getString(
                                                            R.string.systemmessage),
                                            getResources()
                                                    .getString(
                                                            R.string.sdcard_removed),
                                            9006,
                                            0, false, "");
                        }
                    }

                    // The mandatory upgrade type 286 stays on screen after the link opens; every
                    // other type closes here.
                    if (messageType != 286) {
                        finish();
                    }
                }

            });
            // No sets noDelete to true. Type 180 goes to the support page, 27 to the quiz with
            // answers, 10 asks views to refresh, and 286 closes the whole app. Each branch ends
            // with the dialog finished, for 180 inside launchTargetScreen.
            noSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noDelete = true;
                    if (messageType == 180) {
                        launchTargetScreen(true);

                    } else if (messageType == 27) {
                        launchTargetScreen(false);
                        finish();
                    } else if (messageType != 286) {
                        if (messageType == 10) {
                            Utils.sendLocalBroadcast("refresh_view", DialogThemeActivity.this, null);
                        }
                        finish();
                    } else {
                        Utils.sendLocalBroadcast("finish_all_activities_close_app", DialogThemeActivity.this, null);
                        finish();
                    }
                }
            });
        } catch (Exception e) {
            Utils.logException(e, "onCreate", TAG);
        }

    }

    /**
     * Listens only for finish_all_activities_close_app at priority 1 through
     * Utils.registerLocalReceiver; any registration error is swallowed.
     */
    private void registerFinishReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1);
            intentFilter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, intentFilter, receiver);
        } catch (Exception e) {
        }
    }

    /**
     * Finishes the dialog when the close-app action arrives, including when the dialog itself sent
     * it from an OK, No or close handler; any exception, such as a null action, is caught and
     * ignored.
     */
    public class FinishReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("finish_all_activities_close_app")) {
                    finish();
                }
            } catch (Exception e) {

            }
        }

    }

    /**
     * Picks the screen to open from messageType. Java binds && tighter than ||, so type 25 always
     * opens SettingsActivity with splashscreen true, while 16 does so only on first launch and
     * otherwise falls through to ListActivity. 179 opens SettingsActivity_New, 180 opens the
     * support web view at AppConfig.auditUrl, and 27 opens the quiz with answers. Errors are
     * swallowed, so a failed launch leaves the dialog open.
     */
    public final void launchTargetScreen(boolean from_tag) {
        Intent intent;
        try {
            if ((AppSession.getInstance().isFirstLaunch() == true)
                    && (messageType == 16)

                    || (messageType == 25)) {
                intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("splashscreen", true);
            } else if (messageType == 179) {
                intent = new Intent(this, SettingsActivity_New.class);
            } else if (messageType == 180) {
                intent = new Intent(this, ActionButtonWebview.class);
                intent.putExtra("url", AppConfig.auditUrl);
                intent.putExtra("title", getResources().getString(R.string.support));
                intent.putExtra("actionbuttonscreentype", 3);
            } else if (messageType == 27) {
                intent = new Intent(this, QuizPagesActivity.class);
                intent.putExtra("show_ans", true);
            } else {

                intent = new Intent(this, ListActivity.class);
            }

            // If the target is already in the task, the screens above it are cleared and it
            // receives this intent as a new intent instead of a second instance being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // A found content record takes priority: its cid is sent as activitytolaunch, the
            // session's pending cid is cleared and the opened-from-dialog flag is set. The
            // settings extra is sent only when there is no content.
            if (content != null) {
                String cid = content
                        .getCid();
                intent.putExtra("activitytolaunch", cid);
                AppSession.getInstance().setPendingCid("");
                AppSession.getInstance().setOpenedFromDialog(true);
            } else {
                intent.putExtra("settings", from_tag);
            }

            // Only 180 finishes here, because its No handler does not finish by itself; other
            // callers finish the dialog on their own.
            if (messageType == 180) {
                startActivity(intent);
                finish();
            } else {
                startActivity(intent);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Back is ignored, so the dialog cannot be dismissed without choosing a button.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Portrait sizing uses 4 percent of display height for the top bar height, the close section
     * width, the OK section height and the two-button row height. Example: a 2000-pixel display
     * gives 80 pixels each, and 1999 pixels gives 79.96, truncated to 79. The views must already
     * be inflated, or the failure is only logged.
     */
    public final void adjustPortraitLayout() {
        try {
            // The default display's height is in pixels and follows the current rotation.
            screenHeight = getWindowManager().getDefaultDisplay().getHeight();

            ViewGroup.LayoutParams currentLayoutParams = topBar
                    .getLayoutParams();
            currentLayoutParams.height = (int) (screenHeight * 0.04);
            currentLayoutParams = closeSection.getLayoutParams();
            currentLayoutParams.width = (int) ((double) screenHeight * 0.04D);
            currentLayoutParams = okButtonSection.getLayoutParams();
            currentLayoutParams.height = (int) ((double) screenHeight * 0.04D);
            currentLayoutParams = twoButtonLayout.getLayoutParams();
            currentLayoutParams.height = (int) ((double) screenHeight * 0.04D);
        } catch (Exception e) {
            Utils.logException(e, "makePotraitUIChanges", "DialogThemeActivity");
        }
    }

    /**
     * Landscape sizing doubles the fraction to 8 percent; a 1080-pixel-tall display gives 86.4,
     * truncated to 86 pixels for each of the four dimensions.
     */
    public final void adjustLandscapeLayout() {
        try {
            screenHeight = getWindowManager().getDefaultDisplay().getHeight();

            ViewGroup.LayoutParams currentLayoutParams = topBar
                    .getLayoutParams();
            currentLayoutParams.height = (int) ((double) screenHeight * 0.08D);
            currentLayoutParams = closeSection.getLayoutParams();
            currentLayoutParams.width = (int) ((double) screenHeight * 0.08D);
            currentLayoutParams = okButtonSection.getLayoutParams();
            currentLayoutParams.height = (int) ((double) screenHeight * 0.08D);
            currentLayoutParams = twoButtonLayout.getLayoutParams();
            currentLayoutParams.height = (int) ((double) screenHeight * 0.08D);
        } catch (Exception e) {
            Utils.logException(e, "makeUIChanges", "DialogThemeActivity");
        }
    }


    /**
     * Resizes the bars when the orientation changes; any orientation other than portrait or
     * landscape leaves the sizes unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adjustPortraitLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            adjustLandscapeLayout();
        }

    }

    /**
     * Handles the three-button row and the close section; any other view routed here just finishes
     * the dialog.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.startNewContent:
                // Resume (182) saves the download record under its existing task id with the flag
                // "true", then queues the video download again in mode 3 using the content's
                // stored URL; without content it only closes.
                if (messageType == 182) {
                    if (content != null) {
                        int downloadId = AppDatabase.getInstance()
                                .getDownloadTaskId(content.getCid());
                        AppDatabase.getInstance()
                                .upsertDownloadcontentId(content.getCid(), "" + downloadId, "true");
                        Utils
                                .queueVideoDownload(
                                        AppDatabase.getInstance()
                                                .getVideoDownloadUrl(content.getCid()),
                                        content.getCid(), content,
                                        DialogThemeActivity.this, null, 3);
                    }
                    finish();
                } else if (messageType == 181) {
                    // Pause (181) saves the record with the flag "false" and cancels the download
                    // notification only when a notification id exists; a zero id skips both steps
                    // and the dialog just closes.
                    int uid = AppDatabase.getInstance()
                            .getNotificationId(contentId);
                    if (uid != 0) {
                        int downloadId = AppDatabase.getInstance()
                                .getDownloadTaskId(contentId);
                        AppDatabase.getInstance()
                                .upsertDownloadcontentId(contentId, "" + downloadId, "false");
                        DownloadNotifier.getInstance().cancelNotification(uid);
                    }
                    finish();
                }
                break;
            // Delete first calls sendDeleteAction, which chooses its broadcast from noDelete's
            // current value (false by default), then cancels the notification and its download
            // when a notification id is known.
            case R.id.btnSubmit:
                sendDeleteAction();
                int uid = AppDatabase.getInstance()
                        .getNotificationId(contentId);
                String downloadId = AppDatabase.getInstance()
                        .getDownloadId(contentId);
                if (uid != 0) {
                    DownloadNotifier.getInstance().cancelNotification(uid);
                    DownloadNotifier.getInstance().cancelDownload(uid, downloadId);
                }
                finish();
                break;
            case R.id.btnCancel:
                finish();
                break;
            // Close counts as declining: noDelete becomes true, then 286 and 18 close the app, 20
            // finishes the splash and 26 switches to login. For 20, close sends finish_splash
            // while OK sends the close-app action.
            case R.id.closeSection:
                noDelete = true;
                if (messageType == 286
                        || messageType == 18) {
                    Utils.sendLocalBroadcast("finish_all_activities_close_app",DialogThemeActivity.this, null);
                } else if (messageType == 20) {
                    Utils.sendLocalBroadcast("finish_splash",DialogThemeActivity.this, null);
                } else if (messageType == 26){
                    Utils.sendLocalBroadcast("switch_login_activity",DialogThemeActivity.this, null);
                }
                finish();
                break;
            default:
                finish();
        }
    }

    /**
     * Sends action_no_delete_content when the user declined; otherwise sends action_delete_content
     * and sets the static VideoPlayerScreen.deleteContentAllowed to true. Example: for type 177, a
     * tap on No sets noDelete to true, so onDestroy sends the no-delete broadcast.
     */
    public final void sendDeleteAction() {
        if (noDelete) {
            Utils.sendLocalBroadcast("action_no_delete_content",DialogThemeActivity.this, null);
        } else {
            Utils.sendLocalBroadcast("action_delete_content",DialogThemeActivity.this, null);
            VideoPlayerScreen.deleteContentAllowed = true;
        }
    }

    /**
     * Builds a download-result message for the content whose cid is the description. A title
     * containing "Complete" gives the success text with title and speaker. Otherwise itemId 9006
     * shows the title with the card-absent line, 9008 and 265 show only a storage message, and any
     * other id shows the download error. The dialog joins the session's download dialogs even when
     * no content is found.
     */
    public final void showContentMessage(String descriptionString, String title, TextView descriptionText, TextView remindrdMessage, int messageType) {
        String contentTitle = "";
        content = Utils
                .findDataByCid(descriptionString, true);
        if (content != null) {
            contentTitle = Utils.decodeUnicodeEscapes(content
                    .getTitle());
            String contentType = "";
            // The type label comes from the content type "v", "audio" or "pdf", compared without
            // case, and stays empty for any other type.
            if (content.getType()
                    .equalsIgnoreCase("v"))
                contentType = getResources().getString(R.string.video);
            else if (content.getType().equalsIgnoreCase(
                    "audio"))
                contentType = getResources()
                        .getString(R.string.audio);
            else if (content.getType().equalsIgnoreCase(
                    "pdf"))
                contentType = getResources().getString(R.string.pdf);

            if (title.contains("Complete"))
                descriptionText.setText(getResources().getString(
                        R.string.successfull_download)
                        + " "
                        + contentType
                        + ".\n"
                        + getResources().getString(R.string.title)
                        + ":"
                        + contentTitle
                        + "\n "
                        + getResources().getString(R.string.author)
                        + ":" + content.getSpeaker());
            else if (itemId != 9008
                    && itemId != 265) {
                if (itemId == 9006) {
                    descriptionText
                            .setText(contentTitle
                                    + "\n"
                                    + getResources().getString(
                                    R.string.sdcardabsent));
                } else {
                    descriptionText.setText(getResources().getString(
                            R.string.download_error)
                            + " "
                            + contentType
                            + ".\n"
                            + getResources().getString(R.string.title)
                            + ": " + contentTitle);
                }
            } else {
                // Reached only for itemId 9008 or 265. Example: title "Download Failed" with
                // itemId 265 shows nospace_sdcard, while the same title with itemId 42 would show
                // download_error with the type label.
                descriptionText
                        .setText(itemId == 9008 ? getResources()
                                .getString(R.string.sdcardabsent_lowcache)
                                : getResources().getString(
                                R.string.nospace_sdcard));
            }

        }
        AppSession.getInstance().getDownloadDialogs()
                .add(this);

    }

    /**
     * Registers the finish receiver on every resume, before the base class resumes. Type 20 skips
     * the pause-resume bookkeeping that reads pause_resume_info_Pref.
     */
    @Override
    public void onResume() {
        Utils.refreshAppState();
        registerFinishReceiver();
        if(messageType!= 20) {
            prefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
            Utils.onAppResumed(this, prefs);
        }

        super.onResume();
    }

    /**
     * Time on screen is reported before the base class pauses.
     */
    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    /**
     * Side effects on close for each type: 9 stops BackGroundContentReciever and broadcasts
     * finish_grid_activity, 19 broadcasts finish_activity, 177 sends the user's delete choice
     * through sendDeleteAction, and 178 always requests deletion. These run whichever button led
     * to the close.
     */
    @Override
    public void onDestroy() {
        if (messageType == 9) {
            this.stopService(new Intent(this, BackGroundContentReciever.class));
            Utils.sendLocalBroadcast("finish_grid_activity", this, null);
        } else if (messageType == 19) {
            Utils.sendLocalBroadcast("finish_activity", this, null);
        } else if (messageType == 177) {
            sendDeleteAction();
        } else if (messageType == 178) {
            Utils.sendLocalBroadcast("action_delete_content",DialogThemeActivity.this, null);
        }
        // The receiver is unregistered before the base class is destroyed, matching the
        // registration in onResume.
        Utils.unregisterLocalReceiver(this, receiver);
        super.onDestroy();
    }

}
