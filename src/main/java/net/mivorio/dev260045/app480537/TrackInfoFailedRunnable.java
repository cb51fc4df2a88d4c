/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio106906 radio;

    TrackInfoFailedRunnable(Radio106906 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
