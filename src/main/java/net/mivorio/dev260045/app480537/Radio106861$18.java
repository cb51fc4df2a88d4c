/*
 * Closes the getting-track-info progress dialog and shows a long toast saying the track info could
 * not be fetched.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Radio106861 owner;
    

    TrackInfoErrorRunnable(Radio106861 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(R.id.dialog_getting_track_info);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
