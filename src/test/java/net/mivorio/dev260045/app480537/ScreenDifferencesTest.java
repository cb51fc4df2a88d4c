/*
 * Starts screens through a ScreenDriver against a local station server and checks track info
 * dialogs and toasts where the screens behave differently. Asset metadata comes from Robolectric's
 * retriever shadow under the key "asset", which setUp maps every file descriptor to; each test
 * adds the tags it needs before starting its screen. infoDialog finds the dialog by its title
 * view, and text reads a field only while it is visible. tearDown finishes the driver and stops
 * whichever server is current, including one a test started in place of the first.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The track info branches in which screens differ from Radio106835: how an asset's dialog is titled
 * and what it shows, a station that does not answer, and the error paths that toast.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenDifferencesTest {

    /**
     * One driver per test; it starts a screen by name and acts on its rows.
     */
    private final ScreenDriver driver = new ScreenDriver();
    private StationServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = ScreenDriver.startStationServer(new File("stubs/station"));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        driver.finish();
        server.stop();
    }

    private static void tag(int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata("asset", key, value);
    }

    /** The shown info dialog, or null. */
    private static Dialog infoDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // A dialog counts only while it is showing and only if it has a title field.
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Opens the track info of the screen's asset and returns its dialog. */
    private Dialog assetInfo(String screen) throws Exception {
        activity = driver.start(screen);
        // Opens track info from the context menu of the asset's row.
        driver.contextItem(driver.rowOf(AudioItem::isAsset), R.string.audio_context_menu_track_info);
        // The dialog can appear later, so the driver waits until it is there.
        driver.await(() -> infoDialog() != null);
        return infoDialog();
    }

    /** The view's text, or null when it is not shown. */
    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Both GONE and INVISIBLE count as not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void radio106845TitlesAnAssetByItsTitleTag() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Jingle");
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Dialog info = assetInfo("Radio106845");
        assertEquals("Sox Jingle", text(info, R.id.title_text));
        assertEquals("Sox", text(info, R.id.artist_text));
    }

    @Test
    public void radio106861ShowsAnAssetsTitleTagAndNoOtherTag() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Jingle");
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Dialog info = assetInfo("Radio106861");
        assertEquals("Sox Jingle", text(info, R.id.title_text));
        // The artist tag is set, but this screen hides the artist field.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void radio106866TitlesAnAssetByItsTitleTag() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Tone");
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Dialog info = assetInfo("Radio106866");
        assertEquals("Sox Tone", text(info, R.id.title_text));
        assertEquals("Sox", text(info, R.id.artist_text));
    }

    @Test
    public void radio250306TitlesAnAssetByItsTitleTag() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Tone");
        assertEquals("Sox Tone", text(assetInfo("Radio250306"), R.id.title_text));
    }

    @Test
    public void radio106886ShowsAnAssetsOwnTitleAndDescriptionWithoutTags() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Tone");
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Dialog info = assetInfo("Radio106886");
        AudioItem asset = driver.item(driver.rowOf(AudioItem::isAsset));
        // Title and description come from the playlist item, and the artist field stays hidden
        // even though tags exist.
        assertEquals(asset.title, text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals(asset.description, text(info, R.id.description_text));
    }

    @Test
    public void radio106906ShowsAFilesTitleLengthTypeAndBitRate() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Tone");
        tag(MediaMetadataRetriever.METADATA_KEY_DURATION, "75000");
        tag(MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/ogg");
        tag(MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        Dialog info = assetInfo("Radio106906");
        assertEquals("Sox Tone", text(info, R.id.title_text));
        // 75000 ms formats as 1:15 and 128000 bit/s as 128Kbps; the description is that formatted
        // line, the line separator, then the text The station jingle.
        assertEquals(activity.getString(R.string.metadata_duration_mime_bitrate, "1:15", "audio/ogg", "128Kbps")
                + System.getProperty("line.separator") + "The station jingle", text(info, R.id.description_text));
    }

    @Test
    public void radio106906ShowsTheErrorTextForAFileItCannotRead() throws Exception {
        // Reading the asset's metadata throws, so the dialog falls back to the item's title and
        // the error text.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        Dialog info = assetInfo("Radio106906");
        AudioItem asset = driver.item(driver.rowOf(AudioItem::isAsset));
        assertNotNull(info);
        assertEquals(asset.title, text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_error), text(info, R.id.description_text));
    }

    @Test
    public void radio106845MarksAStationThatDoesNotAnswerAsBad() throws Exception {
        int closedPort;
        // Binds a free loopback port and closes the socket at once, so the stream address points
        // at a port with no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + closedPort + "/stream";
        File station = Files.createTempDirectory("station").toFile();
        // A station folder whose m3u lists only that address; the server is restarted on it, and
        // tearDown stops the new one.
        Files.write(new File(station, "radio106845.m3u").toPath(), stream.getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = ScreenDriver.startStationServer(station);

        Radio106845 screen = (Radio106845) driver.start("Radio106845");
        driver.contextItem(driver.rowOf(item -> item.type.isLiveStream()), R.string.audio_context_menu_track_info);
        driver.await(() -> infoDialog() != null);
        // No station info is shown for the stream that did not answer.
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // Radio106835 asks a station that gave no answer (-2) again; Radio106845 asks it no more.
        assertEquals(stream, screen.lastBadUrl);
    }

    @Test
    public void radio106916ToastsWhenTheProgressDialogHasNoTrackToLookUp() throws Exception {
        // As when the progress dialog is shown again after the screen was recreated.
        activity = driver.start("Radio106916");
        // Dialog 3 is shown directly, with no track chosen for it to look up.
        activity.showDialog(3);
        driver.settle(100);
        // The screen toasts instead of showing an info dialog.
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog());
    }

    @Test
    public void radio250307ToastsWhenItsProgressDialogHasNoLookup() throws Exception {
        // As Android shows the progress dialog again after a restart when its lookup has ended.
        driver.start("Radio250307").showDialog(3);
        // Lets the screen react to the dialog before the toast is read.
        driver.settle(100);
        assertEquals(driver.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void radio106931ToastsAFileAssetItCannotOpenInsteadOfShowingItsInfo() throws Exception {
        activity = driver.start("Radio106931");
        int asset = driver.rowOf(AudioItem::isAsset);
        // The asset's uri is pointed at a file uri; the toast names only its last path segment,
        // gone.ogg.
        driver.item(asset).uri = "file:/sdcard/music/gone.ogg";
        driver.contextItem(asset, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.metadata_error_no_such_asset, "gone.ogg"),
                ShadowToast.getTextOfLatestToast());
        assertNull(infoDialog());
    }
}
