/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound AudioService and AudioCacheService through start-service intents, while
 * reflecting their local broadcasts in the play, pause, time and title controls. onStart binds
 * both services and registers three local-broadcast receivers, and onStop saves the playlist,
 * unbinds and unregisters, so any code reading audioService or audioCacheService must allow null.
 * The playlist either comes straight from resource arrays in onCreate or arrives later from
 * Radio106906_PlaylistManager as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast, and
 * syncServicePlaylist keeps the service's copy and index in step with it. Row context menus, the
 * options menu and button clicks lead to playback, caching, sharing, a track-info dialog fed by
 * background tasks, and a ringtone chain that passes through write-settings and storage
 * permissions.
 */
package net.mivorio.dev260045.app480537;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's row click and row context-menu callbacks,
 * which is why refreshAdapter passes this activity to the PlaylistAdapter constructor three times.
 */
public class Radio106906 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Turns the audio service's local broadcasts into UI updates. onStart registers it for
     * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and
     * onStop unregisters it, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts from the audio service are shared by every player screen, so this screen
            // ignores them unless the service holds a playlist that isSamePlaylist this one.
            if (!isPlayingOurPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                // While a new track prepares, the title is taken from the service and the pause
                // button is shown because play was requested. Blinking stops, and the seek bar and
                // time go back to zero before the first POSITION_CHANGED arrives.
                case Preparing:
                    if (audioService != null)
                    {
                        String s = audioService.getNowPlayingText();
                        setTrackTitle(s);
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Stopped resets progress and shows the play button. The title is blanked unless
                // it currently shows the no_track text, so a "no track" notice survives a stop and
                // a track title does not.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                // refreshPlaybackUi re-reads the time from the service and schedules
                // progressUpdater, so polling resumes as soon as playback does.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused shows the play button again and starts blinkTimer, which flashes the time
                // text until stopBlinking is called.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // The whole list is redrawn after any state change so that each row is rebound
                // against the new playback state.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches format the SEEK_POSITION extra with TimeFormatter. The seek bar is
                // moved only once it has been looked up: that lookup happens lazily in
                // resetProgress, and onStop clears it again.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String position = TimeFormatter.format(seekPosition);
                    setTimeText(position);
                }
                else
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    String position = TimeFormatter.format(seekPosition);
                    setTimeText(position);
                }
            }
            else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows the no_track string. Otherwise, if the service is
                // stopped and the title shows anything other than no_track, the title is blanked
                // rather than showing stale text. Example: text "Song" arrives while Stopped and
                // the title reads "Song", so the title becomes "".
                if (s == null || s.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        s = "";
                    }
                }
                setTrackTitle(s);
            }
            else if ("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action))
            {
                // Only a non-null message replaces the title; the play and pause buttons keep
                // their current visibility.
                String message = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Handles results from Radio106906_PlaylistManager. A load either delivers a playlist or falls
     * back to expanding from resources, and an expansion delivers a playlist and ends the refresh
     * animation. The playlist itself is read from the manager's static getLoadedPlaylist, not from
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. The explicit setPlaylist below runs only
                // if the service had no playlist or held the one shown until now, so a playlist
                // that another screen placed in the service is left alone.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // At this point getDefaultShuffleMode still sees the previous playlist (or the
                // service's mode if there was none), so shuffle carries over while repeat is
                // always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist loadedPlaylist = Radio106906_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field already points to the new list, so
                    // its equals check compares the service's list with the new one.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Only the load path saves here; the expand request already asked the manager
                    // to save through SAVE_AFTER_EXPANDING. savePlaylist also puts this playlist
                    // back into the manager's static slot.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If the service is paused on this playlist, the time keeps blinking after the
                    // list swap, just as it did before.
                    if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so one is built by expanding the resource
                // arrays. The result comes back later as PLAYLIST_EXPANDED.
                requestPlaylistExpand();
            }
            else if ("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Performs the same handover as PLAYLIST_LOADED but without the save and the
                // playback UI refresh. The refresh animation stops whether or not a playlist
                // arrived.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                Playlist loadedPlaylist = Radio106906_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // work: it ends the refresh animation that requestPlaylistExpand started. Load and
                // save errors change nothing on screen.
                String strStatus = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (strStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status)
                    {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Runs off the main thread to reconcile the cache service's per-track records with the files
     * on disk and with what the audio service is playing. Every input is read through host, which
     * must be assigned before execute. It returns whether any record changed, so onPostExecute
     * redraws only when needed. Both loops check isCancelled, so the cancel(true) in onStop ends a
     * run early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio106906 host;
        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Redraws only when the run finished without cancellation, something changed, and the
            // list still exists.
            if (!isCancelled() && changed && host.listView != null)
            {
                RecyclerView.Adapter adapter = host.listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean statusChanged = false;
            if (host.playlist != null && host.audioCacheService != null)
            {
                // Both flags are read once per run from NetworkUtils. When storageReady is false,
                // every downloaded flag is cleared and every DOWNLOADED state drops to NONE,
                // whatever is on disk.
                boolean storageReady = NetworkUtils.isConnected();
                boolean autoDownload = NetworkUtils.isUnmetered();
                if (host.audioService != null)
                {
                    // Playback-related states apply only when the service holds this playlist.
                    // Otherwise currentItem is AudioItem.empty(), and each item's isSameAs check
                    // compares against that.
                    boolean isLoaded = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = isLoaded ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (host.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                // Repairs the downloaded flag against the disk. A flagged item
                                // whose file is missing (or whose storage is not ready) loses the
                                // flag. An unflagged item in state DOWNLOADED gains the flag if
                                // its file exists, or falls back to NONE if it does not.
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReady && host.cacheFileExists(cacheItem.fileName)))
                                    {
                                        host.audioCacheService.setItemDownloaded(url, false);
                                        statusChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && host.cacheFileExists(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                                // A QUEUED item starts downloading only when autoDownload holds
                                // and the item is cacheable and not a live stream. A PLAYING or
                                // STREAMING record that is not the loaded current track is marked
                                // STOPPED, so a row the service has left stops looking active.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        host.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(isLoaded && isCurrentItem))
                                {
                                    host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    statusChanged = true;
                                }
                            }
                            // The current track's record is then set from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and untouched when
                            // stopped. This step runs even if the cache service does not track
                            // that url.
                            if (isLoaded && isCurrentItem)
                            {
                                if (host.audioService.isPlaying())
                                {
                                    if (host.audioService.isStreaming())
                                    {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    statusChanged = true;
                                }
                                else if (host.audioService.isPaused())
                                {
                                    host.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the downloaded-flag repair runs, and
                    // playback states are left as they are.
                    int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (host.audioCacheService.isTracked(url))
                            {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (!(storageReady && host.cacheFileExists(cacheItem.fileName)))
                                    {
                                        host.audioCacheService.setItemDownloaded(url, false);
                                        statusChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageReady && host.cacheFileExists(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setItemDownloaded(url, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    statusChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(statusChanged);
        }
    }
    /**
     * The running cache reconciliation, if any. onStop cancels it and drops the reference.
     */
    private Radio106906.CacheSyncTask cacheSyncTask;
    /**
     * Key in the activity's own preferences for the first fully visible row. savePlaybackState
     * writes it and refreshAdapter reads it back to restore the scroll position.
     */
    private static final String LIST_POSITION = "listIndex";
    /**
     * Group ids for row context-menu items. onContextItemSelected switches on the group id, while
     * the item id carries the row position.
     */
    private static final int AUDIO_MENU_GROUP_RINGTONES = 1;
    private static final int AUDIO_MENU_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_MENU_GROUP_ALARM = 3;
    private static final int AUDIO_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_MENU_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_MENU_GROUP_CACHE = 11;
    private static final int AUDIO_MENU_GROUP_CACHE_GET = 12;
    private static final int AUDIO_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int AUDIO_MENU_GROUP_PLAY_NOW = 14;
    private static final int AUDIO_MENU_GROUP_PLAY_LATER = 15;
    private static final int AUDIO_MENU_GROUP_PAUSE = 16;
    private static final int AUDIO_MENU_GROUP_STOP = 17;
    private static final int AUDIO_MENU_GROUP_SET_EMPTY = 18;
    private static final int AUDIO_MENU_GROUP_CACHE_DELETE = 19;
    /**
     * Request codes for the storage permission. They double as pendingRequestCode values, so the
     * permission result and the settings return both know which sound type was asked for.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean enabled = true;
    /**
     * Shared by every instance and consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Starts at -1 and is replaced in onCreate by AppStrings.getAppNameRes. It is later passed to
     * AppStrings.getAppName whenever a share needs the app name.
     */
    int defaultAccentColor = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * This field and pendingTrackIndex carry a ringtone request across permission dialogs and the
     * settings screen. -1 means nothing is pending, and every path that finishes or abandons the
     * request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Replaced on each onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType streamType = PlayerType.STREAM;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme. The starting value stays only when neither a theme text color
     * nor an accent color is supplied.
     */
    private int themeColor = -536870913;
    private int themeTextColor = -536870913;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound is set by the connection callback, and serviceBinding marks a bind request that
     * is still pending, so onStart does not bind twice before the first connects. onStop clears
     * both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Tracks whether cacheServiceConnection is connected, so onStart binds and onStop unbinds only
     * once.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LoaderTask cacheServiceHolder;
    /**
     * Gates for the ringtone, notification and alarm actions. The context menu adds an item, and
     * onContextItemSelected acts on it, only while the matching flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the row share action. shareActionShown decides whether the toolbar share
     * item is shown as an action or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareActionShown = true;
    /**
     * Phase flag that blinkTimer's runnable applies to the time view and then flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so the track-info callbacks
     * post their dialog work through it to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Taken from the AutoPlayTrack intent extra. It is played once when both the playlist and the
     * service are ready (in refreshAdapter or onServiceConnected) and then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be open. It is saved with the instance state
     * and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. onPrepareDialog starts the fetch from it, and it is
     * saved so that a fetch interrupted by rotation can be restarted.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Url that isNewBadHtml compares against; a live item whose url equals it skips the network
     * fetch. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 is played once the service and playlist are ready, and the flag is then
     * cleared.
     */
    private boolean autoPlayFirstPending;
    /**
     * Saved with the instance state. A fresh onCreate sets it from Playlist.isExpandable, and it
     * decides whether onRestart and onStop talk to the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has not been built or
     * has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is saved across configuration changes.
     */
    private boolean needRefreshAction;

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Asks Radio106906_PlaylistManager to build the playlist from the four resource arrays and to
     * save it afterwards; the manager answers with PLAYLIST_EXPANDED or ERROR. Before the service
     * starts, the manager's static slot is seeded with an empty playlist carrying this screen's
     * folder, modes and class-name id, the same folder and id that onCreate uses when it builds a
     * playlist directly. The refresh animation runs until the receiver stops it.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106906_PlaylistManager.class);
        Playlist.PlaylistBuilder newBuilder = new Playlist.PlaylistBuilder(this);
        newBuilder.folder = "Radio106906/radio_playlist_480537_260045_106906";
        newBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        newBuilder.shuffleMode = getDefaultShuffleMode();
        newBuilder.repeatMode = Playlist.RepeatMode.OFF;
        newBuilder.id = getClass().getName();
        Radio106906_PlaylistManager.setLoadedPlaylist(newBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106906_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106906_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106906_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106906_track_types);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106906_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Shows playlist in the list: it creates the PlaylistAdapter on first use and swaps its
     * playlist afterwards, scrolls to the row saved by savePlaybackState, and then runs any
     * pending auto-play. It returns early when the list does not exist. The auto-play part needs
     * both playlist and audioService; otherwise it waits for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (listView == null)
        {
            return;
        }
        if (listView.getAdapter() == null)
        {
            listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106906));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is the activity's private preferences file. With no saved value, the
        // list scrolls to row 0.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null)
        {
            int listIndex = preferences.getInt(LIST_POSITION, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only if the service is stopped, or is paused on a
                // different playlist, so a track the user is already playing is not restarted.
                boolean isNew = audioService.isStopped() || (audioService.isPaused() && !isLoaded);
                if (isNew)
                {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is consumed once, whether or not it played.
                autoPlayTrackIndex = -1;
            }
            else
            {
                // With no explicit index, nothing plays unless autoPlayFirstPending is set, and
                // that flag is cleared after one attempt.
                if (!autoPlayFirstPending)
                {
                    return;
                }
                boolean isLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isNew = audioService.isStopped() || (audioService.isPaused() && !isLoaded);
                if (isNew)
                {
                    playTrack(0);
                }
            }
            autoPlayFirstPending = false;
        }
    }
    /**
     * Opens a fixed-name preferences file rather than the activity's own, so the shuffle and
     * repeat choices are stored under that name for any code that opens it.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", MODE_PRIVATE);
    }
    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }
    /**
     * Writes the first completely visible row, the player state name and the current index to the
     * activity's preferences; nothing is written when layoutManager is null.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. commit() writes synchronously, so the data is on disk before onPause returns.
     */
    private void savePlaybackState()
    {
        int currentPosition = -1;
        if (layoutManager != null)
        {
            currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1)
            {
                currentPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_POSITION, currentPosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when the service is bound, a playlist is loaded here, and the service holds a
     * playlist that isSamePlaylist it.
     */
    private boolean isPlayingOurPlaylist()
    {
        boolean isLoaded = audioService != null && playlist != null &&
                           playlist.isSamePlaylist(audioService.getPlaylist());
        return isLoaded;
    }
    // Copies the service's current track position into a freshly loaded playlist before handing it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
            {
                Playlist.prepare();
                // Index carry-over only happens when the service's playlist is not the very object
                // shown but has the same identity as the new one. A different
                // identity returns with the service untouched.
                if (!svcPlaylist.equals(playlist))
                {
                    if (!svcPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first with indexOf and then with indexOfUri. Example: the service plays the
                    // item it had at index 4, the new list moved it to 2, so index becomes 2.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range indexes, so a missing track leaves the
                    // new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the index carry-over was skipped, so the
                // new list reports the service's playerState, which savePlaybackState later stores
                // by name.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Unless the method returned early, the service now holds newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * the path the cache service maps the name to.
     */
    private boolean cacheFileExists(String file)
    {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getCachePath(file)).exists();
    }
    /**
     * Second step of the ringtone chain, reached once write-settings access exists. It records the
     * request, then either sets the sound at once if storage write is already granted, or asks for
     * the permission, showing an explanation dialog first when the platform says to. A granted
     * request continues in onRequestPermissionsResult using pendingTrackIndex.
     */
    private void requestSetSoundPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pendingRequestCode, so the permission result can
                            // tell which sound type was requested.
                            ActivityCompat.requestPermissions(Radio106906.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        // The negative button drops the pending request.
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                int titleResId = R.string.file_save_permission_request;
                String permissionMessage = getString(titleResId);
                showPermissionDialog(permissionMessage, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Permission already held: the request code selects the RingtoneManager type, and an
            // unknown code does nothing. The pending pair is cleared either way.
            switch (requestCode)
            {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Before API 23 write-settings access is granted at install, so only API 23 and later check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * First step when write-settings access is missing. It explains the need in a dialog, and OK
     * opens the system write-settings screen for this package with REQUEST_WRITE_SETTINGS.
     * onActivityResult resumes from pendingRequestCode and pendingTrackIndex, which is why they
     * are stored before the dialog appears.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        int titleResId = R.string.write_settings_permission_request;
        String permissionMessage = getString(titleResId);
        showPermissionDialog(permissionMessage, listener, cancelListener);
    }
    /**
     * Both buttons share listener, which tells them apart by its which argument. Back presses and
     * outside touches go to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    /**
     * True for a non-null url that differs from lastBadHtml; a null url never counts as new.
     */
    private boolean isNewBadHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }
    /**
     * Content of the track-info dialog. The fetch callbacks fill these fields before showDialog,
     * and onPrepareDialog reads them. They are saved and restored with the instance state so the
     * dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Reuses one Toast, so a quick series of mode changes replaces the visible text instead of
     * queuing toasts. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Looks up the time view on first use and caches it, so later calls from the receivers and
     * progressUpdater write through the cached view.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }
    /**
     * When accentColor is -1, themeColor is taken from the text color of the toolbar_theme
     * attribute's theme if one is set, and otherwise stays unchanged. Any other value is used
     * directly. themeTextColor is then derived as a tint of themeColor under that theme. The play,
     * pause and stop icons are tinted, and the title and time text colored, with themeColor; views
     * missing from the layout are skipped.
     */
    private void applyToolbarTheme(int accentColor)
    {
        if (accentColor == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            themeColor = accentColor;
        }
        themeTextColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            themeTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * A swatch of -1 leaves the controls' background unchanged. The accent is always passed on, so
     * an accent of -1 falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int accentColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }
    /**
     * Returns from the system write-settings screen. If access is now granted and a request is
     * still pending, the chain continues to the storage-permission step; if access is still
     * missing, the pending request is dropped. Other request codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestSetSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Final step of the ringtone chain. It checks, in order, that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream, and, for the ringtone
     * type only, that the device is a phone. Each failed check shows a long toast. On success it
     * hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // isValidIndex guards the index, so a stale track index gives the "could not get item"
                // message rather than an exception.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean cellularPhone = isCellularPhone();
                    if (!cellularPhone)
                    {
                        if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Last text given to setTrackTitle. The receivers compare it with the no_track string, and it
     * is saved as StatusText so that onCreate can restore the title.
     */
    private String statusText;
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    /**
     * Makes position the playlist's current index. If the adapter has an item there and the
     * service is bound, it hands the playlist to the service and sends the play action with
     * TRACK_INDEX. trackTitleView is cleared so the next refreshPlaybackUi reads the title from
     * the service again. If serviceBound is false, the play intent is also bound and
     * onServiceConnected refreshes the controls; otherwise they refresh at once.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem selectedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
        selectedItem = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Downloads are not played from the cache for this request.
                audioService.setCacheEnabled(false);
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position);
                startService(play);
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }
    /**
     * Maps the three RingtoneManager types to display names. Any other type throws, so callers
     * must pass one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE reports false, and that
     * both hides the ringtone item and blocks setting a ringtone.
     */
    private boolean isCellularPhone()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isCellularPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isCellularPhone;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later, which covers
     * requests made in onCreate before the menu is built.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    /**
     * Clears the flag in both cases, so a stop that arrives before the menu exists also cancels a
     * deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Updates the controls only when the service plays this playlist. With a current track, the
     * title is set only if trackTitleView has not yet been looked up (playTrack and onStop clear
     * it). The time comes from getPosition, where -1 shows as 0:00, and while playing
     * progressUpdater is scheduled one second ahead. The play/pause pair then follows isPlaying.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlayingOurPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
                setTimeText(timeText);
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Shows pause and hides play only when nowPlaying is true and the service holds this playlist;
     * in every other case play is shown. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean nowPlaying)
    {
        boolean isPlayingMyPlaylist = nowPlaying && isPlayingOurPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingMyPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingMyPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Stops blinkTimer and forces the time visible, so a stop during the hidden phase does not
     * leave the time invisible. It does nothing before timeCurrentView has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }
    /**
     * The only place the seek bar is looked up. It zeroes the bar and the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }
    /**
     * Each tick applies blinkVisible to the time view and then flips it, so successive ticks
     * alternate between visible and invisible. The tick interval belongs to BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (Radio106906.this.timeCurrentView != null)
            {
                if (Radio106906.this.blinkVisible)
                {
                    Radio106906.this.timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    Radio106906.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio106906.this.blinkVisible = !Radio106906.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service position, moves the seek bar when it exists, and shows the formatted time.
     * It then re-posts itself one second later while the service is playing, so polling ends on
     * its own after a pause or stop. A position of -1 resets the display to 0:00. Once
     * audioService is null it does nothing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        String position = TimeFormatter.format(currentPosition);
                        setTimeText(position);
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        String position = TimeFormatter.format(currentPosition);
                        setTimeText(position);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connect, stores the service and refreshes the controls, then reconciles playlists. If the
     * service holds a non-empty playlist with the same identity, this screen adopts the service's
     * object so both share one list and one index. If the service holds no playlist or an empty
     * one, it receives this playlist. A non-empty playlist from another screen is left in place.
     * Pending auto-play runs last.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(svcPlaylist))
                    {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }
                if (autoPlayTrackIndex >= 0)
                {
                    // As in refreshAdapter, an explicit index plays only when the service is
                    // stopped, or paused on another playlist. The autoPlayFirstPending branch
                    // plays track 0 without that check.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirstPending = false;
                }
                else if (autoPlayFirstPending)
                {
                    playTrack(0);
                    autoPlayFirstPending = false;
                }
            }
        }
        // Called when the service's process goes away, not on unbindService. Only the bound flag
        // is cleared; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Stores the cache service, then calls selectFile with audio_cache.dat before loadAndMerge
     * with this screen's own file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio106906_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };
    /**
     * Saves the scroll row and player state each time the screen leaves the foreground, then
     * clears retainingInstance.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Saves the track-info dialog's content and flags, the pending fetch item if there is one, the
     * refresh-menu flags and the title text. The scroll offset is read from the dialog's scroll
     * view and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    /**
     * Marks that the activity is being recreated for a configuration change, then delegates.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Dispatches row context-menu actions. Every known group returns true, even when a missing
     * playlist, item or service means nothing happens, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each context menu item carries the row position as its id and the action as its group id
        // (see onCreateTrackContextMenu).
        int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
            // The fetch itself starts in onPrepareDialog from gettingTrackInfoItem, so the item
            // must be stored before showDialog is called.
            case AUDIO_MENU_GROUP_TRACK_INFO: // Track information
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        boolean isLive = audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case AUDIO_MENU_GROUP_RINGTONES: // Set as ringtone
                // Each sound type needs write-settings access first. When that access already
                // exists, the chain goes straight to the storage-permission step.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
                }
                return true;
            case AUDIO_MENU_GROUP_NOTIFICATION: // Set as notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    }
                }
                return true;
            case AUDIO_MENU_GROUP_ALARM: // Set as alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestSetSoundPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                    }
                }
                return true;
            case AUDIO_MENU_GROUP_SHARE: // Share
                if (shareAllowed)
                {
                    Intent share = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The row's title text is sent as plain text through ACTION_SEND.
                            String text = buildTrackTitle(audioItem);
                            if (text.length() == 0)
                            {
                                String appTitle = AppStrings.getAppName(this, defaultAccentColor);
                                text = getString(R.string.listening_to, appTitle);
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null)
                    {
                        startActivity(share);
                    }
                }
                return true;
            // Download and play. The play intent is wrapped in a PendingIntent that the cache
            // service is given for after the download, carrying the playlist id, the manager's
            // action prefix, the title if it is non-empty, and a second PendingIntent that reloads
            // the saved playlist file.
            case AUDIO_MENU_GROUP_CACHE: // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntent matching ignores extras, so a reused code could hand back
                        // an earlier intent carrying another track's extras.
                        int id = RequestCodes.next();
                        Playlist playlist = Radio106906.this.playlist;
                        String title = audioItem.title;
                        Intent play = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position);
                        play.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                        {
                            play.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", playlist.id);
                        }
                        play.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio106906_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            play.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                        }
                        Intent load = Radio106906_PlaylistManager.createLoadIntent(this, "Radio106906_playlist.json");
                        play.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, id, play, 0);
                        if (playIntent != null)
                        {
                            // When the cache service is not bound, the same request goes out as a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent download = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                                download.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                download.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", playIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Queues a download without autoplay. Items that are not cacheable, and live streams,
            // are skipped silently.
            case AUDIO_MENU_GROUP_CACHE_GET: // Queue for download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent download = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                                download.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                }
                return true;
            case AUDIO_MENU_GROUP_CACHE_CANCEL: // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // PLAY_LATER falls through, so both groups play the row at once.
            case AUDIO_MENU_GROUP_PLAY_LATER: // Play Later
            case AUDIO_MENU_GROUP_PLAY_NOW: // Play Now
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service holds, so the menu of any other row does nothing.
            case AUDIO_MENU_GROUP_PAUSE: // Pause
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                return true;
            case AUDIO_MENU_GROUP_STOP: // Stop
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                return true;
            // Resets the row's saved progress in the cache to 0. For the current track of the
            // service's playlist the service position is reset too, and that path counts as
            // success even without a cache service. The list is redrawn only on success.
            case AUDIO_MENU_GROUP_SET_EMPTY: // Undo cache state
                if (audioService != null && playlist != null)
                {
                    boolean success = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        success = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            success = true;
                        }
                    }
                    if (success)
                    {
                        RecyclerView.Adapter adapter = listView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case AUDIO_MENU_GROUP_CACHE_DELETE: // Delete from cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent delete = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Builds share text from the title, followed by whichever of artist, album and year are
     * non-empty, in parentheses and comma separated, plus the uri for remote items. With no title,
     * the uri alone is used. Example: title Song, artist Band, album Live, no year gives "Song
     * (Band, Live)". The result is always formatted into listening_to, even when it is empty.
     */
    private String buildTrackTitle(AudioItem item)
    {
        String trackTitle = "";
        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String trackInfo = title;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfo = trackInfo + " (";
                    if (hasArtist)
                    {
                        trackInfo = trackInfo + artist;
                        if (hasAlbum)
                        {
                            trackInfo = trackInfo + ", " + album;
                        }
                        if (hasYear)
                        {
                            trackInfo = trackInfo + ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            trackInfo = trackInfo + album;
                            if (hasYear)
                            {
                                trackInfo = trackInfo + ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                trackInfo = trackInfo + year;
                            }
                        }
                    }
                    trackInfo = trackInfo + ")";
                }
                trackTitle = trackInfo;
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }
    /**
     * Builds the two managed dialogs. The track-info dialog inflates trackInfoView and keeps it
     * for onPrepareDialog and onSaveInstanceState; OK and cancel both clear showingTrackInfo. When
     * a fetch is running, cancelling the progress dialog stops the fetch and removes the dialog,
     * so the next showDialog creates it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
        default:
            return super.onCreateDialog(id);
        }
    }
    /**
     * Runs on every showDialog, and also when a managed dialog is re-shown after a configuration
     * change. That is why the fetch for gettingTrackInfoItem starts here and why a restored item
     * restarts it. Live streams go to ShoutcastInfoTask, assets to AssetInfoTask with an asset
     * file descriptor, and other items to StreamInfoTask. Each path ends by filling the trackInfo
     * fields and showing DIALOG_TRACK_INFO, which this method then fills from those fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
        case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    boolean isLive = item.type.isLiveStream();
                    if (isLive)
                    {
                        // A live url equal to lastBadHtml skips the network and goes straight to
                        // fetchTrackInfo with ShoutcastInfo.empty(), which shows only the title
                        // and description. Both callback outcomes go through fetchTrackInfo, with
                        // an error passing null info.
                        if (isNewBadHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.DialogListener()
                            {
                                @Override
                                public void onShoutcastInfo(final ShoutcastInfo info)
                                {
                                    fetchTrackInfo(item, info);
                                }
                                @Override
                                public void onStatus(String error, int code)
                                {
                                    fetchTrackInfo(item, null);
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            break;
                        }
                        fetchTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }
                    gettingTrackInfoItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            // A null result is treated like a failed fetch.
                            if (info == null) { onStreamInfoError(null); return; }
                            gettingTrackInfoItem = null;
                            trackInfoTask = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String stationName = info.title;
                                        long bitrate = info.bitrate;
                                        long duration = info.duration;
                                        String description = item.description;
                                        String mimeType = info.mimeType;
                                        // Example: a bitrate of 128000 gives 128 and shows
                                        // "128Kbps", while a bitrate under 1000 rounds to 0 and
                                        // shows "?". A duration of 0 or less shows
                                        // duration_not_available.
                                        String durationStrTemp = duration > 0 ? TimeFormatter.format((int)duration) : getString(R.string.duration_not_available);
                                        long bitrateKbps = bitrate / 1000;
                                        if (bitrateKbps <= 0) bitrateKbps = -1;
                                        String _description = getString(R.string.metadata_duration_mime_bitrate, durationStrTemp, mimeType != null ? mimeType : "?", bitrateKbps != -1 ? "" + bitrateKbps + "Kbps" : "?");
                                        // The item's own description follows on a new line when it
                                        // is not blank.
                                        if (description != null && description.trim().length() > 0)
                                        {
                                            _description = _description + System.getProperty("line.separator") + description;
                                        }
                                        trackInfoTitle = stationName;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = _description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        public void onStreamInfoError(String error)
                        {
                            gettingTrackInfoItem = null;
                            trackInfoTask = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // A blank item title falls back to the uri, and the
                                        // description shows metadata_error.
                                        String filePath = item.title;
                                        if (filePath.trim().length() == 0)
                                        {
                                            filePath = item.uri;
                                        }
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = filePath;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = getString(R.string.metadata_error);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        isNewBadHtml(item.uri);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String file = item.uri;
                            // Asset paths are relative to the playlist folder: uri a.mp3 in folder
                            // F opens F/a.mp3. An empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : "Radio106906/radio_playlist_480537_260045_106906";
                            if (folder != null && !"".equals(folder))
                            {
                                file = folder + "/" + file;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        }
                        catch (IOException e)
                        {
                            // If openFd fails, for example for a missing or compressed asset, the
                            // same error dialog as a failed fetch is shown on the handler thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        String filePath = item.title;
                                        if (filePath.trim().length() == 0)
                                        {
                                            filePath = item.uri;
                                        }
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = filePath;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = getString(R.string.metadata_error);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                        isNewBadHtml(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // With no pending item, the info dialog opens with the title Unknown and the
                    // error text.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                trackInfoTitle = "Unknown";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = getString(R.string.metadata_error);
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        // Fills each section from the trackInfo fields and hides its heading, divider and text
        // when the value is null or empty. A missing title shows track_has_no_title instead.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    String tempString = trackInfoTitle;
                    if (tempString == null || tempString.length() == 0)
                    {
                        tempString = getString(R.string.track_has_no_title);
                    }
                    text.setText(tempString);
                }
                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null)
                    {
                        artist.setVisibility(View.GONE);
                    }
                }
                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null)
                    {
                        album.setVisibility(View.GONE);
                    }
                }
                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null)
                    {
                        year.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null)
                    {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                // Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable, so it runs after the new
                        // text has been laid out and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null)
                    {
                        description.setVisibility(View.GONE);
                    }
                }
            }
            break;
        }
    }
    /**
     * Clears the fetch state, then on the handler's thread closes the progress dialog and shows
     * the info dialog for item. With real station info, the title gains the current song after a
     * blank line and the station figures fill the shoutcast section. With null info, or the object
     * ShoutcastInfo.empty() returns, only the item's title and description are shown. Example:
     * item title Radio and song Tune give Radio, a blank line, then Tune.
     */
    private void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String result = "";
                    String separator = System.getProperty("line.separator");
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String stationName = info.getSongTitle();
                        if (stationName.length() > 0)
                        {
                            trackInfoTitle = item.title + separator + separator + stationName;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status value counts as online.
                        int statusId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusId);
                        String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        // The figures are joined one per line: status, current and unique
                        // listeners, peak, maximum, then bitrate.
                        result = status + separator + current + separator + peak + separator + max + separator + bitrate;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = result;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Inflates the radio controls into the music_controls stub, wires the buttons and the list,
     * restores saved dialog and menu state, reads AutoPlayTrack, then picks the playlist source.
     * While the manager is loading or expanding, the screen waits for its broadcast. An expandable
     * playlist is loaded from the saved file, which can fall back to expansion; otherwise it is
     * built from resource arrays at once. Services are bound in onStart, so auto-play runs in
     * whichever of refreshAdapter or onServiceConnected comes second.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio106906_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            int musicControlsLayoutId = R.layout.radio_controls;
            musicControlsStub.setLayoutResource(musicControlsLayoutId);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking a new one.
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1)
        {
            defaultAccentColor = AppStrings.getAppNameRes(this);
        }
        // Becomes true when the info dialog was open or a fetch was pending before recreation, and
        // is read below together with showingTrackInfo to choose the load age.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is restored immediately, before any service broadcast arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstPending = false;
        // playlistExpandable is computed here only on a fresh start; after recreation the saved
        // value stays. The refresh animation restarts only for an expansion in progress, not for a
        // plain load.
        if (Radio106906_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106906_track_types, R.array.Radio106906_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio106906_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106906_track_types, R.array.Radio106906_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A saved playlist up to a day old is reused unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable playlist is built directly from the four resource arrays, with
                // the class name as its id, the same id that requestPlaylistExpand uses.
                Playlist.PlaylistBuilder newBuilder = new Playlist.PlaylistBuilder(this);
                newBuilder.folder = "Radio106906/radio_playlist_480537_260045_106906";
                Playlist.PlaylistBuilder builder = newBuilder.addTracks(this,
                        R.array.Radio106906_track_files,
                        R.array.Radio106906_track_titles,
                        R.array.Radio106906_track_descriptions,
                        R.array.Radio106906_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getDefaultShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        // Records the current display rotation in displayRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Applies a theme color before any swatch arrives; -1 selects the toolbar theme's text
        // color.
        applyToolbarTheme(-1);
    }
    /**
     * Asks the manager to load the saved playlist file with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.action.LOAD", null, this, Radio106906_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106906_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Either shows the share item as an action or removes it. The refresh item is kept only when
     * needRefreshAction is set, and it is stored in refreshMenuItem so a deferred refresh
     * animation can start now. Without a refresh action, refreshMenuItem is null and the start and
     * stop helpers only touch the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Items not handled here, and the shuffle items even after their mode is applied, are offered
     * to super. The method returns true if either this code or super handled the item. The repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: // Refresh
                // The scroll position is saved before re-expanding, so refreshAdapter can return
                // to that row when the new playlist arrives.
                savePlaybackState();
                requestPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share: // Share (App)
                {
                    // Prefers the service's now-playing text when it has a current track, skipping
                    // the no_track placeholder and appending the uri of a remote item. Otherwise
                    // it uses the playlist's current item, and failing that an app-name message.
                    // Example: now playing "Song" from a remote item gives the listening_to text
                    // for Song, a space, then the uri.
                    String text = "";
                    if (audioService != null && audioService.hasCurrentTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote())
                        {
                            if (text.length() > 0)
                            {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = buildTrackTitle(playlist.getCurrentItem());
                    }
                    if (text.length() == 0)
                    {
                        String appTitle = AppStrings.getAppName(this, defaultAccentColor);
                        text = getString(R.string.listening_to, appTitle);
                    }
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(share);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }
        return true;
    }
    /**
     * Continues a storage-permission request with pendingTrackIndex when the first result is
     * granted; a denial or an empty result does nothing. The pending pair is cleared for every
     * code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String result = getString(R.string.Radio106906_activity_title);
        return result;
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }
    /**
     * Cancels a running info fetch, drops the pending item and releases the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * When the screen returns from being stopped, an expandable playlist is refreshed through the
     * manager: re-expanded when the last status was EXPANDED, reloaded with the one-day limit when
     * SAVED, and left alone for any other status.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio106906_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * and registers each of the three receivers once; onStop undoes all of this. Binding creates
     * the service if needed but does not deliver the intent as a start command. The final
     * refreshPlaybackUi shows the current state when the service is already connected, and
     * otherwise onServiceConnected does it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent play = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            play.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(play, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. It then resets visual
     * state: blinking stops with the time left visible, the cached title and seek bar views are
     * dropped so they are looked up again, and the refresh animation stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            if (!Radio106906_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkTimer != null) blinkTimer.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    /**
     * Loads the content ad again into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Builds the row menu only for a valid index. Each item's id is the row position and its group
     * is the action, and onContextItemSelected reads both. The ringtone item appears only on
     * phones.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularPhone())
            {
                menu.add(AUDIO_MENU_GROUP_RINGTONES, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(AUDIO_MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(AUDIO_MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(AUDIO_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Negative positions are ignored; any other position plays immediately.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Play hands the playlist to the service and plays its current index, or 0 when there is no
     * playlist. Prev and next go to the service when it is playing this playlist; otherwise they
     * only move the playlist's own index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null) return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                play.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                startService(play);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingOurPlaylist())
            {
                Intent previous = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previous);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingOurPlaylist())
            {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on getDefaultShuffleMode, then toasts
            // the new state.
            if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The mode starts from the playlist's, so each tap moves to the next one.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // The cycle goes OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and each step
            // toasts its label.
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }
    /**
     * The playlist reaches the manager through its static slot rather than the intent, so the slot
     * is set before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106906.PlaylistManager.action.SAVE", null, this, Radio106906_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106906_playlist.json");
        Radio106906_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    /**
     * Applies the mode to this playlist and to whatever playlist the service holds, stores its
     * name under PLAYLIST_MODE in the shared preferences file, and toasts text when given; menu
     * callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }
    /**
     * Sets the mode on the service and on this playlist, stores its name under REPEAT_MODE in the
     * shared preferences file, and toasts text when given; menu callers pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }
    /**
     * Delegates to the static parentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Reads the class names of the parent screens from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
