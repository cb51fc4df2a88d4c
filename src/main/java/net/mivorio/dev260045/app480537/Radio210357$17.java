package net.mivorio.dev260045.app480537;

final class Radio210357$17 implements Runnable {
  final Radio210357 radio;
  
  final AudioItem item;

  Radio210357$17(Radio210357 this$0, AudioItem paramAudioItem) {
    this.radio = this$0;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
	  // Shows title and description only, with every other field blanked.
	  radio.removeDialog(3);
    Radio210357.resetTrackInfo(this.radio);
    Radio210357.hideProgress(radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio210357.applyTrackInfo(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
