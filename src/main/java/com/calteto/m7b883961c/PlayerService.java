/*
 * Runs radio playback as a foreground service whose single media-style notification and media
 * session follow the player state in ConfigSingleton. onCreate builds one shared notification
 * builder, and each state method swaps its three actions (Alarm, Play or Pause, Song History)
 * before the notification is posted again under the same ID. INTENT_START has to come first: it
 * puts the service in the foreground, starts the now-playing poll and registers the
 * ConfigSingleton listeners that later play, stop, error and cut events go through. The poll
 * thread fetches track data every five seconds and caches artwork bitmaps by URL.
 */
package com.calteto.m7b883961c;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    /**
     * START, PLAY, PAUSE and QUIT are read by onStartCommand; ALARM and HISTORY are only set as
     * actions on intents aimed at MainActivity.
     */
    public static final String INTENT_START = "com.calteto.m7b883961c.player.intent.start";
    public static final String INTENT_PLAY = "com.calteto.m7b883961c.player.intent.play";
    public static final String INTENT_PAUSE = "com.calteto.m7b883961c.player.intent.pause";
    public static final String INTENT_QUIT = "com.calteto.m7b883961c.player.intent.quit";
    public static final String INTENT_ALARM = "com.calteto.m7b883961c.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.calteto.m7b883961c.player.intent.history";
    /**
     * The BROADCAST_ actions are sent through LocalBroadcastManager, so only receivers inside this
     * process get them.
     */
    public static final String BROADCAST_UPDATE = "com.calteto.m7b883961c.player.broadcast.update";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m7b883961c.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m7b883961c.player.broadcast.audio.buffering";
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m7b883961c.player.broadcast.audio.play";
    public static final String ACTION_MAIN = "com.calteto.m7b883961c.player.action.main";

    private MediaSessionCompat mSession;
    /**
     * Shared by every get*Notification method, so the title, text and icon set by updateNowPlaying
     * stay in place when the actions and content info change.
     */
    private NotificationCompat.Builder builder;
    /**
     * startForeground and every notify call use this ID, so each update replaces the one
     * notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1337;
    private NotificationManager notificationManager;
    private PendingIntent historyIntent;
    private PendingIntent alarmIntent;
    private ConfigSingleton configSingleton;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    private MemoryCache cache = new MemoryCache();

    /**
     * The now-playing poll thread; interrupting it makes the poll quit its Looper on the next
     * tick.
     */
    private Thread thread = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // in case of app being swiped from recents
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);
        if (this.thread != null) {
            this.thread.interrupt();
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the catch keeps the rest of the teardown running.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkStateReceiver);
        unregisterReceiver(phoneStateReceiver);
        mSession.release();
        if (this.thread != null) {
            this.thread.interrupt();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Connectivity and phone-state changes go to the two receivers for the whole life of the
        // service.
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();
        // These receivers are unregistered in onTaskRemoved and onDestroy.
        registerReceiver(networkStateReceiver, filter);
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        /* Setup Intents */
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(ACTION_MAIN);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification body opens MainActivity in a new task, with the old task
        // cleared.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, mainIntent, 0);

        final Intent quitIntent = new Intent(this, PlayerService.class);
        quitIntent.setAction(INTENT_QUIT);
        // Routes the cancel button of the media style back into onStartCommand as INTENT_QUIT.
        PendingIntent closeIntent = PendingIntent.getService(this, 0, quitIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent alarmIntent = new Intent(this, MainActivity.class);
        alarmIntent.setAction(INTENT_ALARM);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The alarm and history PendingIntents both use request code 0, but their actions differ,
        // so the system keeps them as two separate PendingIntents.
        this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        final Intent historyIntent = new Intent(this, MainActivity.class);
        historyIntent.setAction(INTENT_HISTORY);
        historyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        configSingleton.getIsMusicPlaying();

        /* Notification Channel Initialization */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "Playback Notification";
            // IMPORTANCE_LOW lets the notification update every five seconds without making a
            // sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("media_playback_channel", name, importance);
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The session token handed to MediaStyle links the notification with this session, whose
        // playback state onStartCommand and the listeners set.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        /* Notification create */
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setCancelButtonIntent(closeIntent)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(closeIntent)
                        .setShowActionsInCompactView(0,1,2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Clears the actions first so that there are always exactly three, which keeps the compact
     * view indices valid; the middle action sends INTENT_PLAY.
     */
    private NotificationCompat.Builder getPlayNotification() {
        /* Setup Intents */
        final Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);
        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);
        return builder.setContentInfo("Stopped");
    }

    /**
     * Same actions as the stopped state, with Play still in the middle; only the content info
     * changes, to bold "Buffering...".
     */
    private NotificationCompat.Builder getBufferingNotification() {
        /* Setup Intents */
        final Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        final PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);
        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", pendingPlayIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);
        return builder.setContentInfo(Html.fromHtml("<b>Buffering...</b>"));
    }

    /**
     * The middle action becomes Pause, which sends INTENT_PAUSE back to this service.
     */
    private NotificationCompat.Builder getPauseNotification() {
        /* Setup Intents */
        final Intent pauseIntent = new Intent(this, PlayerService.class );
        pauseIntent.setAction(INTENT_PAUSE);
        final PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);
        builder.mActions.clear();
        builder.addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent);
        builder.addAction(R.drawable.exomedia_ic_pause_white, "Pause", pendingPauseIntent);
        builder.addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent);
        return builder.setContentInfo("Now Playing");
    }

    /**
     * Changes only the text and the large icon, so whichever action set the last state method
     * chose stays on the notification.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String desc, Bitmap icon) {
        return builder.setContentTitle(title)
                .setContentText(desc)
                .setLargeIcon(icon);
    }

    /**
     * Called from the poll thread; because the ID is the same, this replaces the foreground
     * notification in place.
     */
    private void updateNowPlaying(String title, String desc, Bitmap icon) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, desc, icon).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // safety checks
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        configSingleton.setParentContext(this.getBaseContext());

        // This branch must run before any other command: bindAudioEvents registers the listeners
        // that drive every later notification change.
        if (intent.getAction().equals(INTENT_START)) {
            final NotificationCompat.Builder notification = getPlayNotification();
            startForeground(NOTIFICATION_ID, notification.build());
            startUpdaterThread();
            bindAudioEvents();
        }

        // Play shows the buffering state at once; the switch to playing comes later, through the
        // onPlay listener, once ConfigSingleton reports that media is playing.
        if (intent.getAction().equals(INTENT_PLAY)) {

            // set buffering state
            final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
            // Position 0 and speed 0 are passed, because a live stream has no position to report.
            mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));

            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            configSingleton.startMedia();
        }
        if (intent.getAction().equals(INTENT_PAUSE)) {
            configSingleton.stopMedia();
        }
        // Drops the foreground state and removes the notification before the service stops itself.
        if (intent.getAction().equals(INTENT_QUIT)) {
            configSingleton.stopMedia();
            stopForeground(true);
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * All four listeners share one PlaybackState.Builder and run whenever ConfigSingleton calls
     * them.
     */
    private void bindAudioEvents() {
        final PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder();
        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                // The Play version is posted first, so that after stopForeground(false) the
                // notification left on screen offers Play.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 0).build()));
            }
        });
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                // Playback brings the service back to the foreground that onStop and onError left.
                startForeground(NOTIFICATION_ID, getPauseNotification().build());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(playbackStateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, 0, 0).build()));
            }
        });
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A connection error shows Play and leaves the foreground, but sends no broadcast
                // and does not change the session state.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // A cut stream is shown as buffering while ReconnectThread retries in the
                // background.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });
    }

    /**
     * The thread runs its own Looper, so the delayed Runnable runs on this background thread and
     * the network calls for track data and artwork never run on the main thread.
     */
    private void startUpdaterThread() {

        this.thread = new Thread() {
            public void run() {
                Looper.prepare();
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After an interrupt the poll ends with its Looper.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }
                        // While playing, each tick fetches the current track, updates the
                        // notification and then sends BROADCAST_UPDATE.
                        if (configSingleton.isPlaying) {
                            JSONObject jsonResults = APIManager.getDataFromServer("NowPlaying");
                            String imgUrl = "";
                            String title = "";
                            String desc = "";
                            if (jsonResults != null) {
                                try {
                                    JSONObject track = jsonResults.getJSONObject("current_track");
                                    String combinedTitle = track.getString("title");
                                    // A title is split on " - " into artist and song: "Artist -
                                    // Song" gives desc "Artist" and title "Song".
                                    if (!combinedTitle.contains(" - ")) {
                                        title = track.getString("title");
                                    } else {
                                        String[] nameArtist = track.getString("title").split(" - ");
                                        // "A - B - C" splits into three parts and shows desc "A",
                                        // title "B"; " - " alone splits into no parts, leaving
                                        // both empty.
                                        switch (nameArtist.length) {
                                            case 0:
                                                break;
                                            case 1:
                                                title = nameArtist[0];
                                                break;
                                            default:
                                                desc = nameArtist[0];
                                                title = nameArtist[1];
                                                break;
                                        }
                                    }
                                    // Track artwork is used only in live mode when the artwork
                                    // setting is neither null nor "none"; otherwise the logo is
                                    // shown.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        imgUrl = track.getString("artwork_url_large");
                                        updateNowPlaying(title, desc, getBitmapFromURL(imgUrl));
                                    } else {
                                        imgUrl = configSingleton.getLogoImage();
                                        updateNowPlaying(title, desc, getBitmapFromURL(imgUrl));
                                    }
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            // When nothing is playing, the notification is reset to empty text
                            // with the logo.
                            updateNowPlaying("","",getBitmapFromURL(configSingleton.getLogoImage()));
                        }
                        // Each tick posts the next one 5000 ms later, unless the thread has been
                        // interrupted.
                        if (!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        }
                    }
                }, 5000);
                // Blocks here, running the posted ticks, until the Looper is quit.
                Looper.loop();

            }
        };

        thread.start();
    }

    /**
     * Returns the cached bitmap for this exact URL string if there is one; otherwise it downloads
     * and decodes the image and stores it under that string.
     */
    private Bitmap getBitmapFromURL(String src)  {
        try {

            Bitmap img = cache.get(src);

            if (img != null) {
                return img;
            } else {
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                cache.put(src, myBitmap);
                return myBitmap;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}
