/*
 * Runnable that shows the track-info dialog for an item with only its title and description. It
 * clears artist, album, year and Shoutcast text, and unlike the callback in Radio250306$16 it
 * prepares the dialog before setting the fields.
 */
package net.mivorio.dev260045.app480537;

final class Radio250306$17 implements Runnable {

	Radio250306$17(Radio250306 radio, AudioItem audioitem)
	{
        super();
        this.radio = radio;
        item = audioitem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio250306.clearTrackInfo(radio);
		Radio250306.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio250306.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio250306 radio;
	final AudioItem item;
	
}
