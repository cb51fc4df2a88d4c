package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The track info branches in which Radio106845 and Radio106861 differ from Radio106835: they
 * title an asset's dialog by its title tag (Radio106861 shows no other tag), and Radio106845
 * marks a station that does not answer as bad, so it is asked no more.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoDifferencesTest {

    private final ScreenDriver driver = new ScreenDriver();
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ScreenDriver.startStationServer(new File("stubs/station"));
    }

    @After
    public void tearDown() {
        driver.finish();
        server.stop();
    }

    /** The shown info dialog, or null. */
    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    private static TextView view(int id) {
        return (TextView) infoDialog().findViewById(id);
    }

    /** Opens the info dialog of the screen's asset, whose tags hold a title and an artist. */
    private void openAssetInfo(String screen) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Jingle");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        driver.start(screen);
        driver.contextItem(driver.rowOf(AudioItem::isAsset), R.string.audio_context_menu_track_info);
        driver.await(() -> infoDialog() != null);
    }

    @Test
    public void radio106845TitlesAnAssetByItsTitleTag() throws Exception {
        openAssetInfo("Radio106845");
        assertEquals("Sox Jingle", view(R.id.title_text).getText().toString());
        assertEquals("Sox", view(R.id.artist_text).getText().toString());
    }

    @Test
    public void radio106861ShowsAnAssetsTitleTagAndNoOtherTag() throws Exception {
        openAssetInfo("Radio106861");
        assertEquals("Sox Jingle", view(R.id.title_text).getText().toString());
        assertEquals(View.GONE, view(R.id.artist_text).getVisibility());
    }

    @Test
    public void radio106845MarksAStationThatDoesNotAnswerAsBad() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + closedPort + "/stream";
        File station = Files.createTempDirectory("station").toFile();
        Files.write(new File(station, "radio106845.m3u").toPath(), stream.getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = ScreenDriver.startStationServer(station);

        Radio106845 screen = (Radio106845) driver.start("Radio106845");
        driver.contextItem(driver.rowOf(item -> item.type.isLiveStream()), R.string.audio_context_menu_track_info);
        driver.await(() -> infoDialog() != null);
        assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
        // Radio106835 asks a station that gave no answer (-2) again; Radio106845 asks it no more.
        assertEquals(stream, screen.lastBadUrl);
    }
}
