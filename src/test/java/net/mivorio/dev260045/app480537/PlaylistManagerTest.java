/*
 * Drives Radio106835_PlaylistManager by handing intents straight to onHandleIntent and collecting
 * the local broadcasts it answers with. setUp registers one receiver for all five broadcast
 * actions, clears the manager's static current playlist and creates the service. For each request,
 * handle clears the collected list, runs one intent, and idles the main looper so the queued
 * broadcasts arrive before the first is returned. Tests check the broadcast's action, its STATUS
 * extra and the status the manager stores, which readStatus reads back through the service.
 * Playlists are written to and read from one private file, and expansion runs against a local
 * station server.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Radio106835_PlaylistManager: LOAD, EXPAND, SAVE and CANCEL as Radio106835 sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Requests are this prefix plus "action." and a name; answers are this prefix plus
     * "broadcast." and a name.
     */
    private static final String PREFIX = Radio106835_PlaylistManager.getActionPrefix();
    /**
     * Prefix of every extra key the manager reads or sends.
     */
    private static final String EXTRA = "net.mivorio.dev260045.app480537.PlaylistManager.extra.";
    private static final String FILENAME = "Radio106835_playlist.json";
    private static final String ID = "net.mivorio.dev260045.app480537.Radio106835";
    private static final String FOLDER = "Radio106835/radio_playlist_480537_260045_106835";

    /**
     * JUnit gives each test a new empty folder here and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A new service for each test, created but not started.
     */
    private ServiceController<Radio106835_PlaylistManager> controller;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An IntentFilter matches an intent only if it contains all of the intent's categories, so
        // the default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The current playlist is static, so it is cleared to keep one test's playlist out of the
        // next.
        Radio106835_PlaylistManager.setCurrentPlaylist(null);
        controller = Robolectric.buildService(Radio106835_PlaylistManager.class).create();
    }

    /** Returns the first broadcast the intent brings. */
    private Intent handle(Intent intent) {
        // Only the answers to this one intent are kept.
        broadcasts.clear();
        controller.get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so the looper must run before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the intent produced no broadcast at all.
        return broadcasts.get(0);
    }

    private Intent intent(String action, String filename) {
        // An explicit intent to the manager; the filename extra may be null, as it is for CANCEL.
        return new Intent(PREFIX + "action." + action, null, context, Radio106835_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent() {
        // The resource arrays the playlist is expanded from; SAVE_AFTER_EXPANDING makes the
        // manager also save, so a successful run sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED.
        return intent("EXPAND", FILENAME)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio106835_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio106835_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio106835_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio106835_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The empty playlist Radio106835.expandPlaylist hands the manager before EXPAND. */
    private static Playlist basePlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(ID, FOLDER);
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        return builder.build();
    }

    private void assertBroadcast(Intent intent, String name, PlaylistStatus status) {
        assertEquals(PREFIX + "broadcast." + name, intent.getAction());
        assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
        // The STATUS extra holds the enum's name, and the same status must also be the one the
        // manager stored.
        assertEquals(status, Radio106835_PlaylistManager.readStatus(controller.get()));
    }

    private void writeFile(String text) throws Exception {
        // Writes where LOAD reads, the private file named FILENAME, replacing any earlier content.
        FileOutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        // Two tracks, an asset file and a live stream; current index 1 points at the stream, so
        // the load is checked to keep both the index and the stream type.
        Playlist playlist = new Playlist.PlaylistBuilder(ID, FOLDER).addTracks(
                new String[]{"radio106835.ogg", "http://127.0.0.1:8260/stream"}, new String[]{"Jingle", "Live"},
                new String[]{"one", "two"}, new String[]{"asset", "stream"}).build();
        playlist.setCurrentIndex(1);
        // SAVE writes the manager's current playlist; the intent carries only the file name.
        Radio106835_PlaylistManager.setCurrentPlaylist(playlist);

        Intent saved = handle(intent("SAVE", FILENAME));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals(PlaylistStatus.SAVED, Radio106835_PlaylistManager.readStatus(controller.get()));

        Intent loaded = handle(intent("LOAD", FILENAME));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A file that was just written loads with status FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio106835_PlaylistManager.readStatus(controller.get()));
        Playlist read = Radio106835_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new Playlist from the file and also hands that same object to
        // AudioService.managedPlaylist.
        assertNotSame(playlist, read);
        assertSame(read, AudioService.managedPlaylist);
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals(FOLDER, read.folder);
        assertEquals(2, read.size());
        assertTrue(read.getItem(0).isSameAs(playlist.getItem(0)));
        assertTrue(read.getCurrentItem().isSameAs(playlist.getItem(1)));
        assertTrue(read.getCurrentItem().type.isLiveStream());
    }

    @Test
    public void staleOrMissingFileIsNotLoaded() throws Exception {
        // Two days is 2 * 86,400,000 = 172,800,000 ms, so the file's timestamp lies that far in
        // the past.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        writeFile("{\"timestamp\":" + twoDaysAgo + ",\"id\":\"" + ID + "\",\"source\":\"AUTOMATIC\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"items\":[]}");

        // A plain LOAD refuses a file this old: it broadcasts PLAYLIST_NOT_LOADED and stores
        // STALE.
        assertBroadcast(handle(intent("LOAD", FILENAME)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        // The intent a downloaded track's notification uses reads the file whatever its age.
        Intent loaded = handle(Radio106835_PlaylistManager.createLoadIntent(context, FILENAME));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());

        // Once the file is deleted, LOAD answers NOT_FOUND instead of STALE.
        context.deleteFile(FILENAME);
        assertBroadcast(handle(intent("LOAD", FILENAME)), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandFetchesTheRemotePlaylistAndSaves() throws Exception {
        // Precondition: the resource arrays describe a playlist that can be expanded.
        assertTrue(Playlist.isExpandable(context, R.array.Radio106835_track_types, R.array.Radio106835_track_files));
        StationServer server = ScreenDriver.startStationServer(new File("stubs/station"));
        try {
            Radio106835_PlaylistManager.setCurrentPlaylist(basePlaylist());
            // The server is stopped in finally, so it is closed even if handling throws.
            handle(expandIntent());
        } finally {
            server.stop();
        }
        // Broadcasts are read by index because this run sends two and handle returns only the
        // first.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, Radio106835_PlaylistManager.readStatus(controller.get()));

        Playlist expanded = Radio106835_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, expanded.id);
        assertEquals(FOLDER, expanded.folder);
        // Three items: an asset, a cacheable file, and the live stream whose uri, title and
        // description come from the server.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(1).isCacheable());
        AudioItem live = expanded.getItem(2);
        assertEquals("http://127.0.0.1:8260/stream", live.uri);
        assertEquals("Radio 106835 Live", live.title);
        assertEquals("The live stream", live.description);
        assertTrue(live.type.isLiveStream());

        // Loading the saved file back shows that the three expanded items were what got written.
        handle(intent("LOAD", FILENAME));
        assertEquals(3, Radio106835_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void failuresAreBroadcastAsErrors() throws Exception {
        // An empty filename fails the load.
        assertBroadcast(handle(intent("LOAD", "")), "ERROR", PlaylistStatus.ERROR_LOADING);
        // setUp cleared the current playlist, so there is nothing to save.
        assertBroadcast(handle(intent("SAVE", FILENAME)), "ERROR", PlaylistStatus.ERROR_SAVING);
        // Expanding before any playlist has been set in this test fails as well.
        assertBroadcast(handle(expandIntent()), "ERROR", PlaylistStatus.ERROR_EXPANDING);

        // The station's .m3u is missing on the server.
        StationServer server = ScreenDriver.startStationServer(temp.getRoot());
        try {
            Radio106835_PlaylistManager.setCurrentPlaylist(basePlaylist());
            Intent error = handle(expandIntent());
            assertBroadcast(error, "ERROR", PlaylistStatus.ERROR_EXPANDING);
            // Even this error names the playlist that was being expanded.
            assertEquals(ID, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        // A file with the current time as its timestamp, so without the cancel this LOAD would
        // succeed.
        writeFile("{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + ID + "\",\"source\":\"AUTOMATIC\","
                + "\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"items\":[]}");
        // CANCEL goes through startCommand, the path a started service takes, rather than through
        // onHandleIntent; the requests after it are answered as cancelled.
        controller.withIntent(intent("CANCEL", null)).startCommand(0, 1);

        assertBroadcast(handle(intent("LOAD", FILENAME)), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        Radio106835_PlaylistManager.setCurrentPlaylist(basePlaylist());
        Intent expand = handle(expandIntent());
        assertEquals(PREFIX + "broadcast.ERROR", expand.getAction());
        // For the cancelled expansion only the action and the STATUS extra are checked.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), expand.getStringExtra(EXTRA + "STATUS"));
    }
}
