/*
 * Runs playlist LOAD, EXPAND and SAVE requests as an IntentService, so each one is handled in turn
 * on a worker thread, and reports each result as a local broadcast. The current playlist lives in
 * a static field: a successful LOAD sets it, EXPAND reads it and replaces it with the expanded
 * copy, and SAVE writes whatever it holds. Every status change is stored in shared preferences, so
 * other components can poll it through the static getters. CANCEL is caught in onStartCommand on
 * the main thread, which flags the running loader or expander while the worker is busy.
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

public class Radio106866_PlaylistManager extends IntentService {	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Kept in step with the preferences copy by setStatus, and read by broadcastError to fill the
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for both loads and saves, which is why onDestroy checks the status before
     * cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only CANCEL sets this, and nothing here clears it, so LOAD and EXPAND intents handled later
	 * by the same instance also report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and is shared with the static
	 * accessors at the end of the class.
	 */
	private static Playlist loadedPlaylist;
	
	public Radio106866_PlaylistManager() {
		super("Radio106866_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app480537.Radio106866.PlaylistManager.";
	}
	
	/**
	 * Builds an explicit LOAD intent with a max age of 0, so a stored playlist of any age is
	 * accepted.
	 */
	static Intent newLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(getActionPrefix() +
			"action.LOAD", null, context, Radio106866_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
		// Every broadcast method uses this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a running load is cancelled
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that has not finished is flagged, so a completed load keeps its state.
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
	            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        	expander.cancel();
        super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the IntentService worker thread, one queued intent at a time, in the order they
		// arrived.
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
				// With no extra given, the limit is 86400000 ms (24 hours).
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// broadcastError leaves out the file name only when it is null, so an empty name
				// is still sent.
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					// This local shadows the static field, which is set only at the success branch
					// below.
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Checked after loading returns, because onStartCommand may have cancelled the
					// loader or expander on the main thread in the meantime.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					            Radio106866_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", fileName);
								broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// STATUS carries whatever loadPlaylist left behind, for example STALE
							// for a file older than the max age or NOT_FOUND for a missing one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs an earlier successful LOAD or setLoadedPlaylist; otherwise it falls
				// to ERROR_EXPANDING with no extras.
				Playlist playlist = loadedPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					// A missing id extra becomes 0, which is not a valid resource id, so the
					// matching getStringArray call throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, so with the flag set, savePlaylist is
					// reached and reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(fileName)) && intent.getBooleanExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// a build in progress.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titleNames = resources.getStringArray(titlesResId);
								String[] descriptionNames = resources.getStringArray(descriptionsResId);
								String[] typeNames = resources.getStringArray(typesResId);
								// The four resource arrays are passed side by side for addTracks
								// to combine.
								Playlist.PlaylistBuilder builder = expander.addTracks(fileNames, titleNames, descriptionNames, typeNames);
								expandedPlaylist = builder.build();
							}
						}
					}
					// Cancellation takes priority, even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Replaced before the broadcast is sent, so receivers that call
				            // getLoadedPlaylist see the expanded playlist.
				            Radio106866_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves
						// EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; a null playlist ends in ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				String fileName = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Stopping the service also triggers onDestroy, which repeats the cancellation
				// checks.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null unless the stored playlist loads without error and is fresh enough; the outcome
	 * is recorded through setStatus.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with a max age of 86400000, a timestamp 1000 ms before now gives an
					// age of 1000 and is accepted. A timestamp in the future gives a negative age
					// and is rejected unless the max age is 0 or less.
					long age = now - loader.timestamp;
					// A max age of zero or less accepts a playlist of any age
					if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs))) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// PLAYLIST_LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Broadcasts PLAYLIST_SAVED on success. A null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; because the status is SAVING, onDestroy will not cancel
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returning here is the only way to skip the error path below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * The STATUS extra takes the current status, so every caller sets the status first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so the static getters read the new status as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager",
			Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app480537.Radio106866.PlaylistManager",
			Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING returns true here as well as in isLoading.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets the playlist that later EXPAND and SAVE intents will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
}
