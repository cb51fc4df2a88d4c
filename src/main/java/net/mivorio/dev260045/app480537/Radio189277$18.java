/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info is unavailable. A
 * duration of 1 is Toast.LENGTH_LONG.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio189277$18 implements Runnable {
    final Radio189277 activity;

    Radio189277$18(Radio189277 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
