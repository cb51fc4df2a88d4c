/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app480537;

import android.widget.Toast;

final class Radio210357ToastRunnable implements Runnable {
  final Radio210357 radio;

  Radio210357ToastRunnable(Radio210357 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
	  radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
