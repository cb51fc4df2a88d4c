package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio106861_PlaylistManager extends IntentService {
	
	// Instance variables
	private volatile PlaylistStatus status;
	/**
	 * Assigned in onCreate, so it is non-null before any intent is handled.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;	
	
	// Static variables (used by other classes to communicate directly with
	// this one)
	static private Playlist currentPlaylist;
	
	/**
	 * Creates the service with an initial status of UNKNOWN.
	 */
	public Radio106861_PlaylistManager() {
		super("Radio106861_PlaylistManager");
		// Kept in memory only until the first setStatus call persists a status.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Constructs an intent for launching this service to load a playlist from
	 * a file, without any limit on the age of the file.
	 * 
	 * @param context The Context to use in constructing the intent
	 * @param filename The name of the playlist file to load
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		// Passes 0 as the maximum age, so loadPlaylist accepts the file however old it is.
		Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.LOAD", null,
				context, Radio106861_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	  
	/**
	 * Returns the common set of characters in all action strings. This allows
	 * other classes to be generic in testing the value of those strings.
	 * 
	 * @return A string containing the characters common to all action prefixes.
	 */
	static public String getActionPrefix() {
		// Every action string in this class begins with this prefix, so callers can recognise them
		// with startsWith.
		return "net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.";
	}
	
	/**
	 * Loads a playlist file. Returns null if the file is older than the given
	 * maximum age (when that is positive) or could not be loaded.
	 * 
	 * @param filename The name of the playlist file to load
	 * @param maxAgeMillis The maximum age in milliseconds of the file to load
	 * @return The loaded playlist, or null if the playlist was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.load(this, filename);
				// A load cancelled or failed during open leaves the status as it was and returns
				// null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastSeenAge = (now - loader.timestamp);
					// A maximum age of zero or less disables the age check. Otherwise the file
					// must be between 0 and maxAgeMillis old: with the 86400000 ms default, a file
					// 90000000 ms old is STALE, and a timestamp ahead of the clock gives a
					// negative age, which is also STALE.
					if (maxAgeMillis <= 0L || ((lastSeenAge >= 0) && (lastSeenAge <= maxAgeMillis))) {
 						playlist = loader.read(this);
						// FRESH is set only after read returns, so an IOException from read yields
						// ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
 						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
 				// A missing file is reported as NOT_FOUND without a stack trace, unlike other I/O
 				// errors.
 				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the last status saved by the service.
	 * 
	 * @param ctx A ContextWrapper (e.g. an activity) to use to access shared preferences
	 * @return The task status
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	// valueOf throws IllegalArgumentException if the stored text matches no PlaylistStatus
        	// constant.
        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}
	
	/**
	 * Broadcasts an error.
	 * 
	 * @param filename File name of the playlist being loaded or saved, or null if it's not known.
	 * @param playlistId Identifier for the playlist being expanded, or null if it's not known.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status travels with every error, so receivers can tell a cancellation from a
		// failure.
		broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sets the current playlist to the specified value.
	 * 
	 * @param playlist The playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist.
	 * 
	 * @param playlist The playlist to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a null playlist, skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					// Returning here skips the error status and error broadcast below.
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
				}			
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the status field and saves the status so that it will be available to other instances
	 * of this service and to other processes.
	 *  
	 * @param status The current PlaylistStatus
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name());
        		// commit writes synchronously, so a readStatus call made right after this sees the
        		// new value.
        		editor.commit();
        	}
        }
	}

	/**
	 * Returns the last playlist handled by this service. May return null.
	 * 
	 * @return The current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Tests whether a playlist is being expanded
	 * 
	 * @param ctx A ContextWrapper (e.g. an activity) to use to access shared preferences
	 * @return true iff a playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Tests whether a playlist is being loaded or expanded
	 * 
	 * @param ctx A ContextWrapper (e.g. an activity) to use to access shared preferences
	 * @return true iff a playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Tests whether a playlist is being saved or expanded
	 * 
	 * @param ctx A ContextWrapper (e.g. an activity) to use to access shared preferences
	 * @return true iff a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Only a loader that is still opening or reading is
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
				} else {						
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading because CANCEL arrives on the main
					// thread while this runs on the worker thread. A cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) ||
							((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the newly loaded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// status here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING if the loader failed quietly.
						broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
							
			} else if ("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				} else {						
					playlistId = playlist.id;
					final int filenames_id = 
						intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles_id = 
						intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrips_id = 
						intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int types_id =
						intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =
						intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving. A null filename can still set saveAfter,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = (!"".equals(filename) && 
							intent.getBooleanExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
						return;
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filenames_id);
								String[] titles = res.getStringArray(titles_id);
								String[] descriptions = res.getStringArray(descrips_id);
								String[] types = res.getStringArray(types_id);
								expander.description = playlist.description;
								expander.info = playlist.info;
								expander.author = playlist.author;
								expander.image = playlist.image;
								expandedPlaylist = expander.
									addTracks(files, titles, descriptions, types).
									build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, and
							// before any save triggered by saveAfter.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfter) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);						
					}
				}
	
			} else if ("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME"));
				
			} else if ("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onHandleIntent handles intents one at a time, so a
		// queued CANCEL would only run after the work it is meant to stop.
		if ((intent != null) && "net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The CANCEL intent is still passed to super, so it is queued and reaches
			// onHandleIntent, which ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
