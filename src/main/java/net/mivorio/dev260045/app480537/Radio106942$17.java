package net.mivorio.dev260045.app480537;

final class Radio106942$17 implements Runnable {
	final Radio106942 radio;
	final AudioItem item;

	Radio106942$17(final Radio106942 Radio106942, final AudioItem ai) {
		radio = Radio106942;
		item = ai;
	}

	@Override
	public final void run() {
		// Fallback showing only the item's own title and description; every other field is cleared
		// so nothing from a previous track remains.
		radio.removeDialog(3);
		Radio106942.access$5300(radio);
		Radio106942.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106942.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
