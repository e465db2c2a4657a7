/*
 * Plays a locally stored video full screen and reports how long it was watched. On resume it
 * prepares the file: when encryptedUrl contains a particular host string it AES-decrypts the bytes
 * into a sibling file named after contentId, and otherwise it passes the file to
 * Utils.encryptOrDecryptFile. It then starts or seeks playback from a position kept in default
 * SharedPreferences, and on pause it saves that position and runs the matching file step. Leaving
 * by the back button, the back key, completion or destruction goes through exitPlayback, which
 * posts a videoWatched JSON, while the finished flag keeps onDestroy from reporting a second time.
 * A touch shows the top bar for three seconds, and a local broadcast receiver closes the screen on
 * an app-wide close action.
 */
package com.cysaro.dronalite.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysaro.dronalite.Utils.Utils;
import com.cysaro.dronalite.custom.CustomVideoView;
import com.cysaro.dronalite.pauseResumeLibrary.AbstractAppPauseActivity;
import com.cysaro.ijp.R;

import app.notification.AppSession;
import app.notification.PreferenceHelper;
import org.cryptonode.jncryptor.AES256JNCryptor;
import app.data.AppDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class VideoPlayerDialog extends AbstractAppPauseActivity implements OnClickListener {
    public CustomVideoView videoView = null;
    public String videoPath;
    public String contentId;
    public String encryptedUrl;

    /**
     * Preference key for the resume position; it is a single constant, so every video shares the
     * same stored slot in default SharedPreferences.
     */
    public String positionKey = "currpos";
    public TextView categoryView;
    public ImageView backbutton;

    public int currentPosition;
    /**
     * Set to true once an exit path has already reported watch time and finished, so onDestroy
     * skips a second exitPlayback.
     */
    public boolean finished;

    public SharedPreferences pauseResumePrefs;
    public FinishReceiver receiver;
    public RelativeLayout topBar;
    public Timer hideTimer;
    public TimerTask hideTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new FinishReceiver();

        // Every extra read here must be present, because calling toString on a missing extra
        // throws and onCreate would fail before the layout is set.
        videoPath = getIntent().getExtras().get("path").toString();
        Integer.parseInt(getIntent().getExtras().get("position").toString());
        getIntent().getExtras().get("uid").toString();
        contentId = getIntent().getExtras().get("cid").toString();
        encryptedUrl = getIntent().getExtras().get("encrytUrl").toString();
        String categoryName = getIntent().getExtras().get("title").toString();

        AppSession.getInstance().getMetaVO().getApplicationVO();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.videodisplay);

        videoView = (CustomVideoView) findViewById(R.id.VideoView);
        topBar = (RelativeLayout) findViewById(R.id.topBar);
        categoryView = (TextView) findViewById(R.id.categoryname);
        backbutton = (ImageView) findViewById(R.id.back);

        categoryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSession.getInstance().getHeaderTextSize());
        backbutton.setScaleType(ScaleType.FIT_START);
        backbutton.setOnClickListener(this);
        // The top bar starts hidden and only appears after a touch, through onTouchEvent.
        topBar.setVisibility(View.GONE);
        Utils.setLayoutHeightFraction(topBar, this);
        Typeface font2 = Typeface.createFromAsset(getAssets(), "Montserrat_Regular.ttf");
        categoryView.setTypeface(font2);
        categoryView.setText(Utils.decodeUnicodeEscapes(categoryName));
        finished = false;
        // Resets the shared position to 0, so the first onResume takes the startPlayback branch
        // instead of only seeking.
        savePosition(0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

    private void registerLocalReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            // Priority 1 is applied to the filter before Utils registers it for the close-app
            // action.
            filter.setPriority(1);
            filter.addAction("finish_all_activities_close_app");
            Utils.registerLocalReceiver(this, filter, receiver);
        } catch (Exception e) {
            Utils.logException(e, "registerLocalBroadCastManager", VideoPlayerDialog.class.getSimpleName());
        }
    }

    public class FinishReceiver extends BroadcastReceiver {

        public FinishReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without an action makes getAction return null, and the resulting
                // exception is caught and logged instead of crashing the receiver.
                if (intent.getAction().equals("finish_all_activities_close_app")) {
                    VideoPlayerDialog.this.finish();
                }
            } catch (Exception e) {
                Utils.logException(e, "onReceive", VideoPlayerDialog.class.getSimpleName());
            }
        }
    }

    /**
     * Each call cancels any pending hide and schedules a new one, so repeated touches keep pushing
     * the hide back by 3000 ms from the latest touch.
     */
    public final void scheduleTopBarHide() {
        cancelTopBarHide();
        hideTimer = new Timer();
        hideTask = new TimerTask() {
            @Override
            public void run() {
                // The Timer runs its task on a background thread, so the view change is posted
                // back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setTopBarHidden(true);
                    }
                });
            }
        };
        hideTimer.schedule(hideTask, 3000);
    }

    public final void cancelTopBarHide() {
        // hideTask and hideTimer are always assigned together in scheduleTopBarHide, so checking
        // only the timer is enough to guard both.
        if (hideTimer != null) {
            hideTask.cancel();
            hideTimer.cancel();
        }
    }

    /**
     * Called from onPause. The position is read before pausing, so the value stored reflects where
     * playback actually was.
     */
    public final void savePlaybackState() {
        currentPosition = videoView.getCurrentPosition();
        if (videoView.isPlaying()) {
            videoView.pause();
            // Reports the partial watch time without finishing the activity, since the screen may
            // only be going into the background.
            exitPlayback(false, false);
        }
        savePosition(currentPosition);
        File file = new File(videoPath);
        if (file.exists()) {
            if (!encryptedUrl.contains("files.contentstore.example")) {
                Utils.encryptOrDecryptFile(file, false, false, false);
            } else {
                // Builds a sibling path in the same folder named after the content id; for
                // example, videoPath "/data/v/abc.enc" with contentId "42" gives "/data/v/42.mp4".
                String videopath = videoPath.substring(0, videoPath.lastIndexOf('/') + 1) + contentId + ".mp4";
                try {
                    byte[] fileBytes = PreferenceHelper.readFileBytes(file);
                    AES256JNCryptor obj = new AES256JNCryptor();
                    String secretKey = "VIDEO_ENCRYPTION_KEY_PLACEHOLDER";
                    // Encrypts the whole file in memory with a password-derived AES-256 key, so
                    // memory use grows with the video size.
                    byte[] playData = obj.encryptData(fileBytes, secretKey.toCharArray());
                    // Write to path
                    FileOutputStream fOut = new FileOutputStream(videopath);
                    try {
                        fOut.write(playData);
                    } finally {
                        fOut.close();
                    }
                } catch (Exception e) {
                    Utils.logException(e, "manuallyStop", VideoPlayerDialog.class.getSimpleName());
                }
            }
        }
    }

    /**
     * Seconds are taken by integer division, so 125400 ms becomes 125. Anything under one second
     * gives 0, in which case nothing is stopped or reported, though finishing still happens when
     * requested.
     */
    public final void exitPlayback(boolean watchedFully, boolean finishActivity) {
        int durationSeconds = watchedFully
                ? videoView.getDuration() / 1000
                : videoView.getCurrentPosition() / 1000;
        if (durationSeconds > 0) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            // Sends the videoWatched JSON for durationSeconds through Utils.startFetchTask.
            Utils.startFetchTask(this, buildWatchedJson(durationSeconds));
        }
        if (finishActivity) {
            finish();
        }
    }

    public final void startPlayback(File file) {
        // The window format and media controller are set up before the path is given, so the
        // controller is in place when the video view prepares the file.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Create media controller
        attachMediaController();
        // Attach video view to file
        if (file.exists()) {
            try {
                // Only reached when the file exists; if it does not, the listeners are still
                // attached but no source is set.
                videoView.setVideoPath(file.getAbsolutePath());
                videoView.requestFocus();
            } catch (Exception ex) {
                Utils.reportError(9010, "URL " + videoPath + " Error:" + ex, AppSession.getInstance().getDeviceId(this), this, ex);
                Utils.logException(ex, "", "");
            }
        }
        // Handle completion
        videoView.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Marks the exit as handled before exitPlayback finishes the activity, so
                // onDestroy does not report again.
                finished = true;
                exitPlayback(true, true);
            }
        });
        // Handle playback error
        videoView.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utils.reportError(285, "URL " + videoPath + " Error:" + what, AppSession.getInstance().getDeviceId(VideoPlayerDialog.this), VideoPlayerDialog.this, null);
                // Returning false lets MediaPlayer carry on with its default error handling, which
                // then calls the completion listener.
                return false;
            }
        });
    }

    /**
     * Produces {"type":"videoWatched","data":{uid, channelid, cid, time_spent, watch_from:"App"}},
     * with time_spent as a string. If a lookup throws, "data" is never attached because it is put
     * last, and only the partial object is returned.
     */
    public final String buildWatchedJson(int durationSeconds) {
        JSONObject videoWatchedJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        try {
            videoWatchedJson.put("type", "videoWatched");
            dataJson.put("uid", AppDatabase.getInstance().getUserId(AppSession.getInstance().getDeviceId(this)));
            dataJson.put("channelid", AppDatabase.getInstance().getChannelId(AppSession.getInstance().getDeviceId(this), this));
            dataJson.put("cid", contentId);
            dataJson.put("time_spent", durationSeconds + "");
            dataJson.put("watch_from", "App");
            videoWatchedJson.put("data", dataJson);
        } catch (Exception e) {
            Utils.logException(e, "putVideoWatchedJSON", VideoPlayerDialog.class.getSimpleName());
        }
        return videoWatchedJson.toString();
    }

    public final void savePosition(int position) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        Editor editor = settings.edit();
        editor.putInt(positionKey, position);
        // apply writes the position asynchronously, so the call returns before the value reaches
        // disk.
        editor.apply();
    }

    public final void attachMediaController() {
        final MediaController mc = new MediaController(this);
        // The first controller set here is replaced on the next line, so mc is the controller that
        // stays attached to the video view.
        videoView.setMediaController(new MediaController(this) {
            @Override
            public void hide() {
                mc.show();
            }
        });
        videoView.setMediaController(mc);
    }

    @Override
    public void onBackPressed() {
        finished = true;
        exitPlayback(false, true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finished = true;
                exitPlayback(false, true);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The controller is rebuilt before the superclass handles the new configuration.
        attachMediaController();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Covers exits that did not pass through back, the back button or completion; it reports
        // the current position and calls finish.
        if (!finished) {
            exitPlayback(false, true);
        }
        cancelTopBarHide();
        Utils.unregisterLocalReceiver(this, receiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.reportTimeSpentOnScreenSleep(this);
        savePlaybackState();
    }

    @Override
    public void onResume() {
        File file = new File(videoPath);
        if (file.exists()) {
            if (!encryptedUrl.contains("files.contentstore.example")) {
                Utils.encryptOrDecryptFile(file, false, false, false);
            } else {
                // Same sibling path as in savePlaybackState, so decryption writes to the file that
                // pause later re-encrypts into.
                String videopath = videoPath.substring(0, videoPath.lastIndexOf('/') + 1) + contentId + ".mp4";
                try {
                    byte[] fileBytes = PreferenceHelper.readFileBytes(file);
                    AES256JNCryptor obj = new AES256JNCryptor();
                    String secretKey = "VIDEO_ENCRYPTION_KEY_PLACEHOLDER";
                    byte[] playData = obj.decryptData(fileBytes, secretKey.toCharArray());
                    // Write to path
                    FileOutputStream fOut = new FileOutputStream(videopath);
                    try {
                        fOut.write(playData);
                    } finally {
                        fOut.close();
                    }
                } catch (Exception e) {
                    Utils.logException(e, "onResume", VideoPlayerDialog.class.getSimpleName());
                }
            }
        }
        if (videoView != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            int position = settings.getInt(positionKey, 0);
            try {
                // A stored position of 0 means a fresh start, so the source is attached and
                // playback begins. For any other value only seekTo runs, relying on the video view
                // set up earlier.
                if (position == 0) {
                    startPlayback(file);
                    videoView.start();
                }
                videoView.seekTo(position);
            } catch (Exception ex) {
                Utils.reportError(9010, "URL " + videoPath + " Error:" + ex, AppSession.getInstance().getDeviceId(this), this, ex);
                Utils.logException(ex, "", "");
            }
        }
        pauseResumePrefs = getSharedPreferences("pause_resume_info_Pref", Context.MODE_PRIVATE);
        Utils.onAppResumed(this, pauseResumePrefs);
        // Registered on each resume, once, so that the close-app broadcast finishes this screen;
        // onDestroy unregisters it.
        Utils.unregisterLocalReceiver(this, receiver);
        registerLocalReceiver();
        Utils.refreshAppState();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Schedules the hide before showing the bar, so the bar is always visible for a full
            // 3000 ms after each press.
            scheduleTopBarHide();
            setTopBarHidden(false);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Only switches between VISIBLE and GONE; if the bar is INVISIBLE, neither branch changes it.
     */
    public final void setTopBarHidden(boolean hidden) {
        if (hidden) {
            if (topBar.getVisibility() == View.VISIBLE) {
                topBar.setVisibility(View.GONE);
            }
        } else {
            if (topBar.getVisibility() == View.GONE) {
                topBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
