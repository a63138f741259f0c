/*
 * Keeps one shared instance that loads the station settings from string and boolean resources,
 * owns a single MediaPlayer for the stream and a sleep countdown, and passes player callbacks on
 * to four optional listeners. startMedia resets the player, sets the stream source and prepares it
 * asynchronously; onPrepared then starts playback, sets isPlaying and notifies the play listener.
 * An error notifies the error listener, and a completion while isPlaying notifies the audio-cut
 * listener. setParentContext must run before startMedia or getApiUrl, otherwise the URLs are null.
 * stopMedia resets without releasing so the next startMedia reuses the player, while forceStop
 * releases it and the next startMedia builds a new one.
 */
package com.calteto.m7b883961c;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;

import java.io.IOException;

/**
 * Holds the station settings (res/values/config.xml), the stream player and the sleep timer, and
 * tells PlayerService of player events through its listeners.
 */
public class ConfigSingleton implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static ConfigSingleton instance;

    /**
     * In this class it becomes true in onPrepared and false in stopMedia; an error or a completion
     * leaves it as it was, which is how getIsMusicPlaying can differ from getMediaPlayerPlaying.
     */
    boolean isPlaying = false;

    private String streamUrl;
    private String apiUrl;
    private String logoImage;
    private String artwork;
    private boolean live;

    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left on the sleep timer, refreshed by each onTick and zeroed in onFinish;
     * cancelCountDownTimer does not reset it, so after a cancel it keeps the last tick.
     */
    private long countDownRemains;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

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

    /**
     * Created lazily and synchronized on the class, so threads racing here get the same object;
     * resetInstance takes the same lock.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * The next getInstance then starts with no settings, player, timer or listeners; the old
     * player is neither released nor stopped, and holders of the old reference keep using it.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * Only copies values out of the resources; the context itself is not kept, so any context with
     * the app's resources will do.
     */
    public void setParentContext(Context context) {
        streamUrl = context.getString(R.string.stream_url);
        apiUrl = context.getString(R.string.api_url);
        logoImage = context.getString(R.string.logo_image);
        artwork = context.getString(R.string.artwork);
        live = context.getResources().getBoolean(R.bool.live);
    }

    public boolean getLive() {
        return live;
    }

    public String getArtwork() {
        return artwork;
    }

    public String getLogoImage() {
        return logoImage;
    }

    /**
     * APIManager concatenates the endpoint name straight onto this value without adding a
     * separator.
     */
    String getApiUrl() {
        return apiUrl;
    }

    /**
     * Prepares the stream asynchronously; onPrepared starts it.
     */
    public void startMedia() {
        // The player and its three listeners are set up once and reused; the reset below returns
        // it to the idle state, so setDataSource is allowed even after an earlier stream.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
        }
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(streamUrl);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failing setDataSource is reported through the same path as a player error, so the
            // connection-error listener fires synchronously and isPlaying keeps its value.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void reconnectMedia() {
        startMedia();
    }

    /**
     * reset keeps the player object for reuse; the stop listener fires even when no player was
     * ever created.
     */
    public void stopMedia() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        isPlaying = false;
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Unlike stopMedia, this leaves isPlaying as it is and tells no listener.
     */
    public void forceStop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * True only while audio is actually coming out, whereas getIsMusicPlaying stays true through a
     * cut or a pending reconnect.
     */
    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        isPlaying = true;
        if (onPlayMediaListener != null) {
            onPlayMediaListener.onPlay();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    /**
     * The stream ended while it should play: an audio cut. isPlaying stays true so the reconnect
     * and the now-playing poll go on.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A completion while playback is not wanted, with isPlaying false, notifies no one.
        if (isPlaying && onAudioCutListener != null) {
            onAudioCutListener.onCompletion();
        }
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

    /**
     * Stops playback through PlayerService's INTENT_PAUSE when millis have passed.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Any running timer is cancelled first, so only one countdown at a time can send
        // INTENT_PAUSE.
        cancelCountDownTimer();
        countDownRemains = millis;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownRemains = millisUntilFinished;
            }

            @Override
            public void onFinish() {
                // Cleared before the service is started, so getCountDownTimer reads null once the
                // countdown has ended.
                countDownTimer = null;
                countDownRemains = 0;
                // Playback stops by sending INTENT_PAUSE to PlayerService, not by calling
                // stopMedia here.
                context.startService(new Intent(context, PlayerService.class).setAction(PlayerService.INTENT_PAUSE));
            }
        };
        // Assigned before start: a timer of 0 ms finishes within start().
        countDownTimer.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        return countDownRemains;
    }

    /**
     * Calling this twice, or with no timer, does nothing more because the field is cleared.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
