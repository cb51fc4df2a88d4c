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
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and saving.
 */
public class Radio106840_PlaylistManager extends IntentService
{
	private static final String pkg = "net.mivorio.dev260045.app480537.Radio106840.PlaylistManager.";
	private static final String ACTION_PREFIX = pkg;
	/**
	 * Extra keys use a shorter prefix than actions, so intents built elsewhere must use these
	 * getters rather than ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app480537.PlaylistManager.";
	private static final String PREFS_NAME = "net.mivorio.dev260045.app480537.Radio106840.PlaylistManager";
	private static final String ACTION_CANCEL = ACTION_PREFIX +  "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX +  "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX +  "action.EXPAND";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Static, so the playlist outlives this service instance, which IntentService destroys once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced by every load or save; onStartCommand and onDestroy cancel whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio106840_PlaylistManager()
	{
		super("Radio106840_PlaylistManager");
	}

	/**
	 * Creates an Intent to load the named file.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio106840_PlaylistManager.class);
		intent.putExtra(getExtraFilename(), filename);
		// Max age specified on load - 0 = ignore the age of file
		long maxAgeMS = 0;
		intent.putExtra(getExtraMaxAge(), maxAgeMS);
		return intent;
	}

	/**
	 * Retrieves the action prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Handles the action to load.
	 */
	private Playlist loadPlaylist(String filename, long fMaxAge)
	{
		Playlist playlist = null;
		PlaylistStatus failStatus = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before loading, so a slow load adds to the computed age rather than hiding
				// it.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				boolean cancelled = loader.isCancelled();
				boolean failed = loader.isFailed();
				if(cancelled || failed)
				{
					// Playlist Loading failed
				}
				else
				{
					// Worked example: with a max age of 86,400,000 ms, a file modified 90,000,000
					// ms ago is STALE; a modification time in the future (negative age) is treated
					// as stale too.
					long modified = loader.timestamp;

					long age = now - modified;

					// With fMaxAge of 0 or less, any age is accepted.
					if(fMaxAge > 0L && (age < 0L || age > fMaxAge))
					{
						// Loaded file may be too old
						failStatus = PlaylistStatus.STALE;
					}
					else
					{
						playlist = loader.read(this);

						// FRESH is recorded only on success; a cancelled or failed load leaves
						// failStatus null, so the stored status stays LOADING.
						setStatus(PlaylistStatus.FRESH);

						// The audio service is told before the PLAYLIST_LOADED broadcast goes out
						// in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch(FileNotFoundException ffe)
			{
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass of it.
				failStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Record playlist loading failure
			if(failStatus != null)
			{
				setStatus(failStatus);
			}
		}

		// Return the loaded playlist or null if there was a problem
		return playlist;
	}

	/**
	 * Retrieves the extra for the filename.
	 */
	static String getExtraFilename()
	{
		return EXTRA_PREFIX + "extra.FILENAME";
	}

	/**
	 * Retrieves the extra for the files res id.
	 */
	private static String getExtraFilesResId()
	{
		return EXTRA_PREFIX + "extra.FILES_RES_ID";
	}

	/**
	 * Retrieves the extra for the max age.
	 */
	static String getExtraMaxAge()
	{
		return EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	}

	/**
	 * Retrieves the extra for the playlist ID
	 */
	private static String getExtraPlaylistId()
	{
		return EXTRA_PREFIX + "extra.PLAYLIST_ID";
	}

	/**
	 * Extra which specifies the id for an array resource holding the descriptions of the tracks.
	 *
	 * @return the extra key name
	 */
	private static String getExtraSubtitlesResId()
	{
		return EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	}

	/**
	 * Returns the current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read from shared preferences rather than a field, so any context can query status
		// without a reference to the running service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String key = "STATUS";
			if (prefs.contains(key))
			{
				// valueOf throws if the stored text is not a PlaylistStatus constant name.
				String statusValue = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValue);
			}
		}

		return status;
	}

	/**
	 * Extra which specifies the id for an array resource holding the types of the tracks.
	 *
	 * @return the extra key name
	 */
	private static String getExtraTrackTypesResId()
	{
		return EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	}

	/**
	 * Extra which specifies the id for an array resource holding the titles of the tracks.
	 *
	 * @return the extra key name
	 */
	private static String getExtraTracks()
	{
		return EXTRA_PREFIX + "extra.TITLES_RES_ID";
	}

	/**
	 * Intent to fire with extras: the playlist state.
	 *
	 * @return the action name
	 */
	private static String getActionError()
	{
		return ACTION_PREFIX + "broadcast.ERROR";
	}

	/**
	 * Extra which specifies whether the expanded playlist is saved after expanding.
	 *
	 * @return the extra key name
	 */
	static String getExtraSaveAfterExpanding()
	{
		return EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 * Intent to fire with extras: loaded playlist identifier
	 *
	 * @return the action name
	 */
	private static String getActionPlaylistLoaded()
	{
		return ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	}

	/**
	 * Intent to fire with extras: playlist not found/not loaded
	 *
	 * @return the action name
	 */
	static String getActionPlaylistNotLoaded() {
		return ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	}

	/**
	 * Intent to fire with extras: expanded playlist identifier
	 *
	 * @return the action name
	 */
	static String getActionPlaylistExpanded() {
		return ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	}

	/**
	 * Intent to fire with extras: saved playlist file name.
	 *
	 * @return the action name
	 */
	static String getActionPlaylistSaved() {
		return ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	}

	/**
	 * Intent to fire with extras: current status
	 *
	 * @return the extra key name
	 */
	private static String getExtraStatus()
	{
		return EXTRA_PREFIX + "extra.STATUS";
	}

	/**
	 * The broadcast carries the status field, so setStatus must run before this call for the extra
	 * to be current.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionError());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraStatus(), status.name());
		if (filename != null) {
			intent.putExtra(getExtraFilename(), filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPlaylistId(), playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the playlist to the named file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		PlaylistStatus failStatus = null;
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && (filename != null && !"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Overwrites any loader left from a load, so a later cancel reaches this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);

					// playlist saved successfully
					setStatus(PlaylistStatus.SAVED);

					// Broadcast success
					Intent intent = new Intent();
					intent.setAction(getActionPlaylistSaved());
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(getExtraFilename(), filename);
					broadcastManager.sendBroadcast(intent);

				}
				catch (IOException e)
				{
					e.printStackTrace();
					failStatus = PlaylistStatus.ERROR_SAVING;
				}
			}
		}
		else
		{
			failStatus = PlaylistStatus.ERROR_SAVING;
		}

		if(failStatus != null)
		{
			// Playlist saving failed
			setStatus(failStatus);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field used by broadcasts and the shared-preference copy read by getStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				// Ensure status is up to date in shared preferences, in case a context
				// calls getStatus during the status update
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus from another context sees the new
				// value at once.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the current playlist in the playlist manager
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist for the playlist manager.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio106840_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Checks if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean isExpanding = (getStatus(context) == PlaylistStatus.EXPANDING);
		return isExpanding;
	}

	/**
	 * Checks if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean isLoadingOrExpanding = (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}

	/**
	 * Checks if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		boolean isSavingOrExpanding = (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running even while the service is being destroyed.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so even a bad request briefly reports
				// LOADING.
				setStatus(PlaylistStatus.LOADING);
				// load the playlist from the named file
				final String filename = intent.getStringExtra(getExtraFilename());

				// Max age specified on load - 0 = ignore the age of file
				long defMaxAge=24L * 60L * 60 * 1000;
				// Defaults to one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAgeMS = intent.getLongExtra(getExtraMaxAge(), defMaxAge);

				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// Check if it's still OK to broadcast events (eg. not cancelled before loading completed)
					if(cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPlaylistLoaded());
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// set the newly loaded copy as the currently selected playlist
								currentPlaylist = playlist;
								broadcastIntent.putExtra(getExtraFilename(), filename);
								broadcastIntent.putExtra(getExtraPlaylistId(), playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPlaylistNotLoaded());
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status holds NOT_FOUND, STALE, ERROR_LOADING or still LOADING,
							// depending on how loadPlaylist ended.
							broadcastIntent.putExtra(getExtraStatus(), status.name());
							broadcastIntent.putExtra(getExtraFilename(), filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// expand the current playlist
				final Playlist playlist = currentPlaylist;

				if(playlist != null)
				{
					String playlistId = playlist.id;

					// get the parameters
					final int filesResId = intent.getIntExtra(getExtraFilesResId(), 0);
					final int tracksResId = intent.getIntExtra(getExtraTracks(), 0);
					final int subtitlesResId = intent.getIntExtra(getExtraSubtitlesResId(), 0);
					final int trackTypesResId = intent.getIntExtra(getExtraTrackTypesResId(), 0);
					// Under EXPAND this extra names the file to save to, not a file to load.
					final String savePlaylistFilename = intent.getStringExtra(getExtraFilename());
					boolean saveAfterExpansionBool = intent.getBooleanExtra(getExtraSaveAfterExpanding(), false);

					// an empty file name disables saving
					if("".equals(savePlaylistFilename))
					{
						saveAfterExpansionBool = false;
					}

					Playlist expandedPlaylist = null;

					// Check if it's still OK to start building playlist
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						// check if we have a playlist already loaded to build from
						if(playlist != null)
						{
							// Get the resources handle for reading the arrays in to create the playlist
							Resources resources = getResources();
							if(resources != null)
							{
								// Prepare for building
								this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

								if(this.expander != null)
								{
									// Build the playlist
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(tracksResId);
									final String[] subtitles = resources.getStringArray(subtitlesResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);


									this.expander.folder = playlist.folder;
									this.expander.description = playlist.description;
									this.expander.author = playlist.author;
									this.expander.info = playlist.info;
									// The builder receives four parallel arrays, so each resource
									// must list its tracks in the same order.
									expandedPlaylist = this.expander.addTracks(filenames, titles, subtitles, trackTypes).build();
								}
							}
						}
					}


					// Check if it's still OK to broadcast events
					if(this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// The audio service gets the pre-expansion playlist; currentPlaylist
							// is switched to the expanded copy just after.
							AudioService.onPlaylistExpanded(playlist);

							if(expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPlaylistExpanded());
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// set the newly expanded copy as the currently selected playlist
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(getExtraPlaylistId(), expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// save the expanded playlist if requested
							if(saveAfterExpansionBool)
							{
								// Saving runs on this same worker thread, so SAVED or ERROR_SAVING
								// follows the EXPANDED broadcast.
								savePlaylist(expandedPlaylist, savePlaylistFilename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds at the moment, which may be the expanded
				// copy.
				final Playlist playlist = currentPlaylist;

				// save the current playlist to the file named by the intent extra
				final String filename = intent.getStringExtra(getExtraFilename());
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Cancel is acted on here, on the main thread, because onHandleIntent only runs after
			// the current task ends.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// signal the running tasks to cancel
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels the loader and expander again when
				// they are still active.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but reaches only the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
