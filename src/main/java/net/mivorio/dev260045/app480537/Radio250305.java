package net.mivorio.dev260045.app480537;

import android.widget.Toast;

/**
 * Station Radio 250305: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio250305_PlaylistManager and its listener files
 * are ItemCallbackListener, InfoReceivedListener and ShowTrackDialogRunnable; its
 * TrackInfoErrorRunnable (TrackInfoErrorRunnable.3.java in the first commit) stands below, since
 * Radio106916's class of that name is built.
 */
public class Radio250305 extends StationActivity {

    public Radio250305() {
        // Folder, file name and prefix must match Radio250305_PlaylistManager. The prefix from
        // getActionPrefix() starts every LOAD, EXPAND and PLAYLIST_* action this screen sends or
        // hears.
        super(R.string.Radio250305_activity_title, R.layout.audio_list_row_radio250305,
                R.array.Radio250305_track_files, R.array.Radio250305_track_titles,
                R.array.Radio250305_track_descriptions, R.array.Radio250305_track_types,
                "Radio250305/radio_playlist_480537_260045_250305", "Radio250305_playlist.json",
                Radio250305_PlaylistManager.class, Radio250305_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // Read after PLAYLIST_LOADED or PLAYLIST_EXPANDED; if it is null, the list is not changed.
        return Radio250305_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // StationActivity hands over an empty playlist here right before EXPAND is started.
        Radio250305_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        // A new listener is made for each lookup, bound to the item picked in the context menu.
        return new ItemCallbackListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new InfoReceivedListener(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new ShowTrackDialogRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Posted when dialog 3 has no item to look up. It only closes that dialog and tells the user.
     */
    static final class TrackInfoErrorRunnable
        implements Runnable {
        final Radio250305	activity;

        TrackInfoErrorRunnable(final Radio250305 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Closes dialog 3 and shows a long toast instead of the track dialog.
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
