/*
 * Shows dialog 2 for one audio item after removing dialog 3 and resetting the radio's track info
 * state. Only the item's title and description are used.
 */
package net.mivorio.dev260045.app480537;

final class Radio106942ShowInfoRunnable implements Runnable {
	final Radio106942 radio;
	final AudioItem item;

	Radio106942ShowInfoRunnable(final Radio106942 Radio106942, final AudioItem ai) {
		radio = Radio106942;
		item = ai;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Artist, album, year and Shoutcast have no source here, so they are blanked.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
