package net.mivorio.dev260045.app480537;

/**
 * Runs when track info lookup fails: it dismisses dialog 3 and clears the pending lookup. The
 * track info fields are then filled from the item alone, with artist, album, year and Shoutcast
 * left empty. Finally it resets the scroll and shows dialog 2.
 */
final class Radio250307TrackInfoFailure implements Runnable {
    final Radio250307 radio;
    final AudioItem item;

	Radio250307TrackInfoFailure(Radio250307 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.metadataLoader = null;
        radio.pendingTrackItem = null;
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
