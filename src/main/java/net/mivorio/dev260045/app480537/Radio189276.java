/*
 * Binds one station's resources and playlist manager to the shared station screen. The constructor
 * gives StationActivity this station's title string, row layout, four track arrays, asset folder,
 * playlist JSON name, and the manager class with its action prefix. The overrides send playlist
 * reads and writes to Radio189276_PlaylistManager. Each hook returns a new listener or runnable
 * bound to this activity and, where one is passed, to the chosen item.
 */
package net.mivorio.dev260045.app480537;

/**
 * Station Radio 189276: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio189276_PlaylistManager and its listener files
 * are Radio189276ShoutcastListener, Radio189276TrackInfoListener, Radio189276ShowInfoRunnable and
 * Radio189276ToastRunnable.
 */
public class Radio189276 extends StationActivity {

    public Radio189276() {
        super(R.string.Radio189276_activity_title, R.layout.audio_list_row_radio189276,
                R.array.Radio189276_track_files, R.array.Radio189276_track_titles,
                R.array.Radio189276_track_descriptions, R.array.Radio189276_track_types,
                "Radio189276/radio_playlist_480537_260045_189276", "Radio189276_playlist.json",
                Radio189276_PlaylistManager.class, Radio189276_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio189276_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio189276_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call builds a new listener, so a lookup's result stays tied to the item that started
     * it.
     */
    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        return new Radio189276ShoutcastListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new Radio189276TrackInfoListener(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new Radio189276ShowInfoRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new Radio189276ToastRunnable(this);
    }
}
