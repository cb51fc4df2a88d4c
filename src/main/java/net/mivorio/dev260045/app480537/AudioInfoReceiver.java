/*
 * Takes the result of a track-info lookup for one AudioItem and fills Radio189275's track-info
 * fields from it and from the item. It clears the pending lookup references, resets the scroll
 * position, and replaces dialog 3 with dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class AudioInfoReceiver implements TrackInfoCallback {

	final Radio189275 radio;
	final AudioItem item;

	AudioInfoReceiver(Radio189275 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.gettingTrackItem = null;
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year rather than
		// nulls.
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
		radio.showDialog(2);
	}

}
