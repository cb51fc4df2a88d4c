/*
 * Binds one station's resources and playlist manager to the shared station screen. The constructor
 * gives StationActivity this station's title string, row layout, four track arrays, asset folder,
 * playlist JSON name, and the manager class with its action prefix. The overrides send playlist
 * reads and writes to Radio210357_PlaylistManager. Each hook returns a new listener or runnable
 * bound to this activity and, where one is passed, to the chosen item.
 */
package net.mivorio.dev260045.app480537;

/**
 * Station Radio 210357: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio210357_PlaylistManager and its listener files
 * are Radio210357ShoutcastListener, Radio210357TrackInfoListener, Radio210357ShowInfoRunnable and
 * Radio210357ToastRunnable.
 */
public class Radio210357 extends StationActivity {

    public Radio210357() {
        super(R.string.Radio210357_activity_title, R.layout.audio_list_row_radio210357,
                R.array.Radio210357_track_files, R.array.Radio210357_track_titles,
                R.array.Radio210357_track_descriptions, R.array.Radio210357_track_types,
                "Radio210357/radio_playlist_480537_260045_210357", "Radio210357_playlist.json",
                Radio210357_PlaylistManager.class, Radio210357_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio210357_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio210357_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call builds a new listener, so a lookup's result stays tied to the item that started
     * it.
     */
    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        return new Radio210357ShoutcastListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new Radio210357TrackInfoListener(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new Radio210357ShowInfoRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new Radio210357ToastRunnable(this);
    }
}
