package com.cysaro.ijp.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysaro.dronalite.activities.DownloadManagerActivity;
import com.cysaro.dronalite.activities.RecommendActivity;
import com.cysaro.dronalite.vo.GroupsVO;
import com.cysaro.dronalite.vo.UploadedVO;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.data.AppDatabase;
import app.notification.AppSession;

/** Recommending or sharing an upload with users and groups and the group editor. */
public class RecommendGroupsTest extends SocialTestSupport {

    /**
     * The "sent" upload list (a screen the first commit starts nowhere) with one sent upload whose
     * content is 505; its Forward action opens the recommend screen.
     */
    RecommendActivity forwardSentUpload() throws Exception {
        signedInHome();
        UploadedVO sent = new UploadedVO();
        sent.setCid("walk.mp4__24-06-01_10-00-00__1");
        sent.setContentcid("505");
        sent.setType("video");
        sent.setFilePath(app().getFilesDir() + "/walk.mp4");
        sent.setPercentage(100);
        sent.setJsonObject("{\"type\":\"createContent\",\"data\":{\"title\":\"Store walk-through\"}}");
        AppDatabase.getInstance().updateUploadStatus(sent, "sent");
        Bundle b = new Bundle();
        b.putString("type", "sent");
        DownloadManagerActivity dma = start(DownloadManagerActivity.class, new Intent(app(), DownloadManagerActivity.class).putExtra("bundle", b));
        ListView list = (ListView) dma.findViewById(R.id.listView);
        list.getAdapter().getView(0, null, list).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals(dma.getString(R.string.forward), ((TextView) options.findViewById(R.id.resumeText)).getText().toString());
        options.findViewById(R.id.resume).performClick();
        RecommendActivity ra = (RecommendActivity) startRequested(RecommendActivity.class);
        assertEquals("505", ra.cid);
        waitFor("users", () -> ra.listView.getExpandableListAdapter() != null, 10000);
        return ra;
    }

    static View child(RecommendActivity ra, int group, String name) {
        RecommendActivity.RecommendAdapter a = (RecommendActivity.RecommendAdapter) ra.listView.getExpandableListAdapter();
        for (int i = 0; i < a.getChildrenCount(group); i++) {
            View v = a.getChildView(group, i, false, null, ra.listView);
            if (((TextView) v.findViewById(R.id.title)).getText().toString().equals(name)) return v;
        }
        throw new AssertionError("no row " + name);
    }

