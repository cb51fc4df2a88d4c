/*
 * Receives fetched track details for an item and shows them in dialog 2, after closing dialog 3
 * and clearing the earlier track-info state.
 */
package net.mivorio.dev260045.app480537;

	final class Radio106881TrackInfoListener implements TrackInfoCallback {
		final Radio106881 radio;
		final AudioItem item;

		Radio106881TrackInfoListener(Radio106881 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			radio.removeDialog(3);
			radio.clearTrackInfoState();
			radio.trackInfoTitle = item.title;
			// A null result still shows the dialog, with the title and description filled and the
			// artist, album and year left empty.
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
			radio.updateTrackInfoViews();
			radio.showingTrackInfo = true;
			// Unlike Radio106881ShowInfoRunnable, prepareTrackInfoDialog runs after the fields are set here.
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
		}
	}
