/*
 * Removes dialog 3, then shows a long toast saying track info is unavailable, with the radio as
 * its context.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio106942ToastRunnable implements Runnable {
	final Radio106942 radio;

	Radio106942ToastRunnable(final Radio106942 Radio106942) {
		radio = Radio106942;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
