/*
 * Fills the activity's track-info fields once a track-info lookup for one audio item finishes,
 * then opens the track-info dialog. Title and description always come from the item. Artist, album
 * and year come from the result, or are empty strings when the result is null.
 */
package net.mivorio.dev260045.app480537;

final class InfoReceivedListener implements TrackInfoCallback {
	final Radio250305 activity;
	final AudioItem item;

	InfoReceivedListener(Radio250305 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoState();
		activity.trackInfoTitle = item.title;
		if(trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
