/*
 * Drives AudioService under Robolectric and records every state and error broadcast it sends on
 * the local broadcast manager. setUp binds the service and hands it a three-track playlist. Each
 * test then sends play, pause, stop, next or previous intents through start, which idles the main
 * looper so the shadow media players prepare and the broadcasts arrive before the asserts run. The
 * media info provider gives each data source a length of DURATION milliseconds and logs the
 * source, so tests can check where a track was opened from and let a track end with finishTrack.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService: the intents and the binding Radio106835 uses, and the broadcasts it hears. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The playlist's id; the last test also sends it as PLAYLIST_ID for a playlist the service
     * doesn't hold.
     */
    private static final String ID = "net.mivorio.dev260045.app480537.Radio106835";
    private static final String FOLDER = "Radio106835/radio_playlist_480537_260045_106835";
    /**
     * The second track's address; the cache test maps this same key to a local path, so track 1 is
     * opened from the cache when the cache has it, and streamed otherwise.
     */
    private static final String FILE = "http://127.0.0.1:8260/radio106835.ogg";
    /**
     * Every extra name in these tests is this prefix followed by a key such as STATE or
     * TRACK_INDEX.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app480537.extra.";
    /**
     * The length every shadow player reports; finishTrack idles exactly this long, so a track
     * started at position 0 reaches its end.
     */
    private static final int DURATION = 2000;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each STATE extra, in the order the broadcasts arrived.
     */
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /**
     * Each data source handed to a shadow player, in order, so sources.get(n) is the n-th prepare.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * One entry per MediaPlayer created, so the count shows whether a resume or repeat made a new
     * player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Called once per data source; the 0 is the preparation delay, so preparing completes on
        // the next looper idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
        filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
        // An intent matches only if the filter lists each of its categories, so adding
        // CATEGORY_DEFAULT keeps intents that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Any broadcast without STATE is counted as an error; every state broadcast must
                // carry the same PLAYER_TYPE value that the bind and play intents pass.
                if (intent.hasExtra(EXTRA + "STATE")) {
                    assertEquals(3, intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
                    states.add(intent.getStringExtra(EXTRA + "STATE"));
                } else {
                    errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
                }
            }
        }, filter);
        // Track 0 is an asset, track 1 is FILE, and track 2 is a live stream.
        playlist = playlist("radio106835.ogg");
        // managedPlaylist is static and outlives a test, so it is cleared before each one.
        AudioService.managedPlaylist = null;

        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, context,
                AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 3);
        // The binder only holds a reference; the instance it returns is the one the controller's
        // later startCommand calls reach.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Registering null for the file name drops any cache a test registered, so it can't serve
        // tracks in the next test.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    private static Playlist playlist(String asset) {
        // The four arrays run in parallel, one entry per track; the second gives the titles that
        // getNowPlayingText and the error messages report.
        return new Playlist.PlaylistBuilder(ID, FOLDER).addTracks(
                new String[]{asset, FILE, "http://127.0.0.1:8260/stream"}, new String[]{"Jingle", "Tone", "Live"},
                new String[]{"one", "two", "three"}, new String[]{"asset", "file", "stream"}).build();
    }

    private void start(Intent intent) {
        // Start id 1 each time; the looper is idled so preparing, the state change and its
        // broadcast all finish before the caller asserts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        start(new Intent(action, null, context, AudioService.class));
    }

    private void play(int index) {
        // Uses the service's own play action and passes the same PLAYER_TYPE value that the
        // receiver checks for.
        start(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 3));
    }

    /** Lets the playing track run to its end. */
    private void finishTrack() {
        // After this idle the completion handling runs, and it follows the current repeat and
        // shuffle modes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void playsPausesResumesAndStopsATrack() {
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertFalse(service.isStreaming());
        assertEquals("Jingle", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Plays for 500 ms, so the paused position must be exactly 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        assertEquals(500, service.getPosition());
        // Resuming the same index reuses the one player and keeps the position rather than
        // starting over.
        play(0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(1, players.size());
        assertEquals(500, service.getPosition());
        // The reset applies only once the looper runs.
        service.resetPosition();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getPosition());

        // After a stop the position reads -1, the text falls back to the no_track string, and the
        // service leaves the foreground and stops itself.
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatAndShuffleModes() {
        play(0);
        // Track 1 streams here because no cache is registered yet.
        send(service.getNextAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isStreaming());
        // Going back from 1 to 0 and then from 0 wraps to the last track, index 2.
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());

        // With repeat off, the end of the last track stops playback instead of wrapping.
        finishTrack();
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps the end of track 2 round to track 0.
        play(2);
        finishTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        int created = players.size();
        // ONE_TRACK replays track 0 on a newly created player, one more than before.
        finishTrack();
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(created + 1, players.size());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // The mode is set straight on the playlist field, and the service reports it from there;
        // with repeat off the next track isn't index 0 and playback goes on.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        finishTrack();
        assertNotEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCacheWhileItIsEnabled() {
        AudioCacheMap cache = new AudioCacheMap();
        // The map says FILE is downloaded at a local path; registering it under the service's
        // cache file name lets the service find it.
        cache.setPath(FILE, "/sdcard/Mivorio/AudioCache/radio106835.ogg");
        cache.setDownloaded(FILE, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);

        play(1);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource("/sdcard/Mivorio/AudioCache/radio106835.ogg"), sources.get(0));

        // With the cache turned off, the same track is opened from its URL, as the second logged
        // source shows.
        service.setCacheEnabled(false);
        play(1);
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(FILE), sources.get(1));
    }

    @Test
    public void aTrackThatCannotBePlayedReportsAnErrorAndStops() {
        play(0);
        // Fires the error callback of the only player; the service reports "Unable to play" with
        // the title and stops.
        players.get(0).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Unable to play Jingle"), errors);
        assertTrue(service.isStopped());

        // An asset that doesn't exist fails before any playback, gives the same message, and ends
        // in the Stopped state.
        service.setPlaylist(playlist("missing.ogg"));
        play(0);
        assertEquals(Arrays.asList("Unable to play Jingle", "Unable to play Jingle"), errors);
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    /** A download started from a screen's menu plays when done, after the screen has gone. */
    @Test
    public void aPlayIntentForAnotherPlaylistHasItsManagerLoadItFirst() throws Exception {
        // Writes the playlist to a file that the manager can load later, then leaves the service
        // with no playlist.
        new Playlist.PlaylistLoader(playlist).save(context, "Radio106835_playlist.json");
        service.setPlaylist(null);
        Intent load = Radio106835_PlaylistManager.createLoadIntent(context, "Radio106835_playlist.json");
        // The PLAY intent names the playlist id, the manager's action prefix and a PendingIntent
        // wrapping the load intent; the service stays stopped and fires the load intent instead.
        start(new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, context, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Radio106835_PlaylistManager.getActionPrefix())
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        assertTrue(service.isStopped());

        // The started service is the load intent, with the same action as the one built above.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Running the manager's handler loads the file; once the looper idles, the service plays
        // track 1 of managedPlaylist, whose title is "Tone".
        Robolectric.buildService(Radio106835_PlaylistManager.class).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(service.isPlaying());
        assertSame(AudioService.managedPlaylist, service.getPlaylist());
        assertEquals("Tone", service.getNowPlayingText());
    }
}
