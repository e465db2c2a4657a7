package com.cysaro.dronalite.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.cysaro.dronalite.Utils.Utils;

/**
 * Audio player of the content screens. Started with action "action.PLAY" and the extras "path"
 * (a file path or URL) and "cid", it prepares that source and plays it; screens bind to it to
 * control playback. When a track ends the screens are told by the local broadcast "action.STOP".
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final IBinder binder = new PlayerBinder();
    private MediaPlayer mediaPlayer;
    private String path = "";
    private String cid = "";
    private boolean prepared;
    private boolean playWhenPrepared;

    public class PlayerBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "action.PLAY".equals(intent.getAction())) {
            String newPath = intent.getStringExtra("path");
            String newCid = intent.getStringExtra("cid");
            if (newPath != null && (!newPath.equals(path) || mediaPlayer == null)) {
                cid = newCid != null ? newCid : "";
                path = newPath;
                startSource();
            } else {
                play();
            }
        }
        return START_NOT_STICKY;
    }

    private void startSource() {
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA).build());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(path);
            playWhenPrepared = true;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Utils.logException(e, "startSource", "MediaPlayerService");
            releasePlayer();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (playWhenPrepared) {
            mp.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Utils.sendLocalBroadcast("action.STOP", this, null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Utils.logMessage("e", "MediaPlayerService", "playback error " + what + "/" + extra);
        releasePlayer();
        return true;
    }

    public String getCid() {
        return cid;
    }

    public boolean isPrepared() {
        return mediaPlayer != null && prepared;
    }

    public boolean isPlaying() {
        return isPrepared() && mediaPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Plays the current source, preparing it again after stopPlayback.
     */
    public void play() {
        if (isPrepared()) {
            mediaPlayer.start();
        } else if (mediaPlayer == null && path.length() > 0) {
            startSource();
        } else {
            playWhenPrepared = true;
        }
    }

    public void pause() {
        playWhenPrepared = false;
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void stopPlayback() {
        playWhenPrepared = false;
        releasePlayer();
    }

    private void releasePlayer() {
        prepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
                // stop is not allowed before prepare; release still is
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
