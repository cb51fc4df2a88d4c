package net.mivorio.dev260045.app480537;

/**
 * Receives the track info result, dismisses dialog 3, clears the pending lookup, fills the track
 * info fields from the item and the result, resets the scroll and shows dialog 2. The Shoutcast
 * field is always cleared.
 */
final class Radio250307TrackInfoListener implements TrackInfoCallback {
    final Radio250307 radio;
    final AudioItem item;

	Radio250307TrackInfoListener(Radio250307 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.metadataLoader = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result is handled like a failed lookup: artist, album and year become empty
        // strings, so the dialog still opens with the item's title and description.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
