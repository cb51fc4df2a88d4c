/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The static loadedPlaylist is the hand-off
 * point: a successful load or expand stores its result there, and expand and save read from it.
 * Each step's state goes both into the volatile status field and into private shared preferences,
 * so other components can query it through the static getStatus helpers. Cancel intents are caught
 * in onStartCommand on the calling thread, which marks the shared loader and expander so the
 * worker notices at its next check.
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

public class Radio106944_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX =
			"net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.";

	private static final String EXTRA_PREFIX =
			"net.mivorio.dev260045.app480537.PlaylistManager.";

	/**
	 * This preferences file holds only the last status, under STATUS_KEY. It outlives the service
	 * instance, so a status from an earlier run stays visible until the next setStatus.
	 */
	private static final String PREFS_NAME =
			"net.mivorio.dev260045.app480537.Radio106944.PlaylistManager";

	/** Sent when a playlist has been loaded/refreshed. Data contents:
	 *  <ul>
	 *    <li>PlaylistManager.extra.FILENAME</li>
	 *    <li>PlaylistManager.extra.PLAYLIST_ID</li>
	 *  </ul> */
	public static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** Sent after PlaylistManager tries but fails to load a playlist. Data contents:
	 *  <ul>
	 *    <li>PlaylistManager.extra.FILENAME</li>
	 *    <li>PlaylistManager.extra.STATUS</li>
	 *  </ul> */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** Sent after the PlaylistManager has finished expanding a playlist. Data contents:
	 *  <ul>
	 *    <li>PlaylistManager.extra.PLAYLIST_ID</li>
	 *  </ul> */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/** Sent after the PlaylistManager has finished saving a playlist. Data contents:
	 *  <ul>
	 *    <li>PlaylistManager.extra.FILENAME</li>
	 *  </ul> */
	public static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** Sent after an error has occurred. Data contents:
	 *  <ul>
	 *    <li>PlaylistManager.extra.STATUS</li>
	 *    <li>PlaylistManager.extra.FILENAME (if applicable)</li>
	 *    <li>PlaylistManager.extra.PLAYLIST_ID (if applicable)</li>
	 *  </ul> */
	public static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Callers and receivers must match these extra keys, and the broadcast actions above, exactly.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * The four resource-id extras below name string arrays read by EXPAND. Each defaults to 0 when
	 * it is absent.
	 */
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * This is the maximum file age for LOAD, in milliseconds. Zero or a negative value turns off
	 * the age check. When the extra is absent, onHandleIntent uses one day (86,400,000).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * EXPAND is the only action that reads this flag.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String LOAD_PLAYLIST =
			ACTION_PREFIX + "action.LOAD";

	private static final String SAVE_PLAYLIST =
			ACTION_PREFIX + "action.SAVE";

	private static final String EXPAND_PLAYLIST =
			ACTION_PREFIX + "action.EXPAND";

	private static final String CANCEL_PLAYLIST =
			ACTION_PREFIX + "action.CANCEL";

	private static final String STATUS_KEY =
			"STATUS";

	/**
	 * This field is static, so it survives between intents and between service instances in the
	 * same process. LOAD and EXPAND write it on the worker thread, and setLoadedPlaylist can write
	 * it from any caller, with no synchronization in this class.
	 */
	private static Playlist loadedPlaylist =
			null;

	/**
	 * broadcastError and the NOT_LOADED broadcast read this field, so setStatus must run before
	 * they are sent.
	 */
	private volatile PlaylistStatus status =
			PlaylistStatus.UNKNOWN;

	/**
	 * These are volatile because onStartCommand reads them on the main thread while onHandleIntent
	 * replaces them on the worker thread. The loader field serves both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Only a cancel intent sets this flag, and nothing in this class clears it, so it stays true
	 * for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	public Radio106944_PlaylistManager() {
		super("Radio106944_PlaylistManager");
	}

	/**
	 * The maximum age is 0, so a load started this way accepts a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio106944_PlaylistManager.LOAD_PLAYLIST, null, context, Radio106944_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the persisted status, so it shows the most recent setStatus even from another
	 * component or after the service has stopped. An absent key gives UNKNOWN. A stored name that
	 * is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			managerStatus = PlaylistStatus.valueOf(value);
		}
		return managerStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends the current status field, so callers set the failure status first. A null filename or
	 * id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the file is read as fresh. Every other path returns null and
	 * leaves the choice of broadcast to onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the age is measured against when loading
				// began.
				long nowTimestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// Reading happens only while the loader is neither cancelled nor failed; otherwise
				// the playlist stays null with no new status set.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastModified = loader.timestamp;
					long fileAge = nowTimestamp - lastModified;
					// Example: now 10,000 and a timestamp of 4,000 give an age of 6,000. With a
					// maximum of 5,000 the file is STALE; with 0 it is read regardless. A negative
					// age, meaning a timestamp after now, counts as stale whenever a maximum
					// applies.
					if ((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent stores it
						// or broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// No saved file
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// This handler must follow the FileNotFoundException handler because that class
				// extends IOException. In the reverse order the specific handler could never be
				// reached, and Java rejects that at compile time.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gets ERROR_SAVING and an error broadcast
	 * before the loader is touched. Otherwise the status moves to SAVING, then to SAVED with a
	 * SAVED broadcast, or to ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared loader field, so onDestroy's SAVING check now applies to
			// this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes on the calling thread before it returns, so getStatus elsewhere sees the new
	 * value as soon as this method ends. The field and the preference are updated one after the
	 * other, not atomically.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Lets other code replace the shared playlist directly, with no status change and no
	 * broadcast.
	 */
	static void setLoadedPlaylist(Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered inside this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader state is set directly here, and the worker sees it through
					// isCancelled once load returns.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// The cancel intent still goes to super.onStartCommand below, and onHandleIntent
				// does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age is one day; createLoadIntent always supplies
				// 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled loader is caught here too, since cancel sets
					// its state directly.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						// Cancellation wins over a result: even a playlist that did load is
						// dropped, and loadedPlaylist keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						// Load failed - broadcast status
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
						// ERROR_LOADING, or still LOADING when the loader failed without an
						// exception.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					} else {
						// Broadcast id of loaded playlist
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast goes out, so receivers can
						// fetch it with getLoadedPlaylist.
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works from whatever playlist LOAD or setLoadedPlaylist last stored. With
				// none, it ends in ERROR_EXPANDING with no id in the broadcast.
				Playlist current = loadedPlaylist;
				if (current != null) {
					String playlistId = current.id;
					Playlist playlist = null;
					int     filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int     titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int     descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int     trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String  filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename extra is null, which is not equal to "", so shouldSave
					// can still be true; savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// This check runs before any resource work. A cancel that arrives later is
					// seen only through the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(current.id, current.folder);
							if (expander != null) {
								// Each resource id must name an existing string array, including
								// when it falls back to the default 0; otherwise getStringArray
								// throws Resources.NotFoundException.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The current playlist's details carry over to the expanded
								// one, whose tracks come from the arrays.
								expander.author = current.author;
								expander.image = current.image;
								expander.description = current.description;
								expander.info = current.info;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As in LOAD, a cancel seen through the expander overrides a playlist that was
					// built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist from before expansion, and
						// loadedPlaylist is switched to the new one right after.
						AudioService.onPlaylistExpanded(current);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
						// The save runs in this same call, so its SAVED or ERROR_SAVING status
						// replaces EXPANDED.
						if (shouldSave) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again when it proceeds, and sets ERROR_SAVING if the
				// shared playlist is null.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (CANCEL_PLAYLIST.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader's state is left untouched; the expander is
		// cancelled whenever it is pending or running.
		if (
						(status != PlaylistStatus.SAVING) &&
						(loader != null) &&
						(loader.isRunning() || loader.isPending())
				)
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (
						(expander != null) &&
						(expander.isPending() || expander.isRunning())
				)
		{
			expander.cancel();
		}
		super.onDestroy();
	}

}
