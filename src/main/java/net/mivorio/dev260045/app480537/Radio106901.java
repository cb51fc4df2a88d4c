/*
 * Binds one station's resources and playlist manager to the shared station screen. Playlist reads
 * and writes go to Radio106901_PlaylistManager. Two hooks return the nested classes below.
 * TrackInfoLoadedCallback fills the track info fields and opens dialog 2. TrackInfoErrorRunnable
 * removes dialog 3 and shows an error toast.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

/**
 * Station Radio 106901: its playlist, played through AudioService, with its track info (see
 * StationActivity). Its playlist manager is Radio106901_PlaylistManager and its listener files
 * are ShoutcastDialogListener and ShowTrackInfoRunnable; its TrackInfoLoadedCallback and
 * TrackInfoErrorRunnable (TrackInfoLoadedCallback.2.java and TrackInfoErrorRunnable.2.java in the
 * first commit) stand below, since Radio106851's and Radio106916's classes of those names are built.
 */
public class Radio106901 extends StationActivity {

    public Radio106901() {
        super(R.string.Radio106901_activity_title, R.layout.audio_list_row_radio106901,
                R.array.Radio106901_track_files, R.array.Radio106901_track_titles,
                R.array.Radio106901_track_descriptions, R.array.Radio106901_track_types,
                "Radio106901/radio_playlist_480537_260045_106901", "Radio106901_playlist.json",
                Radio106901_PlaylistManager.class, Radio106901_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Radio106901_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Radio106901_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected ShoutcastInfoTask.DialogListener shoutcastListener(AudioItem item) {
        return new ShoutcastDialogListener(this, item);
    }

    @Override
    protected TrackInfoCallback trackInfoListener(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    protected Runnable showInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable toastRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * trackInfoListener builds a new one for each lookup, so the result lands on the item that
     * lookup began with.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {

        private final Radio106901 radio;
        private final AudioItem audioItem;

        TrackInfoLoadedCallback(Radio106901 owner, AudioItem source) {
            this.radio = owner;
            this.audioItem = source;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before any field is set, and dialog 2 is shown only at the end.
            radio.removeDialog(3);
            radio.clearTrackInfoState();
            radio.trackInfoTitle = audioItem.title;
            // A null result still opens the dialog. Artist, album and year become empty strings,
            // while title and description still come from the item.
            if (info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = audioItem.description;
            // Here the views are refreshed before showingTrackInfo is set and before the dialog is
            // prepared. Radio106840TrackInfoListener runs these three steps in the reverse order.
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }
    }

    /**
     * Returned by toastRunnable. It removes dialog 3 and shows a long toast with
     * unable_to_get_track_info, without touching the track info fields.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Radio106901 radio;

        TrackInfoErrorRunnable(Radio106901 owner) {
            this.radio = owner;
        }

        @Override
        public void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
