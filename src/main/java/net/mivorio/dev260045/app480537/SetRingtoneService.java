/*
 * onHandleIntent reads the item, folder and type extras from each intent in turn. It calls copy to
 * get the file on disk, then replaces any MediaStore row for that path with a new row flagged for
 * the type. Only when the insert returns a URI does it make that URI the default sound for the
 * type. Exactly one local broadcast goes out per intent.
 */
package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (a RingtoneManager TYPE_*):
 * copies it into the public Ringtones, Notifications or Alarms folder, adds the copy to MediaStore
 * and sets it as the default sound of that type. An asset is read below the playlist's folder, a
 * download from the cache, any other track from its URL. Tells the screens with RINGTONE_SET, or
 * ERROR when it could not.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "net.mivorio.dev260045.app480537.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // An intent without a type is treated as TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR and becomes RINGTONE_SET only after a successful insert. A
        // caught exception or a null insert URI leaves it as ERROR.
        Intent result = new Intent(BROADCAST_ERROR);
        try {
            String path = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type).getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            // For the three known types exactly one flag is true. Any other type leaves all three
            // false, while copy still places the file in Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // MediaStore chooses the audio table that suits the path, so the delete and the insert
            // hit the same table.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
            // A copy set before is in MediaStore already: its old entry goes.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result.setAction(BROADCAST_RINGTONE_SET);
            }
        } catch (IOException | SecurityException e) {
            // Failures are only printed, and the ERROR broadcast still goes out below.
            e.printStackTrace();
        }
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Example: TYPE_ALARM picks the Alarms folder; any type other than notification or alarm
        // picks Ringtones.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored. If the folder is missing, FileOutputStream throws an
        // IOException, and the intent ends as ERROR.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            // If the cache map is null or lacks the URI, the track is streamed from its URL
            // instead.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            in = cache != null && cache.isCached(item.uri) ? new FileInputStream(cache.getPath(item.uri))
                    : new URL(item.uri).openStream();
        }
        // The nested finally blocks close the output before the input. The input is closed even
        // when the FileOutputStream constructor throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }
}
