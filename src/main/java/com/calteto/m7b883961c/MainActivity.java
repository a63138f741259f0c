/*
 * Loads the station settings from the application context, asks PlayerService to start with
 * INTENT_START, and from then on talks to the service only by sending actions through
 * startService. A local broadcast receiver turns the service's buffering, play and stop broadcasts
 * into the play button's label, while the first label and each click read the shared player's
 * state directly. The sleep and history screens replace the container fragment, either from their
 * buttons or at creation when the launch intent carries INTENT_ALARM or INTENT_HISTORY.
 */
package com.calteto.m7b883961c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The launcher: starts PlayerService, drives it with the play button and shows the sleep timer and
 * song history screens. The notification opens it with INTENT_ALARM or INTENT_HISTORY.
 */
public class MainActivity extends AppCompatActivity {

    Button playButton;

    /**
     * With the filter below, the only other action that arrives is the stop broadcast, which shows
     * Play.
     */
    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PlayerService.BROADCAST_AUDIO_BUFFERING.equals(intent.getAction())) {
                playButton.setText("Buffering...");
            } else if (PlayerService.BROADCAST_AUDIO_PLAY.equals(intent.getAction())) {
                playButton.setText("Pause");
            } else {
                playButton.setText("Play");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final ConfigSingleton config = ConfigSingleton.getInstance();
        // Runs on every creation, so the settings are read again while the shared player, timer
        // and listeners are left as they are.
        config.setParentContext(getApplicationContext());
        sendToPlayer(PlayerService.INTENT_START);

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_AUDIO_BUFFERING);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        // Registered for exactly the three service broadcasts and unregistered in onDestroy, so
        // the button of a destroyed activity is never updated.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioReceiver, filter);

        playButton = findViewById(R.id.playButton);
        // The label starts from the player's real state because local broadcasts are not replayed
        // to a newly created activity.
        playButton.setText(config.getMediaPlayerPlaying() ? "Pause" : "Play");
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice depends on whether audio is actually playing, so a press during
                // buffering or after a cut sends INTENT_PLAY, not INTENT_PAUSE.
                sendToPlayer(config.getMediaPlayerPlaying() ? PlayerService.INTENT_PAUSE : PlayerService.INTENT_PLAY);
            }
        });
        findViewById(R.id.sleepButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SleepFragment());
            }
        });
        findViewById(R.id.historyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(new SongHistoryContentFragment());
            }
        });

        // A launch from a notification action shows the matching screen at once; any other action,
        // such as MAIN, shows neither screen.
        if (PlayerService.INTENT_ALARM.equals(getIntent().getAction())) {
            showFragment(new SleepFragment());
        } else if (PlayerService.INTENT_HISTORY.equals(getIntent().getAction())) {
            showFragment(new SongHistoryContentFragment());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioReceiver);
        super.onDestroy();
    }

    private void sendToPlayer(String action) {
        startService(new Intent(this, PlayerService.class).setAction(action));
    }

    private void showFragment(Fragment fragment) {
        // replace keeps one screen in the container, so opening the sleep screen again creates a
        // new SleepFragment, which must read the countdown from the singleton.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
