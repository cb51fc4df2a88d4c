/*
 * Receives the outcome of a Shoutcast lookup made for one audio item: a result is passed to the
 * radio activity along with that item, and some errors keep the raw HTML.
 */
package net.mivorio.dev260045.app480537;

final class ShoutcastLookupCallback implements ShoutcastLookup.DialogListener {
	final Radio106866 radio;
	final AudioItem item;

	ShoutcastLookupCallback(Radio106866 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String bad_html_data, int error_code) {
		// Only codes -3 and -1 store the bad HTML on the activity; any other code is ignored and
		// leaves the stored value unchanged.
		switch (error_code) {
		case -3:
			/* FALL THROUGH */
		case -1:
			radio.lastBadHtml = bad_html_data;
			break;
		default:
		}
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Radio106866.access$3100(radio, item, info);
	}
}
