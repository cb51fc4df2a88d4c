/*
 * Runs the info tasks against a StationServer on a temporary folder and records what their
 * listeners receive. shoutcastListener adds status codes to calls and info to results;
 * trackListener adds a TrackInfo or null to results. finish waits for a task's background work and
 * then idles the main looper, where the listener calls run. Tag reading is backed by
 * ShadowMediaMetadataRetriever, which each test preloads with metadata or an exception keyed by
 * data source.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

/** Track info: the tasks the screens start for a stream's status and a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StationServer server;
    private final List<String> calls = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();

    /** Records the calls as the screens' listeners receive them. */
    private final ShoutcastInfoTask.DialogListener shoutcastListener = new ShoutcastInfoTask.DialogListener() {
        @Override
        public void onStatus(String url, int code) {
            // Stored as the URL, a space and the code, which is the form the failure test
            // compares.
            calls.add(url + " " + code);
        }

        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            results.add(info);
        }
    };

    private final TrackInfoCallback trackListener = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new StationServer(0, folder.getRoot()).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the background work, then runs the main thread's part. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        try {
            // Waits at most 10 s; get on a cancelled task throws CancellationException, which is
            // swallowed so the looper still runs and the test can check that nothing was reported.
            task.get(10, TimeUnit.SECONDS);
        } catch (CancellationException e) {
            // A cancelled task still posts to the main thread.
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShoutcastInfoTask shoutcast(String url) throws Exception {
        ShoutcastInfoTask task = new ShoutcastInfoTask(shoutcastListener);
        task.execute(url);
        finish(task);
        return task;
    }

    @Test
    public void readsTheStatusPageBesideTheStream() throws Exception {
        server.setSongTitle("Artist - Song, live");
        server.setBitrate(96);
        server.setMaxListeners(50);

        shoutcast(server.url("stream"));

        // A success makes no onStatus call and delivers the parsed info.
        assertTrue(calls.isEmpty());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, info.status);
        assertEquals(0, info.currentListeners);
        assertEquals(50, info.maxListeners);
        // The values set on the server come back unchanged, and the song title keeps its comma.
        assertEquals(96, info.bitrate);
        assertEquals("Artist - Song, live", info.getSongTitle());
    }

    @Test
    public void failuresReportTheirCodeThenNoInfo() throws Exception {
        // An error answer: 7.html beside a stream in a folder that has none.
        String missing = server.url("missing/stream");
        // An answer that is no status page.
        File bad = new File(folder.newFolder("bad"), "7.html");
        Files.write(bad.toPath(), "<html><body>no status here</body></html>".getBytes("UTF-8"));
        String notStatus = server.url("bad/stream");
        // No answer: the server is gone.
        String gone = server.url("stream");
        shoutcast(missing);
        shoutcast(notStatus);
        // Stopping the server first makes the third request get no answer.
        server.stop();
        shoutcast(gone);

        // Each failure has its own code: -1 for an error answer, -3 for a page that is no status
        // page, and -2 for no answer.
        assertEquals(missing + " -1", calls.get(0));
        assertEquals(notStatus + " -3", calls.get(1));
        assertEquals(gone + " -2", calls.get(2));
        assertEquals(3, results.size());
        for (Object info : results) {
            // Each failure also delivers ShoutcastInfo.empty(), the very same instance each time.
            assertSame(ShoutcastInfo.empty(), info);
        }
    }

    @Test
    public void readsAnAssetsTags() throws Exception {
        File file = folder.newFile("track.ogg");
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The metadata is keyed by the same descriptor, offset and length, so the shadow only
        // answers if the task sets that data source.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        AssetInfoTask task = new AssetInfoTask(trackListener);
        task.execute(asset);
        finish(task);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone", info.title);
        assertEquals("Sox", info.artist);
        // No album was added, so the tag is null, as TrackInfo does for a missing tag.
        assertNull(info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void readsARemoteFilesTagsOrNullWhenItCantBeRead() throws Exception {
        String url = server.url("track.ogg");
        String broken = server.url("broken.ogg");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        // The string URL gets tags, while the broken one throws on setting the source; the failing
        // task hands null to the listener.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        StreamInfoTask task = new StreamInfoTask(trackListener);
        task.execute(url);
        finish(task);
        StreamInfoTask failing = new StreamInfoTask(trackListener);
        failing.execute(broken);
        finish(failing);

        assertEquals("Tests", ((TrackInfo) results.get(0)).album);
        assertNull(results.get(1));
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
        TrackInfoTask<?, ?> trackInfoTask = shoutcastTask;
        shoutcastTask.execute(server.url("stream"));
        // Cancelled through the TrackInfoTask base type right after execute; neither listener is
        // called.
        trackInfoTask.cancel(true);
        finish(shoutcastTask);

        assertTrue(calls.isEmpty());
        assertTrue(results.isEmpty());
    }
}
