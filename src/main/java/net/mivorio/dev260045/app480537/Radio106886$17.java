/*
 * Closes dialog 3 and shows dialog 2 for the item with only its title and description. Artist,
 * album, year and Shoutcast fields are set blank after earlier track info is cleared.
 */
package net.mivorio.dev260045.app480537;

final class Radio106886$17 implements Runnable {
	final Radio106886 radio;
	final AudioItem item;

	Radio106886$17(Radio106886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Radio106886.clearTrackInfo(radio);
		Radio106886.hideTrackProgress(radio);

		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		Radio106886.refreshTrackViews(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
