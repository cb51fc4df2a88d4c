/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving a
 * playlist. Each step records a status through setStatus, which keeps it in a field and in shared
 * preferences so the static readStatus helpers can report it to other components. Results go out
 * only as local broadcasts, and a loaded or expanded playlist becomes the static current playlist
 * before its broadcast is sent. A cancel action is caught in onStartCommand on the main thread and
 * marks the volatile loader and expander so the worker can bail out after its blocking step.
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

public class Radio250305_PlaylistManager extends IntentService {

    /**
     * PRIVATE MEMBERS
     */

    // Used to broadcast intents back to activity
    private LocalBroadcastManager broadcastManager;

    // The expander currently in progress (can be used to cancel operation)
    private volatile Playlist.PlaylistBuilder expander;
    // The loader currently in progress (can be used to cancel operation)
    private volatile Playlist.PlaylistLoader loader;
    // Status of playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Signal cancelled
    private volatile boolean cancelled;

    // The currently loaded playlist
    private static Playlist currentPlaylist;

    // Shared preferences in which the last status is stored
    private static final String PREFS_NAME = "net.mivorio.dev260045.app480537.Radio250305.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name; readStatus turns it back into the
     * enum with valueOf.
     */
    private static final String PREF_STATE = "STATUS";

    /**
     * CONSTRUCTOR
     */

