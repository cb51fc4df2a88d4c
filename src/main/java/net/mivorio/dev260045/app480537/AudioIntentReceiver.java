/*
 * A broadcast receiver whose onReceive body is empty, so every delivered intent is ignored.
 */
package net.mivorio.dev260045.app480537;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
