/*
 * A Runnable that opens dialog 2 for an item with only its title and description, after closing
 * dialog 3 and hiding the refresh progress. Artist, album, year and shoutcast are emptied, and the
 * views are cleared before the fields change and bound again afterwards.
 */
package net.mivorio.dev260045.app480537;

final class Radio189275$17 implements Runnable {

	final Radio189275 radio;
	final AudioItem item;

	Radio189275$17(Radio189275 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio189275.hideRefreshProgress(radio);
		Radio189275.clearTrackInfoViews(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio189275.bindTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
