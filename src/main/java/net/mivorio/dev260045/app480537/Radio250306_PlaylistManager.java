/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread, and handles cancel requests on the main thread through onStartCommand. Each step is
 * written to a SharedPreferences status key, so other components can poll it with the static
 * readStatus helpers. The last loaded or expanded playlist is kept in a static field that the next
 * EXPAND or SAVE works on. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved, or an error carrying the status name. AudioService is also notified when a load succeeds
 * and when an expand succeeds.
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

public class Radio250306_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static, so it outlives each service instance; it is replaced on a successful LOAD or EXPAND,
	 * or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset; EXPAND checks it before building.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio250306_PlaylistManager() {
		super(Radio250306_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylistFromFile. Without this extra,
	 * onHandleIntent would fall back to 86400000 ms, which is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio250306_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app480537.Radio250306.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when the loader neither cancels nor fails and the stored copy is
	 * young enough; otherwise it returns null. For example, with a max age of 86400000 and a file
	 * saved 172800000 ms earlier, the status becomes STALE and null is returned. A negative age,
	 * meaning a timestamp in the future, also counts as stale unless the max age is 0 or less.
	 */
	private Playlist loadPlaylistFromFile(String filename, long maxAgeMilliseconds) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before load, so the age is measured from when the
				// request started.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure without an exception, the status is left at LOADING;
				// onHandleIntent then decides which broadcast to send.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMilliseconds = timestamp - loader.timestamp;
					if (maxAgeMilliseconds <= 0L || (ageMilliseconds >= 0L && ageMilliseconds <= maxAgeMilliseconds)) {
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// The preferences file name is the action prefix without its trailing dot. setStatus uses
		// the same name.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Enum.valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;

		if (readStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;

		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;

		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	/**
	 * The current status field is always included. The filename and playlist id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty arguments skip the SAVING status and go straight to ERROR_SAVING. On success
	 * the status becomes SAVED and PLAYLIST_SAVED is broadcast. An IOException leads to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus newStatus = PlaylistStatus.SAVED;

		if (playlist == null || filename == null || "".equals(filename)) {
			newStatus = PlaylistStatus.ERROR_SAVING;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field with a saving loader. That is why onDestroy checks
			// for SAVING before it cancels the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(newStatus);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					newStatus = PlaylistStatus.ERROR_SAVING;
				}
			}
		}

		if (newStatus == PlaylistStatus.ERROR_SAVING) {
			setStatus(newStatus);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences.Editor editor;
		SharedPreferences prefs =
				getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is deliberately not cancelled; only a pending or running load is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
				// The fallback is 24 hours when the extra is absent; createLoadIntent always
				// passes 0 instead.
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylistFromFile(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancel reports
					// CANCELLED_LOADING even when a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast is sent, so receivers
							// calling getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here can be STALE, NOT_FOUND or ERROR_LOADING. It can also
						// still be LOADING when the loader failed without throwing.
						broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on whatever LOAD or setCurrentPlaylist last stored; if that is
				// null, it ends with ERROR_EXPANDING.
				Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
					// A null filename passes this check. The later savePlaylist call then reports
					// ERROR_SAVING because of it.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {

						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the old id and folder. Its description,
								// info, author and image are copied over, and its tracks come from
								// the four string-array resources.
								builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
								if (builder != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(typesResId);
									builder.description = playlist.description;
									builder.info = playlist.info;
									builder.author = playlist.author;
									builder.image = playlist.image;
									newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A builder cancelled by onStartCommand or onDestroy while building reports
					// CANCELLED_EXPANDING instead of a result.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before currentPlaylist is swapped for the
							// expanded playlist.
							AudioService.onPlaylistExpanded(playlist);

							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving runs after the EXPANDED broadcast, so the status moves
							// through EXPANDED, SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// When currentPlaylist is null or the filename is missing, savePlaylist overwrites
				// SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME"));

			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

				// no-op: cancel requests are handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
