/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched,
 * using the radio as the Context.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio210359ToastRunnable implements Runnable
{
	final Radio210359 radio;
	
	Radio210359ToastRunnable(Radio210359 rdo)
	{
		radio = rdo;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
