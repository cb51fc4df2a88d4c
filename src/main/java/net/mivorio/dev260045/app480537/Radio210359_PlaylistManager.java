/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records progress as a PlaylistStatus in private
 * shared preferences, which other components poll through readStatus and the isExpanding-style
 * helpers. A successful load or expand replaces the static current playlist, and later expand and
 * save requests work on that playlist, so they depend on an earlier load. Cancel intents are acted
 * on in onStartCommand, outside the queue, by flagging the running loader or builder.
 */
package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background.
 */
public class Radio210359_PlaylistManager extends IntentService {
    /**
     * setStatus writes the status enum's name under this preference file and key, and readStatus
     * reads the same pair, so both must stay in step.
     */
    private static final String	SHARED_PREFS = "net.mivorio.dev260045.app480537.Radio210359.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    static final String BROADCAST_ACTION_ERROR = "net.mivorio.dev260045.app480537.Radio210359.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app480537.Radio210359.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app480537.Radio210359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app480537.Radio210359.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app480537.Radio210359.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Every action string is this prefix plus a suffix, and getActionPrefix exposes the prefix so
     * callers can match actions against it.
     */
    static private final String INTENT_ACTION_PREFIX = "net.mivorio.dev260045.app480537.Radio210359.PlaylistManager.";
    static final String INTENT_EXTRA_FILE_NAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
    static final String INTENT_EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";
    static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String INTENT_EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
    static final String INTENT_EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
    static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String INTENT_EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";
    static private final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    static private final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    static private final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    static private final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * these objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * This field is static, so it outlives each service instance and is shared through
     * getCurrentPlaylist and setCurrentPlaylist. Within this class only a successful load or
     * expand replaces it.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Only a cancel intent in onStartCommand sets this flag; onHandleIntent checks it after
     * loading and before expanding.
     */
    private volatile boolean cancelled;

    public Radio210359_PlaylistManager() {
        super("Radio210359_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because that check only
     * applies when the limit is positive.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio210359_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILE_NAME, fileName);
        // Don't consider any downloaded file to be "stale"
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }

