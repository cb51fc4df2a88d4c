package net.mivorio.dev260045.app480537;

	/**
	 * Opens the track info dialog using only the title and description already on the item, with
	 * no lookup.
	 */
	final class Radio106881ShowInfoRunnable
		implements Runnable {
		final Radio106881 this$0;
		final AudioItem val$item;

		Radio106881ShowInfoRunnable(Radio106881 radio, AudioItem item) {
			this$0 = radio;
			val$item = item;
		}

		@Override
		public final void run() {
			this$0.removeDialog(3);
			this$0.clearTrackInfoState();
			// The reset comes before the fields are set, so the values given below are the ones
			// kept.
			this$0.prepareTrackInfoDialog();
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			// Views are refreshed before showingTrackInfo is set to true;
			// Radio106840ShowInfoRunnable sets the flag first.
			this$0.updateTrackInfoViews();
			this$0.showingTrackInfo = true;
			// Last step, so onPrepareDialog for dialog 2 sees every field set above.
			this$0.showDialog(2);
		}
	}
