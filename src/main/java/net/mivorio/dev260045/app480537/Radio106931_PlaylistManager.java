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
public class Radio106931_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.action.LOAD";

	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Builds an Intent to LOAD a {@link Playlist} with the given <code>filename</code>
	 * by starting the {@link Radio106931_PlaylistManager} service.
	 * 
	 * @param context
	 * @param filename
	 * @return intent that can be started using
	 *         <code><code>Context.startService(intent);</code></code>
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		// Requests carry a max age of 0, which turns off the staleness check in loadPlaylist; the
		// 24-hour default in onHandleIntent applies only to intents without this extra.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio106931_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	public static String getPrefix() {
		return "net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.";
	}

	public Radio106931_PlaylistManager() {
		super("Radio106931_PlaylistManager");
	}

	/**
	 * Returns the loaded playlist, or null when the load was cancelled, failed, was stale or the
	 * file was missing, with status already set to say which.
	 */
	private Playlist loadPlaylist(final String fromFilename,
			final long maxAgeMilliSecs) {
		Playlist result;

		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, fromFilename);
				if (loader.isCancelled() || loader.isFailed()) {
					result = null;
					return result;
				}
				// Age is measured from before the load began, so slow reads do not count against
				// it; a negative age means the saved timestamp is in the future.
				long age = currentTime - loader.timestamp;
				// With maxAgeMilliSecs of 0 or less any age is accepted; for example a limit of
				// 86400000 rejects a playlist saved 25 hours ago.
				if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					result = null;
				} else {
					newPlaylist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					// Let AudioService know that we have a (new) current
					// playlist
					AudioService.onPlaylistLoaded(newPlaylist);
					result = newPlaylist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = newPlaylist;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = newPlaylist;
			}
		} else {
			result = newPlaylist;
		}
		return result;
	}

	/**
	 * Status is read from shared preferences rather than the field, so other components can query
	 * it without a service instance; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper arg) {
		final PlaylistStatus result;

		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = arg.getSharedPreferences(
				"net.mivorio.dev260045.app480537.Radio106931.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS")) {
			result = defaultStatus;
		} else {
			// valueOf throws if the stored name is not a PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Sends the current status with the error, so setStatus must be called before this to report
	 * the right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);		
	}

	/**
	 * Sets the <code>currentPlaylist</code>.
	 * 
	 * @param value the value to set it to
	 */
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				// Could not create the loader to save with
			} else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast the results
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME",
							fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Every status change is committed synchronously, so readStatus on another thread sees it as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor pEdit = prefs.edit();
			if (pEdit != null) {
				pEdit.putString("STATUS", newStatus.name());
				pEdit.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper arg) {
		PlaylistStatus currentStatus = Radio106931_PlaylistManager
				.readStatus(arg);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper arg) {
		PlaylistStatus currentStatus = Radio106931_PlaylistManager
				.readStatus(arg);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper arg) {
		PlaylistStatus currentStatus = Radio106931_PlaylistManager
				.readStatus(arg);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If there is a loader that is not saving, cancel it
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				PlaylistStatus newStatus;
				newStatus = PlaylistStatus.LOADING;
				setStatus(newStatus);
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
				// Without the extra the max age defaults to one day (86400000 ms).
				final long maxAge = intent.getLongExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast the results
					broadcastError(fileName, null);
				} else {
					final Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING as left by
						// loadPlaylist, or LOADING if the loader itself reported cancel or
						// failure.
						broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					} else if (loadedPlaylist != null) {
						// Broadcast the results
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on success; failed loads keep the
						// previous one.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", fileName);
						broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.action.EXPAND".equals(action)) {
				PlaylistStatus newStatus = PlaylistStatus.EXPANDING;
				setStatus(newStatus);
				Playlist newPlaylist = null;

				// Expansion works on the current playlist, so a LOAD must have succeeded earlier
				// or this reports ERROR_EXPANDING.
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				} else {
					final Resources res;
					final String playlistId = playlistToExpand.id;

					// Resource ids default to 0, and getStringArray throws for an id that does not
					// exist.
					final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String saveFilename = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(saveFilename) && 
							intent.getBooleanExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistToExpand.id);
						return;
					} else if ((res = getResources()) == null) {
						// Left unexpanded; reported as an error below
					} else if ((expander = new Playlist.PlaylistBuilder(
									playlistToExpand.id, playlistToExpand.folder)) != null) {
						// Do the expansion
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder expandedPlaylistBuilder = expander;
						expandedPlaylistBuilder.description = playlistToExpand.description;
						expandedPlaylistBuilder.image = playlistToExpand.image;
						expandedPlaylistBuilder.author = playlistToExpand.author;
						expandedPlaylistBuilder.info = playlistToExpand.info;
						newPlaylist = expandedPlaylistBuilder.addTracks(files, titles,	descriptions, trackTypes).build();
					}

					// Checked before the result so that an expansion cancelled part way reports
					// CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (newPlaylist != null) {
							// Broadcast the results
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, so
							// receivers reading getCurrentPlaylist see the new one.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving runs only after the EXPANDED broadcast, so listeners hear of the
						// expansion before any save result.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, saveFilename);
						}
						
					}
				}
			} else if ("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.action.SAVE".equals(action)) {
				// Save current playlist to given filename
				PlaylistStatus newStatus = PlaylistStatus.SAVING;
				setStatus(newStatus);
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");

				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, fileName);
			} else if ("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL takes effect here on the calling thread, before queuing, so it reaches the
			// work already running on the worker thread.
			if ("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.action.CANCEL".equals(action)) {
				// Only one Intent is processed at a time so if the CANCEL Intent comes through to the queue
				// it will not get processed until whatever is currently being processed completes.
				// Also, they won't be processed at all if the service is stopped. Therefore, we will not be 
				// able to cancel until everything is finished. So, here we do a dirty trick, we intercept 
				// it before it goes into the queue and tell the threading logic to go ahead and cancel 
				// what it is doing.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// still active.
				stopSelf();
			}
		}
        // The CANCEL intent is still queued, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
}
