package com.cysaro.ijp.content;

import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.cysaro.dronalite.activities.VideoPlayerScreen;
import com.cysaro.ijp.R;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VideoTest extends ContentTestSupport {

    @Test
    public void j80_playStreamsTheServersStreamUrlAndReportsTheWatch() throws Exception {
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
