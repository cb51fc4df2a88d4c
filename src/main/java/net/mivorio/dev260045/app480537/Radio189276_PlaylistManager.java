/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and keeps the result
 * in a static current playlist that callers and later intents share. onHandleIntent dispatches on
 * the intent action. Each path records its progress as a PlaylistStatus, both in a field and in
 * private shared preferences, so other components can poll it through readStatus and the
 * is-helpers. Outcomes go out as local broadcasts carrying the filename, the playlist id or the
 * status name. Expanding and saving work on the current playlist, so it must first be set by a
 * load or by setCurrentPlaylist. Cancel requests arrive through onStartCommand on the main thread,
 * which is why the shared work fields are volatile.
 */
package net.mivorio.dev260045.app480537;

import static net.mivorio.dev260045.app480537.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio189276_PlaylistManager extends IntentService {

    public Radio189276_PlaylistManager() {
        super("Radio189276_PlaylistManager");
    }

    /**
     * Static, so it outlives each service instance. A successful load or expand replaces it, and
     * both save and expand read it.
     */
    private static Playlist currentPlaylist;

    /**
     * These are written on the worker thread and read or changed from onStartCommand and onDestroy
     * on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    private LocalBroadcastManager localBroadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app480537.Radio189276.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app480537.PlaylistManager.";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app480537.Radio189276.PlaylistManager";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAge > 0. An intent sent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio189276_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns null on cancellation, load failure, staleness, a missing file or an IO error.
     * Cancellation and load failure leave the status as the caller set it, while the other cases
     * record STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    return result;              // Cancelled or error: return null to signal failure.
                }

                // If loaded, check max age...
                final long age = loadStartTime - loader.timestamp;
                // Example: a load started at 10,000 ms with a file timestamp of 4,000 gives an age
                // of 6,000, so a maxAge of 5,000 marks it STALE. A negative age, meaning the
                // timestamp is later than the load start, also counts as stale.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(STALE);
                    return null;
                }

                result = loader.read(this);
                setStatus(FRESH);
                // AudioService is told here, before onHandleIntent publishes the playlist as
                // current and broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfx) {
                status = NOT_FOUND;
                setStatus(status);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                status = ERROR_LOADING;
                setStatus(status);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, UNKNOWN.name()));
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == EXPANDING;
    }

    static final String KEY_STATUS = "STATUS";

    /**
     * commit() writes synchronously, so once this returns, readStatus calls from other components
     * see the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread as the intent arrives, before it is queued. That lets a cancel
     * reach a load or expand that is still running on the worker thread. The cancel intent is
     * still passed to super, so onHandleIntent later receives it and does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist reuses the loader field for
        // the save.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // This is checked after the load returns, because a cancel may have arrived
                    // while it was running. In that case the error broadcast is sent instead of a
                    // loaded or not-loaded one.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        status = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(status);
                        broadcastError(filename, null);
                        return;
                    }
                    // The status extra tells receivers why nothing was loaded, for example STALE
                    // or NOT_FOUND.
                    if (playlist == null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // Reached when the filename extra is missing or empty.
                    status = ERROR_LOADING;
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.id;       // For broadcasting errors.
                    // All four array ids must be supplied. The default of 0 names no resource, so
                    // getStringArray would throw.
                    final int fileNamesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        status = CANCELLED_EXPANDING;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {

                            // The builder gets the unexpanded playlist's id and folder, so the
                            // broadcast id matches the playlist that was expanded.
                            builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.folder);
                            if (builder != null) {
                                final String[] fileNames = resources.getStringArray(fileNamesArrayResourceId);
                                final String[] titles = resources.getStringArray(titlesArrayResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsArrayResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayResourceId);
                                expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Builder cancellation is checked first, so a build cancelled midway is
                    // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (builder != null && builder.isCancelled()) {
                        status = CANCELLED_EXPANDING;
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            status = EXPANDED;
                            setStatus(EXPANDED);
                            // AudioService receives the unexpanded playlist, before the current
                            // playlist is replaced by the expanded one.
                            AudioService.onPlaylistExpanded(unexpandedPlaylist);

                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (savePlaylistAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A current playlist that is null, or a missing filename, ends in ERROR_SAVING and
                // an error broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * The status extra takes the status field as it stands at call time, so each caller sets the
     * status first. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The loader field is replaced by a loader wrapping the playlist, which onDestroy relies on to
     * skip cancelling it. A null playlist, an empty filename or an IOException all record
     * ERROR_SAVING and broadcast an error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saveSuccess = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveSuccess = true;
                setStatus(SAVED);
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        if (saveSuccess) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        } else {
            setStatus(ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

}
