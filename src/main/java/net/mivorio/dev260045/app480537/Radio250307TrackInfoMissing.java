package net.mivorio.dev260045.app480537;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying track info could not be obtained; no track info
 * dialog is opened.
 */
final class Radio250307TrackInfoMissing implements Runnable {
    final Radio250307 radio;

	Radio250307TrackInfoMissing(Radio250307 r) {
        this.radio = r;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
