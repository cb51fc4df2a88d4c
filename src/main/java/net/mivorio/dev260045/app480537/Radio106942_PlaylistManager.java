/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences under the STATUS key, so other components
 * can poll it through the static getStatus helpers. The last loaded or expanded playlist is kept
 * in a static field that expand and save read from, so they only have something to work on after a
 * load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand on the main thread as
 * they arrive, and set flags that the worker checks after loading and after expanding.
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

public class Radio106942_PlaylistManager extends IntentService {
static final String ACTION_LOAD = "net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.action.LOAD";
static final String ACTION_EXPAND = "net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.action.EXPAND";
static final String ACTION_CANCEL = "net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.action.CANCEL";
static final String ACTION_SAVE = "net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.action.SAVE";

static final String EXTRA_FILENAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
static final String EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";
static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";
static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

static final String PREFS_NAME = "net.mivorio.dev260045.app480537.Radio106942.PlaylistManager";

/**
 * Static, so it outlives each service instance; an IntentService stops itself once its queue is
 * empty, and the next instance still sees this playlist.
 */
private static Playlist currentPlaylist;
/**
 * Written on the worker thread and read or changed from onStartCommand and onDestroy on the main
 * thread, hence volatile.
 */
private volatile Playlist.PlaylistLoader loader;
private volatile Playlist.PlaylistBuilder expander;
/**
 * Set by a cancel request and never reset, so every later intent handled by the same instance sees
 * it.
 */
private volatile boolean cancelled;
private LocalBroadcastManager broadcaster;
/**
 * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast send
 * its name to receivers.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

public Radio106942_PlaylistManager() {
super("Radio106942_PlaylistManager");
}

public static String getActionPrefix() {
return "net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.";
}

/**
 * The explicit zero max age matters, because onHandleIntent falls back to one day when the extra
 * is absent.
 */
static Intent createLoadIntent(Context context, String playlistFilename) {
Intent intent = new Intent(ACTION_LOAD, null, context, Radio106942_PlaylistManager.class);
intent.putExtra(EXTRA_FILENAME, playlistFilename);
intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // accept a playlist of any age
return intent;
}

/**
 * Returns UNKNOWN when setStatus has never stored anything; valueOf throws
 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
 */
static PlaylistStatus getStatus(ContextWrapper context) {
PlaylistStatus status = PlaylistStatus.UNKNOWN;
SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
if ((settings != null) && settings.contains("STATUS")) {
   String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
   status = PlaylistStatus.valueOf(s);
}
return status;
}

static boolean isExpanding(ContextWrapper context) {
PlaylistStatus status = getStatus(context);
return (status == PlaylistStatus.EXPANDING);
}

/**
 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both return
 * true.
 */
static boolean isLoading(ContextWrapper context) {
PlaylistStatus status = getStatus(context);
return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
}

static boolean isSaving(ContextWrapper context) {
PlaylistStatus status = getStatus(context);
return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
}

static void setCurrentPlaylist(Playlist playlist) {
Radio106942_PlaylistManager.currentPlaylist = playlist;
}

static Playlist getCurrentPlaylist() {
return currentPlaylist;
}

/**
 * The field is updated first, then commit writes synchronously, so a getStatus call from another
 * component sees the new value once this returns.
 */
private void setStatus(PlaylistStatus status) {
this.status = status;
SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
if (settings != null) {
   SharedPreferences.Editor editor = settings.edit();
   if (editor != null) {
      editor.putString("STATUS", status.name());
      editor.commit();
   }
}
}

@Override
public void onCreate() {
super.onCreate();
// Must exist before onHandleIntent runs, since every outcome is sent through it.
broadcaster = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {
// While the status is SAVING, the loader field holds the saver created in savePlaylist, so it is
// left alone; in any other status a running or pending loader is marked cancelled, and a running
// or pending expander is cancelled in every case.
if (status != PlaylistStatus.SAVING) {
   if ((loader != null) && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
   }
}
if ((expander != null) && (expander.isRunning() || expander.isPending())) {
   expander.cancel();
}
super.onDestroy();
}

@Override
protected void onHandleIntent(Intent intent) {
if (intent != null) {
   final String action = intent.getAction();
   if (ACTION_LOAD.equals(action)) {
      // loadPlaylist replaces LOADING with FRESH, STALE, NOT_FOUND or ERROR_LOADING; if the loader
      // itself reports cancelled or failed, LOADING stays unless the cancel check below sets
      // CANCELLED_LOADING.
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The one-day default applies only when the extra is missing; createLoadIntent sends 0,
      // which turns the age check off.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);   // one day
      Playlist playlist = null;
      if (filename == null || "".equals(filename)) {
         setStatus(PlaylistStatus.ERROR_LOADING);
         broadcastError(filename, null);
      } else {
         playlist = loadPlaylist(filename, maxAgeMillis);
         // Checked after the load returns, so a cancel that arrives mid-load discards even a
         // playlist that did load; the expander check also catches a cancel left over from an
         // earlier expand in this instance.
         if (cancelled || (loader != null && loader.isCancelled())  || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
         } else if (playlist != null) {
            if (playlist != null) {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.broadcast.PLAYLIST_LOADED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Only a loaded, uncancelled playlist replaces the shared current playlist.
               currentPlaylist = playlist;
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               broadcaster.sendBroadcast(broadcastIntent);
            }
         } else {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers learn the reason from the status name: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING when the loader reported failure.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
         }
      }
   } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Works only on the playlist left by an earlier load, expand or setCurrentPlaylist; with
      // none, it ends in ERROR_EXPANDING with neither filename nor id.
      Playlist originalPlaylist = currentPlaylist;
      Playlist expandedPlaylist = null;
      if (originalPlaylist != null) {
         String playlistId = originalPlaylist.id;
         // These must name string-array resources; 0, the default for a missing extra, names no
         // resource.
         final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
         String newFilename = intent.getStringExtra(EXTRA_FILENAME);
         // A null filename passes this test, but savePlaylist then rejects it with ERROR_SAVING;
         // an empty filename skips saving altogether.
         boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
         } else if (originalPlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
               // Kept in the field so onStartCommand and onDestroy can cancel it from the main
               // thread while tracks are being added.
               this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
               if (this.expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistBuilder builder = this.expander;
                  // Id and folder went to the constructor and the remaining metadata is copied
                  // here, so only the tracks come from the resources.
                  builder.description = originalPlaylist.description;
                  builder.author = originalPlaylist.author;
                  builder.image = originalPlaylist.image;
                  builder.info = originalPlaylist.info;
                  expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }
         }
         // A cancel during building wins over a built result; the result is dropped and the shared
         // current playlist stays the original.
         if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
         } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(originalPlaylist);
            if (expandedPlaylist != null) {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               currentPlaylist = expandedPlaylist;
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
               broadcaster.sendBroadcast(broadcastIntent);

            }
            // Runs after the expanded broadcast, so receivers hear of the expansion first and
            // later get PLAYLIST_SAVED or an error, while the status moves on to SAVING and then
            // SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
               savePlaylist(expandedPlaylist, newFilename);
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      } else {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, null);
      }
   } else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // Saves whatever the current playlist is; with none, or with no filename, savePlaylist
      // reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
   } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
   }
}

}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
if (intent != null) {
   if (ACTION_CANCEL.equals(intent.getAction())) {
      // Runs on the main thread as the intent arrives, so it reaches a load or expand already
      // running on the worker; the intent is still queued, and onHandleIntent ignores it.
      cancelled = true;
      if (loader != null) {
         loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
         expander.cancel();
      }
      // Stopping leads to onDestroy, which again cancels a loader or expander that is still
      // running or pending.
      stopSelf();
   }
}
return super.onStartCommand(intent, flags, startId);
}

