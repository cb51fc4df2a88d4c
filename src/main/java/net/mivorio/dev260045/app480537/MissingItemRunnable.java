/*
 * Runnable that removes dialog 3 from the held Radio106916 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class MissingItemRunnable implements Runnable {
    final Radio106916 radio;

    MissingItemRunnable(Radio106916 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
