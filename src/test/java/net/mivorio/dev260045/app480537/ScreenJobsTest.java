package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of PROJECT.md on each station screen, driven as a user does: rows, control buttons,
 * options and context menu items, dialogs. The stand-in station server answers on 127.0.0.1:8260,
 * where the screens' arrays point.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /** The screens tested: a screen joins by adding its class name here. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>(Arrays.asList(new Object[][] {
                {"Radio106835"},
                {"Radio106845"},
                {"Radio106856"},
                {"Radio106861"},
                {"Radio210358"},
                {"Radio250306"},
                {"Radio250307"},
                {"Radio106916"},
                {"Radio106931"},
                {"Radio106944"},
                {"Radio106866"},
                {"Radio106886"},
                {"Radio106906"},
                {"Radio189275"},
                {"Radio189277"},
                {"Radio210344"},
        }));
        for (String screen : JOBS_1_2_4_ONLY) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    /** The screens the first commit lacks, which do jobs 1, 2 and 4 only: they skip the others. */
    private static final List<String> JOBS_1_2_4_ONLY = Arrays.asList(
            "Radio106840", "Radio106851", "Radio106881", "Radio106901", "Radio106942",
            "Radio189276", "Radio210357", "Radio210359", "Radio250305");

    /**
     * Screens whose info dialog shows other facts of an asset than its tags: AssetInfoVariantsTest
     * and TrackInfoDifferencesTest.
     */
    private static final List<String> NO_TAGS_IN_INFO = Arrays.asList("Radio106861", "Radio106886", "Radio106906");

    private final String screen;
    private final ScreenDriver driver = new ScreenDriver();
    private StationServer server;
    private Activity activity;
    private AudioService service;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = ScreenDriver.startStationServer(new File("stubs/station"));
    }

    @After
    public void tearDown() {
        driver.finish();
        server.stop();
    }

    private void open() throws Exception {
        activity = driver.start(screen);
        service = driver.service(AudioService.class);
    }

    /** Opens a screen that does all eight jobs; the test is skipped for the others. */
    private void openForAllJobs() throws Exception {
        assumeFalse(JOBS_1_2_4_ONLY.contains(screen));
        open();
    }

    private String title(int row) {
        return driver.item(row).title;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the row and waits until its track plays. */
    private void play(int row) throws Exception {
        driver.row(row).performClick();
        driver.await(() -> service.isPlaying());
        assertEquals(title(row), service.getNowPlayingText());
    }

    /** The shown dialog that holds the view, or null. */
    private static Dialog dialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    private static String dialogText(int id) {
        return ((TextView) dialogWith(id).findViewById(id)).getText().toString();
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromTheLauncherWithItsPlaylistListed() throws Exception {
        open();
        PackageManager pm = activity.getPackageManager();
        assertEquals(pm.getActivityInfo(activity.getComponentName(), 0).loadLabel(pm).toString(),
                ((AppCompatActivity) activity).getSupportActionBar().getTitle().toString());
        int rows = driver.list().getAdapter().getItemCount();
        assertTrue(rows > 1);
        for (int i = 0; i < rows; i++) {
            assertEquals(title(i), ((TextView) driver.row(i).findViewById(android.R.id.text1)).getText().toString());
            assertFalse("an .m3u is listed expanded", driver.item(i).uri.endsWith(".m3u"));
        }
    }

    @Test
    public void playsATappedTrackPausesStopsAndGoesToTheNextAndPrevious() throws Exception {
        open();
        play(0);
        assertEquals(title(0), driver.text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0:01", driver.text(R.id.time_current));

        driver.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        driver.click(R.id.next);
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
    public void optionsSetRepeatAndShuffleAndGoToTheCurrentTrack() throws Exception {
        openForAllJobs();
        play(0);
        driver.option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        driver.option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        driver.option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
        driver.option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        driver.option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // The screens' code answers this item with a toast only.
        driver.option(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAStreamsShoutcastStatus() throws Exception {
        open();
        driver.contextItem(driver.rowOf(item -> item.type.isLiveStream()), R.string.audio_context_menu_track_info);
        driver.await(() -> dialogWith(R.id.shoutcast_text) != null);
        assertTrue(dialogText(R.id.title_text).endsWith("Station Server Test Tone"));
        assertTrue(dialogText(R.id.shoutcast_text).contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        assumeFalse(NO_TAGS_IN_INFO.contains(screen));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        int asset = driver.rowOf(AudioItem::isAsset);
        driver.contextItem(asset, R.string.audio_context_menu_track_info);
        driver.await(() -> dialogWith(R.id.artist_text) != null);
        assertEquals(title(asset), dialogText(R.id.title_text));
        assertEquals("Sox", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertFalse(shown(dialogWith(R.id.album_text), R.id.album_text));
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void sharesThePlayingTrackAndARowsTrack() throws Exception {
        openForAllJobs();
        play(0);
        driver.option(R.id.share);
        assertTrue(sharedText().startsWith(activity.getString(R.string.listening_to, title(0))));

        int last = driver.list().getAdapter().getItemCount() - 1;
        driver.contextItem(last, R.string.audio_context_menu_share);
        assertTrue(sharedText().startsWith(activity.getString(R.string.listening_to, title(last))));
    }

    /**
     * Turns on the screen's ringtone, notification and alarm options: the screens ship with them
     * off (boolean fields named after them, e.g. ringtoneEnabled, notificationAllowed,
     * canSetAlarmSound), and then offer neither the items nor their handling.
     */
    private void turnOnSoundOptions() throws Exception {
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType() == boolean.class
                    && field.getName().matches("(?i)\\w*(ringtone|notification|alarm)\\w*")) {
                field.setAccessible(true);
                field.setBoolean(activity, true);
            }
        }
    }

    @Test
    public void setsARingtoneNotificationAndAlarmSoundWithThePermissionSteps() throws Exception {
        Robolectric.setupContentProvider(RingtoneTest.MediaProvider.class, "media");
        openForAllJobs();
        turnOnSoundOptions();
        int asset = driver.rowOf(AudioItem::isAsset);

        // Without the write-settings permission the screen sends the user to the system settings.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_DEFAULT);
        driver.contextItem(asset, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle(100);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // ... and asks for the storage permission when the user is back.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        driver.settle(100);
        assertSetsSound(asset, RingtoneManager.TYPE_RINGTONE);

        driver.contextItem(asset, R.string.audio_context_menu_notification_sound);
        assertSetsSound(asset, RingtoneManager.TYPE_NOTIFICATION);
        driver.contextItem(asset, R.string.audio_context_menu_alarm_sound);
        assertSetsSound(asset, RingtoneManager.TYPE_ALARM);
    }

    private void assertSetsSound(int row, int type) {
        Intent set = driver.ran(SetRingtoneService.class);
        assertEquals(type, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals(title(row), ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void downloadsDeletesAndDownloadsAndPlaysThroughTheCache() throws Exception {
        openForAllJobs();
        int file = driver.rowOf(AudioItem::isCacheable);
        String uri = driver.item(file).uri;
        AudioCacheService cache = driver.service(AudioCacheService.class);

        driver.contextItem(file, R.string.audio_context_menu_download);
        driver.await(() -> cache.isCached(uri));
        File saved = new File(cache.getCachePath(uri));
        assertTrue(saved.length() > 0);

        driver.contextItem(file, R.string.audio_context_menu_delete_download);
        driver.await(() -> !cache.isCached(uri));
        assertFalse(saved.exists());

        driver.contextItem(file, R.string.audio_context_menu_download_play);
        driver.await(() -> service.isPlaying());
        assertTrue(cache.isCached(uri));
        assertEquals(uri, service.getCurrentItem().uri);
    }

    @Test
    public void refreshesItsPlaylistThroughItsPlaylistManager() throws Exception {
        openForAllJobs();
        android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull("refresh shows for a playlist with an .m3u track", refresh);
        AudioItem first = driver.item(0);
        driver.started.clear();
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        driver.settle(200);
        assertTrue(driver.started.get(0).getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        AudioItem refreshed = driver.item(0);
        assertTrue(refreshed != first && refreshed.isSameAs(first));
    }

    @Test
    public void aPlaylistThatFailsToExpandLeavesNoPlaylistToStepThrough() throws Exception {
        server.stop();
        server = ScreenDriver.startStationServer(Files.createTempDirectory("empty").toFile());
        openForAllJobs();
        assertNull(driver.list().getAdapter());
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        driver.click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowGoneSinceItsMenuOpenedIsNotShared() throws Exception {
        openForAllJobs();
        int gone = driver.list().getAdapter().getItemCount();
        driver.pick(driver.contextMenu(0).add(4, gone, 0, R.string.audio_context_menu_share));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
