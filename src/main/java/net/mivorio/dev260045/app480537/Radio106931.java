/*
 * Runs a radio playlist screen that lists Playlist tracks in a RecyclerView and drives
 * AudioService by sending it action Intents, while AudioServiceReceiver turns the service's local
 * broadcasts back into control and list updates. The playlist is built at once from resource
 * arrays or, when Playlist.isExpandable is true, loaded or expanded by
 * Radio106931_PlaylistManager, whose broadcasts replace the playlist field. Services are bound and
 * receivers registered in onStart and released in onStop. A per-track context menu starts
 * downloads, playback commands, sharing and ringtone setting behind a permission flow, and opens a
 * track info dialog that background tasks fill and that survives recreation.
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
 * The activity serves as its own click listener for the control buttons and as both the track
 * click and track menu listener of PlaylistAdapter; refreshPlaylistView passes this three times
 * when it creates the adapter, so selections and context menus on list rows come back into
 * onTrackSelected and onCreateTrackContextMenu.
 */
public class Radio106931 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {


    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached, passing this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is written to
     * the saved state and put back on the title in onCreate, and the Stopped and now-playing
     * broadcast handlers compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * The control buttons are looked up lazily: onCreate finds them after the controls stub is
     * inflated, and updatePlayPauseButtons looks them up again if a field is still null, so both
     * places tolerate a layout that lacks a button.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set to null in onStop and after playTrack starts a track; syncPlaybackUi only writes the
     * service's now-playing text while this is null, so clearing it forces the next sync to
     * refresh the title, and setTrackTitle finds the view again.
     */
    private TextView trackTitleView;
    /**
     * Found on first use by setCurrentTimeText. The blink timer toggles its visibility while
     * playback is paused, and onStop and the non-paused state handlers force it back to VISIBLE so
     * it cannot stay hidden.
     */
    private TextView timeCurrentView;
    /**
     * Only the Stopped handler looks this view up; onStop sets it back to null. While it is null,
     * progressUpdater and the position handler update the time text alone.
     */
    private SeekBar seekBar;

    /**
     * The playlist shown in the list. onServiceConnected swaps in the service's own instance when
     * isSamePlaylist matches, and PlaylistManagerReceiver replaces it with the manager's list
     * after a load or expansion.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Most commands are sent
     * as Intents built from its action getters and class, so buttons do nothing while this is
     * null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When this is null, the download, download-only and delete menu actions fall back to starting
     * AudioCacheService with an Intent instead of calling it directly; cancelling a download needs
     * it bound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set true by the cache connection callback and cleared on disconnect or in onStop; onStart
     * binds the cache service again only while this is false.
     */
    private boolean cacheBound;

    // Options menu item to start/stop refresh animation
    private MenuItem refreshMenuItem;
    // If true, start the refresh animation as soon as the Options menu is created.
    private boolean refreshAnimating;

    // Set to indicate whether the playlist contains expandable entries.
    private boolean playlistExpandable;

    // Set to indicate whether the Reload option menu item should be shown.
    private boolean needRefreshAction;

    /**
     * -1 in both fields means no ringtone request is pending. Otherwise they hold the context menu
     * group (1 ringtone, 2 notification, 3 alarm) and the track position across the write-settings
     * screen and the storage permission request, because both answers arrive later in separate
     * callbacks.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * A non-null receiver field means it is registered with localBroadcastManager; onStart creates
     * and registers it only when null, and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Player type read from the podcast preferences.
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the text of the shown
     * message instead of queuing a new toast each time.
     */
    private Toast toast = null;

    /**
     * Colors used to tint the control views; applyThemeColor overwrites both from the toolbar
     * theme or from the swatch content color, so the initial values only last until the first call
     * in onCreate.
     */
    private int baseColor = -536870913;
    private int controlColor = -536870913;
    /**
     * Background color applied to the music controls layout by onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set when bindService is
     * called. onStart binds only when both are false, so a bind that is still pending is not
     * repeated; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cancelled and cleared in onStop so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheTask;
    private LoaderTask loaderTask;

    // Dialog ID's
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog; the
     * progress dialog with id 3 starts the info fetch, and id 2 shows the result.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Gates for the context menu: onCreateTrackContextMenu adds the ringtone, notification, alarm
     * and share items only when their flag is true, and onContextItemSelected checks the same flag
     * again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share item in the options menu is pinned to the toolbar with a share icon;
     * when false it is removed.
     */
    private boolean shareMenuEnabled = true;

