/*
 * Runs once per screen in FIRST_COMMIT and ON_STATION_ACTIVITY, launching each from the launcher
 * through open() and then driving it as a user would with taps, control buttons and a context menu
 * item. Every step goes through the driver, which runs the started service intents and the main
 * looper's work, so assertions read the settled views, the bound AudioService and the dialogs
 * shown. The station server that ScreenTestBase starts before each test supplies the playlist and
 * the stream metadata.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Open, play and track info on every station screen, driven as a user
 * does: rows, control buttons, context menu items, dialogs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> allScreens() {
        // The except list is empty, so every name in both lists becomes a run, and a name in both
        // lists would run twice.
        return parameters(Collections.emptyList(), FIRST_COMMIT, ON_STATION_ACTIVITY);
    }

    public ScreenJobsTest(String screen) {
        super(screen);
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistListed() throws Exception {
        open();
        PackageManager pm = activity.getPackageManager();
        // The action bar title must equal the manifest label of the activity's own component.
        assertEquals(pm.getActivityInfo(activity.getComponentName(), 0).loadLabel(pm).toString(),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        int rows = driver.list().getAdapter().getItemCount();
        assertTrue(rows > 1);
        for (int i = 0; i < rows; i++) {
            assertEquals(title(i), ((TextView) driver.row(i).findViewById(android.R.id.text1)).getText().toString());
            // An .m3u entry must be replaced by its tracks, so no listed uri may still end in
            // .m3u.
            assertFalse("an .m3u is listed expanded", driver.item(i).uri.endsWith(".m3u"));
        }
    }

    @Test
    public void playsATappedTrackPausesStopsAndGoesToTheNextAndPrevious() throws Exception {
        open();
        play(0);
        assertEquals(title(0), driver.text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // Moving the main looper's clock 1500 ms lets the position updates run, and 1.5 seconds
        // must read 0:01, so part-seconds are dropped, not rounded up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0:01", driver.text(R.id.time_current));

        driver.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        driver.click(R.id.next);
        // Next and previous start playback without waiting for it, so await steps service intents
        // and the looper until the service plays again.
        driver.await(() -> service.isPlaying());
        assertEquals(title(1), service.getNowPlayingText());
        assertEquals(title(1), driver.text(R.id.track_title));
        driver.click(R.id.prev);
        driver.await(() -> service.isPlaying());
        assertEquals(title(0), driver.text(R.id.track_title));

        driver.click(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", driver.text(R.id.track_title));
        assertEquals("0:00", driver.text(R.id.time_current));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void trackInfoShowsAStreamsShoutcastStatus() throws Exception {
        open();
        // rowOf throws an AssertionError when the playlist has no live stream.
        driver.contextItem(driver.rowOf(item -> item.type.isLiveStream()), R.string.audio_context_menu_track_info);
        // The info dialog shows only after the metadata arrives from the server, so await polls
        // the shown dialogs for the Shoutcast view.
        driver.await(() -> dialogWith(R.id.shoutcast_text) != null);
        assertTrue(dialogText(R.id.title_text).endsWith("Station Server Test Tone"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
    }
}
