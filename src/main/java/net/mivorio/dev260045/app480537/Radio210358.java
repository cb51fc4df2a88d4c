/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and hands playback
 * to a bound AudioService and downloads to a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or, when expandable, produced by Radio210358_PlaylistManager
 * through start intents whose results come back as local broadcasts to PlaylistManagerReceiver.
 * onStart binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them. The playback ServiceConnection reconciles this activity's playlist with the
 * service's copy and runs any pending auto-play. Ringtone-style actions pass through a two-step
 * permission flow kept in pendingRequestCode and pendingPermissionType, and track details are
 * fetched by background tasks behind two managed dialogs.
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

public class Radio210358
extends MivorioActivity
implements View.OnClickListener,
           PlaylistAdapter.TrackClickListener,
           PlaylistAdapter.TrackMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone action.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    /**
     * Storage-permission request codes, also used as action codes by ensureStoragePermission and
     * onRequestPermissionsResult to pick the RingtoneManager type (ringtone, notification or
     * alarm). They share values with the dialog ids below, but permission requests and managed
     * dialogs use separate id spaces, so the overlap does not clash.
     */
    private static final int REQUEST_FILE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_FILE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_FILE_PERMISSION_FOR_ALARM = 3;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: the "getting info"
     * progress dialog starts the metadata fetch and is removed when it finishes, then the track
     * info dialog shows the result.
     */
    private static final int DIALOG_TRACK_GETTING_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Context-menu group ids. Each item's id carries the list position and its group id carries
     * the action, which is how onContextItemSelected decodes a selection. onCreateTrackContextMenu
     * adds only the ringtone, notification, alarm, share and info groups; the remaining groups are
     * handled whenever an item with that group reaches onContextItemSelected.
     */
    private static final int MENUGROUP_SETRINGTONE = 1;
    private static final int MENUGROUP_SETNOTIFICATIONSOUND = 2;
    private static final int MENUGROUP_SETALARMSOUND = 3;
    private static final int MENUGROUP_SHARETRACK = 4;
    private static final int MENUGROUP_SHOWTRACKINFO = 6;
    private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUGROUP_DOWNLOAD = 12;
    private static final int MENUGROUP_CANCELDOWNLOAD = 13;
    private static final int MENUGROUP_PLAY = 14;
    private static final int MENUGROUP_REPLAY = 15;
    private static final int MENUGROUP_PAUSEPLAYBACK = 16;
    private static final int MENUGROUP_STOPPLAYBACK = 17;
    private static final int MENUGROUP_RETRYDOWNLOAD = 18;
    private static final int MENUGROUP_DELETEDOWNLOAD = 19;

    /**
     * Player type stored in audioService.playerType and sent as an intent extra every time this
     * activity hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Extra keys for intents sent to AudioService: the track index to play and the player type.
     */
    private static final String SERVICE_INTENT_TRACK_INDEX = "net.mivorio.dev260045.app480537.extra.TRACK_INDEX";
    private static final String SERVICE_INTENT_PLAYER_TYPE = "net.mivorio.dev260045.app480537.extra.PLAYER_TYPE";

    /**
     * Sentinel for displayRotation until onCreate reads the rotation from the default display.
     */
    private static final int DISPLAY_ROTATION_UNKNOWN = -1;

    /**
     * Name of the shared-preferences file that stores the shuffle and repeat modes. It is separate
     * from the activity-private file from getPreferences, which holds the list scroll index and
     * player state.
     */
    private static final String AUDIO_PREFS_NAME = "net.mivorio.dev260045.app480537.AudioActivity";

    /**
     * Keys in the AUDIO_PREFS_NAME file, written by setPlaylistMode and setRepeatMode.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY_REPEAT = "REPEAT_MODE";
    /**
     * Keys in the getPreferences file: savePlaybackState writes all three, and refreshList reads
     * back only the list index.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";
    private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";

    /**
     * File name the playlist manager uses for loading, saving and expanding this playlist, and for
     * the reload intent attached to download-and-play.
     */
    private static final String PLAYLIST_LOCAL_FILENAME = "Radio210358_playlist.json";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track info dialog,
     * its pending fetch, the status text and the refresh flags survive recreation.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Background color from onToolbarSwatchReady, painted on the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text written to the track title view by setTrackTitle. It is saved in the bundle, and
     * the Stopped and now-playing branches compare it with the no_track string.
     */
    private String statusText;
    /**
     * Set when playbackConnection connects and cleared in onDestroy; while it is null the buttons
     * and menu actions that need the service do nothing.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection; onStart binds the cache service only while this is false, and onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so no cache sync runs on after the activity is stopped.
     */
    private CacheSyncTask syncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled by the fetch callbacks or by
     * fillTrackInfo, saved in the bundle, and rendered by onPrepareDialog, with empty fields
     * hiding their section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value means a fetch is under way; it is
     * saved as a Parcelable so a recreated activity knows a dialog was involved.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose status lookup failed, checked by isNewBadHtml to skip
     * repeating that lookup. volatile makes a write from a task callback visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is produced by the playlist manager rather than built locally; this
     * makes onStop save it and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection starts track 0 once both a playlist and the
     * service are present. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action, kept only while refreshNeeded is true, so updateProgressFlag can expand its
     * action view.
     */
    private MenuItem refreshItem;
    /**
     * progressPending remembers a request to show refresh progress that arrived before the menu
     * existed. refreshNeeded decides whether the refresh action stays in the menu.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is on screen. It is cleared by the dialog's OK and cancel
     * handlers and saved in the bundle.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private LoaderTask cacheObserver;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate sets it from AppStrings.getAppNameRes; it selects the app name used as
     * fallback share text.
     */
    int colorIndex = -1;

    // For calling startService() indirectly through requestPermissions()
    private int pendingRequestCode = -1;
    /**
     * Holds the list position of the track chosen for a ringtone-style action, paired with
     * pendingRequestCode; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerSource = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Fixed starting values, replaced by applyControlsColor during onCreate and again when the
     * toolbar swatch arrives.
     */
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * serviceBound is set by the connection callback. serviceStarted is set when a bind is
     * requested, so onStart does not request a second bind before the first one connects.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These switches are fixed here: ringtone, notification and alarm entries are off, so the
     * track context menu offers the info entry (for a non-null item) and the share entry.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the share action pinned to the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blink runnable applies to the time label; it flips on every tick.
     */
    private boolean labelBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so Runnables posted from task callbacks change
     * dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = DISPLAY_ROTATION_UNKNOWN;
    /**
     * Track index from the "AutoPlayTrack" extra, -1 meaning none. It is consumed once, by
     * whichever of the connection callback or refreshList first sees both a playlist and the
     * service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service instance comes through ServiceBinder.serviceRef; the code below still
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            refreshNowPlayingUi();

            // A paused service playing this playlist starts the time label blinking, so the paused
            // state shows right after binding.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // Reconciles playlists: if the service holds a non-empty playlist that isSamePlaylist
            // matches, this activity adopts the service's object so the current index and state
            // are shared. If the service holds none or an empty one, this playlist is pushed to
            // it. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist remotePlaylist = audioService.getPlaylist();
                if (remotePlaylist != null && remotePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(remotePlaylist)) {
                        // Replace with the service's copy, which carries the current index.
                        playlist = remotePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setCacheEnabled(isCacheEnabled());
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(remotePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setCacheEnabled(isCacheEnabled());
                }
                isCacheEnabled();

                // The intent's auto-play track is started only if the service is stopped, or
                // paused on another playlist, so a session on this playlist is not restarted.
                // Example: with AutoPlayTrack 2 and the service paused on this playlist, nothing
                // plays and autoPlayTrack goes back to -1. The early return also skips the
                // autoPlayPending branch.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // With serviceBound false, onStart rebinds on the next start only if serviceStarted is
            // also false, and onStop clears serviceStarted.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Obtains the cache service, selects the shared cache file, then loads this activity's
            // own cache file into it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio210358_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Drops the observer along with the service so nothing keeps referring to a
            // disconnected cache.
            cacheObserver = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick of the BlinkTimer applies labelBlinkVisible and then inverts it, so the time label
     * alternates between visible and invisible. Stopping can leave it hidden, so stopTimeBlink and
     * onStop set it back to VISIBLE.
     */
    private BlinkTimer marquee = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                if (labelBlinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                labelBlinkVisible = ! labelBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once per second. It reposts itself only while isPlaying is true,
     * so pausing or stopping ends the loop without explicit removal. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                int current;
                // seekBar is assigned only by resetProgress and cleared in onStop, so the seek-bar
                // branch runs only between those two calls; otherwise only the time text is
                // updated.
                if (seekBar != null) {
                    current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(current);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // setTimeText runs before the post below, so timeCurrentView has been looked up
                // before it is used to schedule the next tick.
                isTimeDisplayEnabled();
                current = audioService.getPosition();
                if (current != -1) {
                    setTimeText(TimeFormatter.format(current));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Returns "radio_event"; the call sites do not use the result.
     */
    private static String analyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches for this screen: seek bar off, time display on, now-playing text on,
     * caching off. Because isCacheEnabled returns false, every setCacheEnabled call in this class
     * disables caching in the service.
     */
    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    private static boolean isCacheEnabled()
    {
        return false;
    }

    /**
     * Fixed repeat mode. PlaylistManagerReceiver applies it to every loaded or expanded playlist,
     * so a repeat mode chosen earlier is reset to OFF on each load.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio210358_activity_title);

        // Inflates the radio controls into the stub. With NO_ID the inflated root keeps the id
        // from radio_controls instead of taking the stub's id.
        ViewStub audioStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioStub != null)
        {
            audioStub.setLayoutResource(R.layout.radio_controls);
            audioStub.setInflatedId(View.NO_ID);
            if (audioStub.inflate() == null) {
                audioStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already held and registered only when found, so
        // a layout without one of them still works.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The RecyclerView is used without null checks throughout the class, so the audio_main
        // layout must provide R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorIndex == -1) {
            colorIndex = AppStrings.getAppNameRes(this);
        }

        boolean haveTrackInfoIntent;

        // haveTrackInfoIntent becomes true when the info dialog was showing or a fetch was
        // pending. The load request below then uses a maximum age of 0 instead of accepting a
        // day-old saved list.
        if (savedInstanceState != null)
        {
            haveTrackInfoIntent = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = haveTrackInfoIntent;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                haveTrackInfoIntent = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The restored status text is shown at once, so the title bar is not blank before the
            // service reports.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            haveTrackInfoIntent = false;
        }

        // Reads the auto-play track (default -1), which the service connection or refreshList
        // later consumes.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Three cases. Manager idle and playlist expandable: ask the manager to load. Manager idle
        // and not expandable: build the playlist now from resource arrays. Manager busy: only set
        // the flags, on first creation, and show progress while it expands; the playlist then
        // arrives by broadcast.
        if (! Radio210358_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Use local track list.
            //
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio210358_track_types, R.array.Radio210358_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Reload at once while track info is involved, otherwise accept a list up to a day old.
                requestPlaylistLoad(!showingTrackInfo && !haveTrackInfoIntent ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Local build. On first creation both playlist and audioService are still null, so
                // getPlaylistMode yields SEQUENTIAL. The id is the activity class name, so the
                // same id is used across instances.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio210358/radio_playlist_480537_260045_210358";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this,
                                             R.array.Radio210358_track_files,
                                             R.array.Radio210358_track_titles,
                                             R.array.Radio210358_track_descriptions,
                                             R.array.Radio210358_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        }
        else
        {
            // Only on first creation, so flags restored from the bundle are not overwritten.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio210358_track_types, R.array.Radio210358_track_files);
            }

            if (Radio210358_PlaylistManager.isExpanding(this)) {
                updateProgressFlag();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the current rotation, replacing the UNKNOWN sentinel.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyControlsColor to take the text color from the toolbar theme.
        applyControlsColor(-1);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running fetch and forgets the pending item, so a finished task cannot post
        // dialogs for a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when present; onCreate reads a missing key back as
        // null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When enabled, the share item is forced to show as an icon in the toolbar; otherwise it
        // is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action stays only for expandable playlists. Holding it in refreshItem lets
        // updateProgressFlag expand it, and a progress request that arrived before the menu
        // existed is applied now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                updateProgressFlag();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            // Always answers with the "no current track" toast, whatever the playback state.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position and player state, then has the manager rebuild the
            // playlist from resources, which also shows refresh progress.
            case R.id.refresh:
                savePlaybackState();
                loadPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The repeat cases count as handled only when a playlist exists; otherwise the item
            // goes on to the superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share text comes from the service when it has a current track: "listening to" plus
            // the title unless it equals no_track, followed by the URI for remote items. Otherwise
            // the playlist's current item is used, and the app name is the last fallback. Example:
            // title "Song" and a remote URI u give the listening_to text for "Song", a space, then
            // u.
            case R.id.share:
            {
                String shareText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppStrings.getAppName(this, colorIndex));
                }

                Intent intentShare = new Intent(Intent.ACTION_SEND);
                intentShare.setType("text/plain");
                intentShare.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intentShare);
                handled = true;
                break;
            }

            // The shuffle cases change the mode but report not handled, so the superclass also
            // sees the item.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes to the service as a stop-action intent instead of a direct call.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items are passed to the superclass, and its answer is returned.
        if (! handled)
        {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED status rebuilds from resources, and a SAVED
        // status reloads with a maximum age of one day (86,400,000 ms).
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Radio210358_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                loadPlaylistFromResources();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marked when the framework retains a non-configuration instance; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Writes the scroll position and player state on every pause, so they survive if the
        // process is killed.
        savePlaybackState();

        retainedInstance = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Binds the playback service with the START action and the radio player type.
        // BIND_AUTO_CREATE creates the service if needed, and the connection callback finishes
        // setup.
        playerSource = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceStarted)
        {
            serviceStarted = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(SERVICE_INTENT_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service once per start; cacheConnection sets cacheBound.
        if (! cacheBound)
        {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already held; onStop unregisters it and nulls
        // the field, so the next onStart registers a fresh one.
        if (audioReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            iFilter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Does visible work only if the service is already connected; otherwise the connection
        // callback refreshes the UI when it arrives.
        refreshNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && ! Radio210358_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding also clears serviceStarted, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops blinking and forces the label visible, so it is not left hidden while stopped.
        if (marquee != null) marquee.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        // Clearing the cached title view makes the next refreshNowPlayingUi rewrite the title from
        // the service, because it sets the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backColor, int textColor)
    {
        // A backColor of -1 leaves the controls background unchanged. textColor is passed on
        // as-is, where -1 again means "use the theme".
        if (backColor != -1) {
            toolbarColor = backColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlsColor(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio210358_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CONTROL BUTTONS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v)
    {
        // Play pushes this playlist and player type to the service, then starts the play action at
        // the playlist's current index (0 without a playlist). Pause and stop only send their
        // actions. Nothing happens until the service is bound.
        if (v == null) {
            return;
        }

        Intent intent = null;

        switch (v.getId()) {

        case R.id.play:
            if (audioService == null) {
                break;
            }
            audioService.setPlaylist(this.playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = (this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra(SERVICE_INTENT_TRACK_INDEX, trackIndex);
            intent.putExtra(SERVICE_INTENT_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.pause:
            if (audioService == null) {
                break;
            }
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            break;

        case R.id.stop:
            if (audioService == null) {
                break;
            }
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            break;

        // When the service plays this playlist, previous and next are delegated to it. Otherwise
        // only the selection moves, without playing, and the rows are redrawn to show it.
        case R.id.prev:
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (this.playlist != null)
            {
                // Shift the selection without playing.
                //
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (this.playlist != null)
            {
                // Shift the selection without playing.
                //
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Tapping the indicator moves the playlist's repeat mode on to the next one.
            Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycle: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF. A missing
            // playlist or repeat mode counts as OFF, so the first tap turns on single-track
            // repeat.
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
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Every entry uses the position as its item id, which onContextItemSelected reads back;
        // invalid positions get no entries at all.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENUGROUP_SHOWTRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony; notification and alarm do not.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(MENUGROUP_SETRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(MENUGROUP_SETNOTIFICATIONSOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(MENUGROUP_SETALARMSOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(MENUGROUP_SHARETRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Track selected, should start playing it.
    //
    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions are ignored; any other position is started through playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        // Items without an id did not come from the track menu and go to the superclass.
        if (position == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId())
        {
        // Remembers the item and shows the progress dialog; onPrepareDialog for that dialog starts
        // the actual fetch.
        case MENUGROUP_SHOWTRACKINFO:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_GETTING_INFO);
                }
            }
            break;

        // The three sound actions share one flow: without write-settings access the system screen
        // is requested first, and onActivityResult continues with the storage check. Each needs
        // its enable flag to be true.
        case MENUGROUP_SETRINGTONE:
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    ensureStoragePermission(REQUEST_FILE_PERMISSION_FOR_RINGTONE, position);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_FILE_PERMISSION_FOR_RINGTONE, position);
                }
            }
            break;

        case MENUGROUP_SETNOTIFICATIONSOUND:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    ensureStoragePermission(REQUEST_FILE_PERMISSION_FOR_NOTIFICATION, position);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_FILE_PERMISSION_FOR_NOTIFICATION, position);
                }
            }
            break;

        case MENUGROUP_SETALARMSOUND:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    ensureStoragePermission(REQUEST_FILE_PERMISSION_FOR_ALARM, position);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_FILE_PERMISSION_FOR_ALARM, position);
                }
            }
            break;

        case MENUGROUP_SHARETRACK:
            if (shareMenuEnabled) {
                // Shares the selected row's text, with the same app-name fallback as the toolbar
                // share. Missing playlist or item only produces a toast.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        String shareText = buildNowPlayingText(audioItem);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppStrings.getAppName(this, colorIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Download-and-play applies only to remote, non-live items. A play intent for this
        // position, carrying the playlist id, manager prefix, title and a reload PendingIntent, is
        // wrapped as a PendingIntent that the cache service fires after downloading. Each
        // PendingIntent gets its own request code from RequestCodes.next, so they do not replace
        // each other.
        case MENUGROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
                {
                    int code = RequestCodes.next();
                    Playlist currentPlaylist = this.playlist;
                    String title = audioItem.title;

                    intent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra(SERVICE_INTENT_TRACK_INDEX, position);
                    intent.putExtra(SERVICE_INTENT_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                    if (currentPlaylist != null) {
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio210358_PlaylistManager.getActionPrefix());

                    if (title != null && ! title.isEmpty()) {
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                    }

                    Intent loadIntent = Radio210358_PlaylistManager.createLoadIntent(this, PLAYLIST_LOCAL_FILENAME);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent intentAutoplay = PendingIntent.getService(this, code, intent, 0);

                    if (intentAutoplay != null) {
                        // Uses the bound cache service directly when available; otherwise a
                        // DOWNLOAD intent with the same URI and autoplay PendingIntent starts the
                        // service.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri, false, true, intentAutoplay);
                        } else {
                            // Send an intent to the cache service.
                            //
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", intentAutoplay);
                            startService(downloadIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case MENUGROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream())
                {
                    // Plain download: same remote, non-live rule, with autoplay false on the
                    // intent path.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                    } else {
                        // Send an intent to the cache service.
                        //
                        intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case MENUGROUP_CANCELDOWNLOAD:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case MENUGROUP_PLAY:
        case MENUGROUP_REPLAY:
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case MENUGROUP_PAUSEPLAYBACK:
            if (audioService != null && playlist != null) {
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current index; other rows are ignored.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setCacheEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case MENUGROUP_STOPPLAYBACK:
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setCacheEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case MENUGROUP_RETRYDOWNLOAD:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // Retry resets the item's download progress to 0. If the row is the track
                // currently loaded from this playlist, the player position is reset as well. The
                // rows are redrawn only when something changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setCacheEnabled(false);
                    audioService.resetPosition();
                    if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setItemProgress(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case MENUGROUP_DELETEDOWNLOAD:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if (cacheService != null) {
                        // Deletes through the bound service or, failing that, with a DELETE intent
                        // carrying the item URI.
                        cacheService.deleteDownload(audioItem.uri);
                    } else {
                        // Send an intent to the cache service.
                        //
                        intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null,
                                                   getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private void savePlaybackState()
    {
        // Save the item index of the first visible item.
        if (layoutManager != null)
        {
            // Stores the first fully visible row; -1 (no row fully visible) is stored as 0, so
            // refreshList restores to the top.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, firstIndex);

                    // Save the player state and track index.
                    //
                    if (playlist != null) {
                        editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as click, menu and context; later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio210358));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls back to the row saved by savePlaybackState, 0 if none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_KEY_LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play for a playlist that arrives after the service connected, using the same rule
        // as the connection callback. Example: with autoPlayTrack 1 and the service stopped, track
        // 1 plays and autoPlayTrack returns to -1. Without an explicit track, track 0 plays only
        // if autoPlayPending was set.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! alreadyPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (! autoPlayPending) {
                    return;
                }
                boolean alreadyPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! alreadyPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        // The maximum age is passed to the manager with the file name; the outcome arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.action.LOAD", null,
                this, Radio210358_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_LOCAL_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void loadPlaylistFromResources()
    {
        // The manager is given a playlist holding only folder, source, modes and id, while the
        // track arrays travel as resource ids in the intent. After expanding, the manager saves to
        // PLAYLIST_LOCAL_FILENAME and broadcasts PLAYLIST_EXPANDED, which clears the progress.
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio210358_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio210358/radio_playlist_480537_260045_210358";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio210358_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio210358_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio210358_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio210358_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio210358_track_types);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_LOCAL_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateProgressFlag();
    }

    private void savePlaylist()
    {
        // Save the track index and player state, the currently expanded tracks, etc.
        //
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.action.SAVE", null,
                this, Radio210358_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_LOCAL_FILENAME);
        Radio210358_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    // Shows the progress indicator on the refresh action, or remembers to once the action exists.
    private void updateProgressFlag()
    {
        // Expands the refresh action if it exists; otherwise sets progressPending so
        // onCreateOptionsMenu expands it later.
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress()
    {
        // Collapses the refresh action and clears any pending request, so a progress request made
        // earlier is not shown later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PLAYLIST SETTINGS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPrefs()
    {
        // The named preferences file shared by every instance that uses AUDIO_PREFS_NAME.
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The playlist's mode, else the service's, else SEQUENTIAL.
        Playlist.ShuffleMode result = null;
        // The saved PLAYLIST_MODE preference is not read here, so the mode comes only from live
        // objects.
        if (result == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Applies the mode to both this playlist and the service's playlist (which may be the same
        // object), persists it, and shows the toast if text is given. Menu callers pass null and
        // get no toast.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = (this.audioService != null ? this.audioService.getPlaylist() : null);
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // Updates the service, this playlist and the stored preference; the toast is skipped for
        // null or empty text.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null)
        {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void showToast(String toastText)
    {
        // Reuses one Toast, so rapid taps replace the text on screen instead of queuing several
        // toasts.
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    // Keeps the service's playlist in step with a newly loaded copy of this playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign the new list to playlist before calling, so equals compares the service's
        // list with the new one. If they differ but are the same playlist, the service's current
        // index is carried over while it still points at the playing item; otherwise the item is
        // looked up by identity, then by URI. Example: the service plays item X at index 3, but
        // index 3 of its list is no longer X, and X sits at 5 in the new list, so index 5 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.equals(this.playlist)) {
                    // A service playing a different playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, then becomes the service's
                // playlist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // NOW PLAYING DISPLAY
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private String buildNowPlayingText(AudioItem audioItem)
    {
        // Builds "title (artist, album, year)" with the missing parts omitted. Examples: artist A
        // and year Y give "T (A, Y)"; album B alone gives "T (B)"; year Y alone gives "T (Y)";
        // none gives "T". Remote items get a space and the URI appended. Without a title the URI
        // is used. The result is wrapped in the listening_to string.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (! hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void updatePlayPauseButtons(boolean isNowPlaying)
    {
        // Pause shows only while the service plays this playlist; in every other case the play
        // button shows.
        boolean playing = isNowPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Sets the index first, so the service receives the playlist already pointing at the chosen
     * track.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Starts playback only when the adapter has an item at the position and the service is
        // present; otherwise only the index changes.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setCacheEnabled(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra(SERVICE_INTENT_TRACK_INDEX, position);
            startService(serviceIntent);
            // Clearing the title view makes refreshNowPlayingUi write the new track's title.
            trackTitleView = null;

            // If not yet bound, binds with the same play intent; the connection callback then
            // refreshes the UI instead of the call below.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshNowPlayingUi();
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is kept in step with the view, for the bundle and for the Stopped and
        // now-playing checks.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String time)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void resetProgress()
    {
        // Resolves the seek bar lazily; the time text is reset even when no seek bar is found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startTimeBlink()
    {
        // marquee is assigned at construction, so the null checks here and in stopTimeBlink
        // protect only against later changes.
        if (marquee != null) {
            marquee.start();
        }
    }

    private void stopTimeBlink()
    {
        if (marquee != null && timeCurrentView != null) {
            marquee.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshNowPlayingUi()
    {
        // Works only when the service plays this playlist. The title is written only while
        // trackTitleView is null (after onStop or playTrack), the time comes from the current
        // position, and position polling starts if the service is playing.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int current = audioService.getPosition();
                setTimeText((current != -1) ? TimeFormatter.format(current) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void applyControlsColor(int color)
    {
        // -1 means "derive from the toolbar theme"; when no theme is found, the previous
        // controlsColor is kept.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        // The secondary color starts equal to the main color and becomes a tint of it when a
        // toolbar theme exists.
        controlsSecondaryColor = controlsColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlsSecondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), controlsColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
        // recolored, with each view skipped if the layout lacks it.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only for a bound cache service, a non-empty name, and a file that exists at the
        // cache path.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // BROADCAST RECEIVERS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! "net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = false;
            // PLAYLIST_LOADED: whether the service should switch is decided before playlist is
            // replaced, by comparing the service's list with the old one. The shuffle mode is also
            // read from the old list first. The new list then gets repeat OFF and that shuffle
            // mode, is synced with the service, shown, and saved.
            if ("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio210358_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshNowPlayingUi();
                    // As after binding, a paused service on this playlist restarts the time blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // No saved list was loaded, so the playlist is rebuilt from resources.
            if ("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                loadPlaylistFromResources();
                return;
            }
            // PLAYLIST_EXPANDED follows the loaded path without saving, since the manager already
            // saved after expanding, and then hides the refresh progress.
            if ("net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio210358_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, the status extra is parsed with valueOf,
            // which throws for names that are not PlaylistStatus constants; only ERROR_EXPANDING
            // has an effect, hiding the refresh progress.
            if (! "net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app480537.Radio210358.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored while the service plays another playlist, so another screen's
            // playback does not change these controls.
            String action = intent.getAction();

            // Ignore broadcasts unless the service is playing this playlist.
            //
            if (! isPlayingThisPlaylist())
            {
                return;
            }

            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra(SERVICE_INTENT_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // Preparing shows the new title and the pause button and resets the time to "0:00"
                // before playback begins.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Stopped resets progress and buttons and clears the title, unless it already
                // shows the no_track text.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshNowPlayingUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                // Paused shows the play button and starts the time blink; Playing stops it and
                // resumes position polling through refreshNowPlayingUi.
                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change, so the per-row state follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek positions go to the seek bar when one is held; in both cases the formatted
                // time is shown.
                if (seekBar != null) {
                    int seekTime = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTime);
                    setTimeText(TimeFormatter.format(seekTime));
                }
                else
                {
                    isTimeDisplayEnabled();
                    int seekTime = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekTime));
                }
            }
            else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and the title is not
                // no_track, the title is blanked, matching the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // ASK FOR FILE PERMISSION
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // an outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
               .setMessage(message)
               .setPositiveButton(android.R.string.ok, listener)
               .setNegativeButton(android.R.string.cancel, listener)
               .setOnCancelListener(cancelListener)
               .create()
               .show();
    }

    private void ensureStoragePermission(int actionCode, int selectedItem)
    {
        // The action and track are stored before asking, because the permission result arrives
        // later in onRequestPermissionsResult without them.
        pendingRequestCode = actionCode;
        pendingPermissionType = selectedItem;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier refusal, an explanation dialog comes first: OK requests the
            // permission with the stored code, while Cancel or dismissal clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation before asking again.
                //
                DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK: Ask for permission.
                            ActivityCompat.requestPermissions(Radio210358.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            return;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel: Clear the flag.
                            pendingRequestCode = -1;
                            pendingPermissionType = -1;
                            return;
                        }
                    }
                };
                DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), dialogOnClickListener, dialogOnCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionCode);
            return;
        }

        // Permission already granted: the action runs at once and the pending state is cleared.
        switch (actionCode)
        {
        case REQUEST_FILE_PERMISSION_FOR_RINGTONE:
            setAsRingtone(selectedItem, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_FILE_PERMISSION_FOR_NOTIFICATION:
            setAsRingtone(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_FILE_PERMISSION_FOR_ALARM:
            setAsRingtone(selectedItem, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // The request code selects the sound type and the stored position selects the track. An
        // empty grantResults array, as when the request is interrupted, does nothing.
        switch (requestCode)
        {
        case REQUEST_FILE_PERMISSION_FOR_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_FILE_PERMISSION_FOR_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_FILE_PERMISSION_FOR_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Only once.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // WRITE SETTINGS PERMISSION, ONLY NEEDED FROM API 23 (MARSHMALLOW).
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean canWriteSettings()
    {
        // The write-settings grant exists only from API 23; earlier versions report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony()
    {
        // Without a TelephonyManager the device is treated as having telephony; otherwise a phone
        // type other than NONE is required.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsPermission(final int actionCode, final int selectedItem)
    {
        // The pending action and track are kept while the user is on the system settings screen,
        // so onActivityResult can continue with them.
        pendingRequestCode = actionCode;
        pendingPermissionType = selectedItem;

        final DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // OK: Ask for permission.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                    startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                    return;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Cancel: Clear the flag.
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                    return;
                }
            }
        };
        DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogOnClickListener, dialogOnCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's resultCode is not used; access is checked again. With access, the
        // storage step resumes with the stored values; without it, the pending action is dropped.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (this.pendingRequestCode != -1 && this.pendingPermissionType != -1) {
                    ensureStoragePermission(this.pendingRequestCode, this.pendingPermissionType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAsRingtone(int selectedItem, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony when setting a ringtone. Each failure shows its own toast.
        final String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(selectedItem)) {
                audioItem = this.playlist.getItem(selectedItem);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams can't be set as a sound.
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // No phone - no ringtones.
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the sound type,
                // and reports back through the broadcasts handled by SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Only the three RingtoneManager types used by this class are accepted; any other value
        // throws IllegalArgumentException.
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // TRACK INFO DIALOGS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int which)
    {
        switch (which)
        {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this)
                                          .inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                      .setTitle(R.string.track_info_dialog_title)
                      .setView(trackInfoView)
                      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a recreated activity
                            // does not reopen the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                showingTrackInfo = false;
                            }
                        })
                      .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                      .create();

        case DIALOG_TRACK_GETTING_INFO:
        {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and discards the dialog, but only
            // while a task is held.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_GETTING_INFO);
                    }
                }
            });
            return progress;
        }

        default:
            return super.onCreateDialog(which);
        }
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog)
    {
        super.onPrepareDialog(which, dialog);

        if (which == DIALOG_TRACK_INFO)
        {
            // Fills the dialog from the trackInfo fields; a missing title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView;
                View headView;
                View lineView;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, status, description) shows its
                // heading, divider and text only for non-empty content; otherwise all three are
                // GONE, so stale content from an earlier showing is hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headView != null) {
                        headView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                          // Delay scroll until end of UI thread so the text has time to be formatted.
                          scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                          });
                        }
                    }
                }
                else
                {
                    if (headView != null) {
                        headView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (which == DIALOG_TRACK_GETTING_INFO)
        {
            // Preparing the progress dialog starts the fetch for pendingItem; with no item the
            // dialog is removed in a posted Runnable.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null)
            {
                // For a live stream, the status lookup runs only if this URI is not the last one
                // that failed; otherwise the dialog shows at once with ShoutcastInfo.empty(). A
                // null info result also marks the URI as failed.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewBadHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.DialogListener() {
                            @Override
                            public void onStatus(String url, int code)
                            {
                                // An error answer or no status page marks the URI as failed.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo info)
                            {
                                if (info == null) {
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, info);
                            }
                        });
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = audioItem;
                // Posts the result to the main thread, fills artist, album and year from info
                // (empty strings when info is null), takes title and description from the item,
                // and swaps the progress dialog for the info dialog.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        if (handler == null) {
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public final void run()
                            {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_TRACK_GETTING_INFO);
                                trackInfoTitle = audioItem.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                };
                // Assets are opened as "folder/uri", or just uri when the folder is empty.
                // Example: folder F and uri a.mp3 give "F/a.mp3". Without a playlist, the fixed
                // folder used by the playlist builders is used.
                if (audioItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String assetsFolder = playlist != null ? playlist.folder : "Radio210358/radio_playlist_480537_260045_210358";
                        String path = assetsFolder != null && ! "".equals(assetsFolder) ? assetsFolder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_TRACK_GETTING_INFO);
                                    fillTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other non-live items have their metadata read from the URI by StreamInfoTask.
                StreamInfoTask metadataTask = new StreamInfoTask(listener);
                infoTask = metadataTask;
                metadataTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run()
                    {
                        removeDialog(DIALOG_TRACK_GETTING_INFO);
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
    {
        // The task state is cleared at once; the dialog change is posted to the main thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_GETTING_INFO);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity and treated like null: title and
        // description only. Otherwise the stream's song title is appended after two line
        // separators, and a block lists online/offline (status non-zero means online), listeners,
        // peak, maximum and bitrate.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0 ?
                              audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() :
                              audioItem.title);
            shoutcastText =
                getString(shoutcastInfo.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream lookups carry no artist, album or year, so those fields are blanked and their
        // sections are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isNewBadHtml(String item) {
        // True for a non-null URI different from the last failed one; a null URI counts as not
        // new.
        return (item != null && !item.equals(lastBadHtml));
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CACHE SYNC
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Runs off the main thread, reading the playlist, cacheService and audioService fields
            // as they are when it executes.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && cacheService != null) {
                // storageReadable holds NetworkUtils.isConnected() and storageWritable holds
                // NetworkUtils.isUnmetered(); they gate the file checks and queued downloads
                // below.
                boolean storageReadable = NetworkUtils.isConnected();
                boolean storageWritable = NetworkUtils.isUnmetered();
                if (audioService != null) {
                    // The current item is compared only when the service plays this list.
                    // Otherwise AudioItem.empty() is used, which never matches.
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A download flag whose file is missing or unreadable is cleared.
                                // An item in DOWNLOADED state without the flag either gets the
                                // flag back, if the file exists, or drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading when
                                // storageWritable is true. Rows still marked PLAYING or STREAMING
                                // that are not the current track become STOPPED.
                                if (storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // item is skipped.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the download flags are reconciled with
                    // the files, as above.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setItemDownloaded(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
