/*
 * Shows a dialog-styled screen where the user types a response to a notification action, filled
 * from intent extras for the title, hint and action details. onStart sets an "isActive" flag in
 * SharedPreferences and onStop clears it. onCreate reads that flag first and, if another instance
 * has set it, shows a toast and calls finish. On submit with non-empty text, an "Open" action
 * launches the splash screen with a notification intent in a fresh task and also posts the
 * response through ApiClient.addNotification, while an "Api" action only posts it.
 */
package com.cysaro.dronalite.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.ijp.R;

import app.net.ApiClient;
import app.notification.NotificationHelper;

public class DialogThemeNotificationActionActivity extends AppCompatActivity {

    public Context context;
    public static final String TAG = DialogThemeNotificationActionActivity.class.getSimpleName();
    public String cid = "", title = "", action = "";
    public int notificationId = 0;
    public String actionId = "", categoryId = "";
    public String message = "";
    public int numberOfNotifications = 0;
    public String notiId = "";
    public String actionType = "";
    public String redirectTo = "";
    public String actionData = "";
    public boolean isOpenAction = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        context = this;
        // Tapping outside the dialog window closes the activity, the same as the cancel button.
        setFinishOnTouchOutside(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_theme_notification_action);

        // Only one action dialog may be open at a time
        SharedPreferences pref = getSharedPreferences("DialogThemeNotificationActionActivity", Context.MODE_PRIVATE);
        // This instance's own onStart has not run yet, so a true value here can only come from
        // another instance that is between its onStart and onStop.
        boolean isActive = pref.getBoolean("isActive", false);
        if (isActive) {
            Toast.makeText(context, R.string.action_already_opened_error, Toast.LENGTH_LONG).show();
            finish();
        }

        // Any exception during setup is logged by the catch at the end, and every step after the
        // failing one is skipped.
        try {
            TextView notificationTitle = (TextView) findViewById(R.id.notification_title);
            final EditText enterActionData = (EditText) findViewById(R.id.enter_action_data);
            Button cancelEditPwdBtn = (Button) findViewById(R.id.cancel_action_data);
            Button submitEditPwdBtn = (Button) findViewById(R.id.submit_action_data);
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
            final ApiClient apiClient = new ApiClient(this);

            // Extras are copied into fields so the submit listener can read them later; without
            // extras the fields keep their empty-string and zero defaults.
            if (getIntent().getExtras() != null) {
                title = getIntent().getExtras().getString("title");
                getIntent().getExtras().getString("description");
                cid = getIntent().getExtras().getString("cid");
                action = getIntent().getStringExtra("action");
                actionType = getIntent().getStringExtra("action_type");
                notificationId = getIntent().getIntExtra("nid", 0);
                actionId = getIntent().getStringExtra("action_id");
                categoryId = getIntent().getStringExtra("catId");
                message = getIntent().getStringExtra("message");
                numberOfNotifications = getIntent().getIntExtra("numberOfNotifications", 0);
                notiId = getIntent().getStringExtra("noti_id");
                redirectTo = getIntent().getStringExtra("redirectTo");
                actionData = getIntent().getStringExtra("action_data");
            }
            notificationTitle.setText(title);
            enterActionData.setHint(getIntent().getStringExtra("hint"));

            // For an action that is neither "Open" nor "Api" (case-insensitive), isOpenAction
            // keeps its false default and non-empty submissions do nothing.
            if (action.equalsIgnoreCase("Open")) {
                isOpenAction = true;
            } else if (action.equalsIgnoreCase("Api")) {
                isOpenAction = false;
            }

            cancelEditPwdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            submitEditPwdBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String actionResponse = enterActionData.getText().toString();
                    // Empty text shows an error on the field instead of submitting;
                    // whitespace-only text is not empty and is sent.
                    if (!actionResponse.equals("")) {
                        if (action.equalsIgnoreCase("Open")) {
                            Intent i = NotificationHelper.createActionIntent(context, SplashScreenActivityNew.class, notiId,
                                    notificationId, actionType, categoryId, action, actionId, actionData, message,
                                    cid, numberOfNotifications, redirectTo);
                            i.putExtra("is_action", true);
                            i.putExtra("isKnowledgeFeed", false);
                            i.putExtra("notificationPage", true);
                            // NEW_TASK together with CLEAR_TASK makes the splash screen the root
                            // of a new task, clearing the activities already in it.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            // Both branches post the same arguments; they differ only in whether
                            // the splash screen is launched first.
                            apiClient.addNotification(context, notificationId, notiId, actionId, actionResponse, true, true,
                                    progressBar, isOpenAction);
                        } else if (action.equalsIgnoreCase("Api")) {
                            apiClient.addNotification(context, notificationId, notiId, actionId, actionResponse, true, true,
                                    progressBar, isOpenAction);
                        }
                    } else {
                        enterActionData.setError(context.getResources().getString(R.string.edit_text_empty_error));
                    }
                }
            });
        } catch (Exception e) {
            Utils.logException(e, "onCreate", TAG);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences pref = getSharedPreferences("DialogThemeNotificationActionActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // commit writes synchronously, so the flag is stored before onStart returns.
        editor.putBoolean("isActive", true);
        editor.commit();
    }

    @Override
    public void onStop() {
        super.onStop();

        SharedPreferences pref = getSharedPreferences("DialogThemeNotificationActionActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The flag is cleared whenever this screen stops being visible, including when another
        // activity covers it without finishing it.
        editor.putBoolean("isActive", false);
        editor.commit();
    }
}
