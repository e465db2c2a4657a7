package com.cysaro.ijp.transfers;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.cysaro.dronalite.activities.CMSDetailAudioActivity;
import com.cysaro.dronalite.activities.DialogThemeActivity;
import com.cysaro.dronalite.activities.DownloadManagerActivity;
import com.cysaro.dronalite.activities.VideoPlayerScreen;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.List;

import app.data.AppDatabase;
import com.cysaro.dronalite.Utils.Utils;
import dhq__.config.AppConfig;
import dhq__.queue.DownloadQueue;
import app.notification.AppSession;

public class DownloadsTest extends TransfersTestSupport {

    /** Opens the demo video from the feed and saves it in the first quality offered. */
    private VideoPlayerScreen saveVideo() throws Exception {
        VideoPlayerScreen player = openFromFeed("505", VideoPlayerScreen.class);
        waitFor("video shown", () -> visibleText(player).contains("Product demo: Smart Shelf"), 10000);
        player.findViewById(R.id.inside_downloadSection).performClick();
        Dialog quality = ShadowDialog.getLatestDialog();
        ListView qualities = quality.findViewById(R.id.listView);
        ((CompoundButton) qualities.getAdapter().getView(0, null, qualities)).setChecked(true);
        quality.findViewById(R.id.type).performClick();
        waitFor("video saved", () -> AppDatabase.getInstance().getDownloadProgress("505") == 100
                && !AppDatabase.getInstance().isDownloading("505"), 20000);
        return player;
    }

    @Test
    public void saveAVideoForOfflineInTheChosenQuality() throws Exception {
        VideoPlayerScreen player = saveVideo();
        File video = new File(player.getFilesDir(), "dhq/Videos/505.mp4");
        assertTrue(video.exists());
        assertEquals(backend.origin() + "/media/505_low.mp4", AppDatabase.getInstance().getVideoDownloadUrl("505"));
        synchronized (backend.store) {
            assertTrue(backend.store.downloads.get("1").contains("505"));
        }
        assertTrue(AppDatabase.getInstance().existsInTable("505", "saveToDownloads", "_cid"));
    }

    @Test
    public void downloadManagerListsSavedContentAndOpensIt() throws Exception {
        saveVideo();
        plugin("navigation", "[\"downloads\",\"\",\"\",\"\",\"\"]");
        DownloadManagerActivity manager = follow(DownloadManagerActivity.class, 10000);
        ListView list = manager.findViewById(R.id.listView);
        waitFor("saved video listed", () -> list.getAdapter().getCount() == 1, 10000);
        View row = rows(list).get(0);
        assertEquals("Product demo: Smart Shelf", text(row, R.id.title));
        assertEquals(string(R.string.video) + " : ", text(row, R.id.type));
        row.performClick();
        tapInDialog(R.id.open);
        VideoPlayerScreen opened = follow(VideoPlayerScreen.class, 10000);
        waitFor("video shown", () -> visibleText(opened).contains("Product demo: Smart Shelf"), 10000);
    }

    @Test
    public void deleteASavedVideoFromItsScreen() throws Exception {
        VideoPlayerScreen player = saveVideo();
        File video = new File(player.getFilesDir(), "dhq/Videos/505.mp4");
        player.findViewById(R.id.inside_downloadSection).performClick();
        DialogThemeActivity ask = follow(DialogThemeActivity.class, 10000);
        assertEquals(string(R.string.delete_message), ask.getIntent().getStringExtra("description"));
        ask.yesButtonSection.performClick();
        waitFor("saved video deleted", () -> !video.exists() && !AppDatabase.getInstance().existsInTable("505", "saveToDownloads", "_cid"), 10000);
        assertFalse(AppDatabase.getInstance().existsInTable("505", "video_downloading_table", "_videocid"));
        synchronized (backend.store) {
            assertFalse(backend.store.downloads.get("1").contains("505"));
        }
    }

    @Test
    public void aRunningVideoDownloadOffersPauseAndAPausedOneResume() throws Exception {
        VideoPlayerScreen player = saveVideo();
        AppDatabase.getInstance().updateDownloadState("505", "40", "true");
        player.findViewById(R.id.inside_downloadSection).performClick();
        assertEquals(181, follow(DialogThemeActivity.class, 10000).getIntent().getIntExtra("type", 0));
        AppDatabase.getInstance().updateDownloadState("505", "40", "false");
        player.findViewById(R.id.inside_downloadSection).performClick();
        assertEquals(182, follow(DialogThemeActivity.class, 10000).getIntent().getIntExtra("type", 0));
    }

