/*
 * Replaces dialog 3 with track-info dialog 2 for an item when no fetched details exist. It fills
 * only the title and description and blanks the other fields, then updates the views before the
 * dialog is shown.
 */
package net.mivorio.dev260045.app480537;

	final class Radio106881ShowInfoRunnable
		implements Runnable {
		final Radio106881 radio;
		final AudioItem item;

		Radio106881ShowInfoRunnable(Radio106881 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			radio.clearTrackInfoState();
			radio.prepareTrackInfoDialog();
			radio.trackInfoTitle = item.title;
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
