/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with the Intent action choosing the branch in onHandleIntent. Each step records its progress
 * through setStatus, which keeps it in a field and also commits it to private SharedPreferences,
 * so the static getStatus and is… helpers can read it from any ContextWrapper. Results go out as
 * local broadcasts (loaded, not loaded, expanded, saved, error) carrying the filename, playlist id
 * or status name. A loaded or expanded playlist becomes the static current playlist, which later
 * expand and save requests work on, so an expand needs a load or setCurrentPlaylist first. A
 * cancel Intent is caught in onStartCommand before it is queued; it flags the loader and builder
 * and stops the service.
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

/**
 * A SERVICE to load, expand or save a playlist asynchronously
 */
public class Radio210357_PlaylistManager extends IntentService
{
  /**
   * Preferences file that holds the last written status, so the value outlives each service
   * instance.
   */
  private static final String PREFS_MANAGER = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.broadcast.ERROR";
  private static final String ACTION_LOAD_PLAYLIST = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND_PLAYLIST = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE_PLAYLIST = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager.action.CANCEL";
  /**
   * These four extras carry resource ids of string arrays that the expand branch reads with
   * getStringArray; an absent extra reads as 0.
   */
  private static final String EXTRA_FILES = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * A value of 0 or less turns off the age check in loadPlaylist.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";
  /**
   * Only honoured when the filename extra is not the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private LocalBroadcastManager broadcaster;
  /**
   * Static so the playlist outlives the service instance, which IntentService stops once its queue
   * is empty.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  // Set when a cancel request arrives, to stop loading or expanding.
  private volatile boolean cancelled;

  /**
   * Held in a field so the cancel paths can flag the running load; savePlaylist also reuses this
   * field.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Held so onStartCommand and onDestroy can cancel a running expansion.
   */
  private volatile Playlist.PlaylistBuilder expander;

  public Radio210357_PlaylistManager()
  {
    // Name given to the worker thread.
    super("Radio210357_PlaylistManager");
  }

  /** Creates an Intent asking the PlaylistManager to load the given playlist file.
   * (Note: doesn't actually call startService(..)) */
  static Intent createLoadIntent(Context context, String filename)
  {
  	Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
  			null, context, Radio210357_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // accept a playlist of any age
    return intent;
  }

  public static String getActionPrefix() { return "net.mivorio.dev260045.app480537.Radio210357.PlaylistManager."; }

  /**
   * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING; when the loader
   * ends cancelled or failed, null comes back and the status stays LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();

    if (null != loader) try
    {
      // Taken before load, so the age compares the file timestamp against the moment the request
      // started.
      long now = System.currentTimeMillis();
	    loader.load(this, filename);
	    if (loader.isCancelled() || loader.isFailed())
	    	return null;
	    long age = now - loader.timestamp;
	    // Example: maxAgeMillis 86,400,000 (one day) and a timestamp two days old give age
	    // 172,800,000, which exceeds the limit, so the result is STALE; a negative age, meaning a
	    // timestamp after now, is also STALE.
	    if ((maxAgeMillis > 0) &&
	              ((age < 0) || (age > maxAgeMillis)))
	    {
	      setStatus(PlaylistStatus.STALE);
	      return null;
	    }
      // read builds the Playlist only after the age check has passed on what load found.
      Playlist p = loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(p);
      return p;
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  /**
   * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
   * stored text is not an enum name.
   */
  static PlaylistStatus getStatus(ContextWrapper cw)
  {
    PlaylistStatus res = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences =
        cw.getSharedPreferences(PREFS_MANAGER, Context.MODE_PRIVATE);
    if ((null != preferences) && (preferences.contains(PREF_STATUS)))
      res = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    return res;
  }

  /**
   * Sends the status held in the field, so callers set the status before calling this.
   */
  private void broadcastError(String filename, String playlistID)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (null != filename)
      intent.putExtra(EXTRA_FILENAME, filename);

    if (null != playlistID)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

    broadcaster.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replacing the loader field lets onDestroy see the save in progress; it skips cancelling
    // while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (null == loader) return;
    try
    {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcaster.sendBroadcast(intent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
    }
    // Reached after the catch above, so an IOException still produces an error broadcast.
    if (status != PlaylistStatus.SAVED) {
      broadcastError(filename, null);
    }
  }

