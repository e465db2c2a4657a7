package com.cysaro.ijp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.DronaSignupOpen;
import com.cysaro.dronalite.activities.GridActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.SelectChannelActivity;
import com.cysaro.dronalite.activities.ThirdPartyLoginActivity;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Shadows;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.data.AppDatabase;
import app.notification.AppSession;

/**
 * Sign-in with a provider token, its refusals, Google sign-up on the sign-in
 * stand-in and the channel screen.
 */
public class ProviderSignInTest extends AccountTestBase {

    private static final String CHANNEL = "DRONA5_Team3476";

    @Test
    public void providerTokenSignInStoresTheSession() throws Exception {
        signInToHome(USER, PASSWORD);
        String token = AppDatabase.getInstance().getAccessToken(deviceId());
        assertTrue(backend.store.sessions.containsKey(token));
        assertEquals("1", AppDatabase.getInstance().getUserId(deviceId()));
        assertEquals("Asha Rao", AppSession.getInstance().getMetaVO().getUserVO().getName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("third_party_login_key", false));
    }

    @Test
    public void refusedProviderTokenSignsNobodyIn() throws Exception {
        launchApp();
        ThirdPartyLoginActivity login = follow(ThirdPartyLoginActivity.class, 10000);
        List<Intent> failed = listen("action_signup_unsuccessfull");
        String forged = Base64.encodeToString("not-a-token".getBytes("UTF-8"), Base64.NO_WRAP);
        login.webView.getPluginManager().exec("DronaHQ", "setLoginViaOAuthDetails", "cb1", "[\"" + forged + "\"]");
        DialogThemeActivity refused = systemMessage(1, 10000);
        assertTrue(visibleText(refused).contains(text(R.string.invalid_credentials)));
        assertEquals(1, failed.size());
        assertNull(AppDatabase.getInstance().getUserId(deviceId()));
    }

    @Test
    public void signInScreenListensOnceAndNotAfterClosing() throws Exception {
        launchApp();
        ThirdPartyLoginActivity login = follow(ThirdPartyLoginActivity.class, 10000);
        // the user leaves the app and comes back twice: the screen listens once
        Map<BroadcastReceiver, List<?>> receivers = receiversAfterLeavingTwice(login);
        assertEquals(1, receivers.get(login.receiver).size());
        // once the screen is closed, it listens no more
        login.finish();
        waitFor("sign-in screen destroyed", login::isDestroyed, 5000);
        assertFalse("receiver still registered", receivers.containsKey(login.receiver));
    }

    @Test
    public void deviceLimitRefusesSignInAndOffersTheDeviceReview() throws Exception {
        signInElsewhere(USER, PASSWORD, "tablet-1");
        signInElsewhere(USER, PASSWORD, "laptop-2");
        signIn(USER, PASSWORD);
        DialogThemeActivity limit = systemMessage(180, 10000);
        assertTrue(visibleText(limit).contains(text(R.string.limited_device_message)));
        assertNotNull(find(limit.getWindow().getDecorView(), text(R.string.ok)));
        tap(limit, text(R.string.review_devices));
        Intent review = nextStarted();
        assertEquals(ActionButtonWebview.class.getName(), review.getComponent().getClassName());
        assertEquals(backend.origin() + "/pages/support.html", review.getStringExtra("url"));
        assertNull(AppDatabase.getInstance().getUserId(deviceId()));
    }

    @Test
    public void deactivatedOrLockedAccountIsRefusedAndTheAppCloses() throws Exception {
        for (String email : new String[]{"dara.okafor@team.example", "eli.novak@team.example"}) {
            signIn(email, user(email).get("password").getAsString());
            DialogThemeActivity refused = systemMessage(18, 10000);
            assertTrue(visibleText(refused).contains(text(R.string.user_account_deactivated)));
            List<Intent> closeAll = listen("finish_all_activities_close_app");
            tap(refused, text(R.string.ok));
            assertEquals(1, closeAll.size());
            assertNull(AppDatabase.getInstance().getUserId(deviceId()));
            closeApp();
        }
    }

