/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the status field and in private SharedPreferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A successful load or
 * expand stores its playlist in the static sharedPlaylist, which a later expand or save works on,
 * so a load or setSharedPlaylist must supply it before either. Cancel requests do not wait in the
 * queue: onStartCommand flags the current loader and expander before the queued work reaches them.
 */
package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106916_PlaylistManager extends IntentService {

    // IntentService actions
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.action.EXPAND";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.broadcast.ERROR";

    // IntentService extras
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // SharedPreferences name and key
    private static final String PREFS_KEY = "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty; it is the one playlist that expand and save act on and that receivers fetch
     * with getSharedPlaylist.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * stays UNKNOWN until the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the request in progress, kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread; savePlaylist also replaces loader with its
     * own.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never cleared here, so once true, load and expand requests
     * handled later by this instance are reported as cancelled once they pass their input checks.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Default freshness limit of one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in
     * int arithmetic before widening to long.
     */
    static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    public Radio106916_PlaylistManager() {
        super("Radio106916_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here because every broadcast helper sends through it; these broadcasts
        // stay inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding before we exit; a running save is left alone
        if (status != PlaylistStatus.SAVING) {
            // Only a pending or running loader is marked, so a finished load keeps its state.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // This check sits outside the SAVING test, so an expand in progress is cancelled whatever
        // the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests are handled one at a time in arrival order, so a save queued after a load sees
        // the playlist that load stored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final Playlist playlist;
                final String filename;
                final long maxAgeMillis;
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; 0 or a negative value turns off the age
                // check in loadPlaylist.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                // An empty or absent filename fails at once with ERROR_LOADING; a null filename is
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because the load runs synchronously; any cancel flag
                    // wins over the result, even a fully loaded playlist, which AudioService has
                    // already been told of but which is not stored in sharedPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist the last load, expand or setSharedPlaylist
                // stored.
                final Playlist compressed = Radio106916_PlaylistManager.sharedPlaylist;
                if (compressed == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after building still carry the id of the playlist being
                // expanded.
                String compressedId = compressed.id;

                // All four resource IDs are required: a missing extra reads as 0, and
                // getStringArray throws Resources.NotFoundException for an ID it cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag; a null filename passes this test but
                // savePlaylist then rejects it with ERROR_SAVING after the expanded broadcast has
                // gone out.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compressed.id);
                    return;
                } else if (compressed != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the compressed playlist's id and folder and copies
                        // author, image, description and info, so only the tracks come from the
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(compressed.id, compressed.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.author = compressed.author;
                            expander.image = compressed.image;
                            expander.description = compressed.description;
                            expander.info = compressed.info;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that reached the expander during building outranks a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, compressedId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(compressed);
                    if (playlist != null) {
                        broadcastPlaylistExpanded(playlist);
                    }
                    // Saving comes after the expanded broadcast, so receivers see EXPANDED first
                    // and a SAVED or ERROR broadcast later.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, compressedId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The status becomes SAVING before any check; savePlaylist then moves it to SAVED
                // or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Radio106916_PlaylistManager.sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Handled in onStartCommand() */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the request arrives, ahead of the queued work, so a cancel
        // reaches a load or expand already running on the worker.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag also covers a request whose loader or expander has not been created
                // yet.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every failure goes through here with the current status name, so receivers learn which step
     * failed; filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver that calls getSharedPlaylist gets this playlist.
            sharedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the compressed playlist, so a later save or expand works on the expanded
            // one.
            sharedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist only when the file loaded without cancel or failure and passed the age
     * check; every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long modificationMillis;
                long ageMillis;
                // The time is taken before loading so that a slow load does not add to the file's
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // Cancelled - do nothing
                } else if (loader.isFailed()) {
                    // Failed - do nothing
                } else {
                    modificationMillis = loader.timestamp;
                    ageMillis = currentTimeMillis - modificationMillis;
                    // With the default 86,400,000 ms limit, a file stamped 25 hours ago has age
                    // 90,000,000 and is STALE; a timestamp in the future gives a negative age and
                    // is STALE too; with maxAgeMillis 0 any age is accepted.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Serves both ACTION_SAVE and save after expanding; a null playlist or a null or empty
     * filename ends in ERROR_SAVING before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return; // error
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field, so a cancel request during a save marks this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return; // error
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Common prefix of every action and broadcast action constant above, letting a caller match
     * them all at once; the extras use a different prefix.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app480537.Radio106916.PlaylistManager.";
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            String statusString = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING is reported as saving too.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio106916_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load
        return intent;
    }
}
