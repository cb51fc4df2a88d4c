/*
 * Handles a track-info result for one AudioItem by copying it into the Radio106916's trackInfo
 * fields, clearing its task, pending item and scroll position, and showing dialog 2 after removing
 * dialog 3.
 */
package net.mivorio.dev260045.app480537;

final class TrackCallback implements TrackInfoCallback {
    final Radio106916 radio;
    final AudioItem item;

    TrackCallback(Radio106916 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.pendingTrackInfoItem = null;
        radio.showDialog(2);
    }
}