/**
 * Returns the playlist only when loading was neither cancelled nor failed and the playlist is
 * fresh enough; otherwise it returns null and the status holds the reason. nowMillis is taken
 * before load, so time spent loading does not count toward the age.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
Playlist result = null;
this.loader = new Playlist.PlaylistLoader();
if (this.loader != null) {
   try {
      long nowMillis = System.currentTimeMillis();
      this.loader.load(this, filename);
      if (loader.isCancelled() || loader.isFailed()) {
         // cancelled or failed: nothing to return
      } else {
         long playlistAgeMillis = nowMillis - loader.timestamp;
         // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give an age of
         // 90000000, which is above the limit, so the result is STALE and null. A negative age,
         // from a timestamp in the future, is also stale, and a max age of 0 or less accepts any
         // age.
         if ((maxAgeMillis > 0) && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis))) {
            setStatus(PlaylistStatus.STALE);
         } else {
            // Entries are read only in this branch, so a stale playlist is never read.
            result = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
         }
      }
   } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so this catch has to come first for
      // NOT_FOUND to be reported.
      setStatus(PlaylistStatus.NOT_FOUND);
   } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
   }
}
return result;
}

/**
 * Reuses the loader field for the saver, which is why onDestroy leaves the loader alone while the
 * status is SAVING.
 */
private void savePlaylist(Playlist playlist, String filename) {
if ((playlist == null) || (filename == null) || "".equals(filename)) {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, null);
} else {
   setStatus(PlaylistStatus.SAVING);
   this.loader = new Playlist.PlaylistLoader(playlist);
   if (loader != null) {
      try {
         this.loader.save(this, filename);
         setStatus(PlaylistStatus.SAVED);
         Intent broadcastIntent = new Intent();
         broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.broadcast.PLAYLIST_SAVED");
         broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
         broadcaster.sendBroadcast(broadcastIntent);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
}
}

/**
 * The broadcast carries the current status name, so callers set the status first; filename and
 * playlist id are added only when non-null.
 */
private void broadcastError(String filename, String prevPlaylistId) {
Intent broadcastIntent = new Intent();
broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106942.PlaylistManager.broadcast.ERROR");
broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
broadcastIntent.putExtra(EXTRA_STATUS, status.name());
if (filename != null) {
   broadcastIntent.putExtra(EXTRA_FILENAME, filename);
}
if (prevPlaylistId != null) {
   broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, prevPlaylistId);
}
broadcaster.sendBroadcast(broadcastIntent);
}
}
