/*
 * Shows the track-info dialog for an item with only its title and description: it removes dialog
 * 3, resets and prepares the activity's track-info state, blanks artist, album, year and
 * Shoutcast, then shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class Radio210357ShowInfoRunnable implements Runnable {
  final Radio210357 radio;
  
  final AudioItem item;

  Radio210357ShowInfoRunnable(Radio210357 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
	  radio.removeDialog(3);
    this.radio.clearTrackInfoState();
    radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