    @Test
    public void inactiveAccountIsToldToContactSupport() throws Exception {
        signIn("farah.khan@team.example", "Farah@123");
        DialogThemeActivity refused = systemMessage(1, 10000);
        assertTrue(visibleText(refused).contains(text(R.string.user_account_not_activated) + text(R.string.default_support_id)));
        assertNull(AppDatabase.getInstance().getUserId(deviceId()));
    }

    @Test
    public void signInWithGoogleOpensHome() throws Exception {
        DronaSignupOpen signUp = start(DronaSignupOpen.class, new Intent());
        ((ViewGroup) signUp.findViewById(R.id.sign_up_button)).getChildAt(0).performClick();
        Intent google = nextStarted();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", google.getComponent().getClassName());

        Shadows.shadowOf(signUp).receiveResult(google, Activity.RESULT_OK, googleSignInResult(user("ben.carter@team.example")));
        follow(HomePackageActivity.class, 20000);
        assertEquals("2", AppDatabase.getInstance().getUserId(deviceId()));
        assertTrue(backend.store.sessions.containsKey(AppDatabase.getInstance().getAccessToken(deviceId())));
    }

    @Test
    public void cancelledGoogleSignInSendsNothing() {
        DronaSignupOpen signUp = start(DronaSignupOpen.class, new Intent());
        ((ViewGroup) signUp.findViewById(R.id.sign_up_button)).getChildAt(0).performClick();
        Shadows.shadowOf(signUp).receiveResult(nextStarted(), Activity.RESULT_CANCELED, new Intent());
        settle(1000);
        assertTrue(backend.store.sessions.isEmpty());
        assertFalse(signUp.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void createAnAccountOnTheOfferedChannel() {
        SelectChannelActivity channels = start(SelectChannelActivity.class, channelScreen(
                "{\"resp\":\"3\",\"default_channel\":\"" + CHANNEL + "\"}", "nina.patel@team.example", null, 9033));
        tap(channels, "Guest login");
        follow(GridActivity.class, 20000);
        JsonObject nina = user("nina.patel@team.example");
        assertEquals("Nina Patel", nina.get("user_name").getAsString());
        assertEquals(nina.get("uid").getAsString(), AppDatabase.getInstance().getUserId(deviceId()));
    }

    @Test
    public void channelScreenRefusals() {
        SelectChannelActivity channels = start(SelectChannelActivity.class, channelScreen(
                "{\"resp\":\"4\",\"default_channel\":\"" + CHANNEL + "\"}", "ben.carter@team.example", "Ben@123", 9034));
        tap(channels, "Continue");
        assertTrue(latestDialogText().contains(text(R.string.channel_cannot_b_empty)));

        ((EditText) channels.findViewById(R.id.txtChannel)).setText("DRONA5_Partners");
        tap(channels, "Continue");
        assertTrue(visibleText(systemMessage(21, 10000)).contains(CHANNEL));

        channels = start(SelectChannelActivity.class, channelScreen(
                "{\"channel_invites\":[{\"channel_name\":\"" + CHANNEL + "\"}]}", "ben.carter@team.example", "wrong", 9034));
        tap(channels, "Sign In");
        assertTrue(visibleText(systemMessage(1, 10000)).contains(text(R.string.invalid_credentials)));
        assertNull(AppDatabase.getInstance().getUserId(deviceId()));
    }

    /** The extras RegisterTask hands the channel screen, with the request type and password it reads. */
    private static Intent channelScreen(String reply, String email, String password, int type) {
        return new Intent().putExtra("channels", reply).putExtra("name", "Nina Patel").putExtra("email", email)
                .putExtra("pass", password).putExtra("type", type);
    }

    /** The same user signs in on another device (the IdP page, then RegisterProvider.aspx). */
    private void signInElsewhere(String email, String password, String device) throws Exception {
        String page = http(backend.origin() + "/LoginProvider/customerSAML.aspx",
                "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8"));
        Matcher m = Pattern.compile("<p id=\"token\">([^<]+)</p>").matcher(page);
        assertTrue(m.find());
        String reply = http(backend.origin() + "/interface/v3/RegisterProvider.aspx", "{\"provider_id\":\"saml\",\"provider_token\":\""
                + m.group(1) + "\",\"device_id\":\"" + device + "\",\"device_type\":\"android\"}");
        assertNotNull(new org.json.JSONObject(reply).optString("access_token", null));
    }
}
