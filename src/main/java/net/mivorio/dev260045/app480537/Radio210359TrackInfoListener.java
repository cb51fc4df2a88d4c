/*
 * Callback that fills the radio's track info from the item's title and description plus the
 * artist, album and year in TrackInfo, and then shows dialog 2 after removing dialog 3.
 */
package net.mivorio.dev260045.app480537;

final class Radio210359TrackInfoListener implements TrackInfoCallback
{
	final Radio210359 radio;
	final AudioItem item;
	
	Radio210359TrackInfoListener(Radio210359 rdo, AudioItem it)
	{
		radio = rdo;
		item = it;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year left blank.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