    @Test
    public void aSavedPodcastIsStoredUnderAudios() throws Exception {
        CMSDetailAudioActivity detail = openFromFeed("506", CMSDetailAudioActivity.class);
        waitFor("podcast shown", () -> visibleText(detail).contains("Podcast: Winning the first call"), 10000);
        detail.findViewById(R.id.inside_downloadSection).performClick();
        tapInDialog(R.id.type);
        waitFor("podcast saved", () -> AppDatabase.getInstance().getDownloadProgress("506") == 100
                && !AppDatabase.getInstance().isDownloading("506"), 20000);
        File audio = new File(detail.getFilesDir(), "dhq/Audios/506.mp3");
        assertArrayEquals(bytes(backend.origin() + "/media/506.wav"), java.nio.file.Files.readAllBytes(audio.toPath()));
    }

    @Test
    public void onMobileDataWithoutTheCellularSettingTheSaveAsksForSettings() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        VideoPlayerScreen player = openFromFeed("505", VideoPlayerScreen.class);
        waitFor("video shown", () -> visibleText(player).contains("Product demo: Smart Shelf"), 10000);
        player.findViewById(R.id.inside_downloadSection).performClick();
        awaitMessage(string(R.string.go_to_settings_message), 5000);
        assertFalse(AppDatabase.getInstance().existsInTable("505", "video_downloading_table", "_videocid"));
        synchronized (backend.store) {
            assertFalse(backend.store.downloads.containsKey("1"));
        }
    }

    /** The copy-to-SD-card question (system message 5; nothing in the app raises it, so it is started as it reads it). */
    private DialogThemeActivity askToCopyToSdCard() {
        Intent ask = new Intent(app(), DialogThemeActivity.class);
        ask.putExtra("title", string(R.string.systemmessage));
        ask.putExtra("description", "Copy your downloads to the SD card?");
        ask.putExtra("type", 5);
        return start(DialogThemeActivity.class, ask);
    }

    @Test
    public void copyAppDataToTheSdCard() throws Exception {
        saveVideo();
        File card = new File(AppConfig.rootPath, "dhq");
        card.mkdirs();
        askToCopyToSdCard().yesButtonSection.performClick();
        File copy = new File(card, "Videos/505.mp4");
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(app().getFilesDir(), "dhq/Videos/505.mp4").toPath()),
                java.nio.file.Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void withoutTheSdCardFolderTheUserIsToldItIsRemoved() throws Exception {
        signedInHome();
        Utils.deleteRecursively(new File(AppConfig.rootPath, "dhq"));
        askToCopyToSdCard().yesButtonSection.performClick();
        awaitMessage(string(R.string.sdcard_removed), 5000);
    }

    /**
     * The home page has a micro app package fetched ahead of use (forced install). Its listener
     * lives only as long as the runtime keeps it; once collected, the finished package is handed
     * to the app, which marks it installed and asks the open micro app to unpack it.
     */
    @Test
    public void aDownloadedMicroAppPackageIsMarkedInstalledAndSentToUnpack() throws Exception {
        signedInHome();
        List<Intent> unzip = listen("Action_Start_Unzip_Package");
        String checklist = "[{\"id\":\"204\",\"title\":\"Store Checklist\",\"app_type\":\"localview\",\"url\":\""
                + backend.origin() + "/apps/204.zip\",\"install_type\":\"FORCE\",\"download_zip\":true,\"zip_version_code\":\"1\"}]";
        synchronized (backend.store) {
            // the package server is busy meanwhile
            plugin("downloadMicroApps", checklist);
            waitFor("package download started", () -> DownloadQueue.getInstance().get("cat204") != null, 10000);
            System.gc();
        }
        waitFor("unpack asked", () -> !unzip.isEmpty(), 20000);
        assertEquals("cat204", unzip.get(0).getBundleExtra("bundle").getString("cid"));
        assertTrue(new File(app().getFilesDir(), "dhq/ZIPS/cat204.zip").exists());
        assertFalse(Utils.findCategoryInMeta(AppSession.getInstance().getMetaVO(), "204").isDownloadZip());
        assertFalse(AppDatabase.getInstance().existsInTable("cat204", "video_downloading_table", "_videocid"));
    }
}
