/*
 * Runs playlist work on the IntentService worker thread, one request at a time: loading a playlist
 * from a file, expanding the last loaded playlist with tracks taken from string-array resources,
 * and saving a playlist to a file. Results go out as local broadcasts that carry a status name, a
 * filename and a playlist id. The latest playlist is held in a static field, so a later expand or
 * save request works on it. Each step writes a PlaylistStatus to a volatile field and to shared
 * preferences, so other components can poll progress through readStatus and the isLoading,
 * isExpanding and isSaving helpers. A cancel request arrives through onStartCommand on the main
 * thread and flags the loader or builder that onHandleIntent is still running.
 */
package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio250307_PlaylistManager extends IntentService {

    //region Action constants
    public static String getActionPrefix() {
        // Common prefix for the actions, the broadcasts and the shared-preferences file name; the
        // constants below are built by appending to it.
        return "net.mivorio.dev260045.app480537.Radio250307.PlaylistManager.";
    }
    /**
     * onHandleIntent matches the incoming action against these strings with equals, so an intent
     * with any other action runs none of the branches.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    /**
     * Builds the start intent for a load. The max age is set to 0, which loadPlaylist treats as no
     * age limit, so any file that loads is accepted; without this extra, onHandleIntent would
     * apply a default of one day.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio250307_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcast actions that receivers register for; they are sent through LocalBroadcastManager,
     * so only receivers in this process get them.
     */
    public static final String BROADCAST_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = getActionPrefix() +
                                                                   "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() +
                                                                  "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = getActionPrefix() +
            "broadcast.PLAYLIST_EXPANDED";
    // endregion

    //region Extra constants
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
    /**
     * Read with getLongExtra, which falls back to DateUtils.DAY_IN_MILLIS when the extra is
     * absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds a PlaylistStatus name(), so a receiver can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the string arrays read in the expand branch; an absent extra yields id 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A save after expanding happens only when this is true and the filename extra is not the
     * empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    //endregion

    //region Instance variables
    private volatile Playlist.PlaylistLoader loader;
    /**
     * loader and expander are volatile because onStartCommand and onDestroy run on the main thread
     * and read or cancel whatever task the worker thread last stored here.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Strips the trailing dot from the prefix, so "...PlaylistManager." becomes
     * "...PlaylistManager". setStatus and readStatus both use this name, so they reach the same
     * preferences file.
     */
    private static final String SHARED_PREF_FILENAME = getActionPrefix().replaceFirst("\\.$", "");
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";
    /**
     * In-memory copy of the latest status; broadcastError reads it, so an error broadcast reports
     * the status that was set just before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on a cancel request and not cleared anywhere here, so it stays set for
     * the rest of this service instance.
     */
    private volatile boolean cancelled; // Cancel loading or expanding task
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance; expand and save read the playlist that an
     * earlier load or expand left here.
     */
    private static Playlist lastPlaylist;
    //endregion

    //region Constructors
    public Radio250307_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio250307_PlaylistManager");
    }
    //endregion

    //region Static methods
    static PlaylistStatus readStatus(ContextWrapper ctxw) {
        // Stays UNKNOWN when the preferences file has no status key, for example before any
        // request has run.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctxw.getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (null != sharedPrefs && sharedPrefs.contains(SHARED_PREF_KEY_STATUS)) {
            // valueOf reverses the name() that setStatus stored.
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(
                    SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoading(ContextWrapper ctxw) {
        PlaylistStatus playlistStatus = readStatus(ctxw);
        // EXPANDING counts as loading here and also as saving in isSaving, so both helpers return
        // true during an expand.
        return (PlaylistStatus.LOADING == playlistStatus ||
                PlaylistStatus.EXPANDING == playlistStatus);
    }

    static boolean isExpanding(ContextWrapper ctxw) {
        return (PlaylistStatus.EXPANDING == readStatus(ctxw));
    }

    static boolean isSaving(ContextWrapper ctxw) {
        PlaylistStatus playlistStatus = readStatus(ctxw);
        return (PlaylistStatus.SAVING == playlistStatus ||
                PlaylistStatus.EXPANDING == playlistStatus);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    //endregion

    //region IntentService overrides
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the service's Context is attached before onCreate but not yet in
        // the constructor.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops. A loader that is saving (status SAVING) is
     * left to finish. A pending or running load is cancelled by setting its state field directly,
     * and a pending or running builder is cancelled through cancel().
     */
    @Override
    public void onDestroy() {
        /*
         * Cancel any long tasks in progress
         */
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // Cancel loading
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel(); // Cancel expanding
        }
        // Called last, so the tasks are flagged before IntentService shuts down its worker looper.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load playlist
                // Persisted first, so isLoading returns true while the synchronous load below
                // runs.
                setStatus(PlaylistStatus.LOADING); // Don't broadcast LOADING message
                // Name of file to load playlist from
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Time that cached playlist expires after
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING; a null
                // filename adds no filename extra to the error broadcast.
                if (null == playlistFilename || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    //region Load playlist from file (synchronous)
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    //endregion

                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        // Any cancel signal wins over the result. The cancelled flag, or a
                        // cancelled loader or builder, turns a finished load into
                        // CANCELLED_LOADING even when a playlist came back.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        // A null playlist here means loadPlaylist set NOT_FOUND, STALE or
                        // ERROR_LOADING, or the loader failed without throwing and left the status
                        // at LOADING; that status name goes out with the NOT_LOADED broadcast.
                        if (null == playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else { // Successfully loaded playlist
                            if (null != playlist) { // Broadcast successful results
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that answers
                                // with an expand or save request finds this playlist.
                                lastPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // Expand playlist about a master playlist
			/*
			 * Extract values from Intent extras
			 *
			 */
                setStatus(PlaylistStatus.EXPANDING); // Don't broadcast EXPANDING message
                // Expanding works on the static last playlist, not on anything in the intent, so a
                // load or an earlier expand must have run in this process first.
                final Playlist masterPlaylist = lastPlaylist;
                String masterPlaylistId = null;
                Playlist playlist = null;
                if (null == masterPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    masterPlaylistId = masterPlaylist.id;
                    // A missing extra gives id 0, which getStringArray cannot resolve, so it
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // Resource holding list of content files
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); // Resource holding list of content titles
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "" does not equal null;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean save = !"".equals(playlistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    //region Expand Master Playlist (synchronous)
                    if (cancelled) {
                        // A cancel that arrived before the build returns early and leaves
                        // lastPlaylist untouched.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        return;
                    } else if (null != masterPlaylist) {
                        final Resources res = getResources();
                        if (null != res) {
                            // The builder is created with the master's id and folder.
                            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(masterPlaylist.id, masterPlaylist.folder);
                            if (null != playlistBuilder) {
                                // Stored before the slow work, so onStartCommand or onDestroy can
                                // cancel the build while it runs.
                                expander = playlistBuilder; // Save instance for cancel
                                String[] files = res.getStringArray(filesResId);
                                // List of content files
                                String[] titles = res.getStringArray(titlesResId); // List of descriptive titles
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId); // List of track types
                                // The master's metadata is copied onto the builder before build(),
                                // so the expanded playlist carries it.
                                expander.description = masterPlaylist.description;
                                expander.author = masterPlaylist.author;
                                expander.info = masterPlaylist.info;
                                expander.image = masterPlaylist.image;
                                // Files, titles, descriptions and track types are passed as
                                // parallel arrays from the four resources.
                                playlist = playlistBuilder.addTracks(
                                        files,
                                        titles, descs, trackTypes).build();
                            }
                        }
                    }
                    //endregion

                    if (null != expander && expander.isCancelled()) {
                        // A cancel during the build wins even when build() returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the master playlist, before lastPlaylist is
                        // replaced by the expanded one.
                        AudioService.onPlaylistExpanded(masterPlaylist);

                        if (null != playlist) { // Broadcast successful results
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the master as lastPlaylist, so a
                            // later save writes the expanded playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or ERROR.
                        if (save) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        // Reached when getResources() returned null or build() produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING); // Don't broadcast SAVING message
                // Saves whatever lastPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }
    //endregion

    //region Public methods
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here on the main thread rather than queued, because onHandleIntent
        // handles intents one at a time and would reach it only after the running task ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf without a start id stops the service even with intents still queued, and
            // onDestroy then runs.
            stopSelf(); // Stop service
        }
        return super.onStartCommand(intent, flags, startId);
    }
    //endregion

    //region Private methods

    /**
     * Loads a {@link Playlist} from a file
     * @param filename name of the file to load the playlist from
     * @param maxAgeMillisecs time that cached playlist expires after
     * @return Playlist or null if unable to load
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) { // Load playlist from file
            try {
                // t1 is taken before load(), so the age is measured from when loading began.
                long t1 = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is t1 minus the timestamp stored with the file; for example, timestamp
                    // 1000 and t1 5000 give an age of 4000.
                    long ageMillisecs = t1 - loader.timestamp;

                    // A max age of 0 or less disables the check. Otherwise a negative age (a
                    // timestamp after t1) or an age above the limit marks the result STALE and
                    // returns null; with a limit of 3000, an age of 4000 is stale.
                    if (!(maxAgeMillisecs > 0) || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only when the load is fresh.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND, separate from other I/O errors, so the NOT_LOADED
                // broadcast can tell the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a new PlaylistLoader that wraps it, then broadcasts SAVED and
     * returns. A null playlist, a null or empty filename, or an IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (null != playlist && null != playlistFilename && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING); // Don't broadcast SAVING message
            // Replaces the loader field; with the status at SAVING, onDestroy leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * Updates the field and the preferences file. commit() writes synchronously on this thread, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_FILENAME, MODE_PRIVATE);
        if (null != sharedPrefs) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (null != sharedPrefsEditor) {
                sharedPrefsEditor.putString(SHARED_PREF_KEY_STATUS, playlistStatus.name());
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * The status comes from the field, so callers call setStatus first. The filename and playlist
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String masterPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != masterPlaylistId) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, masterPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    //endregion
}
