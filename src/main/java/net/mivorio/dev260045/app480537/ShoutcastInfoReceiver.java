/*
 * A listener for a Shoutcast info task on one item. Status codes -3 and -1 store their text in
 * radio.lastBadHtml, and other codes are ignored. Info that arrives is passed to
 * radio.showTrackInfo with the item.
 */
package net.mivorio.dev260045.app480537;

final class ShoutcastInfoReceiver implements ShoutcastInfoTask.DialogListener {

	final Radio189275 radio;
	final AudioItem item;

	ShoutcastInfoReceiver(Radio189275 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatus(String text, int stringId) {
		if ((stringId == -3) || (stringId == -1)) {
			radio.lastBadHtml = text;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

}
