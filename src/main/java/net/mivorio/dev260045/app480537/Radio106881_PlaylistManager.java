/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. It records each stage as a PlaylistStatus in a private preference file and reports
 * results by local broadcasts. The last loaded or expanded playlist is held in a static field,
 * which SAVE and EXPAND then read, so EXPAND fails until a LOAD has succeeded or
 * setCurrentPlaylist was called. CANCEL is acted on in onStartCommand on the main thread: it sets
 * a flag and stops the loader or builder the worker may be using, and the worker checks these
 * after each step. The static status readers use the same preference file that updateStatus
 * writes.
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

public class Radio106881_PlaylistManager extends IntentService {

	/**
	 * The max age of 0 makes loadPlaylist skip the staleness check; an intent without this extra
	 * gets onHandleIntent's default of one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio106881_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);  // 0 disables the age check
		return intent;
	}

	/**
	 * Shared by every instance and by static callers; it is replaced only when a LOAD or EXPAND
	 * succeeds, and SAVE and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app480537.Radio106881.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name is the action prefix without its trailing dot, which matches updateStatus.
		// A stored string that names no PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Radio106881_PlaylistManager() {
		super("Radio106881_PlaylistManager");
	}

	private void broadcastError(String playlistFile, String playlistId) {
		Intent respIntent = new Intent();
		respIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		respIntent.addCategory(Intent.CATEGORY_DEFAULT);
		respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
		if (playlistFile != null) respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", playlistFile);
		if (playlistId != null) respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(respIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so a save in progress can finish
		// writing. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null &&
				(playlistExpander.isRunning() ||
						playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
				// With no extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one
				// day.
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result and wins over it. Any of three
					// signals counts, including an expander left over from an earlier EXPAND in
					// this service instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent respIntent = new Intent();
							respIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							respIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
							respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(respIntent);
						}
					} else {
						// The STATUS extra tells why loading failed: STALE, NOT_FOUND or
						// ERROR_LOADING. It stays LOADING when the loader reported failure,
						// because loadPlaylist then sets no status.
						Intent respIntent = new Intent();
						respIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						respIntent.addCategory(Intent.CATEGORY_DEFAULT);
						respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS", status.name());
						respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(respIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String sourcePlaylistId = sourcePlaylist.id;
					playlist = null;
					String playlistFile;
					// The flag is read once, so the same answer decides both whether to build and
					// which report to send afterwards.
					boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
							if (playlistExpander != null) {
								// The four resource ids default to 0, and getStringArray throws
								// Resources.NotFoundException for an id that does not exist, so
								// EXPAND intents must carry all four.
								String[] resFiles = resources.getStringArray(intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", 0));
								String[] resTitles = resources.getStringArray(intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", 0));
								String[] resDescriptions = resources.getStringArray(intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
								String[] resTrackTypes = resources.getStringArray(intent.getIntExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
								// The metadata fields are copied so the expanded playlist
								// keeps the source's metadata.
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.info = sourcePlaylist.info;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.image = sourcePlaylist.image;
								// The builder gets the source playlist's id and folder plus four
								// parallel arrays of file, title, description and track type.
								playlist = playlistExpander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}
					if (cancelledBeforeExpanding) {
						// the cancellation was already reported above
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					} else {
						if (playlist != null) {
							updateStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the source playlist before the expanded
							// one replaces currentPlaylist.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							Intent respIntent;
							if (playlist != null) {
								respIntent = new Intent();
								respIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								respIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(respIntent);
							}
							// A null filename passes the empty-string test below. If
							// SAVE_AFTER_EXPANDING is true, savePlaylist then rejects the null
							// name, records ERROR_SAVING and broadcasts an error.
							playlistFile = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
							// an empty filename never triggers a save
							boolean saveAfterExpanding = !"".equals(playlistFile)
									&& intent.getBooleanExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
							if (saveAfterExpanding) {
								savePlaylist(playlist, playlistFile);
							}
						} else {
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourcePlaylistId);
						}
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME");
				// If no playlist is current, or the filename is null or empty, savePlaylist
				// records ERROR_SAVING and broadcasts an error.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null on every failure path. It sets STALE, NOT_FOUND or ERROR_LOADING to say why,
	 * but leaves the caller's LOADING status when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist;
		playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		} else {
			try {
				// The time is taken before the load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					return playlist;
				} else {
					// For example, with a timestamp 1,000 ms before now and a limit of 86,400,000
					// ms, the playlist is fresh. A negative age, meaning a timestamp in the
					// future, counts as stale.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillis > 0 &&
							(age < 0 ||
									age > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return null;
					} else {
						playlist = playlistLoader.read(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			} catch (FileNotFoundException e1) {
				updateStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// stopSelf ends the service, and onDestroy then cancels the loader and expander a
				// second time.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A successful save broadcasts PLAYLIST_SAVED and returns early. Any rejected input, meaning a
	 * null playlist or a null or empty name, or an IOException, falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Setting SAVING first keeps onDestroy from cancelling the loader while it writes.
			updateStatus(PlaylistStatus.SAVING);
			// This replaces any loader left from an earlier LOAD, so a later CANCEL reaches the
			// saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent respIntent = new Intent();
				respIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				respIntent.addCategory(Intent.CATEGORY_DEFAULT);
				respIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(respIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The in-memory field serves broadcasts from this instance. commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// Using commit rather than apply keeps the stored status in the same order as the
				// stages.
				editor.commit();
			}
		}
	}
}