    /**
     * Load a playlist file.
     * @param playlistName Name of playlist file.
     * @param maxAgeMillisecs If stale (now - download-time > age) then set status and return null.
     * @return The loaded playlist, or null for error or failure to load
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
        // The loader is kept in a field so that onDestroy and onStartCommand can mark it cancelled
        // while it is still loading.
        loader = new Playlist.PlaylistLoader();	// First create a playlist loader
        Playlist playlist = null;
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, playlistName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // A download is stale when a positive limit is exceeded or when its timestamp
                    // lies in the future. For example, with a limit of 86,400,000, a timestamp of
                    // 1,000 and now at 90,000,000, the age is 89,999,000. That exceeds the limit,
                    // so STALE is stored and null is returned.
                    long downloadAge = now - loader.timestamp;
                    if ((maxAgeMillisecs > 0) && ((downloadAge < 0) || (downloadAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;	// Return null if too old
                    }
                    // Only a load that is neither cancelled nor failed is read and handed to
                    // AudioService. If the loader reports cancel or failure without throwing, null
                    // comes back and the status is left as it was.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);	// Tell audio service about the loaded playlist
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string does not name a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * The error broadcast carries the current status name so receivers can tell which step failed.
     * The file name and playlist id are added only when they are non-null. LocalBroadcastManager
     * delivers the broadcast only inside this app's process.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(INTENT_EXTRA_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist.
     * @param pl Playlist to make current
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Write a playlist and send a broadcast when complete or if there was an error.
     * @param outPlaylist Playlist to write
     * @param fileName name or path of playlist to write
     */
    private void savePlaylist(Playlist outPlaylist, String fileName) {
        // A null playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
        // broadcast, and the loader field is left untouched.
        if ((outPlaylist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Writing reuses PlaylistLoader wrapped around the playlist. Because it is stored in
            // the loader field, onDestroy can see it, but onDestroy skips cancelling it while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(outPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(INTENT_EXTRA_FILE_NAME, fileName);
                    broadcaster.sendBroadcast(intent);	// Broadcast that the playlist has been saved
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Record the state of the playlist manager in private shared preferences.
     * @param status new stored status
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds this instance's broadcasts. commit writes the preference synchronously,
        // so readStatus callers see the new state as soon as this method returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than asking a live service, so they report the
     * last recorded state even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus st = readStatus(cw);
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before any intent is handled, because every result is broadcast through
        // it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {	// Don't cancel while saving
            // A loader is marked cancelled only while it is pending or running, so a finished
            // loader keeps its final state.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands over requests one at a time on its worker thread, so load, expand
        // and save never overlap within this service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true while the work
                // runs.
                setStatus(PlaylistStatus.LOADING);
                final String playlistName = intent.getStringExtra(INTENT_EXTRA_FILE_NAME); // Name of the playlist file
                // Without the extra, the limit is 86,400,000 ms; intents built by createLoadIntent
                // carry 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);	// 24 hours
                if ((playlistName == null) || "".equals(playlistName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistName, null);
                } else {
                    final Playlist playlist = loadPlaylist(playlistName, maxAgeMillisecs);
                    // Cancellation takes priority over any result: even a playlist that did load
                    // is discarded, and CANCELLED_LOADING is broadcast as an error.
                    if (cancelled || (((loader != null) && loader.isCancelled())) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentOut = new Intent();
                            intentOut.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before the broadcast, so receivers that
                            // call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            intentOut.putExtra(INTENT_EXTRA_FILE_NAME, playlistName);
                            intentOut.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(intentOut);
                        }
                    } else {
                        // The broadcast carries whatever status loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent intentOut = new Intent();
                        intentOut.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                        intentOut.putExtra(INTENT_EXTRA_STATUS, status.name());
                        intentOut.putExtra(INTENT_EXTRA_FILE_NAME, playlistName);
                        broadcaster.sendBroadcast(intentOut);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist outPlaylist = null;
                // Expansion works on the playlist from the last load or expand. If there is none,
                // ERROR_EXPANDING is broadcast with neither a name nor an id.
                Playlist inPlaylist = currentPlaylist;
                if (inPlaylist != null) {
                    String playlistId = inPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent. The ids name the
                    // string arrays of files, titles, descriptions and track types that are passed
                    // to addTracks.
                    final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(INTENT_EXTRA_FILE_NAME);
                    // "".equals(null) is false, so a missing file name still turns on autoSave
                    // when the flag is set. savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean autoSave = !"".equals(fileName) && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inPlaylist.id);
                        return;
                    } else if (inPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in a field so a cancel can reach it. Folder,
                            // author, description and info are copied from the input so the
                            // expanded playlist keeps them.
                            expander = new Playlist.PlaylistBuilder(inPlaylist.id, inPlaylist.folder);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = inPlaylist.folder;
                                expander.author = inPlaylist.author;
                                expander.description = inPlaylist.description;
                                expander.info = inPlaylist.info;
                                outPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A builder cancelled during building gives CANCELLED_EXPANDING even if build
                    // returned a playlist. Otherwise, a null result gives ERROR_EXPANDING.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (outPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the input playlist. currentPlaylist is
                            // replaced by the expanded one only afterwards, just before the
                            // broadcast.
                            AudioService.onPlaylistExpanded(inPlaylist);
                            if (outPlaylist != null) {
                                Intent intentOut = new Intent();
                                intentOut.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                intentOut.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = outPlaylist;
                                intentOut.putExtra(INTENT_EXTRA_PLAYLIST_ID, outPlaylist.id);
                                broadcaster.sendBroadcast(intentOut);
                            }
                            // The auto-save runs after the EXPANDED broadcast, so listeners may
                            // receive EXPANDED and then either SAVED or an error for the same
                            // playlist.
                            if (autoSave) {
                                savePlaylist(outPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saving uses the current playlist from the last load or expand; if it is null,
                // savePlaylist reports ERROR_SAVING.
                Playlist inPlaylist = currentPlaylist;
                final String fileName = intent.getStringExtra(INTENT_EXTRA_FILE_NAME);
                savePlaylist(inPlaylist, fileName);	// Save the current playlist
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier request is still running. The queued cancel intent later reaches
        // onHandleIntent, which does nothing with it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which again cancels a loader or builder that is still
            // pending or running.
            stopSelf();	// Stop the service after cancelling
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
