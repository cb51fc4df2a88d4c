/*
 * Takes the result of a track-info lookup for one audio item and copies it into the radio's
 * track-info fields, then sets showingTrackInfo and opens dialog 2.
 */
package net.mivorio.dev260045.app480537;

/**
 * Anonymous class implementing TrackInfoCallback that is used by the Radio106845.
 *
 * @see Radio106845
 */
final class Radio106845$16 implements TrackInfoCallback
{
	final AudioItem item;
	final Radio106845 radio;

	Radio106845$16(Radio106845 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio106845.access$5300(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so no values from an earlier track remain.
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
		Radio106845.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio106845.access$5500(radio);
		radio.showDialog(2);
	}
}
