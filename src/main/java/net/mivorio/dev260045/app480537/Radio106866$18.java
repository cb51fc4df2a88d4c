/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Radio106866 radio;

	TrackInfoErrorToast(Radio106866 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
