/*
 * Shows the info dialog for one audio item with only its title and description, after clearing
 * artist, track title, album and station.
 */
package net.mivorio.dev260045.app480537;

final class Radio106944$17 implements Runnable
{
Radio106944$17(Radio106944 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void run() {
radio.removeDialog(3);   // track info progress dialog
Radio106944.access$5300(radio);
Radio106944.access$5500(radio);
radio.infoItemTitle = item.title;
radio.infoArtist = "";
radio.infoTrackTitle = "";
radio.infoAlbum = "";
radio.infoStation = "";
radio.infoDescription = item.description;
Radio106944.access$5000(radio);
radio.infoDialogShown = true;
radio.showDialog(2);   // info dialog
}

final Radio106944 radio;
final AudioItem item;
}
