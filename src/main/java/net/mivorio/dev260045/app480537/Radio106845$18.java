package net.mivorio.dev260045.app480537;

import android.widget.Toast;

/**
 * Anonymous class implementing Runnable that is used by the Radio106845.
 *
 * @see Radio106845
 */
final class Radio106845$18 implements Runnable
{
	final Radio106845 radio;

	Radio106845$18(Radio106845 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// Runs after a track-info failure: the dialog is removed and only a toast is shown.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
