package net.mivorio.dev260045.app480537;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be loaded.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Radio106901 radio;

    TrackInfoErrorRunnable(Radio106901 owner) {
        this.radio = owner;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
