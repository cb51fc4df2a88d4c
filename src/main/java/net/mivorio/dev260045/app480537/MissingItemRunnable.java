package net.mivorio.dev260045.app480537;

import android.widget.Toast;

/**
 * Both steps touch the Radio106916 screen's UI and show a Toast, so run this on the main thread.
 */
final class MissingItemRunnable implements Runnable {
    final Radio106916 this$0;

    MissingItemRunnable(Radio106916 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of opening the info dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
