package net.mivorio.dev260045.app480537;

/**
 * Opens the track-info dialog for an item with no looked-up metadata: title and description come
 * from the item, and the other fields are empty. Unlike InfoReceivedListener, it calls
 * prepareTrackInfoDialog before the fields are filled.
 */
final class ShowTrackDialogRunnable implements Runnable {
	final Radio250305 activity;
	final AudioItem item;

	ShowTrackDialogRunnable(Radio250305 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
