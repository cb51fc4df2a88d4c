/*
 * Removes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio106944$18 implements Runnable
{
Radio106944$18(Radio106944 radio) {
this.radio = radio;
}

@Override
public final void run() {
radio.removeDialog(3);   // track info progress dialog
Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

final Radio106944 radio;
}
