package com.cysaro.ijp.background;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.DialogPopup;
import com.cysaro.dronalite.activities.DronaLoginActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.MPinActivityNew;
import com.cysaro.dronalite.activities.ResetPasswordActivity;
import com.cysaro.dronalite.activities.SettingsActivity_New;
import com.cysaro.dronalite.activities.UserListActivity;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.data.AppDatabase;
import app.net.ApiClient;
import app.notification.AppSession;
import app.ui.ShortcutPermissionDialog;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.SimpleDialog;
import sheets.SuccessSheet;
import sheets.WhatsNewSheet;

/** Issue 18: the app's small dialogs and bottom sheets. */
public class DialogsTest extends BackgroundTestSupport {

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void yesNoDialogOfForgotMpin() throws Exception {
        backend.store.appMeta.addProperty("mpin_enabled", true);
        signIn(USER, PASSWORD);
        follow(MPinActivityNew.class, 20000);
        AppDatabase.getInstance().saveMpin(AppSession.getInstance().getDeviceId(app()), "1234");
        launchApp();
        MPinActivityNew mpin = follow(MPinActivityNew.class, 20000);

        mpin.forgotMpinText.performClick();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("System message", text(dialog, R.id.title));
        assertEquals(app().getString(R.string.forgot_mpin_message), text(dialog, R.id.description));
        assertEquals("Yes", dialog.getPrimaryButton().getText().toString());
        assertEquals("No", dialog.getSecondaryButton().getText().toString());
        dialog.onBackPressed();
        assertTrue("back does not close it", dialog.isShowing());
        dialog.getSecondaryButton().performClick();
        assertFalse(dialog.isShowing());
        assertFalse(mpin.isFinishing());

        mpin.forgotMpinText.performClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).getPrimaryButton().performClick();
        follow(DronaLoginActivity.class, 10000);
        assertNull(AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(app())));
    }

    @Test
    public void okAndThreeButtonDialogs() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        // OK mode (SimpleDialog): the change-password screen's message for an empty field
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb1", "[\"setting\",\"\",\"\",\"\",\"\"]");
        SettingsActivity_New settings = follow(SettingsActivity_New.class, 10000);
        settings.findViewById(R.id.reset_password).performClick();
        ResetPasswordActivity reset = follow(ResetPasswordActivity.class, 10000);
        reset.findViewById(R.id.btnReset).performClick();
        SimpleDialog ok = (SimpleDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.password_cannot_b_empty), text(ok, R.id.description));
        assertTrue(ok.findViewById(R.id.okbtnlayout).isShown());
        assertFalse(ok.findViewById(R.id.twobtnlayout).isShown());
        ok.getPrimaryButton().performClick();
        assertFalse(ok.isShowing());
        assertTrue(((EditText) reset.findViewById(R.id.txtCurrentPassword)).isFocused());

        // three buttons (CustomDialog): submit, cancel and start-new, with the fixed message
        CustomDialog three = new CustomDialog(reset, android.R.style.Theme_Dialog);
        three.showDialogWithOptions("Submit", "Cancel", "ignored", "Confirm", false, 0, 0, true);
        assertEquals(app().getString(R.string.start_next_content_form), text(three, R.id.description));
        assertEquals("Submit", three.getPrimaryButton().getText().toString());
        assertEquals("Cancel", three.getSecondaryButton().getText().toString());
        assertTrue(three.getThirdButton().isShown());
        assertNull(three.getOkButton());
        assertFalse(three.findViewById(R.id.okbtnlayout).isShown());
    }

    @Test
    public void successSheetAfterRecommendingClosesTheUserList() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb1", "[\"recommend\",\"501\",\"\",\"\",\"\"]");
        UserListActivity users = follow(UserListActivity.class, 10000);
        waitFor("users listed", () -> users.userListAdapter.getCount() > 0, 10000);
        users.userListView.performItemClick(null, 0, 0);
        users.findViewById(R.id.aul_done_main_lay).performClick();
        settle(300);
        SuccessSheet sheet = (SuccessSheet) users.getSupportFragmentManager().findFragmentByTag("SuccessBottomSheet");
        assertEquals("Your recommendation is on its way!", ((TextView) sheet.getView().findViewById(R.id.tv_whats_new)).getText().toString());
        sheet.getView().findViewById(R.id.tv_ok).performClick();
        settle(300);
        assertTrue("dismissing the sheet closes the list", users.isFinishing() || users.isDestroyed());
        waitFor("recommendation sent", () -> backend.store.recommendations.size() == 1, 10000);
    }

    @Test
    public void whatsNewSheetAfterMicroAppUpdate() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "navigation", "cb1", "[\"icon\",\"202\",\"action\",\"0\",\"\"]");
        ActionButtonWebview abw = follow(ActionButtonWebview.class, 10000);
        waitFor("what's new", () -> abw.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet") != null, 20000);
        WhatsNewSheet sheet = (WhatsNewSheet) abw.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
        assertEquals("Receipts can now be attached.", ((TextView) sheet.getView().findViewById(R.id.tv_whats_new)).getText().toString());
        sheet.getView().findViewById(R.id.tv_ok).performClick();
        settle(300);
        assertNull(abw.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet"));
    }

    @Test
    public void loadingPopupUntilDataLoaded() throws Exception {
        signInToHome(USER, PASSWORD);
        DialogPopup popup = start(DialogPopup.class, new Intent(app(), DialogPopup.class));
        ProgressDialog dialog = popup.progressDialog;
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.Popup_Please_wait), org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        new ApiClient(popup).loadData(popup);
        waitFor("popup closed", popup::isFinishing, 20000);
    }

    @Test
    public void shortcutPermissionDialogRemembersChoiceAndOpensSettings() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        while (nextStarted() != null) { }
        ShortcutPermissionDialog.newInstance().show(home.getSupportFragmentManager(), "shortcut_permission");
        settle(200);
        ShortcutPermissionDialog dialog = (ShortcutPermissionDialog) home.getSupportFragmentManager().findFragmentByTag("shortcut_permission");
        ((CheckBox) dialog.getView().findViewById(R.id.cb_id_do_not_show)).setChecked(true);
        dialog.getView().findViewById(R.id.btn_id_settings).performClick();
        settle(200);
        assertFalse(app().getSharedPreferences("showdialogforpermission", 0).getBoolean("show_dialog", true));
        assertNull(home.getSupportFragmentManager().findFragmentByTag("shortcut_permission"));
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());

        // on a Xiaomi phone: the MIUI permission editor; Cancel without the tick keeps asking
        String maker = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Xiaomi");
        ShortcutPermissionDialog.newInstance().show(home.getSupportFragmentManager(), "shortcut_permission");
        settle(200);
        dialog = (ShortcutPermissionDialog) home.getSupportFragmentManager().findFragmentByTag("shortcut_permission");
        dialog.getView().findViewById(R.id.btn_id_settings).performClick();
        settle(200);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        assertEquals("com.miui.securitycenter", nextStarted().getComponent().getPackageName());
        ShortcutPermissionDialog.newInstance().show(home.getSupportFragmentManager(), "shortcut_permission");
        settle(200);
        dialog = (ShortcutPermissionDialog) home.getSupportFragmentManager().findFragmentByTag("shortcut_permission");
        ((Button) dialog.getView().findViewById(R.id.btn_id_cancel)).performClick();
        assertTrue(app().getSharedPreferences("showdialogforpermission", 0).getBoolean("show_dialog", false));
        assertNull(nextStarted());
    }
}
