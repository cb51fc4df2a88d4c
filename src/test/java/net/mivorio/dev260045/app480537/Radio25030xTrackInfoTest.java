package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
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

/**
 * Where the track info of Radio250306 and Radio250307 differs from the other screens: Radio250306
 * titles the dialog with the file's own title tag, and Radio250307 says so when its progress
 * dialog comes back with no lookup to run.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio25030xTrackInfoTest {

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

    @Test
    public void radio250306TitlesAnAssetByItsTitleTag() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_TITLE, "Sox Tone");
        driver.start("Radio250306");
        driver.contextItem(driver.rowOf(AudioItem::isAsset), R.string.audio_context_menu_track_info);
        driver.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sox Tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void radio250307ToastsWhenItsProgressDialogHasNoLookup() throws Exception {
        // As Android shows the progress dialog again after a restart when its lookup has ended.
        driver.start("Radio250307").showDialog(3);
        driver.settle(100);
        assertEquals(driver.activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
