/*
 * A Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio189275$18 implements Runnable {

	final Radio189275 radio;

	Radio189275$18(Radio189275 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
