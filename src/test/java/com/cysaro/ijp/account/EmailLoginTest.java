package com.cysaro.ijp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.cysaro.dronalite.activities.ChannelListActivity;
import com.cysaro.dronalite.activities.ForgotPasswordActivity;
import com.cysaro.dronalite.activities.GridActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.PasswordActivity;
import com.cysaro.dronalite.activities.ThirdPartyLoginActivity;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;

import app.data.AppDatabase;

/**
 * The e-mail sign-in as far as the app joins it: the channel list of an e-mail, the
 * password screen of a DHQ channel, and the forgotten password. The e-mail form itself is
 * never bound (the login screen hands over to the web sign-in at once), so the channel list is
 * started with what that form would hand it: the backend's getuserauth.aspx reply.
 */
public class EmailLoginTest extends AccountTestBase {

    private static final String VIKRAM = "vikram.iyer@team.example";

    private ChannelListActivity channelsOf(String email) throws Exception {
        String reply = http(backend.origin() + "/interface/v3/getuserauth.aspx",
                "{\"user_email\":\"" + email + "\",\"channel_name\":\"DRONA5_Team3476\"}");
        ChannelListActivity channels = start(ChannelListActivity.class, new Intent()
                .putExtra("channel_list", new JSONObject(reply).getJSONArray("channel_list").toString())
                .putExtra("email", email).putExtra("email_to_show", email));
        settle(200);
        return channels;
    }

    private PasswordActivity passwordScreen() throws Exception {
        backend.store.channel.addProperty("auth_type", "DHQ");
        tap(channelsOf(VIKRAM), "Team Hub");
        return follow(PasswordActivity.class, 5000);
    }

    @Test
    public void pickTheChannelForAnEmail() throws Exception {
        ChannelListActivity channels = channelsOf(VIKRAM);
        assertTrue(visibleText(channels), visibleText(channels).contains("Partner Hub"));
        tap(channels, "Team Hub");
        ThirdPartyLoginActivity login = follow(ThirdPartyLoginActivity.class, 5000);
        assertEquals(backend.origin() + "/LoginProvider/customerSAML.aspx", login.getIntent().getStringExtra("third_party_login_url"));
        assertEquals("DRONA5_Team3476", login.getIntent().getStringExtra("channel_name"));
        signInOnPage(login, VIKRAM, "Vikram@123");
        follow(HomePackageActivity.class, 20000);
        assertEquals("7", AppDatabase.getInstance().getUserId(deviceId()));
    }

    @Test
    public void passwordSignInOnAnEmailChannel() throws Exception {
        PasswordActivity password = passwordScreen();
        assertTrue(visibleText(password).contains(VIKRAM));
        ((EditText) password.findViewById(R.id.pwd_password)).setText("Vikram@123");
        tap(password, text(R.string.pwd_sign_in));
        follow(GridActivity.class, 20000);
        assertEquals("7", AppDatabase.getInstance().getUserId(deviceId()));
        assertTrue(backend.store.sessions.containsKey(AppDatabase.getInstance().getAccessToken(deviceId())));
    }

    @Test
    public void passwordSignInRefusals() throws Exception {
        PasswordActivity password = passwordScreen();
        EditText field = password.findViewById(R.id.pwd_password);
        tap(password, text(R.string.pwd_sign_in));
        assertEquals(text(R.string.pwd_password_empty), String.valueOf(field.getError()));

        field.setText("Vikram@12");
        tap(password, text(R.string.pwd_sign_in));
        waitFor("refusal", () -> field.getError() != null && text(R.string.invalid_credentials).equals(field.getError().toString()), 10000);
        assertEquals(null, AppDatabase.getInstance().getUserId(deviceId()));
    }

    @Test
    public void forgotPasswordSendsTheResetLink() throws Exception {
        tap(passwordScreen(), text(R.string.pwd_forgot_password));
        ForgotPasswordActivity forgot = follow(ForgotPasswordActivity.class, 5000);
        assertEquals(VIKRAM, ((EditText) forgot.findViewById(R.id.email_edittext)).getText().toString());
        tap(forgot, "Reset");
        waitFor("confirmation", () -> latestDialogText().contains(text(R.string.password_sentl)), 10000);
        JsonObject reset = backend.store.events.get(backend.store.events.size() - 1);
        assertEquals("passwordReset", reset.get("event").getAsString());
        assertEquals("7", reset.get("uid").getAsString());
        tapInDialog(text(R.string.ok));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void forgotPasswordRefusals() {
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, new Intent().putExtra("email_to_show", ""));
        tap(forgot, "Reset");
        assertTrue(latestDialogText().contains(text(R.string.email_cannot_b_empty)));

        ((EditText) forgot.findViewById(R.id.email_edittext)).setText("nobody@team");
        tap(forgot, "Reset");
        assertTrue(latestDialogText().contains(text(R.string.invalid_email)));

        ((EditText) forgot.findViewById(R.id.email_edittext)).setText("nobody@team.example");
        tap(forgot, "Reset");
        waitFor("unknown e-mail", () -> latestDialogText().contains(text(R.string.invalid_email)) && !forgot.isFinishing()
                && forgot.findViewById(R.id.reset_button_section).getVisibility() == android.view.View.VISIBLE, 10000);
        assertTrue(backend.store.events.isEmpty());
    }
}
