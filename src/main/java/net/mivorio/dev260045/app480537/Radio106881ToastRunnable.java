/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of track
 * details.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

	final class Radio106881ToastRunnable
		implements Runnable {
		final Radio106881 radio;

		Radio106881ToastRunnable(Radio106881 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
