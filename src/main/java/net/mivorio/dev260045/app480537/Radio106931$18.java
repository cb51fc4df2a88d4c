/*
 * Removes dialog 3 on the Radio106931 it holds and shows a long Toast, duration 1 being
 * Toast.LENGTH_LONG, saying track info could not be got.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio106931$18
implements Runnable {
    final Radio106931 this$0;

    Radio106931$18(Radio106931 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
