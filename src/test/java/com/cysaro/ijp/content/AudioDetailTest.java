package com.cysaro.ijp.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cysaro.dronalite.activities.CMSDetailAudioActivity;
import com.cysaro.dronalite.activities.VideoPlayerScreen;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import app.data.AppDatabase;

public class AudioDetailTest extends ContentTestSupport {

    private CMSDetailAudioActivity openPodcast() throws Exception {
        CMSDetailAudioActivity detail = openFromFeed("506", CMSDetailAudioActivity.class);
        waitFor("podcast shown", () -> visibleText(detail).contains("Podcast: Winning the first call"), 10000);
        return detail;
    }

    @Test
    public void audioDetailLoadedByItsLongJson() throws Exception {
        CMSDetailAudioActivity detail = openPodcast();
        String text = visibleText(detail);
        
        assertTrue(text, text.contains("Learning"));
    }

    @Test
    public void playStreamsTheAudioUrlThroughThePlayerService() throws Exception {
        CMSDetailAudioActivity detail = openPodcast();
        String url = backend.origin() + "/media/506.wav";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Shadows.shadowOf(app()).clearStartedServices();
        tap(detail, R.id.playAudioButtonSection);
        Intent play = Shadows.shadowOf(app()).getNextStartedService();
        assertEquals("action.PLAY", play.getAction());
        assertEquals(url, play.getStringExtra("path"));
        assertEquals("506", play.getStringExtra("cid"));
        player.withIntent(play).startCommand(0, 1);
        waitFor("podcast playing", () -> player.get().isPlaying(), 5000);
    }

    @Test
    public void aSavedPodcastPlaysFromTheDeviceAndIsRecorded() throws Exception {
        onWifi();
        CMSDetailAudioActivity detail = openPodcast();
        tap(detail, R.id.inside_downloadSection);
        ShadowDialog.getLatestDialog().findViewById(R.id.type).performClick();
        File saved = new File(detail.getFilesDir(), "dhq/Audios/506.mp3");
        waitFor("podcast saved", () -> AppDatabase.getInstance().getDownloadProgress("506") == 100 && saved.length() > 0, 20000);
        Shadows.shadowOf(app()).clearStartedServices();
        tap(detail, R.id.playAudioButtonSection);
        assertEquals(saved.getAbsolutePath(), Shadows.shadowOf(app()).getNextStartedService().getStringExtra("path"));
        waitFor("access recorded", () -> {
            synchronized (backend.store) {
                return backend.store.events.stream().anyMatch(e -> e.get("event").getAsString().equals("videoAccessed") && e.get("cid").getAsString().equals("506"));
            }
        }, 10000);
    }

    @Test
    public void upNextOfThePodcastOpensTheVideo() throws Exception {
        synchronized (backend.store) {
            for (com.google.gson.JsonObject c : backend.store.contents)
                if (c.get("cid").getAsString().equals("506")) c.addProperty("up_next_cid", "505");
        }
        CMSDetailAudioActivity detail = openPodcast();
        waitFor("up next card", () -> visibleText(detail).contains("Product demo: Smart Shelf"), 10000);
        tap(detail, R.id.youMightBeInterestedSection);
        VideoPlayerScreen video = follow(VideoPlayerScreen.class, 10000);
        waitFor("video shown", () -> visibleText(video).contains("A two-minute walkthrough"), 10000);
    }
}
