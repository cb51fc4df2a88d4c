/*
 * Runnable that closes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying
 * the track info could not be fetched.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio210344$18 implements Runnable
{
    final Radio210344 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Radio210344$18(Radio210344 radio)
    {
        this$0 = radio;
    }
}
