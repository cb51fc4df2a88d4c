/*
 * Replaces dialog 3 on a Radio106916 screen with dialog 2, filling the track-info fields from the
 * item alone with blanks for artist, album, year and shoutcast, and clearing the pending task and
 * item.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio106916 radio;
    final AudioItem item;

    TrackInfoErrorRunnable(Radio106916 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
