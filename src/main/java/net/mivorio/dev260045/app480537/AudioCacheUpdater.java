/*
 * Marks one entry of an audio cache file as downloaded, as a read-modify-write of the file on the
 * IntentService worker thread. A SET_DOWNLOADED request needs non-empty file, key and path extras.
 * onHandleIntent then loads the map from the file, sets the entry's path, downloaded flag and
 * DOWNLOADED status, saves it back and broadcasts SAVED. A cancel during the load or save
 * broadcasts CANCELLED, and missing extras or an IO failure broadcast ERROR. onStartCommand runs
 * on the main thread, puts the service in the foreground on API 26 and above, and fires the shared
 * cancelSignal for a CANCEL action.
 */
package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Same channel id and notification id as AudioCacheSaver, so both services use one channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private boolean foreground;
    /**
     * Volatile because it is written on the worker thread and read by onStartCommand and onDestroy
     * on the main thread to cancel the running load or save.
     */
    private volatile Cancelable cancelSignal;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Both broadcast helpers copy the request's extras so receivers can match the result to the
     * key and file they asked about.
     */
    private void broadcastCancelled(Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are new to API 26 (Oreo).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets the nested branches jump to the foreground cleanup at the end with break
        // handleIntent, skipping the broadcastError call meant for bad input.
        handleIntent:
        if (intent != null) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app480537.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String filepath = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.AUDIO_CACHE_FILENAME");

                // Any empty or missing extra among file, key and path falls through to
                // broadcastError below.
                if (filepath != null && filepath.length() > 0) {
                    String key = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.KEY");
                    if (key != null && key.length() > 0) {
                        String url = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.PATH");
                        if (url != null && url.length() > 0) {
                            // The file is reloaded for each request rather than kept in memory, so
                            // the update is applied to what the file holds at this moment.
                            AudioCacheMap map = new AudioCacheMap();
                            Cancelable loadSignal = new Cancelable();
                            // Published before the load starts so a CANCEL arriving meanwhile can
                            // reach it.
                            cancelSignal = loadSignal;
                            try {
                                map.load(this, filepath, loadSignal);

                                // A cancelled load stops here without changing or saving the file.
                                if (loadSignal.isCancelled()) {
                                    broadcastCancelled(intent);
                                    cancelSignal = null;
                                    break handleIntent;
                                }
                                cancelSignal = null;
                            } catch (FileNotFoundException e) {
                                // The cache file does not exist yet.
                            } catch (IOException e) {
                                // FileNotFoundException is caught first since it is a subclass of
                                // IOException; a missing file lets the update go on with the
                                // freshly constructed map, while other read errors report ERROR.
                                e.printStackTrace();
                                broadcastError(intent);
                                cancelSignal = null;
                                break handleIntent;
                            }

                            // Example: KEY "k" and PATH "p" with no cache file yet: the load
                            // throws FileNotFoundException, these three setters record "k" with
                            // path "p" as downloaded, and the save below writes the file and sends
                            // SAVED.
                            map.setPath(key, url);
                            map.setDownloaded(key, true);
                            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                            if (filepath != null && filepath.length() > 0) {
                                Cancelable saveSignal = new Cancelable();
                                cancelSignal = saveSignal;
                                try {
                                    map.save(this, filepath, saveSignal);
                                    if (saveSignal.isCancelled()) {
                                        broadcastCancelled(intent);
                                        break handleIntent;
                                    }
                                    cancelSignal = null;
                                    Intent broadcastIntent = new Intent();
                                    broadcastIntent.setAction("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.SAVED");
                                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                    if (intent != null) {
                                        broadcastIntent.putExtras(intent.getExtras());
                                    }

                                    broadcastManager.sendBroadcast(broadcastIntent);
                                    // Breaking out skips the broadcastError call, so success sends
                                    // only SAVED.
                                    break handleIntent;
                                } catch (IOException e) {
                                    // A failed save falls out of the nested ifs to broadcastError.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                broadcastError(intent);
            } else if ("net.mivorio.dev260045.app480537.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

        // Runs after every request, valid or not, to drop the foreground notification started in
        // onStartCommand.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Run in the foreground on API 26 (Oreo) and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false);

                Notification notification = notificationBuilder.build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null) {
                // Handled here on the main thread because onHandleIntent takes queued intents one
                // at a time and would see a cancel only after the current load and save ended.
                if (action.equals("net.mivorio.dev260045.app480537.AudioCacheUpdater.action.CANCEL")) {
                    if (cancelSignal != null) {
                        cancelSignal.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }

        // Queues the intent, a CANCEL included, for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
