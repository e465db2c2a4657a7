package com.cysaro.ijp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ThirdPartyLoginActivity;
import com.cysaro.ijp.R;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import app.data.AppDatabase;

/** Token refresh and the end of an invalid session. */
public class SessionTest extends AccountTestBase {

    @Test
    public void expiredTokenIsRefreshedForTheHomePage() throws Exception {
        HomePackageActivity home = (HomePackageActivity) signInToHome(USER, PASSWORD);
        String old = AppDatabase.getInstance().getAccessToken(deviceId());
        minutesPassSinceSignIn(61);

        final String[] reply = new String[1];
        home.cordovaWebView.getPluginManager().setResultListener((id, ok, message) -> {
            if (id.equals("token1") && ok) reply[0] = message;
        });
        home.cordovaWebView.getPluginManager().exec("DronaHQ", "getAccessTokenDetails", "token1", "[]");
        waitFor("the page's token", () -> reply[0] != null, 10000);

        String fresh = AppDatabase.getInstance().getAccessToken(deviceId());
        assertNotEquals(old, fresh);
        assertEquals(fresh, new JSONObject((String) new JSONTokener(reply[0]).nextValue()).getString("access_token"));
        assertTrue(backend.store.sessions.containsKey(fresh));
        assertFalse(backend.store.sessions.containsKey(old));
    }

    @Test
    public void endedSessionSignsTheUserOutAtStart() throws Exception {
        signInToHome(USER, PASSWORD);
        closeApp();
        backend.store.sessions.clear();
        minutesPassSinceSignIn(50);
        launchApp();
        follow(ThirdPartyLoginActivity.class, 20000);
        assertEquals(text(R.string.session_expired_message), ShadowToast.getTextOfLatestToast());
        assertNull(AppDatabase.getInstance().getUserId(deviceId()));
    }
}
