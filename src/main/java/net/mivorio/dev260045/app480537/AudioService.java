package net.mivorio.dev260045.app480537;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. For now it only hears from the playlist managers.
 */
public class AudioService extends Service {

    /** The playlist a playlist manager last loaded or expanded. */
    static Playlist managedPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
