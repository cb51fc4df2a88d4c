/*
 * Fills the radio's info fields for one audio item from a track info lookup, then shows the info
 * dialog.
 */
package net.mivorio.dev260045.app480537;

final class Radio106944$16 implements TrackInfoCallback
{
Radio106944$16(Radio106944 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void onTrackInfo(final TrackInfo result) {
radio.removeDialog(3);   // track info progress dialog
Radio106944.access$5300(radio);
radio.infoItemTitle = item.title;
// A null result still opens the dialog, with artist, track title and album set to empty strings
// instead of details.
if (result != null) {
   radio.infoArtist = result.artist;
   radio.infoTrackTitle = result.title;
   radio.infoAlbum = result.album;
} else {
   radio.infoArtist = "";
   radio.infoTrackTitle = "";
   radio.infoAlbum = "";
}
// The station is cleared whether or not the lookup succeeded.
radio.infoStation = "";
radio.infoDescription = item.description;
Radio106944.access$5000(radio);
radio.infoDialogShown = true;
Radio106944.access$5500(radio);
radio.showDialog(2);   // info dialog
}

final Radio106944 radio;
final AudioItem item;
}
