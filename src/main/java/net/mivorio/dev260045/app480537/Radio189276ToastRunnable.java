/*
 * Removes dialog 3 from the Radio189276 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio189276ToastRunnable implements Runnable {
 	final Radio189276 radio;

    Radio189276ToastRunnable(Radio189276 radio189276) {
        this.radio = radio189276;
    }

	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
