/*
 * Runs the FIRST_COMMIT screens through options menu items, the shuffle and repeat indicators and
 * row context menu items, and checks what each job leaves in AudioService, AudioCacheService,
 * SetRingtoneService's intents, started activities and toasts. Most steps go through
 * driver.option, driver.click or driver.contextItem, which settle the started work before the test
 * asserts. A few tests select a menu item directly on the activity so that they can look at the
 * screen while that work is still pending. Some tests also change the environment first: a content
 * provider, a file-descriptor transform, permission states or an empty station server.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Options, share, sounds, download and refresh, and their error
 * paths on the first commit's screens, driven through the options and context menus.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuJobsTest extends ScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> firstCommitScreens() {
        // Only the FIRST_COMMIT screens run here, because the menu jobs are checked on those
        // alone.
        return parameters(Collections.emptyList(), FIRST_COMMIT);
    }

    public ScreenMenuJobsTest(String screen) {
        super(screen);
    }

    @Test
    public void optionsSetRepeatAndShuffleAndGoToTheCurrentTrack() throws Exception {
        open();
        play(0);
        // Each option call picks the item and then waits for 100 ms without any work, so the
        // service's mode is already set when it is read.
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
    public void indicatorsTurnShuffleOffAgainAndCycleRepeat() throws Exception {
        open();
        play(0);
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Each tap on the repeat indicator moves to the next mode, and the assertions fix the
        // cycle order ONE_TRACK, ALL_TRACKS, OFF.
        for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            driver.click(R.id.indicator_repeat);
            assertEquals(next, service.getPlaylist().repeatMode);
        }
    }

    @Test
    public void anAssetsTrackInfoAskedForBeforeARotationShowsWhileThePlaylistLoadsAgain() throws Exception {
        // Every file-descriptor data source maps to the same key "asset", so the media player
        // shadow can open asset tracks, which are played from descriptors.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        open();
        int asset = driver.rowOf(AudioItem::isAsset);
        ContextMenu menu = driver.contextMenu(asset);
        // The item is selected here without settling, so the info request is still pending when
        // the activity is recreated.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(R.string.audio_context_menu_track_info))) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
            }
        }
        driver.controller.recreate();
        // The driver's own activity field must follow the new instance, because list, row and text
        // look up views through it.
        activity = driver.activity = driver.controller.get();
        // Android shows the saved progress dialog again at once, before the playlist is loaded.
        activity.showDialog(3);
        // Passing requires the info dialog for the asset, with its title view, to show after the
        // reload.
        driver.await(() -> dialogWith(R.id.title_text) != null);
    }

    private String sharedText() {
        // Each call takes the next started activity, so two calls read two share intents in the
        // order they were sent, and a missing intent fails with a NullPointerException.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesThePlayingTrackAndARowsTrack() throws Exception {
        open();
        play(0);
        driver.option(R.id.share);
        assertTrue(sharedText().startsWith(activity.getString(R.string.listening_to, title(0))));

        // The last row is used so that the row's own title, not the playing track's, must appear
        // in the shared text.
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
        // getDeclaredFields covers only fields of the screen's own class, so a matching flag
        // declared in a superclass stays off.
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
        // RingtoneManager's writes under the "media" authority go to this test provider, which
        // lets assertSetsSound read a default uri back.
        Robolectric.setupContentProvider(RingtoneTest.MediaProvider.class, "media");
        open();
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
        // The permission is granted before the result is delivered, because the screen checks it
        // again when the user comes back.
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

        // Both permissions are granted by now, so the notification and alarm items are followed by
        // no permission steps.
        driver.contextItem(asset, R.string.audio_context_menu_notification_sound);
        assertSetsSound(asset, RingtoneManager.TYPE_NOTIFICATION);
        driver.contextItem(asset, R.string.audio_context_menu_alarm_sound);
        assertSetsSound(asset, RingtoneManager.TYPE_ALARM);
    }

    private void assertSetsSound(int row, int type) {
        // ran returns the newest SetRingtoneService intent, so each check sees the one its own
        // menu pick started, and a null intent fails on the next line.
        Intent set = driver.ran(SetRingtoneService.class);
        // The -1 default makes a missing type extra fail the comparison.
        assertEquals(type, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals(title(row), ((AudioItem) set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        // A non-null default uri shows that the service wrote the setting through the provider.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, type));
    }

    @Test
    public void downloadsDeletesAndDownloadsAndPlaysThroughTheCache() throws Exception {
        open();
        int file = driver.rowOf(AudioItem::isCacheable);
        String uri = driver.item(file).uri;
        // This is the instance that the driver created and the screen binds to, so its cache state
        // reflects the screen's requests.
        AudioCacheService cache = driver.service(AudioCacheService.class);

        driver.contextItem(file, R.string.audio_context_menu_download);
        driver.await(() -> cache.isCached(uri));
        File saved = new File(cache.getCachePath(uri));
        assertTrue(saved.length() > 0);

        driver.contextItem(file, R.string.audio_context_menu_delete_download);
        driver.await(() -> !cache.isCached(uri));
        // Deleting the download must remove the file itself, not only the cache's record of it.
        assertFalse(saved.exists());

        driver.contextItem(file, R.string.audio_context_menu_download_play);
        driver.await(() -> service.isPlaying());
        assertTrue(cache.isCached(uri));
        // Playing through the cache still reports the item's original uri as the current one.
        assertEquals(uri, service.getCurrentItem().uri);
    }

    @Test
    public void refreshesItsPlaylistThroughItsPlaylistManager() throws Exception {
        open();
        android.view.MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertNotNull("refresh shows for a playlist with an .m3u track", refresh);
        AudioItem first = driver.item(0);
        // Clearing the list makes index 0 the first intent that the refresh starts.
        driver.started.clear();
        // The item is selected without settling, so the expanded action view can be seen while the
        // expansion is still pending.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        driver.settle(200);
        assertTrue(driver.started.get(0).getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        AudioItem refreshed = driver.item(0);
        // The first item must be a new object that still matches the old one, so the list was
        // rebuilt from the fresh expansion.
        assertTrue(refreshed != first && refreshed.isSameAs(first));
    }

    @Test
    public void aPlaylistThatFailsToExpandLeavesNoPlaylistToStepThrough() throws Exception {
        // The old server must stop first to free port 8260, or else startStationServer waits for
        // that port until it gives up; tearDown then stops the new server.
        server.stop();
        server = ScreenDriver.startStationServer(Files.createTempDirectory("empty").toFile());
        open();
        // A failed expansion leaves the list with no adapter and the refresh view collapsed.
        assertNull(driver.list().getAdapter());
        assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh)));
        driver.click(R.id.next);
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRowGoneSinceItsMenuOpenedIsNotShared() throws Exception {
        open();
        // The position equal to the item count is one past the last row.
        int gone = driver.list().getAdapter().getItemCount();
        // The item added to the real context menu has one past the last row as its id, so the
        // share handler finds no item to share.
        driver.pick(driver.contextMenu(0).add(4, gone, 0, R.string.audio_context_menu_share));
        // Nothing is shared; the screen answers with the error toast instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
