/*
 * Removes dialog 3 from a Radio106840 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio106840ToastRunnable implements Runnable
{

    Radio106840ToastRunnable(final Radio106840 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio106840 radio;
}
