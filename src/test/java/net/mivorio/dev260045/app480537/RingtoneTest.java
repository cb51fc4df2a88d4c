/*
 * Runs SetRingtoneService on an asset track and on remote tracks. Each run checks the copy written
 * to a public folder, the row inserted into a MediaStore provider the test registers, and the
 * default sound RingtoneManager reports afterwards. MediaProvider is registered under the media
 * authority and records each inserted row, handing out ids 1, 2, 3 in insert order. setRingtone
 * builds a new service for each call, runs one intent on it, and expects exactly one local
 * broadcast, RINGTONE_SET or ERROR. The remote test serves files from a local station server and
 * registers a cache map so that a track the server lacks is taken from disk.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService: a track becomes the ringtone, the notification or the alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String EXTRA = "net.mivorio.dev260045.app480537.SetRingtoneService.";
    private static final String FOLDER = "Radio106835/radio_playlist_480537_260045_106835";

    /** The device's MediaStore, as far as the service and RingtoneManager use it. */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids follow insert order starting at 1, so the i-th ringtone set gets id i + 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the same audio type.
            return "audio/ogg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private MediaProvider mediaStore;

    @Before
    public void setUp() throws Exception {
        // Registered under the media authority, so MediaStore uris resolve to this provider.
        mediaStore = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(EXTRA + "RINGTONE_SET");
        filter.addAction(EXTRA + "ERROR");
        // Added so the service's broadcasts still match if they carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the intent Radio106835.setRingtone sends and returns the broadcast that answers it. */
    private Intent setRingtone(AudioItem item, int type) {
        broadcasts.clear();
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(EXTRA + "AUDIO_ITEM", item)
                .putExtra(EXTRA + "AUDIO_FOLDER", FOLDER)
                .putExtra(EXTRA + "RINGTONE_TYPE", type);
        // onHandleIntent runs on this thread, and idling the looper then delivers the broadcast.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Every request is answered by exactly one broadcast, whether it succeeds or fails.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    @Test
    public void anAssetBecomesTheRingtoneTheNotificationAndTheAlarmSound() throws Exception {
        AudioItem jingle = new AudioItem(PlayerType.ASSET, "radio106835.ogg", "Radio 106835 Jingle", "one");
        byte[] asset;
        // The asset is read from the same folder the service is given, for comparison with its
        // copy.
        try (InputStream in = context.getAssets().open(FOLDER + "/radio106835.ogg")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Each round sets one type, then checks the file, the row and the default uri for that
        // type.
        for (int i = 0; i < types.length; i++) {
            assertEquals(EXTRA + "RINGTONE_SET", setRingtone(jingle, types[i]).getAction());

            // The copy keeps the asset's file name inside the public folder for its type.
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "radio106835.ogg");
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            // Rows are inserted one per round, so round i reads row i.
            ContentValues row = mediaStore.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Radio 106835 Jingle", row.getAsString(MediaStore.MediaColumns.TITLE));
            for (int j = 0; j < flags.length; j++) {
                // In each row only the flag of the type being set is true.
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The default uri is the content uri for the copy's path with the provider's id, i +
            // 1.
            assertEquals(ContentUris.withAppendedId(
                    MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), i + 1), sound);
        }
    }

    @Test
    public void aRemoteTrackIsDownloadedOrTakenFromTheCacheAndAMissingOneReportsAnError() throws Exception {
        StationServer server = new StationServer(0, new File("stubs/station")).start();
        try {
            setRemoteRingtones(server);
        } finally {
            server.stop();
            // Registering null under the cache name undoes the cache that setRemoteRingtones
            // registers.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    private void setRemoteRingtones(StationServer server) throws Exception {
        // A FILE track is downloaded from the server and copied into the alarms folder.
        AudioItem tone = new AudioItem(PlayerType.FILE, server.url("radio106835.ogg"), "Radio 106835 Tone", "two");
        assertEquals(EXTRA + "RINGTONE_SET", setRingtone(tone, RingtoneManager.TYPE_ALARM).getAction());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "radio106835.ogg");
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/radio106835.ogg").toPath()),
                Files.readAllBytes(copy.toPath()));
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);

        AudioItem missing = new AudioItem(PlayerType.FILE, server.url("missing.ogg"), "Missing", "none");
        // A file the server lacks fails with ERROR.
        assertEquals(EXTRA + "ERROR", setRingtone(missing, RingtoneManager.TYPE_ALARM).getAction());
        // The failed run leaves the alarm sound as it was and inserts no row; the single row is
        // the first download's.
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals(1, mediaStore.rows.size());

        // The cache marks the missing uri as already downloaded to a stub file, so the second try
        // succeeds from that file.
        AudioCacheMap cache = new AudioCacheMap();
        cache.setPath(missing.uri, "stubs/station/stream.ogg");
        cache.setDownloaded(missing.uri, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        assertEquals(EXTRA + "RINGTONE_SET", setRingtone(missing, RingtoneManager.TYPE_ALARM).getAction());
        // The copy is named after the last segment of the track's uri, missing.ogg, but holds the
        // cached file's bytes.
        assertArrayEquals(Files.readAllBytes(new File("stubs/station/stream.ogg").toPath()), Files.readAllBytes(
                new File(copy.getParentFile(), "missing.ogg").toPath()));
    }
}
