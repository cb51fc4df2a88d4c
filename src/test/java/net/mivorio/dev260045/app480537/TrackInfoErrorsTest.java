package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Track info error paths in which Radio106916 and Radio106931 differ from the other screens:
 * where those show the info dialog or just close the progress dialog, these toast.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoErrorsTest {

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

    private static boolean infoDialogShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void radio106916ToastsWhenTheProgressDialogHasNoTrackToLookUp() throws Exception {
        // As when the progress dialog is shown again after the screen was recreated.
        Activity activity = driver.start("Radio106916");
        activity.showDialog(3);
        driver.settle(100);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(infoDialogShown());
    }

    @Test
    public void radio106931ToastsAFileAssetItCannotOpenInsteadOfShowingItsInfo() throws Exception {
        Activity activity = driver.start("Radio106931");
        int asset = driver.rowOf(AudioItem::isAsset);
        driver.item(asset).uri = "file:/sdcard/music/gone.ogg";
        driver.contextItem(asset, R.string.audio_context_menu_track_info);
        assertEquals(activity.getString(R.string.metadata_error_no_such_asset, "gone.ogg"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(infoDialogShown());
    }
}
