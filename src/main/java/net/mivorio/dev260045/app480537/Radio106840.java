/*
 * Binds one station's resources and playlist manager to the shared station screen. The constructor
 * gives StationActivity this station's title string, row layout, four track arrays, asset folder,
 * playlist JSON name, and the manager class with its action prefix. The overrides send playlist
 * reads and writes to Radio106840_PlaylistManager. Each hook returns a new listener or runnable
 * bound to this activity and, where one is passed, to the chosen item.
 */
package net.mivorio.dev260045.app480537;

/**
 * Station Radio 106840: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio106840_PlaylistManager and its listener files
 * are Radio106840ShoutcastListener, Radio106840TrackInfoListener, Radio106840ShowInfoRunnable and
 * Radio106840ToastRunnable.
 */
public class Radio106840 extends StationActivity {

    public Radio106840() {
        super(R.string.Radio106840_activity_title, R.layout.audio_list_row_radio106840,
                R.array.Radio106840_track_files, R.array.Radio106840_track_titles,
                R.array.Radio106840_track_descriptions, R.array.Radio106840_track_types,
                "Radio106840/radio_playlist_480537_260045_106840", "Radio106840_playlist.json",
                Radio106840_PlaylistManager.class, Radio106840_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio106840_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio106840_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call builds a new listener, so a lookup's result stays tied to the item that started
     * it.
     */
    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        return new Radio106840ShoutcastListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new Radio106840TrackInfoListener(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new Radio106840ShowInfoRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new Radio106840ToastRunnable(this);
    }
}
