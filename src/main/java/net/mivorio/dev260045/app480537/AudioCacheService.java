/*
 * Keeps an in-memory audio cache map for one current cache file and coordinates separate loader,
 * saver, updater and file downloader services. It starts them with intents and reacts to their
 * local broadcasts in four receivers, which are registered in onCreate and removed in onDestroy.
 * Shared state includes the current map and the names of the files being loaded, saved or waiting
 * to load. Change and save timestamps decide whether a save is due, and a counter plus a set of
 * pending URIs keep the service in the foreground while downloads run. A static registry of maps
 * keyed by filename is how a map is handed to the saver and taken back after loading.
 */
package net.mivorio.dev260045.app480537;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements LoaderTask {

    /**
     * Assigned in onCreate; every broadcast method sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Millisecond time of the last change to the map, set by statusCallback and by the loader
     * receiver after a load or merge; isChanged compares it with lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Snapshot of lastChangeTime taken when a save starts. On SAVED it becomes lastSavedTime, so a
     * change made while the save runs still counts as unsaved. Example: the save starts with
     * lastChangeTime 1000, a status change at 1200 arrives during the save, SAVED then sets
     * lastSavedTime to 1000, and isChanged stays true because 1200 > 1000.
     */
    private long savingChangeTime;
    /**
     * Optional extra receiver of status changes; statusCallback null-checks it before forwarding.
     */
    private LoaderTask.StatusCallback listener;

    /**
     * Each receiver field is null while unregistered; onCreate registers only null ones and
     * onDestroy unregisters and nulls them, so a receiver is never registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Empty until a file is selected; selectFile treats an empty value as "no current file" and
     * adopts the new file into the current map instead of saving first.
     */
    private String currentFile = "";
    /**
     * File waiting to be loaded once a save result arrives; loadFile and the receivers clear it
     * when its load starts.
     */
    private String pendingFile = "";
    /**
     * Name of the file whose save is in progress, or empty; startSaver refuses to start a second
     * save for the same name while it is set, and each saver result for that name clears it.
     */
    private String savingFile;
    /**
     * Name of the file whose plain load is in progress; loadFile skips a repeat request for it,
     * and the loader receiver only reports results that match it.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloadFile calls not yet balanced by finishDownload; while above zero the
     * service stays in the foreground with the download notification.
     */
    private int activeDownloads;
    /**
     * Static, so it outlives any one service instance; created lazily as a ConcurrentHashMap by
     * registerCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs whose downloads are in flight; set to null instead of left empty, which
     * isPendingDownload treats as "nothing pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Turns the map's file-delete results into a DELETED broadcast or an ERROR broadcast with a
     * readable message. It is attached to every map that switchCache or mergeAndDelete makes
     * current, and detached in onDestroy.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = (eventToken, toPath, success) -> {
        if (success) {
            broadcastDeleted(eventToken, toPath);
        } else {
            broadcastErrorMessage(eventToken, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    /**
     * Current map; onCreate replaces it when it is AudioCacheMap.EMPTY, and it is set to null in
     * onDestroy, which is why the public accessors null-check it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);

    /**
     * Publishes or removes a map under a filename. Null or empty names are ignored; a null cache
     * removes the entry. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Records the time of every status change so isChanged turns true, then re-broadcasts the
     * change and forwards it to the optional listener.
     */
    private LoaderTask.StatusCallback statusCallback = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatus(key, status);
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    };

    /**
     * Sends the status as its enum name string together with the item key.
     */
    private void broadcastStatus(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the map under currentFile only when changes happened since the last completed save;
     * startSaver ignores an empty currentFile.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Stores a per-file "notfound_" flag in the private "AudioCacheService" preferences, which
     * loadAndMerge reads to skip files known to be missing; apply writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the map is published in the static registry under
     * that name before the saver is started. A second request for the name already in savingFile
     * is dropped. The change time is snapshotted here for the SAVED handler, and the saver runs as
     * a foreground service.
     */
    private void startSaver(String file, final AudioCacheMap cache) {
        if (file != null && file.length() > 0) {
            if (cache != null) {
                if (!file.equals(savingFile)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(file, cache);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.FILENAME", file);
                    savingFile = file;
                    savingChangeTime = lastChangeTime;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Reuses the map registered for filename when there is one, reattaching this service's
     * listeners and, if saveOldMap is set, merging the in-memory map into it. Otherwise a fresh
     * empty map is registered and a load from storage is requested. Example: current "a",
     * selectFile("b") with nothing registered for "b" gives a new empty map for "b" plus
     * loadFile("b"). currentFile becomes filename in both branches.
     */
    private void switchCache(String filename, boolean saveOldMap) {
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.deleteListener = deleteListener;
            map.statusCallback = statusCallback;
            if (saveOldMap) {
                if (cache != null && map != cache) {
                    map.mergeFrom(cache);
                }
            }
            cache = map;
        } else {
            cache = new AudioCacheMap(deleteListener);
            cache.statusCallback = statusCallback;
            AudioCacheService.registerCache(filename, cache);
            loadFile(filename);
        }
        currentFile = filename;
    }

    /**
     * True when a change happened after the change time of the last completed save.
     */
    private boolean isChanged() {
        return this.lastChangeTime > this.lastSavedTime;
    }

    /**
     * Runs when the loader has loaded otherFile at loadAndMerge's request. It only acts if
     * otherFile is not the current file and a map for it is registered. The current map is merged
     * into that map, which then becomes current and is registered under currentFile. The stored
     * otherFile is deleted, flagged not found, and its registry entry dropped. Returns true only
     * in that case.
     */
    private boolean mergeAndDelete(String otherFile) {
        if (otherFile != null && otherFile.length() > 0) {
            if (!otherFile.equals(currentFile)) {
                // Look up the map already loaded for otherFile
                AudioCacheMap otherMap = getCacheMap(otherFile);

                // If otherFile is already in memory, merge our map into it and use it
                if (otherMap != null) {
                    if (otherMap != null) {
                        otherMap.deleteListener = deleteListener;
                        otherMap.statusCallback = statusCallback;
                        if (otherMap != cache && cache != null) {
                            otherMap.mergeFrom(cache);
                        }
                        cache = otherMap;
                        registerCache(currentFile, cache);
                    }
                    // Delete otherFile
                    File savedFile = getFileStreamPath(otherFile);
                    String savedPath = savedFile.getAbsolutePath();
                    if (savedFile.exists()) {
                        DeleteFileTask task = new DeleteFileTask(ok -> {
                        });
                        task.execute(savedPath);
                    }
                    // Flags the merged file so later loadAndMerge calls do not request it again.
                    markNotFound(this, otherFile);
                    // Then remove it from cache
                    AudioCacheService.registerCache(otherFile, null);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built once and reused, so progress updates rewrite one notification. It uses the
     * "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns the part after the last '/', or after the last backslash when there is no '/'.
     * Examples: "dir/sub/song.mp3" gives "song.mp3", "a\\b.ogg" gives "b.ogg", "song.mp3" is
     * returned unchanged, and null gives "".
     */
    private static String getFileName(String path) {
        if (path == null)
            return "";
        String result = path;
        int slashPos = result.lastIndexOf('/');
        if (slashPos < 0)
            slashPos = result.lastIndexOf('\\');
        if (slashPos >= 0) {
            result = result.substring(slashPos + 1);
        }
        return result;
    }

    /**
     * Sets the set back to null once its last URI is removed.
     */
    private void removePendingDownload(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Balances one downloadFile call. The counter is clamped so extra calls cannot make it
     * negative. Example: with 2 active, the first finish leaves 1 and the service stays
     * foreground; the second reaches 0, saves the map if it changed, and stopForeground(true) also
     * removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Handles a finished download that belongs to a cache file other than the current one by
     * asking the updater service to record it in that file. All extras of the downloader's intent,
     * such as the autoplay ones, are copied first and then the filename, key and path are set over
     * them. Nothing happens unless all three are non-empty. AudioCacheUpdaterReceiver listens for
     * that service's SAVED, CANCELLED and ERROR broadcasts.
     */
    private void startSetDownloaded(String filename, String uri, String path, Intent downloadIntent) {
        if (filename != null && !filename.isEmpty()) {
            if (uri != null && !uri.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (downloadIntent != null) {
                        intent.putExtras(downloadIntent.getExtras());
                    }
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.KEY", uri);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Generic error broadcast: FILE is empty and no ERROR_MESSAGE extra is set.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts a plain load, without the merge flag, so its LOADED result goes through switchCache.
     * A repeat request for the file already loading is skipped. pendingFile is cleared when it is
     * the file now being loaded.
     */
    void loadFile(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.FILENAME", file);
                loadingFile = file;
                startService(intent);
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which for SAVE_CACHE may differ from
     * currentFile.
     */
    private void saveCache(String otherFile) {
        startSaver(otherFile, cache);
    }

    /**
     * The ArraySet is created on first use and ignores duplicates, so the downloader's DOWNLOADING
     * event can add a URI that downloadFile already added.
     */
    void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * The first argument is the item key and is sent as FROM_URI.
     */
    void broadcastDeleted(String toUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", toUri);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles loader results. LOADED with the merge flag goes to mergeAndDelete. A plain LOADED is
     * only applied if the file is still current, so a load for a file the user has since switched
     * away from is ignored. CANCELLED, FILE_NOT_FOUND and ERROR for plain loads are reported only
     * when they match loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // The merge flag is set only by loadAndMerge, so it separates merge requests
                    // from plain loads of the current file.
                    boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeAndDelete(file)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else {
                        if (file.equals(currentFile)) {
                            // Makes the freshly loaded, registered map current and merges the
                            // in-memory map into it.
                            switchCache(file, true);
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            // Marks the map changed so the merged result is saved on the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only flagged so loadAndMerge will not ask for
                // it again; no error is broadcast.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped; only plain loads report them.
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles saver results. Each result for the current savingFile clears it and then starts any
     * pendingFile load. Only SAVED moves lastSavedTime forward; CANCELLED and ERROR leave the map
     * counted as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Uses the change time captured when this save started, not the current time,
                    // so changes made during the save still count as unsaved.
                    lastSavedTime = savingChangeTime;
                    broadcastSaved(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadFile clears pendingFile only when it actually starts that load; the
                        // explicit clear also covers the case where the load was skipped as
                        // already running.
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles updater results for downloads recorded in a file other than the current one. A
     * CanceledException from the autoplay PendingIntent is ignored. Only URIs still in the pending
     * set call finishDownload, so each downloadFile call is balanced once; DOWNLOADED is broadcast
     * either way.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    if (isPendingDownload(uri)) {
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        finishDownload();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            } else if ("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.KEY");
                if (uri != null && uri.length() > 0 && isPendingDownload(uri)) {
                    removePendingDownload(uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles downloader events. isCurrentFile tells whether the event's cache file, stamped by
     * downloadFile when the download started, is still the current file. Events for another file
     * are applied to the current map only if it tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            if (filename != null && filename.equals(currentFile)) {
                isCurrentFile = true;
            }
            if ("net.mivorio.dev260045.app480537.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Marks the item downloading, adds it to the pending set and broadcasts; the
                    // pending set ignores duplicates.
                    if (isCurrentFile || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.TO_PATH");
                        // Records the finished download in the current map before any autoplay
                        // intent is fired.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        boolean isPending = false;
                        // Decided before removePendingDownload runs, because removal changes what
                        // isPendingDownload returns. Downloads for the current file always count
                        // as pending here.
                        if (isCurrentFile || isPendingDownload(uri)) {
                            isPending = true;
                        }
                        removePendingDownload(uri);
                        broadcastDownloaded(uri, path);
                        if (isPending) {
                            finishDownload();
                        }
                    }

                    // A download started for another cache file is handed to the updater to record
                    // in that file, whether or not the current map tracks the URI.
                    if (!isCurrentFile) {
                        String path = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.TO_PATH");
                        startSetDownloaded(filename, uri, path, intent);
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        // Missing sizes default to 0, and both are cast to int for the progress
                        // bar. Example: total 5,000,000 and progress 1,250,000 show a bar one
                        // quarter full.
                        long progressBytes = intent.getLongExtra("net.mivorio.dev260045.app480537.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.mivorio.dev260045.app480537.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.TO_PATH");
                        String shortName = "";
                        if (filePath != null) {
                            shortName = getFileName(filePath);
                        }

                        // Notifying with the id passed to startForeground updates the foreground
                        // notification in place.
                        Notification notification = getNotificationBuilder().setContentText(shortName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        // Marks the item cancelled and balances the counter if the download was
                        // current-file or pending.
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPendingDownload(uri)) {
                            removePendingDownload(uri);
                            finishDownload();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        // A non-empty downloader message is sent in its own ERROR broadcast;
                        // otherwise the generic one is sent. The pending count is balanced as for
                        // cancel.
                        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("net.mivorio.dev260045.app480537.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(uri)) {
                            removePendingDownload(uri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * file must not be null, and empty names are ignored. Selecting the current file does nothing.
     * With no current file yet, the file is adopted with saveOldMap set. Otherwise the current map
     * is registered and saved under its own name first, then the switch happens without merging.
     * Example: current "a", selectFile("b") saves "a" and then calls switchCache("b", false). With
     * a null map no save happens.
     */
    public void selectFile(String file) {
        boolean doSaveCache = false;
        if (file.length() > 0) {
            if (cache != null) {
                if (file.equals(currentFile)) {
                    return;
                }
                doSaveCache = true;
            }
            if (doSaveCache) {
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(file, true); // if current file not initialized, load it into current map
                    return;
                } else {
                    AudioCacheService.registerCache(currentFile, cache);
                    saveCache(currentFile);
                }
            }
            // Switch to the new file without merging the current map into it
            switchCache(file, false);
        }
    }

    /**
     * Returns true if the URI is already pending, if a cached copy still exists on disk, or if a
     * download was started. Returns false with no map, an empty URI or no network.
     */
    public boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(uri)) {
            return true;
        }

        // Update notification and show as foreground
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The counter rises and the service goes foreground before any early return. The early
        // returns for an existing cached file and for no network call finishDownload to balance it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && uri != null && uri.length() > 0) {
            // If file is already downloaded and not overwriting, skip the download
            if (!overwrite && cache.isCached(uri)) {
                String path = cache.getPath(uri);
                File f = new File(path);
                if (f.exists()) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    finishDownload();
                    return true;
                }
            }

            if (NetworkUtils.isConnected()) {
                // Set to queued before proceeding
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                // Create dir if it doesn't exist
                File file = new File(cache.getDirectory());
                // The result of mkdirs is not checked.
                file.mkdirs();

                // Get path for download
                String path = cache.generatePath(uri);
                // The generated path is stored in the map first, and the intent then reads it back
                // from there.
                cache.setPath(uri, path);

                // Start download
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("net.mivorio.dev260045.app480537.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", autoplay);
                // Stamps the file that is current now; if the user switches files before the
                // download ends, the receiver sends the result to startSetDownloaded instead of
                // the current map.
                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("net.mivorio.dev260045.app480537.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("net.mivorio.dev260045.app480537.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent);
                // Recorded as pending only after the downloader service has been started.
                addPendingDownload(uri);

                return true;
            }
        }
        finishDownload();
        return false;
    }

    void broadcastDownloading(String toUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", toUri);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String toUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", toUri);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Falls back to CacheItem.empty() when there is no map, as after onDestroy.
     */
    public CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public boolean isTracked(String uri) {
        if (cache != null) {
            return cache.isTracked(uri);
        }
        return false;
    }

    public boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public String getCachePath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    void broadcastAlreadyInCache(String toUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", toUri);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    // When we delete a file from the download directory
    public boolean deleteDownload(String filename) {
        if (cache != null && filename != null && filename.length() > 0) {
            if (NetworkUtils.isConnected()) {
                if (cache.isCached(filename)) {
                    final String path = cache.getPath(filename);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // Runs when the delete finishes: on success the entry is marked not
                            // downloaded and READY before DELETED is broadcast.
                            DeleteFileTask task = new DeleteFileTask(ok -> {
                                if (ok) {
                                    cache.setDownloaded(filename, false);
                                    cache.setStatus(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            });
                            task.execute(path);
                            return true;
                        } else {
                            cache.setDownloaded(filename, false);
                            cache.setStatus(filename, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent to the downloader's CANCEL action. The counter is
     * not touched here; FileDownloaderReceiver's CANCELLED branch balances it.
     */
    public void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("net.mivorio.dev260045.app480537.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Same as downloadFile without overwrite, autoplay or an autoplay intent.
     */
    public boolean download(String uri) {
        return downloadFile(uri, false, false, null);
    }

    /**
     * Null-tolerant: a null set or a null URI both give false.
     */
    boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    public void setItemDownloaded(String uri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    public void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * otherFile must not be null. Files flagged not found and the current file are skipped.
     * Otherwise the loader is started with the merge flag, and its LOADED result goes through
     * mergeAndDelete.
     */
    public void loadAndMerge(String otherFile) {
        if (otherFile.length() > 0) {
            boolean isNotFound = false;
            if (otherFile.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + otherFile, false);
                }
            }
            if (isNotFound) {
                // Do nothing; file is known to be missing
            } else {
                if (!otherFile.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.FILENAME", otherFile);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    public void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    /**
     * Sets up the broadcast manager and notification manager, then the "audio_cache" channel on
     * Android O and later, which notifications on those versions need. The channel has low
     * importance, is hidden on the lock screen and has no badge, lights or vibration. Then the map
     * and its status callback are set up and the four receivers are registered with their action
     * filters.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Listeners are transient, so make sure we set them
            cache = new AudioCacheMap(deleteListener);
        }
        // The status callback is attached to whichever map is current, including one kept from
        // construction.
        cache.statusCallback = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheSaver.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheLoader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in progress.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.AudioCacheUpdater.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are removed first so no results arrive during teardown. saveIfChanged must run
        // before the map is set to null, because startSaver needs the map and publishes it in the
        // static registry for the saver.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (cache != null) {
            // The map can stay in the static registry after this service is gone, so its callbacks
            // to this instance are cleared.
            cache.statusCallback = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * intent and its action must not be null. SAVE_CACHE and LOAD_CACHE use currentFile when no
     * FILENAME extra is given. With ONLY_IF_CHANGED, SAVE_CACHE saves only if isChanged. DELETE
     * passes its FROM_URI key to deleteDownload. START_NOT_STICKY means the system does not
     * restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("net.mivorio.dev260045.app480537.AudioCache.action.START")) {
            // Nothing to do besides keeping the service running
        } else if (action.equals("net.mivorio.dev260045.app480537.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
            // Example: SAVE_CACHE without FILENAME while "a" is current saves "a"; with no current
            // file the name stays null or empty and startSaver ignores it.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("net.mivorio.dev260045.app480537.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("net.mivorio.dev260045.app480537.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT");
            downloadFile(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.mivorio.dev260045.app480537.AudioCache.action.DELETE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");
            deleteDownload(filename);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }
}
