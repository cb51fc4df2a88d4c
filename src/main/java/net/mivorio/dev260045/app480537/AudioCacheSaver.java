/*
 * Saves an audio cache map to a file on the IntentService worker thread and reports the outcome
 * through a local broadcast. onHandleIntent looks up the map by the FILENAME extra and saves it
 * with a fresh Cancelable. It then sends SAVED, CANCELLED or ERROR, carrying the request's extras.
 * onStartCommand runs on the main thread before each request is queued: on API 26 and above it
 * puts the service in the foreground, and a CANCEL action fires the current Cancelable and stops
 * the service. The foreground flag and cancelSignal are shared between those two threads.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Same channel id as AudioCacheUpdater, so both services post into one notification channel.
     */
    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set in onStartCommand just before startForeground, and reset by each path that ends a
     * request or the service after it calls stopForeground.
     */
    private boolean foreground;
    /**
     * Signal for the save now running, written on the worker thread and read on the main thread by
     * onStartCommand and onDestroy to cancel it.
     */
    private Cancelable cancelSignal;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are new to API 26 (Oreo).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with lights, vibration, badge and lock-screen display all off, keeps
            // the progress notification quiet.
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
        // Cancels a save still in progress so the worker can stop early when the service is torn
        // down.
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
        String filepath = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filepath);

        // The do/while(false) block lets each failure break to the shared ERROR broadcast after
        // it, while success and cancellation return past it.
        do {
            // Save the cache map to the given file.
            if (map == null || filepath == null || filepath.length() <= 0) {
                break;
            }

            Cancelable signal = new Cancelable();
            cancelSignal = signal;
            try {
                // The save gets the signal and may stop early after a cancel, so a normal return
                // is not taken as success until isCancelled is checked.
                map.save(this, filepath, signal);

                if (signal.isCancelled()) {
                    Intent cancelledIntent = new Intent();
                    cancelledIntent.setAction("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.CANCELLED");
                    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        // Copies the request's extras so receivers can tell which file the result
                        // belongs to.
                        cancelledIntent.putExtras(intent.getExtras());
                    }

                    broadcastManager.sendBroadcast(cancelledIntent);

                    if (foreground) {
                        stopForeground(true);
                        foreground = false;
                    }
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Leaves the block, so an IO failure ends in the ERROR broadcast.
                break;
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }

            broadcastManager.sendBroadcast(broadcastIntent);

            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            return;
        } while (false);

        // Broadcast cache save error.
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            errorIntent.putExtras(intent.getExtras());
        }

        broadcastManager.sendBroadcast(errorIntent);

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
                // Cancel is handled here on the main thread because queued intents reach
                // onHandleIntent one at a time, so a cancel handled there would only run after the
                // save finished.
                if (action.equals("net.mivorio.dev260045.app480537.AudioCacheSaver.action.CANCEL")) {
                    if (cancelSignal != null) {
                        cancelSignal.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }
        }

        // Queues the intent for onHandleIntent on the worker thread; a CANCEL intent is queued as
        // well.
        return super.onStartCommand(intent, flags, startId);
    }
}
