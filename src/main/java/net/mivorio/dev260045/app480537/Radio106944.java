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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the transport buttons and as the track click and context menu
 * listener handed to PlaylistAdapter in updateAdapter.
 */
public class Radio106944
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the analytics event name from a fixed word: "Radio" lowercased gives "radio", so the
     * result is "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed feature switches for this screen; only the cache switch reaches the player, through
     * audioService.setCacheEnabled when the service connects and the playlist is handed over.
     */
    private static boolean isSeekEnabled() {
        return false;
    }

    private static boolean isTimeEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }


    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it from AppStrings, and
     * both share paths use it for the fallback "listening to" text.
     */
    int appStringId = -1;
    private static boolean enabled = true;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes, kept apart from
     * the activity-private preferences that savePlayerState writes.
     */
    private static final String AUDIO_PREFS_NAME = "net.mivorio.dev260045.app480537.AudioActivity";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String LIST_INDEX_KEY = "listIndex";
    /**
     * Bundle keys for state that must survive recreation: the track info dialog contents and
     * scroll, a pending lookup, the last failed status URL, the title text and the refresh action
     * flags.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Cache file the cache service is told to use as soon as it connects, before the per-screen
     * cache file is merged into it.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * File name handed to the playlist manager for load, save and expand, so all three act on the
     * same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio106944_playlist.json";
    /**
     * Request code and track position carried across the permission dialogs, the system settings
     * screen and the result callbacks; -1 in either means no sound request is pending. Codes 1, 2
     * and 3 map to ringtone, notification and alarm sounds.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences; the intents sent to the player carry their
     * own fixed player type extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources call for the playlist manager to build the list; it decides
     * between loading through the manager and building the list in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; while true, the first track is played once the service connects or the
     * adapter is updated.
     */
    private boolean autoPlayFirst;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Switches for the context menu sound items and for sharing; onCreateTrackContextMenu adds an
     * item only when its switch is on, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when a refresh animation was asked for while the refresh menu item did not exist yet,
     * so onCreateOptionsMenu starts it once the item is there.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text of the
     * one still on screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and title text; applyToolbarColor replaces it from the theme or
     * the toolbar swatch.
     */
    private int currentColor = -536870913;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    /**
     * The list shown on screen; onServiceConnected may swap it for the service's own instance when
     * both describe the same playlist, after which activity and service change one shared object.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Guards against binding twice: serviceBinding is set before bindService and both flags are
     * cleared together in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Radio106944.AudioServiceReceiver audioServiceReceiver;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The loader reference is cleared when the cache service disconnects; the sync task is
     * cancelled and cleared in onStop.
     */
    private LoaderTask loaderTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and shown again after recreation.
     */
    private String statusText;
    /**
     * Visibility flag flipped on every blink timer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity object is made, so posted runnables run on that thread's looper,
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate; -1 when no display was returned.
     */
    private int lastRotation = -1;
    /**
     * State behind dialog 2, kept in fields so onSaveInstanceState can store it and
     * onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last live stream URL whose status lookup reported code -1 or -3; isNewHtml skips a lookup
     * for it. Volatile, so a write made on any thread is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * Item whose track info is being fetched; set before showDialog(3), read by onPrepareDialog to
     * start the lookup, and saved as a parcelable so a lookup in progress is started again after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when its result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Track position asked for through the intent extra; -1 means none. It is used once, after the
     * service connects or the adapter is updated, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; its get() result is checked for null
            // before use below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeEnabled();
            // Runs before the playlist is reconciled below, so it only updates the UI when the
            // service already holds this screen's playlist.
            syncPlayerUi();
            // A service already paused on this playlist resumes the blinking elapsed time the
            // pause state shows.
            if ((audioService != null) && isPlaylistPlaying())
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist
                    // along with the player type and cache flag.
                    if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(isCacheEnabled());
                    } else {
                        // When the service already holds the same playlist, its instance is
                        // adopted here and in the adapter, so the current index and player state
                        // follow the service; a different playlist is left in the service
                        // untouched.
                        if (playlist.isSamePlaylist(oldPlaylist)) {
                            playlist = oldPlaylist;
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(isCacheEnabled());
                            isCacheEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(oldPlaylist);
                        }
                    }
                    isCacheEnabled();
                    // Auto-play starts the asked track only when the service is stopped, or paused
                    // on another playlist, so a track paused on this playlist is not restarted.
                    // Example: autoPlayTrack 2 with the service paused here plays nothing, but the
                    // request is still cleared.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else {
                        // Without an explicit track, autoPlayFirst plays position 0 once and then
                        // clears itself.
                        if (autoPlayFirst) {
                            playTrack(0);
                            autoPlayFirst = false;
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // selectFile comes before loadAndMerge, so the merged entries from this screen's cache
            // file land in the selected audio cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge("Radio106944_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            loaderTask = null;
            isCacheEnabled();
        }
    };
    /**
     * Blinks the elapsed time while playback is paused; the Paused state starts it, and Playing,
     * Preparing, Stopped and onStop stop it and set the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                //noinspection ResourceType
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time once a second while the service is playing, posting
     * itself again after each update; once playback stops it is not reposted and the chain ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none, and the time text falls back to
                    // "0:00".
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    // With no seek bar only the elapsed time is updated, and the next run is
                    // posted on the time view instead.
                    isTimeEnabled();
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" with commas only between parts that are present, then
     * wraps it in the listening_to string. Example: title "News", no artist, album "AM", year
     * "1999" gives "News (AM, 1999)". A remote item gets a space and its uri added; an item
     * without a title uses its uri alone; a null item gives an empty title.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                title = itemTitle;
                // The brackets are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title = itemTitle + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                            if (hasYear)
                                title = title + ", " + year;
                        } else {
                            if (hasYear)
                                title = title + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title = title + album;
                            if (hasYear)
                                title = title + ", " + year;
                        } else {
                            if (hasYear)
                                title = title + year;
                        }
                    }
                    title = title + ")";
                }
                if (item.isRemote())
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String link = item.uri;
                if ((link != null) && (link.length() > 0))
                    title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Order matters here: the controls must be inflated before the buttons are looked up, and the
     * recycler and layout manager must exist before the playlist is built and updateAdapter
     * scrolls it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106944_activity_title);

        // Replaces the stub with the radio controls layout; an inflated id of -1 leaves the
        // inflated root with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }
        // The button fields are still null on a fresh create; each is looked up once and given
        // this activity as its click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appStringId == -1)
            appStringId = AppStrings.getAppNameRes(this);

        // Becomes true when a track info dialog or a pending info lookup is restored, which
        // changes the max age passed to the playlist load below.
        boolean showingTrackInfoOrDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfoOrDialog |= showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            showingTrackInfoOrDialog |= (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the saved status text back into the title view before any service state
            // arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshAnimating = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A launch may ask for one track to start playing; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is requested from the manager (the
        // answer comes back as a broadcast), and otherwise the playlist is built now from the four
        // resource arrays and shown at once.
        if (! Radio106944_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio106944_track_types, R.array.Radio106944_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes one day in milliseconds (86,400,000) as the max age normally, and 0 when
                // a track info dialog or lookup was restored.
                loadPlaylist(!showingTrackInfo && !showingTrackInfoOrDialog ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio106944/radio_playlist_480537_260045_106944";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio106944_track_files,
                        R.array.Radio106944_track_titles, R.array.Radio106944_track_descriptions,
                        R.array.Radio106944_track_types);
                // The built playlist carries the stored shuffle mode of any current playlist,
                // repeat off, and the class name as its id, which the later isSamePlaylist
                // comparisons see.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, the flags are computed only on a fresh start, because a
            // recreated activity already restored them; an expansion in progress restarts the
            // refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio106944_track_types, R.array.Radio106944_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio106944_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 asks applyToolbarColor to take the text color from the toolbar theme rather than from
        // a swatch.
        applyToolbarColor(-1);
    }

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * From API 23 the write-settings permission has to be checked with Settings.System.canWrite;
     * earlier versions treat it as granted.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else
            return true;
    }

    /**
     * Stores the request before showing the rationale, so the result of the system settings screen
     * (request 50) can finish it in onActivityResult; a negative answer or a cancel clears the
     * pending request.
     */
    private void requestWriteSettings(final int requestCode, final int atIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = atIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app
                                // directly rather than the general list.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Request codes 1, 2 and 3 match the sound types that setSoundWithPermission asks about; an
     * empty grant array (a cancelled request) sets nothing. The pending request is cleared after
     * every code, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * The same click listener handles both buttons, so each caller switches on which button was
     * pressed.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener listener,
                                         DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Stores the request first because the rationale dialog and the permission callback finish it
     * later. With storage permission already granted the sound is set now; for example request 2
     * on position 4 calls setRingtone(4, TYPE_NOTIFICATION).
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the stored field rather than the parameter because
                                        // this runs later, from the dialog button.
                                        ActivityCompat.requestPermissions(Radio106944.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // We can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * A pending lookup is saved only when one exists; the dialog scroll is read live from its
     * scroll view so the restored dialog opens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is pinned to the action bar with its icon, or removed when sharing is off.
     * The refresh item is kept only while needRefreshAction is set, and an animation requested
     * before the menu existed is started now that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * The shuffle items change the mode but leave handled false, so the base class also gets the
     * item; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AudioService service;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the service when it has a current track, skipping an empty
            // text or the no_track placeholder, and remote items add their uri. Without a service
            // track it comes from the playlist's current item, and as a last resort from the app
            // name.
            case R.id.share: {
                String nowPlayingText = "";
                String trackName;

                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    trackName = audioService.getNowPlayingText();
                    if (trackName != null) {
                        if ((trackName.length() > 0) && !trackName.equals(getString(R.string.no_track)))
                            nowPlayingText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText = nowPlayingText + " ";
                            nowPlayingText = nowPlayingText + audioItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }
            // Stop goes to the service as an intent with its stop action rather than a direct
            // call.
            case R.id.stop:
                service = audioService;
                if (service != null)
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                break;
            // Saves list position and current track before asking the manager to rebuild the
            // playlist.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        // Items not handled here are offered to the base class, whose answer becomes the result.
        if (! handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        } else {
            return true;
        }
    }


    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            // The activity's playlist mode wins over the service's, even when the service holds a
            // different playlist.
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's (these may be one object),
     * then stores its name in the audio preferences with a synchronous commit. A non-empty toast
     * text is shown afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist oldPlaylist;
        if (audioService != null)
            oldPlaylist = audioService.getPlaylist();
        else
            oldPlaylist = null;
        if (oldPlaylist != null)
            oldPlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * The playlist's repeat mode, else OFF. The repeat indicator in onClick moves on from it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Tells the service first, then the local playlist, then stores the mode name the same way
     * setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color of the toolbar_theme attribute; when that attribute is 0 the
     * previous currentColor stays. Any other value is a swatch text color used directly. The play,
     * pause and stop icons are tinted with SRC_IN and the title and elapsed time text take the
     * same color.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int color = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (color != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, color));
                currentColor = color;
            }
        } else {
            currentColor = swatchTextColor;
        }
        toolbarTextColor = currentColor;
        int i = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // toolbarTextColor is derived from the theme's tint for the chosen color, falling back to
        // the color itself when the theme attribute is missing.
        if (i != 0)
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, i), currentColor);
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(currentColor);
        TextView elapsed = (TextView)findViewById(R.id.time_current);
        if (elapsed != null)
            elapsed.setTextColor(currentColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager to load the stored playlist if it is not older than ageMs; the answer is a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one starts an expansion.
     */
    private void loadPlaylist(long ageMs) {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.action.LOAD", null,
                        this, Radio106944_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the service is
     * started, so the save finds it already set.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.action.SAVE", null,
                        this, Radio106944_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio106944_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
     * which blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage, a valid position and a playlist. Live streams are refused,
     * and ringtones are refused on a device without telephony. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the sound type, and its result broadcast reaches
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackId, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackId))
                    item = playlist.getItem(trackId);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set this live stream as ringtone
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Can't set a ringtone without external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    // Shows the track info dialog from the handler's thread.
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so saving state in the meantime does not store a lookup that has
        // already finished.
        infoTask = null;
        pendingItem = null;
        if(handler != null) {
        handler.post(
            new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed before the info dialog 2 is shown.
                    removeDialog(3);
                    String shoutcastText = "";
                    // Status figures are shown only when info is not null and not the very object
                    // ShoutcastInfo.empty() returns. A song title is added after two line breaks;
                    // for example item title "Jazz" and song "Tune" give "Jazz", a blank line,
                    // then "Tune".
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year come only from a TrackInfo, so they are blanked for
                    // streams and their sections are hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last URL whose status lookup failed; for the
     * failed URL, onPrepareDialog skips the network lookup and shows the item's own data.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Checks that the file at the cache service's path for this name exists; false when the
     * service is not bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    // Aligns the audio service's playlist and current track with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is a different playlist from the new one, the service is left
        // untouched. If it is the same playlist under another object, the current index is carried
        // over, and in both of those kept cases the player state is copied before the service
        // takes the new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is kept while it still points at the service's current item.
                    // Otherwise the new list is searched by item, then by uri; for example finding
                    // the item at 5 makes 5 current, while -1 from both searches leaves the new
                    // list's index as it was.
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the text before touching the view, so it survives a missing title view and is saved
     * across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Binds the player and the cache service unless already bound, and registers the three local
     * receivers only when their fields are null, so a second onStart does not register them twice;
     * onStop unregisters and clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The player is bound with its START action and a player type extra of 3 and
            // BIND_AUTO_CREATE, so binding creates the service when it is not running.
            Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Updates the UI from any service reference still held; a fresh bind updates it again in
        // onServiceConnected.
        syncPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and current track every time the screen leaves the foreground,
        // not only when it stops.
        savePlayerState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * unbinds, unregisters and stops the blinking with the time left visible. The cached title
     * view and seek bar are dropped so they are looked up again, which also lets syncPlayerUi
     * write the title after the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio106944_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // Both flags are reset together so the next onStart binds again.
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }



    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Loads the content ad again into the same layout once the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Acts only when the service holds this screen's playlist. The title is written only while
     * trackTitleView is null, which is the case after onStop or playTrack clears it; while
     * playing, the progress updater is started one second later.
     */
    private void syncPlayerUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // setTrackTitle stores the found view in trackTitleView, so later syncs leave the
                // title to the broadcasts until the field is cleared again.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null))
                    currentTimeView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen; the playback state itself
     * is not checked.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Play and pause swap visibility; playback on another playlist counts as not playing, so the
     * play button shows.
     */
    private void updatePlayControls(boolean playing) {
        playing = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the player state name and
     * the current index in the activity's own preferences; updateAdapter scrolls back to the
     * stored row.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's group id names the action and its item id is the track position;
     * onContextItemSelected decodes both. The track info item is added only when the item exists,
     * and the ringtone item also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dialog 2 is the track info dialog; its inflated view is kept for onPrepareDialog, and OK and
     * cancel both clear showingTrackInfo so it is not reopened after recreation. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 is refilled on every show: each section's heading, divider line and text are shown
     * only when its text is non-empty and hidden otherwise. Dialog 3 starts the lookup for
     * pendingItem, and its callbacks later call showTrackInfo or show dialog 2 directly.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
            if(showingTrackInfo && (trackInfoView != null)) {
                TextView trackNameTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(trackNameTextView != null) {
                    // An empty or missing title is replaced by the track_has_no_title string.
                    String textToSet = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    trackNameTextView.setText(textToSet);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // the saved offset is 0 for a freshly fetched dialog.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                    }
                } else {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
            break;
            }
            // Live streams ask for the stream status page unless that URL failed before. Other
            // items read their tags: from the assets folder through a file descriptor for assets,
            // and from the uri for anything else.
            case 3: {
                final AudioItem item = pendingItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        if(isNewHtml(item.uri)) {
                            pendingItem = item;
                            ShoutcastInfoTask.DialogListener shoutcastListener = new ShoutcastInfoTask.DialogListener() {
                                @Override
                                public void onStatus(String url, int code) {
                                    // An error answer (-1) or no status page (-3) marks the URL,
                                    // so it is not asked again.
                                    if (code == -1 || code == -3)
                                        lastBadHtml = url;
                                }

                                @Override
                                public void onShoutcastInfo(ShoutcastInfo audioinfo) {
                                    // A null result still opens the dialog, using the empty info
                                    // so only the item's own fields show.
                                    ShoutcastInfo shoutcastinfo = (ShoutcastInfo)audioinfo;
                                    if(shoutcastinfo == null)
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    else
                                        showTrackInfo(item, shoutcastinfo);
                                }
                            };
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {
                                item.uri
                            });
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                        break;
                    }
                    pendingItem = item;
                    // One callback serves both the asset and the stream lookup: it clears the
                    // pending state, removes the progress dialog, copies the tags (blank when
                    // null) and shows dialog 2.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo audioinfo) {
                            TrackInfo assetInfo = (TrackInfo)audioinfo;
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            if(assetInfo != null) {
                                trackInfoAlbum = assetInfo.album;
                                trackInfoArtist = assetInfo.artist;
                                trackInfoYear = assetInfo.year;
                            } else {
                                trackInfoAlbum = "";
                                trackInfoArtist = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Asset path is folder plus "/" plus the item uri; for example folder
                            // "Radio106944/radio_playlist_480537_260045_106944" and uri "a.mp3"
                            // give "Radio106944/radio_playlist_480537_260045_106944/a.mp3", and an
                            // empty folder leaves just the file name.
                            String assetsFolder = playlist != null ? playlist.folder : "Radio106944/radio_playlist_480537_260045_106944";
                            String assetPath = (assetsFolder != null) && !"".equals(assetsFolder)
                                    ? assetsFolder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        } catch(IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(handler != null)
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                }
                            );
                        }
                        break;
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[] {
                        item.uri
                    });
                } else {
                    // With nothing pending, the progress dialog is removed in a posted runnable,
                    // which runs after the current showDialog call has returned.
                    if(handler != null)
                        handler.post(
                            new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                }
                break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * The item id is the track position; -1 goes to the base class. For the sound groups,
     * write-settings access is checked before storage permission. Example: group 3 at position 7
     * on API 23 without access calls requestWriteSettings(3, 7), and after the settings screen
     * onActivityResult calls setSoundWithPermission(3, 7).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, pos);
                    else
                        requestWriteSettings(1, pos);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, pos);
                    else
                        requestWriteSettings(2, pos);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, pos);
                    else
                        requestWriteSettings(3, pos);
                }
                break;
            // Shares the selected item's text, falling back to the app name when it is empty; a
            // null item or missing playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, AppStrings.getAppName(this, appStringId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Opening track info only stores the item and shows dialog 3; onPrepareDialog starts
            // the lookup for it.
            case 6:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if(selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a cacheable, non-live item and plays it when done: a PLAY intent for the
            // service carries the position, player type, playlist id, manager prefix, title and a
            // pending playlist load intent. The two PendingIntents take separate request codes
            // from RequestCodes.next, so they do not replace each other.
            case 11:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = selectedItem.title;
                        Intent audioServiceIntent = new Intent(
                                "net.mivorio.dev260045.app480537.audio.action.PLAY", (android.net.Uri) null,
                                this, AudioService.class);
                        audioServiceIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", pos);
                        audioServiceIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                        if(playlist != null)
                            audioServiceIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", playlist.id);
                        audioServiceIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio106944_PlaylistManager.getActionPrefix());
                        if((trackTitle != null) && !trackTitle.isEmpty())
                            audioServiceIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", trackTitle);
                        Intent loadIntent = Radio106944_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);
                        audioServiceIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, audioServiceIntent, 0);
                        if(pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise it is
                            // started with a DOWNLOAD action and the pending play intent as its
                            // autoplay extra.
                            if(audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same download as the autoplay case but with autoplay off and no play intent.
            case 12:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                        if(audioCacheService != null) {
                            audioCacheService.download(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                }
                break;
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if(selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            case 14:
            case 15:
                playTrack(pos);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the position is the current track of the playlist the
            // service holds.
            case 16:
                if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets playback progress: for the current track the service position and its cache
            // progress go to 0, for any other track only the cache progress, and the list is
            // redrawn to show it.
            case 18:
                boolean refreshNeeded = false;
                if((audioService != null) && (playlist != null)) {
                    boolean gotoTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                    if(gotoTrack) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        audioService.resetPosition();
                        if(audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                        refreshNeeded = true;
                    } else {
                        if(audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(pos), 0);
                            refreshNeeded = true;
                        }
                    }
                    if(refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if(selectedItem != null)
                        if(audioCacheService != null) {
                            audioCacheService.deleteDownload(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106944_activity_title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts at its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist; otherwise they
     * only move the local current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if(playlist != null)
                        trackIndex = playlist.getCurrentIndex();
                    else
                        trackIndex = 0;
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if(audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from the current mode: OFF goes to ONE_TRACK, ONE_TRACK to
                // ALL_TRACKS, and ALL_TRACKS back to OFF, each with its toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * Creates the adapter on first use with this screen's row layout, or gives the existing one
     * the new playlist, then scrolls to the row savePlayerState stored. Auto-play follows the same
     * rules as in onServiceConnected, so whichever of the two runs with both service and playlist
     * present uses the request.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106944));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int firstVisible = preferences.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisible);
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else {
                if (autoPlayFirst) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }
    }

    /**
     * Sets the current index before reading the item, so the adapter and the service see the new
     * position. Nothing is sent without an item or a service. Clearing trackTitleView lets
     * syncPlayerUi write the new title; when not bound, the play intent is reused to bind.
     */
    private void playTrack(int pos) {
        if(playlist != null)
            playlist.setCurrentIndex(pos);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(pos) : null;
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCacheEnabled(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", pos);
                startService(serviceIntent);
                trackTitleView = null;
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Seeds the manager with a playlist built from the folder, modes and id, and passes the four
     * track resource arrays as extras; the manager saves after expanding and answers with
     * PLAYLIST_EXPANDED, which also stops the animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio106944_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio106944/radio_playlist_480537_260045_106944";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio106944_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106944_track_files);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106944_track_titles);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106944_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106944_track_types);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Animates the refresh item right away when it exists; otherwise records the request so
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * A background of -1 leaves the controls background alone; the swatch text color (or -1 for
     * the theme color) retints the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Cancels any running info lookup so its callback does not show a dialog after destruction,
     * and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    // Reconciles the cache state of each playlist item with storage and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads every field through it.
         */
        Radio106944 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkUtils.isConnected();
                boolean networkAvailable = NetworkUtils.isConnected();
                // With a player present, tracked items are also moved through their queue and
                // playback states; without one only the downloaded flags are checked against the
                // files.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist the current item is
                    // AudioItem.empty(), and samePlaylist false keeps the current-item state
                    // update below from running.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag whose file is gone is cleared; a DOWNLOADED
                                // state without the flag gets the flag when the file exists, and
                                // falls back to NONE when it does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded when the network is up and the item
                                // is cacheable and not live; a PLAYING or STREAMING state left on
                                // a track that is no longer current becomes STOPPED.
                                if (networkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.download(audioItem.uri);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result reports whether any cache state changed, so onPostExecute, which runs on
            // the UI thread, redraws the list only then.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request 50 returns from the write-settings screen; with access now granted, the stored sound
     * request continues into the storage permission step, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionIndex != -1))
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * After coming back to an expandable playlist, the manager's last status decides the next
     * step: an expanded list is expanded again, and a saved one is loaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio106944_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    /**
     * Ignores every player broadcast while the service holds another playlist. A STATE_CHANGED
     * name is parsed with Enum.valueOf, which throws for an unknown or null name. After each state
     * change the list is redrawn.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((!isPlaylistPlaying()))
                return;
            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        isSeekEnabled();
                        isTimeEnabled();
                        syncPlayerUi();
                        updatePlayControls(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Preparing shows the pause button and resets the seek bar and time to zero
                    // before any position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // The seek bar is looked up here, after onStop cleared it. The title is
                    // cleared unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    isTimeEnabled();
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; a new text arriving while stopped,
                // with a real title already showing, blanks the title instead.
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                } else
                    nowPlayingText = getString(R.string.no_track);
                setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Both the loaded and the expanded result replace the playlist with the manager's, keep the
     * shuffle mode, set repeat off, reconcile the service and refresh the list. Only the loaded
     * result saves again, since the expansion was asked to save itself. An ERROR status name is
     * parsed with valueOf, and only ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean enablePlay = false;
            if ("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the playlist held before the replacement below; the service is
                // handed the new list only when it had none or held the same playlist.
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                    enablePlay = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the new list inherits the old list's
                // shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio106944_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (enablePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeEnabled();
                    syncPlayerUi();
                    if ((audioService != null) && isPlaylistPlaying())
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    isCacheEnabled();
                }
            } else if ("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                    enablePlay = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio106944_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (enablePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app480537.Radio106944.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results that SetRingtoneService
     * broadcasts.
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
}
