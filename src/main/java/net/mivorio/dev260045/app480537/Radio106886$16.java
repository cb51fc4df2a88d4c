/*
 * Takes a track lookup result for one item, closes dialog 3 and clears earlier track info. It
 * fills the activity's track fields from the item and the result, refreshes the views, then shows
 * dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class Radio106886$16 implements TrackInfoCallback {
	final Radio106886 radio;
	final AudioItem item;

	Radio106886$16(Radio106886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		radio.removeDialog(3);

		Radio106886.clearTrackInfo(radio);

		radio.trackTitle = item.title;

		// A null result still opens the dialog, with artist, album and year left blank.
		if (result != null) {
			radio.trackArtist = result.artist;
			radio.trackAlbum = result.album;
			radio.trackYear = result.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		Radio106886.refreshTrackViews(radio);

		radio.showingTrackInfo = true;
		Radio106886.hideTrackProgress(radio);
		radio.showDialog(2);
	}
}
