/*
 * Drives the app through Robolectric: each test builds MainActivity with a launch action, takes
 * the service intent it sent to build and start PlayerService, then hands later startService
 * intents to that same service by hand with rising start ids. A StationServer on the default port
 * serves a three-line playlist. ShadowMediaPlayer registrations decide how long the stream lasts,
 * how long preparing takes, or that setDataSource throws. The checks read the notification, the
 * play button, the media session state and the singleton's player state. Where background threads
 * poll or fetch, await sleeps and moves the main looper until the expected state appears.
 */
package com.calteto.m7b883961c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import station.StationServer;

/**
 * Runs the app as the phone would: MainActivity, the PlayerService intents that it and the
 * notification send, the player stand-in (ShadowMediaPlayer) and the station stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {

    private static final String STREAM = "http://localhost:8765/stream";
    /**
     * The id under which the tests look up the service's notification.
     */
    private static final int NOTIFICATION_ID = 1337;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private StationServer station;
    private ActivityController<MainActivity> app;
    private ServiceController<PlayerService> player;
    /**
     * Each startCommand gets a new id, so open and deliver never reuse one.
     */
    private int startId = 1;

    @Before
    public void startStation() throws IOException {
        File playlist = folder.newFile("playlist.txt");
        Files.write(playlist.toPath(), Arrays.asList("Artist One - Song One", "Solo", "Artist Three - Song Three"));
        // The playlist has two lines with an artist and a title split by a dash and one line with
        // no dash; the history and now-playing tests read them back as titles and artists.
        station = new StationServer(StationServer.DEFAULT_PORT, playlist.getPath(), 600);
        // By default the stream lasts an hour and prepares at once, so playback starts as soon as
        // the looper runs.
        streamLasts(3_600_000, 0);
    }

    @After
    public void stopStation() {
        station.stop();
        // Dropping the singleton gives the next test fresh settings, player and listeners.
        ConfigSingleton.resetInstance();
    }

    private void streamLasts(int millis, int prepareMillis) {
        // A new registration for the same source replaces the earlier one, which is how tests
        // change the stream partway through.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(millis, prepareMillis));
    }

    /** Opens MainActivity with the action and starts PlayerService with the intent it sent. */
    private void open(String action) {
        // setup takes the activity through create, start and resume; the INTENT_START sent from
        // onCreate is captured, not run.
        app = Robolectric.buildActivity(MainActivity.class, new Intent(action)).setup();
        // The service is built from that captured intent, so its first onStartCommand sees
        // INTENT_START.
        player = Robolectric.buildService(PlayerService.class, shadowOf(application).getNextStartedService()).create().startCommand(0, startId++);
    }

    /** Hands the intents sent to PlayerService over to it and runs what they posted. */
    private void deliver() {
        Intent intent;
        // Drains every captured intent in order, whether the activity, the singleton's timer or
        // the test sent it.
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            player.withIntent(intent).startCommand(0, startId++);
        }
        // Idling afterwards runs what the commands posted, such as a prepare with no delay
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        application.startService(new Intent(application, PlayerService.class).setAction(action));
        deliver();
    }

    private void pressPlay() {
        app.get().playButton.performClick();
        deliver();
    }

    private Notification notification() {
        // Returns null once the service has cancelled the notification, which the quit and swipe
        // tests check.
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
    }

    private static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    private void assertShowsPlay() {
        assertEquals("Stopped", text(notification(), Notification.EXTRA_INFO_TEXT));
        // actions[1] is the middle notification button, labelled Play or Pause.
        assertEquals("Play", notification().actions[1].title.toString());
    }

    private int sessionState() {
        // Reads the service's private session by field name, so renaming mSession breaks these
        // tests.
        MediaSessionCompat session = ReflectionHelpers.getField(player.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    /** Moves the clock by step until the background threads bring the condition about. */
    private void await(Duration step, BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms real sleep, about 10 seconds, each also moving the looper
        // clock by step; Duration.ZERO runs only what is already due.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
        // Fails when the condition is still false after the last round.
        assertTrue(condition.getAsBoolean());
    }

    private static boolean reconnecting() {
        // Looks for any live ReconnectThread in the process, so a test can wait for reconnect
        // attempts to end before the next test starts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof ReconnectThread);
    }

    @Test
    public void openingTheAppStartsThePlayerInTheForeground() {
        open(Intent.ACTION_MAIN);
        Notification notification = shadowOf(player.get()).getLastForegroundNotification();
        assertEquals("Stopped", text(notification, Notification.EXTRA_INFO_TEXT));
        // Three actions in this order: Alarm, Play or Pause, Song History.
        assertEquals(3, notification.actions.length);
        assertEquals("Alarm", notification.actions[0].title.toString());
        assertEquals("Play", notification.actions[1].title.toString());
        assertEquals("Song History", notification.actions[2].title.toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals("Play", app.get().playButton.getText().toString());
    }

    @Test
    public void playButtonPlaysThenPauses() {
        open(Intent.ACTION_MAIN);
        // A 100 ms prepare keeps the service buffering until the clock is moved.
        streamLasts(3_600_000, 100);
        pressPlay();
        assertEquals("Buffering...", app.get().playButton.getText().toString());
        assertEquals("Buffering...", text(notification(), Notification.EXTRA_INFO_TEXT));
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, sessionState());

        // Moving 100 ms finishes the prepare, so onPrepared starts playback and the play broadcast
        // relabels the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Pause", app.get().playButton.getText().toString());
        assertEquals("Now Playing", text(notification(), Notification.EXTRA_INFO_TEXT));
        assertEquals("Pause", notification().actions[1].title.toString());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());

        // The button now sends INTENT_PAUSE because the player reports that it is playing.
        pressPlay();
        assertEquals("Play", app.get().playButton.getText().toString());
        assertShowsPlay();
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // Playing again after a pause must keep the service in the foreground.
        pressPlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(player.get()).isForegroundStopped());
    }

    @Test
    public void connectionErrorPutsPlayBack() {
        open(Intent.ACTION_MAIN);
        // setDataSource now throws, so startMedia reports a connection error synchronously and
        // onPrepared never runs.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("no connection"));
        send(PlayerService.INTENT_PLAY);
        assertShowsPlay();
        // isPlaying was never set for this attempt, and the error path leaves it false.
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
    }

    @Test
    public void audioCutReconnectsFiveTimesThenStops() throws InterruptedException {
        // A one-second stream ends by itself, and the player reports that as a completion while
        // isPlaying is true, an audio cut.
        streamLasts(1000, 0);
        open(Intent.ACTION_MAIN);
        pressPlay();
        assertEquals("Pause", app.get().playButton.getText().toString());

        // From here on, every reconnect attempt fails at setDataSource.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("station gone"));
        // After 1000 ms the stream completes; the service shows buffering, but isPlaying stays
        // true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Buffering...", app.get().playButton.getText().toString());
        assertTrue(ConfigSingleton.getInstance().getIsMusicPlaying());

        long cut = android.os.SystemClock.uptimeMillis();
        // Steps of 5 s let the reconnect attempts run their course until the button shows Play.
        await(Duration.ofSeconds(5), () -> "Play".equals(app.get().playButton.getText().toString()));
        // The stop is expected no sooner than 30 s of looper time after the cut.
        assertTrue(android.os.SystemClock.uptimeMillis() - cut >= 30_000);
        assertFalse(ConfigSingleton.getInstance().getIsMusicPlaying());
        assertShowsPlay();
        // Waits, with the clock held still, until the reconnect thread has ended.
        await(Duration.ZERO, () -> !reconnecting());
    }

    @Test
    public void networkBackAfterCutReconnects() throws InterruptedException {
        streamLasts(1000, 0);
        open(Intent.ACTION_MAIN);
        pressPlay();
        // The stream has ended, so no audio plays while isPlaying stays true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // The next connection gets an hour-long stream.
        streamLasts(3_600_000, 0);
        // The connectivity broadcast reaches NetworkStateReceiver, which finds isPlaying with no
        // audio and reconnects.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Pause", app.get().playButton.getText().toString());
        await(Duration.ofSeconds(5), () -> !reconnecting());
    }

    @Test
    public void phoneCallStopsPlayback() {
        open(Intent.ACTION_MAIN);
        pressPlay();
        // An idle call state must leave playback alone.
        Intent idle = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        application.sendBroadcast(idle);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ConfigSingleton.getInstance().getMediaPlayerPlaying());

        // Ringing makes PhoneStateReceiver call stopMedia, whose stop listener updates the button
        // and the notification.
        Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
        application.sendBroadcast(ringing);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Play", app.get().playButton.getText().toString());
        assertShowsPlay();
    }

    /** The images that the now-playing poll fetched for the notification. */
    private Bitmap downloaded(String url) {
        // Reads the service's private cache field, which holds the downloaded images.
        return ReflectionHelpers.<MemoryCache>getField(player.get(), "cache").get(url);
    }

    @Test
    public void nowPlayingShowsTheStationsTrackWhilePlaying() throws InterruptedException {
        open(Intent.ACTION_MAIN);
        pressPlay();
        // The poll runs on a background thread, so the clock moves until the notification shows
        // the title from the first playlist line.
        await(Duration.ofSeconds(5), () -> "Song One".equals(text(notification(), Notification.EXTRA_TITLE)));
        assertEquals("Artist One", text(notification(), Notification.EXTRA_TEXT));
        assertNotNull(notification().getLargeIcon());
        // The first track's artwork has been fetched and cached, while the logo has not been
        // fetched yet.
        assertNotNull(downloaded("http://localhost:8765/art/0.png"));
        assertNull(downloaded(ConfigSingleton.getInstance().getLogoImage()));

        pressPlay();
        // After the pause, the poll clears the title and artist and fetches the logo.
        await(Duration.ofSeconds(5), () -> "".equals(text(notification(), Notification.EXTRA_TITLE)));
        assertEquals("", text(notification(), Notification.EXTRA_TEXT));
        assertNotNull(downloaded(ConfigSingleton.getInstance().getLogoImage()));
    }

    @Test
    public void quitStopsPlaybackAndTheService() throws InterruptedException {
        open(Intent.ACTION_MAIN);
        pressPlay();
        // Quitting must silence the audio, leave the foreground and stop the service.
        send(PlayerService.INTENT_QUIT);
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertTrue(shadowOf(player.get()).isForegroundStopped());
        assertTrue(shadowOf(player.get()).isStoppedBySelf());

        Thread updater = ReflectionHelpers.getField(player.get(), "thread");
        // Destroying the service must end its updater thread, remove the notification and
        // unregister every receiver.
        player.destroy();
        await(Duration.ofSeconds(5), () -> !updater.isAlive());
        assertNull(notification());
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void swipeFromRecentsStopsEverything() throws InterruptedException {
        open(Intent.ACTION_MAIN);
        pressPlay();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Calls onTaskRemoved directly, as a swipe from recents would; the identity check below
        // shows that the singleton is replaced too.
        player.get().onTaskRemoved(null);
        assertFalse(config.getMediaPlayerPlaying());
        assertNull(notification());
        assertTrue(shadowOf(application).getRegisteredReceivers().isEmpty());
        assertTrue(config != ConfigSingleton.getInstance());
        Thread updater = ReflectionHelpers.getField(player.get(), "thread");
        await(Duration.ofSeconds(5), () -> !updater.isAlive());
    }

    @Test
    public void sleepTimerCountsDownAndStopsPlayback() {
        open(PlayerService.INTENT_ALARM);
        pressPlay();
        SleepFragment sleep = (SleepFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // One minute on the picker; the display then reads 00:00:59.
        sleep.minutes.setValue(1);
        sleep.timerBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("00:00:59", sleep.sleepTimer.getText().toString());

        // The screen opened again resumes the countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Ten seconds later a new SleepFragment replaces the first one and reads the remaining
        // time from the singleton, 00:00:59 minus 10 s giving 00:00:49.
        app.get().findViewById(R.id.sleepButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SleepFragment reopened = (SleepFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("Stop", reopened.timerBtn.getText().toString());
        assertEquals("00:00:49", reopened.sleepTimer.getText().toString());

        // The remaining 50 s end the countdown, whose onFinish clears the timer and sends
        // INTENT_PAUSE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Start", reopened.timerBtn.getText().toString());
        // The pause intent stays captured until deliver hands it to the service.
        deliver();
        assertFalse(ConfigSingleton.getInstance().getMediaPlayerPlaying());
        assertEquals("Play", app.get().playButton.getText().toString());
        // The first screen's display stopped when its view went.
        assertEquals("00:00:49", sleep.sleepTimer.getText().toString());
    }

    @Test
    public void sleepTimerStopCancels() {
        open(PlayerService.INTENT_ALARM);
        SleepFragment sleep = (SleepFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.container);
        sleep.minutes.setValue(1);
        sleep.timerBtn.performClick();
        // A second press on the same button cancels the running countdown and shows the hour
        // picker again.
        sleep.timerBtn.performClick();
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals("Start", sleep.timerBtn.getText().toString());
        assertEquals(View.VISIBLE, sleep.hours.getVisibility());
    }

    private ListView historyList(SongHistoryContentFragment history) throws InterruptedException {
        // Waits, without moving the clock, until two songs have been fetched.
        await(Duration.ZERO, () -> history.songs.size() == 2);
        ListView list = history.rootView.findViewById(R.id.lvMain);
        // Builds the list rows so they can be read by position.
        shadowOf(list).populateItems();
        return list;
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private boolean showsPlaceholder(ImageView image) {
        // Compares constant states to tell the placeholder drawable apart from a downloaded
        // bitmap.
        return image.getDrawable().getConstantState() == application.getDrawable(R.drawable.avatar).getConstantState();
    }

    @Test
    public void songHistoryListsTheStationsTracksWithArtwork() throws InterruptedException {
        open(PlayerService.INTENT_HISTORY);
        SongHistoryContentFragment history = (SongHistoryContentFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = historyList(history);
        // The third playlist line comes first as row 0, and Solo, which has no dash, shows an
        // empty artist in row 1.
        assertEquals("Song Three", row(list, 0, R.id.songTitle));
        assertEquals("Artist Three", row(list, 0, R.id.songArtist));
        assertEquals("Solo", row(list, 1, R.id.songTitle));
        assertEquals("", row(list, 1, R.id.songArtist));
        ImageView image = list.getChildAt(0).findViewById(R.id.songImage);
        await(Duration.ZERO, () -> !showsPlaceholder(image));
        // A bitmap created from a stream shows that the image was downloaded.
        assertNotNull(shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromStream());
    }

    @Test
    public void songHistoryShowsTitlesOnlyWhenNotLive() throws InterruptedException {
        open(Intent.ACTION_MAIN);
        // With live off, the history shows titles without artists or artwork.
        ReflectionHelpers.setField(ConfigSingleton.getInstance(), "live", false);
        // The fetch waits for the singleton's lock, so it can't end while the screen opens.
        synchronized (ConfigSingleton.class) {
            app.get().findViewById(R.id.historyButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        SongHistoryContentFragment history = (SongHistoryContentFragment) app.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // Real time passes while the main looper stays idle; the loop ends as soon as the fetch
        // thread posts its result.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        // The fetch has ended and posted; the list changes only on the main thread.
        assertTrue(history.songs.isEmpty());
        ListView list = historyList(history);
        assertEquals("Song Three", row(list, 0, R.id.songTitle));
        assertEquals("", row(list, 0, R.id.songArtist));
        // No artwork is loaded when the station is not live, so the placeholder stays.
        assertTrue(showsPlaceholder((ImageView) list.getChildAt(0).findViewById(R.id.songImage)));
    }

    @Test
    public void stationApiGivesNullOnFailure() {
        ConfigSingleton.getInstance().setParentContext(application);
        // A known endpoint gives JSON, an unknown one a non-200 reply and so null, and a stopped
        // station an IOException and so null.
        assertNotNull(APIManager.getDataFromServer("NowPlaying"));
        assertNull(APIManager.getDataFromServer("Nothing"));
        station.stop();
        assertNull(APIManager.getDataFromServer("NowPlaying"));
    }
}
