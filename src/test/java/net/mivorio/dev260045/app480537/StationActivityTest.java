/*
 * Each test runs against the StationServer started in setUp on the stubs/station folder and opens
 * screens through a ScreenDriver; tearDown finishes whichever driver is current before stopping
 * the server.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The rules of StationActivity, the missing screens' base, that ScreenJobsTest's first open doesn't reach. */
@RunWith(RobolectricTestRunner.class)
public class StationActivityTest {

    private StationServer server;
    /**
     * Not final: the first test replaces it with a second driver, so tearDown finishes only that
     * one and the first is finished inside the test.
     */
    private ScreenDriver driver = new ScreenDriver();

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
    public void aReopenedScreenListsItsSavedPlaylistWithoutExpandingIt() throws Exception {
        driver.start("Radio106840");
        assertTrue(new File(driver.app.getFilesDir(), "Radio106840_playlist.json").exists());
        driver.finish();

        driver = new ScreenDriver();
        driver.start("Radio106840");
        // The new driver's started list holds only the intents of the second start, so no EXPAND
        // action may appear there for the reopen to pass.
        for (Intent intent : driver.started) {
            assertFalse(intent.getAction().endsWith("action.EXPAND"));
        }
        assertEquals(2, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgain() throws Exception {
        StationActivity screen = (StationActivity) driver.start("Radio106942");
        // The row of a live-stream item, used both to build the Shoutcast listener and to open
        // that row's context menu.
        int stream = driver.rowOf(item -> item.type.isLiveStream());
        // What the screen's Shoutcast listener records for an error answer (-1).
        new Radio106942ShoutcastListener((Radio106942) screen, driver.item(stream)).onStatus(driver.item(stream).uri, -1);

        driver.contextItem(stream, R.string.audio_context_menu_track_info);
        driver.await(() -> screen.showingTrackInfo);
        // The server is up: a lookup would have added its song to the title.
        assertEquals(driver.item(stream).title, screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
