package net.mivorio.dev260045.app480537;

final class Radio189276ShowInfoRunnable implements Runnable {
 	final AudioItem val$item;
	final Radio189276 this$0;

    Radio189276ShowInfoRunnable(Radio189276 radio189276, final AudioItem audioItem) {
        this.this$0 = radio189276;
		this.val$item = audioItem;
    }

	@Override
    public final void run() {
		// Fallback when no track info is available: only the title and description from the item
		// are shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		// Here prepareTrackInfoDialog runs before the fields are set, while
		// Radio189276TrackInfoListener calls it after updateTrackInfoViews.
		this$0.prepareTrackInfoDialog();
		// All six fields are assigned here, so none depends on what clearTrackInfoState left.
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		// Shown last, after showingTrackInfo is true, so onPrepareDialog sees the complete state.
		this$0.showDialog(2);
    }
}