    static String header(RecommendActivity ra, int group) {
        View v = ra.listView.getExpandableListAdapter().getGroupView(group, true, null, ra.listView);
        return ((TextView) v.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void forwardUploadToUsersMeetsTheLicenceCheck() throws Exception {
        RecommendActivity ra = forwardSentUpload();
        assertEquals(ra.getString(R.string.users) + "(3)", header(ra, 1));
        assertFalse("recommending to Chen is not allowed", ((CheckBox) child(ra, 1, "Chen Li").findViewById(R.id.check)).isEnabled());
        child(ra, 1, "Vikram Iyer").findViewById(R.id.title).performClick();
        ra.sendButton.performClick();
        Dialog note = ShadowDialog.getLatestDialog();
        ((EditText) note.findViewById(R.id.edittext)).setText("Worth a look before Friday");
        note.findViewById(R.id.yes).performClick();
        assertFalse(note.isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("answer", () -> !progress.isShowing(), 10000);
        // the content-push licence is not granted: nothing is delivered and no success is told
        settle(300);
        assertNull(nextStarted());
        assertTrue(backend.store.recommendations.isEmpty());
    }

    /** Send without anyone picked, and off line: each is told. */
    @Test
    public void recommendNeedsSelectionAndNetwork() throws Exception {
        RecommendActivity ra = forwardSentUpload();
        // a tap on the name of a user who may not receive recommendations picks nobody
        child(ra, 1, "Chen Li").findViewById(R.id.title).performClick();
        // opening a group's editor and closing it unsaved picks nobody either
        child(ra, 0, "Support desk").findViewById(R.id.edit).performClick();
        ra.groupPicker.getRootView().findViewById(R.id.back).performClick();
        assertEquals(View.GONE, ra.groupPicker.getRootView().getVisibility());
        ra.sendButton.performClick();
        assertEquals(ra.getString(R.string.not_selected_any_answer), nextMessage(5000));
        child(ra, 1, "Ben Carter").findViewById(R.id.title).performClick();
        goOffline();
        ra.sendButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertEquals(ra.getString(R.string.no_connectivity), nextMessage(5000));
    }

    @Test
    public void editRecommendGroups() throws Exception {
        RecommendActivity ra = forwardSentUpload();
        assertEquals(ra.getString(R.string.groups) + "(2)", header(ra, 0));
        ra.listView.getExpandableListAdapter().getGroupView(0, true, null, ra.listView).findViewById(R.id.edit).performClick();
        View editor = ra.groupPicker.getRootView();
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(ra.getString(R.string.create_group), ((Button) editor.findViewById(R.id.type)).getText().toString());

        // a group needs a name and members
        editor.findViewById(R.id.type).performClick();
        assertEquals(ra.getString(R.string.empty_group_name), nextMessage(5000));
        ((EditText) editor.findViewById(R.id.groupname)).setText("Field team");
        editor.findViewById(R.id.type).performClick();
        assertEquals(ra.getString(R.string.not_selected_any_answer), nextMessage(5000));

        // the live search narrows the members
        pickMember(ra, "Ben Carter");
        ((EditText) editor.findViewById(R.id.searchtitle)).setText("vik");
        assertEquals(1, ra.groupPicker.userList.getAdapter().getCount());
        pickMember(ra, "Vikram Iyer");
        // the picks survive a save refused for want of a name
        ((EditText) editor.findViewById(R.id.groupname)).setText("");
        editor.findViewById(R.id.type).performClick();
        assertEquals(ra.getString(R.string.empty_group_name), nextMessage(5000));
        ((EditText) editor.findViewById(R.id.groupname)).setText("Field team");
        editor.findViewById(R.id.type).performClick();
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals(ra.getString(R.string.groups) + "(3)", header(ra, 0));
        GroupsVO group = AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList().get(2);
        assertEquals("Field team", group.getName());
        assertEquals(2, group.getUsersOfGroup().size());
        // kept with the session
        assertEquals("Field team", AppDatabase.getInstance().getMetaVO().getApplicationVO().getGroupList().get(2).getName());

        // an existing group gets a member more
        child(ra, 0, "Support desk").findViewById(R.id.edit).performClick();
        assertEquals(ra.getString(R.string.edit_group), ((Button) editor.findViewById(R.id.type)).getText().toString());
        assertEquals("Support desk", ((EditText) editor.findViewById(R.id.groupname)).getText().toString());
        ((EditText) editor.findViewById(R.id.searchtitle)).setText("");
        pickMember(ra, "Ben Carter");
        editor.findViewById(R.id.type).performClick();
        assertEquals(3, AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList().size());
        assertEquals(2, AppSession.getInstance().getMetaVO().getApplicationVO().getGroupList().get(1).getUsersOfGroup().size());

        // a group is a recipient like a user
        child(ra, 0, "Field team").findViewById(R.id.title).performClick();
        ra.sendButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("answer", () -> !progress.isShowing(), 10000);
    }

    /** A user filled in by the caller and then unticked is not a recipient. */
    @Test
    public void untickedPrefilledUserIsNotSent() throws Exception {
        signedInHome();
        RecommendActivity ra = start(RecommendActivity.class, new Intent(app(), RecommendActivity.class)
                .putExtra("cid", "505").putExtra("filledChoices", "[2]"));
        waitFor("users", () -> ra.listView.getExpandableListAdapter() != null, 10000);
        View ben = child(ra, 1, "Ben Carter");
        assertTrue(((CheckBox) ben.findViewById(R.id.check)).isChecked());
        ben.findViewById(R.id.title).performClick();
        ra.sendButton.performClick();
        assertEquals(ra.getString(R.string.not_selected_any_answer), nextMessage(5000));
    }

    static void pickMember(RecommendActivity ra, String name) {
        ListView members = ra.groupPicker.userList;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            CheckBox row = (CheckBox) members.getAdapter().getView(i, null, members);
            if (row.getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no member " + name);
    }

    /**
     * Sharing a picked file with users (the screen's contentdetails / filepath extras, which no
     * screen of the first commit sends): the file is queued for upload and the upload screen opens;
     * the server then refuses the content push, its licence having expired.
     */
    @Test
    public void shareUploadWithUsersMeetsTheLicenceCheck() throws Exception {
        signedInHome();
        File clip = new File(app().getFilesDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[4096]);
        Intent share = new Intent(app(), RecommendActivity.class)
                .putExtra("contentdetails", "{\"type\":\"createContent\",\"data\":{\"title\":\"Shelf check\",\"content_type\":\"video\"}}")
                .putExtra("filepath", clip.getPath());
        RecommendActivity ra = start(RecommendActivity.class, share);
        waitFor("users", () -> ra.listView.getExpandableListAdapter() != null, 10000);
        assertEquals(ra.getString(R.string.share), ra.sendButton.getText().toString());
        child(ra, 1, "Ben Carter").findViewById(R.id.title).performClick();
        ra.sendButton.performClick();
        message(ra.getString(R.string.ugc_push_licence_expired), 20000);
        assertTrue(AppDatabase.getInstance().getUploadsByStatus("sent", null).isEmpty());
        assertTrue(backend.store.recommendations.isEmpty());
    }
}
