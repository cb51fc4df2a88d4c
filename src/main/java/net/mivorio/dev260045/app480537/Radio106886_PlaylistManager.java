/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in private shared preferences, so other components can query progress through
 * the static readers without binding to the service. The playlist being worked on is kept in a
 * static field: a successful load or expand sets it, and expand and save read it, so a load has to
 * come first. Cancel requests are handled in onStartCommand on the main thread, which lets them
 * interrupt work already running in onHandleIntent.
 */
package net.mivorio.dev260045.app480537;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio106886_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names; the extras below use their own, different
	 * prefix.
	 */
	private static final String PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app480537.Radio106886.PlaylistManager.";
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS",
     * which setStatus writes and readStatus reads.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "net.mivorio.dev260045.app480537.Radio106886.PlaylistManager";
    static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    static final String PLAYLIST_MANAGER_BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
    static final String PLAYLIST_MANAGER_BROADCAST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_MANAGER_BROADCAST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";

    static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME";
    static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.PLAYLIST_ID";
    static final String PLAYLIST_MANAGER_EXTRA_STATUS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS";
    /**
     * Only createLoadIntent sets this extra, and it sets it to 0, which turns off the age check in
     * loadPlaylist; a LOAD intent built without it falls back to one day in onHandleIntent.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that matches no enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
     * an expand.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Builds a LOAD request for startService; the zero max age means a cached playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio106886_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread. A new loader replaces it on every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static so the playlist outlives the service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Once set by a cancel request, it stays true for the rest of this instance, so any load or
     * expand it then handles reports a cancelled status.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio106886_PlaylistManager() {
        super("Radio106886_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a save in progress still
        // finishes after the service is destroyed. Loads and expansions are stopped.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here, not in onHandleIntent, because that method would only see the cancel after
        // the current request had finished. The intent still goes to super, so it is queued, and
        // onHandleIntent ignores it.
        if ((intent != null) && PLAYLIST_MANAGER_ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Falls back to one day in milliseconds (86,400,000) when the extra is absent.
            long maxAgeMilliSecs = intent.getLongExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            // A missing or empty filename fails at once; with a null filename the error broadcast
            // has no filename extra.
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Cancellation is checked only after loadPlaylist returns, so a cancelled load still
            // ends with CANCELLED_LOADING, whatever loadPlaylist returned.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_MANAGER_BROADCAST_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist get the new playlist. loadPlaylist has already set the
                    // status to FRESH.
                    currentPlaylist = playlist;
                    responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                    responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            } else {
                // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the loader reported failure without
                // throwing.
                Intent responseIntent = new Intent();
                responseIntent.setAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
                responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(responseIntent);
            }
            return;
        } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist that an earlier load or expand has put in
            // currentPlaylist.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The caller must supply all four string-array resource ids. A missing one reads as 0,
            // which getStringArray cannot resolve, so it throws Resources.NotFoundException.
            int filesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // The pre-expansion id is kept so that error broadcasts name the playlist whose
            // expansion failed.
            String oldId = playlist.id;
            // An empty filename turns the save off. A null filename passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
                return;
            } else {
                if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder reuses the current playlist's id and folder and copies its
                        // metadata. The tracks come from the four resource arrays, read element by
                        // element in parallel.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            playlistExpander.author = playlist.author;
                            playlistExpander.image = playlist.image;
                            playlistExpander.description = playlist.description;
                            playlistExpander.info = playlist.info;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
            }
            // A cancelled builder takes priority over any playlist it may still have built.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                String newId = expandedPlaylist.id;
                if (expandedPlaylist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the EXPANDED broadcast, and any save
                    // happens afterwards. That save changes the status to SAVING and then SAVED or
                    // ERROR_SAVING and sends its own broadcast.
                    currentPlaylist = expandedPlaylist;
                    responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newId);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldId);
            }
            return;
        } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds now; when it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
            // Do nothing
        }
    }

    /**
     * The status extra is always sent; the filename and id extras only when non-null. The callers
     * in onHandleIntent pass the playlist id from before expansion as the second argument.
     */
    private void broadcastError(String filename, String newId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_STATUS, status.name());
        if (filename != null) {
            responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
        }
        if (newId != null) {
            responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID, newId);
        }
        broadcastManager.sendBroadcast(responseIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before the loader is assigned, so a concurrent onDestroy sees SAVING
            // and leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent responseIntent = new Intent();
                responseIntent.setAction(PLAYLIST_MANAGER_BROADCAST_SAVED);
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(responseIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null on a stale, missing, cancelled or failed load, with the reason left in status
     * where one is set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load runs, so the time spent loading does not count
                // towards the playlist's age.
                long epoch = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    long age = epoch - playlistLoader.timestamp;
                    // A maxAge of zero or less accepts any timestamp. For example, with maxAge
                    // 86,400,000 and a timestamp 90,000,000 ms before epoch, the age exceeds the
                    // limit and the result is STALE. A timestamp later than epoch gives a negative
                    // age, which is also STALE.
                    if (maxAge > 0) {
                        if ((age < 0) || (age > maxAge)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // The playlist is read only after the age check passes, and AudioService is
                    // told about every playlist read this way.
                    playlist = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The field is updated first. commit writes synchronously on the calling thread, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
}
