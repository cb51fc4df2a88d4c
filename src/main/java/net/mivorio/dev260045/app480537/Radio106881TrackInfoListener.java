package net.mivorio.dev260045.app480537;

	/**
	 * Fills the track info fields from a lookup result and shows them in dialog 2, replacing
	 * progress dialog 3.
	 */
	final class Radio106881TrackInfoListener implements TrackInfoCallback {
		final Radio106881 this$0;
		final AudioItem val$item;

		Radio106881TrackInfoListener(Radio106881 radio, AudioItem item) {
			this$0 = radio;
			val$item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackinfo) {
			this$0.removeDialog(3);
			this$0.clearTrackInfoState();
			// Title and description always come from the item; only artist, album and year depend
			// on the result.
			this$0.trackInfoTitle = val$item.title;
			// A null result still opens the dialog, with empty artist, album and year.
			if (trackinfo != null) {
				this$0.trackInfoArtist = trackinfo.artist;
				this$0.trackInfoAlbum = trackinfo.album;
				this$0.trackInfoYear = trackinfo.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			// Always blank on this path, whatever the result.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.updateTrackInfoViews();
			this$0.showingTrackInfo = true;
			// Unlike Radio106881ShowInfoRunnable, prepareTrackInfoDialog runs after the fields are set here.
			this$0.prepareTrackInfoDialog();
			this$0.showDialog(2);
		}
	}
