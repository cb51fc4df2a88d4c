/*
 * Passes Shoutcast lookup results for one audio item to the radio: fetched ShoutcastInfo is shown
 * as track info, and two status codes record the track URL.
 */
package net.mivorio.dev260045.app480537;

final class Radio106942ShoutcastListener
	implements ShoutcastInfoTask.DialogListener {
	final Radio106942 radio;
	final AudioItem item;

	Radio106942ShoutcastListener(final Radio106942 Radio106942, final AudioItem ai) {
		radio = Radio106942;
		item = ai;
	}

	@Override
	public final void onStatus(final String trackUrl, final int trackLoadStatus) {
		switch(trackLoadStatus) {
		// Codes -3 and -1 share this branch; any other code leaves the radio untouched.
		case -3:
		case -1:
			radio.lastBadHtml = trackUrl;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}
}
