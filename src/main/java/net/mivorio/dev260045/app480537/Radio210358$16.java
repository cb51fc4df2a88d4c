/*
 * Handles a track info result for one audio item: it removes dialog 3, resets the owner's track
 * info state, and takes the title and description from the item.
 */
package net.mivorio.dev260045.app480537;

final class Radio210358$16 implements TrackInfoCallback
{
	final Radio210358 this_0;
	final AudioItem val$item;

	Radio210358$16(Radio210358 radio210358, AudioItem audioitem)
	{
		this_0 = radio210358;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this_0.removeDialog(3);
		Radio210358.resetTrackInfoState(this_0);
		this_0.trackInfoTitle = val$item.title;
		// Artist, album and year come from the result, or are blank when the result is null; the
		// Shoutcast field is always blank.
		if (trackinfo != null)
		{
			this_0.trackInfoArtist = trackinfo.artist;
			this_0.trackInfoAlbum = trackinfo.album;
			this_0.trackInfoYear = trackinfo.year;
		} else
		{
			this_0.trackInfoArtist = "";
			this_0.trackInfoAlbum = "";
			this_0.trackInfoYear = "";
		}
		this_0.trackInfoShoutcast = "";
		this_0.trackInfoDescription = val$item.description;
		Radio210358.updateTrackInfoViews(this_0);
		this_0.showingTrackInfo = true;
		// State is refreshed after showingTrackInfo is set, just before dialog 2 opens.
		Radio210358.refreshTrackInfoState(this_0);
		this_0.showDialog(2);
	}
}
