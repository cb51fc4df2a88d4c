package net.mivorio.dev260045.app480537;

final class Radio189276TrackInfoListener implements TrackInfoCallback {
 	final Radio189276 this$0;
	final AudioItem val$item;

    Radio189276TrackInfoListener(Radio189276 radio189276, AudioItem audioItem) {
        this.this$0 = radio189276;
		this.val$item = audioItem;
    }

	@Override
    public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed before dialog 2 is shown with the new fields.
		this$0.removeDialog(3);
		this$0.clearTrackInfoState();
		// Title and description come from the item whether or not the lookup returned a result.
		this$0.trackInfoTitle = this.val$item.title;
		if( info!=null ) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		} else {
			// A null result gives blanks, overwriting anything clearTrackInfoState left.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for file track info.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
    }
}
