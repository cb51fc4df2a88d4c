package net.mivorio.dev260045.app480537;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 after removing dialog 3.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    private final Radio106901 radio;
    private final AudioItem audioItem;

    TrackInfoLoadedCallback(Radio106901 owner, AudioItem source) {
        this.radio = owner;
        this.audioItem = source;
    }

    @Override
    public void a(TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = audioItem.title;
        // A null result still opens the dialog, with artist, album and year left blank.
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
        radio.refreshTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
