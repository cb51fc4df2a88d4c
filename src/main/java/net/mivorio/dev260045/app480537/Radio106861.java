/*
 * Runs a radio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and controls playback by binding to AudioService and sending it intents with
 * fixed action strings. onStart binds the audio and cache services and registers three local
 * broadcast receivers, and onStop saves an expandable list, unbinds the services and unregisters
 * the receivers. Loading and expanding run in Radio106861_PlaylistManager, which hands results
 * back through its static current playlist and broadcasts that the receivers copy into the
 * playlist field and pass on to the service. Long-press menu entries open a track info dialog, set
 * ringtones behind two permission gates, share a track, or drive the cache service.
 */
package net.mivorio.dev260045.app480537;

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
 * The activity is its own click listener for the control bar and its own track-click and
 * track-menu listener for PlaylistAdapter, so row taps and long presses come back into
 * onTrackSelected and onCreateTrackContextMenu.
 */
public class Radio106861 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean enabled = true;
    /**
     * One ParentChecker is shared by every instance of this activity, and isParentReachable asks
     * it with the fixed key "material".
     */
    private static ParentChecker themeChecker = new ParentChecker();
    @Override
    protected boolean getHandleCustomWindowColor () { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource, so the list of parent screens
        // is edited there rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * Listens for the set-ringtone result and error actions that setAsRingtone leads to; onStart
     * registers it with the local broadcast manager and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Routes the playlist manager's broadcasts. Loaded, not loaded and expanded each update the
     * screen, and an error is checked for its status. As an inner class it writes straight into
     * the activity's playlist, service and refresh fields, and local broadcasts are delivered on
     * the main thread, so it can touch views directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                onPlaylistLoaded(intent);
            } else if("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                onPlaylistNotLoaded(intent);
            } else if("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                onPlaylistExpanded(intent);
            } else if(!"net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for the ERROR action. PLAYLIST_SAVED is in the filter registered in
                // onStart but matches no branch, so a finished save changes nothing on screen.
                onPlaylistError(intent);
            }
        }

        /**
         * Takes the list the manager just loaded from disk. It keeps the screen's shuffle choice,
         * hands the list to the service, redraws the rows and writes the list back to disk. When
         * the manager's current playlist is null, the screen and service are left as they were.
         */
        private void onPlaylistLoaded (Intent intent) {
            boolean useExistingPlaylist = false;
            // This is worked out before the playlist field is replaced. isSamePlaylist must compare
            // the service's list with the list that was shown before the load, not with the new one.
            if(audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                useExistingPlaylist = true;
            }
            // Repeat is reset to OFF for every loaded list, while shuffle is read before the swap
            // so the old list's setting carries over; getShuffleMode reads the playlist field, so
            // calling it after the swap would return the new list's own value.
            Playlist.RepeatMode repeatModeOff = getRepeatModeOff();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Radio106861_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                playlist = newPlaylist;
                playlist.repeatMode = repeatModeOff;
                playlist.shuffleMode = shuffleMode;
                // syncServicePlaylist may move the new list's current index onto the track the
                // service is playing and copies the service's playback state into it, so the
                // adapter draws the right row as current.
                syncServicePlaylist(playlist);
                updateAdapter();
                // Save this to disk for next time
                savePlaylist ();
                if(useExistingPlaylist) // the service was already playing this list
                {
                    // audioService is non-null here because useExistingPlaylist is only set after
                    // the null check above.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                updateNowPlayingUI();
                // A paused service makes the time text blink, matching what the Paused state
                // broadcast does.
                if(audioService != null &&
                        isPlaylistActive() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    if(titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
        }

        /**
         * When the manager reports that no saved list could be loaded, an expansion is started
         * instead; it rebuilds the list from the resource arrays and saves it afterwards.
         */
        private void onPlaylistNotLoaded (Intent intent) {
            expandPlaylist(); // Start over
        }

        /**
         * Same hand-over as onPlaylistLoaded, but without a save here, because expandPlaylist
         * already asked the manager to save after expanding. The refresh spinner is stopped even
         * when no playlist came back.
         */
        private void onPlaylistExpanded (Intent intent) {
            boolean useExistingPlaylist = false;
            if(audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                useExistingPlaylist = true;
            }
            Playlist.RepeatMode repeatModeOff = getRepeatModeOff();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist newPlaylist = Radio106861_PlaylistManager.getCurrentPlaylist();
            if(newPlaylist != null) {
                playlist = newPlaylist;
                playlist.repeatMode = repeatModeOff;
                playlist.shuffleMode = shuffleMode;
                syncServicePlaylist(playlist);
                updateAdapter();
                if(useExistingPlaylist) // the service was already playing this list
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
            }
            stopRefreshIndicator();
        }

        /**
         * The status extra holds an enum name, and valueOf throws IllegalArgumentException for a
         * name PlaylistStatus does not have. Only an expansion error needs a reaction here, since
         * expansion is the one operation that starts the refresh spinner.
         */
        private void onPlaylistError (Intent intent) {
            String serializedStatus = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
            if(serializedStatus != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(serializedStatus);
                switch(status) {
                case ERROR_SAVING:
                case ERROR_LOADING:
                    break;
                case ERROR_EXPANDING:
                    stopRefreshIndicator();
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Nothing is done unless the service
     * is playing this screen's list, so broadcasts about another playlist leave these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Are we concerned with these broadcasts?
            if(!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws for null or for any
                // other text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // While a track prepares, the buttons show pause, blinking stops with the time
                    // text left visible, and the seek bar and time restart from zero.
                    case Preparing:
                    {
                        if(audioService != null) {
                            String statusText = audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }
                        updatePlayPauseButtons(true);
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // A stop resets the position and blanks the title unless it already shows the
                    // no-track text. The seek bar is looked up again because onStop clears the
                    // field.
                    case Stopped:
                    {
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updateNowPlayingUI also restarts the one-second progressUpdater loop
                        // while the service plays.
                        updateNowPlayingUI();
                        updatePlayPauseButtons(true);
                        if(titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused:
                    {
                        // A blinking time text marks a paused track; the next Preparing, Stopped
                        // or Playing broadcast, or onStop, stops it again.
                        updatePlayPauseButtons(false);
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                // Every row is rebound after each state change so the adapter can redraw the
                // current track's state. recyclerView is set in onCreate and used here without a
                // null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches show the same time text; only the seek bar update depends on the
                // bar having been found.
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title still shows
                // the no-track string, so an old title does not come back after a stop.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                if(statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if(audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Radio106861.this.statusText != null &&
                        !Radio106861.this.statusText.equals(getString(R.string.no_track))) {
                    statusText = "";
                }
                setTrackTitle(statusText);
            } else if(!"net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                // Reached only for the ERROR action; TRACK_CHANGED is in the registered filter but
                // handled by no branch. A null message leaves the title as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The list this screen shows. Loaded or expanded lists replace it, and on connection it
     * becomes the service's own object when both hold the same playlist, so changes to it can
     * reach the service's list too.
     */
    private Playlist playlist;
    /**
     * Set by playerConnection once bound and cleared only in onDestroy. Most uses check it for
     * null first, because binding finishes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LoaderTask pendingTask;
    /**
     * Cancelled and cleared in onStop so a sync pass does not keep running while the screen is
     * hidden.
     */
    private CacheSyncTask cacheTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text given to setTrackTitle. It is kept in the instance state and compared with the
     * no-track string when playback stops.
     */
    private String statusText;

    private SeekBar seekBar;

    private TextView currentTimeView;
    /**
     * Flipped by titleBlinker on each tick to alternate the time text between visible and
     * invisible.
     */
    private boolean titleBlinkVisible = false;

    private TextView trackTitleView;
    private MenuItem refreshItem;
    /**
     * refreshSpinning records a spinner request made before the menu existed, so
     * onCreateOptionsMenu can start it later; refreshEnabled decides whether the refresh item
     * stays in the menu. Both survive rotation through the instance state.
     */
    private boolean refreshSpinning;
    private boolean refreshEnabled;

    /**
     * Created on the main thread with the activity, so runnables posted from lookup callbacks run
     * on the UI thread where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Ids of the two managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    /**
     * Contents of the track info dialog, held in fields so onSaveInstanceState can store them and
     * the dialog can be filled again after a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The running info lookup; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched. It is non-null from the menu click until
     * updateTrackInfoFrom or a cancel, and it is saved so onPrepareDialog can start the lookup
     * again when the progress dialog is restored.
     */
    AudioItem pendingTrack;
    /**
     * The last stream URL whose status lookup reported -1 or -3; a new request for that same URL
     * skips the network lookup and shows empty stream info.
     */
    volatile String lastBadHtml;
    private View trackInfoView;


    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It is used up once both the
     * playlist and the bound service exist, whichever comes last.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private int displayRotation = -1;
    private boolean retaining;

    /**
     * Resource id used to name the app in the fallback share text; onCreate fills it when still
     * -1.
     */
    int shareIconRes = -1;
    private boolean shareMenuVisible = true;

    /**
     * Start-up colors until applyThemeColors replaces them from the toolbar theme or the palette
     * swatch.
     */
    private int toolbarColor;
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * Switch the ringtone, notification, alarm and share entries of the track menu on or off,
     * along with the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Hold which menu group and track a permission request is for while the settings screen or a
     * permission dialog is open; -1 in both means no request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * One Toast is reused, so quick mode changes replace the shown message instead of queuing more
     * toasts.
     */
    private Toast toast = null;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106861_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control stub, wires the buttons, restores dialog and refresh
     * state, then either asks the playlist manager for the saved list or builds one from resource
     * arrays. If the manager is already loading or expanding, it waits for that broadcast instead
     * of starting another request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106861_activity_title);

        ViewStub stubView = (ViewStub) findViewById(R.id.music_controls);
        if (stubView != null) {
            stubView.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than giving it
            // the stub's id.
            stubView.setInflatedId(View.NO_ID);
            View inflatedView = stubView.inflate();
            if(inflatedView == null) {
                stubView.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet set and gets this activity as click listener; a
        // layout without that button simply skips it.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The audio_main layout must contain the recycler, because it is used without a null check
        // here and in several handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(shareIconRes == -1) {
            shareIconRes = AppStrings.getAppNameRes(this);
        }

        // The local flag starts false and also turns true when a lookup was in progress at save
        // time; together with the field it decides the maximum age passed to loadPlaylist below.
        boolean showingTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes exactly, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle (statusText);
            }
            // Restoring the spinner flag lets onCreateOptionsMenu start the spinner once the menu
            // is built.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Playlist.isExpandable checks the track type and file arrays. An expandable list is
        // requested from the manager and arrives later by broadcast; otherwise the list is built
        // here from resources straight away.
        if(!Radio106861_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106861_track_types, R.array.Radio106861_track_files);
            if(playlistExpandable) {
                refreshEnabled = true;
                // A saved playlist older than a day is reloaded unless track info is being shown
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Construct the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio106861/radio_playlist_480537_260045_106861";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(this, R.array.Radio106861_track_files,
                                R.array.Radio106861_track_titles,
                                R.array.Radio106861_track_descriptions,
                                R.array.Radio106861_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, the same id expandPlaylist gives its list,
                // so both ways of building produce lists with one id.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else { // Playlist is being loaded or expanded
            // Expandability is worked out again only on a fresh start; after rotation the restored
            // flags already hold it.
            if(savedInstanceState == null) {
                refreshEnabled = playlistExpandable = Playlist.isExpandable(this, R.array.Radio106861_track_types, R.array.Radio106861_track_files);
            }
            // An expansion in progress asks for the spinner, but the menu does not exist yet in a
            // new instance, so this only sets refreshSpinning.
            if(Radio106861_PlaylistManager.isExpanding(this)) {
                updateRefreshIndicator();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no palette color yet, so colors come from the toolbar theme;
        // onToolbarSwatchReady calls it again with real colors.
        applyThemeColors(-1);
    }

    /**
     * Stores the text even when the view is missing, so it is saved in the instance state and
     * compared on stop. The view is looked up lazily because onStop and playTrack clear the cached
     * reference.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the time view on first use and caches it; titleBlinker and updateNowPlayingUI use
     * the same field.
     */
    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the toolbar menu and decides which optional items stay: share is pinned to the bar
     * when visible, and refresh is kept only for expandable lists. A spinner requested earlier
     * starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(refreshEnabled) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshSpinning) {
                updateRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar items. handledHere becomes false for items passed on to the base class,
     * which includes the shuffle items: they are applied here and then handed on as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledHere = true;
        switch (item.getItemId()) {
            case R.id.stop:
            {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll row and play state are saved first so updateAdapter can scroll back
                // to that row when the expanded list arrives.
                savePlaybackState ();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Each repeat item needs a playlist; without one it is left to the base class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handledHere = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handledHere = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handledHere = false;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledHere = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledHere = false;
                break;
            }
            case R.id.share:
            {
                // Share text prefers what the service is playing, and a remote item adds its URI
                // after a space. Without a current service track it uses the screen list's current
                // item. If both give nothing, the listening_to string with the app name is used.
                String nowPlayingText = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if(trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    // A current index of -1 means no track is selected, so there is nothing to
                    // describe.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if(nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppStrings.getAppName(this, shareIconRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                handledHere = false;
        }

        if(!handledHere) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    /**
     * Creates each managed dialog once; onPrepareDialog sets its contents every time showDialog is
     * called. Both OK and cancel clear showingTrackInfo so a later rotation does not reopen the
     * info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PROGRESS_DIALOG:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the pending track;
                // removeDialog discards the dialog so the next showDialog builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the lookup behind the progress
     * dialog. In the info dialog each optional section (artist, album, year, stream, description)
     * is shown only when its text is non-empty, with its heading and divider hidden along with it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
            {
                if(showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleTextView != null) {
                        // A missing or empty title shows the no-title string instead.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText (title);
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setText (trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if(artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if(artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setText (trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if(albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if(albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setText (trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if(yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if(yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setText (trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if(shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if(shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setText (trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new description; scrolling at once would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if(descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if(descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG:
            {
                 // Showing the progress dialog is what starts the lookup, and the task depends on
                 // the pending track: a live stream uses the stream status task, an asset reads
                 // its file descriptor, anything else uses the stream info task. With no pending
                 // track the dialog removes itself.
                 final AudioItem pendTrack = pendingTrack;
                 if(pendTrack != null) {
                    if(pendTrack.type.isLiveStream()) {
                        // A URL that failed last time is not asked again; it gets empty stream
                        // info at once.
                        if(differsFromLastHtml(pendTrack.uri)) {
                            pendingTrack = pendTrack;
                            ShoutcastInfoTask.DialogListener listener = new ShoutcastInfoTask.DialogListener() {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                    updateTrackInfoFrom(pendTrack, shoutcastInfo);
                                }

                                @Override
                                public void onStatus(String url, int code) {
                                    // An error answer (-1) or no status page (-3) marks the URL,
                                    // so it is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{pendTrack.uri});
                        } else {
                            updateTrackInfoFrom(pendTrack, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrack = pendTrack;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // A found title replaces the playlist title in a new AudioItem
                                // copy; otherwise the item is shown as it is.
                                updateTrackInfoFrom(trackInfo != null && trackInfo.title != null ? new AudioItem(pendTrack.type, pendTrack.uri, trackInfo.title, pendTrack.description) : pendTrack, ShoutcastInfo.empty());
                            }
                        };
                        if(pendTrack.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = pendTrack.uri;
                                // Asset names are relative to the playlist folder, falling back to
                                // the folder the builders use. Example: uri "a.mp3" with folder
                                // "F" opens "F/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : "Radio106861/radio_playlist_480537_260045_106861";
                                if(assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                // openFd throws an IOException for a missing asset and also for
                                // one stored compressed; the catch then shows the item's own data
                                // without lookup results.
                                AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if(handler != null) {
                                    // Posted rather than called directly; updateTrackInfoFrom
                                    // posts again, so the dialog changes happen after
                                    // onPrepareDialog returns.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateTrackInfoFrom(pendTrack, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{pendTrack.uri});
                        }
                    }
                } else {
                    // A restored progress dialog with no pending track has nothing to wait for, so
                    // its removal is posted to run after this prepare call returns.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Final step of every lookup. It clears the task and pending track at once, then on the UI
     * thread closes the progress dialog, fills the trackInfo fields and shows the info dialog.
     * Artist, album and year are set to empty strings here, so those sections stay hidden.
     */
    private void updateTrackInfoFrom (AudioItem trackInfo, ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrack = null;

        if(handler != null) {
            final AudioItem info = trackInfo;
            final ShoutcastInfo shoutcast = shoutcastInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String shoutcastText = "";
                    // Compared by identity with ShoutcastInfo.empty(), so only a result object
                    // other than what empty() returns counts as real. A real result puts the
                    // stream's song title under the track title, separated by a blank line, and
                    // lists online state, listener counts and bitrate.
                    if(shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        trackInfoTitle = (shoutcast.getSongTitle().length() > 0)
                                ? info.title + crlf + crlf + shoutcast.getSongTitle()
                                : info.title;
                        // A status of 0 is shown as offline and any other value as online.
                        shoutcastText = (shoutcast.status != 0)
                                ? getString(R.string.metadata_status_online) + crlf
                                : getString(R.string.metadata_status_offline) + crlf;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                shoutcast.currentListeners,
                                shoutcast.uniqueListeners) + crlf;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                shoutcast.peakListeners) + crlf;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                shoutcast.maxListeners) + crlf;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                shoutcast.bitrate);
                    } else {
                        trackInfoTitle = info.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = info.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    differsFromLastHtml(info.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or for the last failed URL, so a null stream URI also skips the network
     * lookup.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Group id of the track info entry. The other entries use groups 1 to 4, and
     * onContextItemSelected switches on the group while the item id carries the row position.
     */
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /**
     * Adapter callback for a row tap; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position and its
     * group is the action, which is how onContextItemSelected recovers both. The ringtone entry
     * also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id. Groups 1 to 3 pass the write-settings check and then
     * setRingtoneWhenPermitted with that group as type; groups 11 to 19 drive caching, playback
     * and saved progress for the track at that position. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index;

        // The item id carries the playlist position. An id of -1 means the item was not built by
        // onCreateTrackContextMenu, so the base class handles it.
        if ((index = item.getItemId()) != -1) {
            int groupId = item.getGroupId();
            if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
                if(playlist != null) {
                    AudioItem itemClicked = playlist.getItem(index);
                    if(itemClicked != null) {
                        itemClicked.type.isLiveStream();
                        // The progress dialog's onPrepareDialog reads pendingTrack, so it must be
                        // set before showDialog.
                        pendingTrack = itemClicked;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                {
                    if (ringtoneAllowed) {
                        // From API 23 on, the app must be allowed to modify system settings before
                        // a ringtone can be set; without it the user is first sent to that
                        // settings page, with group and track kept for onActivityResult.
                        boolean okToCopy = canWriteSystemSettings();
                        if (!okToCopy) {
                            requestWriteSettings(1, index);
                        } else {
                            setRingtoneWhenPermitted(1, index);
                        }
                        return true;
                    }
                    return true;
                }
                case 2:
                {
                    if (notificationAllowed) {
                        boolean okToCopy = canWriteSystemSettings();
                        if (!okToCopy) {
                            requestWriteSettings(2, index);
                        } else {
                            setRingtoneWhenPermitted(2, index);
                        }
                        return true;
                    }
                    return true;
                }
                case 3:
                {
                    if (alarmAllowed) {
                        boolean okToCopy = canWriteSystemSettings();
                        if (!okToCopy) {
                            requestWriteSettings(3, index);
                        } else {
                            setRingtoneWhenPermitted(3, index);
                        }
                        return true;
                    }
                    return true;
                }
                case 4: {
                    if (shareAllowed) {
                        // Shares one row's description; a missing item or playlist shows an error
                        // toast and nothing is sent.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String nowPlayingText = buildNowPlayingText(currentItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppStrings.getAppName(this, shareIconRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                // Downloads the track and asks for it to be played: a PLAY intent for AudioService
                // is wrapped in a PendingIntent and handed to the cache service, either through
                // the bound service or in a DOWNLOAD intent with AUTOPLAY set. Items that cannot
                // be cached and live streams are skipped.
                case 11:
                {
                    if (playlist == null) {
                        return true;
                    }
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem == null || !currentItem.isCacheable() || currentItem.type.isLiveStream()) {
                        return true;
                    }
                    // Each PendingIntent gets a fresh request code, since extras alone do not make
                    // PendingIntents distinct and one made for another track could otherwise be
                    // replaced.
                    int requestCode = RequestCodes.next();

                    Playlist currentPlaylist = playlist;

                    String title = currentItem.title;
                    Intent playIntent =
                            new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
                    playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio106861_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                    }
                    // A PendingIntent that starts the manager's load of the saved playlist file
                    // travels inside the play intent.
                    Intent loadIntent = Radio106861_PlaylistManager.buildLoadIntent(this, "Radio106861_playlist.json");
                    PendingIntent loadIntentPending =
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra ("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);
                    PendingIntent playIntentPending =
                            PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(playIntentPending == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (cacheService != null) {
                        cacheService.downloadFile(currentItem.uri, false, true, playIntentPending);
                    } else {
                        final Intent cacheIntent =
                                new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", currentItem.uri);
                        cacheIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", playIntentPending);
                        startService(cacheIntent);
                    }
                    break;
                }
                // Download only: the same checks as group 11, but with autoplay off and no play
                // intent.
                case 12:
                {
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri);
                                return true;
                            }
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", currentItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                            return true;
                        }
                    }
                    return true;
                }
                // Both groups simply play the chosen track.
                case 14:
                case 15:
                {
                    playTrack(index);
                    break;
                }
                case 16:
                {
                    // Pause applies only when the service plays this list and the chosen row is
                    // its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    return true;
                }
                case 17:
                {
                    // Stop has the same condition as pause: this list, current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    return true;
                }
                // Restarts a track from the beginning. For the service's current track the player
                // position is reset too; otherwise only the cached progress is set to 0. Rows are
                // redrawn when anything changed.
                case 18:
                {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19:
                {
                    // Deleting works through the bound cache service or, when unbound, through a
                    // DELETE intent to it.
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(currentItem.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds "radio_event" by lower-casing the fixed type string and adding a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the bound service plays a list that isSamePlaylist with this screen's list.
     */
    private boolean isPlaylistActive () {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands a newly loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist (Playlist newPlaylist) {
        // When the service already holds an equivalent list, the new list's current index is set
        // to the service's track: the service list's own index if its item there is the service's
        // current item, otherwise a search of the new list by item, then by URI. Example: the
        // service's current item moved to index 5 in the new list, so the search gives 5.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.equals(playlist)) {
                    // A service playing some other list is left alone, and it keeps its own
                    // playlist.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            index = newPlaylist.indexOf(svcItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Also capture the play state of the service
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Every path except the early return for a different list gives the service the new
            // list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the screen's and the service's lists, stores its name under
     * PLAYLIST_MODE in the audio preferences, and shows a non-empty toast text. commit writes the
     * file synchronously.
     */
    private void setShuffleMode (Playlist.ShuffleMode shuffleMode, String toast) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
        }
        // Preferences
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Goes through the service's own setter, then the screen list, then stores the name under
     * REPEAT_MODE.
     */
    private void setRepeatMode (Playlist.RepeatMode repeatMode, String toast) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Preferences
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A named preferences file kept apart from the activity's getPreferences file, which holds the
     * scroll row and play state.
     */
    private SharedPreferences getAudioPreferences () {
        return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode () {
        // The playlist, then the service, then SEQUENTIAL is used.
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Seeds the manager with a list that has no tracks added but carries this screen's folder, id
     * and modes, then starts EXPAND with the resource array ids to fill it. The manager is told to
     * save after expanding, and the refresh spinner starts or waits for the menu.
     */
    private void expandPlaylist () {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio106861_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio106861/radio_playlist_480537_260045_106861";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio106861_PlaylistManager.setCurrentPlaylist (builder.build());
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106861_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106861_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106861_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106861_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106861_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        updateRefreshIndicator();
    }

    /**
     * Asks the manager to load the saved JSON file; the argument goes in the MAX_AGE_MILLISECS
     * extra, and PlaylistManagerReceiver handles the loaded or not-loaded answer.
     */
    private void loadPlaylist (long timeoutMilliseconds) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.LOAD",
                null, this, Radio106861_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106861_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMilliseconds);
        startService(loadIntent);
    }

    /**
     * The manager saves its static current playlist, so the field is copied there before the SAVE
     * action starts.
     */
    private void savePlaylist () {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.action.SAVE",
                null, this, Radio106861_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106861_playlist.json");
        Radio106861_PlaylistManager.setCurrentPlaylist (playlist);
        startService(saveIntent);
    }

    /**
     * Types are 1, 2 and 4, and any other value throws; menu group 3 must therefore become type 4
     * before it reaches here, as the permission handlers do.
     */
    private String getRingtoneTypeName (int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for the phone ringtone a phone radio; each failure shows a toast. On success
     * SetRingtoneService gets the item, folder and type.
     */
    private void setAsRingtone (int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent copyIntent = new Intent(this, SetRingtoneService.class);
                        copyIntent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item);
                        copyIntent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        copyIntent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(copyIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request codes 1 to 3 are the menu groups passed by setRingtoneWhenPermitted, and a grant
     * runs setAsRingtone with group 3 mapped to type 4. A denial or an empty result, which comes
     * when the request is interrupted, does nothing. The pending request fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 1);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 2);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 4);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Explains why, then opens the system write-settings page for this package; the answer comes
     * back to onActivityResult with request code 50. The negative button or a cancel forgets the
     * pending request.
     */
    private void requestWriteSettings (final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * The result code is not used; permission is checked again directly, and a still-pending group
     * and track continue to the storage check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean permitted = canWriteSystemSettings();
            if (permitted) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWhenPermitted(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate: the storage write permission. With it the ringtone is set at once; without it a
     * rationale dialog or the system prompt asks, using the group as request code, and
     * onRequestPermissionsResult carries on. Group 3 maps to ringtone type 4.
     */
    private void setRingtoneWhenPermitted (int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndex;
        int permissionResult = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial, so an
            // explanation is shown before asking again.
            boolean showInfo = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showInfo) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio106861.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio106861.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
            case 1:
            {
                setAsRingtone(trackIndex, 1);
                break;
            }
            case 2:
            {
                setAsRingtone(trackIndex, 2);
                break;
            }
            case 3:
            {
                setAsRingtone(trackIndex, 4);
                break;
            }
            default:
            {
                break;
            }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog (String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void showToast (String message) {
          if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call, then
     * scrolls to the saved row and handles a pending auto-play. Auto-play runs here only when the
     * service is bound; otherwise playerConnection does it on connection.
     */
    private void updateAdapter () {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio106861);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved location
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; 0 is used when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // list.
                if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // The request is used up whether or not it played, so it fires at most once.
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the list's play state and current
     * index in the activity's own preferences.
     */
    private void savePlaybackState () {
        if(layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Before API 23 the write-settings permission is granted at install, so it counts as held.
     */
    private boolean canWriteSystemSettings () {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * tablets, counts as none.
     */
    private boolean hasPhoneService () {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in refreshSpinning for onCreateOptionsMenu.
     */
    private void updateRefreshIndicator () {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshIndicator () {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

   /**
    * Formats an item for sharing: the title, then in parentheses whichever of artist, album and
    * year are present, joined by commas, then the URI for remote items. Example: title "T", album
    * "A", year "Y", no artist gives "T (A, Y)". An item without a title uses its URI, and the
    * result is wrapped in the listening_to string.
    */
   private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            if(item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = item.title;
                if(hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if(hasArtist) {
                        text += artist;
                        if(hasAlbum) {
                            text += ", " + album;
                        }
                        if(hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if(hasAlbum) {
                            text += album;
                            if(hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if(hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if(item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * A preference of -1 means none, so the text color comes from the toolbar theme. The accent is
     * worked out through the theme's tint, while the text color is applied to the play, pause and
     * stop icons with SRC_IN, which recolors their opaque pixels, and to the title and time texts.
     */
    private void applyThemeColors (int textColorPreference) {
        if(textColorPreference != -1) {
            textColor = textColorPreference;
        } else {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                Context textResId = ThemeUtils.getThemedContext(this, theme);
                int textColor = ThemeUtils.getTextColor(textResId);
                this.textColor = textColor;
            }
        }
        this.accentColor = textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            Context textResId = ThemeUtils.getThemedContext(this, theme);
            int accentColor = ThemeUtils.getTintColor(textResId, textColor);
            this.accentColor = accentColor;
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if(button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if(button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(textColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if(button != null) {
            button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 means no palette color, so the controls bar keeps its background, but text
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        if(swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors (textSwatch);
    }

    /**
     * Handles the control bar. Play gives the service this screen's list and starts at its current
     * index. Prev and next go to the service only when it plays this list; otherwise they just
     * move the list's current index. The shuffle and repeat indicators cycle modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        switch(view.getId()) {
        case R.id.play:
        {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        }
        case R.id.pause:
        {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
        }
        case R.id.stop:
        {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
        }
        case R.id.prev:
        {
            if(isPlaylistActive()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
        case R.id.next:
        {
            if(isPlaylistActive()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;
        }
        case R.id.indicator_shuffle:
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;
        }
        case R.id.indicator_repeat:
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a null mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
            case OFF:
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK:
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }
            case ALL_TRACKS:
            {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
            default:
                break;
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Selects the row in the list, then, when the adapter has an item there and audioService is
     * set, gives the service this list with caching off and starts PLAY at that index. Clearing
     * trackTitleView makes updateNowPlayingUI write the service's title again, and when the
     * connection was lost it binds again so the callback refreshes the UI.
     */
    private void playTrack (int trackInx) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackInx);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackInx) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setCacheEnabled(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", trackInx);
            startService(playIntent);
            trackTitleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUI();
            }
        }
    }

    /**
     * Does nothing unless the service plays this screen's list. Otherwise it shows the position,
     * 0:00 when it is -1 or there is no track, starts the one-second progress loop while playing
     * and sets the buttons. The title is rewritten only when trackTitleView has been cleared.
     */
    private void updateNowPlayingUI () {
        if(audioService == null || !isPlaylistActive()) {
            return;
        }
        if(audioService.hasCurrentTrack()) {
            if(trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
            if(audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * One of play and pause is visible at a time: pause only when playing and the service's list
     * is this screen's.
     */
    private void updatePlayPauseButtons (boolean isPlaying) {
        boolean isPlaylist = isPlaying && isPlaylistActive();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (!isPlaylist) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (isPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the position once a second and reposts itself only while the service is playing,
     * so the loop ends on pause or stop. It posts on the seek bar when present, otherwise on the
     * time view.
     */
    private Runnable progressUpdater = new Runnable () {
        @Override
        public void run () {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves everything onCreate restores. The dialog's scroll offset is read from the view so the
     * reopened description starts where it was left.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollViewView != null) {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Cancels a running info lookup so its callback does not open a dialog on a destroyed
     * activity, and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the scroll row and play state whenever the screen goes to the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState ();

        retaining = false;
   }

    /**
     * Back from stopped, an expandable list is refreshed by the manager's last status: EXPANDED
     * runs the expansion again and SAVED reloads the file with a one-day limit; other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio106861_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume () {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Binds the audio service once, guarded by serviceBound and bindRequested, binds the cache
     * service, then registers the three receivers. On a first start updateNowPlayingUI returns at
     * once because audioService is still null; the connection callback calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // START with player type 3, the same type every play path in this class sets.
            Intent playIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106861.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlayingUI ();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reverses onStart: saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services and unregisters every receiver.
     * View references are cleared so they are looked up again on next use.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Radio106861_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist ();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (titleBlinker != null) titleBlinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    /**
     * On connect it takes the service from the binder, refreshes the UI and reconciles lists: an
     * empty service gets this screen's list, while a service already holding an equivalent list
     * becomes the source and the screen adopts its object. Then a requested auto-play track runs
     * under the same stopped-or-paused-on-another-list rule as updateAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlayingUI();

            if(audioService != null && isPlaylistActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if(svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                } else {
                    if(playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its object until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once bound, the cache service is given audio_cache.dat through selectFile and then
     * Radio106861_cache.dat through loadAndMerge, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public final void onServiceConnected(ComponentName name,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio106861_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested keeps
     * onStart from binding again while a bind is under way.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    /**
     * Background pass that brings cache records in line with files on disk and with the player,
     * returning whether anything changed. For each tracked track, a downloaded flag is cleared
     * when its file is missing, and a DOWNLOADED state is confirmed or reset to NONE. With the
     * service bound it also starts queued downloads when online, turns stale PLAYING or STREAMING
     * marks into STOPPED, and marks the current track.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Radio106861 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {

            boolean status = false;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean wifiConnected = NetworkUtils.isUnmetered();
                boolean networkConnected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared in place
                    // of the service's current item.
                    AudioItem currentTrack = (sameList)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Checking isCancelled on every step lets onStop's cancel end the pass early.
                    for (int trackInx = 0; trackInx < trackCount && !isCancelled(); ++trackInx) {
                        AudioItem track = activity.playlist.getItem(trackInx);
                        if (track != null) {
                            String trackUri = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);

                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem trackItem = activity.cacheService.getCacheItem(trackUri);

                                if (trackItem.downloaded) {
                                    // A file counts as present only while an unmetered network is
                                    // connected and the file exists, so without one every
                                    // downloaded item is marked not downloaded.
                                    boolean downloaded = (wifiConnected && activity.cacheService != null &&
                                            trackItem.fileName != null && trackItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(trackItem.fileName)).exists()) ? true : false;
                                    if(!downloaded) {
                                        activity.cacheService.setItemDownloaded(trackUri, false);
                                        status = true;
                                    }
                                } else if(trackItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = (wifiConnected && activity.cacheService != null &&
                                            trackItem.fileName != null && trackItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(trackItem.fileName)).exists()) ? true : false;
                                    if(downloaded) {
                                        activity.cacheService.setItemDownloaded(trackUri, true);
                                    } else { // Remove the download record since the file is gone
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    status = true;
                                }
                                CacheItem.CacheState trackState = trackItem.state;
                                if (networkConnected && trackState == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if (trackState == CacheItem.CacheState.PLAYING ||
                                        trackState == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on any track that is not the
                                    // service's current one becomes STOPPED.
                                    if (!sameList || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        status = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED; a stopped service leaves its mark unchanged.
                            if(sameList && isCurrentTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.STREAMING);
                                        status = true;
                                    } else {
                                        activity.cacheService.setItemStatus(trackUri,
                                                CacheItem.CacheState.PLAYING);
                                        status = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(trackUri,
                                            CacheItem.CacheState.PAUSED);
                                    status = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run, with no queue or
                    // play-state changes.
                    int trackCount = activity.playlist.size();
                    for (int trackInx = 0; trackInx < trackCount && !isCancelled(); ++trackInx) {
                        AudioItem track = activity.playlist.getItem(trackInx);
                        if (track != null) {
                            String trackUri = track.uri;
                            if (activity.cacheService.isTracked(trackUri)) {
                                CacheItem trackItem = activity.cacheService.getCacheItem(trackUri);
                                // Check for cached items that are unreachable and update as unavailable
                                if(trackItem.downloaded) {
                                    boolean downloaded = (wifiConnected && activity.cacheService != null &&
                                            trackItem.fileName != null && trackItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(trackItem.fileName)).exists()) ? true : false;
                                    if(!downloaded) {
                                        activity.cacheService.setItemDownloaded(trackUri, false);
                                        status = true;
                                    }
                                } else if(trackItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = (wifiConnected && activity.cacheService != null &&
                                            trackItem.fileName != null && trackItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(trackItem.fileName)).exists()) ? true : false;
                                    if(downloaded) {
                                        activity.cacheService.setItemDownloaded(trackUri, true);
                                    } else { // Remove the download record since the file is gone
                                        activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    status = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(status);
        }

        @Override
        protected final void onPostExecute(Boolean status) {
            // Rows are redrawn only when the pass changed a record and was not cancelled.
            if (!isCancelled() && status && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Each tick flips the time text between visible and invisible to show a pause; every stop call
     * is followed by setting the text visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                int visibility = (titleBlinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
}
