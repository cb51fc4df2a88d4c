/*
 * Binds one station's resources and playlist manager to the shared station screen. The constructor
 * gives StationActivity this station's title string, row layout, four track arrays, asset folder,
 * playlist JSON name, and the manager class with its action prefix. The overrides send playlist
 * reads and writes to Radio106881_PlaylistManager. Each hook returns a new listener or runnable
 * bound to this activity and, where one is passed, to the chosen item.
 */
package net.mivorio.dev260045.app480537;

/**
 * Station Radio 106881: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio106881_PlaylistManager and its listener files
 * are Radio106881ShoutcastListener, Radio106881TrackInfoListener, Radio106881ShowInfoRunnable and
 * Radio106881ToastRunnable.
 */
public class Radio106881 extends StationActivity {

    public Radio106881() {
        super(R.string.Radio106881_activity_title, R.layout.audio_list_row_radio106881,
                R.array.Radio106881_track_files, R.array.Radio106881_track_titles,
                R.array.Radio106881_track_descriptions, R.array.Radio106881_track_types,
                "Radio106881/radio_playlist_480537_260045_106881", "Radio106881_playlist.json",
                Radio106881_PlaylistManager.class, Radio106881_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio106881_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio106881_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call builds a new listener, so a lookup's result stays tied to the item that started
     * it.
     */
    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        return new Radio106881ShoutcastListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new Radio106881TrackInfoListener(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new Radio106881ShowInfoRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new Radio106881ToastRunnable(this);
    }
}
