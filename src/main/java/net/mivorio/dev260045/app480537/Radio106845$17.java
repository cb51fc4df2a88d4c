/*
 * Shows track info for one audio item without a lookup result: the title and description come from
 * the item, the artist, album, year and shoutcast fields are cleared, and dialog 2 opens.
 */
package net.mivorio.dev260045.app480537;

/**
 * Anonymous class implementing Runnable that is used by the Radio106845.
 *
 * @see Radio106845
 */
final class Radio106845$17 implements Runnable
{

	final AudioItem item;
	final Radio106845 radio;

	Radio106845$17(Radio106845 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio106845.access$5300(radio);
		Radio106845.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106845.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
