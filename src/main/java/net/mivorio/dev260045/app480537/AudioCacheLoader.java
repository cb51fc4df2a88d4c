package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads one saved cache file on IntentService's worker thread into the map registered under its
 * name, or into a new map that it then registers. The outcome is a local broadcast whose action is
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, carrying the extras of the request.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the worker thread for each load; onDestroy cancels a load still running.
     */
    private Cancelable cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
        // Stays ERROR for a missing or empty filename, or for a read error other than a missing
        // file.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            // Loading into the registered map keeps items the services added meanwhile, since load
            // only adds absent keys.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap();
            }
            cancelSignal = new Cancelable();
            try {
                map.load(this, filename, cancelSignal);
                // A cancelled load is reported without registering the map.
                if (cancelSignal.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        // For example, a missing file gives an action ending in broadcast.FILE_NOT_FOUND.
        broadcastIntent.setAction("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras come back so the receiver can tell which request this answers.
        broadcastIntent.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
