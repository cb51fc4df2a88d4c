/*
 * Loads a playlist file, expands the current playlist with track lists taken from string-array
 * resources, and saves a playlist, each on the IntentService worker thread, reporting every
 * outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences, so other components can poll it through readStatus and the isXxx helpers.
 * The playlist last loaded or expanded is kept in a static field that ACTION_SAVE and
 * ACTION_EXPAND read, so a load or expand has to finish first for those actions to have anything
 * to work on. Cancel requests arrive through onStartCommand and flag the running loader or
 * builder, and onHandleIntent checks those flags once the work returns.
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

public class Radio210344_PlaylistManager extends IntentService {

    // Actions:
    public static final String ACTION_LOAD = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.action.CANCEL";

    // Broadcasts:
    public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Extras:
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance; it is replaced only through
     * setCurrentPlaylist, which both success broadcasts call before sending.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields, not locals, so onStartCommand and onDestroy can reach the running loader or
     * builder from the main thread and mark it cancelled. Once set, cancelled stays set for the
     * life of this service instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    public Radio210344_PlaylistManager() {
        super("Radio210344_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so the file is read however old it
     * is.
     */
    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        Intent result = new Intent(ACTION_LOAD, null, ctx, Radio210344_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, playlistFilename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Common prefix of the ACTION_ and BROADCAST_ constants; the EXTRA_ keys use a different
     * prefix and do not start with it.
     */
    public static String actionPrefix() {
        return "net.mivorio.dev260045.app480537.Radio210344.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts are delivered only inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancel is handled here because IntentService handles queued intents one at a time,
            // so a cancel reaching onHandleIntent would be seen only after the running load or
            // expand had finished. Setting the flags here lets that work notice it while it runs.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (builder != null)
                    builder.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist result = null;

            if (ACTION_LOAD.equals(action)) { // Request to load the specified playlist in the background.
                setStatus(PlaylistStatus.LOADING);

                // Load the playlist:
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra
                // is absent; createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if ((filename != null) && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) { // Notify the UI that the loading successfully completed:
                        // Send a broadcast to let the UI know that the playlist has already been created:
                        broadcastPlaylistLoaded(filename, result);
                    } else { // Broadcast an error to let any receivers know that an error occurred:
                        // Reached when loading was not cancelled but gave no playlist; the status
                        // then holds whatever loadPlaylist left, for example STALE or NOT_FOUND,
                        // and receivers read it from EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Request to save the current playlist in the background.
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist:
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                // Request to expand the current playlist in the background.
                setStatus(PlaylistStatus.EXPANDING);
                Resources res = null;
                Playlist playlist = currentPlaylist;
                String playlistID = null;

                if (playlist != null) {
                    playlistID = playlist.id;

                    // Absent extras default to 0, and getStringArray throws
                    // Resources.NotFoundException for an ID it cannot resolve, so all four extras
                    // have to be supplied.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, so
                    // autoSave follows the flag alone; savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    final boolean autoSave = (!"".equals(saveFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The early return skips the status logic below, since the error has already
                    // been broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        res = getResources();

                        if (res != null) {
                            // The new builder takes the id and folder of the current playlist, and
                            // the author, info, image and description are copied onto it before
                            // build, so the expanded playlist keeps that metadata.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

                            if (builder != null) {
                                String[] fileNames = res.getStringArray(filesResID);
                                String[] fileTitles = res.getStringArray(titlesResID);
                                String[] fileDescs = res.getStringArray(descriptionsResID);
                                String[] fileTypes = res.getStringArray(trackTypesResID);

                                // Expand the playlist:
                                builder.author = playlist.author;
                                builder.info = playlist.info;
                                builder.image = playlist.image;
                                builder.description = playlist.description;
                                // build() can end up cancelled if onStartCommand or onDestroy
                                // calls builder.cancel() meanwhile, and the check below catches
                                // that.
                                result = builder.addTracks(fileNames, fileTitles, fileDescs, fileTypes).build();
                            }
                        }
                    }

                    // As with loading, cancellation takes precedence over a non-null result.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the playlist as it was before expanding, while the
                        // broadcast below carries the expanded result.
                        AudioService.onPlaylistExpanded(playlist);

                        if (result != null) {
                            // Send a broadcast to let the UI know that the playlist has already been expanded:
                            broadcastPlaylistExpanded(result);
                        }

                        // Save the playlist if autoSave was specified:
                        if (autoSave)
                            savePlaylist(result, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // Nothing has been loaded or expanded yet, so there is no playlist ID to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.

            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is young enough; otherwise it returns null
     * and leaves the reason in status. If the loader reports cancelled or failed without throwing,
     * status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        long modifiedAgeMillis;

        if (loader != null) {
            try {
                // Captured before load, so the time spent loading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if ((loader != null) && (!loader.isCancelled()) && (!loader.isFailed())) {
                    modifiedAgeMillis = now - loader.timestamp;

                    // Max age 0 or less turns off the check. Otherwise the age must lie between 0
                    // and max: with a max of 86,400,000 and a timestamp 2 hours old, the age is
                    // 7,200,000, so the file is read and marked FRESH. A timestamp in the future
                    // gives a negative age and STALE.
                    if ((maxAgeMillis <= 0) || ((modifiedAgeMillis >= 0) && (modifiedAgeMillis <= maxAgeMillis))) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException ioe) {
                // FileNotFoundException is a subclass of IOException, so its catch has to come
                // first for NOT_FOUND to be reported apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * The current playlist is set before sending, so a receiver that reacts by calling
     * getCurrentPlaylist gets the new one; the broadcast itself carries only the filename and ID.
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            // Send a broadcast to let the UI know that the playlist has already been created:
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Same ordering as for loading: the expanded playlist becomes current before receivers are
     * told.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            // Send a broadcast to let the UI know that the playlist has already been expanded:
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Reports the status field as it stands, so each caller sets the status first. Null filename
     * or ID is left out of the intent.
     */
    private void broadcastError(String fileName, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty name. Every other path, including an
     * IOException from save, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
            // Set again here because the autoSave path arrives with status EXPANDED, and onDestroy
            // leaves the loader alone only while status is SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so onDestroy's cancel check now applies to this save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast result:
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error report below.
                return;
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so by the time this returns, readStatus in another component
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app480537.Radio210344.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing is stored. The stored string has to be a PlaylistStatus constant
     * name, since valueOf throws otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app480537.Radio210344.PlaylistManager", MODE_PRIVATE);

        if (prefs != null) {
            String status = null;

            if (prefs.contains("STATUS"))
                status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            if (status != null)
                result = PlaylistStatus.valueOf(status);
        }

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a reference to
     * a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio210344_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if still running, unless a save is in progress:
        if (status != PlaylistStatus.SAVING) {
            // The loader is left running while a save is under way, so destroying the service does
            // not cut the save short; a running or pending builder is cancelled in every case.
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((builder != null) && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }
}
