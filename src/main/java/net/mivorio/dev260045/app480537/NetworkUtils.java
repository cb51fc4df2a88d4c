package net.mivorio.dev260045.app480537;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network questions asked without a Context at hand; the application's context answers them.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    public static boolean isConnected() {
        // Uses the application's context, so any class can call this and no activity is held.
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    /** Connected on a network that isn't metered (Wi-Fi and the like): queued downloads may run. */
    public static boolean isUnmetered() {
        ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connection is checked first, so having no network never counts as unmetered.
        return isConnected() && !manager.isActiveNetworkMetered();
    }
}
