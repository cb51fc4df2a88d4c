/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded and expanded by the
 * Radio106845_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes come back the same way to AudioServiceReceiver, which
 * updates the title, time and buttons only while the service is playing this activity's playlist.
 * Track info is fetched by background tasks behind two managed dialogs, and its fields are saved
 * and restored so the dialogs survive recreation. onStart binds both services and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters, so every service call here
 * depends on that bind having completed.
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
 * The activity handles clicks on its own control buttons and acts as the PlaylistAdapter's
 * listener for row taps and for building row context menus, so menu group ids chosen in
 * onCreateTrackContextMenu are decoded again in onContextItemSelected.
 */
public class Radio106845 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    
    private static boolean contentAdsEnabled = true;
    
    /**
     * Lower-cases the type name and adds a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * True when the device reports any phone type other than NONE, and also when no
     * TelephonyManager is returned, so a missing service counts as having a phone. It hides the
     * ringtone menu entry and blocks setting a ringtone on devices without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Stays -1 until onCreate resolves it through AppStrings; the share actions use it to build
     * the fallback "listening to" text from the app name.
     */
    int appId = -1;
    
    /**
     * Index read from the "AutoPlayTrack" extra; -1 means nothing to start. It is consumed once,
     * either when the audio service connects or when the playlist view is refreshed, and then set
     * back to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * These two hold a ringtone request while the user is away on a permission screen: the type is
     * the request code 1, 2 or 3 and the index is the playlist position. Both are -1 when nothing
     * is pending and are reset after the request is used, refused or cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    /**
     * The activity's own playlist. When the service already plays the same playlist, this field is
     * replaced by the service's instance so both share one current index and one set of modes.
     */
    private Playlist playlist;
    /**
     * When true, the next service connection or playlist refresh starts playback from track 0 and
     * clears the flag.
     */
    private boolean pendingRefresh;
    
    /**
     * The toolbar refresh item, or null before the menu exists or when refresh is not offered; the
     * spinner is shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu was created, so onCreateOptionsMenu can
     * show it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * These flags keep onStart and playTrack from binding twice: pending is set when bindService
     * is called, bound is set in onServiceConnected, and onStop clears both after unbinding.
     */
    private boolean serviceBindPending = false;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Palette colour from the toolbar swatch, used as the background of the music controls.
     */
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and put back after recreation; the Stopped handling compares it with the no_track
     * string.
     */
    private String statusText;
    
    /**
     * These flags decide which entries the track context menu offers and whether
     * onContextItemSelected acts on them; ringtone, notification and alarm start off, share starts
     * on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Chooses between showing the toolbar share item as a pinned action and removing it from the
     * menu.
     */
    private boolean shareMenuVisible = true;
    
    /**
     * Created with the activity, so runnables posted through it run on the UI thread; task
     * callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    
    /**
     * The showingTrackInfo flag and the trackInfo fields hold what the track-info dialog (id 2)
     * displays. They are written by the info callbacks, read by onPrepareDialog and saved in
     * onSaveInstanceState so the dialog can be rebuilt after recreation.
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
     * Item whose info is being fetched while the progress dialog (id 3) is up; onPrepareDialog
     * case 3 reads it to start the fetch, and each finishing callback clears it.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Inflated body of dialog 2, kept so onPrepareDialog can fill its rows and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist, which may be a
     * different object, then persists it and shows the message if one is given. Each target is
     * skipped when null, so the preference is written even before any playlist exists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored so it can be turned back into a constant with valueOf;
                // commit writes synchronously before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * The service takes the mode through its setter while the local playlist gets the field
     * directly; the value is persisted under REPEAT_MODE in the same preferences file as the
     * shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }
    
    /**
     * True only for a non-null URL that differs from the last one that failed. For example, if
     * lastBadUrl is "u" and url is "u", the result is false and the info dialog opens with empty
     * stream details instead of querying again.
     */
    private boolean isNewUrl(String url) {
        String lastBadUrl = this.lastBadUrl;
        return url != null && !url.equals(lastBadUrl);
    }
    
    /**
     * Volatile so a write from whichever thread runs the stream info callbacks is seen by the UI
     * thread that reads it; it is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadUrl;
    
    /**
     * True only when both the service and the playlist exist and the service's playlist counts as
     * the same one by isSamePlaylist; broadcast handling and UI updates use it to ignore playback
     * of other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * Asks the cache service where a cache key is stored and checks that the file exists; false
     * for a null or empty key or when the cache service is not bound.
     */
    private boolean isCachedFileAvailable(String cacheKey) {
        return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
                && new File(audioCacheService.getCachePath(cacheKey)).exists();
    }
    
    /**
     * Builds share text as "title (artist, album, year)", leaving out parts that are empty, adds
     * the URI for remote items, falls back to the URI when there is no title, and wraps the result
     * in the listening_to string.
     */
    private String formatTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists; with only a title,
                // the title is used as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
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
                // For remote items the URI follows the title after a space, for example "Song
                // (1999) u"; the title is non-empty here, so the space is added.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An item with no title falls back to its URI; with neither, the text stays empty
                // but is still wrapped in listening_to.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }
    
    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Play and pause swap visibility: pause shows only when the caller says playback is running
     * and the service is playing this activity's playlist, otherwise play shows. The buttons are
     * looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        
        boolean isPlayingMyPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingMyPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingMyPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * If the menu is not built yet there is no item to expand, so the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu shows it later.
     */
    private void showRefreshSpinner() {
        boolean needWait = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            needWait = true;
        }
        startProgressWhenReady = needWait;
    }
    
    /**
     * Clearing the flag too keeps a later menu rebuild from showing a spinner that is no longer
     * wanted.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Display rotation taken in onCreate; -1 until then.
     */
    private int rotation = -1;
    
    /**
     * An argument of -1 means "use the toolbar theme's text colour"; any other value is used
     * directly. The tint colour is derived from that colour through the toolbar theme, then the
     * colour is applied to the play, pause and stop icons and to the title and time text.
     */
    private void applyToolbarColor(int foregroundColor) {
        if (foregroundColor == -1) {
            int themeToolbarRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme resource of 0 means no toolbar theme is set, so themeColor keeps its
            // previous value.
            if (themeToolbarRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeToolbarRes));
            }
        } else {
            themeColor = foregroundColor;
        }
        
        tintColor = themeColor;
        int themeToolbarRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeToolbarRes != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeToolbarRes), themeColor);
        }
        
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its colour with the theme
            // colour.
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        
        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Defaults used until applyToolbarColor runs from onCreate or from the swatch callback.
     */
    private int themeColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    
    /**
     * A swatch of -1 leaves the controls' background unchanged, but the text colour is still
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
    
    /**
     * Used for all three receivers, so their broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Builds the controls and list, restores saved dialog and status state, and then decides
     * whether to load, expand or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio106845_activity_title);
        
        // The stub is replaced by the radio controls layout. Passing -1 (View.NO_ID) leaves the
        // inflated root with the id declared in that layout, and the stub is hidden if inflation
        // returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick only when the inflated layout contains it.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes don't change its own size, so it
        // can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Becomes true when the restored state shows the info dialog open or a fetch in progress;
        // it then forces a fresh playlist load with a max age of 0.
        boolean isDownloadPending = false;
        
        if (appId == -1) appId = AppStrings.getAppNameRes(this);
        if (savedInstanceState != null) {
            
            boolean showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            isDownloadPending = showingTrackInfo;
            
            // These keys must match the ones written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                isDownloadPending = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // The restored status text is shown again right away, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                this.setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // The AutoPlayTrack extra names a track to start once the service is bound; -1 when
        // absent.
        Intent startIntent = this.getIntent();
        if (startIntent != null) {
            int requestedTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            autoPlayTrack = requestedTrack;
            startIntent.getBooleanExtra("fromNotification", false);
        }
        
        pendingRefresh = false;
        // If the playlist manager is already loading or expanding, its broadcast will deliver the
        // playlist, so only the flags and spinner are restored. Otherwise an expandable playlist
        // is loaded from its JSON file and a fixed one is built straight from the resource arrays.
        if (!Radio106845_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio106845_track_types, R.array.Radio106845_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day, sent as the load's
                // MAX_AGE_MILLISECS.
                long maxAge = 86400000;
                if (isDownloadPending || showingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                
                // The folder is the asset subfolder later joined with each item's URI to open
                // asset files. The id is the class name, the same id expandPlaylist gives its seed
                // playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio106845/radio_playlist_480537_260045_106845";
                builder = builder.addTracks(this, R.array.Radio106845_track_files, R.array.Radio106845_track_titles, R.array.Radio106845_track_descriptions, R.array.Radio106845_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // values are kept.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio106845_track_types, R.array.Radio106845_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets its spinner back; it is hidden when PLAYLIST_EXPANDED or
            // ERROR_EXPANDING arrives.
            if (Radio106845_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 applies the toolbar theme's text colour until a palette swatch arrives.
        applyToolbarColor(-1);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio106845_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Cancels a running info fetch and drops the service reference; unbinding itself happens
     * earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        

        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Creates the two managed dialogs: 2 shows track info and 3 is the progress dialog shown
     * during a fetch. Because they are managed, Android re-creates them after recreation and calls
     * onPrepareDialog before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                Context context = Radio106845.this;
                LayoutInflater inf = LayoutInflater.from(context);
                // The view is kept in a field so onPrepareDialog can fill it each time the dialog
                // is shown.
                trackInfoView = inf.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(context).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear the flag, so a closed dialog is not saved as
                        // open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case 3: {
                Context context = Radio106845.this;
                
                ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
                // showDialog(3) builds a fresh one; nothing happens if no task is running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Case 2 fills the info dialog from the saved fields; case 3 starts the fetch for
     * pendingTrack. After recreation the restored progress dialog comes through here too, which
     * restarts the fetch from the restored pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each detail has a heading, divider line and text; all three are shown only when
                // the value is non-empty and hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackInfoTitle = this.trackInfoTitle;
                        // An empty or missing title shows the track_has_no_title string instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            String trackInfoNone = getString(R.string.track_has_no_title);
                            trackInfoTitle = trackInfoNone;
                        }
                        titleText.setText(trackInfoTitle);
                    }
                    
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    
                    boolean hasArtist = this.trackInfoArtist != null && this.trackInfoArtist.length() > 0;
                    if (hasArtist) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    
                    boolean hasAlbum = this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0;
                    if (hasAlbum) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    
                    boolean hasYear = this.trackInfoYear != null && this.trackInfoYear.length() > 0;
                    if (hasYear) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    
                    boolean hasShoutcastInfo = this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0;
                    if (hasShoutcastInfo) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    
                    boolean hasDescription = this.trackInfoDescription != null && this.trackInfoDescription.length() > 0;
                    if (hasDescription) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog is laid out;
                            // trackInfoScrollY holds the offset saved before recreation or 0 for
                            // new info.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                // With nothing to fetch, the progress dialog is removed on a later handler turn,
                // after the current showDialog call has finished.
                if (pendingTrack == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                final AudioItem item = pendingTrack;
                // Non-live items are read either from an asset file descriptor or from their
                // stream URI; live streams are queried for stream details unless their URL has
                // already failed.
                if (!item.type.isLiveStream()) {
                    // The cancel, success, string-warning and error callbacks each clear the task
                    // and pendingTrack and remove dialog 3 on the UI thread.
                    TrackInfoCallback taskHandler = new TrackInfoCallback() {
                        public void assetInfoStarting() {
                        }

                        public void assetInfoCanceled() {
                            Radio106845.this.trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            Radio106845.this.trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        
                                        // Missing info fields fall back to the item's title or to
                                        // empty strings, and the stream details are cleared
                                        // because they apply only to live streams.
                                        String title = ((info != null && info.title != null) ? info.title : item.title);
                                        String artist = ((info != null && info.artist != null) ? info.artist : "");
                                        String album = ((info != null && info.album != null) ? info.album : "");
                                        String year = ((info != null && info.year != null) ? info.year : "");
                                        
                                        trackInfoTitle = title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        
                                        showingTrackInfo = true;
                                        // Dialog 3 is removed first, then dialog 2 is shown; its
                                        // onPrepareDialog reads the fields just set.
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void assetInfoHadWarning(int resId) {

                        }

                        public void assetInfoHadWarning(String message) {
                            Radio106845.this.trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        public void assetInfoHadError(int resId) {
                            Radio106845.this.trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        public void assetInfoHadError(String message) {
                            Radio106845.this.trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(taskHandler);
                        this.trackInfoTask = infoTask;
                        try {
                            String path = item.uri;
                            // The asset path is the playlist folder, then "/", then the item URI;
                            // for example folder "F" and URI "a.mp3" give "F/a.mp3". The builder's
                            // folder is used when there is no playlist.
                            String audioFolder = playlist != null ? playlist.folder : "Radio106845/radio_playlist_480537_260045_106845";
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            infoTask.execute(
                                    getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(taskHandler);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(
                                item.uri);
                    }
                } else {
                    final String url = item.uri;
                    if (isNewUrl(url)) {
                        pendingTrack = item;
                        ShoutcastInfoTask.DialogListener taskHandler = new ShoutcastInfoTask.DialogListener() {
                            public void shoutcastStarting() {
                                
                            }

                            @Override
                            public void onShoutcastInfo(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            public void shoutcastCanceled() {
                                Radio106845.this.trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onStatus(String url, int code) {
                                // Any status report marks the reported URL as bad, so the next
                                // request for it skips the query.
                                lastBadUrl = url;
                            }

                            public void shoutcastHadError(String message) {
                                // An error marks the requested URL as bad and still opens the
                                // dialog, with empty stream details.
                                lastBadUrl = url;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(taskHandler);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(url);
                    } else {
                        // A URL that failed before is not queried again; the dialog opens at once
                        // with no stream details.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
            }
            break;
            default:
                break;
        }
    }
    
    /**
     * Clears the fetch state at once and posts the dialog swap to the UI thread. Info is compared
     * by reference with ShoutcastInfo.empty(); other info adds the current song to the title and
     * builds a block of status, listener and bitrate lines.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastInfo;
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String NL = System.getProperty("line.separator");
                        // With title "Station" and song "Tune", the title becomes "Station", two
                        // line separators, then "Tune"; an empty song title leaves only "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + NL + NL + info.getSongTitle() : item.title;
                        // A non-zero status picks the online text and zero picks the offline text;
                        // each metadata line is separated by the platform line separator.
                        shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year don't apply to live streams, so they are blanked to
                    // hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }
            });
        }
    }
    
    /**
     * The time view is looked up once and cached; onStop doesn't clear this cache.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    
    /**
     * The share item is either pinned with its icon or removed. The refresh item is kept only for
     * expandable playlists, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        if (shareMenuVisible) {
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
        
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is handed on to the base class overload with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * After a delayed ad load, the content ad is loaded again into the same layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Items this switch marks as handled return true. The rest, including the shuffle items after
     * their mode is set, are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            // The scroll and playback state are saved before expanding so the list can be put back
            // after the new playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text unless it is empty or equals
            // no_track, with the URI added for remote items. Without a current service track it
            // uses the local current item, and the app name as a last resort.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackNum = playlist.getCurrentIndex();
                        if (trackNum != -1) {
                            title = formatTrackTitle(playlist.getCurrentItem());
                        }
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppStrings.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stop goes to the service as a startService intent carrying its stop action and aimed
            // at its own class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Does nothing unless the service is playing this playlist. It shows the title if the title
     * view isn't cached yet, shows the position or "0:00" for -1, and starts the one-second
     * progress ticks while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            
            boolean isActive = audioService.hasCurrentTrack();
            if (isActive) {
                if (trackTitleView == null) {
                    // A null trackTitleView is the signal to refresh the title; playTrack and
                    // onStop clear it for that reason.
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }
    
    /**
     * Reads the position once a second and reschedules itself only while the service is still
     * playing, so the chain ends on pause or stop. The tick is posted on the seek bar when one is
     * known and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int seekPos;
                if (seekBar != null) {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    
    /**
     * Play hands this playlist to the service and asks it to start at the local current index.
     * Previous and next go through the service when it plays this playlist, and otherwise only
     * move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // Player type 3 is set on the service and sent in the intent, as at every
                    // other play request here.
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int pos = 0;
                    if (playlist != null) {
                        pos = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", pos);
                    intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the current mode from getPlaylistMode, so the local playlist's
                // mode decides the direction.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF. The cycle is OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF; for example ONE_TRACK moves to ALL_TRACKS with the
                // repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
            }
        }
    }
    
    @Override
    public void onTrackSelected(int trackNum) {
        // Negative positions, such as an adapter's "no position" of -1, are ignored.
        if (trackNum < 0) {
            return;
        }
        playTrack(trackNum);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Moves the local cursor, then starts the service on the track if the adapter has an item
     * there and the service is known. If the connection has dropped it binds again with the same
     * play intent, and onServiceConnected updates the UI.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(trackNum) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Caching is turned off for every play started from this screen.
            audioService.setCacheEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi show the new track's
            // title.
            trackTitleView = null;
            
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * The three type values 1, 2 and 4 are the same as RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM. They differ from the request codes 1, 2 and 3, so request
     * 3 maps to type 4.
     */
    static final int RINGTONE_TYPE_RINGTONE = 1;
    
    static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    
    static final int RINGTONE_TYPE_ALARM_SOUND = 4;
    
    /**
     * The group id says which action an entry stands for and the item id carries the playlist
     * index; onContextItemSelected switches on the group. An invalid index adds no entries, and
     * track info (group 6) is offered only when the item exists.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Before Android 6.0 (API 23) the system-settings write permission was granted at install, so
     * true is returned without a check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void requestWriteSettingsPermission(int requestCode, int id) {
        this.pendingRingtoneType = requestCode;
        this.pendingItemIndex = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:net.mivorio.dev260045.app480537"));
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }
    
    /**
     * Code 50 is the write-settings screen. The code checks canWriteSettings again instead of
     * reading resultCode, then goes on to the storage permission step with the saved request; if
     * writing is still refused, the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        if (requestCode == 50) {
            if (canWriteSettings()) {
                int type = this.pendingRingtoneType;
                int id = this.pendingItemIndex;
                if (type != -1 && id != -1) {
                    setAsRingtoneWithPermission(type, id);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Second step of setting a ringtone: it needs external storage write access. If that is
     * missing, it shows a rationale when the system asks for one, or requests it directly, using
     * the ringtone request code so onRequestPermissionsResult knows the type. If granted, it maps
     * the code to a type and calls setRingtone.
     */
    private void setAsRingtoneWithPermission(int requestCode, int id) {
        this.pendingRingtoneType = requestCode;
        this.pendingItemIndex = id;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio106845.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio106845.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            
        } else {
            // Request codes map to types 1 to 1, 2 to 2 and 3 to 4; other codes do nothing and the
            // pending state is still cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(id, RINGTONE_TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(id, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;
                case 3:
                    setRingtone(id, RINGTONE_TYPE_ALARM_SOUND);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingItemIndex = -1;
        }
    }
    
    /**
     * Codes 1 to 3 are the storage requests made for ringtones, and the index comes from the saved
     * pending value. An empty result array, as when the request is interrupted, does nothing, and
     * the pending state is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set when the menu was built; -1 goes straight to the
        // base class.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings access is checked first and storage access second; either
                    // check may send the user away and resume the flow later.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    // The click is consumed even when the action is disabled.
                    return true;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                case 4:
                    if (shareAllowed) {
                        // Missing playlist or item becomes a toast; the share chooser starts only
                        // when an intent was built.
                        int errResId = 0;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String title = formatTrackTitle(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppStrings.getAppName(this, appId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                errResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errResId = R.string.error_no_playlist;
                        }
                        if (errResId != 0) {
                            Toast.makeText(this, errResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;

                case 6: {
                    if (playlist != null) {
                        AudioItem item_6 = playlist.getItem(itemId);
                        if (item_6 != null) {
                            item_6.type.isLiveStream();
                            // pendingTrack must be set before showDialog(3), because that dialog's
                            // onPrepareDialog reads it to start the fetch.
                            pendingTrack = item_6;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                // Downloads an item and plays it afterwards. A play PendingIntent for AudioService
                // carries the index, player type, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the playlist JSON, so playback can start after the
                // download even without this activity. It goes to the bound cache service or, if
                // that isn't bound, in a DOWNLOAD intent.
                case 11: {
                    if (playlist != null) {
                        final AudioItem item_11 = playlist.getItem(itemId);
                        if (item_11 != null && item_11.isCacheable() && !item_11.type.isLiveStream()) {
                            // Each PendingIntent takes a new RequestCodes value; PendingIntents
                            // with the same code and matching intent are treated as one, so
                            // distinct codes keep this request apart from earlier ones.
                            final int requestCode = RequestCodes.next();
                            final Playlist playlistRef = playlist;
                            String title = item_11.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app480537.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
                            if (playlistRef != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_ID", playlistRef.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_MANAGER_PREFIX", Radio106845_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app480537.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio106845_PlaylistManager.createLoadIntent(this, "Radio106845_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(item_11.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item_11.uri);
                                    intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    return true;
                }
                // Plain download with autoplay off, by direct call when bound or by a DOWNLOAD
                // intent otherwise; live streams and non-cacheable items are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem item_12 = playlist.getItem(itemId);
                        if (item_12 != null && item_12.isCacheable() && !item_12.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item_12.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item_12.uri);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item_13 = playlist.getItem(itemId);
                        if (item_13 != null) {
                            audioCacheService.cancelDownload(item_13.uri);
                        }
                    }
                    return true;
                }
                case 14:
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause is sent only when the chosen row is the current track of the playlist the
                // service is playing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean invokePause = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                invokePause = true;
                            }
                        }
                        if (invokePause) {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Stop follows the same rule as pause: only the current track of the playlist the
                // service is playing.
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean invokeStop = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                invokeStop = true;
                            }
                        }
                        if (invokeStop) {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // For the current track, resets the service's position and the cached progress;
                // for any other track, only the cached progress, which needs the cache service.
                // Rows are redrawn only if something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean doResetTime = false;
                        boolean doReset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(itemId)) {
                                doReset = true;
                            }
                        }
                        if (doReset) {
                            audioService.playerType = 3;
                            audioService.setCacheEnabled(false);
                            audioService.resetPosition();
                            doResetTime = true;
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                doResetTime = true;
                            }
                        }

                        if (doResetTime) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the downloaded file through the bound cache service or, if it isn't
                // bound, with a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item_19 = playlist.getItem(itemId);
                        if (item_19 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteDownload(item_19.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app480537.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", item_19.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * Needs mounted external storage and a valid index. Live streams are refused with a toast
     * naming the type, and so is the ringtone type on devices without a phone. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(final int id, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(id)) {
                    audioItem = playlist.getItem(id);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    
                    if (!hasPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Only the type values 1, 2 and 4 are accepted; any other value, such as a request code of 3,
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resource;
        switch (ringtoneType) {
        case RINGTONE_TYPE_RINGTONE:
            resource = R.string.ringtone;
            break;
        case RINGTONE_TYPE_NOTIFICATION_SOUND:
            resource = R.string.notification_sound;
            break;
        case RINGTONE_TYPE_ALARM_SOUND:
            resource = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resource);
    }

    
    /**
     * On connect it takes the service from the binder, updates the UI and starts blinking if
     * paused. It then reconciles playlists: an empty service gets ours, a matching one lends us
     * its instance so both share the cursor, and a different one keeps its own. Last, it applies a
     * pending autoplay or refresh once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder instance = (ServiceBinder) binder;
            audioService = (AudioService) instance.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            
            if (audioService != null && isPlayingCurrentPlaylist()) {
                boolean isPaused = audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
                
                if (isPaused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setCacheEnabled(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    // Autoplay starts only if the service is stopped or is paused on another
                    // playlist; for example, if it is playing another playlist, nothing starts.
                    // The request is cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        // Android calls this when the service's process is lost, not after unbindService; only the
        // bound flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * The cache file is selected before this screen's own cache file is merged into it, so the
     * merge lands in the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder instance = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) instance.serviceRef.get();
            cacheBound = true;
            
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio106845_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    private LoaderTask trackInfoLoader = null;
    
    private boolean retainingConfig = false;
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    
    /**
     * Background task that checks cache records against files on disk and against playback, and
     * returns whether anything changed. With the audio service it also starts queued downloads on
     * unmetered networks, marks stale PLAYING or STREAMING items STOPPED and records the current
     * item's state; without it only the downloaded flags are checked. Each loop stops early once
     * the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list the task reads and updates; it is read
         * from both the background and UI threads.
         */
        Radio106845 host;
        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = host.playlist;
            boolean changed = false;
            if (currentPlaylist != null && host.audioCacheService != null) {
                // Offline counts as unusable: an item flagged as downloaded is then marked not
                // downloaded even if its file exists.
                boolean cacheUsable = NetworkUtils.isConnected();
                boolean autoDownload = NetworkUtils.isUnmetered();
                if (host.audioService != null) {
                    boolean isPlayingCurrentPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with a
                    // placeholder item instead of the service's current one.
                    AudioItem currentItem = isPlayingCurrentPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (host.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (!(cacheUsable && host.isCachedFileAvailable(cacheItem.fileName))) {
                                        host.audioCacheService.setItemDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setItemDownloaded(fileName, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only on an unmetered network, and
                                // only if they are cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                    host.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlayingCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache status, and the loop moves on.
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(fileName, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (host.audioCacheService.isTracked(fileName)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(fileName);
                                if (cacheItem.downloaded) {
                                    if (cacheUsable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemDownloaded(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && host.isCachedFileAvailable(cacheItem.fileName)) {
                                        host.audioCacheService.setItemDownloaded(fileName, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because AsyncTask's raw type passes results as Object.
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object resultObj) {
            final Boolean changed = (Boolean)resultObj;
            
            // A cancelled task leaves the list alone even if it found changes.
            if (!isCancelled()) {
                if (changed) {
                    if (host.recyclerView != null) {
                        RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app480537.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Each tick flips the time view between visible and invisible. The timer starts on pause and
     * is stopped, with the view made visible, on preparing, playing, stopped and onStop.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() { public void run() {
        if (currentTimeView != null) {
            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            // blinkVisible starts false, so the first tick hides the view and the second shows it
            // again.
            blinkVisible = !blinkVisible;
        }
    }                                                                       });
    
    private boolean blinkVisible = false;
    
    private Toast statusToast = null;
    
    /**
     * A single Toast is reused, so repeated mode changes replace its text instead of queueing more
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }
    
    /**
     * The playlist is handed over through the manager's static setter before the SAVE service
     * starts, so the service finds it; the file name picks the JSON file to write.
     */
    private void savePlaylist() {
        Intent svcIntent = new Intent("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.action.SAVE", null, this, Radio106845_PlaylistManager.class);
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106845_playlist.json");
        Radio106845_PlaylistManager.setCurrentPlaylist(playlist);
        startService(svcIntent);
    }
    
    /**
     * Ignores every broadcast while the service is playing another playlist. State changes update
     * the title, buttons, time and blinking; position changes update the seek bar and time; text
     * changes update the title; errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 0);
                
                // The STATE extra must be the exact name of a PlaybackState constant; valueOf
                // throws for null or unknown names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped looks up the seek bar if needed, resets progress and time, and
                    // clears the title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after each state change so per-row indicators follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED".equals(action)) {
                
                int seekPos;
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing and is shown through TimeFormatter
                    // in both branches.
                    seekPos = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekPos = intent.getIntExtra("net.mivorio.dev260045.app480537.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, text arriving when the
                // title isn't no_track is blanked.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if (!"net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app480537.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here; the message replaces the title when one is
                // supplied, and TRACK_CHANGED does nothing.
                String errorString = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }
    
    /**
     * statusText is set even when the view is missing, so the text is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Radio106845.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Creates the adapter the first time, with this activity as both listeners, and swaps the
     * playlist in afterwards. It then scrolls to the saved row and applies a pending autoplay or
     * refresh, returning early when neither is pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter((new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio106845)));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Mode 0 is MODE_PRIVATE; these per-activity preferences are where savePlaybackState
        // writes listIndex.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int trackNum = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackNum);
            }
        }
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                
                boolean needsPlay = false;

                // Play starts when the service is stopped, or is paused on another playlist; if it
                // is playing, nothing starts. For example, paused on this same playlist gives
                // needsPlay false.
                if (!audioService.isStopped()) {
                    if (audioService.isPaused() && !isSame) {
                        needsPlay = true;
                    }
                } else {
                    needsPlay = true;
                }
                if (needsPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (pendingRefresh) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    
                    boolean needsPlay = false;

                    if (!audioService.isStopped()) {
                        if (audioService.isPaused() && !isSame) {
                            needsPlay = true;
                        }
                    } else {
                        needsPlay = true;
                    }
                    if (needsPlay) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            pendingRefresh = false;
        }
    }
    
    /**
     * One preferences file under a fixed name holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app480537.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Takes the local playlist's mode first, then the service's, and SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        
        Playlist.ShuffleMode shuffleMode = null;
        
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * The manager answers with PLAYLIST_LOADED or, if it has no usable file within the max age,
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent svcIntent = new Intent("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.action.LOAD", null, this, Radio106845_PlaylistManager.class);
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106845_playlist.json");
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(svcIntent);
    }
    
    /**
     * Gives the manager an empty seed playlist with folder, modes and id, plus the resource array
     * ids to fill it from, and asks it to save afterwards. The spinner stays until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent svcIntent = new Intent("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio106845_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio106845/radio_playlist_480537_260045_106845";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // The seed must be set before startService so the manager finds it when the EXPAND intent
        // is handled.
        Radio106845_PlaylistManager.setCurrentPlaylist(builder.build());
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILES_RES_ID", R.array.Radio106845_track_files);
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio106845_track_titles);
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio106845_track_descriptions);
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio106845_track_types);
        
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.FILENAME", "Radio106845_playlist.json");
        svcIntent.putExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(svcIntent);
        showRefreshSpinner();
    }
    
    /**
     * Binds the audio service unless a bind is already bound or pending, binds the cache service,
     * and registers each receiver once; a null field means not registered, since onStop clears
     * them. The UI update does nothing until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app480537.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app480537.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("net.mivorio.dev260045.app480537.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app480537.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app480537.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app480537.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        
        updatePlaybackUi();
    }
    
    /**
     * Only expandable playlists are refreshed here. An EXPANDED status expands again, SAVED
     * reloads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio106845_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds both services and unregisters the receivers. It also stops blinking
     * and drops cached views so they are looked up again on return.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistExpandable && !Radio106845_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        
        if (serviceBound) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            this.unbindService(cacheConnection);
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
        
        if (blinkTimer != null) blinkTimer.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // A null title view makes the next updatePlaybackUi write the title again.
        trackTitleView = null;
        seekBar = null;
        
        hideRefreshSpinner();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        savePlaybackState();
        
        retainingConfig = false;
    }
    
    /**
     * Stores the first fully visible row, with -1 (none fully visible or an empty list) stored as
     * 0, plus the player state name and current index; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (scrollPos == -1) {
                scrollPos = 0;
            }
            
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPos);
                    
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int trackNum = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackNum);
                    }
                    editor.commit();
                }
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Keys must match those read in onCreate. The scroll offset is written only while the info
     * dialog is showing and its scroll view exists; otherwise onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat reset to OFF and shuffle
     * kept, align it with the service and redraw the list; LOADED also saves it back. NOT_LOADED
     * starts an expansion, SAVED does nothing, and an ERROR only hides the spinner when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed against the old local playlist before it is replaced. It
                // stays false without a service, which keeps the service calls below from running,
                // and is true when the service has no playlist.
                boolean isSame = false;
                
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        isSame = audioServicePlaylist.isSamePlaylist(playlist);
                    } else {
                        isSame = true;
                    }
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the playlist is replaced, so the old playlist's
                // mode carries over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                
                Playlist loaded = Radio106845_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        boolean isPaused = audioService.getPlaybackState() == AudioService.PlaybackState.Paused;
                        if (isPaused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else {
                if ("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean isSame = false;
                    
                    if (audioService != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (audioServicePlaylist != null) {
                            isSame = audioServicePlaylist.isSamePlaylist(playlist);
                        } else {
                            isSame = true;
                        }
                    }
                    
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    
                    Playlist loaded = Radio106845_PlaylistManager.getCurrentPlaylist();
                    if (loaded != null) {
                        playlist = loaded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncPlaylist(playlist);
                        refreshPlaylistView();
                        if (isSame) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    hideRefreshSpinner();
                } else if ("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                } else if ("net.mivorio.dev260045.app480537.Radio106845.PlaylistManager.broadcast.ERROR".equals(action)) {
                    
                    String statusStr = intent.getStringExtra("net.mivorio.dev260045.app480537.PlaylistManager.extra.STATUS");
                    
                    if (statusStr != null) {
                        // STATUS must be the exact name of a PlaylistStatus constant, since
                        // valueOf throws for unknown names.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Hands a fresh playlist to the service while keeping its place. If the service holds another
     * instance of the same playlist, its current index, or the current item's new position, is
     * copied over. If the service plays a different playlist the method returns without handing
     * anything over. If the service has no playlist the new one is handed over as it is.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            // Callers set the field to newPlaylist before calling, so this tests whether the
            // service already holds the new instance.
            if (!serviceList.equals(playlist)) {
                if (!serviceList.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int oldIndex = serviceList.getCurrentIndex();
                // If the service's index no longer points at its current item, the item is looked
                // up in the new list first by item, then by URI. For example, index 3 holding a
                // different item leads to a search; if nothing is found the result is -1 and the
                // new list's index stays unchanged.
                if (oldIndex == -1 || !AudioItem.areSame(serviceList.getItem(oldIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        int newIndex = newPlaylist.indexOf(item);
                        if (newIndex == -1) {
                            newIndex = newPlaylist.indexOfUri(item.uri);
                        }
                        oldIndex = newIndex;
                    } else {
                        oldIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(oldIndex)) {
                    newPlaylist.setCurrentIndex(oldIndex);
                }
            }
            // The new playlist takes the service's playback state so the rows show the right
            // state.
            newPlaylist.playerState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }
}
