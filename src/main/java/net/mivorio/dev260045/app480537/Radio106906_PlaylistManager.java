/*
 * Background IntentService that loads a playlist file, expands a loaded playlist with track arrays
 * taken from resources, and saves it, handling one queued intent at a time on its worker thread.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through the static helpers. Each outcome is sent as a local
 * broadcast. LOAD leaves its result in the static loadedPlaylist, which EXPAND and SAVE read.
 * CANCEL is acted on in onStartCommand, on the main thread.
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

public class Radio106906_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate, which the service lifecycle runs before any intent is handled; its
	 * broadcasts reach only receivers in this app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never cleared, so for the rest of this instance's life every
	 * LOAD with a non-empty filename, and every EXPAND that finds a loaded playlist, reports
	 * cancelled.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static so it outlives this service instance, which stops itself once its queue is empty; it
	 * passes the LOAD result on to later EXPAND and SAVE intents and to getLoadedPlaylist callers.
	 */
	private static Playlist loadedPlaylist;
	
	
	public Radio106906_PlaylistManager() {
		super("Radio106906_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
	 * maxAgeMillis > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio106906_PlaylistManager.ACTION_LOAD, null, context, Radio106906_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	/**
	 * Called from the static initializers below, so every action and broadcast name is built from
	 * this one prefix.
	 */
	public static String getActionPrefix() { 
		return "net.mivorio.dev260045.app480537.Radio106906.PlaylistManager."; 
	}
	
	private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app480537.Radio106906.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// Extras use the plain PlaylistManager prefix, unlike actions and broadcasts
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These helpers read the persisted status, not the instance field, so any component can call
	 * them whether or not the service is running; they report whatever setStatus last wrote.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) { 
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
        // A loader working while status is SAVING is left alone, so destroying the service does
        // not cancel a save; for a load only the state field is changed and nothing waits for it
        // to stop.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion already running on the worker thread instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelRequested = true;
	        if (loader != null) {
	        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        }
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();	    			
		}
        // The cancel intent is still handed to super, which queues it; the CANCEL branch of
        // onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
				
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing the default is one day: 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); 
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load sends an
					// error broadcast with CANCELLED_LOADING even when a playlist was read.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadBroadcastIntent = new Intent();
							loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver can fetch it at
							// once with getLoadedPlaylist; only its id travels in the intent.
							loadedPlaylist = playlist;
							loadBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							loadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadBroadcastIntent);
						}
					} else {
						// Carries the status loadPlaylist left, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						Intent notLoadedBroadcastIntent = new Intent();
						notLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedBroadcastIntent);
					}
				} 
								
			} else if (ACTION_EXPAND.equals(action)) {
				int filesResourceId = 0;
				int titlesResourceId = 0;
				int descriptionsResourceId = 0;
				int trackTypesResourceId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				// Expansion works on the playlist left by an earlier LOAD or setLoadedPlaylist.
				Playlist unexpandedPlaylist = loadedPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = unexpandedPlaylist.id;
					// Each id defaults to 0 and is passed to getStringArray, which throws
					// Resources.NotFoundException for an id it cannot resolve, so senders must
					// supply all four.
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false: with the
					// flag set, savePlaylist is then called with null and reports ERROR_SAVING;
					// only an empty filename turns saving off here.
					saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returning here leaves expander unset, so the result checks below are
					// skipped.
					if (cancelRequested) { 
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Assigned to the field before tracks are added, so a CANCEL arriving
							// on the main thread reaches this builder while addTracks and build
							// run.
							expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.folder);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.source = unexpandedPlaylist.source;
								playlist = expander.addTracks(files,titles,descriptions,trackTypes).build();
							}
						}
					}
					// As in LOAD, a cancelled builder wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the unexpanded instance, before loadedPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (playlist != null) {
							Intent expandBroadcastIntent = new Intent();
							expandBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							expandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(expandBroadcastIntent);
						}
						// Runs after EXPANDED is broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
						
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds now; if that is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
					
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
						
			}
			
		}
	}

	
	/**
	 * Used by SAVE and by save-after-expand; a null playlist or a null or empty filename skips the
	 * loader and goes straight to ERROR_SAVING and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = true;
		if (playlist == null || filename == null || "".equals(filename)) {
			ok = false;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so that onDestroy, seeing status SAVING, does not cancel this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
				} catch (IOException e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		if (ok) {
			setStatus(PlaylistStatus.SAVED);
			Intent saveBroadcastIntent = new Intent();
			saveBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(saveBroadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns a playlist only when the loader was neither cancelled nor failed and the file is new
	 * enough; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before loading, so the duration of the load does not add to the
				// file's measured age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long mtime = loader.timestamp;
					long age = now - mtime;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
					// 90,000,000 exceeds it, so STALE; a timestamp in the future gives negative
					// age, also STALE.
					if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the status field, so callers set the status first; filename and playlist id are added
	 * only when non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorBroadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, playlistStatus.name());
				prefsEditor.commit();
			}
		}
	}
	

}
