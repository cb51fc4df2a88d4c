package net.mivorio.dev260045.app480537;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
 */
final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(Radio106851 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    private final Radio106851 outer;
}
