/*
 * Holds one process-wide object that loads the station's settings from resources, owns the
 * stream's MediaPlayer and a sleep timer, and reports playback changes to at most one listener of
 * each kind. startMedia builds the player once and attaches its prepare and completion callbacks.
 * Every start or reconnect then goes through prepareStream, whose asynchronous prepare later
 * starts playback and sets isPlaying. stopMedia resets the player and keeps it, while forceStop
 * and connectionError release it, so the next startMedia builds a new one. setParentContext must
 * run before any stream is prepared, because the URLs are null until then.
 */
package com.calteto.m638506fda;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Shared state of the app: the station's settings, the stream's MediaPlayer with its listeners,
 * and the sleep timer.
 */
public class ConfigSingleton {

    /**
     * Built lazily by getInstance and dropped by resetInstance. The next getInstance then returns
     * a new object with no settings, player, listeners or timer.
     */
    private static ConfigSingleton instance;

    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private boolean live;
    String artwork;

    // True from the stream's first start until playback is stopped, also while reconnecting.
    public boolean isPlaying = false;

    /**
     * Null until startMedia runs. stopMedia resets it but keeps it; forceStop releases it and sets
     * it back to null.
     */
    private MediaPlayer mediaPlayer;

    /**
     * One listener per kind: each setter replaces the previous one, and every call site checks for
     * null, so a listener that was never set simply goes unheard.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    private CountDownTimer countDownTimer;
    /**
     * A deadline on the elapsedRealtime clock, so the remaining time is computed on demand rather
     * than taken from the timer's ticks.
     */
    private long countDownEnd;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        Resources res = context.getResources();
        streamUrl = res.getString(R.string.stream_url);
        apiUrl = res.getString(R.string.api_url);
        logoImage = res.getString(R.string.logo_image);
        live = res.getBoolean(R.bool.live);
        artwork = res.getString(R.string.artwork);
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getLogoImage() {
        return logoImage;
    }

    public boolean getLive() {
        return live;
    }

    public String getArtwork() {
        return artwork;
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    public void startMedia() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    // Set only after start(), so the flag stays false during the very first
                    // buffering.
                    isPlaying = true;
                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });
            // A live stream ends only when it is cut.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // A completion counts as a cut only while playback is still wanted.
                    if (isPlaying && onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });
        }
        // On an existing player this skips creation and only prepares again, with its callbacks
        // still attached.
        prepareStream();
    }

    // Only while playback is wanted: a stop during the reconnects stays stopped.
    public void reconnectMedia() {
        if (mediaPlayer != null && isPlaying) {
            prepareStream();
        }
    }

    private void prepareStream() {
        try {
            // setDataSource is allowed only in the Idle state, and reset returns the player there
            // from any state, including the middle of a prepare.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(streamUrl);
            // Returns at once, and onPrepared starts playback later. If setDataSource throws, the
            // player stays idle and no listener is told.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopMedia() {
        if (mediaPlayer != null) {
            // Uses reset rather than release, so the player and its callbacks are reused by the
            // next startMedia.
            mediaPlayer.reset();
        }
        isPlaying = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    // The connection is lost: the player goes, and only the connection error listener hears it.
    void connectionError() {
        // Releasing sets mediaPlayer to null, so a later reconnectMedia does nothing and
        // startMedia must build a fresh player.
        forceStop();
        isPlaying = false;
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    public void forceStop() {
        if (mediaPlayer != null) {
            // Frees the player but leaves isPlaying and all listeners as they were.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public boolean getMediaPlayerPlaying() {
        // Reflects the player itself, so it is false while buffering or reconnecting even when
        // isPlaying is true.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Starts the shared sleep timer. At zero it sends the service INTENT_PAUSE, as the Pause
     * action does.
     */
    public void setCountDownTimer(long millis, Context context) {
        // Cancelling first keeps at most one timer running.
        cancelCountDownTimer();
        // The application context outlives any activity, so the timer keeps no activity alive.
        final Context appContext = context.getApplicationContext();
        // For example, 60000 ms set at elapsedRealtime 5000 gives an end of 65000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisLeft) {
            }

            @Override
            public void onFinish() {
                // Cleared before the intent is sent, so getCountDownTimer returns null once the
                // timer has fired.
                countDownTimer = null;
                appContext.startService(new Intent(appContext, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDowndRemains() {
        // Continuing the example: at 25000 this returns 40000, and past 65000 the clamp gives 0
        // instead of a negative value.
        return Math.max(0, countDownEnd - SystemClock.elapsedRealtime());
    }

    public void cancelCountDownTimer() {
        // With no timer running this does nothing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
