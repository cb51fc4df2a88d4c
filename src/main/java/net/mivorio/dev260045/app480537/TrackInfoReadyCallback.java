/*
 * Shows fetched details for an item. It closes dialog 3 and the progress indicator, then copies
 * artist, album and year from the track, or uses empty strings when the track is null. It clears
 * the shoutcast field, keeps the item's title and description, refreshes the views and options,
 * and shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final Radio106906 radio;
    final AudioItem item;

    TrackInfoReadyCallback(Radio106906 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        radio.hideTrackInfoProgress();
        radio.trackInfoTitle = item.title;
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoOptions();
        radio.showDialog(2);
    }
}
