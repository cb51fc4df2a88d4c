/*
 * Fills the activity's track-info fields for one item from a loaded TrackInfo, removes dialog 3,
 * marks track info as showing and then shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio106866 radio;
	final AudioItem item;

	TrackInfoLoadCallback(Radio106866 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
		radio.removeDialog(3);
		Radio106866.access$5300(radio);
		radio.trackInfoTitle = item.title;
		// A null info still shows the dialog, using the item's title and description but blank
		// artist, album and year.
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
		radio.trackInfoDescription = item.description;

		Radio106866.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio106866.access$5500(radio);
		radio.showDialog(2);
	}
}
