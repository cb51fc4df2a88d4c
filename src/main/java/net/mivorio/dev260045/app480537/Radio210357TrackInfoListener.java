/*
 * Receives a track-info lookup result, fills the activity's track-info fields and shows dialog 2.
 * The title and description always come from the item; artist, album and year come from the
 * result.
 */
package net.mivorio.dev260045.app480537;

final class Radio210357TrackInfoListener implements TrackInfoCallback {
  final Radio210357 radio;
  
  final AudioItem item;

  Radio210357TrackInfoListener(Radio210357 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
	  radio.removeDialog(3);
	  radio.clearTrackInfoState();
	    this.radio.trackInfoTitle = this.item.title;
	    // A null result still shows the dialog, with artist, album and year set to empty strings.
	    if (trackInfo != null) {
	      this.radio.trackInfoArtist = trackInfo.artist;
	      this.radio.trackInfoAlbum = trackInfo.album;
	      this.radio.trackInfoYear = trackInfo.year;
	    } else {
	      this.radio.trackInfoArtist = "";
	      this.radio.trackInfoAlbum = "";
	      this.radio.trackInfoYear = "";
	    } 
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.item.description;
	    this.radio.updateTrackInfoViews();
	    this.radio.showingTrackInfo = true;
	    // The dialog is prepared here after the fields are set, whereas the runnable that shows
	    // info without a lookup prepares it first.
	    this.radio.prepareTrackInfoDialog();
	    this.radio.showDialog(2);		  
  }
}
