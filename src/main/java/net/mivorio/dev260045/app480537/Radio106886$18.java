/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio106886$18 implements Runnable {
	final Radio106886 radio;

	Radio106886$18(Radio106886 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
