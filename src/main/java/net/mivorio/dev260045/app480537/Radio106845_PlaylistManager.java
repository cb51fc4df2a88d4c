/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a saved playlist and keeps it only
 * if its timestamp is within the allowed age. An expand builds a new playlist from the current one
 * plus track data taken from string-array resources. A save writes a playlist to a named file.
 * Each step records its status both in a field and in private shared preferences, so the static
 * helpers can report progress without a service instance. Cancel requests are handled in
 * onStartCommand on the main thread, ahead of the queue, and the current playlist lives in a
 * static field shared by all instances.
 */
package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106845_PlaylistManager
		extends IntentService
{
	protected static final String ACTION_PREFIX = "net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Name of the shared-preferences file that holds the last status under the key "STATUS";
	 * setStatus writes it and getStatus reads it.
	 */
	private static final String STATUS_FILENAME = "net.mivorio.dev260045.app480537.Radio106845.PlaylistManager";

	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives any one service instance; replaced after a successful load or expand,
	 * and used as the source for save and as the template for expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The latest builder and loader are kept in fields so that onDestroy and cancel requests on
	 * the main thread can cancel them while the worker uses them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * In-memory copy of the last status set; its name goes into error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	protected static final String EXTRA_PREFIX = "net.mivorio.dev260045.app480537.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

	public Radio106845_PlaylistManager()
	{
		super("Radio106845_PlaylistManager");
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status name; the filename and playlist id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Radio106845_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio106845_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(Radio106845_PlaylistManager.EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(Radio106845_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, falling back to UNKNOWN when no "STATUS" key has been written
	 * yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper caller)
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences =
				caller.getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		if (null != preferences)
			if (preferences.contains("STATUS"))
				newStatus =
						PlaylistStatus.valueOf(
								preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return newStatus;
	}

	static boolean isExpanding(ContextWrapper caller)
	{
		return getStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loading runs in two stages: load reads the file and its timestamp, then read builds the
	 * playlist only if the file is fresh. Example: maxAge of one day (86,400,000 ms) and a file
	 * saved 2 hours ago gives an age of 7,200,000 ms, so FRESH; saved 25 hours ago gives STALE and
	 * null. A maxAge of zero or less skips the check, and a negative age counts as stale. Null is
	 * also returned on cancel, failure, a missing file or an IOException.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader)
			try
			{
				// Taken before loading, so time spent reading the file does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (playlist == null && !loader.isCancelled() && !loader.isFailed())
				{
					long age = now - loader.timestamp;
					if (maxAge <= 0 || (0 <= age && age <= maxAge))
					{
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists that were actually read.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A pending or running loader is cancelled unless a save is in progress, so a save can finish
	 * writing; a pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (null != loader)
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != expander)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; the status set first is visible
	 * through getStatus while the step runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ((null != intent))
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				// A missing or empty filename is reported as an error without touching the loader.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three flags turns the result into a cancellation; the builder
					// checked here may be one left over from an earlier expand in this instance.
					if (!cancelled && !(null != loader && loader.isCancelled()) && !(null != expander && expander.isCancelled()))
					{
						if (null != playlist)
						{
							if (null != playlist)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on this success path.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Radio106845_PlaylistManager.EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(Radio106845_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else
						{
							// A null result means stale, not found, failed or cancelled by the
							// loader itself; the status extra tells receivers which.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Radio106845_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Radio106845_PlaylistManager.EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

			} else if (ACTION_EXPAND.equals(action))
			{
				// The expand works from the playlist currently held in the static field.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist template = currentPlaylist;
				String id = null;
				if (null != template)
				{
					id = template.id;
					// Absent resource extras default to 0.
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveTo = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after the expand needs the flag set and a filename that is not empty;
					// a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfter = !"".equals(saveTo) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
							false);

					Playlist playlist = null;

					// A cancel that arrived before building starts reports an error and returns
					// before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, template.id);
						return;
					} else if (null != template)
					{
						Resources resources = getResources();
						if (null != resources)
						{
							// The builder copies the template's metadata, then takes its tracks
							// from four parallel resource arrays.
							Radio106845_PlaylistManager.this.expander =
									new Playlist.PlaylistBuilder(template.id,
											template.folder);
							if (null != Radio106845_PlaylistManager.this.expander)
							{
								Radio106845_PlaylistManager.this.expander.description = template.description;
								Radio106845_PlaylistManager.this.expander.author = template.author;
								Radio106845_PlaylistManager.this.expander.image = template.image;
								Radio106845_PlaylistManager.this.expander.info = template.info;
								String[] fileUrls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlist = Radio106845_PlaylistManager.this.expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so a cancelled build never replaces
					// the current playlist even if build returned one.
					if (null != expander && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, id);
					} else if (null != playlist)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(template);
						if (null != playlist)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(Radio106845_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// Saving runs in this same worker call, moving the status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(playlist, saveTo);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, id);
					}
				} else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
				// Ignore action; we handle it in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach a
	 * loader or builder that the worker is still using; the intent is still passed on and then
	 * ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (null != expander)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * An absent playlist or an empty or null filename is reported as ERROR_SAVING without writing
	 * anything.
	 */
	private void savePlaylist(Playlist playlist, String saveTo)
	{
		if (null == playlist || null == saveTo || "".equals(saveTo))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveTo, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(playlist);
			// Stored in the shared field so onDestroy can see it; onDestroy does not cancel it
			// while the status is SAVING.
			Radio106845_PlaylistManager.this.loader = loader;
			if (null == loader)
				return;
			try
			{
				loader.save(this, saveTo);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, saveTo);
				broadcaster.sendBroadcast(broadcastIntent);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveTo, null);
			}
		}
	}

	/**
	 * Sets the field and persists the name with commit, which writes synchronously, so other
	 * components see the new status as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences =
				getSharedPreferences(STATUS_FILENAME, Context.MODE_PRIVATE);
		if (null != preferences)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio106845_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The zero max age makes loadPlaylist skip the freshness check.
		intent.putExtra(EXTRA_MAX_AGE, 0L);  // 0 means don't check for freshness
		return intent;
	}

	static boolean isSavingOrExpanding(ContextWrapper caller)
	{
		PlaylistStatus status = getStatus(caller);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
