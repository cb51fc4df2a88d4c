/*
 * Removes dialog 3 from the outer activity and shows a long toast with the
 * unable-to-get-track-info string.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class
NoTrackRunnable implements Runnable
{
@Override
public final void
run()
{
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}


final Radio106856   outer;
NoTrackRunnable(Radio106856 r) { outer = r; }
}
