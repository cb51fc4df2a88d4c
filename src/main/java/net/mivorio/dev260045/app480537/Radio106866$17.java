/*
 * Runnable that shows the track-info dialog for an item without looked-up metadata: the title and
 * description come from the item, and the artist, album, year and Shoutcast fields are cleared to
 * empty strings.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoFallback implements Runnable {
	final Radio106866 radio;
	final AudioItem item;	

	TrackInfoFallback(Radio106866 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106866.access$5300(radio);
		Radio106866.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106866.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
