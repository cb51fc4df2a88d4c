/*
 * Binds one station's resources and playlist manager to the shared station screen. The constructor
 * gives StationActivity this station's title string, row layout, four track arrays, asset folder,
 * playlist JSON name, and the manager class with its action prefix. The overrides send playlist
 * reads and writes to Radio106942_PlaylistManager. Each hook returns a new listener or runnable
 * bound to this activity and, where one is passed, to the chosen item.
 */
package net.mivorio.dev260045.app480537;

/**
 * Station Radio 106942: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio106942_PlaylistManager and its listener files
 * are Radio106942ShoutcastListener, Radio106942TrackInfoListener, Radio106942ShowInfoRunnable and
 * Radio106942ToastRunnable.
 */
public class Radio106942 extends StationActivity {

    public Radio106942() {
        super(R.string.Radio106942_activity_title, R.layout.audio_list_row_radio106942,
                R.array.Radio106942_track_files, R.array.Radio106942_track_titles,
                R.array.Radio106942_track_descriptions, R.array.Radio106942_track_types,
                "Radio106942/radio_playlist_480537_260045_106942", "Radio106942_playlist.json",
                Radio106942_PlaylistManager.class, Radio106942_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio106942_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio106942_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call builds a new listener, so a lookup's result stays tied to the item that started
     * it.
     */
    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        return new Radio106942ShoutcastListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new Radio106942TrackInfoListener(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new Radio106942ShowInfoRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new Radio106942ToastRunnable(this);
    }
}
