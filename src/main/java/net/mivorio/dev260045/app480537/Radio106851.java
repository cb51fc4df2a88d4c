package net.mivorio.dev260045.app480537;

import android.widget.Toast;

/**
 * Station Radio 106851: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio106851_PlaylistManager and its listener files
 * are TrackInfoDialogListener, TrackInfoLoadedCallback and TrackInfoFallbackRunnable; its
 * TrackInfoErrorRunnable (TrackInfoErrorRunnable.java in the first commit) stands below, since
 * Radio106916's class of that name is built.
 */
public class Radio106851 extends StationActivity {

    public Radio106851() {
        // The folder and file name tie this screen to its assets and its saved playlist. The
        // prefix from actionPrefix() starts every manager action and broadcast this screen uses,
        // so it must be the manager's own.
        super(R.string.Radio106851_activity_title, R.layout.audio_list_row_radio106851,
                R.array.Radio106851_track_files, R.array.Radio106851_track_titles,
                R.array.Radio106851_track_descriptions, R.array.Radio106851_track_types,
                "Radio106851/radio_playlist_480537_260045_106851", "Radio106851_playlist.json",
                Radio106851_PlaylistManager.class, Radio106851_PlaylistManager.actionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read when PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives; a null playlist leaves the list
        // as it is.
        return Radio106851_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // StationActivity calls this with an empty playlist just before it sends EXPAND.
        Radio106851_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        return new TrackInfoDialogListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new TrackInfoFallbackRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        TrackInfoErrorRunnable(Radio106851 radio) {
            this.outer = radio;
        }

        @Override
        public final void run() {
            // Removing dialog 3, rather than hiding it, makes the next Track info request create a
            // new one.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        private final Radio106851 outer;
    }
}
