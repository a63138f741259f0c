/*
 * Retries a dropped stream on its own Looper thread: every 5 seconds it stops once ConfigSingleton
 * reports that the player is playing. Otherwise it calls reconnectMedia again.
 */
package com.calteto.m7b883961c;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        this.config = config;
    }

    @Override
    public void run() {
        Looper.prepare();
        // A one-element array, so that the anonymous Runnable can increment it.
        final int[] timesTried = {0};
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getMediaPlayerPlaying()) {
                    Thread.currentThread().interrupt();
                    Looper.myLooper().quit();
                }
                // Reconnect attempts run at 5, 10, 15, 20 and 25 s, with the count going 1 to 5;
                // at 30 s the count of 5 exceeds 4 and playback is stopped for good.
                if (!config.getMediaPlayerPlaying() && timesTried[0] > 4) {
                    config.stopMedia();
                    config.forceStop();
                    Thread.currentThread().interrupt();
                    Looper.myLooper().quit();
                }
                // Both exit paths interrupt this thread, and this check stops any further retry
                // from being posted.
                if (!ReconnectThread.this.isInterrupted() && timesTried[0] <= 4) {
                    timesTried[0]++;
                    config.reconnectMedia();
                    handler.postDelayed(this,5000);
                }
            }
        }, 5000);
        Looper.loop();
    }
}
