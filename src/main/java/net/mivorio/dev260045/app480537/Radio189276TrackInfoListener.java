/*
 * Turns a TrackInfo result into the Radio189276 track info fields, with title and description
 * taken from the AudioItem and artist, album and year from the result, then refreshes the views
 * and shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app480537;

final class Radio189276TrackInfoListener implements TrackInfoCallback {
 	final Radio189276 radio;
	final AudioItem item;

    Radio189276TrackInfoListener(Radio189276 radio189276, AudioItem audioItem) {
        this.radio = radio189276;
		this.item = audioItem;
    }

	@Override
    public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if( info!=null ) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
    }
}
