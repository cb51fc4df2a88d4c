/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a status both in a
 * volatile field and in private shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read it without a service instance. A successful load or expand publishes
 * its result in the static currentPlaylist. Expand and save then act on whatever that field holds,
 * so a load (or setCurrentPlaylist) must come first. Cancel requests are handled in onStartCommand
 * on the main thread, which sets flags that the worker checks after loading and before expanding.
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

public class Radio106835_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives the service instance and is shared with the static accessors; expand
     * and save read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while onHandleIntent may be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the last value written by setStatus; broadcastError and the NOT_LOADED broadcast
     * send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; load results and the start of an expansion check
     * it.
     */
    private volatile boolean cancelRequested;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Radio106835_PlaylistManager()
    {
        super("Radio106835_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any file that loads without
     * failing is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Radio106835_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix()
    {
        return "net.mivorio.dev260045.app480537.Radio106835.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the file is not
     * too old; otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
     * left as LOADING when the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {
            try
            {
                // The time is taken before load, so age is measured from when loading started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!(loader.isCancelled() || loader.isFailed()))
                {
                    final long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the status is STALE without reading tracks; a
                    // timestamp in the future (negative age) is also stale.
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) // too old
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller publishes currentPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private static final String SHARED_PREFS = "net.mivorio.dev260045.app480537.Radio106835.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if(sp != null && sp.contains(STATUS_KEY))
        {
            final String name = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Receivers tell failures apart by the status extra; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent local = new Intent();
        local.setAction(BROADCAST_PLAYLIST_ERROR);
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
        {
            local.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null)
        {
            local.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(local);
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist to a non-empty filename. On success it reports SAVED with a
     * PLAYLIST_SAVED broadcast and returns early; invalid input or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if(playlist != null && filename != null && !("".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field; because status is SAVING, onDestroy leaves this
            // loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent local = new Intent();
                    local.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(local);
                    return;
                }
                catch(final IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus called right after this sees the new value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences sp = this.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if(sp != null)
        {
            final SharedPreferences.Editor editor = sp.edit();
            if(editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * These static initializers call getActionPrefix, a static method, so every action name shares
     * the same prefix.
     */
    static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

    static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

    static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

    static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // used by load, expand and save actions to specify name of file
    private static final String EXTRA_FILENAME =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_STATUS =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";

    // array resources that together describe the tracks of the expanded playlist
    private static final String EXTRA_FILES_RESOURCE_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RESOURCE_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPE_RESOURCE_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // if expansion should automatically be saved
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // for action LOAD, specifies if file is too old
    static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, since every broadcast in this class goes through
        // it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running or pending loader is marked cancelled unless a save is in progress; a running
        // or pending expander is cancelled in every case.
        if(status != PlaylistStatus.SAVING) // loader is left alone while saving
        {
            if(loader != null)
            {
                if(loader.isRunning() || loader.isPending())
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if(expander != null)
        {
            if(expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            // Actions are checked in order: load, expand, save, then cancel; an unknown action
            // does nothing.
            final String action = intent.getAction();

            if(ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 86,400,000 ms, that is 24 hours;
                // createLoadIntent always passes 0, which turns the check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over the result: even a playlist that was read
                    // is dropped and reported as CANCELLED_LOADING.
                    if(cancelRequested ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if(playlist != null)
                        {
                            if(playlist != null)
                            {
                                final Intent local = new Intent();
                                local.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                local.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a successful, uncancelled load publishes the playlist as
                                // current.
                                currentPlaylist = playlist;
                                local.putExtra(EXTRA_FILENAME, filename);
                                local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(local);
                            }
                        }
                        else
                        {
                            // Reached with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
                            // still set when the loader failed without throwing.
                            final Intent local = new Intent();
                            local.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            local.putExtra(EXTRA_STATUS, status.name());
                            local.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(local);
                        }
                    }
                }
            }
            else
            {
                if(ACTION_EXPAND_PLAYLIST.equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist playlist = null;
                    // Expansion builds on the playlist published by an earlier load or by
                    // setCurrentPlaylist; with none, it fails at once.
                    final Playlist loadedPlaylist = currentPlaylist;
                    if(loadedPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                    else
                    {
                        // The id is captured so error broadcasts after expanding refer to the
                        // playlist that was being expanded.
                        final String loadedPlaylistId = loadedPlaylist.id;
                        // Each missing resource extra defaults to 0.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                        final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPE_RESOURCE_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename disables the follow-up save. A null filename still
                        // reads the extra, and savePlaylist then rejects it with ERROR_SAVING.
                        final boolean saveAfterExpanding = "".equals(filename) ? false :
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        if(cancelRequested)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylist.id);
                        }
                        else
                        {
                            if(loadedPlaylist != null)
                            {
                                final Resources resources = getResources();
                                if(resources != null)
                                {
                                    // The new builder keeps the loaded playlist's id, folder,
                                    // author, info, description and image, then adds tracks from
                                    // the four parallel resource arrays.
                                    expander = new Playlist.PlaylistBuilder(loadedPlaylist.id,
                                            loadedPlaylist.folder);
                                    if(expander != null)
                                    {
                                        final String[] files = resources.getStringArray(filesResId);
                                        final String[] titles = resources.getStringArray(titlesResId);
                                        final String[] descriptions =
                                                resources.getStringArray(descriptionsResId);
                                        final String[] trackTypes =
                                                resources.getStringArray(typesResId);
                                        expander.author = loadedPlaylist.author;
                                        expander.info = loadedPlaylist.info;
                                        expander.description = loadedPlaylist.description;
                                        expander.image = loadedPlaylist.image;
                                        playlist = expander.addTracks(files, titles,
                                                descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        // This status appears here only when the cancel check above set it, and
                        // that branch has already broadcast, so nothing is sent twice.
                        if(status == PlaylistStatus.CANCELLED_EXPANDING)
                        {
                            // cancellation before expanding was already reported
                        }
                        else if(expander != null && expander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                        else
                        {
                            if(playlist != null)
                            {
                                setStatus(PlaylistStatus.EXPANDED);
                                // AudioService receives the playlist from before expansion, and
                                // only afterwards is currentPlaylist replaced by the expanded one.
                                AudioService.onPlaylistExpanded(loadedPlaylist);
                                if(playlist != null)
                                {
                                    final Intent local = new Intent();
                                    local.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                    local.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = playlist;
                                    local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    localBroadcastManager.sendBroadcast(local);
                                }
                                if(saveAfterExpanding)
                                {
                                    // The save runs within this same intent, after the EXPANDED
                                    // broadcast, so listeners see EXPANDED first and then SAVED or
                                    // an error.
                                    savePlaylist(playlist, filename);
                                }
                            }
                            else
                            {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, loadedPlaylistId);
                            }
                        }
                    }
                }
                else
                {
                    if(ACTION_SAVE_PLAYLIST.equals(action))
                    {
                        setStatus(PlaylistStatus.SAVING);
                        // Saves whatever is current; if no playlist has been loaded, savePlaylist
                        // reports ERROR_SAVING.
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else
                    {
                        // The CANCEL intent still reaches the queue through super.onStartCommand,
                        // but onStartCommand has already acted on it.
                        if(ACTION_CANCEL_PLAYLIST.equals(action))
                        {
                            // handled in onStartCommand
                        }
                    }
                }
            }
        }
    }

    @Override
    // cancel is handled here, since onHandleIntent only processes queued commands one at a time
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if(intent != null)
        {
            if(ACTION_CANCEL_PLAYLIST.equals(intent.getAction()))
            {
                // This runs on the main thread as soon as the intent arrives, so it can interrupt
                // work the queue is busy with. stopSelf then leads to onDestroy, which cancels
                // whatever is still running.
                cancelRequested = true;
                if(loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if(expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
