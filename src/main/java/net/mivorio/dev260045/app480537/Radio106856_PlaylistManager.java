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

/**
 * This service is used to load, expand and save playlists in a background thread.
 */
public class Radio106856_PlaylistManager extends IntentService
{
    private static final String PREFS_NAME = "net.mivorio.dev260045.app480537.Radio106856.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.";
    
    /**
     * Loads the Playlist instance for the specified file, passing in the specified maximum age for
     * the loaded file. If the file is older than the specified max age, it is not loaded.
     */
    private static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
    
    /**
     * Expands the current playlist with the specified track lists. Optionally save the expanded 
     * list with the specified filename. 
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /**
     * Saves the current playlist to file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Attempts to cancel the current operation (either loading new or updating existing playlist).
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * Maximum age of latest playlist that should be loaded for ACTION_LOAD, in milliseconds. Once 
     * the loaded playlist is past its max age, it is not loaded. Set to 0 for no age limit.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra with the name of the playlist file.
     */
    public static final String EXTRA_FILENAME = 
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
    
    /*
     * For playlist expanding.
     */
    /**
     * Extra with integer value set to the resource id of the string array that contains 
     * the paths of the files to use to create the new tracks.
     */
    public static final String EXTRA_FILES_RES_ID = 
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Extra with integer value set to the resource id of the string array that contains 
     * the titles for the new tracks.
     */
    public static final String EXTRA_TITLES_RES_ID = 
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * Extra with integer value set to the resource id of the string array that contains 
     * the descriptions for the new tracks.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra with integer value set to the resource id of the string array that contains 
     * the track types for each of the new tracks.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Extra with boolean value; when true, the expanded list is saved to the file named by 
     * EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Extra with the id of the loaded, expanded or failed playlist.
     */
    public static final String EXTRA_PLAYLIST_ID =
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Extra with the status of the playlist, if this playlist cannot be loaded. Will be one of the 
     * values from the PlaylistStatus enum.
     */
    public static final String EXTRA_STATUS = 
        "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";     
    
    
    /*
     * Broadcasts sent by this instance.
     */

    /**
     * Broadcast sent by this service after successfully loading the current playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = 
        "net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent by this service after failing to load the current playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Produced when current playlist has been saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = 
        "net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Produced when playlist expanding has been completed.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        "net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Produced when an error occurs with this service.
     */
    public static final String BROADCAST_ERROR = 
        "net.mivorio.dev260045.app480537.Radio106856.PlaylistManager.broadcast.ERROR";

    /**
     * Current playlist, shared by all instances of this service.
     */
    private  static Playlist currentPlaylist = null;

