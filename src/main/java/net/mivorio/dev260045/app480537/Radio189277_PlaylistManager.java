/*
 * Runs playlist load, expand, save and cancel requests for the app on the IntentService worker
 * thread, one intent at a time. Each step records a PlaylistStatus in the volatile status field
 * and commits it to private SharedPreferences, so the static getStatus, isLoading, isSaving and
 * isExpanding queries can read it through any ContextWrapper. Outcomes are reported only through
 * LocalBroadcastManager broadcasts carrying filename, playlist id or status extras. The static
 * loadedPlaylist links the steps: a load (or setLoadedPlaylist) must come before an expand or
 * save, which work on whatever it holds. Cancel intents are handled in onStartCommand on the main
 * thread, which reaches the running loader or expander through the volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests within a
 * service on a separate handler thread.
 */
public class Radio189277_PlaylistManager extends IntentService {

	/**
	 * Replaced by every load and every save; volatile because onStartCommand and onDestroy run on
	 * the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent and never reset in this class, so any later load or expand in the
	 * same service instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Preferences file that holds the persisted status under PREF_STATUS as an enum constant name.
	 */
	private static final String PREF_FILE = "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * In-memory copy of the last status set; error and not-loaded broadcasts send its name, so it
	 * must be updated before they are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app480537.Radio189277.PlaylistManager.";

	/**
	 * Action to load a playlist.
	 */
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to expand a playlist.
	 */
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action to save a playlist.
	 */
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";

	/**
	 * Action to cancel loading or expanding a playlist.
	 */
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Action to indicate that a playlist was loaded.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * Action to indicate that a playlist was not loaded.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action to indicate that a playlist was expanded.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Action to indicate that a playlist was saved.
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Action to indicate that an error occurred.
	 */
	private static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app480537.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * A value of zero or less turns off the staleness check; when the extra is absent,
	 * onHandleIntent uses 86400000 ms (24 hours).
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public Radio189277_PlaylistManager() {
		super("Radio189277_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio189277_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means loads started by this intent never report STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Prefix of the intent actions of this service.
	 */
	public static String getActionPrefix() {
		
		return Radio189277_PlaylistManager.ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

	    // During SAVING the loader wraps the playlist being written, so only in other states is a
	    // pending or running loader marked cancelled.
	    if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isPending() || loader.isRunning())) {
		    	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		    }
	    }
	    
	    if (expander != null && (expander.isPending() || expander.isRunning())) {
	    	expander.cancel();
	    }
	    
