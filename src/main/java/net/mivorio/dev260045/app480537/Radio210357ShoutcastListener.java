package net.mivorio.dev260045.app480537;

final class Radio210357ShoutcastListener implements ShoutcastInfoTask.DialogListener {
  final Radio210357 radio;
  
  final AudioItem item;

  Radio210357ShoutcastListener(Radio210357 radio, AudioItem paramAudioItem) {
    this.radio = radio;
    this.item = paramAudioItem;
  }
  
	@Override
	public final void onStatus(String paramString, int paramInt) {
		// Only result codes -3 and -1 keep the returned text as lastBadHtml; other codes leave it
		// unchanged.
		if (paramInt == -3 || paramInt == -1)
			this.radio.lastBadHtml = paramString; 
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) { this.radio.showTrackInfo(this.item, paramShoutcastInfo); }

}
