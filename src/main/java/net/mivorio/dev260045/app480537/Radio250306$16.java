/*
 * Callback that fills the activity's track-info fields from a lookup result for one item and then
 * shows the track-info dialog. A null result leaves artist, album and year empty, while the title
 * and description always come from the item itself.
 */
package net.mivorio.dev260045.app480537;

final class Radio250306$16 implements TrackInfoCallback {

	Radio250306$16(Radio250306 radio, AudioItem audioitem)
	{
        super();
        this.radio = radio;
        item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio250306.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if(trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio250306.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		// The dialog is prepared only after the fields are refreshed and before it is shown.
		Radio250306.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}

	final Radio250306 radio;
	final AudioItem item;
	
}
