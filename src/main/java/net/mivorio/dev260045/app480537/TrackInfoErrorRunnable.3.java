package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable {
	final Radio250305	activity;

	TrackInfoErrorRunnable(final Radio250305 r3) {
		super();
		activity = r3;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the track dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