    public Radio250305_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Radio250305_PlaylistManager");
    }


    /**
     * BASE PUBLIC ACCESSORS
     */

    static Playlist getCurrentPlaylist() {return currentPlaylist;}
    /**
     * The current playlist is static, so it outlives a service instance and is shared with any
     * code calling these accessors; onHandleIntent replaces it after a successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}


    /**
     * BROADCAST RECEIVER MESSAGES
     */

    // Prefix shared by the actions and broadcasts of this service
    public static String getActionPrefix() {return "net.mivorio.dev260045.app480537.Radio250305.PlaylistManager.";}

    // ACTIONS SENT TO PLAYLIST MANAGERS
    static String INTENT_ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static String INTENT_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static String INTENT_ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static String INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // BROADCASTS SENT OUT FROM PLAYLIST MANAGERS
    static String INTENT_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * LOADED carries the filename and new playlist id, NOT_LOADED the filename and status name,
     * EXPANDED the new id, and SAVED the filename; ERROR is built in broadcastError.
     */
    static String INTENT_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static String INTENT_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static String INTENT_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // EXTRAS
    static String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
    static String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
    static String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static String EXTRA_FILENAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; a value of 0 or less turns off the staleness test in loadPlaylist.
     */
    static String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static String EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";
    static String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";

    // Builds an intent that loads the given playlist file regardless of its age
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio250305_PlaylistManager.INTENT_ACTION_LOAD, null, context, Radio250305_PlaylistManager.class);
        intent.putExtra(Radio250305_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero fails the maxFileAgeMilliseconds > 0 test in loadPlaylist, which disables the age
        // check; leaving the extra out would mean the one-day default instead.
        intent.putExtra(Radio250305_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * KEY MANAGER/SERVICE METHODS
     */

    // Reads the last status stored in the shared preferences
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        // With no stored value the result stays UNKNOWN; a stored value is the name() string
        // written by setStatus.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATE)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Reads the persisted status rather than asking a running service, so this and the two helpers
     * below work from any component holding a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * BASE SERVICE METHODS
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must be set before any intent is
        // handled; IntentService creates the service before delivering intents.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach a load or
        // expand that is blocking the worker; the cancel intent is still passed to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            // Handle cancel request immediately
            cancelled = true;
            // The loader is cancelled by setting its state directly and the builder through
            // cancel(); the worker checks both after its blocking step.
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING) {
            // Outside a save, a loader that is running or pending is marked cancelled so the
            // worker's isCancelled checks see it.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles one queued action on the worker thread; each path sets a status and reports through
     * local broadcasts, and an expand with saving requested also runs the save path.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist newPlaylist;
        String filename = null;
        if (intent == null) return;
        final String action = intent.getAction();
        if (INTENT_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // If filesystem file is too old, then assume we can't load playlist from it
            long maxFileAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);

            // A missing or empty filename fails at once with ERROR_LOADING and an error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            newPlaylist = loadPlaylist(filename, maxFileAgeMilliSecs);

            // Check to see if we have a pending cancel signal
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
                return;
            }

            if (newPlaylist != null) {
                if (newPlaylist != null) {
                    // Broadcast playlist loaded
                    Intent i = new Intent();
                    i.setAction(INTENT_BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting so a receiver calling getCurrentPlaylist finds the
                    // new playlist.
                    Radio250305_PlaylistManager.setCurrentPlaylist(newPlaylist);
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }
            } else {
                //// Status should already be set by loadPlaylist() method
                Intent i = new Intent();
                i.setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                // The status name tells receivers why, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                i.putExtra(EXTRA_STATUS, status.name());
                i.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(i);
            }

        } else if (INTENT_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on a snapshot of the static current playlist; without one there is
            // nothing to extend and the action fails with ERROR_EXPANDING.
            final Playlist basePlaylist = currentPlaylist;
            final String basePlaylistID;
            int filesResourceID = 0, titlesResourceID = 0, descriptionsResourceID = 0,
                    typesResourceID = 0;
            boolean save = false;

            newPlaylist = null;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            basePlaylistID = basePlaylist.id;
            // Get the resource IDs of the string arrays to expand from intent
            filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            typesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename that is not empty; a null filename passes
            // this test and is then turned away by savePlaylist with ERROR_SAVING.
            save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Check to see if we have a pending cancel signal
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The builder takes the base playlist's id and folder, and keeping it in the
                    // field lets a cancel from onStartCommand or onDestroy reach it.
                    expander = new Playlist.PlaylistBuilder(basePlaylist.id,basePlaylist.folder);
                    if (expander != null) {

                        String[] files = res.getStringArray(filesResourceID);
                        String[] titles = res.getStringArray(titlesResourceID);
                        String[] descriptions = res.getStringArray(descriptionsResourceID);
                        String[] types = res.getStringArray(typesResourceID);

                        // Carry over the properties of the base playlist
                        expander.author = basePlaylist.author;
                        expander.image = basePlaylist.image;
                        expander.info = basePlaylist.info;
                        expander.description = basePlaylist.description;

                        newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                    }
                }
            }

            // Check to see if we have a pending cancel signal
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistID);
                return;
            }

            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the base playlist, before currentPlaylist is replaced by
                // the expanded one.
                AudioService.onPlaylistExpanded(basePlaylist);
                if (newPlaylist != null) {
                    // Broadcast playlist expanded
                    Intent i = new Intent();
                    i.setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(i);
                }

                // Saving runs only after EXPANDED is set and broadcast, so the status then moves
                // on to SAVED or ERROR_SAVING.
                if (save) savePlaylist(newPlaylist,filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistID);
            }

        } else if (INTENT_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or an empty filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (INTENT_ACTION_CANCEL.equals(action)) {
            //// Already handled immediately (by starting service, which calls onStartCommand)
        }
    }

    /**
     * BASE/UTILITY SERVICE HELPER METHODS
     */

    private Playlist loadPlaylist(String filename, long maxFileAgeMilliseconds) {
        Playlist newPlaylist = null;

        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load
        // blocks.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            long timestamp = 0;

            try {
                // The time is taken before the blocking load, so the age below is measured from
                // when loading started.
                timestamp = System.currentTimeMillis();

                // Blocking I/O call
                loader.load(this, filename);

                if (loader.isCancelled() || loader.isFailed()) {
                    // For now, we do not differentiate between cancelled/errored
                    return null;
                }

                // Check to see if file is too old
                long ageMilliseconds = timestamp - loader.timestamp;
                // Example: a current time of 1,000,000 and a file timestamp of 900,000 give an age
                // of 100,000 ms, which is fresh under the default limit; a file timestamp later
                // than the current time gives a negative age and also counts as stale.
                if (maxFileAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxFileAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // The playlist is read only after the age test passes, so a stale file is not
                // parsed here.
                newPlaylist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(newPlaylist);
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from other
                // read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioError) {
                ioError.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave, String fileName) {
        // Any failed precondition or IOException falls through to ERROR_SAVING and an error
        // broadcast; only a successful save returns early.
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared loader field, which is why onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast playlist saved
                Intent i = new Intent();
                i.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(i);
                return;
            } catch (IOException ioError) {
                ioError.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    private void broadcastError(String filename, String basePlaylistID) {
        Intent i = new Intent();
        i.setAction(INTENT_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the status name, which each caller sets just before
        // calling.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (basePlaylistID != null) i.putExtra(EXTRA_PLAYLIST_ID, basePlaylistID);
        broadcastManager.sendBroadcast(i);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATE, newStatus.name());
                editor.commit();
            }
        }
    }
}
