/*
 * Receives ShoutcastInfoTask callbacks for one item: status codes -1 and -3 store the given string
 * in radio.lastBadHtml, other codes are ignored, and info results go to radio.showTrackInfo.
 */
package net.mivorio.dev260045.app480537;

	final class Radio106881ShoutcastListener implements ShoutcastInfoTask.DialogListener {
		final Radio106881 radio;
		final AudioItem item;

		Radio106881ShoutcastListener(Radio106881 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onStatus(String s, int i) {
			switch(i) {
			default:
				return;

			case -1: 
			case -3: 
				radio.lastBadHtml = s;
				break;
			}
		}

		@Override
		public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
			radio.showTrackInfo(item, shoutcastinfo);
		}
	}
