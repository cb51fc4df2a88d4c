/*
 * Background service that loads, expands and saves playlists, one queued intent at a time on the
 * IntentService worker thread. onHandleIntent dispatches on the action. Load reads a file through
 * a PlaylistLoader and checks its age. Expand rebuilds the current playlist from string-array
 * resources through a PlaylistBuilder. Save writes the current playlist to a file. Each step
 * records a PlaylistStatus in a field and in shared preferences, where the static is* helpers read
 * it, and reports its outcome as a local broadcast. Cancel is acted on earlier, in onStartCommand,
 * by flagging the active loader and builder and stopping the service.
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

public class Radio106901_PlaylistManager extends IntentService {

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60L * 1000L; // 24 hours

	private static final String PREFS_NAME = "net.mivorio.dev260045.app480537.Radio106901.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app480537.Radio106901.PlaylistManager.";
	private static final String IPC_PREFIX = "net.mivorio.dev260045.app480537.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = IPC_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = IPC_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = IPC_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = IPC_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = IPC_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = IPC_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = IPC_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = IPC_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = IPC_PREFIX + "extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio106901_PlaylistManager() {
		super(Radio106901_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio106901_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null if the loader ends cancelled or failed, or if the file is stale, missing or
	 * unreadable; in the cancelled or failed case the status is left unchanged, so it stays
	 * LOADING. On success it sets FRESH and passes the playlist to AudioService before returning
	 * it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				long loadStartMillis = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.isFailed())
					return result;

				// Example: the load started at 100,000 ms, the loader timestamp is 40,000 and the
				// max age is 50,000, so the age is 60,000 and the playlist is STALE; a negative
				// age, from a timestamp after the start, is stale as well.
				long generatedAgeInMillis = loadStartMillis - loader.timestamp;

				if (maxAgeMillis > 0L &&
					(generatedAgeInMillis < 0L || generatedAgeInMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				result = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
				return result;

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through one of the two catch blocks.
			setStatus(errorStatus);
		}

		return result;
	}

	// The status is kept in shared preferences so that other components can query it.
	static PlaylistStatus getLoadStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when no status has been stored yet; Enum.valueOf throws
		// IllegalArgumentException for a stored string that is not a PlaylistStatus name.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null && settings.contains(PREFS_STATUS)) {
			result = PlaylistStatus.valueOf(
					settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Carries the current status name so receivers can tell which stage failed; the filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all end as ERROR_SAVING with an
	 * error broadcast; only a completed save sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first. commit then writes the preference synchronously, so getLoadStatus
	 * sees the new name once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor;
		if (settings != null && null != (editor = settings.edit())) {
			editor.putString(PREFS_STATUS, newStatus.name());
			editor.commit();
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so any component with a
	 * context can query them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getLoadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getLoadStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getLoadStatus(context);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled here; otherwise a pending or
		// running loader is marked CANCELLED. A pending or running builder is cancelled in every
		// case.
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status goes to LOADING before the filename is checked, so the is* helpers
				// report activity at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent always carry 0; the 24-hour default applies
				// only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
															  DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel that arrives during the load only flags the loader or sets cancelled,
				// so this check comes after loadPlaylist returns. It reports CANCELLED_LOADING
				// instead of a loaded or not-loaded broadcast.
				boolean loaderCancelling = loader != null && loader.isCancelled();
				boolean expanderCancelling = expander != null && expander.isCancelled();

				if (cancelled || loaderCancelling || expanderCancelling) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

				} else {
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
					// when the loader itself failed or was cancelled.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist is current at this moment; with none, it
				// ends at once as ERROR_EXPANDING.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;

				String originalPlaylistId = originalPlaylist.id;

				// Each resource id defaults to 0 when its extra is missing.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// saveAfterExpanding is read only when filename is not empty; a null filename
				// passes this test, and savePlaylist then turns it into ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(
							originalPlaylist.id, originalPlaylist.folder);
						if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copying these fields means the new playlist keeps the original's id,
							// folder, author, info, description and image, and gains only the
							// tracks from the four arrays.
							Playlist.PlaylistBuilder builder = expander;
							builder.author = originalPlaylist.author;
							builder.info = originalPlaylist.info;
							builder.description = originalPlaylist.description;
							builder.image = originalPlaylist.image;

							newPlaylist = builder
											.addTracks(filenames, titles, descriptions, trackTypes)
											.build();
						}
					}
				}
				// A cancel sent from onStartCommand while the build was running is seen here
				// through the builder's state.
				boolean builderCancelling = expander != null && expander.isCancelled();

				if (builderCancelling) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, before currentPlaylist is
					// replaced by the new one.
					AudioService.onPlaylistExpanded(originalPlaylist);

					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					// The save sets SAVED or ERROR_SAVING after EXPANDED and sends its own
					// broadcast.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as each intent arrives, before super queues it, so a cancel
		// reaches work that is already running. cancelled is never reset, so later load and expand
		// requests on this instance also end as cancelled.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// super queues every intent, cancel included, for onHandleIntent, and its return value is
		// passed on.
		return super.onStartCommand(intent,flags,startId);
	}
}
