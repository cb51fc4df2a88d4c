/*
 * Runnable that fills the radio's track info with only the item's title and description, blanks
 * the other fields, and then shows dialog 2 in place of dialog 3.
 */
package net.mivorio.dev260045.app480537;

final class Radio210359ShowInfoRunnable implements Runnable
{
	final Radio210359 radio;
	final AudioItem item;
	
	Radio210359ShowInfoRunnable(Radio210359 rdo, AudioItem it)
	{
		radio = rdo;
		item = it;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are not up together.
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
