package com.cysaro.ijp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.media.MediaPlayer;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.VideoView;

import com.cysaro.dronalite.activities.VideoPlayerDialog;
import com.cysaro.dronalite.activities.VideoPlayerScreen;
import com.cysaro.ijp.R;

import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.data.AppDatabase;
import dhq__.encryption.EncryptionHelper;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VideoTest extends ContentTestSupport {

    private static boolean isEncrypted(File file) {
        try {
            return EncryptionHelper.isEncrypted(file);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @Test
    public void saveAVideoInAQualityAndPlayItDownloaded() throws Exception {
        onWifi();
        VideoPlayerScreen player = openFromFeed("505", VideoPlayerScreen.class);
        waitFor("video shown", () -> visibleText(player).contains("Product demo: Smart Shelf"), 10000);
        tap(player, R.id.inside_downloadSection);
        android.app.Dialog quality = ShadowDialog.getLatestDialog();
        ListView qualities = quality.findViewById(R.id.listView);
        ((CompoundButton) qualities.getAdapter().getView(0, null, qualities)).setChecked(true);
        quality.findViewById(R.id.type).performClick();
        File video = new File(player.getFilesDir(), "dhq/Videos/505.mp4");
        waitFor("video saved", () -> AppDatabase.getInstance().getDownloadProgress("505") == 100, 20000);
        waitFor("kept encrypted", () -> isEncrypted(video), 10000);
        tap(player, R.id.playButtonSection);
        VideoPlayerDialog dialog = follow(VideoPlayerDialog.class, 10000);
        assertEquals(video.getAbsolutePath(), Shadows.shadowOf(dialog.videoView).getVideoPath());
        assertTrue("decrypted to play", !isEncrypted(video));
        waitFor("access recorded", () -> {
            synchronized (backend.store) {
                return backend.store.events.stream().anyMatch(e -> e.get("event").getAsString().equals("videoAccessed"));
            }
        }, 10000);
        // the user leaves the app and comes back twice: the player listens once
        Map<BroadcastReceiver, List<?>> receivers = receiversAfterLeavingTwice(dialog);
        assertEquals(1, receivers.get(dialog.receiver).size());
        dialog.onBackPressed();
        waitFor("encrypted again on close", () -> isEncrypted(video), 10000);
        // the closed player listens no more
        waitFor("player destroyed", dialog::isDestroyed, 5000);
        assertFalse("receiver still registered", receivers.containsKey(dialog.receiver));
    }

    @Test
    public void playStreamsTheServersStreamUrlAndReportsTheWatch() throws Exception {
        VideoPlayerScreen player = openFromFeed("505", VideoPlayerScreen.class);
        waitFor("video shown", () -> visibleText(player).contains("Product demo: Smart Shelf"), 10000);
        tap(player, R.id.playButtonSection);
        VideoView video = player.findViewById(R.id.videoView);
        String stream = backend.origin() + "/media/505_high.mp4";
        waitFor("stream playing", () -> stream.equals(Shadows.shadowOf(video).getVideoURIString()), 10000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(95000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(stream);
        mp.prepare();
        Shadows.shadowOf(video).getOnCompletionListener().onCompletion(mp);
        waitFor("watch reported", () -> !responses("videoWatched").isEmpty(), 10000);
        assertEquals("95", responses("videoWatched").get(0).get("time_spent").getAsString());
    }
}
