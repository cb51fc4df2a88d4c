/*
 * A listener for a ShoutcastInfoTask on one item. A positive or neutral dialog answer stores the
 * given URL in the activity's lastBadHtml, and a loaded result opens the track info dialog for
 * that item.
 */
package net.mivorio.dev260045.app480537;

import android.content.DialogInterface;

final class Radio106886$15 implements ShoutcastInfoTask.DialogListener {
	final Radio106886 radio;
	final AudioItem item;

	Radio106886$15(Radio106886 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDialogResult(String badUrl, int result) {
		if (result == DialogInterface.BUTTON_POSITIVE
				|| result == DialogInterface.BUTTON_NEUTRAL) {
			radio.lastBadHtml = badUrl;
		}
	}

	@Override
	public final void onLoadResult(ShoutcastInfo info) {
		Radio106886.showTrackInfoDialog(radio, item, info);
	}
}
