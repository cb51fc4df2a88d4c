/*
 * Fills the track info fields of a Radio189276 from the AudioItem alone, with only the title and
 * description set and artist, album, year and shoutcast left blank. It removes dialog 3 and clears
 * the old state before filling the fields, then refreshes the views, sets showingTrackInfo and
 * shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class Radio189276ShowInfoRunnable implements Runnable {
 	final AudioItem item;
	final Radio189276 radio;

    Radio189276ShowInfoRunnable(Radio189276 radio189276, final AudioItem audioItem) {
        this.radio = radio189276;
		this.item = audioItem;
    }

	@Override
    public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		// Here prepareTrackInfoDialog runs before the fields are set, while
		// Radio189276TrackInfoListener calls it after updateTrackInfoViews.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = this.item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
