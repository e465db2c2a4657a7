package com.cysaro.ijp.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.cysaro.dronalite.SplashScreenActivityNew;
import com.cysaro.dronalite.activities.ActionButtonWebview;
import com.cysaro.dronalite.activities.DialogThemeNotificationActionActivity;
import com.cysaro.dronalite.activities.HomePackageActivity;
import com.cysaro.dronalite.activities.ListActivity;
import com.cysaro.dronalite.activities.NotificationActivity;
import com.cysaro.dronalite.services.NotificationActionInvokerService;
import com.cysaro.ijp.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import app.data.AppDatabase;

import static org.junit.Assert.*;

public class PushNotificationTest extends NotificationsTestSupport {

    @Test
    public void pushShowsNotificationWithBigTextOrBigPicture() throws Exception {
        signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Q2 kick-off", "subtitle", "Company News", "payload", "Targets for the next quarter", "cid", "501", "noti_id", "71"));
        deliverPush(data("title", "New training video", "payload", "Watch the onboarding video", "cid", "502", "noti_id", "72",
                "iconLarge", backend.origin() + "/images/content_502.png"));

        assertEquals(2, posted().size());
        assertEquals(2, AppDatabase.getInstance().getNotificationCount());
        Notification text = posted("Q2 kick-off");
        assertEquals("111", text.getChannelId());
        assertEquals("Targets for the next quarter", text(text, Notification.EXTRA_TEXT));
        assertEquals("Company News", text(text, Notification.EXTRA_SUB_TEXT));
        assertEquals("Targets for the next quarter", text(text, Notification.EXTRA_BIG_TEXT));
        Notification picture = posted("New training video");
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void pushWithoutTextIsDroppedAndABrokenImageLeavesPlainNotification() throws Exception {
        signInToHome(USER, PASSWORD);
        deliverPush(data("cid", "501", "noti_id", "75"));
        assertTrue(posted().isEmpty());

        deliverPush(data("title", "Store photos", "payload", "New photos are up", "cid", "509", "noti_id", "76",
                "iconLarge", backend.origin() + "/missing/store_photos.png"));
        Notification n = posted("Store photos");
        assertNull(n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("New photos are up", text(n, Notification.EXTRA_TEXT));
    }

    @Test
    public void actionButtonAndInlineReplyReachTheBackend() throws Exception {
        signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Travel request T-102", "payload", "Approve the trip to Pune?", "cid", "0", "noti_id", "88",
                "action_data", "[{\"action_id\":\"approve\",\"title\":\"Approve\",\"action\":\"Api\",\"action_type\":\"button\"},"
                        + "{\"action_id\":\"note\",\"title\":\"Reply\",\"action\":\"Api\",\"action_type\":\"text\",\"edit_text_hint\":\"Your note\"}]"));
        Notification n = posted("Travel request T-102");
        assertEquals(2, n.actions.length);

        NotificationCompat.Action approve = NotificationCompat.getAction(n, 0);
        assertEquals("Approve", approve.getTitle().toString());
        tap(approve.getActionIntent());
        runStartedService(NotificationActionInvokerService.class);
        waitFor("approve recorded", () -> events("notificationAction").size() == 1, 10000);
        assertEquals("approve", events("notificationAction").get(0).get("action_id").getAsString());
        assertEquals("88", events("notificationAction").get(0).get("noti_id").getAsString());
        assertTrue(posted().isEmpty());

        deliverPush(data("title", "Expense claim E-18", "payload", "Anything to add?", "cid", "0", "noti_id", "89",
                "action_data", "[{\"action_id\":\"note\",\"title\":\"Reply\",\"action\":\"Api\",\"action_type\":\"text\",\"edit_text_hint\":\"Your note\"}]"));
        NotificationCompat.Action note = NotificationCompat.getAction(posted("Expense claim E-18"), 0);
        assertEquals("Your note", note.getRemoteInputs()[0].getLabel().toString());
        reply(note, "Receipts attached");
        runStartedService(NotificationActionInvokerService.class);
        waitFor("reply recorded", () -> events("notificationAction").size() == 2, 10000);
        assertEquals("Receipts attached", events("notificationAction").get(1).get("action_response").getAsString());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void belowNougatTheReplyIsTypedInADialogOpenOnlyOnce() throws Exception {
        signInToHome(USER, PASSWORD);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            deliverPush(data("title", "Expense claim E-18", "payload", "Anything to add?", "cid", "0", "noti_id", "89",
                    "action_data", "[{\"action_id\":\"note\",\"title\":\"Reply\",\"action\":\"Api\",\"action_type\":\"text\",\"edit_text_hint\":\"Your note\"}]"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        PendingIntent replyAction = NotificationCompat.getAction(posted("Expense claim E-18"), 0).getActionIntent();
        tap(replyAction);
        DialogThemeNotificationActionActivity dialog = follow(DialogThemeNotificationActionActivity.class, 5000);
        assertEquals("Reply", ((TextView) dialog.findViewById(R.id.notification_title)).getText().toString());
        EditText note = dialog.findViewById(R.id.enter_action_data);
        assertEquals("Your note", note.getHint().toString());

        tap(replyAction);
        DialogThemeNotificationActionActivity second = follow(DialogThemeNotificationActionActivity.class, 5000);
        assertTrue(second.isFinishing());
        assertEquals(app().getString(R.string.action_already_opened_error), ShadowToast.getTextOfLatestToast());

        dialog.findViewById(R.id.submit_action_data).performClick();
        assertNotNull(note.getError());
        note.setText("Receipts attached");
        dialog.findViewById(R.id.submit_action_data).performClick();
        waitFor("reply recorded", () -> events("notificationAction").size() == 1, 10000);
        assertEquals("Receipts attached", events("notificationAction").get(0).get("action_response").getAsString());
        waitFor("dialog closed", dialog::isFinishing, 5000);
        assertTrue(posted().isEmpty());
    }

    @Test
    public void tapOnPushOpensInboxAndTheCard() throws Exception {
        useKnowledgeFeedLaunch();
        signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Q2 kick-off", "payload", "Targets for the next quarter", "cid", "501", "noti_id", "71"));
        tap(posted("Q2 kick-off").contentIntent);

        ListActivity inbox = follow(ListActivity.class, 20000);
        assertTrue(inbox.getIntent().getBooleanExtra("isInbox", false));
        NotificationActivity card = follow(NotificationActivity.class, 20000);
        assertEquals("501", card.getIntent().getStringExtra("cid"));
        assertEquals("Targets for the next quarter", card.getIntent().getStringExtra("message"));
    }

    @Test
    public void openButtonAndRedirectsRouteTheTap() throws Exception {
        useKnowledgeFeedLaunch();
        signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Travel request T-102", "payload", "Approve the trip to Pune?", "cid", "0", "noti_id", "88",
                "action_data", "[{\"action_id\":\"view\",\"title\":\"View\",\"action\":\"Open\",\"action_type\":\"button\"}]",
                "action_data_array", "[{\"action_id\":\"view\",\"payload\":\"{\\\"request\\\":\\\"T-102\\\"}\"}]"));
        tap(NotificationCompat.getAction(posted("Travel request T-102"), 0).getActionIntent());
        runStartedService(NotificationActionInvokerService.class);
        HomePackageActivity home = follow(HomePackageActivity.class, 20000);
        assertEquals("{\"request\":\"T-102\"}", home.getDeepLinkData());
        waitFor("open recorded", () -> events("notificationAction").size() == 1, 10000);

        deliverPush(data("title", "Product launch", "payload", "The new catalogue is out", "cid", "505", "noti_id", "74",
                "redirectTo", "goToHome", "hidden_payload", "{\"tab\":\"catalogue\"}"));
        tap(posted("Product launch").contentIntent);
        HomePackageActivity home2 = follow(HomePackageActivity.class, 20000);
        settle(500);
        assertEquals("{\"tab\":\"catalogue\"}", home2.getDeepLinkData());
        for (Intent next; (next = nextStarted()) != null; ) {
            assertNotEquals(ListActivity.class.getName(), next.getComponent() == null ? "" : next.getComponent().getClassName());
        }
    }

    @Test
    public void pushedCardShowsTheContentAndTakesALike() throws Exception {
        useKnowledgeFeedLaunch();
        signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Q2 kick-off", "payload", "Targets for the next quarter", "cid", "501", "noti_id", "71"));
        tap(posted("Q2 kick-off").contentIntent);
        NotificationActivity card = follow(NotificationActivity.class, 20000);
        waitFor("card", () -> visibleText(card).contains("Q2 kick-off highlights"), 10000);
        assertTrue(visibleText(card).contains("What we agreed for the next quarter."));

        card.findViewById(R.id.likeSection).performClick();
        waitFor("like stored", () -> likedBy("1", "501"), 10000);
    }

    @Test
    public void launcherBadgeCountsPushesAndClearsOnOpen() throws Exception {
        useKnowledgeFeedLaunch();
        ShadowBuild.setManufacturer("samsung");
        signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Q2 kick-off", "payload", "Targets for the next quarter", "cid", "501", "noti_id", "71"));
        deliverPush(data("title", "Product launch", "payload", "The new catalogue is out", "cid", "505", "noti_id", "74"));
        Intent badge = lastBadge();
        assertEquals(1, badge.getIntExtra("badge_count", -1));
        assertEquals(app().getPackageName(), badge.getStringExtra("badge_count_package_name"));
        assertEquals(SplashScreenActivityNew.class.getName(), badge.getStringExtra("badge_count_class_name"));

        tap(posted("Product launch").contentIntent);
        follow(ListActivity.class, 20000);
        assertEquals(0, lastBadge().getIntExtra("badge_count", -1));
    }

    private static Intent lastBadge() {
        Intent last = null;
        for (Intent i : Shadows.shadowOf(app()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) last = i;
        }
        assertNotNull("no badge update", last);
        return last;
    }

    @Test
    public void microAppMessageOpensTheMicroAppInsteadOfACard() throws Exception {
        useKnowledgeFeedLaunch();
        JsonObject message = JsonParser.parseString("{\"cid\":\"520\",\"type\":\"text\",\"sub_type\":\"app_noti\",\"title\":\"Expense approved\","
                + "\"noti_data\":{\"noti_id\":\"9011\",\"app_id\":\"202\",\"app_title\":\"Expense Tracker\"}}").getAsJsonObject();
        backend.store.contents.add(message);
        signInToHome(USER, PASSWORD);
        deliverPush(data("title", "Expense approved", "payload", "E-17 was approved", "cid", "520", "noti_id", "9011"));
        tap(posted("Expense approved").contentIntent);
        NotificationActivity card = follow(NotificationActivity.class, 20000);
        ActionButtonWebview app = follow(ActionButtonWebview.class, 20000);
        assertEquals("202", app.getIntent().getStringExtra("catId"));
        assertEquals("9011", app.getIntent().getStringExtra("notid"));
        assertTrue(card.isFinishing() || card.isDestroyed());
    }

    /** The launch screen under which the splash screen passes notification extras on. */
    private void useKnowledgeFeedLaunch() {
        backend.store.appMeta.addProperty("launch_screen", "KB");
    }

    private boolean likedBy(String uid, String cid) {
        for (JsonObject like : backend.store.likes) {
            if (uid.equals(like.get("uid").getAsString()) && cid.equals(like.get("cid").getAsString())) return true;
        }
        return false;
    }

    private List<JsonObject> events(String kind) {
        List<JsonObject> out = new java.util.ArrayList<>();
        for (JsonObject e : backend.store.events) if (kind.equals(e.get("event").getAsString())) out.add(e);
        return out;
    }
}
