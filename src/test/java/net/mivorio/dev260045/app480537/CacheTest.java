/*
 * Tests the download cache end to end against a StationServer that serves files from a temporary
 * folder. The cache service hands its work to other services by starting intents. runNextService
 * takes each started intent from the shadow application and runs its onHandleIntent on the test
 * thread, so the test decides when each worker runs. A local receiver keeps every cache and
 * progress broadcast, and broadcast finds the first one with a given action. Cache registrations
 * made through the static registerCache are cleared for both file names before each test, because
 * they outlive any one service.
 */
package net.mivorio.dev260045.app480537;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The download cache: AudioCacheService with its downloader, saver, updater and loader. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The prefix of every action and extra name used here.
     */
    private static final String P = "net.mivorio.dev260045.app480537.";
    /**
     * The body served as track.mp3; a download must reproduce these bytes, and the progress must
     * count their length.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private StationServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The file is written before the server starts serving the folder.
        Files.write(new File(folder.getRoot(), "track.mp3").toPath(), TRACK);
        server = new StationServer(0, folder.getRoot()).start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Screens run in the same sandbox before may have left their caches registered.
        for (String file : new String[]{"audio_cache.dat", "Radio106835_cache.dat"}) {
            AudioCacheService.registerCache(file, null);
        }
        // Binding already loads the cache and broadcasts the result, so the list is cleared to
        // leave each test only its own broadcasts.
        service = bindService();
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Destroying the service may start a saver for changes not yet written, as the first test
        // asserts.
        controller.destroy();
        server.stop();
    }

    /** Binds the service as the screens do and opens the shared cache file. */
    private AudioCacheService bindService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent(app, AudioCacheService.class));
        AudioCacheService bound = (AudioCacheService) binder.serviceRef.get();
        // Selecting the file starts the loader; it is run at once so the service is ready when
        // returned.
        bound.selectFile("audio_cache.dat");
        assertEquals(AudioCacheLoader.class.getName(), runNextService().getComponent().getClassName());
        return bound;
    }

    /** Runs the next service the app started, on this thread, and delivers its broadcasts. */
    private Intent runNextService() {
        // getNextStartedService removes the oldest pending start, so repeated calls walk the
        // starts in order; any class not matched below is run as the loader.
        Intent intent = shadowOf(app).getNextStartedService();
        String name = intent.getComponent().getClassName();
        if (name.equals(FileDownloader.class.getName())) {
            Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheSaver.class.getName())) {
            Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
        } else if (name.equals(AudioCacheUpdater.class.getName())) {
            Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
        } else {
            Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
        }
        // Idling delivers the broadcasts and callbacks that the worker posted to the main thread.
        shadowOf(getMainLooper()).idle();
        return intent;
    }

    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        // Null when no such broadcast arrived, which the assertNull checks rely on.
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 250 times, 20 ms apart, for about 5 s in all, idling the looper each round
        // so broadcasts from background threads arrive; the final assert fails if the condition
        // never held.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private String downloadTrack() {
        String uri = server.url("track.mp3");
        assertTrue(service.download(uri));
        // The item stays QUEUED until the downloader runs.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(uri).state);
        assertEquals(FileDownloader.class.getName(), runNextService().getComponent().getClassName());
        return uri;
    }

    @Test
    public void downloadIsTrackedCachedSavedAndReloaded() throws Exception {
        String uri = downloadTrack();

        // The last progress broadcast seen counts every byte of the file.
        assertEquals(TRACK.length, broadcast("FileDownloader.broadcast.PROGRESS")
                .getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        String path = broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertEquals(service.getCachePath(uri), path);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isTracked(uri) && service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);

        // The last download's end saves the cache file; a change made while the saver writes is
        // saved when the service goes.
        Thread.sleep(2);
        // A change to another URL made while the saver is still pending.
        service.setItemStatus(server.url("other.mp3"), CacheItem.CacheState.ERROR);
        // The end of the download started the saver; its SAVED broadcast and the file in the app's
        // files folder show the write.
        assertEquals(AudioCacheSaver.class.getName(), runNextService().getComponent().getClassName());
        assertNotNull(broadcast("AudioCache.broadcast.SAVED"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new process reads it back through the loader.
        controller.destroy();
        // The change made above makes destroy start one more saver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Clearing the registration and the pending starts acts as a new process, so bindService
        // must read the file through the loader.
        AudioCacheService.registerCache("audio_cache.dat", null);
        shadowOf(app).clearStartedServices();
        service = bindService();
        assertNotNull(broadcast("AudioCache.broadcast.LOADED"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);

        // Asking for the cached track again ends the foreground at once.
        assertTrue(service.download(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        String uri = server.url("track.mp3");
        assertTrue(service.download(uri));
        // The screen changes cache file while the download waits: the old file is saved and the
        // new one loaded after the download ends.
        service.selectFile("Radio106835_cache.dat");
        // Runs the three services started so far, in start order; afterwards the newly selected
        // file doesn't track the URI, and no DOWNLOADED has been sent.
        runNextService();
        runNextService();
        runNextService();
        assertFalse(service.isTracked(uri));
        assertNull(broadcast("AudioCache.broadcast.DOWNLOADED"));

        // The fourth start is the updater, which records the result in the old file and then
        // broadcasts DOWNLOADED.
        assertEquals(AudioCacheUpdater.class.getName(), runNextService().getComponent().getClassName());
        assertNotNull(broadcast("AudioCache.broadcast.DOWNLOADED"));
        AudioCacheMap saved = new AudioCacheMap();
        // Reading the old file directly shows the URI cached and its file on disk.
        saved.load(app, "audio_cache.dat", new Cancelable());
        assertTrue(saved.isCached(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
    }

    @Test
    public void failedDownloadReportsItsError() {
        String uri = server.url("missing.mp3");
        // The server has no such file, so the download ends in ERROR, the ERROR broadcast's FILE
        // extra names it, and nothing is left at the cache path.
        assertTrue(service.download(uri));
        runNextService();

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertTrue(broadcast("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("missing.mp3"));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCachePath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        // An endless stream, fast enough to pass the first progress step at once.
        Files.write(new File(folder.getRoot(), "stream.ogg").toPath(), new byte[3 << 20]);
        server.setBitrate(200000);
        String uri = server.url("stream");
        assertTrue(service.download(uri));
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        // startCommand delivers the intent as the system does instead of calling onHandleIntent on
        // this thread, so the download keeps running while the test waits for its first progress
        // broadcast.
        downloader.startCommand(0, 1);
        await(() -> broadcast("FileDownloader.broadcast.PROGRESS") != null);
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());

        // The cancel reaches the downloader as another started intent, which is passed to the same
        // downloader with start id 2.
        service.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.destroy();
        // The partial file is removed in the background, so the test waits for it to go.
        await(() -> !file.exists());

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        assertFalse(service.isCached(uri));
        assertNull(broadcast("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        String uri = downloadTrack();
        String path = service.getCachePath(uri);

        // Deletion is reported later, hence the wait; the DELETED broadcast carries the removed
        // path, and the item returns to READY.
        assertTrue(service.deleteDownload(uri));
        await(() -> broadcast("AudioCache.broadcast.DELETED") != null);
        assertEquals(path, broadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
    }
}