  /**
   * commit writes synchronously, so a getStatus call right after sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;

    SharedPreferences preferences =
        getSharedPreferences(PREFS_MANAGER, Context.MODE_PRIVATE);
    if (null == preferences) return;
    SharedPreferences.Editor editor = preferences.edit();
    if (null == editor) return;
    editor.putString(PREF_STATUS, newStatus.name());
    editor.commit();
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads the stored status, so it reports whatever was last written, even by an earlier instance.
   */
  static boolean isExpanding(ContextWrapper cw)
  {	return (getStatus(cw) == PlaylistStatus.EXPANDING); }

  static boolean isLoadingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.LOADING) ||
           (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw)
  {
    PlaylistStatus status = getStatus(cw);
    return (status == PlaylistStatus.SAVING) ||
           (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here, before any onHandleIntent call uses it for broadcasts.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancel any lengthy file ops in progress
    if (status != PlaylistStatus.SAVING)
    {
      // The state is set directly, which the load loop is left to notice.
      if ((null != loader) && (loader.isRunning() || loader.isPending()))
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    } // can't cancel saving.
    if (null != expander) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) return;
    final String action = intent.getAction();
    if (ACTION_LOAD_PLAYLIST.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // When the extra is absent, the default is one day (1000*60*60*24 = 86,400,000 ms);
      // createLoadIntent always puts 0.
      long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // Checked after loading returns: the flag can be set from the main thread during the load,
      // and the expander field may hold a builder from an earlier expand.
      if ((cancelled) ||
          ((loader != null) && loader.isCancelled()) ||
          ((expander != null) && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else if (playlist == null)
      {
        // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
        // ERROR_LOADING, or LOADING when the loader failed without an exception.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
      }
      else if (playlist != null)
      {
        if (null != playlist)
        {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast, so receivers calling getCurrentPlaylist get this
          // playlist.
          currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(broadcast);
        }
      }
    }
    else if (ACTION_EXPAND_PLAYLIST.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The expansion source is whatever load or setCurrentPlaylist left here.
      Playlist incomplete = currentPlaylist;
      Playlist expanded = null;
      if (null == incomplete)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
      else
      {
        String playlistID = incomplete.id;
        int filesId = intent.getIntExtra(EXTRA_FILES, 0);
        int titlesId = intent.getIntExtra(EXTRA_TITLES, 0);
        int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
        int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, incomplete.id);
          return;
        }
        else if (incomplete != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            // The new builder keeps the source playlist's id and folder, so the expanded playlist
            // has the same id.
            expander = new Playlist.PlaylistBuilder(
                incomplete.id, incomplete.folder);
            if (null != expander)
            {
              String[] files = res.getStringArray(filesId);
              String[] titles = res.getStringArray(titlesId);
              String[] descriptions = res.getStringArray(descriptionsId);
              String[] trackTypes = res.getStringArray(trackTypesId);
              // The new builder carries over the source playlist's author, info, description and
              // image, and gets its tracks from the resource arrays.
              expander.author = incomplete.author;
              expander.info = incomplete.info;
              expander.description = incomplete.description;
              expander.image = incomplete.image;
              // The four arrays are passed together to addTracks, and build produces the finished
              // playlist.
              expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        if ((null != expander) && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistID);
        }
        else if (null != expanded)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is handed the source playlist, not the expanded one.
          AudioService.onPlaylistExpanded(incomplete);
          if (null != expanded)
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before the broadcast goes out.
            currentPlaylist = expanded;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            broadcaster.sendBroadcast(broadcast);
          }
          // Saving runs within the same request, so receivers get the expanded broadcast before
          // the saved or error broadcast.
          if (saveAfterExpanding)
            savePlaylist(expanded, filename);

        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistID);
        }
      }
    }
    else if (ACTION_SAVE_PLAYLIST.equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      Playlist playlist = currentPlaylist;
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlist, filename);
    }
    else if (ACTION_CANCEL.equals(action)) {
      ;
    }
  }

  /**
   * Runs on the main thread as each Intent arrives, so a cancel takes effect while an earlier
   * request is still running. The cancelled flag is never reset within this instance.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // super enqueues the Intent for onHandleIntent and returns IntentService's start mode.
    return super.onStartCommand(intent, flags, startId);
  }
}
