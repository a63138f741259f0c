/*
 * On each broadcast it checks the active network and, if that network is connected while playback
 * is wanted but no audio is sounding, restarts the stream through reconnectMedia.
 */
package com.calteto.m7b883961c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reconnects the stream when the network is back while playback should run.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Requiring isPlaying skips a stream the user stopped, and requiring a silent player
        // avoids resetting a stream that still works.
        if (networkInfo != null && networkInfo.isConnected() && config.isPlaying && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
