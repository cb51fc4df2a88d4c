/*
 * Binds one station's resources and playlist manager to the shared station screen. The constructor
 * gives StationActivity this station's title string, row layout, four track arrays, asset folder,
 * playlist JSON name, and the manager class with its action prefix. The overrides send playlist
 * reads and writes to Radio210359_PlaylistManager. Each hook returns a new listener or runnable
 * bound to this activity and, where one is passed, to the chosen item.
 */
package net.mivorio.dev260045.app480537;

/**
 * Station Radio 210359: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio210359_PlaylistManager and its listener files
 * are Radio210359ShoutcastListener, Radio210359TrackInfoListener, Radio210359ShowInfoRunnable and
 * Radio210359ToastRunnable.
 */
public class Radio210359 extends StationActivity {

    public Radio210359() {
        super(R.string.Radio210359_activity_title, R.layout.audio_list_row_radio210359,
                R.array.Radio210359_track_files, R.array.Radio210359_track_titles,
                R.array.Radio210359_track_descriptions, R.array.Radio210359_track_types,
                "Radio210359/radio_playlist_480537_260045_210359", "Radio210359_playlist.json",
                Radio210359_PlaylistManager.class, Radio210359_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio210359_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio210359_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call builds a new listener, so a lookup's result stays tied to the item that started
     * it.
     */
    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        return new Radio210359ShoutcastListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new Radio210359TrackInfoListener(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new Radio210359ShowInfoRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new Radio210359ToastRunnable(this);
    }
}
