/*
 * Runs playlist jobs (load from a file, expand with tracks from string-array resources, save to a
 * file) one intent at a time on the IntentService worker thread. Cancel requests are handled in
 * onStartCommand on the main thread, so they do not wait behind the running job. Each step records
 * a PlaylistStatus in private SharedPreferences, which the static helpers read, and reports its
 * outcome as a local broadcast. The static currentPlaylist links the jobs: load sets it, expand
 * reads and replaces it, save writes it out.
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

public class Radio210358_PlaylistManager extends IntentService
{
	/**
	 * Name of the private preferences file that holds the last status under the key "STATUS", so a
	 * status written by one service instance can be read later from any ContextWrapper.
	 */
	private final static String PREFS_NAME = "net.mivorio.dev260045.app480537.Radio210358.PlaylistManager";
	private final static String ACTION_PREFIX = "net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.";
	/**
	 * Extra keys use a different prefix from the action names, so senders must use these exact
	 * keys.
	 */
	private final static String EXTRA_PREFIX = "net.mivorio.dev260045.app480537.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Receivers match broadcasts by appending a suffix such as "broadcast.PLAYLIST_LOADED" to this
	 * prefix.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/**
	 * These stay null until loadActions runs in onCreate; onHandleIntent and onStartCommand call
	 * equals on them, so they rely on onCreate having run first.
	 */
	private String actionLoad = null;
	private String actionExpand = null;
	private String actionSave = null;
	private String actionCancel = null;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Holding the active loader and builder in fields lets onStartCommand and onDestroy, on the
	 * main thread, cancel a job the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	
	private volatile boolean cancelled = false; // Used to work out when it was cancelled.

	private LocalBroadcastManager broadcastSenderHandler;

	public Radio210358_PlaylistManager() { super("Radio210358_PlaylistManager"); }
	
	/**
	 * Uses commit rather than apply, so the value is written before this returns and a readStatus
	 * call made right after sees it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String newStatusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(newStatusName);
		}
		return returnStatus;
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// Sends an error broadcast carrying the current status.
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastSenderHandler.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
	 * with no write attempted. Otherwise the status goes SAVING, then SAVED plus a PLAYLIST_SAVED
	 * broadcast, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(final Playlist currentPlaylist, final String filename) {
		if (currentPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field; onDestroy leaves the loader alone while the status is
		// SAVING, so a save in progress is not cancelled.
		loader = new Playlist.PlaylistLoader(currentPlaylist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastSenderHandler.sendBroadcast(broadcastIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns null on cancellation, failure, staleness, a missing file or an IOException. On
	 * cancellation or failure the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) return result;
				// The time is taken before load, so load time counts toward the age. With
				// maxAgeMillisecs 86400000 and a timestamp 90000000 ms before now, the age is
				// 90000000 and the result is STALE. A timestamp after now gives a negative age,
				// which is also stale. A max age of zero or less skips the check.
				final long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
		    		setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.read(this);
		    	setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent publishes the playlist in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, ctx, Radio210358_PlaylistManager.class);
    	loadIntent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 turns the staleness check off, whereas a load intent without this extra
    	// defaults to one day (86400000 ms) in onHandleIntent.
    	loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastSenderHandler = LocalBroadcastManager.getInstance(this);
    	
    	loadActions();
    }
	
    @Override
    public void onDestroy() {
    	// A pending or running loader is marked CANCELLED unless a save is under way. A pending or
    	// running expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
    	super.onDestroy();    		
    }
	
	private void loadActions() {
		actionLoad = ACTION_PREFIX + "action.LOAD";
		actionExpand = ACTION_PREFIX + "action.EXPAND";
		actionSave = ACTION_PREFIX + "action.SAVE";
		actionCancel = ACTION_PREFIX + "action.CANCEL";
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionLoad.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist loadResult = loadPlaylist(filename, maxAgeMillisecs);
		    	// Cancellation wins over the result: even a playlist that loaded is dropped, and
		    	// currentPlaylist keeps its old value.
		    	if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
		    		return;
		    	}
				if (loadResult != null) {
					currentPlaylist = loadResult;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadResult.id);
					broadcastSenderHandler.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The failure broadcast carries the status name, so receivers can tell STALE,
					// NOT_FOUND and ERROR_LOADING apart.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastSenderHandler.sendBroadcast(broadcastIntent);
				}
			} else if (actionExpand.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on a snapshot of currentPlaylist, so it needs an earlier
				// successful load or setCurrentPlaylist.
				final Playlist playlistToExpand = currentPlaylist;
				Playlist newPlaylist = null;
				if (playlistToExpand == null) { // Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}
				final String currentPlaylistId = playlistToExpand.id;
				// A resource id left out defaults to 0, and getStringArray then throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still lets saveAfter be
				// true, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the old id, folder and descriptive fields,
							// and takes its tracks from four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expander;
								builder.description = playlistToExpand.description;
								builder.image = playlistToExpand.image;
								builder.author = playlistToExpand.author;
								builder.info = playlistToExpand.info;
								newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// A cancel that arrives while tracks are being built discards the built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, currentPlaylistId);
					return;
				}
		    	if (newPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist before currentPlaylist is replaced. A
					// save that follows moves the status on from EXPANDED to SAVING and then SAVED
					// or ERROR_SAVING.
					AudioService.onPlaylistExpanded(playlistToExpand);
		    		currentPlaylist = newPlaylist;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastSenderHandler.sendBroadcast(broadcastIntent);
					if (saveAfter) { savePlaylist(newPlaylist, filename); }
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError((String) null, currentPlaylistId);
		    	}
			} else if (actionSave.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (actionCancel.equals(action)) {
				// Don't need to do anything with it here.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (actionCancel.equals(action)) {
				cancelled = true;
				if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
