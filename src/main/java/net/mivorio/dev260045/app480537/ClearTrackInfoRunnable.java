/*
 * Fills the track-info dialog for an item with no fetched details: it closes dialog 3 and the
 * progress indicator, keeps the item's title and description, empties the artist, album, year and
 * shoutcast fields, then shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class ClearTrackInfoRunnable implements Runnable {
    final Radio106906 radio;
    final AudioItem item;

    ClearTrackInfoRunnable(Radio106906 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.refreshTrackInfoOptions();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