    /*
     * Various.
     */
    private volatile boolean cancelled;
    /**
     * Written from onStartCommand on the main thread and read from the worker thread, so the field
     * is volatile; it holds whichever loader ran last, the save path included.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in memory as well as in preferences so broadcasts from this instance can report the
     * status without reading preferences again.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Radio106856_PlaylistManager()
    {
        super("Radio106856_PlaylistManager");
    }
    
    /**
     * Returns the action prefix used by this class.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }
    
    /**
     * Sets the current playlist directly, overriding the current playlist instance.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        // Static and shared by all instances; replaced whenever a load or an expand is broadcast.
        currentPlaylist = playlist;
    }
    
    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns an intent that loads the specified playlist file without a max age.
     */
    static Intent createLoadIntent(Context context, String filename) 
    {         
        // The extra below is 0, which loadPlaylist takes to mean no age limit.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio106856_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns true if we are in the process of expanding the playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Goes by the status persisted in preferences, so it reflects the last status written by
        // any instance, even one that has since stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if we are in the process of saving or expanding the playlist, false otherwise.
     */
    static boolean isSaving(ContextWrapper context)
    {
        // EXPANDING also counts as saving, because an expand can end with a save.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if we are in the process of loading the playlist from file or expanding the 
     * playlist, false otherwise.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING 
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns to the status value from the preferences or UNKNOWN if not set
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Status is stored in private preferences so it outlasts the service instance.
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
        {
            String name = prefs.getString(
                    PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored name must match a PlaylistStatus constant; an unknown name makes valueOf
            // throw.
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }
    
    
    
    /**
     * Saves the playlist status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before persisting so an error broadcast sent right after reports this
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit() writes synchronously, so readStatus called from another thread sees the
                // new value once this returns.
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {   // Loads the specified playlist from file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the default age limit is 86400000 ms, which is 24 hours;
                // createLoadIntent always passes 0 instead.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) 
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // The loader or expander may have been cancelled from onStartCommand or
                    // onDestroy while the load ran on the worker thread.
                    if (cancelled 
                            || (playlistLoader != null && playlistLoader.isCancelled()) 
                            || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } 
                    else 
                    {   // Not cancelled.
                        // Here loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING, so
                        // the broadcast carries the reason.
                        if (playlist == null) 
                        {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        } 
                        else 
                        {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    }
                } 
                else 
                {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {   // Expands or creates the playlist.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveOnCompletion = false;
                Playlist originalPlaylist = getCurrentPlaylist();
                String originalPlaylistId = null;
                Playlist playlist = null;
                if (originalPlaylist != null)
                {
                    originalPlaylistId = originalPlaylist.id;
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test; savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    saveOnCompletion = (!"".equals(saveFilename)) 
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    // Only the flag is checked here; the expander's own cancel state is checked
                    // after the build.
                    if (cancelled) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } 
                    else if (originalPlaylist != null) 
                    {
                        final Resources resources = getResources();
                        if (resources != null) 
                        {
                            playlistExpander = new Playlist.PlaylistBuilder(
                                originalPlaylist.id, originalPlaylist.folder);
                            if (playlistExpander != null) 
                            {
                                // A resource id of 0 from a missing extra makes getStringArray
                                // throw, so all four extras are needed.
                                String[] files = resources.getStringArray(fileResId);
                                String[] titles = resources.getStringArray(titleResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy over fields from the original playlist into the new one 
                                playlistExpander.author = originalPlaylist.author;
                                // The new builder reuses these objects from the original playlist,
                                // so the expanded list shares them.
                                playlistExpander.info = originalPlaylist.info;
                                playlistExpander.description = originalPlaylist.description;
                                playlistExpander.image = originalPlaylist.image;
                                
                                playlist = playlistExpander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result so a cancel during addTracks or build wins over a
                    // non-null playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) 
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if (playlist != null) 
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the original playlist before
                        // broadcastPlaylistExpanded replaces the current playlist.
                        AudioService.onPlaylistExpanded(originalPlaylist);                        

                        if (playlist != null)
                        {
                            broadcastPlaylistExpanded(playlist);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners see the
                        // expansion first.
                        if (saveOnCompletion) 
                        {
                            savePlaylist(playlist, saveFilename);
                        }
                    } 
                    else 
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String)null, (String)null);
                }
            }
            else if (ACTION_SAVE.equals(action)) 
            {   // Saves the current playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist or no filename, savePlaylist sends an ERROR_SAVING
                // broadcast.
                savePlaylist(getCurrentPlaylist(), filename);
            } 
            else if (ACTION_CANCEL.equals(action)) 
            {   // Handled in onStartCommand.
            }
        }
    }

    /**
     * Loads the Playlist instance for the specified file, passing in the specified maximum age for
     * the loaded file. If the file is older than the specified max age, it is not loaded.
     * 
     * @param filename the name of the file to load
     * @param maxAgeMilliseconds max acceptable age in milliseconds, or 0 for no limit
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) 
    {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can cancel it from another thread.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try 
            {
                // The time is taken before open() so the age is measured from the request, not
                // from when opening finished.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel or failure the status stays LOADING and the caller sees a null
                // playlist.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                {
                    return playlist;
                }
                long age = currentTime - playlistLoader.timestamp;
                // A negative age, meaning a timestamp in the future, is also treated as stale, but
                // only when a limit is set. Example: limit 86400000 and age 90000000 gives STALE.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds) ) 
                {   // File is too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } 
                else 
                {
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller broadcasts, so it has the playlist
                    // first.
                    AudioService.onPlaylistLoaded(playlist);                        
                    return playlist;
                }
            } 
            catch(FileNotFoundException e) 
            {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Saves the specified playlist to the specified file.
     */
    private void savePlaylist(Playlist playlist, String filename) 
    {
        if (playlist != null && filename != null && !"".equals(filename)) 
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any earlier loader in the field, so a cancel now reaches the save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try 
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or after an IOException; the filename may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() 
    {
        // While SAVING the loader is not cancelled, so a save in progress is not cut short.
        if (status != PlaylistStatus.SAVING) 
        {   // Don't interrupt file saving.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        if (intent != null) 
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) 
            {
                // onStartCommand runs on the main thread, so this flag and the state changes below
                // are how a cancel reaches the worker thread mid-operation.
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) 
                {
                    playlistExpander.cancel();
                }
                // Stopping the service also triggers onDestroy, which cancels again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Broadcasts a PLAYLIST_LOADED action for the playlist that was loaded from file.
     * @param playlist loaded playlist
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) 
    {
        if (playlist != null)
        {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set only on successful loads that reach this broadcast.
            Radio106856_PlaylistManager.setCurrentPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Broadcasts a BROADCAST_PLAYLIST_EXPANDED message which contains the resulting playlist id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) 
    {
        if (playlist != null)
        {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio106856_PlaylistManager.setCurrentPlaylist(playlist);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Broadcasts a PLAYLIST_SAVED action and stores the filename of the saved file.
     */
    private void broadcastPlaylistSaved(String filename) 
    {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Broadcasts an ERROR action with filename, playlist id and playlist status.
     */
    private void broadcastError(final String filename, final String playlistId) 
    {
        // status.name() is whatever setStatus last stored in this instance.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_ERROR);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) 
        {
            notLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(notLoadedIntent);
    }
}
