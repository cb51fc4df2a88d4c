/*
 * Shows the track info dialog for one audio item with no looked-up details: after removing dialog
 * 3 and resetting and refreshing the state, it sets only the title and description, blanks the
 * other fields, updates the views and shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class Radio210358$17
	implements Runnable
{

	final Radio210358 this_0;
	final AudioItem val$item;

	Radio210358$17(Radio210358 radio210358, AudioItem audioitem)
	{
		this_0 = radio210358;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		this_0.removeDialog(3);
		Radio210358.resetTrackInfoState(this_0);
		Radio210358.refreshTrackInfoState(this_0);
		this_0.trackInfoTitle = val$item.title;
		this_0.trackInfoArtist = "";
		this_0.trackInfoAlbum = "";
		this_0.trackInfoYear = "";
		this_0.trackInfoShoutcast = "";
		this_0.trackInfoDescription = val$item.description;
		Radio210358.updateTrackInfoViews(this_0);
		this_0.showingTrackInfo = true;
		this_0.showDialog(2);
	}
}
