/*
 * Lets a signed-in user change a password. Three fields are checked on screen, and a
 * ResetPasswordTask is started with this activity only when all of them are filled and the two new
 * entries match. onCreate reads the application settings, locks phones to portrait, creates the
 * close receiver and binds the views. onResume registers that receiver so a
 * "finish_all_activities_close_app" broadcast closes the screen, and onDestroy unregisters it.
 * buildChangePasswordJson packs the user id, the channel id and the trimmed old and new passwords
 * into a changePassword request string.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.dronalite.vo.AppVO;
import com.cysaro.ijp.R;

import app.data.AppDatabase;
import app.ui.dialog.SimpleDialog;
import app.notification.ActivityHelper;
import app.notification.AppSession;
import app.tasks.ResetPasswordTask;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ResetPasswordActivity extends AbstractAppPauseActivity implements View.OnClickListener{
    public TextView resetTitle,infoText1,infoText2,currentPasswordLabel,newPasswordLabel,confirmPasswordLabel;
    public Button resetButton;
    public EditText currentPasswordField,newPasswordField,confirmPasswordField;
    /**
     * Holds the most recent request so that a later valid submit can cancel it before starting
     * another; it stays null until the first valid submit.
     */
    public ResetPasswordTask resetTask = null;
    public AppVO appVO;
    public GifImageView progressGif;
    public Typeface semiBoldFont,mediumFont;
    public SharedPreferences prefs;
    /**
     * Created in onCreate and registered again on each onResume, so it must exist before onResume
     * runs.
     */
    public CloseAppReceiver closeAppReceiver;
    public RelativeLayout closeSection;


    /**
     * The filter matches only the close-all action. A failure while registering is ignored, and
     * the screen keeps working without the receiver.
     */
    private void registerCloseReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(1);
            intentFilter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, intentFilter, closeAppReceiver);
        }
        catch (final Exception exp) {

        }
    }

    /**
     * Finishes this activity when the close-all broadcast arrives. The action check repeats the
     * filter's rule, and any exception, such as an intent with no action, is ignored.
     */
    public class CloseAppReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                String performAction = intent.getAction();
                if(performAction.equals("finish_all_activities_close_app"))
                {
                    finish();
                }
            }
            catch (final Exception exp) {

            }

        }

    }

    /**
     * Shows message in an info dialog sized to the current display. The main button puts focus
     * back on field before dismissing, so the user lands on the entry to correct, while the close
     * area only dismisses. If building the dialog throws, nothing is shown.
     */
    public void showErrorDialog(final EditText field, String message) {
        try {
            final SimpleDialog dialog = new SimpleDialog(this);
            int width = getWindowManager().getDefaultDisplay().getWidth();
            int height = getWindowManager().getDefaultDisplay().getHeight();
            dialog.showDialog(null, null, message, getResources().getString(R.string.msgbox_title_Info), true, width, height);
            dialog.getPrimaryButton().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    field.requestFocus();
                    dialog.dismiss();
                }
            });
            dialog.getCloseLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {
        }
    }



    @Override
    public void onBackPressed() {
        // Leaves with the same top-to-bottom exit animation that the close area uses.
        super.onBackPressed();
        overridePendingTransition(0, R.anim.page_navtoptobottom);
    }

    @Override
    public void onClick(View v) {
        // Only the reset button and the close area are given this listener in initViews.
        switch (v.getId())
        {
            case R.id.btnReset:
                submitPasswordChange();
                break;
            case R.id.closeSection:
                finish();
                overridePendingTransition(0, R.anim.page_navtoptobottom);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password_layout);

        appVO = AppSession.getInstance().getMetaVO().getApplicationVO();

        ActivityHelper.setupActivity(this);

        // Phones are locked to portrait; tablets keep whatever orientation the system chooses.
        if (!this.getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Created here so that registerCloseReceiver, called from onResume, has a receiver to
        // register.
        closeAppReceiver = new CloseAppReceiver();

        initViews();
    }

    @Override
    public void onDestroy() {
        Utils.unregisterLocalReceiver(this, closeAppReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Utils.reportTimeSpentOnScreenSleep(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.refreshAppState();
        registerCloseReceiver();
        // Opens the private preference file that is passed to Utils.onAppResumed on every resume.
        prefs = getSharedPreferences("pause_resume_info_Pref", MODE_PRIVATE);
        Utils.onAppResumed(this, prefs);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public EditText getCurrentPasswordField()
    {
        return this.currentPasswordField;
    }

    /**
     * Binds views by id and loads the Montserrat faces from assets. The semibold face goes to the
     * title and the medium face to labels, fields, info text and button. Only the close area and
     * the reset button get click handling.
     */
    public final void initViews()
    {
        resetTitle = (TextView)findViewById(R.id.resetTitle);
        currentPasswordLabel = (TextView)findViewById(R.id.tv_current_password_label);
        newPasswordLabel= (TextView)findViewById(R.id.tv_new_password_label);
        confirmPasswordLabel = (TextView)findViewById(R.id.tv_confirm_password_label);

        currentPasswordField = (EditText)findViewById(R.id.txtCurrentPassword);
        newPasswordField = (EditText)findViewById(R.id.txtNewPassword1);
        confirmPasswordField = (EditText)findViewById(R.id.txtNewPassword2);

        closeSection = (RelativeLayout)findViewById(R.id.closeSection);

        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.topBar);

        resetButton = (Button)findViewById(R.id.btnReset);

        progressGif = (GifImageView) findViewById(R.id.progressbar);

        ImageView resetCloseImg = (ImageView) findViewById(R.id.resetCloseImg);

        infoText1 = (TextView)findViewById(R.id.tv_info_1);

        infoText2 = (TextView)findViewById(R.id.tv_info_2);

        Typeface light_font= Typeface.createFromAsset(getAssets(), "Montserrat_Light.ttf");

        semiBoldFont= Typeface.createFromAsset(getAssets(), "Montserrat_SemiBold.ttf");

        Typeface regular_font= Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");

        mediumFont= Typeface.createFromAsset(getAssets(), "Montserrat_Medium.ttf");

        resetTitle.setTypeface(semiBoldFont);
        currentPasswordField.setTypeface(mediumFont);
        newPasswordField.setTypeface(mediumFont);
        confirmPasswordField.setTypeface(mediumFont);
        resetButton.setTypeface(mediumFont);
        currentPasswordLabel.setTypeface(mediumFont);
        newPasswordLabel.setTypeface(mediumFont);
        confirmPasswordLabel.setTypeface(mediumFont);
        infoText1.setTypeface(mediumFont);
        infoText2.setTypeface(mediumFont);


        closeSection.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }



    /**
     * Counts whitespace-only input as blank: "   " trims to "" and is blank, while " a " trims to
     * "a" and is not.
     */
    public final boolean isBlank(String value)
    {
        return value.trim().length() == 0;
    }

    /**
     * Builds {"type":"changePassword","data":{"uid","channel_id","old_pass","new_pass"}}, with
     * both ids looked up by this device's id. The confirm field is left out because it must equal
     * new_pass. If a put throws, whatever was built so far is still returned.
     */
    public String buildChangePasswordJson()
    {
        JSONObject message = new JSONObject();
        JSONObject data = new JSONObject();
        try
        {
            data.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this)));
            data.put("channel_id", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(this), this));
            data.put("old_pass", currentPasswordField.getText().toString().trim());
            data.put("new_pass", newPasswordField.getText().toString().trim());

            message.put("type", "changePassword");
            message.put("data", data);
        }
        catch (Exception e)
        {

        }
        return message.toString();
    }

    /**
     * Checks run in order: current, new and confirm must each be non-blank, then the trimmed new
     * and confirm values must match. The first failure shows its dialog and stops. Example: new
     * "abc " and confirm "abc" pass, since both trim to "abc".
     */
    public final void submitPasswordChange()
    {
        if(isBlank(currentPasswordField.getText().toString()))
        {
            showErrorDialog(currentPasswordField, this.getResources().getString(R.string.password_cannot_b_empty));
        }
        else if(isBlank(newPasswordField.getText().toString()))
        {
            showErrorDialog(newPasswordField, this.getResources().getString(R.string.password_cannot_b_empty));
        }
        else if(isBlank(confirmPasswordField.getText().toString()))
        {
            showErrorDialog(confirmPasswordField, this.getResources().getString(R.string.password_cannot_b_empty));
        }
        else if(!(newPasswordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())))
        {
            // A mismatch sends focus to the new-password field rather than the confirm field.
            showErrorDialog(newPasswordField, this.getResources().getString(R.string.password_cannot_b_different));
        }
        else
        {
            // Cancels the earlier task, if any, allowing interruption, before a fresh task is
            // built and run.
            if(resetTask != null)
                resetTask.cancel(true);
            resetTask = new ResetPasswordTask(this, this);
            resetTask.execute();
        }
    }
}