    // Saved so the track info dialog can be shown again after the activity is recreated.
    boolean showingTrackInfo;
    /**
     * When true, the first track (index 0) is played once a playlist and the service are both
     * available; onCreate starts it as false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Current phase of the blink timer; flipped on every tick.
     */
    private boolean blinkState = false;

    /**
     * Bound to the thread that creates the activity, the main thread; task callbacks post dialog
     * and toast work through it so the UI is changed on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, -1 when none. It is consumed
     * once, by onServiceConnected or refreshPlaylistView, whichever runs with both the playlist
     * and the service present.
     */
    private int autoPlayTrack = -1;

    /**
     * -1 means unset; the value is passed to AppStrings.getAppName when share text falls back to
     * the app name.
     */
    int accentColor = -1;

    // Save/restore playlist
    private static String playlistFilename = "Radio106931_playlist.json";

    /**
     * Receivers registered here only see broadcasts sent inside this app process through the same
     * manager.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Track info dialog saved/restored state
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState captures it while
     * the dialog shows, onPrepareDialog scrolls back to it, and each new info result resets it to
     * 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog; each row is hidden by onPrepareDialog when its value is null or
     * empty. They are saved and restored with the instance state so a recreated dialog shows the
     * same data.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. Saved as a Parcelable, so after recreation a non-null
     * value makes onCreate load the saved playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; showTrackInfo and the tag callback clear it when done.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL that last reported an error status (-1) or no status page (-3); isNewBadHtml
     * returns false for it so the server is not queried again. It is written from the
     * ShoutcastInfoTask listener, and volatile makes that write visible to reads on other threads.
     */
    volatile String lastBadHtml;


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106931_activity_title);
    }


    //********************************************************************************************
    //
    // MivorioActivity Overrides
    //
    //********************************************************************************************

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the music_controls stub, the recycler, the time and
        // title views and the contentAdLayout used by onCreate.
        setContentView(R.layout.audio_main);
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activity classes come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()

    {
        return false;
    }

    @Override
    protected boolean isParentReachable()

    {
        // Reachability is decided by the shared static checker, not per instance.
        return parentChecker.isReachable(this, "material");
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


    //********************************************************************************************
    //
    // Activity Overrides
    //
    //********************************************************************************************


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers all receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio106931_activity_title);

        // Inflate our custom controls for this activity.
        ViewStub inflatedMusicControlsContainer = (ViewStub) findViewById(R.id.music_controls);
        // The stub is filled with radio_controls; View.NO_ID keeps the root id given in that
        // layout on the inflated view. If inflation returns nothing, the stub is hidden so it
        // takes no space.
        if (inflatedMusicControlsContainer != null) {
            inflatedMusicControlsContainer.setLayoutResource(R.layout.radio_controls);
            inflatedMusicControlsContainer.setInflatedId(View.NO_ID);
            View inflatedMusicControls = inflatedMusicControlsContainer.inflate();
            if (inflatedMusicControls == null) {
                inflatedMusicControlsContainer.setVisibility(View.GONE);
            }
        }

        // Lookups happen after the stub is inflated, because the play, pause and stop buttons live
        // in the radio_controls layout.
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

        // Required view: there is no null check, so audio_main must contain it. setHasFixedSize
        // tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppStrings.getAppNameRes(this);
        }

        // Get saved state
        boolean gettingTrackInfo = false;
        // Keys read here mirror those written in onSaveInstanceState, including the "LastBad7Html"
        // spelling; changing one side without the other loses the value.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means an info fetch was running when the state was saved; it forces
            // a fresh playlist load below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes the text back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh action state.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we have an initial "AutoPlay" track index.
        Intent intent = getIntent();
        // Without the extra, autoPlayTrack stays -1 and no track is auto-played.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;


        // If the manager is already loading (for example after recreation), no second load is
        // started; the result still arrives as a PlaylistManagerReceiver broadcast. Only a fresh
        // start recomputes the expandable flag, since a restored state already holds it.
        if (Radio106931_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio106931_track_types, R.array.Radio106931_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The list is already loading; if it is expanding, start the refresh animation.
            if (Radio106931_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets refreshAnimating, which
                // onCreateOptionsMenu acts on.
                startRefreshAnimation();
            }


        } else {
            // Expandable playlists are never built here; the list arrives later through the
            // manager, so the adapter is created in refreshPlaylistView when the broadcast comes
            // in.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio106931_track_types, R.array.Radio106931_track_files);
            if (playlistExpandable) {

                needRefreshAction = true;

                // Load the saved list if it is younger than 24 hours, or always while track info is involved.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);

            } else {
                // List is not expandable. Create the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio106931/radio_playlist_480537_260045_106931";
                builder = builder.addTracks(this,
                        R.array.Radio106931_track_files, R.array.Radio106931_track_titles,
                        R.array.Radio106931_track_descriptions, R.array.Radio106931_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from getPlaybackMode; playlist is still null here, so it is the
                // service's mode if bound, otherwise SEQUENTIAL.
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded into contentAdLayout now and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the text color from the toolbar theme;
        // onToolbarSwatchReady later calls it again with the swatch content color.
        applyThemeColor(-1);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The result code is ignored: canWriteSettings decides. If writing is now allowed
        // and a request is pending, the flow moves on to the storage permission; otherwise the
        // pending values are dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                        ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            // Each button id picks one command; a view with an id not listed here does nothing.
            switch (view.getId()) {

                // When the service holds this playlist, next goes to the service; otherwise only
                // the local cursor moves, with MANUAL advance, and the list is redrawn to show the
                // new current row. prev below follows the same pattern.
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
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

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on, so a tap turns it off.
                case R.id.indicator_shuffle:
                    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // If shuffle is off, turn it on
                        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        // If shuffle is on, turn it off
                        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                    // playlist the mode is read as OFF, so a tap sets ONE_TRACK in the service and
                    // the preferences.
                    switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;


                // Stop and pause need a bound service; before onServiceConnected they do nothing.
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // The playlist is handed to the service before the PLAY Intent is sent, so the
                // service plays from this list; the track index is the playlist's current index,
                // or 0 when there is no playlist.
                case R.id.play:
                    if (audioService != null) {
                        // If we have a paused or stopped player, forward to our service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
            }
        }
    }


    /**
     * Builds "title (artist, album, year)" leaving out empty parts, then appends a space and the
     * uri for remote items. Example: title "Morning Show", artist "X", album "Y", no year gives
     * "Morning Show (X, Y)". With no title the uri alone is used; with neither, an empty string.
     * The result is always wrapped in the listening_to format.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title != null ? item.title : "";
            if (title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;

                    }

                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            } else {
                String url = (item.uri != null ? item.uri : "");
                if (url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position, because onCreateTrackContextMenu adds each
        // item with the position as its id; the group id selects the action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {

                // Groups 1 to 3 (ringtone, notification, alarm) first need the system
                // write-settings permission and then the storage permission; the request code
                // passed on is the group number, which later picks the RingtoneManager type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    return true;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    return true;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    return true;

                // Shares the chosen track's text rather than the now-playing track; with no item
                // or no playlist a toast explains and no share sheet opens.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String shareText = formatNowPlaying(shareItem);
                                if (shareText.length() == 0) {
                                    String appTitle = AppStrings.getAppName(this, accentColor);
                                    shareText = getString(R.string.listening_to, appTitle);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // pendingItem must be set before showDialog, because onPrepareDialog for the
                // progress dialog reads it to start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            pendingItem = currentItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;

                // Only cacheable, non-live items qualify. The PLAY Intent for AudioService is
                // wrapped in a PendingIntent with a fresh RequestCodes number, so it is not merged
                // with another pending play request, and it carries a second PendingIntent that
                // reloads the saved playlist. The cache service runs it after the download, either
                // through a direct call when bound or through a DOWNLOAD Intent with the autoplay
                // extras.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(position);
                        if (downloadItem != null) {
                            if (downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                                int notifyNum = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String currentPlaylistName = downloadItem.title;

                                Intent playIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", position);
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                String prefix = Radio106931_PlaylistManager.getPrefix();
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if (currentPlaylistName != null && !currentPlaylistName.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", currentPlaylistName);
                                }
                                // Intent used to reload the playlist before the downloaded track is played.
                                Intent indexLoadIntent = Radio106931_PlaylistManager.createLoadIntent(this, playlistFilename);
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), indexLoadIntent, 0));

                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        notifyNum, playIntent, 0);
                                if (pendingIntent != null) {

                                    if (audioCacheService != null) {

                                        audioCacheService.downloadFile(downloadItem.uri, false, true, pendingIntent);

                                    } else {
                                        // Ask the cache service to download and then start playback.
                                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", downloadItem.uri);
                                        serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Download only: same eligibility as above, but no playback request is attached.
                case 12: // Download only

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(currentItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", currentItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no Intent fallback, so without
                // it the menu falls through and still returns true.
                case 13: // Cancel download

                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.uri);
                            return true;
                        }
                    }
                    break;

                // Groups 14 and 15 both start playback of the chosen track; 14 falls through to
                // 15.
                case 14:

                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;


                // Pause and stop act only when the service holds this playlist and the position is
                // valid; the position itself is not sent, so the service pauses or stops whatever
                // track it is on.
                case 16: // Pause

                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case 17: // Stop

                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                // If this playlist is the service's, the player position is reset along with the
                // cached progress; otherwise only the cached progress is set to 0, which needs the
                // cache service. The list is redrawn so rows show the new progress.
                case 18: // Reset progress
                    boolean needsRefresh = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            needsRefresh = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE Intent.
                case 19: // Delete cached file


                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(currentItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", currentItem.uri);
                                startService(serviceIntent);
                            }
                            return true;
                        }
                    }
                    break;


                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every break above ends here, so an item of a handled group is reported as consumed even
        // when nothing was done.
        return true;
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls this once per id and keeps the dialog until removeDialog;
        // onPrepareDialog then runs on every showDialog. The info view is kept in trackInfoView so
        // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Both OK
        // and cancel clear showingTrackInfo, so a later recreation does not reopen it.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(Radio106931.this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case GETTING_TRACK_INFO_DIALOG:
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next request creates a fresh one; with no task running, cancelling only
                // hides it.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;

            default:
                // Default is to go to the super class method.
                return super.onCreateDialog(id);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share action is pinned or removed by shareMenuEnabled, and the refresh action is
        // kept only when needRefreshAction is set; the base class's three-argument variant
        // finishes the menu.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Enable the reload action based on the flag set in onCreate().
        if (needRefreshAction) {
            // The item is stored before startRefreshAnimation so that call expands it instead of
            // only setting the flag again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // consumed stays true for handled ids; any false result passes the item on to the base
        // class.
        boolean consumed = true;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the uri for remote items; the service branch is taken whenever it
            // has a current track. Otherwise the playlist's current item is formatted, and if
            // nothing results the app name is used.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = formatNowPlaying(currentItem);
                }
                if (nowPlaying.length() == 0) {
                    String appTitle = AppStrings.getAppName(this, accentColor);
                    nowPlaying = getString(R.string.listening_to, appTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            // Repeat choices from the menu need a playlist; without one the item goes to the base
            // class. No toast is shown because the text is null.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;

            // Shuffle is set silently, and consumed stays false, so the base class also receives
            // the item.
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // The scroll position and playback state are saved before the expansion replaces the
            // list, so refreshPlaylistView can scroll back to the same row.
            case R.id.refresh:
                // Force the playlist to be expanded again.
                savePlaybackState();

                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }


    @Override
    protected void onPause() {
        // Saves the first fully visible row and the playback state each time the activity leaves
        // the foreground.
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Info rows are filled only while showingTrackInfo is true. Every optional row follows one
        // rule: heading, separator line and text are VISIBLE when the value is non-empty and GONE
        // otherwise, while the title row always shows, falling back to track_has_no_title.
        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo) {
                    // Update the dialog with the track info.
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View heading;
                        View line;
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }


                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore the saved scroll position once the view is laid out.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // trackInfoScrollY is read when the runnable runs,
                                            // after the dialog's views have been laid out.
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                // Live streams query the stream server unless their uri matches lastBadHtml, in
                // which case the dialog opens at once with empty server info. Other tracks read
                // their tags with AssetInfoTask for assets or StreamInfoTask otherwise, both
                // reporting to the same callback.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            // Start the task that reads the stream's server info.
                            pendingItem = trackItem;
                            // The listener's status callback records failing URLs, and its info
                            // callback hands the result to showTrackInfo, which clears the pending
                            // task and item.
                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.DialogListener() {
                                @Override
                                public void onStatus(String url, int code) {
                                    // An error answer (-1) or no status page (-3) marks the URL,
                                    // so it is not asked again.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = url;
                                    }
                                }

                                @Override
                                public void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
                                    showTrackInfo(trackItem, shoutcastInfo);
                                }
                            });
                            pendingTask = task;
                            task.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    } else {

                        pendingItem = trackItem;

                        // The callback removes the progress dialog before showing the info dialog,
                        // so the two are never both open; the title and description come from the
                        // playlist item, the other fields from the tags.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The file's tags fill the dialog; unreadable tags leave them
                                // empty.
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                pendingTask = null;
                                pendingItem = null;
                                trackInfoTitle = trackItem.title;
                                // A null info leaves artist, album and year empty, which hides
                                // their rows.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(TRACK_INFO_DIALOG);
                            }
                        };


                        // Asset tracks are opened relative to the playlist folder. Example: folder
                        // "Radio106931/radio_playlist_480537_260045_106931" and uri "a.mp3" open
                        // "Radio106931/radio_playlist_480537_260045_106931/a.mp3". openFd throws
                        // IOException when the asset cannot be opened.
                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;

                            try {
                                String uri = trackItem.uri;
                                String folder = (playlist != null) ? playlist.folder : "Radio106931/radio_playlist_480537_260045_106931";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                // After a failed open the pending state is cleared at once and a
                                // posted runnable removes the progress dialog. For a "file:" uri
                                // it shows the file name: "file:/music/song.mp3" drops the prefix
                                // to "/music/song.mp3", the last '/' is at index 6, giving
                                // "song.mp3"; a uri ending in '/' keeps its full path.
                                if (handler != null) {
                                    handler.post( new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            String uri = trackItem.uri;
                                            if (uri != null && uri.startsWith("file:")) {
                                                uri = uri.substring("file:".length());
                                                int index = uri.lastIndexOf('/');
                                                if (index != -1 && index < uri.length() - 1) {
                                                    uri = uri.substring(index + 1);
                                                }
                                                String text = getString(R.string.metadata_error_no_such_asset, uri);
                                                Toast.makeText(Radio106931.this, text, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks read their tags from the uri in the background.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(trackItem.uri);
                        }
                    }
                } else {
                    // With no item to fetch, a posted runnable removes the progress dialog; it
                    // reads pendingItem when it runs.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                                if (pendingItem != null) {
                                    String uri = pendingItem.uri;
                                    if (uri != null && uri.startsWith("file:")) {
                                        uri = uri.substring("file:".length());
                                        int index = uri.lastIndexOf('/');
                                        if (index != -1 && index < uri.length() - 1) {
                                            uri = uri.substring(index + 1);
                                        }
                                        String text = getString(R.string.metadata_error_invalid_stream, uri);
                                        Toast.makeText(Radio106931.this, text, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                }
                break;
            }
        }

    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the context menu groups passed through ensureStoragePermission;
        // on a grant, the stored track becomes a ringtone, notification or alarm sound. Denial or
        // an empty result array does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending values are cleared after every result, including codes handled by the base
        // class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: the manager's stored status picks a
        // new expansion or a load of the saved list with the 24-hour maximum age; other statuses
        // do nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status =
                    Radio106931_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is in progress; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back. pendingItem is written only when set; the scroll
        // offset is taken from the live ScrollView only while the info dialog shows, so otherwise
        // onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        // If we are getting track info currently, we want to restart it when the activity is created.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember whether the refresh animation should be restarted.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Player type is refreshed from preferences on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds AudioService only when neither bound nor binding, so repeated starts before the
        // connection arrives send one bind; the START Intent carries the player type extra. onStop
        // unbinds it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Bind to the audio service until onStop().
            Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever cacheBound is false; its callback selects the cache
        // file.
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio service receiver listens for state, now-playing text, position, track and
        // error broadcasts; creating it only when null keeps one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist manager receiver handles loaded, not-loaded, saved, expanded and error
        // broadcasts for this activity's manager.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls if the service is already known; on the first start audioService is
        // still null and onServiceConnected syncs instead.
        syncPlaybackUi();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager is still saving or
        // expanding, which would otherwise race with it.
        if (playlistExpandable) {
            // Save the playlist if we aren't currently expanding or saving
            if (!Radio106931_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding and unregistering here matches the binding and registration in onStart, so
        // service callbacks and broadcasts stop while the activity is not visible.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // The blink timer may have left the time view invisible, so it is forced visible.
        if (blinkHelper != null) blinkHelper.stop();
        if (timeCurrentView != null) timeCurrentView.setVisibility(View.VISIBLE);
        // Dropping these views forces syncPlaybackUi and the Stopped handler to look them up and
        // refresh them on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contentColor) {
        // -1 means no swatch color; the controls keep their background but are still re-tinted
        // with the content color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColor(contentColor);
    }


    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }


    //********************************************************************************************
    //
    // PlaylistAdapter listeners
    //
    //********************************************************************************************

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored; any other position plays that track.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();

    }


    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Items are added only for a valid position; the group id names the action and the item id
        // carries the position that onContextItemSelected reads. The info item appears only when
        // the track exists, and the ringtone item also needs telephony.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }


    //********************************************************************************************
    //
    // Private methods
    //
    //********************************************************************************************

    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder exposes the service through serviceRef, whose get() may return null, hence
        // the checks below. After syncing the UI, the activity adopts the service's list when
        // isSamePlaylist matches, gives the service this list when the service has none or an
        // empty one, and otherwise leaves both lists alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null) {
                // A paused playback of this list starts the time blink right after reconnecting.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Make sure our playlist matches what is being played.
                Playlist currentList = audioService.getPlaylist();
                if (currentList != null && currentList.size() != 0) {
                    if (playlist.isSamePlaylist(currentList)) {
                        // Adopting the service's instance makes the activity and the service share
                        // one object, current index and state, and the adapter is pointed at it
                        // too.
                        playlist = currentList;
                        audioService.playerType = 3;
                        audioService.setCacheEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                }

                // The requested track plays only when the service is stopped, or paused on another
                // list, so it does not restart audio already under way here; the request is
                // cleared either way so it runs once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayPending = false;
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }

        }


        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared "audio_cache.dat" file first, then passes this activity's own
            // cache file name, "Radio106931_cache.dat", to loadAndMerge.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio106931" + "_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            loaderTask = null;
        }


    };

    /**
     * Each tick flips the time view: blinkState starts false, so the first tick hides it and the
     * next shows it. It is started for Paused and stopped on other states and in onStop.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Updates the progress bar
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Only keep updating the progress bar while playing.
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

                    // Only keep updating the progress bar while playing.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * From Android 6.0 (API 23) the user must grant writing system settings, checked by
     * Settings.System.canWrite; below that the permission comes at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE, so
     * only devices reporting no phone radio count as lacking telephony. Used to hide the ringtone
     * item and refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEvent() {
        return ("Radio".toLowerCase() + "_event");
    }


    /**
     * With the refresh item present, its action view is expanded and the flag cleared; without it,
     * the flag defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            // Start it once the options menu is created.
            refreshAnimating = true;
        }
    }


    /**
     * Clearing the flag also stops a later menu creation from restarting the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }


    /**
     * True whenever the bound service holds a list that isSamePlaylist matches, whether playing,
     * paused or stopped; playback state is not checked.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * One private preferences file shared under the AudioActivity name; the shuffle and repeat
     * setters both write to it.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaybackMode() {
        // The shuffle mode is taken from the playlist, then the service, then sequential.
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Acts only when the service holds this playlist. It sets the title only when trackTitleView
     * is null, shows the position or "0:00", starts the progress chain while playing, and updates
     * the play and pause buttons.
     */
    private void syncPlaybackUi() {
        // Update the controls from the state of the audio service.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The view is found on first use and kept; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Play and pause are shown one at a time: pause only while playing this playlist, play
     * otherwise. The stop button is not touched.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode goes to this playlist, to the service's playlist, even if it is another one, and to
     * the preferences under PLAYLIST_MODE as the enum name; commit writes synchronously before the
     * toast is shown.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as shuffle: service first, then the local playlist, then REPEAT_MODE in the
     * shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The toast is created once with empty text and reused, so only the latest message shows.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The first fully visible row is stored, or 0 when no row is fully visible (-1); with a
     * playlist, its player state name and current index are stored too. Values go to this
     * activity's own preferences, which refreshPlaylistView reads to scroll back.
     */
    private void savePlaybackState() {
        // Save the index of the first completely visible item and the playback state.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for ringtones; each failure shows its own toast. On success SetRingtoneService
     * receives the item, folder and tone type, and reports back through SetRingtoneReceiver
     * broadcasts.
     */
    private void setAsRingtone(int trackIndex, int toneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                boolean validIndex = playlist.isValidIndex(trackIndex);
                AudioItem audioItem = (validIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toneTypeName = getRingtoneTypeName(toneType);
                        String toast = getString(R.string.unable_to_set_live_stream, toneTypeName);
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                        String toast = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    } else {
                        // Start the set ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", toneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(toneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pending values are stored first because the permission answer comes back later, in the
     * dialog listener or onRequestPermissionsResult. With the permission already granted, the tone
     * is set at once and the pending values cleared.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored request code, which equals requestCode
                                        // unless a cancel cleared it.
                                        ActivityCompat.requestPermissions(Radio106931.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; it tells them apart by the which value it receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows an explanation first; OK opens the system write-settings screen for this package with
     * request code 50, whose result onActivityResult picks up, while any other answer or a cancel
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission;
                                // the result arrives in onActivityResult().
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types used in this activity.
     */
    private String getRingtoneTypeName(int type) {
        int resource = -1;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resource);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even without a view, so the saved state still carries the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * An empty playlist with the same folder, id and modes as the direct build is handed to the
     * manager, then the EXPAND Intent carries the four resource array ids, the file name and a
     * request to save afterwards. The PLAYLIST_EXPANDED broadcast delivers the result and stops
     * the animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106931_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio106931/radio_playlist_480537_260045_106931";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaybackMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio106931_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Resource IDs the playlist manager expands the list from.
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio106931_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio106931_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio106931_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio106931_track_types);

        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", playlistFilename);
        expandIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. Auto-play needs both a playlist and the service; the requested index, or 0 when
     * auto-play is pending, is started only when the service is preparing or paused on another
     * list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106931));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll the new playlist to the saved index.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay a track if one was requested.
        if (playlist != null && audioService != null) {
            boolean alreadyPlaying = false;
            if (autoPlayTrack >= 0) {
                alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // The requested index is consumed here whether or not it was played.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Preparing || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to reset.
                return;
            }
            autoPlayPending = false;
        }
    }


    /**
     * The current index moves first, then the item is read through the adapter; with no adapter or
     * no item nothing is sent. The service gets this playlist before the PLAY Intent, and clearing
     * trackTitleView lets syncPlaybackUi show the new title. If not yet bound, the same Intent is
     * used to bind, and onServiceConnected syncs the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setCacheEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;

                // Bind to the service if we aren't already connected to it.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Setup the UI.
                    syncPlaybackUi();
                }
            }
        }
    }


    /**
     * -1 takes the text color from the toolbar theme, and baseColor stays unchanged if no theme is
     * found; any other value is used directly. The buttons are tinted with SRC_IN, which keeps
     * each icon's shape and replaces its color, and the title and time texts get the same color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (currentTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
                baseColor = color;
            }
        } else {
            baseColor = color;
        }

        controlColor = baseColor;
        int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (currentTheme != 0) {
            controlColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, currentTheme), baseColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(baseColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Clears the pending fetch at once and does the dialog work in a runnable posted to handler,
     * so the call is safe from a task callback. The progress dialog is removed before the info
     * dialog shows.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem audio = audioItem;
            final ShoutcastInfo info = shoutcastInfo;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Combine the title with the stream server info if there is any.
                    String shoutcast = "";

                    // Compared by reference, so only the object that ShoutcastInfo.empty() returns
                    // here skips the server block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added under the item title after a blank line:
                        // title "Station" and song "Tune" give "Station", an empty line, "Tune".
                        trackInfoTitle = (info.getSongTitle().length() > 0) ? audio.title + lineSeparator + lineSeparator + info.getSongTitle() : audio.title;

                        // Status is online when info.status is non-zero, followed by lines for
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audio.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audio.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(audio.uri);
                }
            });
        }
    }

    /**
     * Compares a stream URL with lastBadHtml: null gives false, and any other URL gives true
     * unless it is the one last marked as failing.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The manager loads playlistFilename if it is no older than the given milliseconds and answers
     * with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxTimeSinceLastDownload) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.action.LOAD", null, this, Radio106931_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTimeSinceLastDownload);
        startService(loadIntent);
    }


    /**
     * The SAVE Intent carries only the file name, so the list itself is passed through
     * setCurrentPlaylist, which must run before startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.action.SAVE", null, this, Radio106931_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", playlistFilename);
        Radio106931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    // Hands a newly loaded playlist to the audio service, keeping the current track when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // At the call sites playlist already equals newPlaylist, so the equals test asks whether
        // the service already holds the new list; if so only the player state is copied. If the
        // service holds an unrelated list, it is left alone. Otherwise the service's current track
        // is located in the new list, by item and then by uri, and set as current when valid.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service list's index is trusted only when its item matches the service's
                    // current item; otherwise the search below runs.
                    if (currentIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Find the index of the current track in the new list.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    //********************************************************************************************
    //
    // Nested classes
    //
    //********************************************************************************************

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so updates for another
     * list never touch these controls. Broadcasts arrive only while registered, between onStart
     * and onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send an
                // exact PlaybackState name.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(stateName);
                switch (currentState) {
                    // Preparing shows the new title and the pause button at once and resets the
                    // progress, before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // syncPlaybackUi starts the once-a-second progress chain for the playing
                    // track.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    // The seek bar is looked up here only, reset with the time, and the title is
                    // blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The list is redrawn after every state change so rows show the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text is blanked when the service has
                // stopped and the title shows something other than no_track, so a late text does
                // not revive a stopped title.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Don't set the now playing text if we have changed state to Stopped from playing
                    if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);

            } else if ("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves the title as it was.
                String message = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Loaded and expanded lists both replace the playlist with the manager's current one, set
     * repeat to OFF, keep the previous shuffle mode and refresh the view. A load is also saved and
     * syncs the controls, a failed load starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced, against the old list; it can only be
                // true with a bound service, which guards the service calls below.
                boolean playlistNeedsPlayer = false;
                if (audioService != null) {
                    Playlist currentList = audioService.getPlaylist();
                    playlistNeedsPlayer = (currentList == null) || (currentList.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so shuffle carries over from the old list.
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist currentList = Radio106931_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {

                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();
                    if (playlistNeedsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // A paused playback of this list resumes blinking the time view after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so expand it from the resources.
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as for a load, but no save: expandPlaylist already asked the
                // manager to save after expanding.
                boolean playlistNeedsPlayer = false;
                if (audioService != null) {
                    Playlist currentList = audioService.getPlaylist();
                    playlistNeedsPlayer = (currentList == null) || (currentList.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                Playlist currentList = Radio106931_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {

                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (playlistNeedsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Stopped even when no list came back, so the animation does not run on.
                stopRefreshAnimation();

            } else if (!"net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app480537.Radio106931.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for an unknown status name; loading and saving errors are
                // ignored, and only an expansion error stops the animation.
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }


    /**
     * Reconciles the cache service's records for each track of the owner's playlist with the files
     * on disk and the player state, in the background, and returns whether any record changed;
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio106931 owner;


        @Override
        protected void onCancelled() {
        }


        @Override
        protected Object doInBackground(Object[] parameters) {
            boolean syncItemState = false;
            // Needs both the playlist and the cache service.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean allowed = NetworkUtils.isConnected();
                boolean online = NetworkUtils.isConnected();

                boolean listIsCurrent = false;
                if (owner.audioService != null) {
                    // Current-item checks apply only when the service holds this list; otherwise a
                    // placeholder item from AudioItem.empty() is compared instead.
                    listIsCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = (listIsCurrent) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    // The loop tests isCancelled on each item, so cancelling in onStop stops it
                    // early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file cannot be confirmed has
                                // its downloaded flag cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (allowed && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        syncItemState = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowed && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    syncItemState = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when online, if cacheable and not
                                // live.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Mark the item stopped unless it is the current item of the playing list.
                                    if (!listIsCurrent || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        syncItemState = true;
                                    }
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (listIsCurrent && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    syncItemState = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    syncItemState = true;
                                }
                            }
                        }
                    }
                } else {
                    int numItems = owner.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (allowed && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemDownloaded(uri, false);
                                        syncItemState = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (allowed && owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(owner.audioCacheService.getCachePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setItemDownloaded(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    syncItemState = true;
                                }
                            }
                        }
                    }
                }

            } else if (owner.playlist != null) {


                AudioCacheService service = owner.audioCacheService;


            }

            return new Boolean(syncItemState);
        }


        /**
         * The list is redrawn only when the task was not cancelled, something changed and the
         * recycler exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean syncItemState = (Boolean) result;
            if (!isCancelled() && syncItemState && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
