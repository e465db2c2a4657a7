/*
 * Shows a spinner dialog titled "loading" with a "please wait" message as soon as the activity is
 * created. Neither back nor a touch outside can dismiss it. The activity is then passed to
 * ActivityHelper.handlePopup, which decides what happens next.
 */
package com.cysaro.dronalite.activities;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import app.notification.ActivityHelper;

public class DialogPopup extends AbstractAppPauseActivity {

    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getResources().getString(R.string.Popup_loading));
        progressDialog.setMessage(getResources().getString(R.string.Popup_Please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        ActivityHelper.handlePopup(this);

    }

}
