package net.mivorio.dev260045.app480537;

final class Radio189275$16 implements TrackInfoCallback {

	final Radio189275 radio;
	final AudioItem item;

	Radio189275$16(Radio189275 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Dialog 3 is closed before dialog 2 shows the details; with no track info the artist, album
	 * and year are shown blank.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio189275.hideRefreshProgress(radio);
		radio.trackInfoTitle = item.title;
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
		Radio189275.bindTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// The views are cleared after binding, unlike the fallback callback, which clears first.
		Radio189275.clearTrackInfoViews(radio);
		radio.showDialog(2);
	}

}
