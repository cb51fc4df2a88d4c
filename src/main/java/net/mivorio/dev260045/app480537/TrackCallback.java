package net.mivorio.dev260045.app480537;

/**
 * Radio106916's callback for one item's lookup. It fills the info dialog's fields from the tags or
 * the item.
 */
final class TrackCallback implements TrackInfoCallback {
    final Radio106916 this$0;
    final AudioItem val$item;

    TrackCallback(Radio106916 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before showing dialog 2, so both are never shown at once.
        this$0.removeDialog(3);
        // The task has finished, so this leaves nothing to cancel.
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result still opens the info dialog with blank artist, album and year, as on the
        // failure path.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared so text left from an earlier stream's Shoutcast info does not show for this
        // item.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Each item's dialog starts scrolled to the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackInfoItem = null;
        // Every field is set first, so they hold this item's values by the time dialog 2 is shown.
        this$0.showDialog(2);
    }
}
