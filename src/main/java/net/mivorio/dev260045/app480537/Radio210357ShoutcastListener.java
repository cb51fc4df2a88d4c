/*
 * Forwards Shoutcast lookup results to the activity: on status code -3 or -1 it stores the
 * returned HTML there, and received info is shown for the item.
 */
package net.mivorio.dev260045.app480537;

final class Radio210357ShoutcastListener implements ShoutcastInfoTask.DialogListener {
  final Radio210357 radio;
  
  final AudioItem item;

  Radio210357ShoutcastListener(Radio210357 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
	@Override
	public final void onStatus(String html, int code) {
		if (code == -3 || code == -1)
			this.radio.lastBadHtml = html; 
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) { this.radio.showTrackInfo(this.item, info); }

}
