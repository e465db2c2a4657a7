/*
 * Shows a dialog asking the user to grant a permission in system settings, with a checkbox to stop
 * it from appearing again. onCreateView inflates the layout and calls bindViews, which styles the
 * views, wires both buttons to this fragment's onClick and opens the preferences file. onClick
 * later passes that file to Utils.setShowDialog together with the checkbox state. The settings
 * button also dismisses the dialog and opens either a vendor permission editor or the general
 * settings screen.
 */
package app.ui;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.ijp.R;

/**
 * Acts as its own click listener for both buttons and tells them apart by view id.
 */
public class ShortcutPermissionDialog extends DialogFragment implements View.OnClickListener {

    public Typeface semiBoldFont, lightFont;
    /**
     * Both fields are set in bindViews, so they stay null until onCreateView has run; onClick
     * relies on that order.
     */
    public CheckBox cb_id_do_not_show;
    public SharedPreferences prefs;

    public ShortcutPermissionDialog() {
    }

    public static ShortcutPermissionDialog newInstance() {
        return new ShortcutPermissionDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs an attached activity and context, because it reads font assets and opens the
     * showdialogforpermission preferences file in private mode.
     */
    public final void bindViews(View v) {
        cb_id_do_not_show = v.findViewById(R.id.cb_id_do_not_show);
        Button btn_id_cancel = v.findViewById(R.id.btn_id_cancel);
        Button btn_id_settings = v.findViewById(R.id.btn_id_settings);
        TextView tv_id_dialog_title = v.findViewById(R.id.tv_id_dialog_title);
        TextView tv_id_dialog_message = v.findViewById(R.id.tv_id_dialog_message);

        semiBoldFont = Typeface.createFromAsset(getContext().getAssets(), "Montserrat_SemiBold.ttf");
        lightFont = Typeface.createFromAsset(getContext().getAssets(), "Montserrat_Light.ttf");

        cb_id_do_not_show.setTypeface(lightFont);
        btn_id_cancel.setTypeface(lightFont);
        btn_id_settings.setTypeface(lightFont);
        tv_id_dialog_message.setTypeface(lightFont);
        tv_id_dialog_title.setTypeface(semiBoldFont);

        btn_id_cancel.setOnClickListener(this);
        btn_id_settings.setOnClickListener(this);

        prefs = getActivity().getSharedPreferences("showdialogforpermission", Context.MODE_PRIVATE);

    }


    /**
     * When Build.MANUFACTURER matches one vendor name, ignoring case, it builds an explicit intent
     * for that vendor's permission editor and names this app's package in an extra. Otherwise it
     * starts the general settings screen at once with request code 0 and leaves intent null, so
     * the second start is skipped. Any failure, such as the vendor activity being absent, is
     * logged and nothing opens.
     */
    public final void openPermissionSettings() {
        Intent intent = null;
        try {
            if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
                intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
                intent.putExtra("extra_pkgname", getContext().getPackageName());
            } else {
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            }
            if (intent != null)
                startActivity(intent);

        } catch (Exception ex) {
            Utils.logMessage("e", "startPhoneSpecificSettings", String.valueOf(ex));
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only removes the title bar; the content comes from onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_short_cut_permission, container, false);
        bindViews(v);
        return v;
    }

    /**
     * Both buttons save the checkbox state before dismissing, and only the settings button then
     * goes on to settings. Clicks on any other id are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_id_cancel:
                Utils.setShowDialog(getContext(), prefs, cb_id_do_not_show.isChecked());
                dismiss();
                break;
            case R.id.btn_id_settings:
                Utils.setShowDialog(getContext(), prefs, cb_id_do_not_show.isChecked());
                dismiss();
                openPermissionSettings();
                break;
        }
    }
}
