package com.cysaro.dronalite.custom;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback starts or pauses (also through the media
 * controller).
 */
public class CustomVideoView extends VideoView {

    public interface PlaybackListener {
        void onPlay();

        void onPause();
    }

    private PlaybackListener playbackListener;

    public CustomVideoView(Context context) {
        super(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public void setVideoUri(Uri uri) {
        setVideoURI(uri);
    }

    @Override
    public void start() {
        super.start();
        if (playbackListener != null) {
            playbackListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (playbackListener != null) {
            playbackListener.onPause();
        }
    }
}
