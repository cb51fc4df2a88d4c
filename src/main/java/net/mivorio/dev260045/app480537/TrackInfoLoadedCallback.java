/*
 * Shows loaded track info for one item on a Radio106851 screen, replacing dialog 3 with dialog 2
 * and filling artist, album and year from the result.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Radio106851 outer;
    private final AudioItem item;

    TrackInfoLoadedCallback(Radio106851 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo result) {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
		outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with the item's title and description and blank
        // artist, album and year.
        if (result != null) {
            outer.trackInfoArtist = result.artist;
            outer.trackInfoAlbum = result.album;
            outer.trackInfoYear = result.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Here the dialog is prepared after the views are updated, the opposite of the order in
        // TrackInfoFallbackRunnable.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