	    super.onDestroy();
	}

	// The playlist object loaded by the playlist manager.
	private static Playlist loadedPlaylist; 

	/**
	 * Creates a fresh loader, loads the file, then reads the playlist unless the loader was
	 * cancelled, failed or the file is too old. Returns null in every case except a successful
	 * read, leaving the cause in status. Example: maxAge 86400000 and a file timestamp 90000000 ms
	 * before now gives age 90000000 > 86400000, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		
		Playlist res = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before loading, so the time the load itself takes is not counted in the
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled or failed loader that throws nothing leaves the status at LOADING;
				// onHandleIntent then checks for cancellation.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A negative age (timestamp after now) is treated as stale too.
					if (maxAge > 0) {
						// Verify the timeliness of the playlist.

						if (age < 0 || age > maxAge ) {
							
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					res = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent sends the loaded broadcast.
					AudioService.onPlaylistLoaded(res);
				}

			} catch (FileNotFoundException e) {
				
				// Caught before IOException, of which it is a subclass, so a missing file gets its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}		
		
		return res;
	}

	/**
	 * Gets the current state of the playlist manager.
	 * @return the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {

		// UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if the
		// stored string is not a PlaylistStatus name.
		PlaylistStatus res = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = ctx.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
            if (pref.contains(PREF_STATUS)) {
				String stat = pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				res = PlaylistStatus.valueOf(stat);
			}
		}

		return res;
	}

	/**
	 * Updates the field and writes the name with commit(), which writes synchronously before
	 * returning.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edtr;
			if ((edtr = pref.edit()) != null) {
				edtr.putString(PREF_STATUS, status.name());
				edtr.commit();
			}
		}
	}
	
	/**
	 * Broadcasts ACTION_ERROR with the current status, so callers set the failure status first; a
	 * null filename or id is left out of the extras.
	 */
	private void broadcastError(String filename, String playlistID) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);	
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets other code supply the playlist that later expand and save intents work on, without a
	 * load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
	
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (loader == null) {
				return;
			}
					
			try {			
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);

				// Returning here keeps the failure tail below for invalid input or an exception
				// only.
				return;
					
			} catch (IOException e) {
				
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * @return the playlist loaded by playlist manager.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Determines if the playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the playlist manager is currently loading a playlist.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		// EXPANDING counts as loading as well as saving, since an expand can end in a save.
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the playlist manager is currently saving a playlist.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus stat = getStatus(ctx);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 24 hours applies only when the extra is missing; createLoadIntent
				// always sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
				
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				// Checked after the load whatever its result, so a cancel reports
				// CANCELLED_LOADING even if a playlist was read.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					
					if (playlist != null) {
						Intent bcast = new Intent();
						bcast.setAction(ACTION_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored statically so later expand and save intents use this playlist.
						loadedPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		
						
						broadcastManager.sendBroadcast(bcast);
					}
				}
				else {
					// No playlist and no cancel: the status extra holds the cause set by
					// loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
					Intent bcast = new Intent();
					bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);		
					
					broadcastManager.sendBroadcast(bcast);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean error = true;
				String playlistID = null;
				// This local hides the static field; the static one is set by class name further
				// down.
				Playlist loadedPlaylist = getLoadedPlaylist();
				
				if (loadedPlaylist != null) {
					
					playlistID = loadedPlaylist.id;
					
					// Each id defaults to 0 when its extra is absent, so callers must supply all
					// four array ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving; a null filename with the flag set
					// reaches savePlaylist and ends in ERROR_SAVING.
					final boolean savePlaylist =  ("".equals(filename)) ? false :
																	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
	
					Resources res = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null && (res = this.getResources()) != null) {
			
						// Seeded with the loaded playlist's id and folder, then given its
						// description, info and image before the tracks from the four arrays are
						// added.
						this.expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
						
						if (this.expander != null) {
							
							String[] f = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descr = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							this.expander.description = loadedPlaylist.description;
							
							this.expander.folder = loadedPlaylist.folder;
							this.expander.info = loadedPlaylist.info;
							this.expander.image = loadedPlaylist.image;
							
							playlist = this.expander.addTracks(f, titles, descr, trackTypes).build();
						}
					}
					
					// A cancel during the build takes precedence over any built playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
					
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
	
						AudioService.onPlaylistExpanded(loadedPlaylist);
						
						if (playlist != null) {
							
							Intent bcast = new Intent();
							bcast.setAction(ACTION_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the static one before the expanded
							// broadcast goes out.
							Radio189277_PlaylistManager.loadedPlaylist = playlist;
							bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		
							
							broadcastManager.sendBroadcast(bcast);
						}
						
						// Cleared only when a playlist was built; any other path below reports
						// ERROR_EXPANDING.
						error = false;
	
						// Runs after the expanded broadcast, so receivers get EXPANDED before
						// SAVED or the save error.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					}
	
					if (error) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else {
					// No loaded playlist, so the error broadcast carries a null id and is sent
					// without the id extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever playlist is currently held statically.
				savePlaylist(getLoadedPlaylist(), filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				
        		// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Note that this doesn't come through for intents started with bindService().

		if (intent != null) {
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches a load or expand that is still being handled; the queued cancel intent then
			// does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(intent.getAction())) {
		        
		        // The cancelled state persists for the lifetime of this service.
		        
		        cancelled = true;
		        
		        if (loader != null) {
		        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		        
		        if (expander != null) {
		        	expander.cancel();
		        }
		    	
	    		// Asks the service to stop after marking the loader and expander cancelled.
	    		stopSelf();
		    }
		}
	    
	    return super.onStartCommand(intent, flags, startId);
	}
}
