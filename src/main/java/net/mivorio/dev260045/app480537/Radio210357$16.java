package net.mivorio.dev260045.app480537;

final class Radio210357$16 implements TrackInfoCallback {
  final Radio210357 radio;
  
  final AudioItem item;

  Radio210357$16(Radio210357 this$0, AudioItem paramAudioItem) {
    this.radio = this$0;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
	  // Dialog 3 is removed first, whatever the result; dialog 2 shows the track info gathered
	  // below.
	  radio.removeDialog(3);
	  Radio210357.resetTrackInfo(radio);
	    this.radio.trackInfoTitle = this.item.title;
	    if (paramTrackInfo != null) {
	      this.radio.trackInfoArtist = paramTrackInfo.artist;
	      this.radio.trackInfoAlbum = paramTrackInfo.album;
	      this.radio.trackInfoYear = paramTrackInfo.year;
	    } else {
	      this.radio.trackInfoArtist = "";
	      this.radio.trackInfoAlbum = "";
	      this.radio.trackInfoYear = "";
	    } 
	    this.radio.trackInfoShoutcast = "";
	    this.radio.trackInfoDescription = this.item.description;
	    Radio210357.applyTrackInfo(this.radio);
	    this.radio.showingTrackInfo = true;
	    Radio210357.hideProgress(this.radio);
	    this.radio.showDialog(2);		  
  }
}
