/*
 * Reads the call state from the broadcast and, when a call rings or is taken while audio plays,
 * calls stopMedia, which clears isPlaying and tells the stop listener, so NetworkStateReceiver
 * will not restart the stream afterwards.
 */
package com.calteto.m7b883961c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback when a call rings or is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();
        // An idle state or a missing extra does nothing.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.getMediaPlayerPlaying()) {
            config.stopMedia();
        }
    }
}
