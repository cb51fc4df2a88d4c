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
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The track info of an asset on the screens whose dialog differs from Radio106835's: Radio106866
 * titles it by its title tag, Radio106886 shows no tags, Radio106906 shows the file's title,
 * length, type and bit rate.
 */
@RunWith(RobolectricTestRunner.class)
public class AssetInfoVariantsTest {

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

    /** Opens the asset's track info on the screen and returns the dialog's texts. */
    private Dialog assetInfo(String screen) throws Exception {
        activity = driver.start(screen);
        driver.contextItem(driver.rowOf(AudioItem::isAsset), R.string.audio_context_menu_track_info);
        driver.await(() -> dialog() != null);
        return dialog();
    }

    private static Dialog dialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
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
    public void radio106886ShowsAnAssetsOwnTitleAndDescriptionWithoutTags() throws Exception {
        tag(MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Tone");
        tag(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        Dialog info = assetInfo("Radio106886");
        AudioItem asset = driver.item(driver.rowOf(AudioItem::isAsset));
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
        assertEquals(activity.getString(R.string.metadata_duration_mime_bitrate, "1:15", "audio/ogg", "128Kbps")
                + System.getProperty("line.separator") + "The station jingle", text(info, R.id.description_text));
    }

    @Test
    public void radio106906ShowsTheErrorTextForAFileItCannotRead() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        Dialog info = assetInfo("Radio106906");
        AudioItem asset = driver.item(driver.rowOf(AudioItem::isAsset));
        assertNotNull(info);
        assertEquals(asset.title, text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_error), text(info, R.id.description_text));
    }
}
