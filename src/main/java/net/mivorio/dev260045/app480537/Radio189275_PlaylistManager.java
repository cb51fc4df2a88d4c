/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static is* helpers can
 * check progress from any component holding a context. The current playlist lives in a static
 * field: LOAD sets it, EXPAND reads it and replaces it with the expanded copy, and SAVE writes it
 * to a file. A CANCEL intent is handled in onStartCommand on the main thread, where it flags the
 * loader and builder that onHandleIntent checks.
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

public class Radio189275_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read or change these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never reset on this instance, so every later LOAD with a
	 * filename ends as CANCELLED_LOADING and every later EXPAND as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the playlist outlives one service instance, since an IntentService stops when its
	 * queue drains and the next intent creates a new instance.
	 */
	private static Playlist loadedPlaylist;

	// ACTIONS
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app480537.Radio189275.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// ACTION EXTRA KEYS
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app480537.PlaylistManager.extra.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// BROADCASTS
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	// PREFERENCES FILE
	private static final String PREFS_PLAYLIST_MANAGER = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	// PREFERENCES KEYS
	private static final String PREF_KEY_STATUS = "STATUS";

	// Default maximum playlist age (one day)
	private static final long DEFAULT_PLAYLIST_MAX_AGE_IN_MILLISECS = 86400000L;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status rather than the field, so callers need only a context; a status
	 * never written reads as UNKNOWN.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx)==PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, whereas an intent
	 * without this extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio189275_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

 	public Radio189275_PlaylistManager() {
		super("Radio189275_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise the stored enum name is parsed back with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if( prefs!=null && prefs.contains(PREF_KEY_STATUS) ) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Calls load, compares the loader's timestamp with the time taken just before loading, and
	 * only for a file young enough calls read, sets FRESH and notifies AudioService. Returns null
	 * for a stale, missing or unreadable file (status STALE, NOT_FOUND or ERROR_LOADING), and also
	 * when the loader ends cancelled or failed, which leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if( loader!=null ) {
			PlaylistStatus status;
			try {
				long now_in_millis = System.currentTimeMillis();
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.isFailed() ) {
					long filetime_in_millis = loader.timestamp;
					long age = now_in_millis - filetime_in_millis;
					// Example: with the one-day limit of 86400000 and a file written two days
					// earlier, age is 172800000, above the limit, so the status becomes STALE and
					// null is returned; a negative age counts as stale too unless max_age is 0 or
					// less.
					if( max_age<=0L || (age>=0L && age<=max_age) ) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				return playlist;
			} catch (FileNotFoundException fnfe ) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Sends the current status field, so the failure status must be set first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename!=null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId!=null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save all end in
	 * ERROR_SAVING plus an error broadcast; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if( playlist!=null && filename!=null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if( loader!=null ) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					error = false;
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if( error ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the persisted status is stored before this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save status to shared preferences
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if( prefs!=null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor!=null ) {
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this app-local manager, which onCreate sets
		// before any intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left running so the file write is not cut off; an
		// active builder is cancelled whatever the status.
		if( status!=PlaylistStatus.SAVING ) {
			if( loader!=null && (loader.isRunning() || loader.isPending()) ) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
		}
		if( expander!=null && (expander.isPending() || expander.isRunning()) ) { expander.cancel(); }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent!=null ) {
			final String action = intent.getAction();

			if( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Radio189275_PlaylistManager.DEFAULT_PLAYLIST_MAX_AGE_IN_MILLISECS);
				if( filename==null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, max_age);
					// Even a playlist that finished loading is dropped here, although loadPlaylist
					// may already have set FRESH and notified AudioService.
					if( cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if( playlist!=null ) {
							if( playlist!=null ) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
						} else {
							// Reached for a stale, missing or unreadable file or a failed loader;
							// the status extra tells receivers which.
							Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intent2);
						}
					}
				}
			} else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expansion = null;
				Resources res = null;
				Playlist playlist = getLoadedPlaylist();
				if( playlist!=null ) {
					String id = playlist.id;
					// Resource ids of four parallel string arrays, passed to addTracks in this
					// order.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs both the flag and a non-empty filename.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if( cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if( playlist!=null ) {
						res = getResources();
						if( res!=null ) {
							// The builder takes the loaded playlist's id, folder and metadata, so
							// the expansion keeps the same id and gets its tracks from the four
							// arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if( expander!=null ) {
								String[] files, titles, descriptions, trackTypes;
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								expander.info = playlist.info;
								expander.image = playlist.image;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expansion = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during the build leaves loadedPlaylist unchanged and
					// the expansion unused.
					if( expander!=null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if( expansion!=null ) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if( expansion!=null ) {
								Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the static playlist means a later SAVE intent writes
								// the expansion.
								loadedPlaylist = expansion;
								intent2.putExtra(EXTRA_PLAYLIST_ID, expansion.id);
								broadcaster.sendBroadcast(intent2);
							}
							if( saveAfter ) {
								savePlaylist(expansion, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if( ACTION_SAVE.equals(action) ) {
				// savePlaylist sets SAVING again and handles a null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if( ACTION_CANCEL.equals(action) ) {
				// Cancellation handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Queued intents run one at a time on the worker thread while this runs on the main
		// thread, so CANCEL acts here to reach work already in progress; the intent still goes to
		// super and is later ignored by onHandleIntent.
		if( intent!=null && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			if( loader!=null ) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
			if( expander!=null ) { expander.cancel(); }
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
