/*
 * Takes a track info lookup result for one audio item and shows it in dialog 2 after removing
 * dialog 3. Title and description come from the item; artist, album and year come from the result.
 */
package net.mivorio.dev260045.app480537;

final class Radio106942TrackInfoListener
	implements TrackInfoCallback {
	final Radio106942 radio;
	final AudioItem item;

	Radio106942TrackInfoListener(final Radio106942 Radio106942, final AudioItem ai) {
		radio = Radio106942;
		item = ai;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		
		radio.trackInfoTitle = item.title;

		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			// A null result blanks these three fields rather than leaving values from an earlier
			// lookup.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
