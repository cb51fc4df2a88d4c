/*
 * Runnable that removes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio250306$18 implements Runnable {

	Radio250306$18(Radio250306 radio251305)
	{
        super();
        this.radio251305 = radio251305;
	}

	@Override
	public final void run()
	{
		radio251305.removeDialog(3);
		Toast.makeText(radio251305, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio250306 radio251305; //activity
	
}
