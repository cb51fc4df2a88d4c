/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched, using the owning
 * instance as the Context.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio210358$18 implements Runnable
{
	final Radio210358 this_0;

	Radio210358$18(Radio210358 radio210358)
	{
		this_0 = radio210358;
	}

	@Override
	public final void run()
	{
		this_0.removeDialog(3);
		Toast.makeText(this_0, R.string.unable_to_get_track_info, 1).show();
	}
}
